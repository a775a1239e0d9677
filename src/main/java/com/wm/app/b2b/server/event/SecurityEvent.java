/*
 * Stores the seven audit strings given, time included, as entries of the event's document under
 * fixed keys.
 */
package com.wm.app.b2b.server.event;

/** Raised when a security audit record is written. */
public class SecurityEvent extends ServerEvent {

    public SecurityEvent(String time, String clientID, String serverID, String user,
            String type, String message, String result) {
        put("time", time);
        put("clientID", clientID);
        put("serverID", serverID);
        put("user", user);
        put("type", type);
        put("message", message);
        put("result", result);
    }
}
