/*
 * Defines the server endpoint URLs and the preference keys shared across the app. Every endpoint
 * is the base URL with a path appended. The base comes from the system property pangu.url, with a
 * built-in default. It is read once, when the interface is first initialized, so changing the
 * property later has no effect on any of these values.
 */
package com.beltador.app;

/**
 * 常量
 */

public interface Constant {

	/**************************** 服务器地址引用常量 ****************************/
	String PANGU_SERVER_URL = System.getProperty("pangu.url", "http://203.0.113.1/pangu/");
	/**
	 * Plain concatenation adds no separator, so the base must end with a slash: a base ending in
	 * /pangu/ gives /pangu/token, but one ending in /pangu gives /pangutoken.
	 */
	String TOKEN_URL = PANGU_SERVER_URL + "token";
	String LOGIN_URL = PANGU_SERVER_URL + "login";
	String REGISTER_URL = PANGU_SERVER_URL + "register";
	String QUESTION_URL = PANGU_SERVER_URL + "question";
	String FORGET_URL = PANGU_SERVER_URL + "forget";
	String CHGPWD_URL = PANGU_SERVER_URL + "chgpwd";
	String SMS_SEND_URL = PANGU_SERVER_URL + "vsms";
	String SMS_LIST_URL = PANGU_SERVER_URL + "sms/list";
	String SMS_READ_URL = PANGU_SERVER_URL + "sms/read";
	String UPDATE_URL = PANGU_SERVER_URL + "update";
	String UPDATE_AVATAR_URL = PANGU_SERVER_URL + "updateAvatar";
	/**
	 * Endpoints from here on sit under the device/ segment below the base.
	 */
	String DEVICE_GET_URL = PANGU_SERVER_URL + "device/getDevice";
	String DEVICE_INSERT_URL = PANGU_SERVER_URL + "device/insert";
	String DEVICE_DELETE_URL = PANGU_SERVER_URL + "device/delete";
	String DEVICE_UPDATE_URL = PANGU_SERVER_URL + "device/update";
	String DEVICE_ISNOTBIND_URL = PANGU_SERVER_URL + "device/isNotBind";
	String DEVICE_LIST_URL = PANGU_SERVER_URL + "device/list";
	String DEVICE_BIND_URL = PANGU_SERVER_URL + "device/bind";
	String DEVICE_CHECK_URL = PANGU_SERVER_URL + "device/check";
	/**
	 * Model and group endpoints come in matching sets of upload, get, insert, update and delete
	 * suffixes.
	 */
	String DEVICE_UPLOAD_MODEL_URL = PANGU_SERVER_URL + "device/uploadModel";
	String DEVICE_GET_MODEL_URL = PANGU_SERVER_URL + "device/getModel";
	String DEVICE_INSERT_MODEL_URL = PANGU_SERVER_URL + "device/insertMemModel";
	String DEVICE_UPDATE_MODEL_URL = PANGU_SERVER_URL + "device/updateMemModel";
	String DEVICE_DELETE_MODEL_URL = PANGU_SERVER_URL + "device/deleteMemModel";
	String DEVICE_UPLOAD_GROUP_URL = PANGU_SERVER_URL + "device/uploadGroup";
	String DEVICE_GET_GROUP_URL = PANGU_SERVER_URL + "device/getGroup";
	String DEVICE_INSERT_GROUP_URL = PANGU_SERVER_URL + "device/insertMemGroup";
	String DEVICE_UPDATE_GROUP_URL = PANGU_SERVER_URL + "device/updateMemGroup";
	String DEVICE_DELETE_GROUP_URL = PANGU_SERVER_URL + "device/deleteMemGroup";
	String DEVICE_GET_MLIST_URL = PANGU_SERVER_URL + "device/modelList";
	String DEVICE_GET_GLIST_URL = PANGU_SERVER_URL + "device/groupList";
	String DEVICE_GET_GDLIST_URL = PANGU_SERVER_URL + "device/groupDevList";
	String DEVICE_GET_MDLIST_URL = PANGU_SERVER_URL + "device/modelDevList";
	/**
	 * Uses the same updateAvatar suffix as UPDATE_AVATAR_URL, but under device/, so the two are
	 * different URLs.
	 */
	String DEVICE_AVATAR_URL = PANGU_SERVER_URL + "device/updateAvatar";
	String DEVICE_INSERT_MLIST_URL = PANGU_SERVER_URL + "device/insertModelList";
	String DEVICE_DELETE_MLIST_URL = PANGU_SERVER_URL + "device/deleteModelList";
	String DEVICE_INSERT_GLIST_URL = PANGU_SERVER_URL + "device/insertGroupList";
	String DEVICE_DELETE_GLIST_URL = PANGU_SERVER_URL + "device/deleteGroupList";


	/**************************** 键值常量 ****************************/
	/** 登录者键值 */
	String KEY_LOGINER = "Loginer";
	/** 是否自动登录 */
	String KEY_AUTO_LOGIN = "AutoLogin";
}
