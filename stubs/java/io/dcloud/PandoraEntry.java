/*
 * Stand-in for the HTML5+ runtime's launcher activity (the runtime is a host program, not rebuilt
 * here): it starts a current web app and shows its main view.
 */
package io.dcloud;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

import io.dcloud.common.DHInterface.IApp;
import io.dcloud.feature.internal.sdk.SDK;

public class PandoraEntry extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        FrameLayout root = new FrameLayout(this);
        setContentView(root);
        IApp app = SDK.startWebApp(this, "", "{}", null, null);
        root.addView(app.obtainWebAppRootView().obtainMainView());
    }
}
