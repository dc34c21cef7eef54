/*
 * Stand-in for the camera SDK's device record: a camera as seen on the LAN (local info) and by
 * the cloud (see51 info).
 */
package com.sellara.see51.data;

public class Device {
    private volatile DeviceLocalInfo localInfo;
    private volatile DeviceSee51Info see51Info;

    public DeviceLocalInfo getLocalInfo() {
        return localInfo;
    }

    public void setLocalInfo(DeviceLocalInfo info) {
        this.localInfo = info;
    }

    public DeviceSee51Info getSee51Info() {
        return see51Info;
    }

    public void setSee51Info(DeviceSee51Info info) {
        this.see51Info = info;
    }

    /** The camera serial: from the local info when it has one, else from the see51 info. */
    public String getID() {
        DeviceLocalInfo lo = localInfo;
        if (lo != null && lo.getCamSerial() != null) {
            return lo.getCamSerial();
        }
        DeviceSee51Info si = see51Info;
        return si == null ? null : si.devno();
    }

    public String getPlayURL() {
        DeviceSee51Info si = see51Info;
        return si == null ? null : si.getPlayURL();
    }
}
