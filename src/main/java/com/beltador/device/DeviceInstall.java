/*
 * Drives the phone side of installing a device in four steps, whose results reach one
 * OnResponseListener on the main thread. Each public step runs on a two-thread pool and posts a
 * code to a Handler bound to the main looper, which turns codes into onSuccess JSON or onError
 * text. Steps 1 and 2 list Wi-Fi networks split by SSID shape. Step 3 joins the device access
 * point, finds the device through LocalService and pushes the home Wi-Fi SSID and password to it.
 * Step 4 uses the inner RemoteInstall to log in to the GVAP service, wait until the device reports
 * status 2 and bind it; the static status string holds the last server command and code and
 * becomes the text of a step 4 failure.
 */
package com.beltador.device;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.os.Handler;
import android.os.Message;
import android.util.Log;

import com.beltador.app.ClientApp;
import com.beltador.plugin.ActionDefine;
import com.beltador.remote.OnResponseListener;
import com.beltador.util.StrKit;
import com.beltador.util.Util;
import com.sellara.see51.data.AccountInfo;
import com.sellara.see51.data.Device;
import com.sellara.see51.data.DeviceList;
import com.sellara.see51.data.DeviceLocalInfo;
import com.sellara.see51.data.DeviceSee51Info;
import com.sellara.see51.listener.DeviceListListener;
import com.sellara.see51.protocal.GvapCommand;
import com.sellara.see51.protocal.GvapPackage;
import com.sellara.see51.protocal.GvapXmlParser;
import com.sellara.see51.service.GVAPService;
import com.sellara.see51.service.GvapEvent;
import com.sellara.see51.service.LocalService;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Also acts as the device-list listener and the set-device listener, because step3 registers it
 * with the DeviceList and LocalService it creates.
 */
public class DeviceInstall implements DeviceListListener, LocalService.OnSetDeviceListener {
    private static final String TAG = "DeviceInstall";
    /**
     * Values for Message.what posted to the handler; the handler's switch decides which become
     * onSuccess calls and which become onError text, and BIND_CODE only updates status.
     */
    private static final int BIND_CODE = 100;
    private static final int STEP1 = 10;
    private static final int STEP2_SUCCESS = 20;
    private static final int STEP2_FAIL = 21;
    private static final int STEP3_SUCCESS = 30;
    private static final int STEP3_FAIL = 31;
    private static final int STEP4_SUCCESS = 40;
    private static final int STEP4_FAIL = 41;
    private static final int NOT_INTERNET = 42;
    private static final int Connect_See51_Success = 2000;
    private static final int Connect_See51_False = 4000;
    private static final int Bind_Success = 2001;
    private static final int Bind_False = 4001;
    /**
     * Static, so it is shared by every DeviceInstall and every RemoteInstall session; it is
     * written by BIND_CODE messages as command=statusCode and by the timeout path, and it is
     * appended to the step 4 failure text.
     */
    public static String status = "";
    private Wifi wifi;
    private Context context;
    private OnResponseListener listener;
    /**
     * Points to this instance so anonymous Runnables and the Handler can call the outer object or
     * pass it as a listener.
     */
    private DeviceInstall self;
    /**
     * Two worker threads shared by the steps, by each RemoteInstall login and by the 5 second
     * status re-queries, which sleep on a pool thread.
     */
    private ExecutorService pool = Executors.newFixedThreadPool(2);
    private ClientApp app;
    private LocalService localService;
    private DeviceList localDevList;
    private DeviceLocalInfo deviceLocalInfo;
    /**
     * Set by step3 and read again by onSetDeviceFailed, which resends the same SSID and password.
     */
    private String ssid;
    private String password;
    private WifiConfiguration oriwifi;

    public DeviceInstall(Context cxt, OnResponseListener l) {
        this.listener = l;
        this.context = cxt;
        this.app = ClientApp.getInstance();
        this.self = this;
        this.wifi = new Wifi(cxt);
    }

    public static String getStatus() {
        return status;
    }

