/*
 * Runs a request and reply conversation over one ILink. sendReceive puts a Waiter in pending under
 * a fresh UUID before it sends. The Reader thread started by setLinkReady receives each message,
 * and dispatch either hands it to the Waiter registered under its UUID or runs the handler for its
 * command on a thread of the static pool shared by every Connection. disconnect and a receive
 * error both end every wait in pending, so no sendReceive stays blocked once the link is gone.
 */
package com.wm.util.comm;

import com.wm.data.IData;
import com.wm.io.comm.CommException;
import com.wm.io.comm.ILink;
import com.wm.io.comm.ILinkListener;
import com.wm.io.comm.IMessage;
import com.wm.io.comm.IMessageHandler;
import com.wm.util.pool.PooledThread;
import com.wm.util.pool.ThreadPool;
import com.wm.util.text.UUID;

import java.util.Hashtable;
import java.util.Properties;

/**
 * A conversation over one link. A reader thread takes the messages that come in: a reply goes to
 * the sendReceive that waits for its id; any other message is handed, on a thread of the
 * connections' pool, to the handler registered for its command (or to the default handler).
 */
public class Connection
{
    private static final String BUNDLE = "com.wm.util.comm.resources.CommExcpMsgs";

    /**
     * One pool for all connections, so setThreadPoolBounds called through any of them changes it
     * for all.
     */
    private static ThreadPool pool = new ThreadPool(1, 100, "Connection");

    protected ILink link;
    private boolean poll;
    private Hashtable handlers = new Hashtable();
    private IMessageHandler defaultHandler;
    private ILinkListener listener;
    /**
     * Maps the UUID of each outstanding sendReceive to its Waiter; an entry lives only as long as
     * that call.
     */
    private Hashtable pending = new Hashtable();
    private Reader reader;
    /**
     * volatile because the Reader tests it on its own thread while disconnect sets it on another.
     */
    private volatile boolean closed;

    public Connection(ILink link)
    {
        this(link, false);
    }

    /**
     * With poll the reader asks the link for messages without blocking on it.
     */
    public Connection(ILink link, boolean poll)
    {
        this.link = link;
        this.poll = poll;
    }

    /**
     * The bounds of the thread pool that runs the handlers of all connections.
     */
    public static void setThreadPoolBounds(int min, int max)
    {
        pool.setBounds(min, max);
    }

    public ILink getLink()
    {
        return link;
    }

    public void setDefaultHandler(IMessageHandler handler)
    {
        defaultHandler = handler;
    }

    public void registerMessageHandler(String cmd, IMessageHandler handler)
    {
        handlers.put(cmd, handler);
    }

    public void unregisterMessageHandler(String cmd)
    {
        handlers.remove(cmd);
    }

    public void setLinkListener(ILinkListener l)
    {
        listener = l;
        // The link gets the same listener; the Reader also uses it on a receive error, calling
        // linkError in place of disconnecting.
        if (link != null)
            link.setLinkListener(l);
    }

    /**
     * Starts reading the link; handlers are to be registered before.
     */
    public synchronized void setLinkReady()
    {
        // A second call finds the reader in place and does nothing, so only one thread reads the
        // link; synchronized keeps two concurrent calls from both starting one.
        if (reader == null)
        {
            reader = new Reader();
            reader.start();
        }
    }

    public boolean isClosed()
    {
        return closed;
    }

    /**
     * Sends a message that expects no reply.
     */
    public void send(String cmd, Properties p, IData data) throws CommException
    {
        // The field is read once into a local, so the null test and the send use the same link.
        ILink l = link;
        if (l == null || closed)
            throw new CommException("BAC.0006.0001", BUNDLE);
        l.send(UUID.generate(), cmd, p, data);
    }

    /**
     * Sends a message and waits for its reply, whose data is returned.
     */
    public IData sendReceive(String cmd, IData data) throws CommException
    {
        ILink l = link;
        if (l == null || closed)
            throw new CommException("BAC.0006.0001", BUNDLE);
        // Each call gets a fresh id, so concurrent calls on one connection do not take each
        // other's replies.
        String uuid = UUID.generate();
        Waiter w = new Waiter();
        // The waiter is registered before sending, so a reply that arrives at once still finds it.
        pending.put(uuid, w);
        try
        {
            l.send(uuid, cmd, null, data);
            IMessage reply = w.waitReply();
            // A null reply means the wait ended without a message: failPending passed a receive
            // error, which is thrown, or null from disconnect, or the thread was interrupted; the
            // last two become a generic CommException.
            if (reply == null)
                throw w.error != null ? w.error : new CommException("BAC.0006.0001", BUNDLE);
            // An error carried in the reply is thrown to the caller rather than returned as data.
            if (reply.getError() != null)
                throw reply.getError();
            return reply.getData();
        }
        finally
        {
            // Removed on every path, errors included, so a late reply to this id goes to the
            // handlers instead of a stale Waiter.
            pending.remove(uuid);
        }
    }

