/*
 * Maps action-name strings sent from the web layer to integer codes, and builds the JSON result
 * objects sent back to it. The static initializer fills a private name-to-code map once, when the
 * class loads. tag looks a name up, and H5Plugin switches on the code it returns. Every code
 * constant has exactly one name in the map, and no two names share a code, so each code identifies
 * one action. successResult and errorResult build the {code, ...} shape that callers either extend
 * with a data field or send as an error.
 */
package com.beltador.plugin;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class ActionDefine {

    /**
     * Only the static block writes this map and only tag reads it. Keys are exact, case-sensitive
     * action names, so "Login" does not match "login".
     */
    private static Map<String, Integer> actions = new HashMap<String, Integer>();

    /**
     * Codes are grouped by feature area: screen and paths below 10, account 10 to 19, devices 20
     * to 29, sms in the 30s, install steps in the 40s, groups and models 60 to 77, RF in the 80s,
     * web at 100 and the app listener at 200. The values are used only as switch labels, so only
     * their uniqueness matters.
     */
    public static final int NA_SCREEN_FULL = 1;
    public static final int NA_BACK = 2;
    public static final int NA_SHOW_DEVICE = 3;
    public static final int NA_IMAGE_PATH = 4;
    public static final int NA_VIDEO_PATH = 5;
    public static final int NA_GET_PIN = 6;

    public static final int NA_LOGIN = 10;
    public static final int NA_REGISTER = 11;
    public static final int NA_FORGET = 12;
    public static final int NA_CHGPWD = 13;
    public static final int NA_UPDATE = 14;
    public static final int NA_UPDATE_AVATAR = 15;
    public static final int NA_GET_LOGINER = 16;
    public static final int NA_QUESTION = 17;
    public static final int NA_LOGOUT = 18;
    public static final int NA_SMS_SEND = 19;

    public static final int NA_DEVICE_LIST = 20;
    public static final int NA_DEVICE_INSERT = 21;
    public static final int NA_DEVICE_UPDATE = 22;
    public static final int NA_DEVICE_BIND = 24;
    public static final int NA_DEVICE_ISNOTBIND = 25;
    /**
     * Declared out of numeric order; 23 is still unique and is reached through "deviceDelete".
     */
    public static final int NA_DEVICE_DELETE = 23;
    public static final int NA_DEVICE_GET = 26;
    public static final int NA_DEVICE_STATUS = 28;
    public static final int NA_DEVICE_CHECK = 29;

    public static final int NA_SMS_LIST = 30;
    public static final int NA_SMS_READ = 31;

    public static final int NA_INSTALL_STEP1 = 40;
    public static final int NA_INSTALL_STEP2 = 41;
    public static final int NA_INSTALL_STEP3 = 42;
    public static final int NA_INSTALL_STEP4 = 43;

    public static final int NA_DEVICE_AVATAR = 27;
    public static final int NA_INSERT_GROUP = 60;
    public static final int NA_INSERT_GLIST = 61;
    public static final int NA_INSERT_MODEL = 62;
    public static final int NA_INSERT_MLIST = 63;
    public static final int NA_UPDATE_GROUP = 64;
    public static final int NA_UPDATE_MODEL = 65;
    public static final int NA_DELETE_GROUP = 66;
    public static final int NA_DELETE_GLIST = 67;
    public static final int NA_DELETE_MODEL = 68;
    public static final int NA_DELETE_MLIST = 69;
    public static final int NA_GET_GROUP = 70;
    public static final int NA_GET_GLIST = 71;
    public static final int NA_GET_GDLIST = 72;
    public static final int NA_GET_MODEL = 73;
    public static final int NA_GET_MLIST = 74;
    public static final int NA_GET_MDLIST = 75;
    public static final int NA_UPLOAD_GROUP = 76;
    public static final int NA_UPLOAD_MODEL = 77;


    public static final int NA_WEB_ACTION = 100;

    public static final int NA_RF_ADD = 80;
    public static final int NA_RF_SET = 81;
    public static final int NA_RF_SETS = 82;
    public static final int NA_RF_STATUS = 83;

    public static final int NA_APP_LISTENER = 200;

    static {

        // Several names differ from their constant names: "groupList" gives NA_GET_GLIST (71) and
        // "step1" gives NA_INSTALL_STEP1 (40). The JavaScript side must send these exact strings.
        actions.put("setScreenFull", NA_SCREEN_FULL);
        actions.put("showDevice", NA_SHOW_DEVICE);
        actions.put("back", NA_BACK);
        actions.put("getImagePath", NA_IMAGE_PATH);
        actions.put("getVideoPath", NA_VIDEO_PATH);
        actions.put("getPin", NA_GET_PIN);

        actions.put("login", NA_LOGIN);
        actions.put("register", NA_REGISTER);
        actions.put("forget", NA_FORGET);
        actions.put("chgpwd", NA_CHGPWD);
        actions.put("update", NA_UPDATE);
        actions.put("updateAvatar", NA_UPDATE_AVATAR);
        actions.put("getLoginer", NA_GET_LOGINER);
        actions.put("logout", NA_LOGOUT);
        actions.put("smsSend", NA_SMS_SEND);

        actions.put("deviceList", NA_DEVICE_LIST);
        actions.put("deviceInsert", NA_DEVICE_INSERT);
        actions.put("deviceUpdate", NA_DEVICE_UPDATE);
        actions.put("deviceBind", NA_DEVICE_BIND);
        actions.put("deviceIsNotBind", NA_DEVICE_ISNOTBIND);
        actions.put("deviceDelete", NA_DEVICE_DELETE);
        actions.put("deviceGet", NA_DEVICE_GET);
        actions.put("deviceStatus", NA_DEVICE_STATUS);
        actions.put("deviceCheck", NA_DEVICE_CHECK);

        actions.put("smsList", NA_SMS_LIST);
        actions.put("smsRead", NA_SMS_READ);

        actions.put("step1", NA_INSTALL_STEP1);
        actions.put("step2", NA_INSTALL_STEP2);
        actions.put("step3", NA_INSTALL_STEP3);
        actions.put("step4", NA_INSTALL_STEP4);

        actions.put("question", NA_QUESTION);
        actions.put("deviceAvatar", NA_DEVICE_AVATAR);
        actions.put("insertMemGroup", NA_INSERT_GROUP);
        actions.put("insertGroupList", NA_INSERT_GLIST);
        actions.put("insertMemModel", NA_INSERT_MODEL);
        actions.put("insertModelList", NA_INSERT_MLIST);
        actions.put("updateMemGroup", NA_UPDATE_GROUP);
        actions.put("updateMemModel", NA_UPDATE_MODEL);
        actions.put("deleteMemGroup", NA_DELETE_GROUP);
        actions.put("deleteGroupList", NA_DELETE_GLIST);
        actions.put("deleteMemModel", NA_DELETE_MODEL);
        actions.put("deleteModelList", NA_DELETE_MLIST);
        actions.put("getGroup", NA_GET_GROUP);
        actions.put("groupList", NA_GET_GLIST);
        actions.put("groupDevList", NA_GET_GDLIST);
        actions.put("getModel", NA_GET_MODEL);
        actions.put("modelList", NA_GET_MLIST);
        actions.put("modelDevList", NA_GET_MDLIST);
        actions.put("uploadGroup", NA_UPLOAD_GROUP);
        actions.put("uploadModel", NA_UPLOAD_MODEL);
        actions.put("webAction", NA_WEB_ACTION);

        actions.put("rfAdd", NA_RF_ADD);
        actions.put("rfSet", NA_RF_SET);
        actions.put("rfSets", NA_RF_SETS);
        actions.put("rfStatus", NA_RF_STATUS);

        actions.put("setAppListener", NA_APP_LISTENER);
    }

    /**
     * Returns the mapped code, or -1 for an unknown name. No constant is -1, so H5Plugin's switch
     * falls to its default branch and the caller gets a plain success result. A null action also
     * gives -1, because HashMap accepts a null key and none is stored. Example: tag("rfSet") gives
     * 81, tag("rfset") gives -1.
     */
    public static int tag(String action) {
        return actions.get(action) == null ? -1 : actions.get(action);
    }
    
    /**
     * Builds {"code": code, "error": error}. The plugin uses code -1, with a message holding the
     * raw argument array, when the parameters fail to parse as JSON.
     */
    public static JSONObject errorResult(int code, String error) {
        JSONObject result = new JSONObject();
        try {
            result.put("code", code);
            result.put("error", error);
        } catch (JSONException e) {
            e.printStackTrace();
        }
        
        return result;
    }

    /**
     * Code 0 means success, the same value the login, register and forget listeners check for in
     * server responses. execute starts from this object and adds a data field for actions that
     * answer synchronously.
     */
    public static JSONObject successResult() {
        JSONObject result = new JSONObject();
        try {
            result.put("code", 0);
        } catch (JSONException e) {
        }
        return result;
    }
}
