/*
 * The launcher activity sets an empty FrameLayout as its root, registers itself with ClientApp and
 * WebAction, installs a main-looper Handler on SDK51see that turns result messages into calls on
 * the current responseListener, and then starts the web runtime on that root. Page commands arrive
 * through the doX methods, which return false when a check fails and otherwise start cloud or
 * device work whose outcome arrives later through a listener. The Handler reads the listener field
 * when each message arrives, so setting a new listener redirects results that are still pending.
 */
package com.beltador.webapp;

import android.app.Activity;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.FrameLayout;

import com.beltador.app.ClientApp;
import com.beltador.app.WebAction;
import com.beltador.device.DeviceInstall;
import com.beltador.device.SDK51see;
import com.beltador.plugin.ActionDefine;
import com.beltador.remote.OnResponseListener;
import com.beltador.util.StrKit;
import com.sellara.see51.data.AccountInfo;
import com.sellara.see51.data.Device;
import com.sellara.see51.data.DeviceLocalInfo;
import com.sellara.see51.service.GVAPService;

import io.dcloud.CoreEntry;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 启动页：承载 HTML5+ 应用，并为页面执行云端和设备操作
 */
public class WebApp extends Activity {
    private OnResponseListener responseListener;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        setContentView(root);
        ClientApp.getInstance().setWebRoot(this);
        WebAction.setWebApp(this);
        // SDK51see 的结果码：1-3 为成功，10-50 为失败
        SDK51see.setHandler(new Handler(getMainLooper()) {
            @Override
            public void handleMessage(Message msg) {
                // The field is copied once, so each message goes to a single listener; with no
                // listener set, the message is dropped.
                OnResponseListener l = responseListener;
                if (l == null) return;
                // For what=31 with obj "x" the page gets onError("操作失败，Code=31，x"); any smaller
                // code goes to onResponse with data holding String.valueOf(msg.obj), which is
                // "null" when obj is null.
                if (msg.what >= 10) {
                    l.onError("操作失败，Code=" + msg.what + "，" + msg.obj);
                } else {
                    JSONObject json = ActionDefine.successResult();
                    try {
                        json.put("data", String.valueOf(msg.obj));
                    } catch (JSONException e) {
                        e.printStackTrace();
                    }
                    l.onResponse(json);
                }
            }
        });
        CoreEntry.start(this, new WebappModeListener(this, root));
    }

    public void setOnResponseListener(OnResponseListener listener) {
        this.responseListener = listener;
    }

    /** 登录云端并开始监控 */
    public boolean doLogin(String user, String pwd) {
        // A blank user returns false with nothing started; otherwise it returns true at once and
        // the login outcome is not reported here.
        if (StrKit.isBlank(user)) return false;
        AccountInfo account = ClientApp.getInstance().getAccountInfo();
        // The stored account is replaced only when there is none or the user or password differs,
        // so repeating a login with the same credentials keeps the existing AccountInfo object and
        // its state.
        if (account == null || !user.equals(account.getUsername()) || !pwd.equals(account.getPassword())) {
            ClientApp.getInstance().setAccountInfo(new AccountInfo(user, pwd));
        }
        SDK51see.getInstance().start(this);
        return true;
    }

    /** 在云端注册账号 */
    public boolean doRegister(String user, String pwd) {
        GVAPService gvap = SDK51see.getGvapService();
        // Returns false only when there is no GVAP service; otherwise init, start, listener
        // registration and register run in that order.
        if (gvap == null) return false;
        gvap.init();
        gvap.start();
        gvap.addGvapEventListener(SDK51see.getInstance());
        gvap.register(new AccountInfo(user, pwd));
        return true;
    }

    /** 修改云端账号密码，旧密码须与已登录账号一致 */
    public boolean doChangePasswd(String user, String oldPwd, String newPwd) {
        AccountInfo account = loginedAccount();
        // The user and old password must match the logged-in account; a mismatch returns false
        // without contacting the service.
        if (account == null || !user.equals(account.getUsername()) || !oldPwd.equals(account.getPassword())) {
            return false;
        }
        SDK51see.getGvapService().updateUserInfo(account, newPwd);
        return true;
    }

    /** 设备联网（连接设备热点并设置 WiFi）后绑定到账号 */
    public boolean doAddDevice(final String user, final String pwd, final String dev, String wifi, String wifiPwd) {
        // The listener is captured now, so a later setOnResponseListener does not redirect this
        // install chain.
        final OnResponseListener listener = responseListener;
        new DeviceInstall(this, new OnResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                // When step3 succeeds, a new DeviceInstall runs step4 with dev, user and pwd and
                // reports to the captured listener.
                new DeviceInstall(WebApp.this, listener).step4(dev, user, pwd, 3);
            }

            @Override
            public void onError(String error) {
                // A step3 error goes straight to the listener and step4 is not run.
                if (listener != null) listener.onError(error);
            }
        }).step3(dev, wifi, wifiPwd, 3, 1);
        return true;
    }

    /** 设置设备告警开关和告警声音 */
    public boolean doDeviceWarn(String dev, int isWarn, int isSound) {
        // Needs a logged-in account; device(dev) supplies a bare Device when the number is
        // unknown.
        if (loginedAccount() == null) return false;
        SDK51see.getGvapService().updateDevInfo(device(dev), isWarn, isSound);
        return true;
    }

    /** 为已在局域网中的设备设置 WiFi */
    public boolean doDeviceWiFi(String dev, String wifi, String wifiPwd) {
        // Differs from doAddDevice only in the last step3 argument, 0 here and 1 there, and in
        // running no step4 afterwards.
        new DeviceInstall(this, responseListener).step3(dev, wifi, wifiPwd, 3, 0);
        return true;
    }

    /** 在云端解除设备绑定 */
    public boolean doDelDevice(String user, String pwd, String dev) {
        if (loginedAccount() == null) return false;
        // Only the presence of a logged-in account is checked; unbind uses the credentials passed
        // in, not the stored ones.
        SDK51see.getGvapService().unbind(new AccountInfo(user, pwd), device(dev));
        return true;
    }

    private AccountInfo loginedAccount() {
        AccountInfo account = ClientApp.getInstance().getAccountInfo();
        // Null when there is no account, it is not logged in, or there is no GVAP service, so a
        // caller that passes this check can use getGvapService directly.
        if (account == null || !account.isLogined() || SDK51see.getGvapService() == null) return null;
        return account;
    }

    /**
     * Looks the number up in the SDK device list; an unknown number gets a new Device whose local
     * info holds only the camera serial, so cloud calls can still address it.
     */
    private Device device(String devno) {
        Device device = SDK51see.getDeviceList().getDevice(devno);
        if (device == null) {
            device = new Device();
            DeviceLocalInfo lo = new DeviceLocalInfo();
            lo.setCamSerial(devno);
            device.setLocalInfo(lo);
        }
        return device;
    }
}
