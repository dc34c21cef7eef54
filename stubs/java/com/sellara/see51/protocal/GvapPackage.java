/*
 * Stand-in for the camera SDK's cloud (GVAP) message: a request to the cloud, the cloud's reply,
 * or a request the cloud pushes (such as an alarm). It carries a command or resource name, a
 * status code, named parameters and a content body.
 */
package com.sellara.see51.protocal;

import java.util.LinkedHashMap;
import java.util.Map;

public class GvapPackage {
    public static final int STATUS_OK = 200;

    private final GvapCommand command;
    private final int statusCode;
    private final String resourceName;
    private final Map<String, String> params = new LinkedHashMap<String, String>();
    private volatile byte[] content = new byte[0];

    /** A request (status 0) or a reply (its status code) for a command. */
    public GvapPackage(GvapCommand command, int statusCode) {
        this(command, statusCode, command == null ? "" : command.getCmdLine());
    }

    /** A request the server pushes to the client, named by its resource (e.g. "alarm"). */
    public GvapPackage(String resourceName) {
        this(null, 0, resourceName);
    }

    private GvapPackage(GvapCommand command, int statusCode, String resourceName) {
        this.command = command;
        this.statusCode = statusCode;
        this.resourceName = resourceName == null ? "" : resourceName;
    }

    public GvapCommand getCommand() {
        return command;
    }

    public int getStatusCode() {
        return statusCode;
    }

    public String getResourceName() {
        return resourceName;
    }

    public synchronized GvapPackage setParam(String name, String value) {
        params.put(name, value);
        return this;
    }

    public synchronized String getParam(String name) {
        return params.get(name);
    }

    public int getIntegerParamWithDefault(String name, int def) {
        String v = getParam(name);
        if (v == null) return def;
        try {
            return Integer.parseInt(v.trim());
        } catch (NumberFormatException e) {
            return def;
        }
    }

    public GvapPackage setContent(byte[] content) {
        this.content = content == null ? new byte[0] : content;
        return this;
    }

    public byte[] getContent() {
        return content;
    }

    /** A readable one-liner; password values are masked. */
    public synchronized String getDescription() {
        StringBuilder sb = new StringBuilder(resourceName);
        if (statusCode != 0) sb.append(' ').append(statusCode);
        for (Map.Entry<String, String> e : params.entrySet()) {
            boolean secret = e.getKey().toLowerCase(java.util.Locale.US).contains("password");
            sb.append(' ').append(e.getKey()).append('=').append(secret ? "***" : e.getValue());
        }
        sb.append(" (").append(content.length).append(" bytes)");
        return sb.toString();
    }

    @Override
    public String toString() {
        return getDescription();
    }
}
