package com.wm.app.b2b.server.event;

import java.util.Date;

/** Raised when the server refuses a request it should draw attention to (access denied). */
public class AlarmEvent extends ServerEvent {

    public AlarmEvent() {
    }

    /**
     * The facts go under time, source, sessionID and msg; getMessage reads msg back.
     */
    public AlarmEvent(Date time, String source, String sessionId, String message) {
        put("time", time);
        put("source", source);
        put("sessionID", sessionId);
        put("msg", message);
    }

    public String getMessage() {
        return (String) get("msg");
    }
}
