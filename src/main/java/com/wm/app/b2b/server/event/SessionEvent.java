package com.wm.app.b2b.server.event;

import com.wm.app.b2b.server.Session;

/** Raised when something happens to a session; the kind is a code chosen by the sender. */
public class SessionEvent extends ServerEvent {

    private final Session gSession;

    public SessionEvent(Session session, int kind) {
        gSession = session;
        put("kind", Integer.valueOf(kind));
        // With a null session the document holds only the kind, and getSession returns null.
        if (session != null) {
            put("sessionID", session.getSessionID());
        }
    }

    public Session getSession() {
        return gSession;
    }
}
