/* Stand-in for the camera SDK's listener for writing a camera's RF accessory list. */
package com.sellara.see51.listener;

public interface OnSetRFInfoListener {
    void onSetRFInfoFailed();

    void onSetRFInfoSuccess();
}
