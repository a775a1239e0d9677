/*
 * Gives outbound dispatchers a base type for IOutboundDispatcher in which every operation throws
 * UnsupportedOperationException. That covers the lifecycle calls (init, start, isActive, shutDown)
 * as well as publishing, replying and unblocking requestors. A subclass overrides only the
 * operations it supports, and any it leaves alone fail when called rather than at compile time.
 * The no-argument constructor does nothing.
 */
package com.wm.app.b2b.server.dispatcher.frameworks.dispatcher;

import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.dispatcher.DispatcherMessage;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.InvalidDocumentException;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;

/**
 * Skeleton class which represents the outbound dispatcher
 * framework classes.
 */
public abstract class AbstractOutboundDispatcher implements IOutboundDispatcher
{

    /* constructors */
    public
    AbstractOutboundDispatcher()
    {
    }
    /* methods */
    public boolean
    isActive()
    {
        // Because this throws instead of returning false, a caller cannot use isActive to probe a
        // subclass that does not override it.
        throw new UnsupportedOperationException();
    }

    public void
    start()
        throws CommException
    {
        throw new UnsupportedOperationException();
    }

    public void
    init()
        throws CommException
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Overriding this alone does not enable publishing, since publish and publishAndWait each
     * still throw on their own.
     */
    public DispatcherMessage
    populateControlData(IData requestDocumentEnvelope, NSName pubRecordName, IData msg, String destId, String cmd,
                        boolean localPublish)
        throws CommException, InvalidDocumentException
    {
        throw new UnsupportedOperationException();
    }

    public IData
    publishAndWait(NSName pubRecordName, String msgId, IData msg, String destId, NSName replyMsgName, long wait,
                   boolean localPublish)
        throws CommException
    {
        throw new UnsupportedOperationException();
    }

    public void
    shutDown()
        throws CommException
    {
        throw new UnsupportedOperationException();
    }

    public void
    publish(NSName pubRecordName, String msgId, IData msg, String destId, boolean localPublish, boolean publishOnSuccess)
        throws CommException
    {
        throw new UnsupportedOperationException();
    }

    public void
    reply(IData requestDocumentEnvelope, NSName replyDocumentName, IData replyDocument, boolean replyOnSuccess)
        throws CommException
    {
        throw new UnsupportedOperationException();
    }

    /**
     * The reply and error unblock methods throw independently, so a subclass must override both to
     * handle both outcomes.
     */
    public void
    unblockRequestorWithReply(String msgId, DispatcherMessage returnMsg)
        throws CommException
    {
        throw new UnsupportedOperationException();
    }

    public void
    unblockRequestorWithError(String msgId, CommException ce)
        throws CommException
    {
        throw new UnsupportedOperationException();
    }

    /**
     * Although this takes only an InvokeState rather than message data, it throws the same way
     * when not overridden.
     */
    public void
    publishOnSuccess(InvokeState state)
        throws CommException
    {
        throw new UnsupportedOperationException();
    }
}
