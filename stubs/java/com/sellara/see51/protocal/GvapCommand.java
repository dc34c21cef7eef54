/*
 * Stand-in for the camera SDK's cloud (GVAP) command list; each command has a lower-case command
 * word.
 */
package com.sellara.see51.protocal;

public enum GvapCommand {
    CMD_LOGIN("login"),
    CMD_LOGOUT("logout"),
    CMD_GET_VERSIONS("get-versions"),
    CMD_GET_DEVSTATUS("get-devstatus"),
    CMD_GET_DEVINFO("get-devinfo"),
    CMD_GET_USRINFO("get-usrinfo"),
    CMD_UPDATE_USERINFO("update-userinfo"),
    CMD_UPDATE_DEVINFO("update-devinfo"),
    CMD_REGISTER("register"),
    CMD_BIND("bind"),
    CMD_UNBIND("unbind");

    private final String cmdLine;

    GvapCommand(String cmdLine) {
        this.cmdLine = cmdLine;
    }

    public String getCmdLine() {
        return cmdLine;
    }
}
