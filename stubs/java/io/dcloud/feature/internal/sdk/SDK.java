/*
 * Stand-in for the HTML5+ runtime's SDK entry (the runtime is a host program, not rebuilt here).
 * It starts a web app whose page is not part of this project: the app's main view is a plain
 * view, and the scripts sent to the page are kept in its webview for the host to read.
 */
package io.dcloud.feature.internal.sdk;

import android.app.Activity;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.view.View;
import android.widget.FrameLayout;

import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.ICore;
import io.dcloud.common.DHInterface.IOnCreateSplashView;
import io.dcloud.common.DHInterface.ISysEventListener;
import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.IWebviewStateListener;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public class SDK {
    private static ICore core;
    private static App currentApp;

    public static void initSDK(ICore coreHandler) {
        core = coreHandler;
    }

    public static void requestAllFeature() {
    }

    public static IApp obtainCurrentApp() {
        return currentApp;
    }

    /**
     * Creates the web app: the splash is made, the state callback gets -1 with the app's webview,
     * then (once the caller has the app) 1, and the splash is closed.
     */
    public static IApp startWebApp(Activity activity, String appBasePath, String args,
                                   final IWebviewStateListener stateListener, final IOnCreateSplashView splash) {
        final App app = new App(activity);
        currentApp = app;
        if (splash != null) splash.onCreateSplash(activity);
        if (stateListener != null) stateListener.onCallBack(-1, app.webview);
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (stateListener != null) stateListener.onCallBack(1, app.webview);
                if (splash != null) splash.onCloseSplash();
                if (app.statusListener != null) app.statusListener.onStart();
            }
        });
        return app;
    }

    /** The web app's webview: its view stands in for the page, and it keeps the scripts sent to it. */
    public static class Webview implements IWebview {
        private final Activity activity;
        private final App app;
        private final View view;
        public final List<String> scripts = Collections.synchronizedList(new ArrayList<String>());

        Webview(Activity activity, App app) {
            this.activity = activity;
            this.app = app;
            this.view = new FrameLayout(activity);
        }

        @Override
        public Activity getActivity() {
            return activity;
        }

        @Override
        public Context getContext() {
            return activity;
        }

        @Override
        public void executeScript(String script) {
            scripts.add(script);
        }

        @Override
        public IApp obtainApp() {
            return app;
        }

        @Override
        public View obtainMainView() {
            return view;
        }
    }

    static class App implements IApp {
        final Webview webview;
        IAppStatusListener statusListener;
        final List<ISysEventListener> sysEventListeners = new ArrayList<ISysEventListener>();

        App(Activity activity) {
            webview = new Webview(activity, this);
        }

        @Override
        public IWebview obtainWebAppRootView() {
            return webview;
        }

        @Override
        public void setIAppStatusListener(IAppStatusListener listener) {
            statusListener = listener;
        }

        @Override
        public void registerSysEventListener(ISysEventListener listener, ISysEventListener.SysEventType type) {
            sysEventListeners.add(listener);
        }
    }
}
