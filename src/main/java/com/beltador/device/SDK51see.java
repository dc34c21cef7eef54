/*
 * Connects the app to a GVAP service as one shared object that loads the account's cameras, logs
 * in and reacts to service events. start picks the account (stored login or guest defaults) and
 * then, on a pool thread, fetches devices through DeviceManager and fills deviceList. It then
 * starts the service, registers itself as listener and logs in. Later events reach onGvapEvent,
 * which sends them to handlers that refresh deviceList, retry login or registration, post alarm
 * notifications, or pass result codes to a Handler set through setHandler.
 */
package com.beltador.device;

import android.annotation.SuppressLint;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.Message;

import com.beltador.app.AppService;
import com.beltador.app.ClientApp;
import com.beltador.remote.OnResponseListener;
import com.beltador.webapp.WebApp;
import com.sellara.see51.data.AccountInfo;
import com.sellara.see51.data.AlarmInfo;
import com.sellara.see51.data.Device;
import com.sellara.see51.data.DeviceList;
import com.sellara.see51.data.DeviceLocalInfo;
import com.sellara.see51.data.DeviceSee51Info;
import com.sellara.see51.media.MediaStreamFactory;
import com.sellara.see51.media.RemoteInteractionStreamer;
import com.sellara.see51.protocal.GvapCommand;
import com.sellara.see51.protocal.GvapPackage;
import com.sellara.see51.protocal.GvapXmlParser;
import com.sellara.see51.service.GVAPService;
import com.sellara.see51.service.GvapEvent;
import com.sellara.see51.ui.ActionAlarmActivity;
import com.syrebex.lib.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SDK51see implements GvapEvent.GvapEventListener {

    /**
     * Created eagerly when the class loads, so getInstance and the static accessors always see
     * this same object.
     */
    private static final SDK51see instance = new SDK51see();

    /**
     * Failure and timeout codes sent as msg.what to the registered handler; the success codes
     * below use separate values so a handler can switch on both sets together.
     */
    private static final int MSG_START_FAIL = 50;
    private static final int MSG_CMD_LOGIN_FAIL = 40;
    private static final int MSG_CMD_REGISTER_FAIL = 30;
    private static final int MSG_CMD_UPDATE_USERINFO_FAIL = 20;
    private static final int MSG_CMD_UPDATE_USERINFO_TIMEOUT = 10;

    private final static int MSG_CMD_UPDATE_USERINFO = 1;
    private final static int MSG_CMD_REGISTER = 2;
    private final static int MSG_CMD_UNBIND = 3;
    /**
     * start runs the device fetch on this two-thread pool so the caller's thread is not blocked.
     */
    private ExecutorService pool = Executors.newFixedThreadPool(2);
    /**
     * Set true only after the device list loads and login is requested; a failed start leaves it
     * false so start can be called again.
     */
    private boolean isStarted = false;
    private ClientApp appData = ClientApp.getInstance();
    /**
     * Taken from ClientApp when the singleton is built, before any start call.
     */
    private GVAPService gvapService = appData.getGVAPService();
    /**
     * Points at this object, so the removal in destroy matches what start registered.
     */
    private GvapEvent.GvapEventListener gvapEventListener = this;
    private Context context;
    private AccountInfo account;
    private DeviceList deviceList = new DeviceList();
    private Handler handler;
    private NotificationManager notificationManager;
    private AppService.SDKBinder binder;

    public static SDK51see getInstance() {
        return instance;
    }

    /**
     * Returns null when DeviceManager knows no device for devno or when building the streamer
     * throws. Because isLocal is fixed to false, the factory branch is the one taken, with fixed
     * credentials and the device id as parameters.
     */
    public static RemoteInteractionStreamer createRemoteInteractionStreamer(String devno) {
        RemoteInteractionStreamer streamer = null;
        Map<String, String> params = new HashMap<String, String>();
        params.put("UserName", "admin");
        params.put("Password", "admin");
        params.put("Id", devno);
        JSONObject device = DeviceManager.getDevice(devno);
        if (device != null) {
            boolean isLocal = false;
            try {
                streamer = isLocal ? new RemoteInteractionStreamer(
                        device.getString("url"), params)
                        : MediaStreamFactory.createRemoteInteractionMediaStreamer(device.getString("url"), params);
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        return streamer;
    }

    /**
     * Copies each alarm of the current account into a JSON object; a JSONException ends the loop,
     * and the entries already added are returned.
     */
    public static JSONArray getAlarmList() {
        JSONArray list = new JSONArray();
        try {
            ArrayList<AlarmInfo> ais = ClientApp.getInstance().getAccountInfo().getAlarmList();
            for (AlarmInfo info : ais) {
                JSONObject ai = new JSONObject();
                ai.put("title", info.getTitle());
                ai.put("message", info.getMessage());
                ai.put("devName", info.getDevName());
                ai.put("deviceId", info.getDeviceId());
                ai.put("dataUrl", info.getDataurl());
                ai.put("AlarmTime", info.getAlarmTime());
                list.put(ai);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
        return list;
    }

    @SuppressLint("NewApi")
    private void addNotification() {
        Intent intent = new Intent(context,ActionAlarmActivity.class);
        intent.putExtra("activity", WebApp.class);
        // FLAG_ONE_SHOT lets this pending intent fire once; the intent carries WebApp's class as
        // an extra for ActionAlarmActivity.
        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_ONE_SHOT);
        Notification notification = new Notification.Builder(context)
                .setAutoCancel(true)
                .setContentTitle("监控告警")
                .setContentText("检测到非法入侵")
                .setContentIntent(pendingIntent)
                .setSmallIcon(R.drawable.ic_launcher)
                .setWhen(System.currentTimeMillis())
                .build();

        // Set after build, so the defaults become sound only.
        notification.defaults = Notification.DEFAULT_SOUND;
        // A fixed id of 1 means each new alarm replaces the previous notification instead of
        // adding another.
        notificationManager.notify(1, notification);
        System.out.println( "=====================addNotification!");
    }

    /**
     * Delivers a code and payload to the registered handler, or does nothing when no handler is
     * set. The message is posted, so it runs on the handler's looper whichever thread raised the
     * GVAP event or the device callback.
     */
    private void handleMessage(int what, Object obj) {
        if (handler != null) {
            Message msg = new Message();
            msg.what = what;
            msg.obj = obj;
            handler.sendMessage(msg);
        }
    }

    public void start(final Context context) {
        if (!isStarted) {
            this.context = context;
            account = ClientApp.getInstance().getAccountInfo();
            // With no stored account, credentials come from the loginer JSON; if only password is
            // missing, user keeps the read value while password stays "guest".
            if (account == null) {
                JSONObject loginer = ClientApp.getInstance().getLoginer();
                String user = "guest";
                String password = "guest";
                try {
                    user = loginer.getString("loginer");
                    password = loginer.getString("password");
                } catch (Exception e) {
                    e.printStackTrace();
                }

                account = new AccountInfo(user, password);
                ClientApp.getInstance().setAccountInfo(account);
            }
            notificationManager= (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
            pool.execute(new Runnable() {
                @Override
                public void run() {
                    System.out.println( "==============================SDK51see.getDevices!!");
                    DeviceManager.getDevices(new OnResponseListener() {
                        @Override
                        public void onResponse(JSONObject response) {
                            // Cleared before refilling so a repeated response leaves no devices
                            // from an earlier load.
                            deviceList.clear();
                            try {
                                JSONArray ja = response.getJSONArray("data");
                                // Each entry needs devno and name; if either is missing, getString
                                // throws and the catch reports MSG_START_FAIL, keeping the devices
                                // added so far and leaving isStarted false.
                                for (int i=0;i<ja.length();i++) {
                                    JSONObject dev = ja.getJSONObject(i);
                                    String devno = dev.getString("devno");
                                    Device device = new Device();
                                    DeviceLocalInfo lo = new DeviceLocalInfo();
                                    lo.setCamSerial(devno);
                                    device.setLocalInfo(lo);
                                    DeviceSee51Info see51Info = new DeviceSee51Info(devno);
                                    see51Info.setDeviceName(dev.getString("name"));
                                    device.setSee51Info(see51Info);

                                    deviceList.add(devno, device);
                                }
                                // The listener is added before login so the login result event
                                // reaches this object.
                                gvapService.init();
                                gvapService.start();
                                gvapService.addGvapEventListener(gvapEventListener);
                                gvapService.login(account);
                                // onGetServerRequest looks devices up through account.getDevList,
                                // so the account must hold this list.
                                account.setDevList(deviceList);
                                isStarted = true;
                            } catch (Exception e) {
                                e.printStackTrace();
                                handleMessage(MSG_START_FAIL, e.toString());
                                return;
                            }

                            System.out.println("==============================SDK51see.start success!!");
                        }

                        @Override
                        public void onError(String error) {
                            System.out.println("==============================SDK51see.start fail!!");
                            handleMessage(MSG_START_FAIL, error);
                        }
                    });
                }
            });
        }
    }

    /**
     * Only onOperationSuccess checks this flag; failure, timeout and alarm handling still run
     * after destroy.
     */
    private boolean isDestroyed;

    public void destroy() {
        isDestroyed = true;
        if (gvapService != null) {
            gvapService.removeGvapEventListener(this);
            gvapService.release();
        }
    }

    /**
     * Parses the response body into the shared deviceList, then calls listUpdated on it.
     */
    private void updateDeviceInfo(GvapPackage request, GvapPackage response) {
        GvapXmlParser.parseDevInfo(new String(response.getContent()),
                deviceList);
        deviceList.listUpdated();
    }

    private void onOperationSuccess(GvapCommand cmd, GvapPackage response, GvapPackage request) {
        System.out.println("============================SDK51see.onOperationSuccess::" + cmd.getCmdLine() + ", response::" + response.getDescription());
        if (!isDestroyed) {
            switch (cmd) {
                case CMD_LOGIN:
                    if (account != null)
                        account.setLogined(true);
                    account.setLogined(true);
                    // After login, device status is requested for the whole list. The heartbeat
                    // expiry comes from the expire parameter, which must be a decimal integer
                    // string or parseInt throws.
                    gvapService.getDeviceStatus(deviceList);
                    gvapService.setHeartBeat_expire(Integer
                            .parseInt(response.getParam("expire")));
                    break;
                case CMD_GET_DEVINFO:
                    updateDeviceInfo(request, response);
                    break;
                case CMD_GET_DEVSTATUS:
                    // The status body is parsed here and again inside updateDeviceInfo, which then
                    // calls listUpdated.
                    GvapXmlParser.parseDevInfo(new String(response.getContent()), deviceList);
                    updateDeviceInfo(request, response);
                    break;
                case CMD_UPDATE_USERINFO:
                    handleMessage(MSG_CMD_UPDATE_USERINFO, GvapCommand.CMD_UPDATE_USERINFO);
                    break;
                case CMD_REGISTER:
                    handleMessage(MSG_CMD_REGISTER, GvapCommand.CMD_REGISTER);
                    break;
                case CMD_UNBIND:
                    handleMessage(MSG_CMD_UNBIND, GvapCommand.CMD_UNBIND);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Commands are matched on the response status code. Login 405 or 406 goes to the handler,
     * while any other login code logs out and logs in again; for example, 500 leads to logout then
     * login(account). Register failures are always reported, and every code except 409 also
     * restarts the registration server. Bind and unbind failures are ignored, and any other
     * command triggers a fresh login.
     */
    private void onOperationFailed(GvapCommand cmd, GvapPackage response) {
        if (cmd != null) {

            int retcode = response.getStatusCode();
            switch (cmd) {
                case CMD_LOGIN:
                    switch (retcode) {
                        case 405:
                        case 406:
                            handleMessage(MSG_CMD_LOGIN_FAIL, GvapCommand.CMD_LOGIN);
                            break;
                        default:
                            gvapService.logout();
                            gvapService.login(account);
                            break;
                    }
                    break;
                case CMD_BIND:
                case CMD_UNBIND:
                    break;
                case CMD_UPDATE_USERINFO:
                    handleMessage(MSG_CMD_UPDATE_USERINFO_FAIL, GvapCommand.CMD_UPDATE_USERINFO);
                    break;
                case CMD_REGISTER:
                    switch (retcode) {
                        case 409:
                            handleMessage(MSG_CMD_REGISTER_FAIL, GvapCommand.CMD_REGISTER);
                            break;
                        default:
                            handleMessage(MSG_CMD_REGISTER_FAIL, GvapCommand.CMD_REGISTER);
                            gvapService.restartRegServer();
                            break;
                    }
                    break;
                default:
                    gvapService.logout();
                    gvapService.login(account);
                    break;
            }

        }
    }

    /**
     * Only user-info updates and registration react to a timeout; registration restarts its server
     * with this listener removed and then added back.
     */
    public void onOperationTimeout(GvapCommand cmd, GvapPackage response) {
        if (cmd != null) {
            switch (cmd) {
                case CMD_UPDATE_USERINFO:
                    handleMessage(MSG_CMD_UPDATE_USERINFO_TIMEOUT, GvapCommand.CMD_UPDATE_USERINFO);
                    break;
                case CMD_REGISTER:
                    gvapService.removeGvapEventListener(this);
                    gvapService.restartRegServer();
                    gvapService.addGvapEventListener(this);
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Only the "alarm" resource is handled. If the device id is unknown to the account's list, the
     * name falls back to "ipcamera", and that name fills the last three AlarmInfo arguments. The
     * alarm is stored on the account before the notification is shown.
     */
    private void onGetServerRequest(GvapPackage response) {
        if (response.getResourceName().equals("alarm")) {
            String deviceId = response.getParam("device-id");
            Device device = account.getDevList().getDevice(deviceId);
            String devName = "ipcamera";
            if (device != null)
                devName = device.getSee51Info().getDeviceName();
            AlarmInfo alarmInfo = new AlarmInfo(deviceId, devName,
                    response.getParam("message"), response.getParam("title"), devName, devName);
            account.addAlarmInfo(alarmInfo);
            addNotification();
        }
    }

    @Override
    public void onGvapEvent(GvapEvent event) {
        switch (event) {
            case SERVER_REQUEST:
                System.out.println("===========================SERVER_REQUEST-报警");
                onGetServerRequest((GvapPackage) event.attach());
                break;
            case OPERATION_SUCCESS:
                this.onOperationSuccess(event.getCommandID(),
                        (GvapPackage) event.attach(),
                        (GvapPackage) event.getRequest());
                break;
            case OPERATION_FAILED:
                this.onOperationFailed(event.getCommandID(),
                        (GvapPackage) event.attach());
                break;
            case OPERATION_TIMEOUT:
                this.onOperationTimeout(event.getCommandID(),
                        (GvapPackage) event.attach());
                break;
            case OPEN_FAILED:
                gvapService.stop();
                gvapService.start();
                break;
            default:
                break;
        }
    }

    public static Handler getHandler() {
        return instance.handler;
    }

    /**
     * Codes are delivered only while a handler is set; messages raised while it is null are
     * dropped by handleMessage.
     */
    public static void setHandler(Handler handler) {
        instance.handler = handler;
    }

    /**
     * Returns the same list object that start fills and the GVAP responses update.
     */
    public static DeviceList getDeviceList() {
        return instance.deviceList;
    }

    public static GVAPService getGvapService() {
        return instance.gvapService;
    }
}
