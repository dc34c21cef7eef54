/*
 * Stand-in for the camera SDK's video decoder factory.
 */
package com.sellara.see51.media;

public class VideoDecoderFactory {

    public static VideoDecoder createDecoder() {
        return new VideoDecoder();
    }
}
