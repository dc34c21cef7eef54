/*
 * A test list screen whose seven rows each trigger one hard-coded action: one of the four
 * DeviceInstall steps, opening PlayerActivity for a fixed device number, or trying to join a
 * device's Wi-Fi. Row titles come from acts, and a click is dispatched by row position alone, so
 * the order of acts must match the index branches in onListItemClick. Results and errors are only
 * printed to standard output.
 */
package com.beltador.webapp;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.beltador.device.DeviceInstall;
import com.beltador.device.DeviceManager;
import com.beltador.device.Wifi;
import com.beltador.remote.OnResponseListener;
import com.sellara.intf.Device;
import com.sellara.see51.ui.PlayerActivity;

import java.util.Random;

import org.json.JSONObject;

public class ActivityEntry extends ListActivity {
	private Wifi wifi;
	ActivityInfo []acts = {
			new ActivityInfo("第一步", SDK_Runtime.class),
			new ActivityInfo("第二步", WebApp.class),
			new ActivityInfo("第三步", WebPage.class),
			new ActivityInfo("第四步", null),
			new ActivityInfo("打开设备", null),
			new ActivityInfo("getNetwork", null),
			new ActivityInfo("connect dev", null),
			
	};

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setListAdapter(new MyListViewAdapter());
		getListView().setTextFilterEnabled(true);
		// Created once here and reused by every click on the Wi-Fi row.
		wifi = new Wifi(this);
	}

	@Override
	protected void onListItemClick(ListView l, View v, int position, long id) {
		super.onListItemClick(l, v, position, id);
		// Forwards only the position to the overload below, which chooses the action.
		onListItemClick(position);
	}

	void onListItemClick(int index){
		// One listener is shared by every branch, and it only prints the response or the error.
		OnResponseListener responseListener = new OnResponseListener(){

			@Override
			public void onResponse(JSONObject response) {
				
				System.out.println("++++++++++++++++++++++++++"+response);
				
			} 

			@Override
			public void onError(String error) {
				System.out.println("++++++++++++++++++++++++++"+error);
			}
			
		};
		if(index == 0){
			DeviceInstall di = new DeviceInstall(this,responseListener);
			di.step1();
			
		}else if(index == 1){
			// Each click builds a fresh DeviceInstall and passes fixed arguments for that step.
			new DeviceInstall(this,responseListener).step2("c84408000030", 3);
		}else if(index == 2){
			new DeviceInstall(this,responseListener).step3("c84408000030","TH","31415926",3,1);
		}else if(index == 3){
			new DeviceInstall(this,responseListener).step4("c84408000030","test888","888888",3);
		}else if(index == 4){
			// Builds the device record by hand rather than calling DeviceManager.getDevice, so the
			// player opens without a lookup.
			JSONObject dev = new JSONObject();
			try {
				dev.put("devno", "c84408000030");
				dev.put("version", "c84408000030");
				dev.put("name", "测试");
			} catch (Exception e) {
				e.printStackTrace();
			}
			Intent intent = new Intent(this,PlayerActivity.class);
			// As in AppUtil.showDevice, the device is set statically before the activity is
			// started.
			PlayerActivity.setDevice(new Device(dev));
			intent.putExtra("deviceSetListener", new DeviceManager());
			startActivity(intent);
			
		}else if(index == 5){
			JSONObject dev = new JSONObject();
			try {
				dev.put("devno", "c85261001081");
				dev.put("version", "c85261001081");
				dev.put("name", "测试");
			} catch (Exception e) {
				e.printStackTrace();
			}
			Intent intent = new Intent(this,PlayerActivity.class);
			PlayerActivity.setDevice(new Device(dev));
			intent.putExtra("deviceSetListener", new DeviceManager());
			startActivity(intent);
				
		}else if(index == 6){
			// 最多尝试连接三次
			for(int i=0;i<3;i++){
				// Each round connects and then checks with the argument 30; the loop stops at the
				// first success, and if all rounds fail nothing is reported beyond the printed
				// result.
				wifi.connect("c84408000030", "12345678");
				boolean connected =  wifi.checkConnected("c84408000030", 30);
				System.out.println("==============checkConnected(c84408000030)::"+connected);
				if(connected){
					break;
				}
			}
			
		}

		
	}
	
	 /**
	  * Packs eight random nibbles into an int, highest first: the nibble for i is shifted left by
	  * 4*i, so nibbles 1 to 8 give 0x12345678. The bits never overlap, so += acts as OR, and a top
	  * nibble of 8 or more makes the result negative.
	  */
	 private static int randomColor() {
	        int count = 8;
	        int ret = 0;
	        // 逐位拼出 8 个随机的十六进制位
	        for (int i = count - 1; i >= 0; i--) {
	            ret += new Random().nextInt(16) << i * 4;
	        }
	        return ret;
	    }

	    /**
	     * 传入的 i 的值 必须在(0~15之间)
	     * 
	     * @param i
	     * @return
	     */
	    private static String getHexChar(int i) {
	        // Maps 0-9 to their digit and 10-15 to lowercase a-f; any other value, such as -1 or
	        // 16, falls through to "f".
	        if (i >= 0 && i < 10) {
	            return i + "";
	        } else if (i == 10) {
	            return "a";
	        } else if (i == 11) {
	            return "b";
	        } else if (i == 12) {
	            return "c";
	        } else if (i == 13) {
	            return "d";
	        } else if (i == 14) {
	            return "e";
	        } else if (i == 15) {
	            return "f";
	        }
	        return "f";
	    }

	class ActivityInfo{
		String title;
		Class<? extends Activity > cls;
		/**
		 * cls is taken as a raw Class and assigned unchecked to the bounded field; null is
		 * accepted, as the later rows in acts show.
		 */
		ActivityInfo(String title,Class cls){
			this.title = title;
			this.cls = cls;
		}
	}

	class MyListViewAdapter extends BaseAdapter {

		@Override
		public int getCount() {
			return acts.length;
		}

		@Override
		public Object getItem(int position) {
			return acts[position];
		}

		@Override
		public long getItemId(int position) {
			return position;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			// convertView is not reused, so each call builds a new centred TextView 100 pixels
			// high.
			TextView tv = new TextView(parent.getContext());
			tv.setHeight(100);
			tv.setGravity( Gravity.CENTER );
			tv.setText(acts[position].title);
			return tv;
		}

	}

}
