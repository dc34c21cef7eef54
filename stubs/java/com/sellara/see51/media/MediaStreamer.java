/*
 * Stand-in for the camera SDK's media streamer (the 51see transport to one camera). It talks to
 * the simulated camera in CameraWorld: video frames, audio and camera control come from and act
 * on that camera's state.
 */
package com.sellara.see51.media;

import com.sellara.see51.listener.OnAVQSetListener;
import com.sellara.see51.listener.OnAlarmEnableListener;
import com.sellara.see51.listener.OnIntercomListener;
import com.sellara.see51.listener.OnPipeIOExceptionListener;
import com.sellara.see51.sim.CameraWorld;
import com.sellara.see51.sim.CameraWorld.Camera;

import java.io.IOException;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.util.ArrayList;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

public class MediaStreamer {

    public enum MediaEvent {
        CONN_TIME_OUT, CONN_DISCONNECT
    }

    public interface MediaEventListener {
        void OnMediaDataException(MediaEvent event);
    }

    public static class VideoFrame {
        private final byte[] data;
        private final boolean keyFrame;
        private final long timeStamp;
        private final int frameRate;

        VideoFrame(byte[] data, boolean keyFrame, long timeStamp, int frameRate) {
            this.data = data;
            this.keyFrame = keyFrame;
            this.timeStamp = timeStamp;
            this.frameRate = frameRate;
        }

        public byte[] getFrameData() {
            return data;
        }

        public boolean isKeyFrame() {
            return keyFrame;
        }

        public long getTimeStamp() {
            return timeStamp;
        }

        public int getFrameRate() {
            return frameRate;
        }
    }

    /** The frame format: "S51V", width and height as 16-bit big-endian, then RGB24 pixels. */
    static final byte[] FRAME_MAGIC = {'S', '5', '1', 'V'};
    static final int FRAME_HEADER = 8;
    static final int FRAME_WIDTH = 160;
    static final int FRAME_HEIGHT = 120;
    static final int FPS = 10;
    private static final int QUEUE_MAX = 4;
    private static final int MARKER_STEP = 8;
    private static final int AUDIO_RATE = 8000;
    private static final int AUDIO_CHUNK_MS = 100;

    public int m_bAlarmEnable;
    public int m_nDefinitionCurrent = 3;

    protected final String url;
    protected final Map<String, String> params;
    protected final String id;

    private final Object lock = new Object();
    private final LinkedList<VideoFrame> frames = new LinkedList<VideoFrame>();
    private final LinkedList<Runnable> tasks = new LinkedList<Runnable>();
    private Thread thread;
    private Thread audioThread;
    private boolean lost;
    private long lastStamp;
    private volatile boolean closed;
    private volatile boolean connected;
    private volatile boolean video = true;
    private volatile boolean audio;
    private volatile boolean intercomWanted;
    private volatile boolean intercomOn;
    private volatile AudioPipe audioOut;

    private volatile OnAlarmEnableListener alarmListener;
    private volatile OnAVQSetListener avqListener;
    private volatile OnPipeIOExceptionListener pipeListener;
    private volatile MediaEventListener mediaListener;
    private volatile OnIntercomListener intercomListener;

    private final CameraWorld.Watcher watcher = new CameraWorld.Watcher() {
        @Override
        public void onCameraChanged(Camera camera) {
            if (!camera.devno.equals(id)) return;
            synchronized (lock) {
                if (connected && !answers(camera)) lost = true;
                lock.notifyAll();
            }
        }
    };

    /** A pipe that knows when a reader has been connected to it. */
    private static class AudioPipe extends PipedOutputStream {
        volatile boolean linked;

        @Override
        public synchronized void connect(PipedInputStream snk) throws IOException {
            super.connect(snk);
            linked = true;
        }
    }

    public MediaStreamer(String url, Map<String, String> params) {
        this.url = url;
        this.params = params;
        this.id = params == null ? null : params.get("Id");
    }

    /** Whether the camera answers on this transport. */
    boolean answers(Camera c) {
        return c.online();
    }

    /** How long to wait for the camera before CONN_TIME_OUT; negative waits forever. */
    long connectTimeoutMs() {
        return CameraWorld.TIMEOUT_MS;
    }

