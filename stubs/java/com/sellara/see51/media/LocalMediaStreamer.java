/*
 * Stand-in for the camera SDK's LAN media streamer: behaves as MediaStreamer against the
 * simulated camera in CameraWorld.
 */
package com.sellara.see51.media;

import java.util.Map;

public class LocalMediaStreamer extends MediaStreamer {

    public LocalMediaStreamer(String url, Map<String, String> params) {
        super(url, params);
    }
}
