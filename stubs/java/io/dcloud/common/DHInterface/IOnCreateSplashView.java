/* Stand-in for the HTML5+ runtime's splash hooks (the runtime is a host program). */
package io.dcloud.common.DHInterface;

import android.content.Context;

public interface IOnCreateSplashView {
    Object onCreateSplash(Context pContextWrapper);

    void onCloseSplash();
}
