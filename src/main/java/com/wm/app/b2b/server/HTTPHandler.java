/*
 * Contract for objects that serve one HTTP request from its protocol state.
 */
package com.wm.app.b2b.server;

import java.io.IOException;

public interface HTTPHandler {
    /**
     * Implementers write the response through the state and signal refused access with
     * AccessException.
     */
    public boolean process(ProtocolState p) throws IOException, AccessException;
}
