/*
 * Stand-in for the camera SDK's screen size bean.
 */
package com.sellara.see51.widget;

public class ScreenBean {
    private final int sWidth;
    private final int sHeight;

    public ScreenBean(int sWidth, int sHeight) {
        this.sWidth = sWidth;
        this.sHeight = sHeight;
    }

    public int getsWidth() {
        return sWidth;
    }

    public int getsHeight() {
        return sHeight;
    }
}
