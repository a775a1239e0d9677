/*
 * Sends JMS messages through named connection aliases, which are looked up in the shared runtime
 * configuration. Each alias selects one of three paths: a transacted send joined to the
 * invocation's transaction, a guaranteed multisend that commits inside its own named transaction,
 * or a plain send on a pooled or newly opened session. When a client-side queue is requested, the
 * message is stored in that queue instead if the queue still holds entries or if the send fails
 * for lack of a resource. Request methods add a reply destination to the header, then either block
 * on a selector keyed by the correlation ID or store a reply context that waitForReply uses later.
 * Every send returns a header rebuilt from the sent message, or from the caller's header when
 * nothing was sent.
 */
package com.wm.app.b2b.server.jms.producer;

import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Service;
import com.wm.app.b2b.server.jca.transactions.ISARTTransactionBridge;
import com.wm.app.b2b.server.jca.transactions.TransactionImpl;
import com.wm.app.b2b.server.jca.transactions.WmTransactionManager;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSInvokeState;
import com.wm.app.b2b.server.jms.JMSSubsystem;
import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.MultisendResourceUnavailableException;
import com.wm.app.b2b.server.jms.ResourceUnavailableException;
import com.wm.app.b2b.server.jms.RuntimeConfiguration;
import com.wm.app.b2b.server.jms.ServiceCompletionJMSListener;
import com.wm.app.b2b.server.jms.TransactedSession;
import com.wm.app.b2b.server.jms.TransactedSessionMap;
import com.wm.app.b2b.server.jms.consumer.OnDemandConsumer;
import com.wm.app.b2b.server.jms.message.DefaultMessageCoder;
import com.wm.app.b2b.server.jms.resources.JMSBundle;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.Config;
import com.wm.util.JournalLogger;

import java.io.IOException;
import java.io.InputStream;

import javax.jms.BytesMessage;
import javax.jms.Destination;
import javax.jms.JMSException;
import javax.jms.MapMessage;
import javax.jms.Message;
import javax.jms.MessageConsumer;
import javax.jms.ObjectMessage;
import javax.jms.Session;
import javax.jms.StreamMessage;
import javax.jms.TextMessage;
import javax.transaction.Transaction;
import javax.transaction.TransactionManager;

public class ProducerFacade
{
    /**
     * Runtime configuration of the JMS subsystem, set once in the static initializer; every alias
     * name given to this class is resolved through it.
     */
    private static RuntimeConfiguration _rt;
    /**
     * True unless the alwaysUseTxLogging server property is true; only when it is true does a
     * multisend on a non-XA alias turn off XA logging on its transaction.
     */
    private static final boolean _decideLoggingRequired;
    /**
     * Bridge to the ART transaction manager, used to begin, enlist and clean up the transactions
     * of transacted and multisend paths.
     */
    private static ISARTTransactionBridge _isArtBridge;
    /**
     * Turns reply messages into IData for sendAndWait and waitForReply; sendAndWaitSOAP returns
     * replies undecoded and does not use it.
     */
    private static DefaultMessageCoder _decoder;
    /**
     * Counter behind getTxid; it starts at 0, so the first multisend transaction gets suffix 1.
     */
    private static long txid;
    /**
     * Set at class load to "multisend-" plus the load time in milliseconds plus "-", so each
     * transaction name carries both the load time and the counter.
     */
    private static final String txPrefix;
    /**
     * getSession supplies the session, so the message is created by the invocation's transacted
     * session for this alias when one exists; the finally block closes only a session opened for
     * this call.
     */
    public static TextMessage createTextMessage(final String aliasName) throws JMSException, JMSSubsystemException, ResourceUnavailableException {
        final Session session = getSession(aliasName);
        try {
            return session.createTextMessage();
        }
        finally {
            closeSession(session);
        }
    }
    
    /**
     * Same session handling as createTextMessage, returning an empty ObjectMessage.
     */
    public static ObjectMessage createObjectMessage(final String aliasName) throws JMSException, JMSSubsystemException, ResourceUnavailableException {
        final Session session = getSession(aliasName);
        try {
            return session.createObjectMessage();
        }
        finally {
            closeSession(session);
        }
    }
    
    /**
     * Same session handling as createTextMessage, returning an empty StreamMessage.
     */
    public static StreamMessage createStreamMessage(final String aliasName) throws JMSException, JMSSubsystemException, ResourceUnavailableException {
        final Session session = getSession(aliasName);
        try {
            return session.createStreamMessage();
        }
        finally {
            closeSession(session);
        }
    }
    
    /**
     * Same session handling as createTextMessage, returning an empty MapMessage.
     */
    public static MapMessage createMapMessage(final String aliasName) throws JMSException, JMSSubsystemException, ResourceUnavailableException {
        final Session session = getSession(aliasName);
        try {
            return session.createMapMessage();
        }
        finally {
            closeSession(session);
        }
    }
    
    /**
     * Same session handling as createTextMessage, returning an empty BytesMessage.
     */
    public static BytesMessage createBytesMessage(final String aliasName) throws JMSException, JMSSubsystemException, ResourceUnavailableException {
        final Session session = getSession(aliasName);
        try {
            return session.createBytesMessage();
        }
        finally {
            closeSession(session);
        }
    }
    
