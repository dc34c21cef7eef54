/*
 * Stand-in for the camera SDK's interface-side device record used by the live view: devno, name,
 * play URL, version and the view's closed/flip state.
 */
package com.sellara.intf;

import java.io.Serializable;

import org.json.JSONObject;

public class Device implements Serializable {
    private static final long serialVersionUID = 1L;

    private String devno;
    private String name;
    private String url;
    private String version;
    private boolean closed;
    private boolean flip;

    public Device() {
    }

    /**
     * Reads devno, name (the devno when absent), url and version. Throws IllegalArgumentException
     * when json is null or has no usable "devno".
     */
    public Device(JSONObject json) {
        if (json == null || json.isNull("devno") || json.optString("devno").length() == 0) {
            throw new IllegalArgumentException("device has no devno: " + json);
        }
        devno = json.optString("devno");
        name = json.isNull("name") ? devno : json.optString("name");
        url = json.optString("url");
        version = json.optString("version");
    }

    public String getDevno() {
        return devno;
    }

    public void setDevno(String devno) {
        this.devno = devno;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getVersion() {
        return version;
    }

    public void setVersion(String version) {
        this.version = version;
    }

    public boolean isClosed() {
        return closed;
    }

    public void setClosed(boolean closed) {
        this.closed = closed;
    }

    public boolean isFlip() {
        return flip;
    }

    public void setFlip(boolean flip) {
        this.flip = flip;
    }
}
