/*
 * Stand-in for the camera SDK's TUTK media streamer: the same stream as MediaStreamer, over a
 * transport that only cameras with TUTK (CameraWorld tutk) answer on.
 */
package com.sellara.see51.media;

import com.sellara.see51.sim.CameraWorld;
import com.sellara.see51.sim.CameraWorld.Camera;

import java.util.Map;

public class TutkMediaStreamer extends MediaStreamer {

    public TutkMediaStreamer(String url, Map<String, String> params) {
        super(url, params);
    }

    @Override
    boolean answers(Camera c) {
        return c.tutk && c.online();
    }

    @Override
    public boolean open() {
        Camera c = CameraWorld.get(id);
        if (c == null || !c.tutk) return false;
        return super.open();
    }
}
