package com.wm.app.b2b.server.event;

/** Raised with the statistics check point, telling of the listening ports. */
public class PortStatusEvent extends ServerEvent {

    public PortStatusEvent(String info) {
        // The port information is one string under the key info.
        put("info", info);
    }
}
