/*
 * Holds a remote call's URL and parameters, fixed at construction, plus the result CallExecutor
 * stores after the request; setResult is package-private, so only this package sets it.
 */
package com.beltador.remote;

import org.json.JSONObject;

/**
 * 远端调用：地址、参数和结果
 */
public abstract class Call {
    private final String url;
    private final JSONObject params;
    private JSONObject result;

    protected Call(String url, JSONObject params) {
        this.url = url;
        this.params = params;
    }

    public String getUrl() {
        return url;
    }

    public JSONObject getParams() {
        return params;
    }

    public JSONObject getResult() {
        return result;
    }

    void setResult(JSONObject result) {
        this.result = result;
    }
}