    /**
     * Handles a message on the calling thread; the reply goes to the given link.
     */
    public void handleSyncMsg(ILink l, IMessage msg)
    {
        IMessageHandler h = null;
        // A message with no command, or with a command that has no registered handler, falls to
        // the default handler; with neither, the message is dropped.
        if (msg.getCommand() != null)
            h = (IMessageHandler) handlers.get(msg.getCommand());
        if (h == null)
            h = defaultHandler;
        if (h != null)
            h.handleMessage(l, msg);
    }

    /**
     * Closes the link; waiting senders get an error.
     */
    public void disconnect()
    {
        ILink l;
        // Testing and setting closed under the monitor means only the first caller disconnects the
        // link and fails the waiters; later calls return at once.
        synchronized (this)
        {
            if (closed)
                return;
            closed = true;
            l = link;
        }
        if (l != null)
            l.disconnect();
        // With a null error each waiting sendReceive wakes with no reply and throws the generic
        // CommException.
        failPending(null);
    }

    private void failPending(CommException e)
    {
        // Copied to an array first, so the waiters are failed while sendReceive calls may be
        // removing their own entries.
        Object[] ws = pending.values().toArray();
        for (int i = 0; i < ws.length; i++)
            ((Waiter) ws[i]).fail(e);
    }

    private void dispatch(final IMessage msg)
    {
        // A reply is told apart from a request only by a sendReceive waiting on the message's
        // UUID.
        Waiter w = msg.getUUID() == null ? null : (Waiter) pending.get(msg.getUUID());
        if (w != null)
        {
            w.deliver(msg);
            return;
        }
        final ILink l = link;
        // Handlers run on a pool thread, so a slow handler does not stop the Reader from
        // receiving, which would also hold back replies to waiting senders.
        Runnable r = new Runnable()
        {
            public void run()
            {
                try
                {
                    handleSyncMsg(l, msg);
                }
                catch (RuntimeException e)
                {
                    // A handler's runtime failure is printed and goes no further.
                    e.printStackTrace();
                }
            }
        };
        PooledThread t = pool.getThread();
        t.runTarget(r);
    }

    /**
     * A one-shot meeting point between a sendReceive and the Reader: deliver or fail sets done and
     * wakes the waiter, and if either ran before waitReply, it returns without waiting.
     */
    private static final class Waiter
    {
        private IMessage reply;
        private boolean done;
        CommException error;

        synchronized void deliver(IMessage m)
        {
            reply = m;
            done = true;
            notifyAll();
        }

        synchronized void fail(CommException e)
        {
            error = e;
            done = true;
            notifyAll();
        }

        synchronized IMessage waitReply()
        {
            // The loop repeats the wait on a wakeup that set nothing; an interrupt ends it with
            // null, which sendReceive treats as a failed wait.
            while (!done)
            {
                try
                {
                    wait();
                }
                catch (InterruptedException e)
                {
                    return null;
                }
            }
            return reply;
        }
    }

    private final class Reader extends Thread
    {
        Reader()
        {
            super("Connection reader " + link);
            // A daemon thread, so an open connection does not keep the JVM from exiting.
            setDaemon(true);
        }

        public void run()
        {
            while (!closed)
            {
                IMessage msg;
                try
                {
                    msg = link.receive(poll);
                }
                catch (CommException e)
                {
                    // An error after disconnect is expected and ignored. Otherwise the waiters get
                    // this error, and the listener, if any, decides what happens to the link;
                    // without one, the connection disconnects itself.
                    if (!closed)
                    {
                        ILinkListener l = listener;
                        failPending(e);
                        if (l != null)
                            l.linkError(e);
                        else
                            disconnect();
                    }
                    return;
                }
                // A null message is skipped; in poll mode the 10 ms sleep keeps the loop from
                // spinning, and an interrupt ends the reader.
                if (msg == null)
                {
                    if (poll)
                    {
                        try
                        {
                            Thread.sleep(10);
                        }
                        catch (InterruptedException e)
                        {
                            return;
                        }
                    }
                    continue;
                }
                dispatch(msg);
            }
        }
    }
}
