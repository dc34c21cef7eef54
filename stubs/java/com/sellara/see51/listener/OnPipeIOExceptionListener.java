/* Stand-in for the camera SDK's listener of the same name. */
package com.sellara.see51.listener;

public interface OnPipeIOExceptionListener {
    void OnIOException();
}
