package com.talrero.caffeine.utils;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

/**
 * A specialization of the {@link com.talrero.caffeine.utils.EventListenerQueue} for
 * handling PropertyChangeEvent's whose queue must be managed to prevent the side
 * effects described by {@link com.talrero.caffeine.utils.EventListenerQueue}.
 *
 */
public class PropertyChangeQueue extends EventListenerQueue implements PropertyChangeListener {
    /**
     * Enqueues the specified property change event.
     *
     * @param evt the property change event.
     */
    public void propertyChange(PropertyChangeEvent evt) {
        // Events are queued rather than handled here; processing is left to EventListenerQueue.
        enqueue(evt);
    }
}
