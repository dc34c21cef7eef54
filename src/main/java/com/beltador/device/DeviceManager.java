/*
 * Keeps a process-wide cache of the logged-in member's devices, keyed by devno in insertion order,
 * and wraps the remote device endpoints. The getters fill the cache lazily through init, which
 * posts the member id to the device-list URL. With no listener and off the main thread, init runs
 * a SyncCall and feeds its result into the same handler; otherwise an AsyncCall fills the cache
 * later. insert, update and delete change the cache only after a reply with code 0, and clear
 * drops it so the next getter fetches again.
 */
package com.beltador.device;

import android.app.Activity;
import android.os.Looper;

import com.beltador.app.ClientApp;
import com.beltador.app.Constant;
import com.beltador.remote.AsyncCall;
import com.beltador.remote.Call;
import com.beltador.remote.OnResponseListener;
import com.beltador.remote.SyncCall;
import com.beltador.webapp.WebApp;
import com.sellara.intf.Device;
import com.sellara.intf.OnDeviceSetClickListener;

import io.dcloud.common.DHInterface.IWebview;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class DeviceManager implements OnDeviceSetClickListener {
	private static final long serialVersionUID = 6964137133521669269L;
	/**
	 * Null means not loaded yet; init creates it as a LinkedHashMap so values keep the server's
	 * order, and clear sets it back to null. Shared by every static method and every response
	 * callback.
	 */
	private static Map<String, JSONObject> devices = null;
	private static IWebview webView = null;

	@Override
	public void onDeviceSetClick(Activity context, Device device) {
		if(webView != null){
			// JSONObject.quote turns the devno into a JavaScript string literal with escaping, so
			// devno 123 yields setDevice("123"); nothing is sent without a registered web view,
			// but the activity is finished either way.
			webView.executeScript("setDevice("+JSONObject.quote(String.valueOf(device.getDevno()))+");");
		}
		context.finish();
	}
	
	/**
	 * On a miss this fetches; off the main thread the sync call fills the cache before returning,
	 * while on the main thread the request is async and the result here can be null.
	 */
	public static JSONObject getDevice(String devno){
		if(devices == null || devices.get(devno) == null){
			init(null, devno);
		}
		
		return devices.get(devno);
	}
	
	public static Collection<JSONObject> getDevices(){
		if(devices == null){
			init(null, null);
		}
		
		// Returns the live values view, so entries added by a pending async fetch show up in it
		// later.
		return devices.values();
	}
	
	private static void init(final OnResponseListener responseListener, final String devno){
		// The map is created before any request so callers reading devices right after init never
		// hit a null map.
		if(devices == null) devices = new LinkedHashMap<String, JSONObject>();
		
		JSONObject params = new JSONObject();
		try {
			// A loginer without an int "id" throws here, so no request is made and the error is
			// only printed.
			params.put("memId", ClientApp.getInstance().getLoginer().getInt("id"));
			
			OnResponseListener rl = new OnResponseListener() {
				@Override public void onResponse(JSONObject response) {
					try {
						if(response.getInt("code") == 0){
							if(response.getInt("code") == 0){
								JSONArray list = response.getJSONArray("data");
								JSONObject dev;
								
								for(int i=0;i<list.length();i++){
									dev = list.getJSONObject(i);
									// put replaces an entry with the same devno, so a refetch
									// refreshes entries instead of duplicating them.
									devices.put(dev.getString("devno"), dev);
								}
							}
							if(responseListener != null){
								if(devno != null){
									responseListener.onResponse(devices.get(devno));
								}
								else{
									try {
										JSONObject data = new JSONObject();
										// Rebuilds a JSONArray by parsing the collection's string
										// form, e.g. "[{...}, {...}]", and hands the listener
										// {"data":[...]}.
										data.put("data", new JSONArray(""+devices.values()));
										responseListener.onResponse(data);
									} catch (JSONException e) {
										e.printStackTrace();
									}
								}
							}
						}
						else{
							if(responseListener != null){
								responseListener.onError(response.getString("descript"));
							}
						}
					} catch (JSONException e) {
						if(responseListener != null){
							responseListener.onError(e.toString());
						}
						e.printStackTrace();
					}
				}
				@Override public void onError(String error) {
					if(responseListener != null){
						responseListener.onError(error);
					}
				}
			};
			
			// 同步取设备（无监听器）且不在主线程时，就地取回列表，返回前缓存已装好
			Call call = responseListener == null && Looper.myLooper() != Looper.getMainLooper()
					? new SyncCall(Constant.DEVICE_LIST_URL, params) : new AsyncCall(Constant.DEVICE_LIST_URL, rl, params);
			ClientApp.exec(call);
			// The handler runs here on the calling thread for a sync call; a null result leaves
			// the cache as it was, which is empty on a first load.
			if(call instanceof SyncCall && call.getResult() != null) rl.onResponse(call.getResult());
		} catch (JSONException e) {
			e.printStackTrace();
		} 
	}
	
	public static void isNotBind(JSONObject params, OnResponseListener responseListener){
		Call call = new AsyncCall(Constant.DEVICE_ISNOTBIND_URL, responseListener, params);
		ClientApp.exec(call);
	}
	
	public static void bind(JSONObject params, OnResponseListener responseListener){
		Call call = new AsyncCall(Constant.DEVICE_BIND_URL, responseListener, params);
		ClientApp.exec(call);
	}
	
	public static void delete(final JSONObject params, final OnResponseListener responseListener){
		ClientApp app = ClientApp.getInstance();
		WebApp webapp = (WebApp) app.getWebRoot();
		boolean success = false;
		try {
			// The remote deletion through the web app comes first; a missing devno or login field
			// leaves success false, so the listener gets an error and the delete URL is never
			// called.
			success = webapp.doDelDevice(
					app.getLoginer().getString("loginer"),
					app.getLoginer().getString("password"), 
					params.getString("devno"));
		} catch (JSONException e1) {
			e1.printStackTrace();
		}
		
		if(!success){
			if(responseListener != null) responseListener.onError("删除远程设备失败！");
		} else{
			OnResponseListener rl = new OnResponseListener() {
				
				@Override
				public void onResponse(JSONObject response) {
					try {
						if(response.getInt("code") == 0){
							if(devices != null){
								devices.remove(params.getString("devno"));
								
								// also drop the devices controlled by the removed one
								List<String> rfs = new ArrayList<String>();
								for(JSONObject obj : devices.values()){
									if(params.getString("devno").equals(obj.getString("control"))){
										rfs.add(obj.getString("devno"));
									}
								}
								for(String devno : rfs){
									devices.remove(devno);
								}
							}
						}
					} catch (JSONException e) {
						e.printStackTrace();
					}
					
					// The listener receives the response whatever its code, after any cache
					// change.
					if(responseListener != null) responseListener.onResponse(response);
				}
				
				@Override
				public void onError(String error) {
					if(responseListener != null) responseListener.onError(error);
				}
			};
			
			Call call = new AsyncCall(Constant.DEVICE_DELETE_URL, rl, params);
			ClientApp.exec(call);
		}
	}
	
	/**
	 * Copies every key of params, devno included, onto the cached object; an uncached devno leaves
	 * the cache untouched. responseListener must not be null.
	 */
	public static void update(final JSONObject params, final OnResponseListener responseListener){
		OnResponseListener rl = new OnResponseListener() {
			
			@Override
			public void onResponse(JSONObject response) {
				try {
					if(response.getInt("code") == 0){
						if(devices != null){
							JSONObject dev = devices.get(params.getString("devno"));
							
							if(dev != null){
								Iterator<String> it = params.keys();
								while(it.hasNext()){
									String key = it.next();
									dev.put(key, params.get(key));
								}
							}
						}
					}
				} catch (JSONException e) {
					e.printStackTrace();
				}
				
				responseListener.onResponse(response);
			}
			
			@Override
			public void onError(String error) {
				responseListener.onError(error);
			}
		};
		
		Call call = new AsyncCall(Constant.DEVICE_UPDATE_URL, rl, params);
		ClientApp.exec(call);
	}

	public static void insert(JSONObject params, final OnResponseListener responseListener){
		OnResponseListener rl = new OnResponseListener() {
			
			@Override
			public void onResponse(JSONObject response) {
				try {
					if(response.getInt("code") == 0){
						// A missing "data" object or devno throws and is caught below with the
						// response printed; the device is cached only if the cache is already
						// loaded.
						JSONObject dev = response.getJSONObject("data");
						if(devices != null){
							devices.put(dev.getString("devno"), dev);
						}
					}
				}catch (Exception e) {
					System.out.println(response);
					e.printStackTrace();
				}
				
				responseListener.onResponse(response);
			}
			
			@Override
			public void onError(String error) {
				responseListener.onError(error);
			}
		};
		
		Call call = new AsyncCall(Constant.DEVICE_INSERT_URL, rl, params);
		ClientApp.exec(call);
	}
	
	public static JSONObject getDevice(String devno,
			OnResponseListener responseListener) {
		// The listener is answered at once from the cache, or through init on a miss; the return
		// value is null while that fetch is pending.
		if(devices == null || devices.get(devno) == null){
			init(responseListener, devno);
		}
		else {
			responseListener.onResponse(devices.get(devno));
		}
		
		return devices.get(devno);
	}
	
	public static Collection<JSONObject> getDevices(OnResponseListener responseListener){
		if(devices == null){
			init(responseListener, null);
		}
		else{
			JSONObject data;
			try {
				data = new JSONObject();
				// Same {"data":[...]} shape as init builds, so both paths give listeners one
				// format.
				data.put("data", new JSONArray(""+devices.values()));
				responseListener.onResponse(data);
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
		
		return devices.values();
	}

	public static void setJSListener(OnResponseListener responseListener) {
	}

	public static void setWebView(IWebview webview) {
		webView = webview;
	}
	public static void clear() {
		if(devices != null){
			devices.clear();
			devices = null;
		}
	}
	
	
	/**
	 * Forwards the check response and errors to the listener unchanged.
	 */
	public static void getCheck(JSONObject params,
			final OnResponseListener responseListener) {
		
		OnResponseListener rl = new OnResponseListener() {
			
			@Override
			public void onResponse(JSONObject response) {
				
				responseListener.onResponse(response);
			}
			
			@Override
			public void onError(String error) {
				
				responseListener.onError(error);
			}
		};
		
		Call call = new AsyncCall(Constant.DEVICE_CHECK_URL, rl, params);
		ClientApp.exec(call);
		
	}
	
	
}