    /**
     * Drops the phone's link to the device access point once the device has accepted its Wi-Fi
     * settings, removing the saved network whose name is the device serial.
     */
    private void removeAp(DeviceLocalInfo dev) {
        wifi.disconnect();
        wifi.removeNetwork(dev.getCamSerial());
    }

    private void destroy() {

    }

    /**
     * Wraps msg, which may be a list, a string or a JSONObject, under the data key of
     * ActionDefine.successResult(); a JSONException from put is only printed, and the listener
     * then gets nothing.
     */
    private void onSuccess(Object msg) {
        System.out.println("==========================onSuccess::" + msg);
        JSONObject json = ActionDefine.successResult();
        try {
            json.put("data", msg);
            if (listener != null) {
                listener.onResponse(json);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Forwards the text unchanged; with no listener the report is dropped.
     */
    private void onError(String msg) {
        System.out.println("==========================onError::" + msg);
        if (listener != null) {
            listener.onError(msg);
        }
    }

    /**
     * Splits visible networks by SSID shape: isDev true keeps names exactly 12 characters long
     * that start with lowercase a, b or c, and isDev false keeps every other name. For example
     * a1b2c3d4e5f6 goes to the device list, while HomeNet, or a 12-character name starting with d,
     * goes to the other list.
     */
    public List<Wifi.WifiNetwork> getWifiList(boolean isDev) {
        List<Wifi.WifiNetwork> ssids = new ArrayList<Wifi.WifiNetwork>();
        for (Wifi.WifiNetwork wn : wifi.getWifiList()) {
            String s = wn.SSID;
            System.out.println("==========================getWifiDevList::" + s);
            if (s.length() == 12 && (s.substring(0, 1).equals("a") || s.substring(0, 1).equals("b") || s.substring(0, 1).equals("c"))) {
                if (isDev) ssids.add(wn);
            } else {
                if (!isDev) ssids.add(wn);
            }
        }
        return ssids;
    }

    /**
     * Both overloads post to the main-looper handler, so reports reach the listener on the UI
     * thread whichever thread calls them.
     */
    private void sendMessage(int w) {
        handler.sendEmptyMessage(w);
    }

    private void sendMessage(int w, Object obj) {
        Message msg = new Message();
        msg.what = w;
        msg.obj = obj;
        handler.sendMessage(msg);
    }

    /**
     * Holds no state itself; the handler builds the device Wi-Fi list on the main thread when
     * STEP1 arrives.
     */
    public void step1() {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                sendMessage(STEP1);
            }
        });
    }

