package com.wm.app.b2b.server.event;

import com.wm.util.Values;

/** Raised at each statistics check point, with the statistics. */
public class StatEvent extends ServerEvent {

    public StatEvent() {
    }

    public StatEvent(Values stats) {
        // A null stats keeps the empty document; otherwise the statistics become the document
        // itself.
        if (stats != null) {
            gData = stats;
        }
    }
}
