/*
 * Callback pair for remote and device results; CallExecutor calls exactly one of the two for each
 * async call, always on the main thread.
 */
package com.beltador.remote;

import org.json.JSONObject;

/**
 * 远端调用的响应监听器
 */
public interface OnResponseListener {
    void onResponse(JSONObject response);

    void onError(String error);
}
