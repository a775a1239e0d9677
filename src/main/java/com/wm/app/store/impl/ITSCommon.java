/*
 * Lets shared message-store code work with any owner through one contract. The contract covers
 * identity and type, the endpoint and factory behind the owner, default timeouts and the sequence
 * check, and settings access through a shared cursor. It also covers state checks, activity
 * counting, the set of attached message stores, rejection and exception reporting, pooled threads
 * and notifications.
 */
package com.wm.app.store.impl;

import com.wm.app.store.IEndPoint;
import com.wm.app.store.IMessageListener;
import com.wm.app.store.INotifyListener;
import com.wm.app.store.ITSFactory;
import com.wm.app.store.TSException;
import com.wm.data.IData;
import com.wm.data.IDataSharedCursor;
import com.wm.txn.ITransaction;
import com.wm.util.pool.PooledThread;

/**
 * What a message store asks of its owner (a producer, a consumer, or an endpoint for its reject
 * store): its defaults and listener, its activity count and state, and where rejected messages
 * and exceptions go.
 */
public interface ITSCommon
{
    public String getId();

    public String getType();

    public IEndPoint getEndpoint() throws TSException;

    public ITSFactory getFactory() throws TSException;

    public IMessageListener getDefaultListener();

    public long getDefaultAckTimeout();

    public long getDefaultMsgHistLifetime();

    public boolean getDefaultMsgSeqCheck();

    /**
     * Settings are read and written through a cursor the caller supplies, keyed by name.
     */
    public Object getParm(IDataSharedCursor cursor, String key) throws TSException;

    public void setParm(IDataSharedCursor cursor, String key, Object value) throws TSException;

    public void validateTimeout(long to) throws TSException;

    /**
     * The check flag is passed in, so the caller decides whether sequence checking applies to this
     * number.
     */
    public void validateSeqNumber(long seq, boolean check) throws TSException;

    public boolean isStartable(boolean startable) throws TSException;

    public void checkState() throws TSException;

    public void incrActivity();

    public void decrActivity();

    public void addMsgStore(TSMessageStore store);

    public void removeMsgStore(TSMessageStore store);

    /**
     * Takes the message's state and the transaction it is rejected in; notifying the reject
     * handler is a separate call.
     */
    public void _rejectMessage(TSMessageState ms, ITransaction txn) throws TSException;

    public void _notifyRejectHandler() throws TSException;

    public void addException(IData data);

    public boolean isThreadPoolEnabled() throws TSException;

    public PooledThread getPooledThread();

    public void registerNotify(Object object, INotifyListener listener) throws TSException;

    public void notifyEvent(Object object) throws TSException;
}
