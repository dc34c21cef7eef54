package com.sellara.see51.listener;

/** Stand-in for the camera SDK's listener for writing a camera's RF accessory list. */
public interface OnSetRFInfoListener {
    void onSetRFInfoFailed();

    void onSetRFInfoSuccess();
}
