/* Stand-in for the camera SDK's intercom listener: the camera took the intercom, or refused it. */
package com.sellara.see51.listener;

public interface OnIntercomListener {
    void onIntercom();

    void onUnsupported(String ret);
}
