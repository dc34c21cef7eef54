/*
 * Stand-in for the camera SDK's intercom recorder: records the microphone (mono 16-bit PCM at
 * RECORDER_SAMPLERATE) and hands each buffer to the streamer's intercom.
 */
package com.sellara.see51.media;

import android.content.Context;
import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder;

public class AACRecord {
    public static int RECORDER_SAMPLERATE = 8000;

    private final MediaStreamer streamer;
    private final Context context;
    private volatile int amplitude;
    private volatile Thread thread;

    public AACRecord(MediaStreamer streamer, Context context) {
        this.streamer = streamer;
        this.context = context;
    }

    public synchronized void start() {
        if (thread != null) return;
        thread = new Thread(new Runnable() {
            @Override
            public void run() {
                record();
            }
        }, "AACRecord");
        thread.start();
    }

    public synchronized void stop() {
        if (thread != null) {
            thread.interrupt();
            thread = null;
        }
    }

    /** The peak of the last buffer. */
    public int getAmplitude() {
        return amplitude;
    }

    private void record() {
        int rate = RECORDER_SAMPLERATE;
        int chunk = rate / 10 * 2;
        int min = AudioRecord.getMinBufferSize(rate, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT);
        AudioRecord rec = null;
        try {
            rec = new AudioRecord(MediaRecorder.AudioSource.MIC, rate, AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, Math.max(min, chunk));
            if (rec.getState() != AudioRecord.STATE_INITIALIZED) return;
            rec.startRecording();
            byte[] buf = new byte[chunk];
            while (thread == Thread.currentThread()) {
                long t0 = System.currentTimeMillis();
                int n = rec.read(buf, 0, buf.length);
                if (n < 0) break;
                int peak = 0;
                for (int i = 0; i + 1 < n; i += 2) {
                    int s = Math.abs((short) ((buf[i] & 0xff) | (buf[i + 1] << 8)));
                    if (s > peak) peak = s;
                }
                amplitude = peak;
                streamer.sendTalkData(buf, n);
                // keep to real time where a read returns without waiting for the microphone
                long wait = n * 1000L / (rate * 2) - (System.currentTimeMillis() - t0);
                if (wait > 0) Thread.sleep(wait);
            }
        } catch (InterruptedException e) {
            // stopped
        } catch (RuntimeException e) {
            // no microphone or no permission: nothing to record
        } finally {
            if (rec != null) {
                try {
                    rec.stop();
                } catch (RuntimeException e) {
                    // never started
                }
                rec.release();
            }
            synchronized (this) {
                if (thread == Thread.currentThread()) thread = null;
            }
        }
    }
}
