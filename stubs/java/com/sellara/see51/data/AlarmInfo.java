/*
 * Stand-in for the camera SDK's alarm record: one alarm pushed by the cloud for a camera, stamped
 * with the time it was created.
 */
package com.sellara.see51.data;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

public class AlarmInfo {
    private final String deviceId;
    private final String devName;
    private final String message;
    private final String title;
    private final String dataurl;
    private final String thumb;
    private final String alarmTime;

    public AlarmInfo(String deviceId, String devName, String message, String title, String dataurl,
            String thumb) {
        this.deviceId = deviceId;
        this.devName = devName;
        this.message = message;
        this.title = title;
        this.dataurl = dataurl;
        this.thumb = thumb;
        this.alarmTime = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.US).format(new Date());
    }

    public String getDeviceId() {
        return deviceId;
    }

    public String getDevName() {
        return devName;
    }

    public String getMessage() {
        return message;
    }

    public String getTitle() {
        return title;
    }

    public String getDataurl() {
        return dataurl;
    }

    public String getAlarmTime() {
        return alarmTime;
    }

    @Override
    public String toString() {
        return "AlarmInfo[" + deviceId + " " + devName + " " + title + ": " + message + " at "
                + alarmTime + " data=" + dataurl + " thumb=" + thumb + "]";
    }
}