    public boolean open() {
        if (id == null || id.length() == 0) return false;
        synchronized (lock) {
            if (thread != null) return true;
            thread = new Thread(new Runnable() {
                @Override
                public void run() {
                    runStream();
                }
            }, "MediaStreamer-" + id);
        }
        thread.start();
        return true;
    }

    public void close() {
        synchronized (lock) {
            closed = true;
            connected = false;
            frames.clear();
            tasks.clear();
            lock.notifyAll();
            if (audioThread != null) audioThread.interrupt();
        }
        intercomWanted = false;
        intercomOn = false;
        closeAudioStream();
    }

    public boolean isbConnected() {
        return connected;
    }

    /** Runs r on the streamer thread once the camera is connected. */
    void post(Runnable r) {
        synchronized (lock) {
            if (closed) return;
            tasks.add(r);
            lock.notifyAll();
        }
    }

    private void runStream() {
        CameraWorld.watch(watcher);
        try {
            Camera cam = awaitCamera();
            if (cam == null) return;
            m_bAlarmEnable = cam.alarm;
            m_nDefinitionCurrent = cam.definition;
            OnAlarmEnableListener al = alarmListener;
            if (al != null) al.onAction();
            OnAVQSetListener avq = avqListener;
            if (avq != null) avq.onAction();
            startAudioThread();
            if (produce()) {
                MediaEventListener ml = mediaListener;
                if (ml != null) ml.OnMediaDataException(MediaEvent.CONN_DISCONNECT);
            }
        } finally {
            CameraWorld.unwatch(watcher);
            synchronized (lock) {
                connected = false;
                tasks.clear();
                if (audioThread != null) audioThread.interrupt();
                lock.notifyAll();
            }
            intercomOn = false;
        }
    }

    /** Waits for the camera to answer; null when closed or timed out (after CONN_TIME_OUT). */
    private Camera awaitCamera() {
        long timeout = connectTimeoutMs();
        long deadline = System.currentTimeMillis() + timeout;
        synchronized (lock) {
            try {
                while (!closed) {
                    Camera c = CameraWorld.get(id);
                    if (c != null && answers(c)) {
                        connected = true;
                        lost = false;
                        return c;
                    }
                    if (timeout < 0) {
                        lock.wait();
                    } else {
                        long left = deadline - System.currentTimeMillis();
                        if (left <= 0) break;
                        lock.wait(left);
                    }
                }
            } catch (InterruptedException e) {
                return null;
            }
            if (closed) return null;
        }
        MediaEventListener ml = mediaListener;
        if (ml != null) ml.OnMediaDataException(MediaEvent.CONN_TIME_OUT);
        return null;
    }

    /** Runs tasks and makes frames until closed (false) or the camera is lost (true). */
    private boolean produce() {
        long next = System.currentTimeMillis();
        while (true) {
            List<Runnable> run;
            synchronized (lock) {
                try {
                    long now = System.currentTimeMillis();
                    while (!closed && !lost && tasks.isEmpty() && now < next) {
                        lock.wait(next - now);
                        now = System.currentTimeMillis();
                    }
                } catch (InterruptedException e) {
                    return false;
                }
                if (closed) return false;
                if (lost) break;
                run = new ArrayList<Runnable>(tasks);
                tasks.clear();
            }
            Camera cam = CameraWorld.get(id);
            if (cam == null || !answers(cam)) break;
            for (Runnable r : run) {
                r.run();
            }
            long now = System.currentTimeMillis();
            if (now >= next) {
                next = Math.max(next + 1000 / FPS, now);
                if (video) addFrame(renderFrame(cam));
            }
        }
        synchronized (lock) {
            connected = false;
        }
        return true;
    }

    private void addFrame(byte[] data) {
        synchronized (lock) {
            long stamp = Math.max(System.currentTimeMillis(), lastStamp + 1);
            lastStamp = stamp;
            if (frames.size() >= QUEUE_MAX) frames.removeFirst();
            frames.addLast(new VideoFrame(data, true, stamp, FPS));
            lock.notifyAll();
        }
    }

