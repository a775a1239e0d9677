package com.wm.app.b2b.server.event;

/** Raised when the server shuts down; the code tells at which stage. */
public class ShutDownEvent extends ServerEvent {

    public ShutDownEvent(int stage) {
        // The stage code is stored boxed under stage, as the sender gave it.
        put("stage", Integer.valueOf(stage));
    }
}
