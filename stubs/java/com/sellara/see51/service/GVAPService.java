/*
 * Stand-in for the camera SDK's cloud (GVAP) client. It answers requests from the accounts and
 * cameras of the simulated CameraWorld instead of a real server. Replies and events are delivered
 * in order on the service's own single worker thread, which start() starts.
 */
package com.sellara.see51.service;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ScheduledThreadPoolExecutor;
import java.util.concurrent.ThreadFactory;
import java.util.concurrent.TimeUnit;

import com.sellara.see51.data.AccountInfo;
import com.sellara.see51.data.Device;
import com.sellara.see51.data.DeviceList;
import com.sellara.see51.protocal.GvapCommand;
import com.sellara.see51.protocal.GvapPackage;
import com.sellara.see51.sim.CameraWorld;

public class GVAPService {
    private static final int OK = GvapPackage.STATUS_OK;

    /** Whether the network is up; while false every request ends in NETWORK_ERROR. */
    public boolean bNetStatus = true;

    private final CopyOnWriteArrayList<GvapEvent.GvapEventListener> listeners =
            new CopyOnWriteArrayList<GvapEvent.GvapEventListener>();
    private volatile boolean inited;
    private volatile ScheduledThreadPoolExecutor worker;
    /** The account the session is logged in as, null when logged out. */
    private volatile String sessionUser;
    private volatile int heartBeatExpire;
    private boolean sinkOn;

    private final CameraWorld.AlarmSink alarmSink = new CameraWorld.AlarmSink() {
        @Override
        public void onAlarm(CameraWorld.Camera camera, String text) {
            String user = sessionUser;
            if (user == null || !user.equals(camera.owner)) return;
            final GvapPackage push = new GvapPackage("alarm")
                    .setParam("device-id", camera.devno)
                    .setParam("message", text)
                    .setParam("title", "告警");
            post(new Runnable() {
                @Override
                public void run() {
                    deliver(GvapEvent.SERVER_REQUEST, null, push, push);
                }
            }, 0);
        }
    };

    /** Works out the reply to one request on the worker thread; null means no reply comes. */
    private abstract class Call {
        abstract GvapPackage answer(GvapPackage req);
    }

    public void init() {
        inited = true;
    }

    public boolean isInit() {
        return inited;
    }

