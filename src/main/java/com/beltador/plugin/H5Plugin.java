/*
 * Exposes native actions to pages in the DCloud HTML5 runtime as a StandardFeature. doAction
 * (asynchronous) and doActionSync unpack a JSON array from JavaScript into a callback id, an
 * action name and a params object. Both pass these to execute, which turns the name into a code
 * with ActionDefine.tag and dispatches on it. Answers reach JavaScript in two ways: through the
 * JSONObject that execute returns (starting as {"code":0}, sometimes with data), which only
 * doActionSync passes back, and through JSUtil.execCallback on the callback id, fired by
 * OnResponseListener implementations when server, device or RF work finishes. Login state and file
 * paths live in the shared ClientApp singleton, which the login, logout and status branches read
 * and write.
 */
package com.beltador.plugin;

import android.content.Context;
import android.os.Bundle;

import com.beltador.app.AppService;
import com.beltador.app.ClientApp;
import com.beltador.app.Constant;
import com.beltador.app.WebAction;
import com.beltador.device.DeviceInstall;
import com.beltador.device.DeviceManager;
import com.beltador.device.RFManager;
import com.beltador.remote.AsyncCall;
import com.beltador.remote.Call;
import com.beltador.remote.CallExecutor;
import com.beltador.remote.OnResponseListener;
import com.beltador.util.AppUtil;
import com.beltador.util.StrKit;

