/*
 * Stand-in for the camera SDK's remote interaction streamer: the control channel to a camera,
 * here used to read and write the simulated camera's RF accessory list in CameraWorld.
 */
package com.sellara.see51.media;

import com.sellara.see51.listener.OnGetRFInfoListener;
import com.sellara.see51.listener.OnSetRFInfoListener;
import com.sellara.see51.protocal.RFPackage;
import com.sellara.see51.sim.CameraWorld;
import com.sellara.see51.sim.CameraWorld.Camera;

import java.nio.charset.StandardCharsets;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RemoteInteractionStreamer extends MediaStreamer {
    private static final int RF_BLOCK = 256;
    private static final long RF_ACK_MS = 1000;

    private volatile String devId;
    private volatile OnGetRFInfoListener getListener;
    private volatile OnSetRFInfoListener setListener;

    public RemoteInteractionStreamer(String url, Map<String, String> params) {
        super(url, params);
        setVideo(false);
    }

    @Override
    long connectTimeoutMs() {
        return -1;
    }

    public void setDevId(String devId) {
        this.devId = devId;
    }

    public void setOnGetRFInfoListener(OnGetRFInfoListener l) {
        getListener = l;
    }

    public void setOnSetRFInfoListener(OnSetRFInfoListener l) {
        setListener = l;
    }

    /** Reads the camera's RF list; the answer goes to the get-listener on the streamer thread. */
    public void getRFDeviceInfo() {
        post(new Runnable() {
            @Override
            public void run() {
                Camera c = CameraWorld.get(id);
                OnGetRFInfoListener l = getListener;
                if (c == null || l == null) return;
                if (c.rf.isEmpty()) {
                    l.onGetRFInfoFailed();
                    return;
                }
                RFPackage pack = new RFPackage(new JSONArray(c.rf).toString());
                byte[] text = pack.toString().getBytes(StandardCharsets.UTF_8);
                byte[] buf = new byte[(text.length / RF_BLOCK + 1) * RF_BLOCK];
                System.arraycopy(text, 0, buf, 0, text.length);
                l.onGetRFInfoSuccess(buf);
            }
        });
    }

    /**
     * Writes the pack's entry for rfid into the camera's RF list as it is sent; the camera
     * acknowledges on the streamer thread once its RF table is saved, RF_ACK_MS later.
     */
    public void sendRFDevInfo(final RFPackage pack, final String rfid) {
        final boolean sent = isbConnected() && store(pack, rfid);
        post(new Runnable() {
            @Override
            public void run() {
                boolean ok = sent || store(pack, rfid);
                try {
                    Thread.sleep(RF_ACK_MS);
                } catch (InterruptedException e) {
                    return;
                }
                OnSetRFInfoListener l = setListener;
                if (l == null) return;
                if (ok) {
                    l.onSetRFInfoSuccess();
                } else {
                    l.onSetRFInfoFailed();
                }
            }
        });
    }

    private boolean store(RFPackage pack, String rfid) {
        Camera c = CameraWorld.get(id);
        JSONObject entry = pack == null || rfid == null ? null : pack.getEntry(rfid);
        if (c == null || entry == null) return false;
        try {
            JSONObject copy = new JSONObject(entry.toString());
            synchronized (c.rf) {
                JSONObject old = c.rfEntry(rfid);
                if (old == null) {
                    c.rf.add(copy);
                } else {
                    c.rf.set(c.rf.indexOf(old), copy);
                }
            }
        } catch (JSONException e) {
            return false;
        }
        CameraWorld.changed(c);
        return true;
    }
}
