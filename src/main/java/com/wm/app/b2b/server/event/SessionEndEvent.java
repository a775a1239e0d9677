/*
 * Records a session's end as event data: its id, call count and age, each under its own key.
 */
package com.wm.app.b2b.server.event;

import com.wm.app.b2b.server.Session;

/** Raised when a session ends. */
public class SessionEndEvent extends ServerEvent {

    public SessionEndEvent(Session session, String sessionId, int calls, long age) {
        put("sessionID", sessionId);
        put("calls", Integer.valueOf(calls));
        put("age", Long.valueOf(age));
    }
}
