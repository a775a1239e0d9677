/*
 * Each request puts a Waiter on the shared list under the handler's lock and subscribes it to the
 * named event type through EventManager. It then blocks until the first event arrives, the timeout
 * runs out, the thread is interrupted or shutdown releases it. After that it unsubscribes, drops
 * the waiter and sends the reply. The waiters list and the stopped flag are shared between request
 * threads and shutdown, and they are only touched while the handler's monitor is held.
 */
package com.wm.app.b2b.server.comm;

import com.wm.app.b2b.server.event.BaseSubscriber;
import com.wm.app.b2b.server.event.EventManager;
import com.wm.app.b2b.server.event.ServerEvent;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.io.comm.ILink;
import com.wm.io.comm.IMessage;
import com.wm.io.comm.IMessageHandler;
import com.wm.util.event.Event;

import java.util.ArrayList;
import java.util.List;

/**
 * Lets a client wait over HTTP for a server event: the request names the event type ("eventType",
 * an event class name) and how long to wait ("timeout", milliseconds); the answer holds the
 * event's data under "event", or nothing when none came in time. shutdown answers every waiting
 * client at once.
 */
public class RemoteHTTPEventHandler implements IMessageHandler
{
    private final List<Waiter> waiters = new ArrayList<Waiter>();
    private boolean stopped = false;

    /**
     * A subscriber that keeps only the first event it receives; its own monitor guards event and
     * released.
     */
    private static class Waiter extends BaseSubscriber
    {
        Event event;
        boolean released;

        /**
         * Later events are ignored but are still acknowledged with true.
         */
        public synchronized boolean processEvent(Event e)
        {
            if (event == null) {
                event = e;
                notifyAll();
            }
            return true;
        }

        synchronized Event await(long timeout)
        {
            // The deadline is fixed once, so a spurious wakeup only waits for the time that is
            // left; a timeout of 0 or less returns at once.
            long end = System.currentTimeMillis() + timeout;
            while (event == null && !released) {
                long left = end - System.currentTimeMillis();
                if (left <= 0) {
                    break;
                }
                try {
                    wait(left);
                } catch (InterruptedException ie) {
                    break;
                }
            }
            return event;
        }

        synchronized void release()
        {
            released = true;
            notifyAll();
        }
    }

    public void handleMessage(ILink link, IMessage msg)
    {
        IData in = msg.getData() == null ? IDataFactory.create() : msg.getData();
        IDataCursor c = in.getCursor();
        String type = IDataUtil.getString(c, "eventType");
        // The wait defaults to 60000 ms, and a missing or non-numeric timeout keeps it; " 5000 "
        // is trimmed and parsed as 5000.
        long timeout = 60000L;
        try {
            String t = IDataUtil.getString(c, "timeout");
            if (t != null) {
                timeout = Long.parseLong(t.trim());
            }
        } catch (NumberFormatException e) {
        }
        c.destroy();

        IData out = IDataFactory.create();
        Waiter w = new Waiter();
        synchronized (this) {
            // After shutdown, or without an event type, the client gets an immediate reply with
            // empty output.
            if (!stopped && type != null) {
                waiters.add(w);
            } else {
                w = null;
            }
        }
        if (w != null) {
            int id = EventManager.subscribe(type, w);
            try {
                Event e = w.await(timeout);
                if (e instanceof ServerEvent) {
                    IDataCursor oc = out.getCursor();
                    IDataUtil.put(oc, "event", ((ServerEvent) e).getEventData());
                    oc.destroy();
                }
            } finally {
                // Unsubscribing in finally stops a timed-out or released waiter from collecting
                // later events.
                EventManager.unsubscribe(type, id);
                synchronized (this) {
                    waiters.remove(w);
                }
            }
        }
        try {
            link.send(msg.getUUID(), msg.getCommand(), null, out);
        } catch (Exception e) {
        }
    }

    /** Answers the waiting clients and takes no more. */
    public void shutdown()
    {
        List<Waiter> all;
        // The copy is taken under the lock and the waiters are released outside it, so release
        // never runs while the handler's lock is held.
        synchronized (this) {
            stopped = true;
            all = new ArrayList<Waiter>(waiters);
        }
        for (Waiter w : all) {
            w.release();
        }
    }
}
