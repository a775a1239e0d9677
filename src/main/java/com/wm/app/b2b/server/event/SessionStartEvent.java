/*
 * Records a session's start as event data: its id, user name and session name.
 */
package com.wm.app.b2b.server.event;

/** Raised when a session starts. */
public class SessionStartEvent extends ServerEvent {

    public SessionStartEvent(String sessionId, String user, String sessionName) {
        put("sessionID", sessionId);
        put("userName", user);
        put("sessionName", sessionName);
    }
}
