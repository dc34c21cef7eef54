/*
 * Static helpers for the app: a seconds timestamp, switching an activity window between fullscreen
 * and normal, reading the phone's device id, and opening a device in PlayerActivity. showDevice
 * asks DeviceManager for the device record asynchronously. It then builds a Device, hands it to
 * PlayerActivity through a static setter and starts that activity before reporting back to the
 * caller's listener. The nested Token class fetches an access token from the token URL when it is
 * constructed, signing the request with an MD5 of the login name and the device id from getPin.
 */
package com.beltador.util;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.telephony.TelephonyManager;
import android.view.WindowManager;

import com.beltador.app.ClientApp;
import com.beltador.app.Constant;
import com.beltador.device.DeviceManager;
import com.beltador.remote.Call;
import com.beltador.remote.OnResponseListener;
import com.beltador.remote.SyncCall;
import com.sellara.intf.Device;
import com.sellara.see51.ui.PlayerActivity;

import io.dcloud.common.DHInterface.IWebview;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * APP工具类
 */
public class AppUtil {
    private static Token token;

    /**
     * 获取当前令牌
     * @return
     */
    public static String getToken() {
         if (token != null && !token.expired()) {
             token.getToken();
         }
        // 当前固定返回该值
        return "123123";
    }

    /**
     * 获取当前时间戳
     * @return
     */
    public static String getTimeStamp() {
        // Whole seconds since the epoch as a decimal string; integer division drops the
        // milliseconds, so 12999 ms gives "12".
        return String.valueOf(System.currentTimeMillis() / 1000);
    }

    /**
     * 设置全屏
     * @param activity
     * @param isfull
     */
    public static void setScreenFull(Activity activity, boolean isfull) {
        if (isfull) {
            WindowManager.LayoutParams params = activity.getWindow().getAttributes();
            // The change takes effect when the params are written back by setAttributes on the
            // next line.
            params.flags |= WindowManager.LayoutParams.FLAG_FULLSCREEN;
            activity.getWindow().setAttributes(params);
            activity.getWindow().addFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        } else {
            WindowManager.LayoutParams params = activity.getWindow().getAttributes();
            // Clears only the fullscreen bit so other window flags survive; the next lines also
            // drop FLAG_LAYOUT_NO_LIMITS.
            params.flags &= ~WindowManager.LayoutParams.FLAG_FULLSCREEN;
            activity.getWindow().setAttributes(params);
            activity.getWindow().clearFlags(WindowManager.LayoutParams.FLAG_LAYOUT_NO_LIMITS);
        }
    }

    /**
     * 显示一个指定设备，先异步获取设备信息再显示
     * @param devno 设备编号
     * @param responseListener 完成回调
     */
    public static void showDevice(final IWebview pWebview, final String devno, final String url, final OnResponseListener responseListener) {
        OnResponseListener rl = new OnResponseListener() {
            @Override
            public void onResponse(JSONObject response) {
                System.out.println("=======================showDevice::"+response);
                Intent intent = new Intent(pWebview.getContext(), PlayerActivity.class);
                try {
                    // An exception from building the Device or starting the activity reports the
                    // device number as invalid and skips onResponse.
                    Device device = new Device(response);
                    // Only a non-blank url replaces the one in the device record.
                    if(StrKit.notBlank(url)){
                        device.setUrl(url);
                    }
                   
                    // The device is handed over statically, not through the intent, so it is set
                    // before startActivity.
                    PlayerActivity.setDevice(device);
                    intent.putExtra("deviceSetListener", new DeviceManager());
                    pWebview.getContext().startActivity(intent);
                    DeviceManager.setWebView(pWebview);
                    
                } catch (Exception e) {
                    responseListener.onError("无效的设备编号："+devno);
                    return;
                }

                responseListener.onResponse(response);
            }
            
            @Override
            public void onError(String error) {
                responseListener.onError(error);
            }
        };
        DeviceManager.getDevice(devno, rl);
    }

    /**
     * 获取手机设备标识，用来作为一个令牌的密钥生成因子
     * @return 设备标识
     */
    public static String getPin() {
    	  TelephonyManager tm = (TelephonyManager) ClientApp.getInstance().getWebRoot()
                  .getSystemService(Context.TELEPHONY_SERVICE);
          String pin = tm.getDeviceId();
          return pin;
    }

    private static class Token {

        // 令牌过期时间(毫秒)
        private long expires = 1800000;
        // 令牌生成时间
        private long createTime = System.currentTimeMillis();
        // 令牌值
        private String token = getRemoteToken();

        /**
         * Field initializers run in declaration order before this body, so createTime is stamped
         * before getRemoteToken's request, and that request's duration counts toward the 1800000
         * ms (30 minute) lifetime.
         */
        public Token() {}

        /**
         * 从远程服务器获取令牌
         * @return 令牌
         */
        private String getRemoteToken() {
            // Stays null when there is no logged-in user, the reply is missing, its code is other
            // than 0, or JSON parsing fails.
            String accessToken = null;
            JSONObject params = new JSONObject();
            try {
                if(ClientApp.getInstance().getLoginer() == null) return null;
            	String loginer = ClientApp.getInstance().getLoginer().getString("loginer");
                String pin = AppUtil.getPin();
                // This exact string, for example "loginer=a&pin=b", is what the MD5 code signs.
                String code = "loginer=" + loginer + "&pin=" + pin;
                params.put("loginer", loginer);
                params.put("pin", pin);
                params.put("code", MD5Util.MD5Encode(code, "UTF-8"));
                Call call = new SyncCall(Constant.TOKEN_URL, params);
                // getResult is read right after exec, so the reply must be in place once exec
                // returns.
                ClientApp.exec(call);
                JSONObject token = call.getResult();
                if (null != token && token.getInt("code") == 0) {
                    accessToken = token.getJSONObject("data").getString("token");
                }
            } catch (JSONException e) {
                e.printStackTrace();
            }
            return accessToken;
        }

        /**
         * 判断令牌是否过期
         * @return true,过期；false,未过期
         */
        public boolean expired() {
            // The comparison is strict, so exactly 1800000 ms after creation the token is still
            // valid.
            return System.currentTimeMillis() - createTime > expires;
        }

        /**
         * 获取令牌值
         * @return 字符串
         */
        public String getToken() {
            return token;
        }
    }
}
