/*
 * Records an idle session's expiry as event data, under the same keys as a session end event.
 */
package com.wm.app.b2b.server.event;

/** Raised when an idle session expires. */
public class SessionExpireEvent extends ServerEvent {

    public SessionExpireEvent(String sessionId, int calls, long age) {
        put("sessionID", sessionId);
        put("calls", Integer.valueOf(calls));
        put("age", Long.valueOf(age));
    }
}
