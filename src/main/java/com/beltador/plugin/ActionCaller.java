/*
 * Keeps the Android Context passed to the constructor in a private field.
 */
package com.beltador.plugin;

import android.content.Context;

public class ActionCaller {

    private Context context;

    public ActionCaller(Context context) {
        this.context = context;
    }

}
