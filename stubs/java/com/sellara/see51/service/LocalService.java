/*
 * Stand-in for the camera SDK's LAN service: it finds the cameras of the simulated CameraWorld
 * that are in access-point (setup) mode and pushes Wi-Fi settings to them, on its own worker
 * thread.
 */
package com.sellara.see51.service;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

import com.sellara.see51.data.Device;
import com.sellara.see51.data.DeviceList;
import com.sellara.see51.data.DeviceLocalInfo;
import com.sellara.see51.sim.CameraWorld;

public class LocalService {

    public interface OnSetDeviceListener {
        void onSetDeviceFailed(DeviceLocalInfo devInfo);

        void onSetDeviceSucess(DeviceLocalInfo devInfo);
    }

    private final ExecutorService worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "LocalService");
            t.setDaemon(true);
            return t;
        }
    });
    private volatile DeviceList list;
    private volatile boolean inited;
    private volatile OnSetDeviceListener listener;

    /** Starts a first search into list; isInit() turns true when it has finished. */
    public void init(DeviceList list) {
        this.list = list;
        worker.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    doSearch();
                } finally {
                    inited = true;
                }
            }
        });
    }

    public boolean isInit() {
        return inited;
    }

    /** Searches the LAN again, on the worker thread. */
    public void search() {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                doSearch();
            }
        });
    }

    public void setListener(OnSetDeviceListener l) {
        this.listener = l;
    }

    /** Sends the Wi-Fi settings to the camera named by info.getCamSerial(). */
    public void setDeviceParam(final DeviceLocalInfo info) {
        worker.execute(new Runnable() {
            @Override
            public void run() {
                CameraWorld.Camera c = info == null ? null : CameraWorld.get(info.getCamSerial());
                if (c == null || !c.reachable) {
                    // Nobody answers on the LAN: the failure comes only after the timeout.
                    try {
                        Thread.sleep(CameraWorld.TIMEOUT_MS);
                    } catch (InterruptedException e) {
                        Thread.currentThread().interrupt();
                        return;
                    }
                    OnSetDeviceListener l = listener;
                    if (l != null) l.onSetDeviceFailed(info);
                    return;
                }
                c.wifi = info.getWiFiSSID() == null ? "" : info.getWiFiSSID();
                c.wifiPwd = info.getWiFiPwd() == null ? "" : info.getWiFiPwd();
                c.encryMode = info.getWiFiEncryMode();
                if (c.ap) {
                    c.ap = false;
                    c.status = 2;
                }
                CameraWorld.changed(c);
                DeviceList l0 = list;
                if (l0 != null) l0.remove(c.devno);
                OnSetDeviceListener l = listener;
                if (l != null) l.onSetDeviceSucess(info);
            }
        });
    }

    private void doSearch() {
        DeviceList l = list;
        if (l == null) return;
        for (CameraWorld.Camera c : CameraWorld.all()) {
            if (!c.reachable || !c.ap) continue;
            DeviceLocalInfo info = new DeviceLocalInfo();
            info.setCamSerial(c.devno);
            info.setWiFiSSID(c.wifi);
            info.setWiFiPwd(c.wifiPwd);
            info.setWiFiEncryMode(c.encryMode);
            Device dev = new Device();
            dev.setLocalInfo(info);
            l.add(c.devno, dev);
        }
        l.listUpdated();
    }
}
