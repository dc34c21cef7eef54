/*
 * Stand-in for the camera SDK's cloud (GVAP) event. The constants are shared, so the command,
 * reply and request of the event being delivered are kept per thread: GVAPService sets them on
 * its worker thread just before it calls its listeners.
 */
package com.sellara.see51.service;

import com.sellara.see51.protocal.GvapCommand;

public enum GvapEvent {
    SERVER_REQUEST,
    OPERATION_SUCCESS,
    OPERATION_FAILED,
    OPERATION_TIMEOUT,
    CONNECT_TIMEOUT,
    CONNECT_FAILED,
    NETWORK_ERROR,
    OPEN_FAILED;

    public interface GvapEventListener {
        void onGvapEvent(GvapEvent event);
    }

    private static final ThreadLocal<GvapCommand> COMMAND = new ThreadLocal<GvapCommand>();
    private static final ThreadLocal<Object> ATTACH = new ThreadLocal<Object>();
    private static final ThreadLocal<Object> REQUEST = new ThreadLocal<Object>();

    /** Sets what the current thread's event carries; all null clears it. */
    static void bind(GvapCommand command, Object attach, Object request) {
        if (command == null && attach == null && request == null) {
            COMMAND.remove();
            ATTACH.remove();
            REQUEST.remove();
        } else {
            COMMAND.set(command);
            ATTACH.set(attach);
            REQUEST.set(request);
        }
    }

    public GvapCommand getCommandID() {
        return COMMAND.get();
    }

    /** The reply package (or the server's request for SERVER_REQUEST); null when none came. */
    public Object attach() {
        return ATTACH.get();
    }

    /** The request package the event answers. */
    public Object getRequest() {
        return REQUEST.get();
    }
}
