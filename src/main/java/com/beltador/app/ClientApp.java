/*
 * Application object holding process-wide state: a singleton reference, the remote call executor,
 * a default SharedPreferences store with typed get and set helpers, the logged-in user as JSON,
 * and the current web activity and response listener. onCreate must run first, because getInstance
 * and exec read static fields it assigns. It also restores the saved login JSON stored under
 * Constant.KEY_LOGINER. onSuccess and onError forward results to whichever listener was set last.
 */
package com.beltador.app;

import android.app.Activity;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import com.beltador.device.DeviceManager;
import com.beltador.remote.Call;
import com.beltador.remote.CallExecutor;
import com.beltador.remote.OnResponseListener;
import com.beltador.util.StrKit;
import com.beltador.webapp.WebApp;
import com.sellara.see51.service.AppData;

import org.json.JSONException;
import org.json.JSONObject;

public class ClientApp extends AppData {
	private static CallExecutor executor; // 执行器

	private static ClientApp clientApp; // 应用自身
	
	private SharedPreferences preferences; // 配置
	
	public String IMAGE_PATH; // 图片暂存路径
	public String VIDEO_PATH; // 视频暂存路径

	private JSONObject loginer = null; // 登录者
	
	private OnResponseListener responseListener; // 响应监听器
	
	private Activity webRoot;
	
	@Override
	public void onCreate() {
		super.onCreate();
		// Until this runs, getInstance returns null and exec fails on a null executor.
		clientApp = this;
		executor = new CallExecutor(this);	
		preferences = PreferenceManager.getDefaultSharedPreferences(this); // 配置
		IMAGE_PATH = getWokringPath() + "image"; // 图片暂存路径
		VIDEO_PATH = getWokringPath() + "video"; // 视频暂存路径
		//获取已保存的登录者信息
		if (StrKit.notBlank(getStr(Constant.KEY_LOGINER))){
			try {
				loginer = new JSONObject(getStr(Constant.KEY_LOGINER));
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}
	
	public static ClientApp getInstance(){
		return clientApp;
	}
	
	/** 执行远端调用 */
	public static void exec(Call call){
		executor.execute(call);
	}
	
	/** 存储数据 */
	public void set(String key, boolean value){
		SharedPreferences.Editor editor = preferences.edit();
		editor.putBoolean(key, value);
		editor.commit();
	}
	
	/** 存储数据 */
	public void set(String key, String value){
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString(key, value);
		editor.commit();
	}
	
	/** 保存数据 */
	public void set(String key, int value){
		SharedPreferences.Editor editor = preferences.edit();
		editor.putInt(key, value);
		editor.commit();
	}
	
	/** 取出数据 */
	public String getStr(String key){
		// Returns null for a missing key, which the blank check in onCreate relies on.
		return preferences.getString(key, null);
	}
	
	/** 取出数据 */
	public boolean getBool(String key){
		return preferences.getBoolean(key, false);
	}
	
	/** 取出数据 */
	public int getInt(String key){
		// Returns -1 for a missing key, so a stored -1 looks the same as no value.
		return preferences.getInt(key, -1);
	}

	public JSONObject getLoginer() {
		return loginer;
	}


	/**
	 * Changes only the in-memory login and does not write it to preferences. When a web root is
	 * set, it is cast to WebApp and logged in with the JSON's loginer and password fields. A
	 * missing key or a failed cast is caught and printed after the field has already been
	 * replaced.
	 */
	public void setLoginer(JSONObject loginer) {
		this.loginer = loginer;
		try{
			DeviceManager.getDevice("");
			if (webRoot!=null)
				((WebApp)webRoot).doLogin(loginer.getString("loginer"), loginer.getString("password"));
		}catch (Exception e){
			e.printStackTrace();
		}
	}

	public Activity getWebRoot() {
		return webRoot;
	}


	public void setWebRoot(Activity webRoot) {
		this.webRoot = webRoot;
	}

	public OnResponseListener getResponseListener() {
		return this.responseListener;
	}

	public void setResponseListener(OnResponseListener responseListener){
		this.responseListener = responseListener;
	}

	/**
	 * With no listener set, the message is dropped.
	 */
	public void onSuccess(JSONObject msg){
		if (responseListener!=null)
			responseListener.onResponse(msg);
	}

	public void onError(String error){
		if (responseListener!=null)
			responseListener.onError(error);
	}

	@Override
	public void onTerminate() {
		super.onTerminate();
	}
	
}