    /** The camera's view: devno colour background, marker placed by pan/tilt, sized by zoom. */
    static byte[] renderFrame(Camera c) {
        int w = FRAME_WIDTH;
        int h = FRAME_HEIGHT;
        byte[] f = new byte[FRAME_HEADER + w * h * 3];
        System.arraycopy(FRAME_MAGIC, 0, f, 0, 4);
        f[4] = (byte) (w >> 8);
        f[5] = (byte) w;
        f[6] = (byte) (h >> 8);
        f[7] = (byte) h;
        int hash = c.devno.hashCode();
        int r = (hash >> 16) & 0xff;
        int g = (hash >> 8) & 0xff;
        int b = hash & 0xff;
        int size = Math.min(h, 16 + 8 * Math.max(0, c.zoom));
        int left = clamp(w / 2 + c.pan * MARKER_STEP - size / 2, 0, w - size);
        int top = clamp(h / 2 - c.tilt * MARKER_STEP - size / 2, 0, h - size);
        String flip = c.flip;
        if ("H".equals(flip)) left = w - size - left;
        if ("V".equals(flip)) top = h - size - top;
        int p = FRAME_HEADER;
        for (int y = 0; y < h; y++) {
            for (int x = 0; x < w; x++) {
                boolean mark = x >= left && x < left + size && y >= top && y < top + size;
                f[p++] = (byte) (mark ? 255 - r : r);
                f[p++] = (byte) (mark ? 255 - g : g);
                f[p++] = (byte) (mark ? 255 - b : b);
            }
        }
        return f;
    }

    private static int clamp(int v, int lo, int hi) {
        return v < lo ? lo : (v > hi ? hi : v);
    }

