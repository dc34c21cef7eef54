/*
 * Stand-in for the camera SDK's NVR SD card records screen: shows what it is for,
 * for the device named by the extra "id".
 */
package com.sellara.see51.ui;

import android.app.Activity;
import android.os.Bundle;
import android.widget.TextView;

public class SDRecordNVRActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TextView view = new TextView(this);
        view.setText("The NVR SD card records of device " + getIntent().getStringExtra("id"));
        setContentView(view);
    }
}
