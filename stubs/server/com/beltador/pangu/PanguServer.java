/*
 * Stand-in for the PanGu account/device server that the app calls over HTTP (Constant.PANGU_SERVER_URL).
 * It runs on 127.0.0.1 and keeps members, devices, messages, questions, groups and models in memory.
 * Every call is a POST of form fields (or multipart for the avatar uploads) plus token and timestamp;
 * every reply is {"code":0,"data":...,"descript":"成功"} or an error code with a Chinese descript.
 */
package com.beltador.pangu;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

/**
 * start() binds an ephemeral loopback port on daemon threads, unless the URL in pangu.url already
 * answers ping. serve() strips the /pangu/ prefix and any trailing slashes, then answers ping for
 * any method. It gives 404 for unlisted paths, 405 for non-POST requests and BAD_PARAM for an
 * unreadable body, and turns any other exception into HTTP 500. call() is synchronized, so
 * handlers and reply rendering see one consistent state, and it requires a non-blank token on
 * every path except token. Handlers keep records as JSON objects in insertion-ordered maps, throw
 * Fail to produce error replies, and copy extra request fields onto records, skipping token and
 * timestamp.
 */
public final class PanguServer {

    /** System property holding the base URL of the running server, e.g. http://127.0.0.1:PORT/pangu/. */
    public static final String URL_PROPERTY = "pangu.url";

    public static final int OK = 0;
    public static final int INTERNAL = 500;
    public static final int NO_TOKEN = 401;
    public static final int NOT_FOUND = 404;
    public static final int NOT_POST = 405;
    public static final int MISSING = 1001;
    public static final int NO_MEMBER = 1002;
    public static final int BAD_PASSWORD = 1003;
    public static final int NAME_TAKEN = 1004;
    public static final int NO_DEVICE = 1005;
    public static final int DEVICE_BOUND = 1006;
    public static final int DEVNO_TAKEN = 1007;
    public static final int NO_RECORD = 1008;
    public static final int BAD_PARAM = 1009;
    public static final int BAD_CODE = 1010;

    private static final String BASE = "/pangu/";
    private static final Set<String> PATHS = new HashSet<String>(Arrays.asList(
            "token", "register", "login", "forget", "chgpwd", "update", "updateAvatar", "question",
            "vsms", "sms/list", "sms/read",
            "device/list", "device/insert", "device/update", "device/delete", "device/bind",
            "device/isNotBind", "device/check", "device/updateAvatar",
            "device/insertMemGroup", "device/updateMemGroup", "device/deleteMemGroup", "device/getGroup",
            "device/groupList", "device/insertGroupList", "device/deleteGroupList", "device/groupDevList",
            "device/uploadGroup",
            "device/insertMemModel", "device/updateMemModel", "device/deleteMemModel", "device/getModel",
            "device/modelList", "device/insertModelList", "device/deleteModelList", "device/modelDevList",
            "device/uploadModel"));
    /** Never stored as record fields. */
    private static final Set<String> TRANSPORT = new HashSet<String>(Arrays.asList("token", "timestamp"));

    // An interned literal: the same monitor for the copies of this class in every class loader.
    private static final String START_LOCK = "com.beltador.pangu.PanguServer.start";
    private static String startedUrl;

    private final Map<Integer, JSONObject> members = new LinkedHashMap<Integer, JSONObject>();
    private final Map<Integer, String> passwords = new HashMap<Integer, String>();
    private final Map<Integer, byte[]> memberAvatars = new HashMap<Integer, byte[]>();
    private final Map<String, JSONObject> devices = new LinkedHashMap<String, JSONObject>();
    private final Map<String, byte[]> deviceAvatars = new HashMap<String, byte[]>();
    private final Map<Integer, JSONObject> messages = new LinkedHashMap<Integer, JSONObject>();
    private final Map<Integer, JSONObject> questions = new LinkedHashMap<Integer, JSONObject>();
    private final Map<Integer, JSONObject> groups = new LinkedHashMap<Integer, JSONObject>();
    private final Map<Integer, JSONObject> models = new LinkedHashMap<Integer, JSONObject>();
    private int lastMember, lastMessage, lastQuestion, lastGroup, lastModel;
    private final SecureRandom random = new SecureRandom();

