/* Stand-in for the HTML5+ runtime's share-callback activity (the runtime is a host program). */
package io.dcloud.share.sina;

import android.app.Activity;

public abstract class AbsSinaCallbackActivity extends Activity {
}
