/*
 * Stand-in for the camera SDK's LAN-side device info: the camera serial and the Wi-Fi settings
 * pushed to a camera in access-point mode.
 */
package com.sellara.see51.data;

public class DeviceLocalInfo {
    private volatile String camSerial;
    private volatile String wifiSSID = "";
    private volatile String wifiPwd = "";
    private volatile int enableWiFi;
    private volatile int wifiEncryMode;

    public String getCamSerial() {
        return camSerial;
    }

    public void setCamSerial(String camSerial) {
        this.camSerial = camSerial;
    }

    public String getWiFiSSID() {
        return wifiSSID;
    }

    public void setWiFiSSID(String ssid) {
        this.wifiSSID = ssid;
    }

    public String getWiFiPwd() {
        return wifiPwd;
    }

    public void setWiFiPwd(String pwd) {
        this.wifiPwd = pwd;
    }

    public int getEnableWiFi() {
        return enableWiFi;
    }

    public void setEnableWiFi(int enable) {
        this.enableWiFi = enable;
    }

    public int getWiFiEncryMode() {
        return wifiEncryMode;
    }

    public void setWiFiEncryMode(int mode) {
        this.wifiEncryMode = mode;
    }

    @Override
    public String toString() {
        return "DeviceLocalInfo[camSerial=" + camSerial + ", wifiSSID=" + wifiSSID + ", wifiPwd="
                + wifiPwd + ", enableWiFi=" + enableWiFi + ", wifiEncryMode=" + wifiEncryMode + "]";
    }
}
