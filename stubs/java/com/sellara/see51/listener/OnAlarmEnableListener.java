package com.sellara.see51.listener;

/** Stand-in for the camera SDK's listener of the same name. */
public interface OnAlarmEnableListener {
    void onAction();
}
