/*
 * Stand-in for the camera SDK's media streamer factory.
 */
package com.sellara.see51.media;

import java.util.Map;

public class MediaStreamFactory {

    public static MediaStreamer create51SeeMediaStreamer(String url, Map<String, String> params) {
        return new MediaStreamer(url, params);
    }

    public static TutkMediaStreamer createTutkMediaStreamer(String url,
            Map<String, String> params) {
        return new TutkMediaStreamer(url, params);
    }

    public static RemoteInteractionStreamer createRemoteInteractionMediaStreamer(String url,
            Map<String, String> params) {
        return new RemoteInteractionStreamer(url, params);
    }
}