    /** A failed call: its code and descript go back to the caller. */
    private static final class Fail extends RuntimeException {
        private static final long serialVersionUID = 1L;
        final int code;

        Fail(int code, String descript) {
            super(descript);
            this.code = code;
        }
    }

    // ------------------------------------------------------------------ starting

    /** Starts the server once per JVM and returns its base URL (also in the system property pangu.url). */
    public static String start() {
        synchronized (START_LOCK) {
            if (startedUrl != null) {
                return startedUrl;
            }
            String existing = System.getProperty(URL_PROPERTY);
            if (existing != null && existing.startsWith("http://127.0.0.1:") && answers(existing)) {
                startedUrl = existing;
                return existing;
            }
            try {
                final HttpServer server = HttpServer.create(
                        new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 0);
                final PanguServer state = new PanguServer();
                server.createContext("/", new HttpHandler() {
                    @Override
                    public void handle(HttpExchange exchange) throws IOException {
                        state.serve(exchange);
                    }
                });
                final AtomicInteger count = new AtomicInteger();
                server.setExecutor(Executors.newCachedThreadPool(new ThreadFactory() {
                    @Override
                    public Thread newThread(Runnable r) {
                        Thread t = new Thread(r, "pangu-http-" + count.incrementAndGet());
                        t.setDaemon(true);
                        return t;
                    }
                }));
                // The dispatcher thread takes its daemon flag from the thread that starts the server.
                Thread starter = new Thread(new Runnable() {
                    @Override
                    public void run() {
                        server.start();
                    }
                }, "pangu-start");
                starter.setDaemon(true);
                starter.start();
                starter.join();
                String url = "http://127.0.0.1:" + server.getAddress().getPort() + BASE;
                System.setProperty(URL_PROPERTY, url);
                startedUrl = url;
                return url;
            } catch (IOException e) {
                throw new IllegalStateException("PanGu stand-in could not start", e);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                throw new IllegalStateException("interrupted while starting the PanGu stand-in", e);
            }
        }
    }

    /** Whether a PanGu stand-in answers at the given base URL. */
    private static boolean answers(String url) {
        try {
            HttpURLConnection conn = (HttpURLConnection) new URL(url + "ping").openConnection();
            conn.setConnectTimeout(2000);
            conn.setReadTimeout(2000);
            try {
                if (conn.getResponseCode() != 200) {
                    return false;
                }
                InputStream in = conn.getInputStream();
                String body = new String(in.readAllBytes(), StandardCharsets.UTF_8);
                in.close();
                JSONObject json = new JSONObject(body);
                return json.optInt("code", -1) == OK
                        && "pangu".equals(json.optJSONObject("data").optString("server"));
            } finally {
                conn.disconnect();
            }
        } catch (Exception e) {
            return false;
        }
    }

    public static void main(String[] args) throws InterruptedException {
        System.out.println(start());
        while (true) {
            Thread.sleep(Long.MAX_VALUE);
        }
    }

    // ------------------------------------------------------------------ HTTP

