package com.wm.app.b2b.server.event;

import com.wm.util.JournalLogger;
import com.wm.util.event.Event;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

/**
 * Delivers server events to their subscribers. Subscribers are kept per event type (the event's
 * class name) under the id subscribe returns. sendEvent queues the event; one delivery thread,
 * started by init, hands each event to the enabled subscribers of its type, so a sender never
 * waits for a subscriber. shutdown delivers what is queued and stops the thread.
 */
public class EventManager {

    /**
     * Keyed by event class name, then subscription id; every access synchronizes on this map.
     */
    private static final Map<String, Map<Integer, BaseSubscriber>> gSubscribers =
        new HashMap<String, Map<Integer, BaseSubscriber>>();
    private static final LinkedList<Event> gQueue = new LinkedList<Event>();
    /**
     * Ids are shared by all event types and start at 1, so subscribe never hands out 0 or less,
     * which unsubscribe reads as "all".
     */
    private static int gNextId = 1;
    private static Thread gDelivery;
    /**
     * False once shutdown runs; the delivery thread stops when it is false and the queue is empty.
     */
    private static boolean gRunning;

    private EventManager() {
    }

    public static synchronized void init() {
        // A second init while running starts no second delivery thread.
        if (gRunning) {
            return;
        }
        gRunning = true;
        gDelivery = new Thread("Event Manager") {
            public void run() {
                deliver();
            }
        };
        // Daemon, so a delivery thread still waiting does not keep the JVM alive.
        gDelivery.setDaemon(true);
        gDelivery.start();
    }

    public static void shutdown() {
        Thread t;
        synchronized (gQueue) {
            gRunning = false;
            t = gDelivery;
            gDelivery = null;
            gQueue.notifyAll();
        }
        // A subscriber calling shutdown runs on the delivery thread; joining itself would only
        // stall for the timeout.
        if (t != null && t != Thread.currentThread()) {
            try {
                // Waits at most 5 seconds for the queue to drain, then returns anyway.
                t.join(5000L);
            } catch (InterruptedException e) {
            }
        }
    }

    /** Subscribes to the events of the given type; returns the subscription's id. */
    public static int subscribe(String eventType, BaseSubscriber subscriber) {
        synchronized (gSubscribers) {
            Map<Integer, BaseSubscriber> m = gSubscribers.get(eventType);
            if (m == null) {
                m = new HashMap<Integer, BaseSubscriber>();
                gSubscribers.put(eventType, m);
            }
            // The id is taken under the lock, so two subscriptions never share one.
            int id = gNextId++;
            m.put(Integer.valueOf(id), subscriber);
            return id;
        }
    }

    /** Ends one subscription to the type; an id of 0 or less ends all of them. */
    public static void unsubscribe(String eventType, int id) {
        synchronized (gSubscribers) {
            Map<Integer, BaseSubscriber> m = gSubscribers.get(eventType);
            if (m == null) {
                return;
            }
            if (id <= 0) {
                m.clear();
            } else {
                m.remove(Integer.valueOf(id));
            }
            // An emptied type is dropped, so hasSubscribers and sendEvent treat it as
            // unsubscribed.
            if (m.isEmpty()) {
                gSubscribers.remove(eventType);
            }
        }
    }

    public static boolean hasSubscribers(String eventType) {
        synchronized (gSubscribers) {
            Map<Integer, BaseSubscriber> m = gSubscribers.get(eventType);
            return m != null && !m.isEmpty();
        }
    }

    /** Queues the event for its subscribers; dropped when nobody subscribes to its type. */
    public static void sendEvent(Event event) {
        // Checked when the event is sent; subscribers are looked up again at delivery, so one
        // removed meanwhile gets nothing.
        if (event == null || !hasSubscribers(event.getClassName())) {
            return;
        }
        synchronized (gQueue) {
            gQueue.addLast(event);
            gQueue.notifyAll();
        }
    }

    private static void deliver() {
        while (true) {
            Event event;
            synchronized (gQueue) {
                // The loop guards against spurious wakeups; an interrupt is ignored and the wait
                // resumes.
                while (gQueue.isEmpty() && gRunning) {
                    try {
                        gQueue.wait();
                    } catch (InterruptedException e) {
                    }
                }
                // Reached empty only after shutdown: the thread ends once everything queued has
                // been delivered.
                if (gQueue.isEmpty()) {
                    return;
                }
                event = gQueue.removeFirst();
            }
            // Copied under the lock, so a subscriber can subscribe or unsubscribe while it is
            // being called.
            List<BaseSubscriber> subs = new ArrayList<BaseSubscriber>();
            synchronized (gSubscribers) {
                Map<Integer, BaseSubscriber> m = gSubscribers.get(event.getClassName());
                if (m != null) {
                    subs.addAll(m.values());
                }
            }
            for (Iterator<BaseSubscriber> i = subs.iterator(); i.hasNext();) {
                BaseSubscriber s = i.next();
                if (!s.isEnabled()) {
                    continue;
                }
                // Any Throwable is logged, so one failing subscriber neither ends the thread nor
                // keeps others from the event.
                try {
                    s.processEvent(event);
                } catch (Throwable t) {
                    JournalLogger.logDebugPlus(3, 9998, 14, t);
                }
            }
        }
    }
}