    /**
     * Sends one message, either directly or through the alias's outbound client-side queue (CSQ)
     * when useCSQ is set. When the message is stored in the queue rather than sent, message stays
     * null, and the returned header echoes the caller's values with JMS defaults.
     */
    public static IData send(final String aliasName, final String destinationName, final int destinationType, final IData header, final IData properties, final IData body, final boolean useCSQ) throws JMSSubsystemException, ResourceUnavailableException {
        if (aliasName == null || aliasName.length() < 1) {
            throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "connectionAlias");
        }
        if (destinationName == null || destinationName.length() < 1) {
            throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "destinationName");
        }
        Message message = null;
        final ConnectionAlias alias = ProducerFacade._rt.getConnectionAlias(aliasName);
        // A CSQ cannot be combined with a transacted alias or with a guaranteed multisend alias;
        // both are rejected before anything is stored or sent.
        if (useCSQ) {
            if (alias.isTransacted()) {
                throw new JMSSubsystemException(JMSBundle.TRANSACTIONS_UNSUPPORTED_WITH_CSQ);
            }
            if (alias.isXAMultisend()) {
                throw new JMSSubsystemException(JMSBundle.GUARANTEED_MULTISEND_UNSUPPORTED_WITH_CSQ);
            }
        }
        if (useCSQ) {
            final ClientSideQueue csq = alias.getOutboundCSQ();
            if (csq == null) {
                throw new JMSSubsystemException(JMSBundle.NO_CSQ_FOUND, aliasName);
            }
            // A direct send is attempted only while the store is drained; otherwise the new
            // message joins the store behind the entries already waiting.
            if (!csq.storeIsDrained()) {
                try {
                    csq.persist(destinationName, destinationType, header, properties, body);
                }
                catch (Exception ex) {
                    throw new JMSSubsystemException(JMSBundle.UNABLE_TO_PERSIST_TO_CSQ, ex.toString());
                }
            }
            else {
                try {
                    message = send(alias, destinationName, destinationType, header, properties, body);
                }
                catch (SendingUnavailableException sue) {
                    try {
                        csq.persist(destinationName, destinationType, header, properties, body);
                        csq.startTask();
                    }
                    catch (Exception ex) {
                        throw new JMSSubsystemException(JMSBundle.UNABLE_TO_PERSIST_TO_CSQ, ex.toString());
                    }
                }
                catch (ResourceUnavailableException rue) {
                    try {
                        csq.persist(destinationName, destinationType, header, properties, body);
                        if (!rue.isConfirmed()) {
                            csq.startTask();
                        }
                    }
                    catch (Exception ex) {
                        throw new JMSSubsystemException(JMSBundle.UNABLE_TO_PERSIST_TO_CSQ, ex.toString());
                    }
                }
                catch (Exception ex) {
                    throw new JMSSubsystemException(JMSBundle.UNABLE_TO_SEND, new String[] { alias.getName(), ex.toString() });
                }
            }
        }
        else {
            try {
                message = send(alias, destinationName, destinationType, header, properties, body);
            }
            catch (ResourceUnavailableException rue) {
                throw rue;
            }
            catch (Exception e) {
                throw new JMSSubsystemException(JMSBundle.UNABLE_TO_SEND, new String[] { alias.getName(), e.toString() });
            }
        }
        return updateHeader(header, properties, message);
    }
    
    /**
     * Streams the input through a WmProducer on a new CLIENT_ACKNOWLEDGE session, and transacted
     * aliases are rejected. The finally block closes both the session and the input stream, so the
     * stream is closed even when the send fails, and close errors are ignored.
     */
    public static void sendLargeMessageStream(final String aliasName, final String destinationName, final int destinationType, final String durableSubscriberName, final boolean noLocal, final InputStream inputStream) throws JMSSubsystemException, ResourceUnavailableException {
        if (aliasName == null || aliasName.length() < 1) {
            throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "connectionAlias");
        }
        if (destinationName == null || destinationName.length() < 1) {
            throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "destinationName");
        }
        if (inputStream == null) {
            throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "inputStream");
        }
        final ConnectionAlias alias = ProducerFacade._rt.getConnectionAlias(aliasName);
        if (alias.isTransacted()) {
            throw new JMSSubsystemException(JMSBundle.WM_NO_TX_FOR_LMS);
        }
        Session session = null;
        try {
            session = alias.createSession("DEFAULT_PRODUCER_ASSET", Session.CLIENT_ACKNOWLEDGE);
            final Destination destination = alias.getDestination(destinationName, destinationType);
            final WmProducer producer = new WmProducer(alias, destination, session);
            producer.send(inputStream, destination);
        }
        catch (JMSSubsystemException jmsse) {
            throw jmsse;
        }
        catch (Exception ex) {
            throw new JMSSubsystemException(ex);
        }
        finally {
            if (session != null) {
                try {
                    session.close();
                }
                catch (JMSException ex2) {}
            }
            if (inputStream != null) {
                try {
                    inputStream.close();
                }
                catch (IOException ex3) {}
            }
        }
    }
    
    /**
     * Sends a request, then blocks for the reply when waitTime is positive. When waitTime is 0 or
     * less, it returns at once and stores a ReplyContext under the correlation ID so that
     * waitForReply can collect the reply later in the same invocation. The result holds
     * returnedHeader and, if a reply arrived, JMSReplyMessage decoded to IData.
     */
    public static IData sendAndWait(final String aliasName, final String destinationName, final int destinationType, final String destinationNameReplyTo, final int destinationTypeReplyTo, final long waitTime, final IData header, final IData properties, final IData body, final boolean useCSQ) throws JMSSubsystemException, ResourceUnavailableException {
        final ConnectionAlias alias = ProducerFacade._rt.getConnectionAlias(aliasName);
        IData replyData = null;
        // A blocking wait is refused with a CSQ, because the request may only be stored rather
        // than sent. It is also refused with a transacted alias, because sendTransacted does not
        // commit before the wait.
        if (useCSQ && waitTime > 0L) {
            throw new JMSSubsystemException(JMSBundle.SEND_AND_WAIT_UNSUPPORTED_WITH_CSQ);
        }
        if (alias.isTransacted() && waitTime > 0L) {
            throw new JMSSubsystemException(JMSBundle.SEND_AND_WAIT_UNSUPPORTED_WITH_TRANSACTION);
        }
        // requestMessage is null when the request went to the CSQ store; then no correlation ID or
        // reply destination is known.
        final Message requestMessage = sendRequest(alias, destinationName, destinationType, destinationNameReplyTo, destinationTypeReplyTo, header, properties, body, useCSQ);
        String correlationID = null;
        Destination replyTo = null;
        if (requestMessage != null) {
            try {
                replyTo = requestMessage.getJMSReplyTo();
                // The correlation ID comes from the "uuid" string property, or from JMSMessageID
                // when that property is missing or empty; the reply selector matches
                // JMSCorrelationID against this value.
                correlationID = requestMessage.getStringProperty("uuid");
                if (correlationID == null || correlationID.length() < 1) {
                    correlationID = requestMessage.getJMSMessageID();
                }
            }
            catch (JMSException jmse) {
                throw new JMSSubsystemException(JMSBundle.UNABLE_TO_RECEIVE_REPLY_NO_ID, jmse.toString());
            }
        }
        Message replyMessage = null;
        // Example: with waitTime 3000, receiveReply waits up to 3000 ms. A timeout leaves
        // replyMessage null, and no context is stored for a later wait.
        if (waitTime > 0L) {
            try {
                replyMessage = receiveReply(alias, replyTo, waitTime, correlationID);
            }
            catch (JMSException jmse) {
                throw new JMSSubsystemException(JMSBundle.UNABLE_TO_RECEIVE_REPLY, jmse.toString());
            }
        }
        if (replyMessage != null) {
            replyData = ProducerFacade._decoder.fromMessage(replyMessage, false).getIData();
        }
        else if (requestMessage != null && waitTime <= 0L) {
            final Session session = alias.createSession("DEFAULT_PRODUCER_ASSET", Session.AUTO_ACKNOWLEDGE);
            final ReplyContext waitForReplyContex = new ReplyContext(alias, session, replyTo, correlationID);
            final JMSInvokeState jmsState = InvokeState.getCurrentState().getJMSInvokeState();
            final WaitForReplyContextMap waitForReplyContextMap = jmsState.getWaitForReplyContextMap();
            waitForReplyContextMap.put(correlationID, waitForReplyContex);
        }
        final IData data = IDataFactory.create();
        final IDataCursor dataCr = data.getCursor();
        // returnedHeader always comes from the request message, not from the reply.
        IDataUtil.put(dataCr, "returnedHeader", updateHeader(header, properties, requestMessage));
        if (replyData != null) {
            IDataUtil.put(dataCr, "JMSReplyMessage", replyData);
        }
        dataCr.destroy();
        return data;
    }
    
    /**
     * Follows the same flow as sendAndWait, with three differences. The correlation ID comes from
     * JMSCorrelationID rather than the "uuid" property. The reply is returned as the raw Message
     * under "replyMessage", without decoding. A waitTime of 0 or less returns only the header and
     * stores no context.
     */
    public static IData sendAndWaitSOAP(final String aliasName, final String destinationName, final int destinationType, final String destinationNameReplyTo, final int destinationTypeReplyTo, final long waitTime, final IData header, final IData properties, final IData body, final boolean useCSQ) throws JMSSubsystemException, ResourceUnavailableException {
        final ConnectionAlias alias = ProducerFacade._rt.getConnectionAlias(aliasName);
        if (useCSQ && waitTime > 0L) {
            throw new JMSSubsystemException(JMSBundle.SEND_AND_WAIT_UNSUPPORTED_WITH_CSQ);
        }
        if (alias.isTransacted() && waitTime > 0L) {
            throw new JMSSubsystemException(JMSBundle.SEND_AND_WAIT_UNSUPPORTED_WITH_TRANSACTION);
        }
        final Message requestMessage = sendRequest(alias, destinationName, destinationType, destinationNameReplyTo, destinationTypeReplyTo, header, properties, body, useCSQ);
        String correlationID = null;
        Destination replyTo = null;
        if (requestMessage != null) {
            try {
                replyTo = requestMessage.getJMSReplyTo();
                correlationID = requestMessage.getJMSCorrelationID();
                if (correlationID == null || correlationID.length() < 1) {
                    correlationID = requestMessage.getJMSMessageID();
                }
            }
            catch (JMSException jmse) {
                throw new JMSSubsystemException(JMSBundle.UNABLE_TO_RECEIVE_REPLY_NO_ID, jmse.toString());
            }
        }
        Message replyMessage = null;
        if (waitTime > 0L) {
            try {
                replyMessage = receiveReply(alias, replyTo, waitTime, correlationID);
            }
            catch (JMSException jmse) {
                throw new JMSSubsystemException(JMSBundle.UNABLE_TO_RECEIVE_REPLY, jmse.toString());
            }
        }
        final IData data = IDataFactory.create();
        final IDataCursor dataCr = data.getCursor();
        IDataUtil.put(dataCr, "returnedHeader", updateHeader(header, properties, requestMessage));
        if (replyMessage != null) {
            IDataUtil.put(dataCr, "replyMessage", replyMessage);
        }
        dataCr.destroy();
        return data;
    }
    
    /**
     * Shared by both request methods; it behaves like send, but first puts a reply destination
     * into the header before a direct send. Returns null when the request was stored in the CSQ.
     */
    private static Message sendRequest(final ConnectionAlias alias, final String destinationName, final int destinationType, final String destinationNameReplyTo, final int destinationTypeReplyTo, IData header, final IData properties, final IData body, final boolean useCSQ) throws JMSSubsystemException, ResourceUnavailableException {
        if (destinationName == null || destinationName.length() < 1) {
            throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "destinationName");
        }
        Message message = null;
        if (useCSQ && alias.isTransacted()) {
            throw new JMSSubsystemException(JMSBundle.TRANSACTIONS_UNSUPPORTED_WITH_CSQ);
        }
        // With a CSQ a named reply destination is required, because the stored request keeps the
        // reply name and type, and a temporary queue is rejected here.
        if (useCSQ && (destinationNameReplyTo == null || destinationNameReplyTo.length() < 1)) {
            throw new JMSSubsystemException(JMSBundle.TEMP_QUEUE_UNSUPPORTED_WITH_CSQ);
        }
        // A null header is replaced here, so addReplyToDestinationToHeader writes replyTo into the
        // same object that send reads afterwards.
        if (header == null) {
            header = IDataFactory.create();
        }
        if (useCSQ) {
            final ClientSideQueue csq = alias.getOutboundCSQ();
            if (csq == null) {
                throw new JMSSubsystemException(JMSBundle.NO_CSQ_FOUND, alias.getName());
            }
            // The CSQ persist overload used here also takes the reply name and type, so a stored
            // request keeps them for its later delivery.
            if (!csq.storeIsDrained()) {
                try {
                    csq.persist(destinationName, destinationType, header, properties, body, destinationNameReplyTo, destinationTypeReplyTo);
                }
                catch (Exception ex) {
                    throw new JMSSubsystemException(JMSBundle.UNABLE_TO_PERSIST_TO_CSQ, ex.toString());
                }
            }
            else {
                try {
                    // The reply destination is resolved only when a direct send is attempted;
                    // stored requests keep only its name and type.
                    addReplyToDestinationToHeader(alias, header, destinationNameReplyTo, destinationTypeReplyTo);
                    message = send(alias, destinationName, destinationType, header, properties, body);
                }
                catch (SendingUnavailableException sue) {
                    try {
                        csq.persist(destinationName, destinationType, header, properties, body, destinationNameReplyTo, destinationTypeReplyTo);
                        csq.startTask();
                    }
                    catch (Exception ex) {
                        throw new JMSSubsystemException(JMSBundle.UNABLE_TO_PERSIST_TO_CSQ, ex.toString());
                    }
                }
                catch (ResourceUnavailableException rue) {
                    try {
                        csq.persist(destinationName, destinationType, header, properties, body, destinationNameReplyTo, destinationTypeReplyTo);
                        if (!rue.isConfirmed()) {
                            csq.startTask();
                        }
                    }
                    catch (Exception ex) {
                        throw new JMSSubsystemException(JMSBundle.UNABLE_TO_PERSIST_TO_CSQ, ex.toString());
                    }
                }
                catch (Exception ex) {
                    throw new JMSSubsystemException(JMSBundle.UNABLE_TO_SEND, new String[] { alias.getName(), ex.toString() });
                }
            }
        }
        else {
            try {
                addReplyToDestinationToHeader(alias, header, destinationNameReplyTo, destinationTypeReplyTo);
                message = send(alias, destinationName, destinationType, header, properties, body);
            }
            catch (ResourceUnavailableException rue) {
                throw rue;
            }
            catch (Exception ex) {
                throw new JMSSubsystemException(JMSBundle.UNABLE_TO_SEND, new String[] { alias.getName(), ex.toString() });
            }
        }
        return message;
    }
    
    /**
     * Resolves the named reply destination. With no name it uses the alias's temporary queue,
     * which must be allowed by the alias and must not be null. The Destination object itself, not
     * its name, is put under "replyTo".
     */
    private static void addReplyToDestinationToHeader(final ConnectionAlias alias, IData header, final String destinationNameReplyTo, final int destinationTypeReplyTo) throws ResourceUnavailableException, JMSSubsystemException {
        Object destination;
        if (destinationNameReplyTo != null && destinationNameReplyTo.length() > 0) {
            destination = alias.getDestination(destinationNameReplyTo, destinationTypeReplyTo);
        }
        else {
            if (!alias.isTempQueueCreateAllowed()) {
                throw new JMSSubsystemException(JMSBundle.TEMP_Q_CREATE_OPT_RESET);
            }
            destination = alias.getTemporaryQueue();
            if (destination == null) {
                throw new JMSSubsystemException(JMSBundle.CANNOT_USE_TEMP_QUEUE);
            }
        }
        if (header == null) {
            header = IDataFactory.create();
        }
        final IDataCursor headerCr = header.getCursor();
        IDataUtil.put(headerCr, "replyTo", destination);
        headerCr.destroy();
    }
    
    /**
     * Answers a message received by a trigger, using the ReplyContext held in the current
     * invocation state. The context's correlation ID goes into the header, and the producer sends
     * on the context's alias, destination and session. Fails with JMS_UNEXPECTED_ERROR when there
     * is no context.
     */
    public static IData sendReplyFromTrigger(IData header, final IData properties, final IData body) throws JMSException, JMSSubsystemException, ResourceUnavailableException {
        final JMSInvokeState jmsState = InvokeState.getCurrentState().getJMSInvokeState();
        final ReplyContext replyContext = jmsState.getReplyContext();
        if (replyContext == null) {
            throw new JMSSubsystemException(JMSBundle.JMS_UNEXPECTED_ERROR, "[ProducerFacade#sendReply] No ReplyContext found.");
        }
        if (header == null) {
            header = IDataFactory.create();
        }
        final IDataCursor headerCr = header.getCursor();
        IDataUtil.put(headerCr, "correlationID", replyContext.getCorrelationID());
        headerCr.destroy();
        // The context's session is used as it is and is not closed here.
        final Producer producer = new Producer(replyContext.getConnectionAlias(), replyContext.getDestination(), replyContext.getSession());
        final Message message = producer.send(header, properties, body);
        return updateHeader(header, properties, message);
    }
    
    /**
     * Answers a message taken by an on-demand consumer. The correlation ID is the original
     * message's JMSMessageID, and the reply goes to its JMSReplyTo on the consumer's own session;
     * originalMessage must not be null.
     */
    public static IData sendReplyFromOnDemandConsumer(IData header, final IData properties, final IData body, final OnDemandConsumer consumer, final Message originalMessage) throws JMSException, JMSSubsystemException, ResourceUnavailableException {
        if (header == null) {
            header = IDataFactory.create();
        }
        final IDataCursor headerCr = header.getCursor();
        IDataUtil.put(headerCr, "correlationID", originalMessage.getJMSMessageID());
        headerCr.destroy();
        final Producer producer = new Producer(consumer.getConnectionAlias(), originalMessage.getJMSReplyTo(), consumer.getSession());
        final Message message = producer.send(header, properties, body);
        return updateHeader(header, properties, message);
    }
    
    /**
     * Second half of a sendAndWait with a waitTime of 0 or less. It looks up the ReplyContext
     * stored under the correlation ID and receives on that context's session and destination.
     * Returns null on timeout, and otherwise an IData holding JMSReplyMessage.
     */
    public static IData waitForReply(final String correlationID, final long waitTime) throws JMSSubsystemException {
        if (correlationID == null || correlationID.length() < 1) {
            throw new JMSSubsystemException(JMSBundle.MISSING_REQUIRED_PARAMETER, "correlationID");
        }
        IData replyData;
        try {
            final JMSInvokeState jmsState = InvokeState.getCurrentState().getJMSInvokeState();
            final WaitForReplyContextMap waitForReplyContextMap = jmsState.getWaitForReplyContextMap();
            ReplyContext waitForReplyContex = null;
            if (waitForReplyContextMap != null) {
                waitForReplyContex = waitForReplyContextMap.get(correlationID);
            }
            if (waitForReplyContex == null) {
                throw new JMSSubsystemException(JMSBundle.JMS_UNEXPECTED_ERROR, "[ProducerFacade#waitForReply] No WaitForReplyContext found.");
            }
            // receiveReply closes the context's session after this receive.
            final Message replyMessage = receiveReply(waitForReplyContex.getSession(), waitForReplyContex.getDestination(), waitTime, correlationID);
            if (replyMessage != null) {
                replyData = ProducerFacade._decoder.fromMessage(replyMessage, false).getIData();
            }
            else {
                replyData = null;
            }
        }
        catch (JMSSubsystemException jmse) {
            throw jmse;
        }
        catch (Exception ex) {
            throw new JMSSubsystemException(JMSBundle.UNABLE_TO_RECEIVE_REPLY, ex.toString());
        }
        if (replyData == null) {
            return null;
        }
        final IData data = IDataFactory.create();
        final IDataCursor dataCr = data.getCursor();
        IDataUtil.put(dataCr, "JMSReplyMessage", replyData);
        dataCr.destroy();
        return data;
    }
    
    /**
     * Chooses the send path from the alias: transacted takes precedence over XA multisend. A
     * multisend alias that reports itself unavailable fails with
     * MultisendResourceUnavailableException before any transaction begins.
     */
    private static Message send(final ConnectionAlias alias, final String destinationName, final int destinationType, final IData header, final IData properties, final IData body) throws Exception {
        Message output = null;
        if (alias.isTransacted()) {
            output = sendTransacted(alias, destinationName, destinationType, header, properties, body);
        }
        else if (alias.isXAMultisend()) {
            if (!alias.isXAMultisendAvailable()) {
                throw new MultisendResourceUnavailableException(JMSBundle.GUARANTEED_MULTISEND_UNAVAILABLE);
            }
            // The first call passes no message ID hint and attempt 0; sendSelfTransacted raises
            // attempt when it retries.
            output = sendSelfTransacted(alias, destinationName, destinationType, header, properties, body, null, 0);
            try {
                // Any Throwable from this debug log is swallowed, so logging cannot turn a
                // committed send into a failure.
                JournalLogger.logDebugPlus(4, 998, 134, "guaranteed multisend message sent with JMSMessageID: " + output.getJMSMessageID());
            }
            catch (Throwable t) {}
        }
        else {
            output = sendNonTransacted(alias, destinationName, destinationType, header, properties, body);
        }
        return output;
    }
    
    /**
     * With producer session pooling, takes a pooled session context for the destination and reuses
     * its cached MessageProducer when it has one. Otherwise it opens a new AUTO_ACKNOWLEDGE
     * session and Producer. Any failure sets release, so a pooled context is discarded instead of
     * being returned to the pool.
     */
    private static Message sendNonTransacted(final ConnectionAlias alias, final String destinationName, final int destinationType, final IData header, final IData properties, final IData body) throws Exception {
        Producer producer = null;
        Session session = null;
        Message output = null;
        boolean release = false;
        boolean isMessageProducerCached = false;
        PooledSessionContext sessionContext = null;
        try {
            final Destination destination = alias.getDestination(destinationName, destinationType);
            if (alias.isProducerSessionPoolingEnabled()) {
                sessionContext = alias.getPooledSessionContext(destination);
                if (sessionContext != null) {
                    session = sessionContext.getSession();
                    isMessageProducerCached = (sessionContext.getProducer() != null);
                    if (isMessageProducerCached) {
                        producer = new Producer(alias, destination, session, sessionContext.getProducer());
                    }
                }
            }
            // No pooled context was found, or pooling is off: a new session and Producer are made,
            // and this method owns both.
            if (session == null) {
                session = alias.createSession("DEFAULT_PRODUCER_ASSET", Session.AUTO_ACKNOWLEDGE);
                producer = new Producer(alias, destination, session);
            }
            else if (producer == null) {
                producer = new Producer(alias, destination, session);
            }
            output = producer.send(header, properties, body);
        }
        catch (Exception e) {
            release = true;
            throw e;
        }
        catch (Throwable t) {
            release = true;
            throw new Exception(t);
        }
        finally {
            // Pooled case: a Producer made here closes only its MessageProducer, which keeps the
            // pooled session open. The context then goes back to the pool after success, or is
            // released after a failure.
            if (sessionContext != null) {
                try {
                    if (!isMessageProducerCached && producer != null) {
                        producer.closeMessageProducerOnly();
                    }
                }
                catch (Throwable t2) {
                    t2.printStackTrace();
                }
                if (sessionContext != null) {
                    if (release) {
                        sessionContext.poolRelease();
                    }
                    else {
                        sessionContext.poolReturn();
                    }
                }
            }
            else if (producer != null) {
                producer.close();
            }
            else if (session != null) {
                try {
                    session.close();
                }
                catch (Exception ex) {}
            }
        }
        return output;
    }
    
    /**
     * Wraps one send in a named ART transaction: start, enlist a new transacted session, send,
     * then commit. Any exception before the commit rolls the transaction back, and
     * cleanupTransaction runs whatever the outcome. On a ResourceUnavailableException, the send is
     * retried while attempt is at most 1.
     */
    private static Message sendSelfTransacted(final ConnectionAlias alias, final String destinationName, final int destinationType, final IData header, final IData properties, final IData body, final String lastJmsMessageID, int attempt) throws Exception {
        Message output = null;
        String wmClusterNodes = null;
        try {
            try {
                String txName = null;
                try {
                    txName = startTransaction(alias);
                    // With a cluster policy override, the JMS_WMClusterNodes property selects
                    // nodes for a policy-override session; a non-null value also rules out the
                    // retry below.
                    if (alias.isClusterPolicyOverride() && properties != null) {
                        final IDataCursor ic = properties.getCursor();
                        wmClusterNodes = IDataUtil.getString(ic, "JMS_WMClusterNodes");
                    }
                    // With isMultiSendOnly true, the session is not kept in the invocation's
                    // session map, so it serves only this transaction.
                    final TransactedSession txSession = createtAndEnlistTransactedSession(alias, true, wmClusterNodes);
                    final Destination destination = alias.getDestination(destinationName, destinationType);
                    final Producer producer = new Producer(alias, destination, txSession);
                    debugDelay(DelayType.PRE_PREPARE);
                    // On a retry, the message ID from the failed attempt goes into the header as
                    // JMSMessageIDHint. That ID exists only if the previous attempt failed after
                    // its send, for example at commit.
                    if (lastJmsMessageID != null) {
                        addJMSMessageIDHint(header, lastJmsMessageID);
                    }
                    output = producer.send(header, properties, body);
                }
                catch (Exception ex) {
                    if (txName != null) {
                        try {
                            rollbackTransaction(txName);
                        }
                        catch (Exception ex2) {}
                    }
                    throw ex;
                }
                // The commit runs only after the send has returned. An ISRuntimeException from the
                // commit arrives as a ResourceUnavailableException and takes the retry path.
                debugDelay(DelayType.PRE_COMMIT);
                commitTransaction(txName);
            }
            finally {
                cleanupTransaction();
            }
        }
        catch (MultisendResourceUnavailableException e2) {
            throw e2;
        }
        catch (ResourceUnavailableException e) {
            // Retry without a cluster override, passing the previous message ID as a hint
            if (attempt <= 1 && wmClusterNodes == null) {
                if (alias.isXAMultisendAvailable()) {
                    JournalLogger.logInfo(109, 134);
                    // Trace: attempt 0 fails and retries as attempt 1; if that fails, 1 <= 1 still
                    // holds and it retries as attempt 2; a failure there is rethrown, so there are
                    // at most three tries.
                    final String id = (output != null) ? output.getJMSMessageID() : null;
                    ++attempt;
                    output = sendSelfTransacted(alias, destinationName, destinationType, header, properties, body, id, attempt);
                }
                else {
                    // When multisend is no longer available, the cause's text, or the exception's
                    // own text, goes into the message of the new exception.
                    final String msg = (e.getCause() != null) ? e.getCause().toString() : e.toString();
                    throw new MultisendResourceUnavailableException(JMSBundle.GUARANTEED_MULTISEND_FAILED_AND_UNAVAILABLE, new String[] { msg });
                }
            }
            else {
                throw e;
            }
        }
        return output;
    }
    
    /**
     * Joins the invocation's transaction through the session kept for this alias, and sends
     * without committing. Only the MessageProducer is closed afterwards, so the session stays in
     * the map for later sends and for getSession. The cluster nodes property is read for multisend
     * aliases or aliases with a cluster policy override.
     */
    private static Message sendTransacted(final ConnectionAlias alias, final String destinationName, final int destinationType, final IData header, final IData properties, final IData body) throws Exception {
        Message output = null;
        String wmClusterNodes = null;
        if ((alias.isXAMultisend() || alias.isClusterPolicyOverride()) && properties != null) {
            final IDataCursor ic = properties.getCursor();
            wmClusterNodes = IDataUtil.getString(ic, "JMS_WMClusterNodes");
            ic.destroy();
        }
        // isMultiSendOnly false: the session is taken from or added to the invocation's
        // TransactedSessionMap.
        final TransactedSession txSession = createtAndEnlistTransactedSession(alias, false, wmClusterNodes);
        final Destination destination = ProducerFacade._rt.getConnectionAlias(alias.getName()).getDestination(destinationName, destinationType);
        final Producer producer = new Producer(alias, destination, txSession);
        try {
            debugDelay(DelayType.PRE_PREPARE);
            output = producer.send(header, properties, body);
            debugDelay(DelayType.PRE_COMMIT);
        }
        finally {
            if (producer != null) {
                producer.closeMessageProducerOnly();
            }
        }
        return output;
    }
    
    /**
     * Gets the ART transaction manager, tags it with the alias name via setXRID when it is a
     * WmTransactionManager, and begins a transaction when the manager reports none. The transacted
     * path registers a ServiceCompletionJMSListener once per invocation and keeps one session per
     * alias name in the invocation's map. The multisend path always opens a new session. The
     * session is then enlisted in the transaction.
     */
    private static TransactedSession createtAndEnlistTransactedSession(final ConnectionAlias alias, final boolean isMultiSendOnly, final String wmClusterNodes) throws Exception {
        TransactedSession txSession = null;
        final TransactionManager tm = ProducerFacade._isArtBridge.getARTTransactionManager();
        if (tm instanceof WmTransactionManager) {
            ((WmTransactionManager)tm).setXRID(alias.getName());
        }
        Transaction transaction = tm.getTransaction();
        if (transaction == null) {
            tm.begin();
            transaction = tm.getTransaction();
        }
        if (!isMultiSendOnly) {
            final JMSInvokeState jmsState = InvokeState.getCurrentState().getJMSInvokeState();
            if (!jmsState.isListenerRegistered()) {
                final ServiceCompletionJMSListener listener = new ServiceCompletionJMSListener();
                jmsState.setListener(listener);
            }
            final TransactedSessionMap sessionMap = jmsState.getTransactedSessionMap();
            // The lookup is skipped for an empty map; a session missing from the map is created
            // once and stored, so later sends in the invocation reuse it.
            if (!sessionMap.isEmpty()) {
                txSession = sessionMap.get(alias.getName());
            }
            if (txSession == null) {
                // A null cluster nodes value gives an ordinary transacted session; otherwise the
                // session follows the node list given in the message properties.
                if (wmClusterNodes == null) {
                    txSession = alias.createTransactedSession("DEFAULT_PRODUCER_ASSET");
                }
                else {
                    txSession = alias.createPolicyOverrideTransactedSession("DEFAULT_PRODUCER_ASSET", wmClusterNodes);
                }
                sessionMap.put(alias.getName(), txSession);
            }
        }
        else {
            if (wmClusterNodes == null) {
                txSession = alias.createTransactedSession("DEFAULT_PRODUCER_ASSET");
            }
            else {
                txSession = alias.createPolicyOverrideTransactedSession("DEFAULT_PRODUCER_ASSET", wmClusterNodes);
            }
            // By default, a multisend on an alias whose transaction type is not XA runs without XA
            // logging on its transaction; setting alwaysUseTxLogging keeps the logging on.
            if (alias.getTransactionType() != ConnectionAlias.TRANSACTION_TYPE_XA && ProducerFacade._decideLoggingRequired) {
                ((TransactionImpl)transaction).getTran().disableXALogging();
            }
        }
        // Enlisting happens on both paths, including for a session reused from the map.
        txSession.enlist(transaction);
        return txSession;
    }
    
    /**
     * Synchronized, so concurrent multisends get distinct values; the first call returns 1.
     */
    private static synchronized long getTxid() {
        ++ProducerFacade.txid;
        return ProducerFacade.txid;
    }
    
    /**
     * Builds the name from the prefix, alias name, "-tx" and the counter; for alias "A" and the
     * third transaction it is the prefix followed by "A-tx3". It then invokes
     * pub.art.transaction:startTransaction with input {startTransactionInput: {transactionName}},
     * and any failure is wrapped.
     */
    private static String startTransaction(final ConnectionAlias alias) throws JMSSubsystemException {
        final String txName = ProducerFacade.txPrefix + alias.getName() + "-tx" + getTxid();
        final IData input = IDataFactory.create();
        final IDataCursor inputCursor = input.getCursor();
        final IData startTransactionInput = IDataFactory.create();
        final IDataCursor startTransactionInputCursor = startTransactionInput.getCursor();
        IDataUtil.put(startTransactionInputCursor, "transactionName", txName);
        startTransactionInputCursor.destroy();
        IDataUtil.put(inputCursor, "startTransactionInput", startTransactionInput);
        inputCursor.destroy();
        try {
            Service.doInvoke(NSName.create("pub.art.transaction", "startTransaction"), input);
            return txName;
        }
        catch (Exception ex) {
            throw new JMSSubsystemException(ex);
        }
    }
    
    /**
     * Uses the same nested input shape as startTransaction. An ISRuntimeException becomes a
     * ResourceUnavailableException, which is what lets sendSelfTransacted retry a failed commit.
     */
    private static void commitTransaction(final String txName) throws JMSSubsystemException {
        final IData input = IDataFactory.create();
        final IDataCursor inputCursor = input.getCursor();
        final IData commitTransactionInput = IDataFactory.create();
        final IDataCursor commitTransactionInputCursor = commitTransactionInput.getCursor();
        IDataUtil.put(commitTransactionInputCursor, "transactionName", txName);
        commitTransactionInputCursor.destroy();
        IDataUtil.put(inputCursor, "commitTransactionInput", commitTransactionInput);
        inputCursor.destroy();
        try {
            Service.doInvoke(NSName.create("pub.art.transaction", "commitTransaction"), input);
        }
        catch (ISRuntimeException rte) {
            throw new ResourceUnavailableException(rte);
        }
        catch (Exception ex) {
            throw new JMSSubsystemException(ex);
        }
    }
    
    /**
     * Uses the same input shape and exception mapping as commitTransaction.
     */
    private static void rollbackTransaction(final String txName) throws JMSSubsystemException {
        final IData input = IDataFactory.create();
        final IDataCursor inputCursor = input.getCursor();
        final IData rollbackTransactionInput = IDataFactory.create();
        final IDataCursor rollbackTransactionInputCursor = rollbackTransactionInput.getCursor();
        IDataUtil.put(rollbackTransactionInputCursor, "transactionName", txName);
        rollbackTransactionInputCursor.destroy();
        IDataUtil.put(inputCursor, "rollbackTransactionInput", rollbackTransactionInput);
        inputCursor.destroy();
        try {
            Service.doInvoke(NSName.create("pub.art.transaction", "rollbackTransaction"), input);
        }
        catch (ISRuntimeException rte) {
            throw new ResourceUnavailableException(rte);
        }
        catch (Exception ex) {
            throw new JMSSubsystemException(ex);
        }
    }
    
    /**
     * Clears the top transaction of the ART manager; sendSelfTransacted calls it in a finally
     * block after each attempt.
     */
    private static void cleanupTransaction() throws Exception {
        final WmTransactionManager tm = (WmTransactionManager)ProducerFacade._isArtBridge.getARTTransactionManager();
        tm.cleanTopTransaction();
    }
    
    /**
     * Opens a new AUTO_ACKNOWLEDGE session; the overload below closes it once the receive ends.
     */
    private static Message receiveReply(final ConnectionAlias alias, final Destination destination, final long waitTime, final String correlationID) throws JMSException, JMSSubsystemException, ResourceUnavailableException {
        final Session session = alias.createSession("DEFAULT_PRODUCER_ASSET", Session.AUTO_ACKNOWLEDGE);
        return receiveReply(session, destination, waitTime, correlationID);
    }
    
    /**
     * Creates a consumer whose selector matches JMSCorrelationID, waits up to waitTime ms for one
     * message, and returns null on timeout. Example: ID ab'c gives JMSCorrelationID = 'ab''c'.
     * Both the consumer and the given session are closed in finally, including a session taken
     * from a ReplyContext.
     */
    private static Message receiveReply(final Session session, final Destination destination, final long waitTime, final String correlationID) throws JMSException, JMSSubsystemException {
        MessageConsumer messageConsumer = null;
        try {
            // Quotes are doubled so the ID stays a single selector literal
            final String escapedCorrelationID = (correlationID == null) ? null : correlationID.replace("'", "''");
            final String messageSelector = "JMSCorrelationID = '" + escapedCorrelationID + "'";
            messageConsumer = session.createConsumer(destination, messageSelector);
            // In the JMS API a timeout of 0 waits without limit; sendAndWait calls this only with
            // a positive waitTime, while waitForReply passes its waitTime through as given.
            final Message replyMessage = messageConsumer.receive(waitTime);
            return replyMessage;
        }
        finally {
            if (messageConsumer != null) {
                try {
                    messageConsumer.close();
                }
                catch (JMSException ex) {}
            }
            if (session != null) {
                try {
                    session.close();
                }
                catch (JMSException ex2) {}
            }
        }
    }
    
    /**
     * Prefers the transacted session already open for this alias in the current invocation, so
     * created messages belong to the same session as a transacted send. Otherwise a new session in
     * acknowledge mode 2 is opened, which closeSession closes once the message is made.
     */
    private static Session getSession(final String aliasName) throws JMSSubsystemException, ResourceUnavailableException {
        Session session = null;
        final JMSInvokeState jmsState = InvokeState.getCurrentState().getJMSInvokeState();
        final TransactedSessionMap sessionMap = jmsState.getTransactedSessionMap();
        if (sessionMap != null) {
            session = sessionMap.get(aliasName);
        }
        if (session == null) {
            session = ProducerFacade._rt.getConnectionAlias(aliasName).createSession("DEFAULT_PRODUCER_ASSET", 2);
        }
        return session;
    }
    
    /**
     * Closes a session that getSession opened; the transacted session of the invocation stays open
     * for its send. A message made by the closed session stays usable and is sent on another one.
     */
    private static void closeSession(final Session session) {
        if (!(session instanceof TransactedSession)) {
            try {
                session.close();
            }
            catch (JMSException ex) {}
        }
    }
    
    /**
     * Builds a new IData with nine JMS header fields. Without a message, it echoes the caller's
     * delivery mode, priority, JMSType and JMSCorrelationID, using the defaults PERSISTENT (2) and
     * priority 4, and sets the other fields to null or 0. Example: header {deliveryMode:
     * "NON_PERSISTENT"} with no priority gives JMSDeliveryMode 1 and JMSPriority 4.
     */
    private static IData updateHeader(final IData header, IData properties, final Message message) {
        final IData newHeader = IDataFactory.create();
        final IDataCursor newHeaderCr = newHeader.getCursor();
        if (message == null) {
            int deliveryMode = 2;
            int priority = 4;
            String type = null;
            String correlationID = null;
            if (header != null) {
                final IDataCursor headerCr = header.getCursor();
                final String deliveryModeString = IDataUtil.getString(headerCr, "deliveryMode");
                // Only the exact text NON_PERSISTENT changes the mode; any other value, or none,
                // keeps PERSISTENT.
                if (deliveryModeString != null && deliveryModeString.equals("NON_PERSISTENT")) {
                    deliveryMode = 1;
                }
                priority = IDataUtil.getInt(headerCr, "priority", 4);
                type = IDataUtil.getString(headerCr, "JMSType");
                correlationID = IDataUtil.getString(headerCr, "JMSCorrelationID");
                headerCr.destroy();
            }
            IDataUtil.put(newHeaderCr, "JMSCorrelationID", correlationID);
            IDataUtil.put(newHeaderCr, "JMSDeliveryMode", deliveryMode);
            IDataUtil.put(newHeaderCr, "JMSDestination", null);
            IDataUtil.put(newHeaderCr, "JMSExpiration", 0);
            IDataUtil.put(newHeaderCr, "JMSMessageID", null);
            IDataUtil.put(newHeaderCr, "JMSPriority", priority);
            IDataUtil.put(newHeaderCr, "JMSReplyTo", null);
            IDataUtil.put(newHeaderCr, "JMSTimestamp", 0);
            IDataUtil.put(newHeaderCr, "JMSType", type);
        }
        else {
            // With a message, the values are read from the message itself. A JMSException stops
            // the copying, so later fields stay absent while earlier ones remain.
            try {
                IDataUtil.put(newHeaderCr, "JMSCorrelationID", message.getJMSCorrelationID());
                IDataUtil.put(newHeaderCr, "JMSDeliveryMode", message.getJMSDeliveryMode());
                // String.valueOf turns the Destination object into its text form, so the header
                // holds strings rather than Destination objects.
                IDataUtil.put(newHeaderCr, "JMSDestination", String.valueOf(message.getJMSDestination()));
                IDataUtil.put(newHeaderCr, "JMSExpiration", message.getJMSExpiration());
                IDataUtil.put(newHeaderCr, "JMSMessageID", message.getJMSMessageID());
                IDataUtil.put(newHeaderCr, "JMSPriority", message.getJMSPriority());
                IDataUtil.put(newHeaderCr, "JMSReplyTo", (message.getJMSReplyTo() == null) ? null : String.valueOf(message.getJMSReplyTo()));
                IDataUtil.put(newHeaderCr, "JMSTimestamp", message.getJMSTimestamp());
                IDataUtil.put(newHeaderCr, "JMSType", message.getJMSType());
            }
            catch (JMSException ex) {}
            try {
                // The cluster nodes the message carries are copied into the properties IData under
                // JMS_WMClusterNodes, so a caller's non-null properties object gets that entry.
                final String clusterNodes = message.getStringProperty("JMS_WMClusterNodes");
                if (clusterNodes != null && clusterNodes.length() > 0) {
                    if (properties == null) {
                        properties = IDataFactory.create();
                    }
                    final IDataCursor propCursor = properties.getCursor();
                    IDataUtil.put(propCursor, "JMS_WMClusterNodes", clusterNodes);
                    propCursor.destroy();
                }
            }
            catch (JMSException e) {}
        }
        newHeaderCr.destroy();
        return newHeader;
    }
    
    /**
     * Adds the previous attempt's message ID under JMSMessageIDHint in the header that the retried
     * send uses.
     */
    private static void addJMSMessageIDHint(IData header, final String jmsMessageIDHint) {
        if (header == null) {
            header = IDataFactory.create();
        }
        final IDataCursor ic = header.getCursor();
        IDataUtil.put(ic, "JMSMessageIDHint", jmsMessageIDHint);
        ic.destroy();
    }
    
    /**
     * Shared by all threads and set to NONE by default; only setDebugDelay and debugDelay change
     * it.
     */
    private static DelayType _delayType = DelayType.NONE;
    
    /**
     * Arms a single 5-second pause at PRE_PREPARE or PRE_COMMIT for the next send that reaches
     * that point on any thread.
     */
    public static void setDebugDelay(final DelayType delayType) {
        ProducerFacade._delayType = delayType;
    }
    
    // Debug hook: pauses once at the configured point, then resets
    private static void debugDelay(final DelayType delayType) {
        // Only a call for the armed point pauses; every other call returns at once.
        if (ProducerFacade._delayType != delayType) {
            return;
        }
        System.out.println("DEBUG: ProducerFacade Delay ++++++++++++++++++++++++");
        try {
            // Sleeps 5000 ms; an interrupt or other exception just ends the pause early.
            Thread.sleep(5000L);
        }
        catch (Exception ex) {}
        // Resets to NONE, so one setDebugDelay call pauses at most one send.
        ProducerFacade._delayType = DelayType.NONE;
    }
    
    static {
        // The runtime configuration comes from the JMS subsystem singleton at class load, before
        // any method can look up an alias.
        ProducerFacade._rt = JMSSubsystem.getInstance().getRuntimeConfiguration();
        // Reads the property with default false, so _decideLoggingRequired is true unless the
        // property is set to true.
        _decideLoggingRequired = !Config.getBooleanProperty(false, "watt.server.jms.guaranteedMultisend.alwaysUseTxLogging");
        ProducerFacade._isArtBridge = ISARTTransactionBridge.getInstance();
        ProducerFacade._decoder = new DefaultMessageCoder();
        ProducerFacade.txid = 0L;
        // Fixing the prefix at class load gives all multisend transaction names of this run the
        // same load-time part.
        txPrefix = "multisend-" + System.currentTimeMillis() + "-";
    }
    
    /**
     * Points where debugDelay can pause a send. PRE_PREPARE comes just before producer.send.
     * PRE_COMMIT comes after the send: before commitTransaction in multisend, and just before
     * sendTransacted returns. NONE turns the pause off.
     */
    public enum DelayType
    {
        NONE, 
        PRE_COMMIT, 
        PRE_PREPARE;
    }
}
