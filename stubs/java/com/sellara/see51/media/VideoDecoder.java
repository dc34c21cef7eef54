/*
 * Stand-in for the camera SDK's video decoder: decodes the stand-in streamers' raw frame format
 * ("S51V", 16-bit width and height, RGB24 pixels) into RGB24.
 */
package com.sellara.see51.media;

public class VideoDecoder {

    public void initGlobal() {
    }

    public void initDecoder(String codec) {
    }

    /** Returns the number of RGB24 bytes written to out, 0 when in is not a frame. */
    public int decoderNal(byte[] in, byte[] out, int[] resolution) {
        int head = MediaStreamer.FRAME_HEADER;
        if (in == null || out == null || resolution == null || resolution.length < 2
                || in.length < head) {
            return 0;
        }
        for (int i = 0; i < MediaStreamer.FRAME_MAGIC.length; i++) {
            if (in[i] != MediaStreamer.FRAME_MAGIC[i]) return 0;
        }
        int w = ((in[4] & 0xff) << 8) | (in[5] & 0xff);
        int h = ((in[6] & 0xff) << 8) | (in[7] & 0xff);
        int n = w * h * 3;
        if (n == 0 || in.length < head + n || out.length < n) return 0;
        System.arraycopy(in, head, out, 0, n);
        resolution[0] = w;
        resolution[1] = h;
        return n;
    }

    public void uninitDecoder() {
    }

    public void uninitGlobal() {
    }
}
