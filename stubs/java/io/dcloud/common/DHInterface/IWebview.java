/* Stand-in for the HTML5+ runtime's webview interface (the runtime is a host program). */
package io.dcloud.common.DHInterface;

import android.app.Activity;
import android.content.Context;
import android.view.View;

public interface IWebview {
    Activity getActivity();

    Context getContext();

    /** Runs a script in the page. */
    void executeScript(String script);

    IApp obtainApp();

    /** The view that shows the page. */
    View obtainMainView();
}
