/*
 * Stand-in for the camera SDK's callback raised when the live view's device-settings button is
 * clicked.
 */
package com.sellara.intf;

import java.io.Serializable;

import android.app.Activity;

public interface OnDeviceSetClickListener extends Serializable {
    void onDeviceSetClick(Activity context, Device device);
}
