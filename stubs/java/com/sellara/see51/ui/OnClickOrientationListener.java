/*
 * Stand-in for the camera SDK's orientation button listener.
 */
package com.sellara.see51.ui;

public interface OnClickOrientationListener {
    void landscape();

    void portrait();
}