    /** Opens a new connection (not logged in) on a new worker thread; ignored while started. */
    public synchronized void start() {
        if (worker != null) return;
        ScheduledThreadPoolExecutor ex = new ScheduledThreadPoolExecutor(1, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread t = new Thread(r, "GVAPService");
                t.setDaemon(true);
                return t;
            }
        });
        ex.setExecuteExistingDelayedTasksAfterShutdownPolicy(false);
        sessionUser = null;
        worker = ex;
        syncAlarmSink();
    }

    /** Closes the connection, which ends the session; later calls are dropped until start(). */
    public synchronized void stop() {
        ScheduledThreadPoolExecutor ex = worker;
        worker = null;
        sessionUser = null;
        syncAlarmSink();
        if (ex != null) {
            ex.shutdown();
        }
    }

    public void release() {
        stop();
        listeners.clear();
        inited = false;
    }

    public void addGvapEventListener(GvapEvent.GvapEventListener l) {
        if (l != null) {
            listeners.addIfAbsent(l);
        }
    }

    public void removeGvapEventListener(GvapEvent.GvapEventListener l) {
        listeners.remove(l);
    }

    public void setHeartBeat_expire(int seconds) {
        heartBeatExpire = seconds;
    }

    /** Reconnects to the registration server; the login is kept and no event is raised. */
    public synchronized void restartRegServer() {
        if (worker == null) return;
        syncAlarmSink();
    }

    public void login(AccountInfo account) {
        GvapPackage req = new GvapPackage(GvapCommand.CMD_LOGIN, 0)
                .setParam("username", account.getUsername())
                .setParam("password", account.getPassword());
        send(req, new Call() {
            @Override
            GvapPackage answer(GvapPackage req) {
                String user = req.getParam("username");
                String stored = user == null ? null : CameraWorld.accounts().get(user);
                if (stored == null) return reply(req, 405);
                if (!stored.equals(req.getParam("password"))) return reply(req, 406);
                sessionUser = user;
                syncAlarmSink();
                return reply(req, OK).setParam("expire", "60");
            }
        });
    }

    public void logout() {
        send(new GvapPackage(GvapCommand.CMD_LOGOUT, 0), new Call() {
            @Override
            GvapPackage answer(GvapPackage req) {
                sessionUser = null;
                syncAlarmSink();
                return reply(req, OK);
            }
        });
    }

    public void getVersions() {
        send(new GvapPackage(GvapCommand.CMD_GET_VERSIONS, 0), new Call() {
            @Override
            GvapPackage answer(GvapPackage req) {
                return reply(req, OK).setParam("pub-version", "1");
            }
        });
    }

    public void getDeviceStatus(DeviceList list) {
        final List<String> ids = new ArrayList<String>();
        StringBuilder joined = new StringBuilder();
        for (Device d : list) {
            String id = d.getID();
            if (id == null) continue;
            ids.add(id);
            if (joined.length() > 0) joined.append(',');
            joined.append(id);
        }
        GvapPackage req = new GvapPackage(GvapCommand.CMD_GET_DEVSTATUS, 0)
                .setParam("devices", joined.toString());
        send(req, new Call() {
            @Override
            GvapPackage answer(GvapPackage req) {
                StringBuilder xml = new StringBuilder("<devices>");
                for (String id : ids) {
                    CameraWorld.Camera c = CameraWorld.get(id);
                    if (c != null && !c.reachable) return null;
                    xml.append("<device id=\"").append(esc(id)).append('"');
                    if (c == null) {
                        xml.append(" status=\"0\" username=\"\" url=\"\"/>");
                    } else {
                        xml.append(" status=\"").append(c.status).append('"')
                                .append(" username=\"").append(esc(c.owner)).append('"')
                                .append(" url=\"").append(esc(c.url)).append('"')
                                .append(" name=\"").append(esc(c.name)).append("\"/>");
                    }
                }
                xml.append("</devices>");
                return reply(req, OK).setContent(xml.toString().getBytes(StandardCharsets.UTF_8));
            }
        });
    }

    public void bind(AccountInfo account, Device device) {
        GvapPackage req = new GvapPackage(GvapCommand.CMD_BIND, 0)
                .setParam("username", account.getUsername())
                .setParam("device-id", device.getID());
        send(req, new Call() {
            @Override
            GvapPackage answer(GvapPackage req) {
                String user = sessionUser;
                if (user == null) return reply(req, 405);
                CameraWorld.Camera c = CameraWorld.get(req.getParam("device-id"));
                if (c == null || c.disabled) return reply(req, 406);
                if (!c.online()) return reply(req, 407);
                if (c.owner != null && c.owner.length() > 0) return reply(req, 412);
                c.owner = user;
                CameraWorld.changed(c);
                return reply(req, OK);
            }
        });
    }

    public void unbind(AccountInfo account, Device device) {
        GvapPackage req = new GvapPackage(GvapCommand.CMD_UNBIND, 0)
                .setParam("username", account.getUsername())
                .setParam("device-id", device.getID());
        send(req, new Call() {
            @Override
            GvapPackage answer(GvapPackage req) {
                String user = sessionUser;
                if (user == null) return reply(req, 405);
                CameraWorld.Camera c = CameraWorld.get(req.getParam("device-id"));
                if (c == null) return reply(req, 406);
                if (!user.equals(c.owner)) return reply(req, 412);
                c.owner = "";
                CameraWorld.changed(c);
                return reply(req, OK);
            }
        });
    }

    public void register(AccountInfo account) {
        GvapPackage req = new GvapPackage(GvapCommand.CMD_REGISTER, 0)
                .setParam("username", account.getUsername())
                .setParam("password", account.getPassword());
        send(req, new Call() {
            @Override
            GvapPackage answer(GvapPackage req) {
                String user = req.getParam("username");
                String pwd = req.getParam("password");
                if (user != null && CameraWorld.accounts().containsKey(user)) return reply(req, 409);
                if (blank(user) || blank(pwd)) return reply(req, 400);
                if (CameraWorld.accounts().putIfAbsent(user, pwd) != null) return reply(req, 409);
                return reply(req, OK);
            }
        });
    }

    public void updateUserInfo(final AccountInfo account, String newPassword) {
        GvapPackage req = new GvapPackage(GvapCommand.CMD_UPDATE_USERINFO, 0)
                .setParam("username", account.getUsername())
                .setParam("password", account.getPassword())
                .setParam("new-password", newPassword);
        send(req, new Call() {
            @Override
            GvapPackage answer(GvapPackage req) {
                String user = req.getParam("username");
                if (user == null || !user.equals(sessionUser)) return reply(req, 405);
                String stored = CameraWorld.accounts().get(user);
                if (stored == null || !stored.equals(req.getParam("password"))) {
                    return reply(req, 406);
                }
                String pwd = req.getParam("new-password");
                if (blank(pwd)) return reply(req, 400);
                CameraWorld.accounts().put(user, pwd);
                account.setPassword(pwd);
                return reply(req, OK);
            }
        });
    }

    public void updateDevInfo(Device device, int isWarn, int isSound) {
        GvapPackage req = new GvapPackage(GvapCommand.CMD_UPDATE_DEVINFO, 0)
                .setParam("device-id", device.getID())
                .setParam("alarm", String.valueOf(isWarn))
                .setParam("sound", String.valueOf(isSound));
        send(req, new Call() {
            @Override
            GvapPackage answer(GvapPackage req) {
                String user = sessionUser;
                if (user == null) return reply(req, 405);
                CameraWorld.Camera c = CameraWorld.get(req.getParam("device-id"));
                if (c == null) return reply(req, 406);
                if (!user.equals(c.owner)) return reply(req, 412);
                c.alarm = req.getIntegerParamWithDefault("alarm", c.alarm);
                c.sound = req.getIntegerParamWithDefault("sound", c.sound);
                CameraWorld.changed(c);
                return reply(req, OK);
            }
        });
    }

    /** Queues a request; its reply, or its timeout when no reply comes, is delivered in turn. */
    private void send(final GvapPackage req, final Call call) {
        post(new Runnable() {
            @Override
            public void run() {
                final GvapCommand cmd = req.getCommand();
                if (!bNetStatus) {
                    deliver(GvapEvent.NETWORK_ERROR, cmd, null, req);
                    return;
                }
                GvapPackage rsp = call.answer(req);
                if (rsp == null) {
                    post(new Runnable() {
                        @Override
                        public void run() {
                            deliver(GvapEvent.OPERATION_TIMEOUT, cmd, null, req);
                        }
                    }, CameraWorld.TIMEOUT_MS);
                } else {
                    deliver(rsp.getStatusCode() == OK ? GvapEvent.OPERATION_SUCCESS
                            : GvapEvent.OPERATION_FAILED, cmd, rsp, req);
                }
            }
        }, 0);
    }

    /** Runs r on the worker after delayMs, unless the service stopped (or restarted) meanwhile. */
    private synchronized void post(final Runnable r, long delayMs) {
        final ScheduledThreadPoolExecutor ex = worker;
        if (ex == null) return;
        ex.schedule(new Runnable() {
            @Override
            public void run() {
                if (worker == ex) r.run();
            }
        }, delayMs, TimeUnit.MILLISECONDS);
    }

    private void deliver(GvapEvent event, GvapCommand cmd, GvapPackage reply, GvapPackage req) {
        GvapEvent.bind(cmd, reply, req);
        try {
            for (GvapEvent.GvapEventListener l : listeners) {
                if (!listeners.contains(l)) continue;
                try {
                    l.onGvapEvent(event);
                } catch (RuntimeException e) {
                    e.printStackTrace();
                }
            }
        } finally {
            GvapEvent.bind(null, null, null);
        }
    }

    /** The alarm sink is registered exactly while the service is started and logged in. */
    private synchronized void syncAlarmSink() {
        boolean want = worker != null && sessionUser != null;
        if (want && !sinkOn) {
            CameraWorld.addAlarmSink(alarmSink);
        } else if (!want && sinkOn) {
            CameraWorld.removeAlarmSink(alarmSink);
        }
        sinkOn = want;
    }

    private static GvapPackage reply(GvapPackage req, int code) {
        return new GvapPackage(req.getCommand(), code);
    }

    private static boolean blank(String s) {
        return s == null || s.trim().length() == 0;
    }

    private static String esc(String s) {
        if (s == null) return "";
        StringBuilder sb = new StringBuilder(s.length());
        for (int i = 0; i < s.length(); i++) {
            char ch = s.charAt(i);
            switch (ch) {
                case '&': sb.append("&amp;"); break;
                case '<': sb.append("&lt;"); break;
                case '>': sb.append("&gt;"); break;
                case '"': sb.append("&quot;"); break;
                case '\'': sb.append("&apos;"); break;
                default: sb.append(ch);
            }
        }
        return sb.toString();
    }
}
