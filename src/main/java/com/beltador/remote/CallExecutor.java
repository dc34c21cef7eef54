/*
 * Sends a Call as an HTTP POST and parses the response body as a JSON object into the call's
 * result. run branches on type: any Call that is not an AsyncCall runs on the caller's thread and
 * is read through getResult afterwards, while an AsyncCall runs on a shared three-thread pool and
 * its listener is invoked through a Handler on the main looper. post collects the parameters plus
 * token and timestamp, then writes either a URL-encoded body or a multipart body through
 * writeMultipart; readAll drains both uploaded files and responses.
 */
package com.beltador.remote;

import android.content.Context;
import android.os.Handler;

import com.beltador.util.AppUtil;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 远端调用执行器：以 POST 表单提交参数（附带令牌和时间戳），返回 JSON
 */
public class CallExecutor {
    /**
     * Multipart parts are separated by this boundary, so it must not appear inside any part's
     * content.
     */
    private static final String BOUNDARY = "----PanGuBoundary7MA4YWxk";
    /**
     * Static, so every executor shares these three threads; a fourth concurrent async call waits
     * in the queue until one finishes.
     */
    private static ExecutorService pool = Executors.newFixedThreadPool(3);
    private Handler handler;

    public CallExecutor(Context context) {
        // Binding the Handler to the main looper makes listener callbacks run on the main thread,
        // whichever pool thread did the request.
        handler = new Handler(context.getMainLooper());
    }

    /** 执行调用：异步调用在后台执行，同步调用在当前线程执行 */
    public void execute(Call call) {
        run(call, false);
    }

    /** 上传：参数以 multipart 提交，值为已有文件路径的参数作为文件上传 */
    public void upload(Call call) {
        run(call, true);
    }

    private void run(final Call call, final boolean multipart) {
        // For a call that is not async, exceptions are only printed, so after a failure getResult
        // keeps its earlier value, null for a new call, and the caller gets no error.
        if (!(call instanceof AsyncCall)) {
            try {
                call.setResult(post(call, multipart));
            } catch (Exception e) {
                e.printStackTrace();
            }
            return;
        }
        final OnResponseListener listener = ((AsyncCall) call).getListener();
        pool.execute(new Runnable() {
            @Override
            public void run() {
                try {
                    final JSONObject result = post(call, multipart);
                    // The result is stored before the Handler post, so a listener that reads
                    // call.getResult sees it.
                    call.setResult(result);
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // With a null listener the request still runs and the result is
                            // stored; only the callback is skipped.
                            if (listener != null) listener.onResponse(result);
                        }
                    });
                } catch (final Exception e) {
                    e.printStackTrace();
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // The listener gets e.toString(), the exception class name followed by
                            // its message.
                            if (listener != null) listener.onError(e.toString());
                        }
                    });
                }
            }
        });
    }

    private JSONObject post(Call call, boolean multipart) throws IOException, JSONException {
        // LinkedHashMap keeps the parameter order; token and timestamp go last, and a parameter
        // with either name is overwritten by the app's value while keeping its position.
        Map<String, String> fields = new LinkedHashMap<String, String>();
        JSONObject params = call.getParams();
        if (params != null) {
            Iterator<String> it = params.keys();
            while (it.hasNext()) {
                String key = it.next();
                // A value that getString cannot return as a string throws JSONException and fails
                // the whole call before any connection is opened.
                fields.put(key, params.getString(key));
            }
        }
        fields.put("token", AppUtil.getToken());
        fields.put("timestamp", AppUtil.getTimeStamp());

        HttpURLConnection conn = (HttpURLConnection) new URL(call.getUrl()).openConnection();
        // Allows 10 s to connect and 30 s for each read.
        conn.setConnectTimeout(10000);
        conn.setReadTimeout(30000);
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        OutputStream out;
        if (multipart) {
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + BOUNDARY);
            out = conn.getOutputStream();
            writeMultipart(out, fields);
        } else {
            conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded; charset=UTF-8");
            StringBuilder sb = new StringBuilder();
            for (Map.Entry<String, String> e : fields.entrySet()) {
                // Pairs are joined with '&' and both sides are UTF-8 form-encoded, so a=1 and b="x
                // y" become a=1&b=x+y.
                if (sb.length() > 0) sb.append('&');
                sb.append(URLEncoder.encode(e.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(e.getValue(), "UTF-8"));
            }
            out = conn.getOutputStream();
            out.write(sb.toString().getBytes("UTF-8"));
        }
        // Closing the stream ends the request body; getResponseCode then sends the request and
        // waits for the status.
        out.close();

        int code = conn.getResponseCode();
        // For status 400 and above the body comes from getErrorStream, which can be null; the text
        // is then empty and new JSONObject("") throws, so the call fails.
        InputStream in = code < 400 ? conn.getInputStream() : conn.getErrorStream();
        String text = in == null ? "" : new String(readAll(in), "UTF-8");
        conn.disconnect();
        // A body that is not a JSON object also throws JSONException here and reaches run's catch
        // block.
        return new JSONObject(text);
    }

    private void writeMultipart(OutputStream out, Map<String, String> fields) throws IOException {
        for (Map.Entry<String, String> e : fields.entrySet()) {
            // Each value is checked against the file system: one that names an existing regular
            // file is sent as that file's bytes under its file name, and any other value is sent
            // as plain text.
            File file = new File(e.getValue());
            StringBuilder head = new StringBuilder("--" + BOUNDARY + "\r\n");
            if (file.isFile()) {
                head.append("Content-Disposition: form-data; name=\"").append(e.getKey())
                        .append("\"; filename=\"").append(file.getName()).append("\"\r\n")
                        .append("Content-Type: application/octet-stream\r\n\r\n");
                out.write(head.toString().getBytes("UTF-8"));
                FileInputStream fin = new FileInputStream(file);
                // The whole file is read into memory before it is written.
                out.write(readAll(fin));
                fin.close();
            } else {
                head.append("Content-Disposition: form-data; name=\"").append(e.getKey()).append("\"\r\n\r\n")
                        .append(e.getValue());
                out.write(head.toString().getBytes("UTF-8"));
            }
            // CRLF ends each part's content; after the last part the boundary followed by "--"
            // closes the body.
            out.write("\r\n".getBytes("UTF-8"));
        }
        out.write(("--" + BOUNDARY + "--\r\n").getBytes("UTF-8"));
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream bos = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        // Copies 8 KB chunks into memory until read returns no more bytes, then closes the given
        // stream, so callers must not reuse it.
        while ((n = in.read(buf)) > 0) {
            bos.write(buf, 0, n);
        }
        in.close();
        return bos.toByteArray();
    }
}
