/*
 * A Call without a listener, so CallExecutor runs it on the calling thread.
 */
package com.beltador.remote;

import org.json.JSONObject;

/**
 * 同步调用，执行后由 getResult() 取结果
 */
public class SyncCall extends Call {
    public SyncCall(String url, JSONObject params) {
        super(url, params);
    }
}
