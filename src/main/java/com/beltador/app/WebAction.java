/*
 * Routes string commands from a web page to the shared WebApp: each command name picks a WebApp
 * method, and its arguments are read from a JSON parameter string. setWebApp must be called before
 * execute, because both overloads use the static reference.
 */
package com.beltador.app;

import android.util.Log;

import com.beltador.remote.OnResponseListener;
import com.beltador.webapp.WebApp;

import io.dcloud.common.util.JSONUtil;

import org.json.JSONObject;

public class WebAction {
	private static WebApp webApp;
	public static void setWebApp(WebApp wapp){
		webApp=wapp;
	}
	
	/**
	 * The listener is installed before dispatch so the WebApp call can report through it. This
	 * line is outside the try, so a null webApp throws here instead of returning false.
	 */
	public static boolean execute(String cmd,String params,OnResponseListener onResponseListener){
		webApp.setOnResponseListener(onResponseListener);
		return execute(cmd,params);
	}
	
	public static boolean execute(String cmd,String params){
		
		JSONObject jsonObj;
		boolean result=true;
		try{
			Log.i("execute","cmd:"+cmd);
			jsonObj=JSONUtil.createJSONObject(params);
			// A null cmd passes this check but matches no branch, so it also yields false.
			if (jsonObj!=null&&!"".equals(cmd)){
				Log.i("execute","jsonObj is begin");
				// A missing JSON key makes getString or getInt throw, and the catch turns that
				// into false.
				if ("LOGIN".equals(cmd)){
					result=webApp.doLogin(jsonObj.getString("userName"),jsonObj.getString("password"));
				}else if ("REGIST".equals(cmd)){
					result=webApp.doRegister(jsonObj.getString("userName"),jsonObj.getString("password"));
				}else if ("CHANGEUSERPWD".equals(cmd)){
					result=webApp.doChangePasswd(jsonObj.getString("userName"),jsonObj.getString("oldpassword"),jsonObj.getString("password"));
				}else if ("ADDDEV".equals(cmd)){
					result=webApp.doAddDevice(jsonObj.getString("userName"),jsonObj.getString("password"),jsonObj.getString("devId"),jsonObj.getString("wifi"),jsonObj.getString("wifiPwd"));
				}else if ("CHANGEDEVNAME".equals(cmd)){
					// 无操作，返回成功
				}else if ("BIND".equals(cmd)){
					// 无操作，返回成功
				}else if ("DEVWARN".equals(cmd)){
					result=webApp.doDeviceWarn(jsonObj.getString("devId"),jsonObj.getInt("isWarn"),jsonObj.getInt("isSound"));
				}else if ("DEVWIFI".equals(cmd)){
					result=webApp.doDeviceWiFi(jsonObj.getString("devId"),jsonObj.getString("wifi"),jsonObj.getString("wifiPwd"));
				}else if ("DEVWARNINFO".equals(cmd)){
					// 无操作，返回成功
				}else if ("DELDEV".equals(cmd)){
					result=webApp.doDelDevice(jsonObj.getString("userName"),jsonObj.getString("password"),jsonObj.getString("devId"));
				}else{
					Log.i("execute","cmd not exists!");
					result = false;
				}
				
			}else{
				Log.i("execute","params is null!");
				result=false;
			}	
		}catch(Exception e){
			Log.i("execute","has exception!");
			e.printStackTrace();
			result=false;
		}
		
		// True means the command was recognised and its WebApp call returned true. The three no-op
		// commands return true without doing anything.
		return result;
	}
}
