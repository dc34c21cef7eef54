/*
 * Keeps a started background service running: bind stores the application context and starts the
 * service, onStartCommand asks the system to recreate it after it is killed, and onDestroy starts
 * it again. The static context is shared by bind and the service instance, and whichever runs
 * first supplies it.
 */
package com.beltador.app;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.os.Binder;
import android.os.IBinder;
import android.util.Log;

/**
 * 后台服务
 */
public class AppService extends Service {

	private static final String TAG = "AppService";
	/**
	 * Holds an application context, never an activity, so keeping it in a static field does not
	 * hold a screen in memory.
	 */
	private static Context context;
	
	private BroadcastReceiver mBR;

	public static void bind(Context ctx){
		context = ctx.getApplicationContext();
		Intent intent = new Intent(ctx, AppService.class);
		ctx.startService(intent);
		System.out.println("=====================bind()");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		System.out.println("=====================context::"+context);
		// Covers starts that did not go through bind, such as a recreation by the system, so
		// onDestroy has a context.
		if (context==null){
			context=getApplicationContext();
		}
	}
	@SuppressLint("NewApi")
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.d(TAG, "onStartCommand() executed");
		// START_STICKY makes the system recreate the service after killing it and call this again
		// with a null intent, which is not read here.
		return START_STICKY;
	}
	@Override
	public void onDestroy() {
		// 服务被销毁时重新启动
		Intent sintent = new Intent(context, AppService.class);
		startService(sintent);
	}

	@Override
	public IBinder onBind(Intent intent) {
		System.out.println("=====================onBind()");
		return null;
	}


	private static ServiceConnection connection = new ServiceConnection() {
		@Override
		public void onServiceDisconnected(ComponentName name) {
		}
		@Override
		public void onServiceConnected(ComponentName name, IBinder service) {
			SDKBinder binder = (SDKBinder) service;
			binder.refresh();
		}
	};
	public class SDKBinder extends Binder {
		public void refresh() {
			System.out.println("=====================refresh()");
		}
	}
}
