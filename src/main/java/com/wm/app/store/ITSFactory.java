/*
 * Declares the factory's control surface. It covers lifecycle calls (start, startAll, quiesce,
 * stop, close) with their state queries, default listeners and timeouts, thread pool sizing, and
 * the creation, lookup and deletion of endpoints and simple queues keyed by a string id. Almost
 * every call declares TSException. The getThreadPool* and getDefault* getters,
 * isThreadPoolEnabled, isClosed and isStopped do not declare it, so they can be read without a try
 * block.
 */
package com.wm.app.store;

import com.wm.util.pool.ThreadPool;

import java.util.Enumeration;

/**
 * The transient store: endpoints, simple queues, the defaults they inherit, the rejected messages and the thread pool that runs listeners.
 */
public interface ITSFactory
{
    public boolean isStarted() throws TSException;

    public void setDefaultProducerListener(IMessageListener l) throws TSException;

    public void setDefaultConsumerListener(IMessageListener l) throws TSException;

    public void setDefaultRejectListener(IRejectedMsgListener l) throws TSException;

    public void setDefaultExceptionListener(IExceptionListener l) throws TSException;

    /**
     * Each of these three resets has a matching setter below; the sequence check setter takes no
     * argument, so it can only switch the check one way, and resetDefaultMsgSeqCheck is its
     * counterpart.
     */
    public void resetDefaultAckTimeout() throws TSException;

    public void resetDefaultMsgHistLifetime() throws TSException;

    public void resetDefaultMsgSeqCheck() throws TSException;

    public void setDefaultAckTimeout(long to) throws TSException;

    public void setDefaultMsgHistLifetime(long life) throws TSException;

    /**
     * The only timing setting taken as an int; the timeouts and lifetimes are longs.
     */
    public void setTimeoutMgrInterval(int interval) throws TSException;

    public void setDefaultMsgSeqCheck() throws TSException;

    public void setThreadPool(ThreadPool pool) throws TSException;

    public void setThreadPoolMin(int m) throws TSException;

    public void setThreadPoolMax(int m) throws TSException;

    public void enableThreadPool() throws TSException;

    public int getThreadPoolMin();

    public int getThreadPoolMax();

    public boolean isThreadPoolEnabled();

    public IMessageListener getDefaultProducerListener();

    public IMessageListener getDefaultConsumerListener();

    public IRejectedMsgListener getDefaultRejectListener();

    public IExceptionListener getDefaultExceptionListener();

    public long getDefaultAckTimeout();

    public long getDefaultMsgHistLifetime();

    public boolean getDefaultMsgSeqCheck();

    public void stop() throws TSException;

    public void start() throws TSException;

    public void startAll() throws TSException;

    public void quiesce() throws TSException;

    public IEndPoint createEndpoint(String id) throws TSException;

    public IEndPoint getEndpoint(String id) throws TSException;

    public IEndPoint[] getActiveEndPoints() throws TSException;

    public void deleteEndpoint(String id) throws TSException;

    /**
     * Two views of the endpoints: a raw Enumeration here and a String array from getEndpointList.
     */
    public Enumeration endpoints() throws TSException;

    public boolean endpointExists(String id) throws TSException;

    public ISimpleQueue getSimpleQueue(String id) throws TSException;

    public void deleteSimpleQueue(String id) throws TSException;

    public boolean simpleQueueExists(String id) throws TSException;

    public ISimpleQueue[] getActiveSimpleQueues() throws TSException;

    /**
     * The overload below takes no mode argument.
     */
    public ISimpleQueue createSimpleQueue(String id, int mode) throws TSException;

    public ISimpleQueue createSimpleQueue(String id) throws TSException;

    public void close() throws TSException;

    public boolean isClosed();

    public boolean isStopped();

    public String[] getEndpointList() throws TSException;

    /**
     * The timeout manager is switched by these two calls; its interval is set separately through
     * setTimeoutMgrInterval.
     */
    public void disableTimeoutMgr() throws TSException;

    public void enableTimeoutMgr() throws TSException;
}
