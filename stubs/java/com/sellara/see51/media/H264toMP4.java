/*
 * Stand-in for the camera SDK's recorder: appends the stream's frames, each prefixed by its
 * length (32-bit big-endian), to a file.
 */
package com.sellara.see51.media;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class H264toMP4 {
    private final String path;
    private final VideoDecoder decoder;
    private int fps;
    private DataOutputStream out;

    public H264toMP4(String path, VideoDecoder decoder) {
        this.path = path;
        this.decoder = decoder;
    }

    public synchronized void setFps(int fps) {
        this.fps = fps;
    }

    /** Returns 0 when the file opened, else -1. */
    public synchronized int startRecording() {
        try {
            out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(path)));
            return 0;
        } catch (IOException e) {
            out = null;
            return -1;
        }
    }

    public synchronized void recordVideo(byte[] frame) {
        if (out == null || frame == null) return;
        try {
            out.writeInt(frame.length);
            out.write(frame);
        } catch (IOException e) {
            stopRecording();
        }
    }

    public synchronized void stopRecording() {
        if (out == null) return;
        try {
            out.close();
        } catch (IOException e) {
            // nothing more to save
        }
        out = null;
    }
}