    /**
     * devno and retry are not read; the handler answers with the non-device networks.
     */
    public void step2(final String devno, final int retry) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                sendMessage(STEP2_SUCCESS);
            }
        });
    }

    /**
     * Stores ssid and password in fields before the task starts, so later onSetDeviceFailed
     * callbacks can resend them.
     */
    public void step3(final String devno, final String ssid, final String password, final int retry, final int type) {
        this.ssid = ssid;
        this.password = password;
        pool.execute(new Runnable() {
            @Override
            public void run() {
                // isSet becomes true once any pass reaches setDeviceParam; whether the device
                // accepted the settings arrives later through onSetDeviceSucess or
                // onSetDeviceFailed.
                boolean isSet = false;
                int cnt = 0;
                // Only type 1 joins the device access point first, trying up to retry times with a
                // fixed key and checkConnected bounded by 30L; a failed join is not reported here,
                // and the device search below still runs.
                if (type == 1) {
                    while (cnt++ < retry) {
                        wifi.connect(devno, "12345678");
                        boolean isConn = wifi.checkConnected(devno,30L);
                        if (isConn) break;
                    }
                }
                // A fresh LocalService and DeviceList are made for each step3 call; the loop then
                // waits in one second sleeps, with no limit, until the service reports it is
                // initialised.
                localService = new LocalService();
                localDevList = new DeviceList();
                localService.init(localDevList);
                while (!localService.isInit()) {
                    Util.sleep(1000);
                    System.out.println("=============================localDevList.getDeviceCount()：：" + localDevList.getDeviceCount());
                }
                localDevList.addListListener(self);
                cnt = 0;
                // Each pass looks the device up by devno and pushes the SSID, the password and the
                // Wi-Fi enable flag, plus encryption mode 3 when the password is blank; passes are
                // 2 seconds apart and the loop has no early exit.
                while (cnt++ < retry) {
                    try {
                        System.out.println("========================2222=====localDevList.getDeviceCount()：：" + localService.isInit() + "::" + localDevList.getDeviceCount());
                        // A null anywhere in this lookup, such as a device the search has not
                        // found yet, lands in the catch below.
                        deviceLocalInfo = localDevList.getDevice(devno).getLocalInfo();
                        deviceLocalInfo.setWiFiSSID(ssid);
                        deviceLocalInfo.setWiFiPwd(password);
                        deviceLocalInfo.setEnableWiFi(1);
                        if (StrKit.isBlank(password)) {
                            deviceLocalInfo.setWiFiEncryMode(3);
                        }
                        localService.setListener(self);
                        localService.setDeviceParam(deviceLocalInfo);
                        isSet = true;
                    } catch (NullPointerException e) {
                        e.printStackTrace();
                        localDevList.clear();
                        localService.search();
                    }
                    Util.sleep(2000);
                }
                // Failure is posted only when no pass got as far as setDeviceParam.
                if (!isSet) {
                    sendMessage(STEP3_FAIL);
                }
            }
        });
    }

    /**
     * Runs the remote login and bind sequence for one device; RemoteInstall posts its own outcomes
     * to the handler.
     */
    public void step4(final String devno, final String user, final String password, final int retry) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                new RemoteInstall(devno, user, password, retry).startGvap();
            }
        });
    }

    /**
     * Queries server status for several devices; the result goes to l as an onDevStatus event,
     * while network, failure and timeout reports still go through the handler to the outer
     * listener.
     */
    public void getStatus(final String[] devnos, final String user, final String password, final OnResponseListener l) {
        pool.execute(new Runnable() {
            @Override
            public void run() {
                new RemoteInstall(devnos, user, password, l).startGvap();
            }
        });
    }

    @Override
    public void onListUpdate() {
        System.out.println("================onListUpdate::");
    }

    /**
     * Resends the stored SSID and password each time the device rejects them, with no retry limit
     * here.
     */
    @Override
    public void onSetDeviceFailed(DeviceLocalInfo devInfo) {
        System.out.println("================onSetDeviceFailed:" + devInfo);
        devInfo.setWiFiSSID(ssid);
        devInfo.setWiFiPwd(password);
        devInfo.setEnableWiFi(1);
        localService.setDeviceParam(devInfo);
    }

    /**
     * Passes devInfo along so the handler can remove the device access point after reporting
     * success.
     */
    @Override
    public void onSetDeviceSucess(DeviceLocalInfo devInfo) {
        System.out.println("================onSetDeviceSucess:" + devInfo);
        sendMessage(STEP3_SUCCESS, devInfo);
    }

    /**
     * Bound to the application's main looper, so every report and every message-driven write of
     * status runs on the UI thread; as a field initialiser it runs before the constructor body, so
     * it exists before any step can post.
     */
    private Handler handler = new Handler(ClientApp.getInstance().getMainLooper()) {
        public void handleMessage(Message msg) {
            switch (msg.what) {
                case STEP1:
                    onSuccess(self.getWifiList(true));
                    break;
                case STEP2_SUCCESS:
                    onSuccess(self.getWifiList(false));
                    break;
                // Reports success first, then disconnects from and forgets the device access
                // point.
                case STEP3_SUCCESS:
                    onSuccess("设置设备参数成功");
                    removeAp((DeviceLocalInfo) msg.obj);
                    break;
                case STEP4_SUCCESS:
                    destroy();
                    onSuccess("设备安装成功");
                    break;
                case STEP2_FAIL:
                    onError("连接设备失败，Code=21");
                    break;
                case NOT_INTERNET:
                    onError("手机没有连接到互联网，Code=42");
                    break;
                case STEP3_FAIL:
                    onError("设置设备参数失败，Code=31");
                    break;
                // Uses status as the reason, which holds the last command=code pair or a timeout
                // note.
                case STEP4_FAIL:
                    onError("绑定设备失败，" + status);
                    break;
                case Connect_See51_False:
                    onError("连接服务器失败，Code=4000，" + msg.obj);
                    break;
                case Bind_Success:
                    onSuccess(msg.obj);
                    break;
                case Bind_False:
                    onError("设备绑定失败，Code=4001，" + msg.obj);
                    break;
                // Records the latest server command and code; it reports nothing to the listener.
                case BIND_CODE:
                    status = msg.obj + "";
                    System.out.println("===================" + status);
                    break;
            }
        }
    };

    /**
     * One GVAP session per instance: log in, fetch versions, query device status and, for a single
     * device, bind it to the account. Being an inner class, it shares the outer handler, pool,
     * wifi and status.
     */
    class RemoteInstall implements GvapEvent.GvapEventListener {
        private DeviceList deviceList;
        private GVAPService gvapService;
        private AccountInfo account;
        private GvapEvent.GvapEventListener gvapEventListener;
        private String devno;
        /**
         * retry bounds the network wait, the reconnects after timeouts and the non-ready status
         * checks; the batch constructor leaves it at 3.
         */
        private int retry = 3;
        /**
         * reconnCount counts timeouts across reconnects; statusFailCnt counts failed or non-ready
         * status checks and is never reset within one session.
         */
        private int reconnCount = 0;
        private int statusFailCnt = 0;
        private OnResponseListener listener = null;

        /**
         * Builds a one-device list keyed by devno with empty local and See51 info, which the
         * status query and the bind fill in.
         */
        public RemoteInstall(String devno, String user, String password, int retry) {
            this.devno = devno;
            this.retry = retry;
            Device device = new Device();
            DeviceLocalInfo lo = new DeviceLocalInfo();
            lo.setCamSerial(devno);
            device.setLocalInfo(lo);
            DeviceSee51Info see51Info = new DeviceSee51Info(devno);
            device.setSee51Info(see51Info);
            deviceList = new DeviceList();
            deviceList.add(devno, device);

            gvapService = new GVAPService();
            gvapService.bNetStatus = true;
            gvapEventListener = this;
            account = new AccountInfo(user, password);
        }

        /**
         * listener is this session's own; when it is non-null, the status reply goes to it and no
         * bind is attempted.
         */
        public RemoteInstall(String[] devnos, String user, String password, OnResponseListener listener) {
            deviceList = new DeviceList();
            for (String dev : devnos) {
                Device device = new Device();
                DeviceLocalInfo lo = new DeviceLocalInfo();
                lo.setCamSerial(dev);
                device.setLocalInfo(lo);
                DeviceSee51Info see51Info = new DeviceSee51Info(dev);
                device.setSee51Info(see51Info);
                deviceList.add(dev, device);
            }
            gvapService = new GVAPService();
            gvapService.bNetStatus = true;
            gvapEventListener = this;
            this.listener = listener;
            account = new AccountInfo(user, password);
        }


        /**
         * Can run again: the timeout path creates a new GVAPService and calls this once more.
         */
        public void startGvap() {

            pool.execute(new Runnable() {
                @Override
                public void run() {
                    int cnt = 0;
                    // Waits for mobile data or Wi-Fi: the first pass switches Wi-Fi off, and each
                    // pass sleeps 2 seconds and switches it on. With retry 3, the fourth pass
                    // without a network posts NOT_INTERNET and the session stops.
                    while (!wifi.is3g() && !wifi.isWifi()) {
                        if (cnt == 0) wifi.close();
                        Util.sleep(2000);
                        wifi.open();
                        cnt++;
                        if (cnt > retry) {
                            self.sendMessage(NOT_INTERNET);
                            return;
                        }
                    }
                    // The listener is added before login, so the login reply, which starts the
                    // command chain in onOperationSuccess, is received.
                    gvapService.init();
                    gvapService.start();
                    gvapService.addGvapEventListener(gvapEventListener);
                    gvapService.login(account);
                }
            });
        }

        /**
         * Calls to destroy() inside this class resolve here, not to the outer private destroy; it
         * detaches this listener and releases the service.
         */
        public void destroy() {
            gvapService.removeGvapEventListener(this);
            if (gvapService != null) {
                gvapService.release();
            }
        }

        /**
         * Advances the chain LOGIN, GET_VERSIONS, GET_DEVSTATUS and then BIND, each success
         * issuing the next request.
         */
        private void onOperationSuccess(GvapCommand cmd, GvapPackage response) {
            Log.i(TAG, "onOperationSuccess  cmd = " + cmd);
            // Every success first posts command=statusCode, so status tracks the latest reply.
            Message msg = new Message();
            msg.what = BIND_CODE;
            msg.obj = cmd + "=" + response.getStatusCode();
            handler.sendMessage(msg);
            switch (cmd) {
                case CMD_LOGIN:
                    gvapService.getVersions();
                    break;
                case CMD_GET_VERSIONS: {
                    // A missing pub-version parameter stores -1 as the server version.
                    int ver = response.getIntegerParamWithDefault("pub-version", -1);
                    deviceList.setServeVersion(ver);
                    gvapService.getDeviceStatus(deviceList);
                }
                break;
                case CMD_GET_DEVSTATUS: {
                    Log.i(TAG, "CMD_GET_DEVSTATUS");
                    // Fills each device's See51 info, including status and play URL, from the XML
                    // body.
                    GvapXmlParser.parseDevInfo(new String(response.getContent()), deviceList);
                    // Batch mode answers with {event: onDevStatus, data: [{devno, status,
                    // playURL}, ...]} and ends the session; a JSONException is only printed, and
                    // the partly built object is still sent.
                    if (listener != null) {
                        JSONObject jdev = new JSONObject();
                        JSONArray adev = new JSONArray();
                        try {
                            for (Device dev : deviceList) {
                                DeviceSee51Info see51Info = dev.getSee51Info();
                                JSONObject json = new JSONObject();
                                json.put("devno", dev.getID());
                                json.put("status", see51Info.getStatus());
                                json.put("playURL", dev.getPlayURL());
                                adev.put(json);
                            }
                            jdev.put("event", "onDevStatus");
                            jdev.put("data", adev);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                        listener.onResponse(jdev);
                        destroy();
                    } else {
                        // Single-device mode: status 2 is the only value that leads to a bind.
                        int ret = deviceList.getDevice(devno).getSee51Info().getStatus();
                        System.out.println(new String(response.getContent()) + "=========================getStatus::" + ret);
                        if (ret == 2) {
                            Message msg1 = new Message();
                            msg1.what = Connect_See51_Success;
                            handler.sendMessage(msg1);
                            // The listener is detached while the registration server restarts and
                            // added back before bind, so the bind reply comes through onGvapEvent.
                            gvapService.removeGvapEventListener(this);
                            gvapService.restartRegServer();
                            gvapService.addGvapEventListener(this);
                            gvapService.bind(account, deviceList.getDevice(devno));
                            System.out.println("=========================getPlayURL::" + deviceList.getDevice(devno).getPlayURL());
                        } else if (++statusFailCnt < retry){
                            pool.execute(new Runnable() {
                                @Override
                                public void run() {

                                    try {
                                        Thread.sleep(5000);
                                    } catch (InterruptedException e) {
                                        e.printStackTrace();
                                    }
                                    gvapService.getDeviceStatus(deviceList);
                                }
                            });
                        }else {
                            Message msg1 = new Message();
                            msg1.what = Connect_See51_False;
                            msg1.obj = "设备状态异常—" + ret;
                            handler.sendMessage(msg1);
                        }
                    }
                }
                break;
                case CMD_GET_USRINFO: // 获取用户信息
                case CMD_UPDATE_USERINFO: // 修改用户信息
                case CMD_UPDATE_DEVINFO: // 设置设备信息

                {
                    Log.i(TAG, "CMD_UPDATE_DEVINFO");
                    // These commands only log the location of each device in the app account's
                    // list; nothing is reported.
                    DeviceList devList = app.getAccountInfo().getDevList();
                    for (Device dev : devList) {
                        String gpsStr = dev.getSee51Info().getLocation();
                        Log.i(TAG, "GPS\ufffd\ufffd" + dev.getID() + ":" + gpsStr);
                    }
                }
                break;
                case CMD_REGISTER:
                // A register or bind success returns the device play URL as {playUrl: ...} and
                // ends the session.
                case CMD_BIND: {
                    Log.i(TAG, "--onOperationSuccess:CMD_BIND");
                    Message m = new Message();
                    m.what = Bind_Success;
                    JSONObject json = new JSONObject();
                    try {
                        json.put("playUrl", deviceList.getDevice(devno).getPlayURL());
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    m.obj = json;
                    handler.sendMessage(m);
                    gvapService.isInit();
                    destroy();
                }
                break;
            }
        }

        /***
         * 操作命令失败
         */

        private void onOperationFalse(GvapCommand cmd, GvapPackage response) {

            // As on success, every failure first posts command=statusCode, so a later STEP4_FAIL
            // carries it.
            System.out.println("============================onOperationFalse::" + cmd + "  retcode: " + response.getStatusCode());
            Message msg = new Message();
            msg.what = BIND_CODE;
            msg.obj = cmd + "=" + response.getStatusCode();
            handler.sendMessage(msg);
            // A null command gets no handling beyond that status update.
            if (cmd != null) {
                Log.i(TAG, "onOperationFalse  cmd: " + cmd + "  retcode: " + response.getStatusCode());
                switch (cmd) {

                    case CMD_GET_VERSIONS:
                    case CMD_GET_DEVSTATUS:
                        // A failed version or status request re-requests device status after 5 s,
                        // skipping the version step, counted with the status re-queries; past
                        // retry the session fails with status as its text.
                        if (++statusFailCnt >= retry) {
                            sendMessage(STEP4_FAIL);
                            destroy();
                            break;
                        }
                        pool.execute(new Runnable() {
                            @Override
                            public void run() {
                                Util.sleep(5000);
                                gvapService.getDeviceStatus(deviceList);
                            }
                        });
                        break;
                    // Failures of info and user commands are only logged.
                    case CMD_GET_DEVINFO:
                    case CMD_GET_USRINFO: // 获取用户信息
                    case CMD_UPDATE_USERINFO: // 修改用户信息
                    case CMD_UPDATE_DEVINFO: // 设置设备信息
                    {
                        Log.i(TAG, "-------CMD_UPDATE_DEVINFO\ufffd\ufffd\ufffd\ufffd\u02a7\ufffd\ufffd");

                    }
                    break;
                    // Bind failures end the session with a coded message for 405, 406 and 407;
                    // codes not listed below leave the session open without a report.
                    case CMD_BIND: {
                        Log.i(TAG, "onOperationFalse:CMD_BIND");
                        int retcode = response.getStatusCode();
                        switch (retcode) {
                            case 405: {
                                Message msg1 = new Message();
                                msg1.what = Bind_False;
                                msg1.obj = "405错误";
                                handler.sendMessage(msg1);
                                destroy();
                            }
                            break;
                            case 406: {
                                Message msg1 = new Message();
                                msg1.what = Bind_False;
                                msg1.obj = "406错误";
                                handler.sendMessage(msg1);
                                destroy();
                            }
                            break;
                            case 407: {
                                Message msg1 = new Message();
                                msg1.what = Bind_False;
                                msg1.obj = "407错误";
                                handler.sendMessage(msg1);
                                destroy();
                            }
                            break;
                            // 411 goes back to the status query, which binds again if the device
                            // then reports status 2.
                            case 411: {
                                gvapService.getDeviceStatus(deviceList);
                            }
                            break;
                            // 412 counts as success when the device's See51 username equals the
                            // app account's username, returning the play URL as on a normal bind;
                            // otherwise it fails with a name mismatch.
                            case 412: {
                                if (deviceList.getDevice(devno).getSee51Info().getUsername().equals(app.getAccountInfo().getUsername())) {
                                    Message m = new Message();
                                    m.what = Bind_Success;
                                    JSONObject json = new JSONObject();
                                    try {
                                        json.put("playUrl", deviceList.getDevice(devno).getPlayURL());
                                    } catch (JSONException e) {
                                        e.printStackTrace();
                                    }
                                    m.obj = json;
                                    handler.sendMessage(m);
                                    destroy();
                                } else {
                                    Message msg1 = new Message();
                                    msg1.what = Bind_False;
                                    msg1.obj = "412错误，用户名称不匹配";
                                    handler.sendMessage(msg1);
                                    destroy();
                                }
                            }
                            break;
                        }
                    }
                    break;
                    default:
                        break;
                }
            }

        }

        /**
         * Shared by operation timeouts, connect timeouts, connect failures and network errors.
         */
        private void onOperationTimeOut(GvapCommand cmd, GvapPackage response) {

            Log.i(TAG, "onOperationTimeOut  cmd == " + cmd);
            // With retry 3, the first two such events rebuild the service and log in again from
            // the network check; the third posts STEP4_FAIL with status set to the command plus a
            // timeout note.
            if (++reconnCount < retry) {
                gvapService.stop();
                gvapService.removeGvapEventListener(this);
                // A new service replaces the stopped one; startGvap adds this listener to it
                // again.
                gvapService = new GVAPService();
                gvapService.bNetStatus = true;
                status = cmd + "超时重试 " + reconnCount;
                startGvap();
            } else {
                status = cmd + "超时";
                sendMessage(STEP4_FAIL);
                destroy();
            }
        }

        /**
         * Routes service events to the three handlers; events not listed are ignored.
         */
        @Override
        public void onGvapEvent(GvapEvent event) {
            switch (event) {
                case OPERATION_SUCCESS:
                    Log.i(TAG, "--PlatformActivity\ufffd\ufffd\ufffd\ufffd\ufffd\u0279\ufffd--onOperationSuccess");
                    this.onOperationSuccess(event.getCommandID(),
                            (GvapPackage) event.attach());
                    break;
                case OPERATION_FAILED:
                    Log.i(TAG, "--\ufffd\ufffd\ufffd\ufffd\u02a7\ufffd\u0723\ufffd\u02a7\ufffd\u0735\ufffd\u052d\ufffd\ufffd\u04bb\ufffd\ufffd\u03aa\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u073e\ufffd");
                    Log.i(TAG, "--PlatformActivity\ufffd\ufffd\ufffd\ufffd\u02a7\ufffd\ufffd--onOperationFalse");
                    this.onOperationFalse(event.getCommandID(),
                            (GvapPackage) event.attach());
                    break;
                case OPERATION_TIMEOUT:
                    Log.i(TAG, "--\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u02b1\ufffd\ufffd\u04bb\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u052d\ufffd\ufffd");
                    Log.i(TAG, "--PlatformActivity\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u02b1--onOperationTimeOut");
                    this.onOperationTimeOut(event.getCommandID(),
                            (GvapPackage) event.attach());
                    break;
                case CONNECT_TIMEOUT:
                    Log.i(TAG, "--\ufffd\ufffd\ufffd\u04f7\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u02b1");
                    Log.i(TAG, "--PlatformActivity\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u02b1--onOperationTimeOut");
                    this.onOperationTimeOut(event.getCommandID(),
                            (GvapPackage) event.attach());
                    break;
                case CONNECT_FAILED:
                    Log.i(TAG, "--\ufffd\ufffd\ufffd\u04f7\ufffd\ufffd\ufffd\ufffd\ufffd\u02a7\ufffd\ufffd");
                    Log.i(TAG, "--PlatformActivity\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u02b1--onOperationTimeOut");
                    this.onOperationTimeOut(event.getCommandID(),
                            (GvapPackage) event.attach());
                    break;
                case NETWORK_ERROR:
                    Log.i(TAG, "--\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd");
                    Log.i(TAG, "--PlatformActivity\ufffd\ufffd\ufffd\ufffd\ufffd\ufffd\u02b1--onOperationTimeOut");
                    this.onOperationTimeOut(event.getCommandID(),
                            (GvapPackage) event.attach());
                    break;
                default:
                    break;
            }
        }
    }
}
