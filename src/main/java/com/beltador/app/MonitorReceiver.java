/*
 * Starts AppService through AppService.bind for every broadcast delivered here, whatever its
 * action.
 */
package com.beltador.app;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

public class MonitorReceiver extends BroadcastReceiver {

	@Override
	public void onReceive(Context context, Intent intent) {
		System.out.println("==================================MonitorReceiver.onReceive()");
		AppService.bind(context);
	}

	
}