import io.dcloud.common.DHInterface.IWebview;
import io.dcloud.common.DHInterface.StandardFeature;
import io.dcloud.common.util.JSUtil;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class H5Plugin extends StandardFeature {

    /**
     * Taken from the ClientApp singleton when the plugin object is created. It holds the cached
     * "Loginer" string, the current loginer object and the media paths.
     */
    private ClientApp app = ClientApp.getInstance();

    /**
     * Left empty: every action builds what it needs at call time from the IWebview it receives.
     */
    @Override
    public void onStart(Context pContext, Bundle pSavedInstanceState, String[] pRuntimeArgs) {

    }

    /**
     * Wraps the URL, listener and params in an AsyncCall and hands it to ClientApp.exec. The
     * listener, not this method, receives the server reply.
     */
    private void service(String url, final OnResponseListener responseListener, JSONObject params) {
        Call call = new AsyncCall(url, responseListener, params);
        ClientApp.exec(call);
    }

    /**
     * Returns the result object for synchronous callers. Branches that read params need a non-null
     * params with the named keys; a missing key or wrong type throws JSONException, which both
     * callers catch and turn into a code -1 error.
     */
    private JSONObject execute(final IWebview pWebview, String action,
                               final JSONObject params, final String callBackID) throws JSONException {

        System.out.println("=================================action::" + action);
        JSONObject result = ActionDefine.successResult();
        // Shared by most branches. It sends a server or device response to JavaScript unchanged as
        // success, and an error string as failure, without checking the response's code field.
        OnResponseListener responseListener = new OnResponseListener() {

            @Override
            public void onResponse(JSONObject response) {
                JSUtil.execCallback(pWebview, callBackID, response, JSUtil.OK, false);
            }

            @Override
            public void onError(String error) {
                JSUtil.execCallback(pWebview, callBackID, error, JSUtil.ERROR, false);
            }
        };

        // An unknown action gives -1 from tag, reaches default, and returns {"code":0} unchanged.
        switch (ActionDefine.tag(action)) {
            case ActionDefine.NA_SCREEN_FULL:
                AppUtil.setScreenFull(pWebview.getActivity(), params.getBoolean("isfull"));
                break;
            case ActionDefine.NA_BACK:
                pWebview.getActivity().finish();
                break;
            case ActionDefine.NA_SHOW_DEVICE:
                // Reads url first, then devno; if either key is absent, showDevice is never
                // called.
                String url = params.getString("url");
                AppUtil.showDevice(pWebview, params.getString("devno"), url, responseListener);
                break;
            case ActionDefine.NA_IMAGE_PATH:
                result.put("data", app.IMAGE_PATH);
                break;
            case ActionDefine.NA_VIDEO_PATH:
                result.put("data", app.VIDEO_PATH);
                break;
            case ActionDefine.NA_GET_PIN:
                result.put("data", AppUtil.getPin());
                break;
            case ActionDefine.NA_LOGIN:
                // 获取缓存的登陆者
                String loginer = app.getStr("Loginer");
                // Offline login. If a cached loginer exists and both the loginer name and the
                // password in params equal the cached ones, the user is logged in without the
                // server. Example: cached {"loginer":"a","password":"p"} with params loginer "a"
                // and password "p" succeeds locally; password "q" falls through to the server
                // request.
                if (StrKit.notBlank(loginer)) {
                    JSONObject json = new JSONObject(loginer);
                    System.out.println("===========================local loginer::" + json.optString("loginer"));
                    String pwd = params.getString("password");
                    if (params.getString("loginer").equals(json.getString("loginer")) &&
                            pwd.equals(json.getString("password"))) {
                        json.put("password", params.getString("password"));
                        // The cached object becomes result data, so a synchronous call gets the
                        // same object that the callback sends below.
                        result.put("data", json);
                        app.setLoginer(json);
                        AppService.bind(ClientApp.getInstance().getWebRoot());
                        JSUtil.execCallback(pWebview, callBackID, result, JSUtil.OK, false);
                        // Leaves the switch, so no server request is made after a local match.
                        break;
                    }
                    // 其他账号或已在服务器修改的密码：交由服务器验证
                }
                // On code 0, caches the server's data together with the typed password under
                // "Loginer", so the next login with the same credentials can pass the local check.
                // It clears DeviceManager, as logout does, before setting the new loginer and
                // binding AppService. A nonzero code sends the server's "descript" text as the
                // error. A response missing code, data or descript reports the exception text
                // instead.
                OnResponseListener loginListener = new OnResponseListener() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getInt("code") == 0) {
                                JSONObject json = response.getJSONObject("data");
                                json.put("password", params.getString("password"));
                                app.set("Loginer", json.toString());
                                DeviceManager.clear();
                                app.setLoginer(json);
                                AppService.bind(ClientApp.getInstance().getWebRoot());
                                JSUtil.execCallback(pWebview, callBackID, response, JSUtil.OK, false);
                            } else {
                                JSUtil.execCallback(pWebview, callBackID, response.getString("descript"), JSUtil.ERROR, false);
                            }
                        } catch (JSONException e) {
                            JSUtil.execCallback(pWebview, callBackID, e.toString(), JSUtil.ERROR, false);
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onError(String error) {
                        JSUtil.execCallback(pWebview, callBackID, error, JSUtil.ERROR, false);
                    }
                };
                service(Constant.LOGIN_URL, loginListener, params);
                break;
            case ActionDefine.NA_REGISTER:
                // Sets the loginer and binds AppService like login does, but does not write the
                // "Loginer" cache or clear DeviceManager. A later login on this device therefore
                // goes to the server first.
                OnResponseListener registerListener = new OnResponseListener() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getInt("code") == 0) {
                                JSONObject json = response.getJSONObject("data");
                                app.setLoginer(json);
                                AppService.bind(ClientApp.getInstance().getWebRoot());
                                JSUtil.execCallback(pWebview, callBackID, response, JSUtil.OK, false);
                            } else {
                                JSUtil.execCallback(pWebview, callBackID, response.getString("descript"), JSUtil.ERROR, false);
                            }
                        } catch (JSONException e) {
                            JSUtil.execCallback(pWebview, callBackID, e.toString(), JSUtil.ERROR, false);
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onError(String error) {
                        JSUtil.execCallback(pWebview, callBackID, error, JSUtil.ERROR, false);
                    }
                };
                service(Constant.REGISTER_URL, registerListener, params);
                break;
            case ActionDefine.NA_FORGET:
                // Same handling as register: on success the returned data becomes the current
                // loginer without being cached.
                final OnResponseListener forgetListener = new OnResponseListener() {

                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            if (response.getInt("code") == 0) {
                                JSONObject json = response.getJSONObject("data");
                                app.setLoginer(json);
                                AppService.bind(ClientApp.getInstance().getWebRoot());
                                JSUtil.execCallback(pWebview, callBackID, response, JSUtil.OK, false);
                            } else {
                                JSUtil.execCallback(pWebview, callBackID, response.getString("descript"), JSUtil.ERROR, false);
                            }
                        } catch (JSONException e) {
                            JSUtil.execCallback(pWebview, callBackID, e.toString(), JSUtil.ERROR, false);
                            e.printStackTrace();
                        }

                    }

                    @Override
                    public void onError(String error) {
                        JSUtil.execCallback(pWebview, callBackID, error, JSUtil.ERROR, false);
                    }

                };
                service(Constant.FORGET_URL, forgetListener, params);
                break;
            case ActionDefine.NA_UPDATE:
                // Plain forwarding: the raw server response, whatever its code, goes to JavaScript
                // as success.
                service(Constant.UPDATE_URL, responseListener, params);
                break;
            case ActionDefine.NA_CHGPWD:
                service(Constant.CHGPWD_URL, responseListener, params);
                break;
            case ActionDefine.NA_UPDATE_AVATAR:
                // Goes through CallExecutor.upload, tied to the page's activity, instead of
                // ClientApp.exec.
                Call call = new AsyncCall(Constant.UPDATE_AVATAR_URL, responseListener, params);
                new CallExecutor(pWebview.getActivity()).upload(call);
                break;
            case ActionDefine.NA_QUESTION:
                service(Constant.QUESTION_URL, responseListener, params);
                break;
            case ActionDefine.NA_LOGOUT:
                // Blanking the cached string makes StrKit.notBlank fail on the next login, which
                // forces server verification. This answers only through the returned {"code":0};
                // no callback fires.
                app.set("Loginer", "");
                app.setLoginer(null);
                DeviceManager.clear();
                break;
            case ActionDefine.NA_SMS_SEND:
                service(Constant.SMS_SEND_URL, responseListener, params);
                break;
            case ActionDefine.NA_GET_LOGINER:
                // Returns whatever ClientApp currently holds, which logout sets to null.
                result.put("data", app.getLoginer());
                break;

            case ActionDefine.NA_DEVICE_LIST:
                DeviceManager.getDevices(responseListener);
                break;

            case ActionDefine.NA_DEVICE_INSERT:
                DeviceManager.insert(params, responseListener);
                break;

            case ActionDefine.NA_DEVICE_UPDATE:
                DeviceManager.update(params, responseListener);
                break;

            case ActionDefine.NA_DEVICE_DELETE:
                DeviceManager.delete(params, responseListener);
                break;

            case ActionDefine.NA_DEVICE_BIND:
                DeviceManager.bind(params, responseListener);
                break;

            case ActionDefine.NA_DEVICE_ISNOTBIND:
                DeviceManager.isNotBind(params, responseListener);
                break;

            case ActionDefine.NA_DEVICE_GET:
                DeviceManager.getDevice(params.getString("devno"), responseListener);
                break;
            case ActionDefine.NA_DEVICE_AVATAR:
                Call callDev = new AsyncCall(Constant.DEVICE_AVATAR_URL, responseListener, params);
                new CallExecutor(pWebview.getActivity()).upload(callDev);
                break;
            case ActionDefine.NA_INSERT_GROUP:
                // This case and the group/model cases after it differ only in the URL; each passes
                // params to the server and relays the reply unchanged.
                service(Constant.DEVICE_INSERT_GROUP_URL, responseListener, params);
                break;
            case ActionDefine.NA_INSERT_GLIST:
                service(Constant.DEVICE_INSERT_GLIST_URL, responseListener, params);
                break;
            case ActionDefine.NA_INSERT_MODEL:
                service(Constant.DEVICE_INSERT_MODEL_URL, responseListener, params);
                break;
            case ActionDefine.NA_INSERT_MLIST:
                service(Constant.DEVICE_INSERT_MLIST_URL, responseListener, params);
                break;
            case ActionDefine.NA_UPDATE_GROUP:
                service(Constant.DEVICE_UPDATE_GROUP_URL, responseListener, params);
                break;
            case ActionDefine.NA_UPDATE_MODEL:
                service(Constant.DEVICE_UPDATE_MODEL_URL, responseListener, params);
                break;

            case ActionDefine.NA_DELETE_GROUP:
                service(Constant.DEVICE_DELETE_GROUP_URL, responseListener, params);
                break;
            case ActionDefine.NA_DELETE_GLIST:
                service(Constant.DEVICE_DELETE_GLIST_URL, responseListener, params);
                break;
            case ActionDefine.NA_DELETE_MODEL:
                service(Constant.DEVICE_DELETE_MODEL_URL, responseListener, params);
                break;
            case ActionDefine.NA_DELETE_MLIST:
                service(Constant.DEVICE_DELETE_MLIST_URL, responseListener, params);
                break;
            case ActionDefine.NA_GET_GROUP:
                service(Constant.DEVICE_GET_GROUP_URL, responseListener, params);
                break;
            case ActionDefine.NA_GET_GLIST:
                service(Constant.DEVICE_GET_GLIST_URL, responseListener, params);
                break;
            case ActionDefine.NA_GET_GDLIST:
                service(Constant.DEVICE_GET_GDLIST_URL, responseListener, params);
                break;
            case ActionDefine.NA_GET_MODEL:
                service(Constant.DEVICE_GET_MODEL_URL, responseListener, params);
                break;
            case ActionDefine.NA_GET_MLIST:
                service(Constant.DEVICE_GET_MLIST_URL, responseListener, params);
                break;
            case ActionDefine.NA_GET_MDLIST:
                service(Constant.DEVICE_GET_MDLIST_URL, responseListener, params);
                break;
            case ActionDefine.NA_UPLOAD_GROUP:
                service(Constant.DEVICE_UPLOAD_GROUP_URL, responseListener, params);
                break;
            case ActionDefine.NA_UPLOAD_MODEL:
                service(Constant.DEVICE_UPLOAD_MODEL_URL, responseListener, params);
                break;
            case ActionDefine.NA_DEVICE_STATUS:
                // Needs a logged-in user, because the credentials come from the current loginer.
                // devno may list several devices separated by commas, e.g. "A1,B2" becomes
                // ["A1","B2"].
                DeviceInstall di = new DeviceInstall(pWebview.getActivity(), responseListener);
                JSONObject user = ClientApp.getInstance().getLoginer();
                di.getStatus(params.getString("devno").split(","), user.getString("loginer"),
                        user.getString("password"), responseListener);

                break;

            case ActionDefine.NA_DEVICE_CHECK:
                DeviceManager.getCheck(params, responseListener);
                break;

            case ActionDefine.NA_SMS_LIST:
                service(Constant.SMS_LIST_URL, responseListener, params);
                break;
            case ActionDefine.NA_SMS_READ:
                service(Constant.SMS_READ_URL, responseListener, params);
                break;


            case ActionDefine.NA_INSTALL_STEP1:
                // Each install step builds a new DeviceInstall, so the page must send devno,
                // credentials and retry count again on every step call.
                new DeviceInstall(pWebview.getActivity(), responseListener).step1();

                break;

            case ActionDefine.NA_INSTALL_STEP2:
                new DeviceInstall(pWebview.getActivity(), responseListener).step2(params.getString("devno"), params.getInt("retry"));

                break;

            case ActionDefine.NA_INSTALL_STEP3:
                new DeviceInstall(pWebview.getActivity(), responseListener).step3(params.getString("devno"), params.getString("ssid"),
                        params.getString("password"), params.getInt("retry"), params.getInt("type"));

                break;

            case ActionDefine.NA_INSTALL_STEP4:
                new DeviceInstall(pWebview.getActivity(), responseListener).step4(params.getString("devno"), params.getString("loginer"),
                        params.getString("password"), params.getInt("retry"));

                break;
            case ActionDefine.NA_WEB_ACTION:
                System.out.println("===========================NA_WEB_ACTON: " + params.getString("cmd"));
                // WebAction receives the command name plus the whole params object as a JSON
                // string. If it returns false, the page gets a fixed failure message through
                // onError; otherwise WebAction answers through the listener.
                if (!WebAction.execute(params.getString("cmd"), params.toString(), responseListener)) {
                    if (responseListener != null) {
                        responseListener.onError("接口调用失败");
                    }
                }
                break;
            case ActionDefine.NA_RF_ADD:
                // Every RF branch calls start() on a new RFManager for the given devno before
                // issuing its operation.
                RFManager rfm = new RFManager(pWebview.getActivity(),
                        params.getString("devno"), responseListener);
                rfm.start();
                rfm.add(params.getString("rfid"), params.getString("name"));
                break;
            case ActionDefine.NA_RF_SET: {
                RFManager rfm1 = new RFManager(pWebview.getActivity(),
                        params.getString("devno"), responseListener);
                rfm1.start();
                rfm1.set(params.getString("rfid"), params.getString("name"), params.getString("status"));
            }
            break;
            case ActionDefine.NA_RF_SETS: {
                RFManager rfm2 = new RFManager(pWebview.getActivity(),
                        params.getString("devno"), responseListener);
                rfm2.start();
                // rfids and status default to empty arrays when their keys are absent. Each is a
                // comma list, e.g. "1,2" becomes ["1","2"], passed to set as two arrays.
                String[] rfids = {};
                if (params.has("rfids")) {
                    rfids = params.getString("rfids").split(",");
                }
                String[] status = {};
                if (params.has("status")) {
                    status = params.getString("status").split(",");
                }
                rfm2.set(rfids, status);
            }
            break;
            case ActionDefine.NA_RF_STATUS:
                RFManager rfm3 = new RFManager(pWebview.getActivity(),
                        params.getString("devno"), responseListener);
                rfm3.start();
                rfm3.getStatus();
                break;
            case ActionDefine.NA_APP_LISTENER:
                // Stores this call's listener on the ClientApp singleton; anything ClientApp later
                // sends through it reaches this call's callback id.
                ClientApp.getInstance().setResponseListener(responseListener);
                break;
            default:
                break;
        }

        return result;
    }

    /**
     * Expects [callbackId, actionName, paramsJsonString]. optString gives "" for a missing slot,
     * and params stay null when the third slot is absent. The value execute returns is discarded,
     * so async calls hear back only through execCallback. Example:
     * ["cb1","login","{\"loginer\":\"a\"}"] lacks password, getString throws, and cb1 receives a
     * code -1 error.
     */
    public void doAction(final IWebview pWebview, JSONArray array) {

        final String callBackID = array.optString(0);
        System.out.println("=================================action::" + array.optString(1));
        String action = array.optString(1);
        JSONObject params = null;
        try {
            if (array.length() > 2) {
                params = new JSONObject(array.optString(2));
            }

            execute(pWebview, action, params, callBackID);
        } catch (JSONException e) {
            e.printStackTrace();
            // The whole argument array is echoed into the message so the page can see what failed
            // to parse.
            JSONObject result = ActionDefine.errorResult(-1, "error json parameter: " + array);
            JSUtil.execCallback(pWebview, callBackID, result, JSUtil.ERROR, false);
        }
    }


    /**
     * Expects [actionName, paramsJsonString], with no callback id, and returns the result object
     * converted by JSUtil.wrapJsVar. Actions that answer only through a listener return {"code":0}
     * at once. A parse failure returns a code -1 error object instead of throwing.
     */
    public String doActionSync(IWebview pWebview, JSONArray array) {
        String action = array.optString(0);
        JSONObject params = null;
        System.out.println("=================================sync action::" + action);
        JSONObject result;
        try {
            if (array.length() > 1) {
                params = new JSONObject(array.optString(1));
            }

            result = execute(pWebview, action, params, null);

        } catch (JSONException e) {
            result = ActionDefine.errorResult(-1, "error json parameter: " + array);
        }

        return JSUtil.wrapJsVar(result);
    }
}
