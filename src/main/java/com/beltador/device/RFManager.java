/*
 * Reads and writes the RF sub-device list of one device over a remote interaction stream and
 * reports results to an OnResponseListener. start opens the stream on a shared five-thread pool,
 * waits about 31 s for a connection and asks for RF info; the get-info callback parses the reply
 * into currPack and sets isStart. getStatus, set and add first wait on isStart through
 * checkTimeout, then edit currPack, and sendPack pushes it and waits for the set-info callback to
 * set finished. Set results and timeouts go through a main-looper Handler; other errors fire on
 * pool threads, and each report closes the stream.
 */
package com.beltador.device;

import android.content.Context;
import android.os.Handler;
import android.os.Message;

import com.beltador.app.ClientApp;
import com.beltador.plugin.ActionDefine;
import com.beltador.remote.OnResponseListener;
import com.beltador.util.StrKit;
import com.beltador.util.Util;
import com.sellara.see51.listener.OnGetRFInfoListener;
import com.sellara.see51.listener.OnSetRFInfoListener;
import com.sellara.see51.media.RemoteInteractionStreamer;
import com.sellara.see51.protocal.RFPackage;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class RFManager {
	/**
	 * Shared by all instances; set, add and getStatus tasks block while waiting, so at most five
	 * waits run at once and the rest queue.
	 */
	private static ExecutorService pool = Executors.newFixedThreadPool(5);
	
	private static final int MSG_SET_FAILED = 1;
	private static final int MSG_SET_SUCCESS	= 2;
	private static final int MSG_SET_TIMEOUT = 3;
	
	private Context context;
	private OnResponseListener listener;
	private String devno;
	private RemoteInteractionStreamer mediaStream;
	private RFPackage currPack;
	/**
	 * Cleared by sendPack before sending and set by either set-info callback; polled from a pool
	 * thread, hence volatile.
	 */
	private volatile boolean finished = false;
	/**
	 * Set on get-info success or failure and never reset, so a failed read still releases waiting
	 * callers, with currPack left null if nothing was read.
	 */
	private volatile boolean isStart = false;
	
	private OnGetRFInfoListener mOnGetRFInfoListener = new OnGetRFInfoListener() {
		
		@Override
		public void onGetRFInfoFailed() {
			isStart = true;
			System.out.println("==========================onGetRFInfoFailed::");
		}
		
		@Override
		public void onGetRFInfoSuccess(byte[] devbuf) {
			// Detaching the listener stops later info replies from replacing currPack after edits
			// begin.
			mediaStream.setOnGetRFInfoListener(null);
			
			String parsestr = byteToString(devbuf);
			currPack = new RFPackage(parsestr);
			isStart = true;
			System.out.println("==========================onGetRFInfoSuccess::"+parsestr);
		}
	};
	
	private OnSetRFInfoListener mOnSetRFInfoListener = new OnSetRFInfoListener() {

		@Override
		public void onSetRFInfoFailed() {
			finished = true;
			mHandler.sendEmptyMessage(MSG_SET_FAILED);
		}
		@Override
		public void onSetRFInfoSuccess() {
			finished = true;
			mHandler.sendEmptyMessage(MSG_SET_SUCCESS);
		}
	};
	
	/**
	 * Bound to the main looper so set outcomes reach the listener on the main thread; success
	 * reports currPack's RF device list.
	 */
	private Handler mHandler = new Handler(ClientApp.getInstance().getMainLooper()) {

		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MSG_SET_SUCCESS) {
				onSuccess(currPack.getRFDevList());
			} else if (msg.what == MSG_SET_FAILED) {
				onError("设置失败");
			} else if(msg.what == MSG_SET_TIMEOUT) {
				onError("设置超时");
			}
		}

	};

	public RFManager(Context context, String devno, OnResponseListener listener){
		this.context = context;
		this.devno = devno;
		this.listener = listener;
	}
	
	public void start(){
		pool.execute(new Runnable() {
			
			@Override
			public void run() {
				int timeout;
				
				// Closes any stream from an earlier start before opening a new one.
				close();
				
				mediaStream = SDK51see.createRemoteInteractionStreamer(devno);
				
				if(mediaStream != null){
					mediaStream.setDevId(devno);
					mediaStream.open();
					
					timeout = 0;
					while(!mediaStream.isbConnected()){
						// timeout is tested before it increments, so values 0 to 30 pass and the
						// error fires on the 32nd check, after 31 one-second sleeps.
						if(timeout++>30){
							onError("远程连接超时");
							return;
						}
						Util.sleep(1000);
					}
					
					mediaStream.setOnSetRFInfoListener(mOnSetRFInfoListener);
					mediaStream.setOnGetRFInfoListener(mOnGetRFInfoListener);
					// The answer arrives through mOnGetRFInfoListener, which sets isStart.
					mediaStream.getRFDeviceInfo();
				}
				else{
					onError("无效的设备编号");
				}
			}
		});
	}
	
	public void close(){
		if(mediaStream != null){
			mediaStream.close();
		}
	}
	
	public void getStatus(){
		pool.execute(new Runnable() {
			
			@Override
			public void run() {
				if(!checkTimeout()){
					if(currPack != null){
						try {
							// The list's string form is parsed back so the response's "data" is a
							// JSONArray.
							onSuccess(new JSONArray(""+currPack.getRFDevList()));
						} catch (JSONException e) {
							e.printStackTrace();
						}
					}
					else{
						onError("获取设备状态失败");
					}
				}
			}
		});
	}
	
	public void set(String rfid, String status){
		set(rfid, null, status);
	}
	
	public void set(final String rfid, final String name, final String status){
		pool.execute(new Runnable() {
			
			@Override
			public void run() {
				if(!checkTimeout()){
					// With no list read from the device, a fresh package holding only this id is
					// sent.
					if(currPack == null){
						currPack = new RFPackage();
						currPack.addId(rfid);
					}
					
					if(StrKit.notBlank(name)){
						currPack.setValue(rfid, "name", name);
					}
					currPack.setValue(rfid, "status", status);
					
					sendPack(currPack, rfid);
				}
			}
		});
	}
	
	public void set(final String[] rfids, final String[] status){
		pool.execute(new Runnable() {
			
			@Override
			public void run() {
				if(!checkTimeout()){
					if(currPack == null){
						onError("还没有安装任何RF设备");
					}
					else{
						// Ids and statuses must pair up one to one, e.g. two ids with two
						// statuses.
						if(rfids == null || rfids.length == 0 || status == null || rfids.length != status.length){
							onError("参数错误");
							return;
						}
						
						for(int i=0;i<rfids.length;i++){
							currPack.setValue(rfids[i], "status", status[i]);
						}
						sendPack(currPack, rfids);
					}
				}
			}
		});
	}
	
	public void add(final String rfid, final String name) {
		pool.execute(new Runnable() {
			
			@Override
			public void run() {
				if(!checkTimeout()){
					if (currPack ==  null) {
						currPack = new RFPackage();
					}
					currPack.addId(rfid);
					
					if(name == null || "".equals(name)){
						// default name (and status) derived from the device type prefix
						String strType = rfid.substring(0, 2);
						if (strType.equals("01")) {
							currPack.setValue(rfid, "name", "controller");
						}else if (strType.equals("02")) {
							currPack.setValue(rfid, "name", "door");
						}else if(strType.equals("03")) {
							currPack.setValue(rfid, "name", "pir");
						}else if (strType.equals("04")) {
							currPack.setValue(rfid, "name", "smoking");
						}else if (strType.equals("10")) {
							currPack.setValue(rfid, "name", "smart socket");
						}else if (strType.equals("21")) {
							currPack.setValue(rfid, "name", "alarmer");
						}else if (strType.equals("22")) {
							currPack.setValue(rfid, "name", "bell");
						}else if (strType.equals("23")) {
							currPack.setValue(rfid, "name", "out_io");
						}else if (strType.equals("a0")) {
							currPack.setValue(rfid, "name", "curtain");
						}else if (strType.equals("a1")) {
							currPack.setValue(rfid, "name", "Anti-theft lock");
						}else if (strType.equals("11")) {
							currPack.setValue(rfid, "name", "Switch1");
							currPack.setValue(rfid, "status", "01");
						}else if (strType.equals("12")) {
							currPack.setValue(rfid, "name", "Switch2");
							currPack.setValue(rfid, "status", "03");
						}else if (strType.equals("13")) {
							currPack.setValue(rfid, "name", "Switch3");
							currPack.setValue(rfid, "status", "07");
						}else if (strType.equals("a2")) {
							currPack.setValue(rfid, "name", "Light");
						}
					}
					else{
						currPack.setValue(rfid, "name", name);
					}
					
					sendPack(currPack, rfid);
				}
			}
		});
	}
	
	/**
	 * Blocks the calling pool thread up to about 31 s; on timeout it posts MSG_SET_TIMEOUT and
	 * returns true so the caller skips its work.
	 */
	private boolean checkTimeout() {
		int timeout = 0;
		while(isStart == false){
			if(timeout++>30){
				mHandler.sendEmptyMessage(MSG_SET_TIMEOUT);
				return true;
			}
			Util.sleep(1000);
		}
		return false;
	}
	
	private void sendPack(final RFPackage pack, final String rfid){
		// Runs as its own pool task, so the calling task ends; the wait uses the same 31-check
		// limit as checkTimeout.
		pool.execute(new Runnable() {
			
			@Override
			public void run() {
				int timeout = 0;
				finished = false;
				mediaStream.sendRFDevInfo(currPack, rfid);
				
				while(!finished){
					if(timeout++>30){
						mHandler.sendEmptyMessage(MSG_SET_TIMEOUT);
						break;
					}
					Util.sleep(1000);
				}
			}
		});
	}
	
	private void sendPack(final RFPackage pack, final String[] rfids){
		pool.execute(new Runnable() {
			
			@Override
			public void run() {
				int timeout = 0;
				finished = false;
				for(String rfid : rfids){
					mediaStream.sendRFDevInfo(currPack, rfid);
					// One send per id, 200 ms apart; the single finished flag means the first
					// callback from any id ends the wait.
					Util.sleep(200);
				}
				
				while(!finished){
					if(timeout++>30){
						mHandler.sendEmptyMessage(MSG_SET_TIMEOUT);
						break;
					}
					Util.sleep(1000);
				}
			}
		});
	}
	
	/**
	 * Stops at the first zero byte, e.g. {'a','b',0,'c'} gives "ab", decoding with the platform
	 * default charset.
	 */
	protected String byteToString(byte[] src) {
		int len = 0;
		for(;len<src.length;len++){
			if(src[len] == 0) break;
		}
		return new String(src, 0, len);
	}
	
	/**
	 * 获取到相关数据后的回调处理
	 * @param msg
	 */
	private void onSuccess(Object msg){
		System.out.println("==========================onSuccess::"+msg);
		// The payload goes under "data" of ActionDefine.successResult(), and the stream is closed
		// after every report.
		JSONObject json = ActionDefine.successResult();
		try {
			json.put("data", msg);
			if(listener != null) listener.onResponse(json);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		close();
	}
	/**
	 * 获取数据错误时的回调处理
	 * @param error
	 */
	private void onError(String error){
		System.out.println("==========================onError::"+error);
		// Also closes the stream, so a new session needs another start.
		if(listener != null) listener.onError(error);
		close();
	}
}
