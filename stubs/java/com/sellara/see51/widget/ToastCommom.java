/*
 * Stand-in for the camera SDK's toast helper.
 */
package com.sellara.see51.widget;

import android.content.Context;
import android.widget.Toast;

public class ToastCommom {

    /** Shows text; ms above 2000 gives a long toast, else a short one. */
    public void ToastShow(Context context, String text, int ms) {
        Toast.makeText(context, text, ms > 2000 ? Toast.LENGTH_LONG : Toast.LENGTH_SHORT).show();
    }
}
