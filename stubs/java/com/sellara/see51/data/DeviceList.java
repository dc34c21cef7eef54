/*
 * Stand-in for the camera SDK's device list: devices by camera serial in insertion order, safe to
 * use from several threads, with listeners told when the list was updated.
 */
package com.sellara.see51.data;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import com.sellara.see51.listener.DeviceListListener;

public class DeviceList implements Iterable<Device> {
    private final LinkedHashMap<String, Device> devices = new LinkedHashMap<String, Device>();
    private final CopyOnWriteArrayList<DeviceListListener> listeners =
            new CopyOnWriteArrayList<DeviceListListener>();
    private volatile int serveVersion = -1;

    public synchronized void add(String devno, Device device) {
        devices.put(devno, device);
    }

    public synchronized Device getDevice(String devno) {
        return devices.get(devno);
    }

    public synchronized void remove(String devno) {
        devices.remove(devno);
    }

    public synchronized int getDeviceCount() {
        return devices.size();
    }

    public synchronized void clear() {
        devices.clear();
    }

    /** Iterates over a snapshot, so the list may change meanwhile. */
    @Override
    public Iterator<Device> iterator() {
        List<Device> copy;
        synchronized (this) {
            copy = new ArrayList<Device>(devices.values());
        }
        return copy.iterator();
    }

    public void setServeVersion(int version) {
        this.serveVersion = version;
    }

    public int getServeVersion() {
        return serveVersion;
    }

    public void addListListener(DeviceListListener l) {
        if (l != null) {
            listeners.addIfAbsent(l);
        }
    }

    public void listUpdated() {
        for (DeviceListListener l : listeners) {
            l.onListUpdate();
        }
    }
}
