/*
 * A launcher activity on the DCloud runtime. When the menu key is pressed, it registers an
 * onActivityResult listener on the current web app, then starts the camera to capture an image
 * into a fixed file path with request code 110.
 */
package com.beltador.webapp;

import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.KeyEvent;

import io.dcloud.PandoraEntry;
import io.dcloud.common.DHInterface.IApp;
import io.dcloud.common.DHInterface.ISysEventListener;
import io.dcloud.feature.internal.sdk.SDK;

import java.io.File;

public class SDK_Runtime extends PandoraEntry {

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// The base class handles the key first, and its result is returned unchanged.
		boolean result = super.onKeyDown(keyCode, event);
		if (keyCode == KeyEvent.KEYCODE_MENU) {

			IApp app = SDK.obtainCurrentApp();
			// Each menu press registers another listener, and it returns false for every event.
			app.registerSysEventListener(new ISysEventListener(){

				@Override
				public boolean onExecute(SysEventType pEventType, Object pArgs) {
					Object[] args = (Object[])pArgs;
					int resultCode = (Integer)args[0];
					int requestCode = (Integer)args[1];
					if(pEventType == SysEventType.onActivityResult){
						return false;
					}
					return false;
				}}, ISysEventListener.SysEventType.onActivityResult);
			
			

			    Intent intent = new  Intent( MediaStore.ACTION_IMAGE_CAPTURE );
			    File file = new File( "/sdcard/t/1.png" );
			    Uri uri=Uri.fromFile(file);
			    intent.putExtra(MediaStore.EXTRA_OUTPUT, uri);
			    this.startActivityForResult( intent, 110 );

		}

		return result;
	}
}
