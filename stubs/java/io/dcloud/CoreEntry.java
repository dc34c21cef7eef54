/*
 * Stand-in for the HTML5+ runtime's core start (the runtime is a host program, not rebuilt here):
 * it makes the core and tells the listener it is ready, then that its start has ended.
 */
package io.dcloud;

import android.app.Activity;

import io.dcloud.common.DHInterface.ICore;

public class CoreEntry {
    public static ICore start(Activity activity, ICore.ICoreStatusListener listener) {
        ICore core = new ICore() {
        };
        listener.onCoreReady(core);
        listener.onCoreInitEnd(core);
        return core;
    }
}
