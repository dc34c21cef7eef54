/* Stand-in for the HTML5+ runtime's system event listener (the runtime is a host program). */
package io.dcloud.common.DHInterface;

public interface ISysEventListener {
    enum SysEventType {
        onActivityResult
    }

    boolean onExecute(SysEventType pEventType, Object pArgs);
}