    private void serve(HttpExchange exchange) throws IOException {
        int status = 200;
        String reply;
        try {
            String path = exchange.getRequestURI().getPath();
            path = path.startsWith(BASE) ? path.substring(BASE.length()) : null;
            while (path != null && path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            if ("ping".equals(path)) {
                reply = ok(new JSONObject().put("server", "pangu"));
            } else if (path == null || !PATHS.contains(path)) {
                status = 404;
                reply = error(NOT_FOUND, "接口不存在：" + exchange.getRequestURI().getPath());
            } else if (!"POST".equalsIgnoreCase(exchange.getRequestMethod())) {
                status = 405;
                reply = error(NOT_POST, "请使用POST请求");
            } else {
                PanguRequest request;
                try {
                    request = PanguRequest.read(exchange);
                } catch (IllegalArgumentException e) {
                    request = null;
                }
                reply = request == null ? error(BAD_PARAM, "参数格式错误：请求体") : call(path, request);
            }
        } catch (Exception e) {
            e.printStackTrace();
            status = 500;
            reply = error(INTERNAL, "服务器内部错误");
        }
        byte[] bytes = reply.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        exchange.sendResponseHeaders(status, bytes.length);
        OutputStream out = exchange.getResponseBody();
        out.write(bytes);
        out.close();
    }

    /** Runs one call under the lock and renders its reply there, so no record changes while it is written. */
    private synchronized String call(String path, PanguRequest r) throws JSONException {
        try {
            if (!path.equals("token") && blank(r.params.get("token"))) {
                throw new Fail(NO_TOKEN, "缺少令牌（token）");
            }
            return ok(dispatch(path, r));
        } catch (Fail f) {
            return error(f.code, f.getMessage());
        }
    }

    private static String ok(Object data) throws JSONException {
        return new JSONObject().put("code", OK).put("data", data).put("descript", "成功").toString();
    }

    private static String error(int code, String descript) {
        try {
            return new JSONObject().put("code", code).put("data", JSONObject.NULL)
                    .put("descript", descript).toString();
        } catch (JSONException e) {
            throw new IllegalStateException(e);
        }
    }

    private Object dispatch(String path, PanguRequest r) throws JSONException {
        switch (path) {
            case "token": return token(r);
            case "register": return register(r);
            case "login": return login(r);
            case "forget": return forget(r);
            case "chgpwd": return chgpwd(r);
            case "update": return update(r);
            case "updateAvatar": return updateAvatar(r);
            case "question": return question(r);
            case "vsms": return vsms(r);
            case "sms/list": return smsList(r);
            case "sms/read": return smsRead(r);
            case "device/list": return deviceList(r);
            case "device/insert": return deviceInsert(r);
            case "device/update": return deviceUpdate(r);
            case "device/delete": return deviceDelete(r);
            case "device/bind": return deviceBind(r);
            case "device/isNotBind": return deviceIsNotBind(r);
            case "device/check": return device(need(r, "devno"));
            case "device/updateAvatar": return deviceAvatar(r);
            case "device/insertMemGroup": return insertSet(r, groups, true);
            case "device/insertMemModel": return insertSet(r, models, false);
            case "device/updateMemGroup": return updateSet(r, record(groups, needInt(r, "id")), "devnos");
            case "device/updateMemModel": return updateSet(r, record(models, needInt(r, "id")), "devices");
            case "device/deleteMemGroup": return deleteSet(r, groups);
            case "device/deleteMemModel": return deleteSet(r, models);
            case "device/getGroup": return record(groups, needInt(r, "id"));
            case "device/getModel": return record(models, needInt(r, "id"));
            case "device/groupList": return listOf(groups, member(needInt(r, "memId")));
            case "device/modelList": return listOf(models, member(needInt(r, "memId")));
            case "device/insertGroupList": return insertGroupList(r);
            case "device/deleteGroupList": return deleteFromList(r, groups, "groupId", "devnos");
            case "device/insertModelList": return insertModelList(r);
            case "device/deleteModelList": return deleteFromList(r, models, "modelId", "devices");
            case "device/groupDevList": return groupDevList(r);
            case "device/modelDevList": return modelDevList(r);
            case "device/uploadGroup": return uploadGroup(r);
            case "device/uploadModel": return uploadModel(r);
            default: throw new Fail(NOT_FOUND, "接口不存在：" + path);
        }
    }

    // ------------------------------------------------------------------ members

    private Object token(PanguRequest r) throws JSONException {
        String loginer = need(r, "loginer");
        String pin = need(r, "pin");
        String code = need(r, "code");
        JSONObject m = memberByLoginer(loginer);
        if (!md5("loginer=" + loginer + "&pin=" + pin).equalsIgnoreCase(code)) {
            throw new Fail(BAD_CODE, "校验码错误");
        }
        String token = String.format("%032x", new java.math.BigInteger(128, random));
        return new JSONObject().put("token", token).put("expires", 1800).put("memId", m.getInt("id"));
    }

    private Object register(PanguRequest r) throws JSONException {
        String loginer = need(r, "loginer");
        String password = need(r, "password");
        for (JSONObject m : members.values()) {
            if (m.getString("loginer").equals(loginer)) {
                throw new Fail(NAME_TAKEN, "用户名已存在");
            }
        }
        int id = ++lastMember;
        JSONObject m = new JSONObject().put("id", id).put("loginer", loginer);
        putFields(m, r, "id", "loginer", "password");
        if (!m.has("avatar")) {
            m.put("avatar", "");
        }
        members.put(id, m);
        passwords.put(id, password);
        addMessage(id, "欢迎注册", "欢迎您，" + loginer + "！您的账号已注册成功。");
        return m;
    }

    private Object login(PanguRequest r) throws JSONException {
        JSONObject m = memberByLoginer(need(r, "loginer"));
        checkPassword(m, need(r, "password"));
        return m;
    }

    private Object forget(PanguRequest r) throws JSONException {
        JSONObject m = memberByLoginer(need(r, "loginer"));
        passwords.put(m.getInt("id"), need(r, "password"));
        return m;
    }

    private Object chgpwd(PanguRequest r) throws JSONException {
        JSONObject m = blank(r.params.get("id")) ? memberByLoginer(need(r, "loginer")) : member(needInt(r, "id"));
        String old = need(r, "password");
        String fresh = need(r, "newpassword");
        if (!old.equals(passwords.get(m.getInt("id")))) {
            throw new Fail(BAD_PASSWORD, "原密码错误");
        }
        passwords.put(m.getInt("id"), fresh);
        return m;
    }

    private Object update(PanguRequest r) throws JSONException {
        JSONObject m = member(needInt(r, "id"));
        putFields(m, r, "id", "loginer", "password");
        return m;
    }

    private Object updateAvatar(PanguRequest r) throws JSONException {
        JSONObject m = member(needInt(r, "id"));
        PanguRequest.FilePart file = file(r);
        memberAvatars.put(m.getInt("id"), file.data);
        return m.put("avatar", baseName(file.fileName)).put("avatarSize", file.data.length);
    }

    private Object question(PanguRequest r) throws JSONException {
        JSONObject m = member(needInt(r, "memId"));
        String content = need(r, "content");
        int id = ++lastQuestion;
        JSONObject q = new JSONObject().put("id", id).put("memId", m.getInt("id"))
                .put("content", content).put("time", now());
        questions.put(id, q);
        return q;
    }

    private Object vsms(PanguRequest r) throws JSONException {
        String phone = need(r, "phone");
        String code = String.format("%06d", random.nextInt(1000000));
        for (JSONObject m : members.values()) {
            if (phone.equals(m.optString("phone").trim())) {
                addMessage(m.getInt("id"), "验证码", "您的验证码为：" + code + "，请勿告诉他人。");
            }
        }
        return new JSONObject().put("phone", phone);
    }

    private Object smsList(PanguRequest r) throws JSONException {
        int memId = member(needInt(r, "memId")).getInt("id");
        List<JSONObject> mine = new ArrayList<JSONObject>();
        for (JSONObject msg : messages.values()) {
            if (msg.getInt("memId") == memId) {
                mine.add(0, msg); // ids increase with time: newest first
            }
        }
        return new JSONArray(mine);
    }

    private Object smsRead(PanguRequest r) throws JSONException {
        return record(messages, needInt(r, "id")).put("read", 1);
    }

    private void addMessage(int memId, String title, String content) throws JSONException {
        int id = ++lastMessage;
        messages.put(id, new JSONObject().put("id", id).put("memId", memId).put("title", title)
                .put("content", content).put("read", 0).put("time", now()));
    }

    private JSONObject member(int id) {
        JSONObject m = members.get(id);
        if (m == null) {
            throw new Fail(NO_MEMBER, "用户不存在");
        }
        return m;
    }

    private JSONObject memberByLoginer(String loginer) throws JSONException {
        for (JSONObject m : members.values()) {
            if (m.getString("loginer").equals(loginer)) {
                return m;
            }
        }
        throw new Fail(NO_MEMBER, "用户不存在");
    }

    private void checkPassword(JSONObject m, String password) throws JSONException {
        if (!password.equals(passwords.get(m.getInt("id")))) {
            throw new Fail(BAD_PASSWORD, "密码错误");
        }
    }

    // ------------------------------------------------------------------ devices

    private Object deviceList(PanguRequest r) throws JSONException {
        Integer memId = member(needInt(r, "memId")).getInt("id");
        JSONArray list = new JSONArray();
        for (JSONObject d : devices.values()) {
            if (memId.equals(d.opt("memId"))) {
                list.put(d);
            }
        }
        return list;
    }

    private Object deviceInsert(PanguRequest r) throws JSONException {
        String devno = need(r, "devno");
        if (devices.containsKey(devno)) {
            throw new Fail(DEVNO_TAKEN, "设备编号已存在");
        }
        Object memId = memberRef(r.params.get("memId"));
        JSONObject d = new JSONObject().put("devno", devno).put("name", "").put("url", "")
                .put("version", "").put("control", "").put("memId", memId).put("avatar", "");
        putFields(d, r, "devno", "memId");
        devices.put(devno, d);
        return d;
    }

    private Object deviceUpdate(PanguRequest r) throws JSONException {
        JSONObject d = device(need(r, "devno"));
        if (r.params.containsKey("memId")) {
            d.put("memId", memberRef(r.params.get("memId")));
        }
        putFields(d, r, "devno", "memId");
        return d;
    }

    private Object deviceDelete(PanguRequest r) throws JSONException {
        String devno = device(need(r, "devno")).getString("devno");
        Set<String> gone = new LinkedHashSet<String>();
        gone.add(devno);
        for (JSONObject d : devices.values()) {
            if (devno.equals(d.optString("control"))) {
                gone.add(d.getString("devno"));
            }
        }
        for (String no : gone) {
            devices.remove(no);
            deviceAvatars.remove(no);
        }
        for (JSONObject g : groups.values()) {
            g.put("devnos", without(g.getJSONArray("devnos"), gone));
        }
        for (JSONObject m : models.values()) {
            m.put("devices", without(m.getJSONArray("devices"), gone));
        }
        return new JSONObject().put("devno", devno);
    }

    private Object deviceBind(PanguRequest r) throws JSONException {
        JSONObject d = device(need(r, "devno"));
        Integer memId = member(needInt(r, "memId")).getInt("id");
        if (isBound(d) && !memId.equals(d.opt("memId"))) {
            throw new Fail(DEVICE_BOUND, "设备已被绑定");
        }
        return d.put("memId", memId);
    }

    private Object deviceIsNotBind(PanguRequest r) throws JSONException {
        String devno = need(r, "devno");
        JSONObject d = devices.get(devno);
        if (d != null && isBound(d)) {
            throw new Fail(DEVICE_BOUND, "设备已被绑定");
        }
        return new JSONObject().put("devno", devno);
    }

    private Object deviceAvatar(PanguRequest r) throws JSONException {
        JSONObject d = device(need(r, "devno"));
        PanguRequest.FilePart file = file(r);
        deviceAvatars.put(d.getString("devno"), file.data);
        return d.put("avatar", baseName(file.fileName)).put("avatarSize", file.data.length);
    }

    private JSONObject device(String devno) {
        JSONObject d = devices.get(devno);
        if (d == null) {
            throw new Fail(NO_DEVICE, "设备不存在");
        }
        return d;
    }

    private static boolean isBound(JSONObject d) {
        return !"".equals(String.valueOf(d.opt("memId")));
    }

    /** "" for no member, else the id of a known member. */
    private Object memberRef(String value) throws JSONException {
        return blank(value) ? "" : (Object) member(toInt("memId", value)).getInt("id");
    }

    // ------------------------------------------------------------------ groups and models

    /** A new group (list key "devnos") or model (list key "devices"). */
    private Object insertSet(PanguRequest r, Map<Integer, JSONObject> set, boolean isGroup)
            throws JSONException {
        String listKey = isGroup ? "devnos" : "devices";
        int memId = member(needInt(r, "memId")).getInt("id");
        String name = need(r, "name");
        int id = isGroup ? ++lastGroup : ++lastModel;
        JSONObject s = new JSONObject().put("id", id).put("memId", memId).put("name", name);
        putFields(s, r, "id", "memId", "name", listKey);
        s.put(listKey, new JSONArray());
        set.put(id, s);
        return s;
    }

    private Object updateSet(PanguRequest r, JSONObject s, String listKey) throws JSONException {
        putFields(s, r, "id", "memId", listKey);
        return s;
    }

    private Object deleteSet(PanguRequest r, Map<Integer, JSONObject> set) throws JSONException {
        int id = needInt(r, "id");
        record(set, id);
        set.remove(id);
        return new JSONObject().put("id", id);
    }

    private static JSONArray listOf(Map<Integer, JSONObject> set, JSONObject member) throws JSONException {
        JSONArray list = new JSONArray();
        for (JSONObject s : set.values()) {
            if (s.getInt("memId") == member.getInt("id")) {
                list.put(s);
            }
        }
        return list;
    }

    private Object insertGroupList(PanguRequest r) throws JSONException {
        JSONObject g = record(groups, needInt(r, "groupId"));
        List<String> add = knownDevnos(split(need(r, "devno")));
        JSONArray list = g.getJSONArray("devnos");
        for (String devno : add) {
            if (indexOf(list, devno) < 0) {
                list.put(devno);
            }
        }
        return g;
    }

    private Object insertModelList(PanguRequest r) throws JSONException {
        JSONObject m = record(models, needInt(r, "modelId"));
        List<String> add = knownDevnos(split(need(r, "devno")));
        JSONArray list = m.getJSONArray("devices");
        for (String devno : add) {
            int at = indexOf(list, devno);
            JSONObject entry = at < 0 ? new JSONObject().put("devno", devno) : list.getJSONObject(at);
            putFields(entry, r, "modelId", "devno");
            if (at < 0) {
                list.put(entry);
            }
        }
        return m;
    }

    /** Drops the given devnos from a group's or model's device list; each must be in it. */
    private Object deleteFromList(PanguRequest r, Map<Integer, JSONObject> set, String idParam, String key)
            throws JSONException {
        JSONObject rec = record(set, needInt(r, idParam));
        Set<String> drop = new HashSet<String>(split(need(r, "devno")));
        for (String devno : drop) {
            if (indexOf(rec.getJSONArray(key), devno) < 0) {
                throw new Fail(NO_DEVICE, "设备不存在");
            }
        }
        rec.put(key, without(rec.getJSONArray(key), drop));
        return rec;
    }

    private Object groupDevList(PanguRequest r) throws JSONException {
        JSONArray devnos = record(groups, needInt(r, "groupId")).getJSONArray("devnos");
        JSONArray list = new JSONArray();
        for (int i = 0; i < devnos.length(); i++) {
            JSONObject d = devices.get(devnos.getString(i));
            if (d != null) {
                list.put(d);
            }
        }
        return list;
    }

    private Object modelDevList(PanguRequest r) throws JSONException {
        JSONArray entries = record(models, needInt(r, "modelId")).getJSONArray("devices");
        JSONArray list = new JSONArray();
        for (int i = 0; i < entries.length(); i++) {
            JSONObject entry = entries.getJSONObject(i);
            JSONObject d = devices.get(entry.getString("devno"));
            if (d != null) {
                JSONObject merged = new JSONObject(d.toString());
                copy(entry, merged);
                list.put(merged);
            }
        }
        return list;
    }

    private Object uploadGroup(PanguRequest r) throws JSONException {
        int memId = member(needInt(r, "memId")).getInt("id");
        JSONArray items = jsonList(need(r, "list"));
        List<JSONObject> made = new ArrayList<JSONObject>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) {
                throw new Fail(BAD_PARAM, "参数格式错误：list");
            }
            Object raw = item.opt("devnos");
            List<String> devnos = raw instanceof JSONArray ? strings((JSONArray) raw)
                    : split(raw == null || raw == JSONObject.NULL ? "" : String.valueOf(raw));
            JSONObject g = newSetFrom(item, memId, "devnos");
            g.put("devnos", new JSONArray(new ArrayList<String>(new LinkedHashSet<String>(knownDevnos(devnos)))));
            made.add(g);
        }
        return replaceSets(groups, memId, made, true);
    }

    private Object uploadModel(PanguRequest r) throws JSONException {
        int memId = member(needInt(r, "memId")).getInt("id");
        JSONArray items = jsonList(need(r, "list"));
        List<JSONObject> made = new ArrayList<JSONObject>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.optJSONObject(i);
            if (item == null) {
                throw new Fail(BAD_PARAM, "参数格式错误：list");
            }
            JSONArray raw = item.optJSONArray("devices");
            JSONArray entries = new JSONArray();
            for (int j = 0; raw != null && j < raw.length(); j++) {
                JSONObject given = raw.optJSONObject(j);
                String devno = given == null ? raw.optString(j).trim() : given.optString("devno").trim();
                if (devno.isEmpty()) {
                    throw new Fail(MISSING, "缺少参数：devno");
                }
                device(devno);
                JSONObject entry = new JSONObject().put("devno", devno);
                if (given != null) {
                    copy(given, entry);
                    entry.put("devno", devno);
                }
                int at = indexOf(entries, devno);
                if (at < 0) {
                    entries.put(entry);
                } else {
                    entries.put(at, entry);
                }
            }
            JSONObject m = newSetFrom(item, memId, "devices");
            m.put("devices", entries);
            made.add(m);
        }
        return replaceSets(models, memId, made, false);
    }

    /** A group or model (without id yet) from an uploaded item: its name and other fields. */
    private static JSONObject newSetFrom(JSONObject item, int memId, String listKey) throws JSONException {
        String name = item.optString("name").trim();
        if (item.isNull("name") || name.isEmpty()) {
            throw new Fail(MISSING, "缺少参数：name");
        }
        JSONObject s = new JSONObject().put("id", 0).put("memId", memId).put("name", name);
        Iterator<String> it = item.keys();
        while (it.hasNext()) {
            String key = it.next();
            if (!key.equals("id") && !key.equals("memId") && !key.equals("name") && !key.equals(listKey)) {
                s.put(key, item.get(key));
            }
        }
        return s;
    }

    /** Replaces all of a member's groups (or models) by the checked new ones, which get fresh ids. */
    private JSONArray replaceSets(Map<Integer, JSONObject> set, int memId, List<JSONObject> made, boolean isGroup)
            throws JSONException {
        Iterator<JSONObject> it = set.values().iterator();
        while (it.hasNext()) {
            if (it.next().getInt("memId") == memId) {
                it.remove();
            }
        }
        JSONArray list = new JSONArray();
        for (JSONObject s : made) {
            int id = isGroup ? ++lastGroup : ++lastModel;
            s.put("id", id);
            set.put(id, s);
            list.put(s);
        }
        return list;
    }

    private JSONObject record(Map<Integer, JSONObject> set, int id) {
        JSONObject s = set.get(id);
        if (s == null) {
            throw new Fail(NO_RECORD, "记录不存在");
        }
        return s;
    }

    /** The given devnos, each of which must name a known device. */
    private List<String> knownDevnos(List<String> devnos) {
        for (String devno : devnos) {
            device(devno);
        }
        return devnos;
    }

    // ------------------------------------------------------------------ helpers

    /** A trimmed, non-blank parameter. */
    private static String need(PanguRequest r, String key) {
        String value = r.params.get(key);
        if (blank(value)) {
            throw new Fail(MISSING, "缺少参数：" + key);
        }
        return value.trim();
    }

    private static int needInt(PanguRequest r, String key) {
        return toInt(key, need(r, key));
    }

    /** A whole number, also as text such as "1" or "1.0". */
    private static int toInt(String key, String value) {
        String v = value.trim();
        try {
            return Integer.parseInt(v);
        } catch (NumberFormatException e) {
            try {
                double d = Double.parseDouble(v);
                if (d == Math.rint(d) && Math.abs(d) <= Integer.MAX_VALUE) {
                    return (int) d;
                }
            } catch (NumberFormatException ignored) {
                // falls through to the failure below
            }
            throw new Fail(BAD_PARAM, "参数格式错误：" + key);
        }
    }

    private static boolean blank(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** Copies the request's parameters onto a record, except the transport ones and the given keys. */
    private static void putFields(JSONObject target, PanguRequest r, String... skip) throws JSONException {
        Set<String> skipped = new HashSet<String>(Arrays.asList(skip));
        for (Map.Entry<String, String> e : r.params.entrySet()) {
            if (!TRANSPORT.contains(e.getKey()) && !skipped.contains(e.getKey())) {
                target.put(e.getKey(), e.getValue());
            }
        }
    }

    private static void copy(JSONObject from, JSONObject to) throws JSONException {
        Iterator<String> it = from.keys();
        while (it.hasNext()) {
            String key = it.next();
            to.put(key, from.get(key));
        }
    }

    private static PanguRequest.FilePart file(PanguRequest r) {
        if (r.files.isEmpty()) {
            throw new Fail(MISSING, "缺少参数：file");
        }
        return r.files.get(0);
    }

    private static String baseName(String fileName) {
        return fileName.substring(Math.max(fileName.lastIndexOf('/'), fileName.lastIndexOf('\\')) + 1);
    }

    /** A comma list without blanks or repeats. */
    private static List<String> split(String text) {
        Set<String> out = new LinkedHashSet<String>();
        for (String s : text.split(",")) {
            if (!s.trim().isEmpty()) {
                out.add(s.trim());
            }
        }
        return new ArrayList<String>(out);
    }

    private static List<String> strings(JSONArray array) {
        List<String> out = new ArrayList<String>();
        for (int i = 0; i < array.length(); i++) {
            String s = array.optString(i).trim();
            if (s.isEmpty()) {
                throw new Fail(MISSING, "缺少参数：devno");
            }
            out.add(s);
        }
        return out;
    }

    private static JSONArray jsonList(String text) {
        try {
            return new JSONArray(text);
        } catch (JSONException e) {
            throw new Fail(BAD_PARAM, "参数格式错误：list");
        }
    }

    /** Index of a devno in a list of devnos or of {devno, ...} entries. */
    private static int indexOf(JSONArray list, String devno) {
        for (int i = 0; i < list.length(); i++) {
            JSONObject entry = list.optJSONObject(i);
            if (devno.equals(entry == null ? list.optString(i) : entry.optString("devno"))) {
                return i;
            }
        }
        return -1;
    }

    /** The list without the devnos (or {devno, ...} entries) in drop. */
    private static JSONArray without(JSONArray list, Set<String> drop) {
        JSONArray out = new JSONArray();
        for (int i = 0; i < list.length(); i++) {
            JSONObject entry = list.optJSONObject(i);
            if (!drop.contains(entry == null ? list.optString(i) : entry.optString("devno"))) {
                out.put(list.opt(i));
            }
        }
        return out;
    }

    private static String now() {
        return LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"));
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new java.math.BigInteger(1, digest));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }
}
