package com.talrero.caffeine.utils;

import java.util.EventObject;
import java.util.LinkedList;

/**
 * A first-in first-out queue of events. A listener that only enqueues the events it is told of
 * lets its owner handle them later, one at a time, outside the notifying call; this keeps a handler
 * that fires further events from re-entering itself.
 */
public class EventListenerQueue {

    private final LinkedList queue = new LinkedList();

    /**
     * Adds an event to the end of the queue.
     */
    public synchronized void enqueue(EventObject event) {
        // Synchronized, so listeners on other threads may enqueue while the owner dequeues.
        queue.addLast(event);
    }

    /**
     * Removes and returns the oldest event, or null when the queue is empty.
     */
    public synchronized EventObject dequeue() {
        if (queue.isEmpty()) {
            // Null also stands for empty, so a null event must not be enqueued; it would read as
            // an empty queue.
            return null;
        }
        return (EventObject) queue.removeFirst();
    }
}
