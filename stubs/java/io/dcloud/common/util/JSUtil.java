/* Stand-in for the HTML5+ runtime's script helper (the runtime is a host program). */
package io.dcloud.common.util;

import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONObject;

public class JSUtil {
    public static final int OK = 1;
    public static final int ERROR = 2;

    /** Hands the page the script that answers the callback callbackId. */
    public static void execCallback(IWebview webview, String callbackId, JSONObject message, int status, boolean keepCallback) {
        send(webview, callbackId, String.valueOf(message), status, keepCallback);
    }

    public static void execCallback(IWebview webview, String callbackId, String message, int status, boolean keepCallback) {
        send(webview, callbackId, message == null ? "null" : JSONObject.quote(message), status, keepCallback);
    }

    private static void send(IWebview webview, String callbackId, String message, int status, boolean keepCallback) {
        webview.executeScript("plus.bridge.callbackFromNative(" + JSONObject.quote(callbackId) + ","
                + status + "," + message + "," + keepCallback + ");");
    }

    /** The value as a script expression. */
    public static String wrapJsVar(JSONObject value) {
        return String.valueOf(value);
    }
}
