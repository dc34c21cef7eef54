/*
 * Stand-in for the camera SDK's cloud-side device info: status, name, owner, location and play
 * URL of a camera as the cloud reports them.
 */
package com.sellara.see51.data;

public class DeviceSee51Info {
    private final String devno;
    private volatile int status;
    private volatile String deviceName;
    private volatile String username = "";
    private volatile String location = "";
    private volatile String playURL = "";

    public DeviceSee51Info(String devno) {
        this.devno = devno;
        this.deviceName = devno;
    }

    String devno() {
        return devno;
    }

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getDeviceName() {
        return deviceName;
    }

    public void setDeviceName(String name) {
        this.deviceName = name;
    }

    /** The cloud account the camera is bound to, "" when none. */
    public String getUsername() {
        return username;
    }

    public void setUsername(String username) {
        this.username = username == null ? "" : username;
    }

    public String getLocation() {
        return location;
    }

    public void setLocation(String location) {
        this.location = location == null ? "" : location;
    }

    public String getPlayURL() {
        return playURL;
    }

    public void setPlayURL(String url) {
        this.playURL = url;
    }
}
