/*
 * Stand-in for the PanGu account/device server: the parsed body of one request to PanguServer.
 * It reads the query string and the body (application/x-www-form-urlencoded, multipart/form-data
 * or a JSON object) into text parameters, and keeps the file parts of a multipart body.
 */
package com.beltador.pangu;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;

/**
 * Gathers every parameter into one insertion-ordered map, query string first, so a body field of
 * the same name overwrites a query field. Multipart file parts go into a separate list. The body
 * parser is chosen from the Content-Type prefix, compared case-insensitively: multipart needs a
 * boundary attribute, and JSON values become strings, with JSON null as "". Any other non-empty
 * body is decoded as a URL-encoded form. Multipart parsing walks from delimiter to delimiter,
 * accepts CRLF or bare LF line ends, and stops at the closing delimiter. A malformed body is
 * reported as IllegalArgumentException, and stream read errors pass through as IOException.
 */
final class PanguRequest {

    /** A file part of a multipart body. */
    static final class FilePart {
        final String name;
        final String fileName;
        final String contentType;
        final byte[] data;

        FilePart(String name, String fileName, String contentType, byte[] data) {
            this.name = name;
            this.fileName = fileName;
            this.contentType = contentType;
            this.data = data;
        }
    }

    final Map<String, String> params = new LinkedHashMap<String, String>();
    final List<FilePart> files = new ArrayList<FilePart>();

    /** Reads the whole request; throws IllegalArgumentException when the body cannot be parsed. */
    static PanguRequest read(HttpExchange exchange) throws IOException {
        PanguRequest req = new PanguRequest();
        String query = exchange.getRequestURI().getRawQuery();
        if (query != null) {
            req.parseForm(query);
        }
        byte[] body = readAll(exchange.getRequestBody());
        String type = exchange.getRequestHeaders().getFirst("Content-Type");
        String lower = type == null ? "" : type.toLowerCase(Locale.ROOT);
        if (lower.startsWith("multipart/")) {
            req.parseMultipart(body, attribute(type, "boundary"));
        } else if (lower.startsWith("application/json")) {
            req.parseJson(new String(body, StandardCharsets.UTF_8));
        } else if (body.length > 0) {
            req.parseForm(new String(body, StandardCharsets.UTF_8));
        }
        return req;
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        int n;
        while ((n = in.read(buf)) > 0) {
            out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    private void parseForm(String text) {
        for (String pair : text.split("&")) {
            if (pair.isEmpty()) {
                continue;
            }
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            params.put(URLDecoder.decode(key, StandardCharsets.UTF_8),
                    URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }

    private void parseJson(String text) {
        if (text.trim().isEmpty()) {
            return;
        }
        try {
            JSONObject json = new JSONObject(text);
            Iterator<String> it = json.keys();
            while (it.hasNext()) {
                String key = it.next();
                Object value = json.get(key);
                params.put(key, value == JSONObject.NULL ? "" : String.valueOf(value));
            }
        } catch (JSONException e) {
            throw new IllegalArgumentException("bad JSON body");
        }
    }

    private void parseMultipart(byte[] body, String boundary) {
        if (boundary == null || boundary.isEmpty()) {
            throw new IllegalArgumentException("no multipart boundary");
        }
        byte[] delimiter = ("--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(body, delimiter, 0);
        if (pos < 0) {
            throw new IllegalArgumentException("multipart boundary not found");
        }
        while (true) {
            int start = pos + delimiter.length;
            if (start + 1 < body.length && body[start] == '-' && body[start + 1] == '-') {
                return; // closing delimiter
            }
            start = skipLineEnd(body, start);
            byte[] next = ("\r\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
            int end = indexOf(body, next, start);
            if (end < 0) {
                next = ("\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
                end = indexOf(body, next, start);
            }
            if (end < 0) {
                throw new IllegalArgumentException("unterminated multipart body");
            }
            addPart(body, start, end);
            pos = end + next.length - delimiter.length;
        }
    }

    private void addPart(byte[] body, int start, int end) {
        int headerEnd = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
        int dataStart = headerEnd + 4;
        if (headerEnd < 0 || headerEnd > end) {
            headerEnd = indexOf(body, "\n\n".getBytes(StandardCharsets.ISO_8859_1), start);
            dataStart = headerEnd + 2;
        }
        if (headerEnd < 0 || headerEnd > end || dataStart > end) {
            throw new IllegalArgumentException("multipart part without headers");
        }
        String disposition = null;
        String contentType = null;
        String headers = new String(body, start, headerEnd - start, StandardCharsets.UTF_8);
        for (String line : headers.split("\r?\n")) {
            int colon = line.indexOf(':');
            if (colon < 0) {
                continue;
            }
            String name = line.substring(0, colon).trim().toLowerCase(Locale.ROOT);
            if (name.equals("content-disposition")) {
                disposition = line.substring(colon + 1).trim();
            } else if (name.equals("content-type")) {
                contentType = line.substring(colon + 1).trim();
            }
        }
        if (disposition == null) {
            throw new IllegalArgumentException("multipart part without Content-Disposition");
        }
        String name = attribute(disposition, "name");
        String fileName = attribute(disposition, "filename");
        byte[] data = new byte[end - dataStart];
        System.arraycopy(body, dataStart, data, 0, data.length);
        if (fileName != null) {
            files.add(new FilePart(name, fileName, contentType, data));
        } else if (name != null) {
            params.put(name, new String(data, StandardCharsets.UTF_8));
        }
    }

    /** The value of {@code key=value} or {@code key="value"} in a header such as Content-Type. */
    private static String attribute(String header, String key) {
        for (String piece : header.split(";")) {
            String p = piece.trim();
            int eq = p.indexOf('=');
            if (eq > 0 && p.substring(0, eq).trim().equalsIgnoreCase(key)) {
                String value = p.substring(eq + 1).trim();
                if (value.length() >= 2 && value.startsWith("\"") && value.endsWith("\"")) {
                    value = value.substring(1, value.length() - 1);
                }
                return value;
            }
        }
        return null;
    }

    private static int skipLineEnd(byte[] b, int i) {
        if (i < b.length && b[i] == '\r') {
            i++;
        }
        if (i < b.length && b[i] == '\n') {
            i++;
        }
        return i;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        outer:
        for (int i = Math.max(from, 0); i <= data.length - pattern.length; i++) {
            for (int j = 0; j < pattern.length; j++) {
                if (data[i + j] != pattern[j]) {
                    continue outer;
                }
            }
            return i;
        }
        return -1;
    }
}
