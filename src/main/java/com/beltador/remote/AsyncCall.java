/*
 * A Call that also carries a listener; CallExecutor recognises this type, runs it on its pool and
 * delivers the result or error to the listener.
 */
package com.beltador.remote;

import org.json.JSONObject;

/**
 * 异步调用，结果在主线程交给监听器
 */
public class AsyncCall extends Call {
    private final OnResponseListener listener;

    public AsyncCall(String url, OnResponseListener listener, JSONObject params) {
        super(url, params);
        this.listener = listener;
    }

    public OnResponseListener getListener() {
        return listener;
    }
}
