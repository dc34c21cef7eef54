/*
 * Stand-in for the camera SDK's cloud account record: the user's name and password, whether the
 * cloud session is logged in, the account's device list and the alarms pushed to it.
 */
package com.sellara.see51.data;

import java.util.ArrayList;

public class AccountInfo {
    private final String username;
    private volatile String password;
    private volatile boolean logined;
    private volatile DeviceList devList = new DeviceList();
    private final ArrayList<AlarmInfo> alarms = new ArrayList<AlarmInfo>();

    public AccountInfo(String user, String password) {
        this.username = user;
        this.password = password;
    }

    public String getUsername() {
        return username;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public boolean isLogined() {
        return logined;
    }

    public void setLogined(boolean logined) {
        this.logined = logined;
    }

    public DeviceList getDevList() {
        return devList;
    }

    /** A null list is replaced by an empty one, so getDevList never returns null. */
    public void setDevList(DeviceList list) {
        this.devList = list == null ? new DeviceList() : list;
    }

    /** A copy of the alarms received so far, oldest first. */
    public ArrayList<AlarmInfo> getAlarmList() {
        synchronized (alarms) {
            return new ArrayList<AlarmInfo>(alarms);
        }
    }

    public void addAlarmInfo(AlarmInfo info) {
        synchronized (alarms) {
            alarms.add(info);
        }
    }
}
