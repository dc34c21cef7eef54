/* Stand-in for the camera SDK's listener for reading a camera's RF accessory list. */
package com.sellara.see51.listener;

public interface OnGetRFInfoListener {
    void onGetRFInfoFailed();

    void onGetRFInfoSuccess(byte[] devbuf);
}
