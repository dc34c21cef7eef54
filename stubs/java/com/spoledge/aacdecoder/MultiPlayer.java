/*
 * Stand-in for the AAC player library's MultiPlayer: plays a stream of 16-bit mono PCM at 8 kHz
 * through an AudioTrack.
 */
package com.spoledge.aacdecoder;

import android.media.AudioFormat;
import android.media.AudioManager;
import android.media.AudioTrack;

import java.io.IOException;
import java.io.InputStream;

public class MultiPlayer {
    private static final int RATE = 8000;

    private final Object callback;
    private final int audioBufferCapacityMs;
    private final int decodeBufferCapacityMs;
    private volatile boolean stopped;
    private volatile Thread player;

    public MultiPlayer(Object callback, int audioBufferCapacityMs, int decodeBufferCapacityMs) {
        this.callback = callback;
        this.audioBufferCapacityMs = audioBufferCapacityMs;
        this.decodeBufferCapacityMs = decodeBufferCapacityMs;
    }

    /** Plays in until stop() is called or the stream ends; blocks the calling thread. */
    public void play(InputStream in) {
        stopped = false;
        player = Thread.currentThread();
        int min = AudioTrack.getMinBufferSize(RATE, AudioFormat.CHANNEL_OUT_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        int size = Math.max(min, RATE * 2 * audioBufferCapacityMs / 1000);
        AudioTrack track = new AudioTrack(AudioManager.STREAM_MUSIC, RATE,
                AudioFormat.CHANNEL_OUT_MONO, AudioFormat.ENCODING_PCM_16BIT, size,
                AudioTrack.MODE_STREAM);
        try {
            track.play();
            byte[] buf = new byte[Math.max(2, RATE * 2 * decodeBufferCapacityMs / 1000) & ~1];
            int n;
            while (!stopped && (n = in.read(buf)) >= 0) {
                if (n > 0) track.write(buf, 0, n);
            }
        } catch (IOException e) {
            // the stream broke or the player was stopped
        } catch (IllegalStateException e) {
            // the track could not start
        } finally {
            player = null;
            try {
                track.stop();
            } catch (IllegalStateException e) {
                // never started
            }
            track.release();
        }
    }

    public void stop() {
        stopped = true;
        Thread t = player;
        if (t != null) t.interrupt();
    }
}
