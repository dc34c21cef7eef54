/* Stand-in for the HTML5+ runtime's webview state callback (the runtime is a host program). */
package io.dcloud.common.DHInterface;

public interface IWebviewStateListener {
    Object onCallBack(int pType, Object pArgs);
}
