package com.wm.app.b2b.server.event;

/** Raised when an error is written to the error audit log. */
public class ErrorEvent extends ServerEvent {

    public ErrorEvent() {
    }

    /**
     * The message goes under the key error, the node name under node.
     */
    public ErrorEvent(String stackTrace, String message, String nodeName) {
        put("stackTrace", stackTrace);
        put("error", message);
        put("node", nodeName);
    }
}