    public VideoFrame getOneVideoFrame(int timeoutMs) {
        synchronized (lock) {
            long deadline = System.currentTimeMillis() + timeoutMs;
            try {
                while (frames.isEmpty()) {
                    if (closed) return null;
                    if (timeoutMs < 0) {
                        lock.wait();
                    } else {
                        long left = deadline - System.currentTimeMillis();
                        if (left <= 0) return null;
                        lock.wait(left);
                    }
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return null;
            }
            return frames.removeFirst();
        }
    }

    public void setVideo(boolean on) {
        video = on;
        if (!on) {
            synchronized (lock) {
                frames.clear();
            }
        }
    }

    public void setAudio(boolean on) {
        audio = on;
    }

    public PipedOutputStream createAudioStream() {
        closeAudioStream();
        AudioPipe pipe = new AudioPipe();
        audioOut = pipe;
        return pipe;
    }

    public PipedOutputStream getAudioStream() {
        return audioOut;
    }

    public void closeAudioStream() {
        AudioPipe pipe = audioOut;
        audioOut = null;
        if (pipe != null) {
            try {
                pipe.close();
            } catch (IOException e) {
                // already gone
            }
        }
    }

    private void startAudioThread() {
        synchronized (lock) {
            if (closed) return;
            audioThread = new Thread(new Runnable() {
                @Override
                public void run() {
                    runAudio();
                }
            }, "MediaStreamer-audio-" + id);
            audioThread.start();
        }
    }

    /** Writes the camera's tone (16-bit little-endian PCM, 8 kHz mono) into the pipe. */
    private void runAudio() {
        Camera cam = CameraWorld.get(id);
        if (cam == null) return;
        double freq = 300 + 100 * Math.floorMod(cam.devno.hashCode(), 8);
        int samples = AUDIO_RATE * AUDIO_CHUNK_MS / 1000;
        long n = 0;
        while (connected && !closed) {
            AudioPipe pipe = audioOut;
            if (audio && pipe != null && pipe.linked) {
                byte[] pcm = new byte[samples * 2];
                for (int i = 0; i < samples; i++, n++) {
                    short s = (short) (8000 * Math.sin(2 * Math.PI * freq * n / AUDIO_RATE));
                    pcm[2 * i] = (byte) s;
                    pcm[2 * i + 1] = (byte) (s >> 8);
                }
                try {
                    pipe.write(pcm);
                    pipe.flush();
                    synchronized (cam) {
                        cam.audioBytes += pcm.length;
                    }
                } catch (IOException e) {
                    if (audioOut == pipe) audioOut = null;
                    try {
                        pipe.close();
                    } catch (IOException e2) {
                        // already gone
                    }
                }
            }
            try {
                Thread.sleep(AUDIO_CHUNK_MS);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    public void setInterCom(boolean on) {
        if (!on) {
            intercomWanted = false;
            intercomOn = false;
            return;
        }
        intercomWanted = true;
        post(new Runnable() {
            @Override
            public void run() {
                if (!intercomWanted) return;
                Camera c = CameraWorld.get(id);
                OnIntercomListener l = intercomListener;
                if (c != null && c.talkBusy) {
                    intercomWanted = false;
                    if (l != null) l.onUnsupported("audioBusy");
                } else {
                    intercomOn = true;
                    if (l != null) l.onIntercom();
                }
            }
        });
    }

    public void resetbInterCom() {
        intercomWanted = false;
        intercomOn = false;
    }

    /** Sends intercom audio (PCM) to the camera while the intercom is on. */
    void sendTalkData(byte[] pcm, int len) {
        if (!intercomOn || !connected || len <= 0) return;
        Camera c = CameraWorld.get(id);
        if (c == null) return;
        synchronized (c) {
            c.talkBytes += len;
        }
    }

    public void setOnAlarmEnableListener(OnAlarmEnableListener l) {
        alarmListener = l;
    }

    public void setOnAVQSetListener(OnAVQSetListener l) {
        avqListener = l;
    }

    public void setOnPipeIOExceptionListener(OnPipeIOExceptionListener l) {
        pipeListener = l;
    }

    public void setMediaDataListener(MediaEventListener l) {
        mediaListener = l;
    }

    public void setOnIntercomListener(OnIntercomListener l) {
        intercomListener = l;
    }

    /** The connected camera, or null when not connected. */
    Camera connectedCamera() {
        if (!connected) return null;
        Camera c = CameraWorld.get(id);
        return c != null && answers(c) ? c : null;
    }

    public void flipH() {
        Camera c = connectedCamera();
        if (c == null) return;
        c.flip = "H";
        CameraWorld.changed(c);
    }

    public void flipV() {
        Camera c = connectedCamera();
        if (c == null) return;
        c.flip = "V";
        CameraWorld.changed(c);
    }

    public void setAlarmEnable() {
        Camera c = connectedCamera();
        if (c == null) return;
        c.alarm = m_bAlarmEnable;
        CameraWorld.changed(c);
        OnAlarmEnableListener l = alarmListener;
        if (l != null) l.onAction();
    }

    public void setDefinition() {
        Camera c = connectedCamera();
        if (c == null) return;
        c.definition = m_nDefinitionCurrent;
        CameraWorld.changed(c);
        OnAVQSetListener l = avqListener;
        if (l != null) l.onAction();
    }

    private void ptz(int dPan, int dTilt, int dZoom, int dFocus) {
        Camera c = connectedCamera();
        if (c == null) return;
        synchronized (c) {
            c.pan += dPan;
            c.tilt += dTilt;
            c.zoom = Math.max(0, c.zoom + dZoom);
            c.focus += dFocus;
        }
        CameraWorld.changed(c);
    }

    public void rollUp() {
        ptz(0, 1, 0, 0);
    }

    public void rollDown() {
        ptz(0, -1, 0, 0);
    }

    public void turnLeft() {
        ptz(-1, 0, 0, 0);
    }

    public void turnRight() {
        ptz(1, 0, 0, 0);
    }

    public void focusIn() {
        ptz(0, 0, 0, 1);
    }

    public void focusOut() {
        ptz(0, 0, 0, -1);
    }

    public void zoomIn() {
        ptz(0, 0, 1, 0);
    }

    public void zoomOut() {
        ptz(0, 0, -1, 0);
    }

    /** Zooms in and turns toward the point (x, y) of the frame. */
    public void zoomInPosition(int x, int y) {
        ptz(Integer.signum(x - FRAME_WIDTH / 2), Integer.signum(FRAME_HEIGHT / 2 - y), 1, 0);
    }

    private void scan(String dir) {
        Camera c = connectedCamera();
        if (c == null) return;
        c.scan = dir;
        CameraWorld.changed(c);
    }

    public void scanH() {
        scan("H");
    }

    public void scanV() {
        scan("V");
    }

    public void scanStop() {
        scan("");
    }

    public void restPtz() {
        Camera c = connectedCamera();
        if (c == null) return;
        synchronized (c) {
            c.pan = 0;
            c.tilt = 0;
            c.zoom = 0;
            c.focus = 0;
            c.scan = "";
        }
        CameraWorld.changed(c);
    }
}
