/*
 * Stand-in for the camera SDK's application base class: it holds the app's working folder, the
 * cloud account, the one cloud (GVAP) client and the current remote interaction streamer.
 */
package com.sellara.see51.service;

import java.io.File;

import android.app.Application;
import android.os.Environment;

import com.sellara.see51.data.AccountInfo;
import com.sellara.see51.media.RemoteInteractionStreamer;

public class AppData extends Application {
    private volatile AccountInfo accountInfo;
    private GVAPService gvapService;
    private volatile RemoteInteractionStreamer remoteInteractionStreamer;

    /** The app's working folder, ending in "/"; it is created when missing. */
    public static String getWokringPath() {
        File dir = new File(Environment.getExternalStorageDirectory(), "see51");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        return dir.getPath() + "/";
    }

    public AccountInfo getAccountInfo() {
        return accountInfo;
    }

    public void setAccountInfo(AccountInfo info) {
        this.accountInfo = info;
    }

    public synchronized GVAPService getGVAPService() {
        if (gvapService == null) {
            gvapService = new GVAPService();
        }
        return gvapService;
    }

    public RemoteInteractionStreamer getRemoteInteractionStreamer() {
        return remoteInteractionStreamer;
    }

    public void setRemoteInteractionStreamer(RemoteInteractionStreamer streamer) {
        this.remoteInteractionStreamer = streamer;
    }
}
