/* Stand-in for the HTML5+ runtime's web app interface (the runtime is a host program). */
package io.dcloud.common.DHInterface;

public interface IApp {
    /** The web app's root webview. */
    IWebview obtainWebAppRootView();

    void setIAppStatusListener(IAppStatusListener listener);

    void registerSysEventListener(ISysEventListener listener, ISysEventListener.SysEventType type);

    interface IAppStatusListener {
        void onStart();

        void onPause(IApp pPrevious, IApp pNext);

        boolean onStop();

        String onStoped(boolean pForced, String pReason);
    }
}
