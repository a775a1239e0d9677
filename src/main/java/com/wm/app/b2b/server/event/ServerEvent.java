package com.wm.app.b2b.server.event;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.event.Event;

/**
 * A server event: its facts are kept as a document, the pipeline an event handler receives.
 */
public abstract class ServerEvent extends Event {

    /**
     * Each event starts with an empty document of its own; StatEvent may replace it.
     */
    protected IData gData = IDataFactory.create();

    /** The event's facts. */
    public IData getEventData() {
        return gData;
    }

    protected void put(String key, Object value) {
        IDataCursor c = gData.getCursor();
        IDataUtil.put(c, key, value);
        // Each access opens and destroys its own cursor, so none stays open between calls.
        c.destroy();
    }

    protected Object get(String key) {
        IDataCursor c = gData.getCursor();
        Object v = IDataUtil.get(c, key);
        c.destroy();
        return v;
    }

    public String toString() {
        return getClassName() + " " + gData;
    }
}
