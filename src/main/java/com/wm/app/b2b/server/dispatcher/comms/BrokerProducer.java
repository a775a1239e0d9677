/*
 * Hands outgoing dispatcher messages to an async publisher, which either publishes them at once or
 * stores them in its outbound store for later draining. Two static settings, read once from system
 * properties when the class loads, decide the choice: the useCSQ mode (always or never) and
 * whether the store is drained in order. persist is the main path. Priority messages (PTYPE "1")
 * follow the useCSQ mode, and any other message that carries a PTYPE header needs a connected
 * broker. The class also acts as a control object. suspend, resume and reset map onto stop, start
 * and the _suspended flag, while the step and bound methods do nothing.
 */
package com.wm.app.b2b.server.dispatcher.comms;

import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.control.BrokerSensor;
import com.wm.app.b2b.server.dispatcher.Configurator;
import com.wm.app.b2b.server.dispatcher.DispatcherMessage;
import com.wm.app.b2b.server.dispatcher.PersistenceManager;
import com.wm.app.b2b.server.dispatcher.Producer;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.EndpointUnavailableException;
import com.wm.app.b2b.server.dispatcher.exceptions.TransportException;
import com.wm.app.b2b.server.dispatcher.frameworks.DispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.publisher.IAsyncPublisher;
import com.wm.app.b2b.server.resources.DispatchExceptionBundle;
import com.wm.control.ControlException;
import com.wm.control.IControlObject;
import com.wm.msg.Header;
import com.wm.util.JournalLogger;

public class BrokerProducer 
extends Producer implements IControlObject {
	/**
	 * Publisher that does the publishing, reports whether its store is drained and persists
	 * messages into that store.
	 */
	private IAsyncPublisher _transportPubHandler;
	private BrokerSensor _brokerSensor;
    /**
     * Taken from the dispatcher manager in the constructor and used here only to ask whether the
     * broker is connected.
     */
    private BrokerTransportFactory _brokerTransportFactory;
	private String _name;
    private final boolean _debug = false;
    private IDispatcherManager _dm;

    private static final String OUTBOUND_CSQ_DEFAULT = "always";
    private static final String OUTBOUND_CSQ_PROPERTY = "watt.server.publish.useCSQ";
    private static final int OUTBOUND_CSQ_ALWAYS  = 0;
    private static final int OUTBOUND_CSQ_NEVER   = 1;
    // system property selecting whether the outbound store is drained in order
    private static final String DRAIN_CSQ_INORDER = "watt.server.publish.drainCSQInOrder";
    /**
     * Set once in the static initializer. Any value other than "never" ends up as
     * OUTBOUND_CSQ_ALWAYS.
     */
    private static int _outboundCSQ = OUTBOUND_CSQ_ALWAYS;
    /**
     * True when the drain-in-order property is anything other than "true", so new messages may be
     * published while a backlog is still being drained.
     */
    private static boolean _drainCSQInParallel = false;
    
	/**
	 * Contructor for BrokerProducer.
	 * @param brokerSensor
	 * @param transportPubHandler
	 * @param name
	 */
	public BrokerProducer(BrokerSensor brokerSensor, 
				IAsyncPublisher transportPubHandler,
				String name) throws CommException {
		
		// The dispatcher manager is looked up from the publisher. Its transport factory is then
		// cast, which needs it to be a BrokerTransportFactory.
		this._dm = DispatcherManager.getDispatcherManager(transportPubHandler);
		this._brokerSensor = brokerSensor;
        this._brokerTransportFactory = (BrokerTransportFactory)_dm.getTransportFactory();
		this._transportPubHandler = transportPubHandler; 
		this._name = name;		
	}
    
    /**
     * _active is set to 1 before starting, so it stays 1 even if the publisher fails to start. The
     * publisher is started only when a broker is configured.
     */
    public void start() throws CommException {
        _active = 1;
        try {
            if (Configurator.isBrokerConfigured())
                _transportPubHandler.start();
        } catch (Exception ex) {
            Server.logError(ex);
            // The failure is logged, then wrapped so callers see only CommException.
            throw new CommException(ex);
        }
    }

    /**
     * _active drops to 0 before the publisher stops.
     */
    public void stop() throws CommException {
        _active = 0;
        _transportPubHandler.stop();
    }

    public void persist(String msgId, long seqno, DispatcherMessage msg) throws CommException {
        try {
            // Priority messages are handled according to the outbound CSQ setting.
            Header hdr = msg.getHeader("PTYPE");
            // A message with no PTYPE header skips this whole block and is neither published nor
            // stored.
            if (hdr != null) {
                if ("1".equals(hdr.getValue())) {
                    // It's a priority message
                    if (_outboundCSQ == OUTBOUND_CSQ_ALWAYS) {
                        // Always use the outbound CSQ. First try to publish the message directly.
                        // If we have a valid transport, and either we're in parallel drain mode or we're in
                        // in order drain mode, and the queue is drained, then we can send the message normally.
                        boolean success = false;
                        // In in-order mode with a backlog, storeIsDrained is false, so success
                        // stays false and the message is queued behind the backlog. In parallel
                        // mode, the direct publish is tried regardless of the backlog.
                        if (_transportPubHandler != null && (_drainCSQInParallel || _transportPubHandler.storeIsDrained())) {
                            JournalLogger.logDebugPlus(2, 51, 98, _name);
                            success = _transportPubHandler.publish(msg);
                        }
                        if (!success) {
                            // Since the publish didn't succeed, persist the message for later.
                            JournalLogger.logDebugPlus(2, 17, 98, _name, msg.getType());
                            // A failed or skipped direct publish is not reported as an error. The
                            // message waits in the store instead.
                            _transportPubHandler.persistOutboundMessage(msgId, seqno, msg);
                        }
                    } else if (_outboundCSQ == OUTBOUND_CSQ_NEVER) {
                        // If we're not connected, just fail the message out to the client.
                        // If we are, then we won't care if there is a backlog. We'll force the publish.
                        if (!_brokerTransportFactory.isConnected()) {
                            // In never mode a priority message is not stored. With no connection
                            // it fails at once, and the exception is handled by the catch below.
                            throw new TransportException(DispatchExceptionBundle.class,
                                    DispatchExceptionBundle.BROKER_NOT_CONNECTED_GENERAL, "", msg.getType());
                        }
                        JournalLogger.logDebugPlus(2, 51, 98, _name);
                        if (!_transportPubHandler.publish(msg)) {
                            throw new TransportException(DispatchExceptionBundle.class,
                                    DispatchExceptionBundle.BROKER_NOT_CONNECTED_GENERAL, "", msg.getType());
                        }
                    }
                } else {
                    // If the broker is disconnected/down, fail the message.
                    if (!_brokerTransportFactory.isConnected()) {
                        // Non-priority messages fail when disconnected whatever the useCSQ mode,
                        // so they are never stored while the broker is down.
                        throw new TransportException(DispatchExceptionBundle.class,
                                DispatchExceptionBundle.BROKER_NOT_CONNECTED, "", msg.getType());
                    }

                    // Only when we're in drain queue in order mode AND the queue isn't drained
                    // do we want to put outgoing messages in the queue.
                    if (!_drainCSQInParallel && !_transportPubHandler.storeIsDrained()) {
                        JournalLogger.logDebugPlus(2, 17, 98, _name, msg.getType());
                        // Storing keeps the message behind messages already queued, so in-order
                        // draining preserves the send order.
                        _transportPubHandler.persistOutboundMessage(msgId, seqno, msg);
                    } else {
                        JournalLogger.logDebugPlus(2, 51, 98, _name);
                        // A false result from publish is turned into a failure, because a
                        // non-priority message has no store to fall back on.
                        if (!_transportPubHandler.publish(msg)) {
                            throw new TransportException(DispatchExceptionBundle.class,
                                    DispatchExceptionBundle.BROKER_NOT_CONNECTED, "", msg.getType());
                        }
                    }
                }
            }
        } catch (Throwable t) {
            if (t instanceof EndpointUnavailableException) {
                // An EndpointUnavailableException is only logged and does not return. It continues
                // to the PTYPE check below, which may store it or rethrow it wrapped.
                JournalLogger.logError(36, 98, _name, t.toString());
            } else if (t instanceof CommException) {
                String nextDestId = null;
                // The destination is taken from the destId header. It stays null when the header
                // is absent.
                Header destHdr = msg.getHeader("destId");
                if (destHdr != null)
                    nextDestId = destHdr.getValue();
                PersistenceManager.auditLogDocument(msg, nextDestId, 4);
                // After the audit entry, CommExceptions are rethrown here, so they never reach the
                // fallback store below.
                throw (CommException)t;
            }
            Header hdr = msg.getHeader("PTYPE");
            // Only a priority message in always mode gets a second chance. A failure that was not
            // rethrown above is converted into storing the message.
            if (hdr != null && "1".equals(hdr.getValue()) && _outboundCSQ == OUTBOUND_CSQ_ALWAYS) {
                // If we're here, then the message wasn't sent to the backend store properly. Just
                // persist it for later in this case, since we failed.
                JournalLogger.logDebugPlus(2, 17, 98, _name, msg.getType());
                _transportPubHandler.persistOutboundMessage(msgId, seqno, msg);
            } else {
                // All other cases
                if (t instanceof CommException)
                    throw (CommException)t;
                else
                    throw new CommException(t);
            }
        }
    }

    
    /**
     * 1 after start and 0 after stop. It is reported by getActive and is independent of
     * _suspended.
     */
    private int _active = 0;
    /**
     * Only stored by setPriority and returned by getPriority.
     */
    private int _priority = 0;
    /**
     * Toggled only by suspend and resume, and the sole input to isActive and isSuspended.
     */
    private boolean _suspended = false;
    
    static {
        // The useCSQ value is compared without trimming, so " never" counts as unrecognised. The
        // drain value is trimmed and compared ignoring case, so " TRUE " keeps in-order draining,
        // while "false" or "no" switch to parallel.
        String v = System.getProperty(OUTBOUND_CSQ_PROPERTY, OUTBOUND_CSQ_DEFAULT);
        String drainCSQInOrder = System.getProperty(DRAIN_CSQ_INORDER, "true");
        _drainCSQInParallel = !drainCSQInOrder.trim().equalsIgnoreCase("true");
        if (v.equalsIgnoreCase("always"))
            _outboundCSQ = OUTBOUND_CSQ_ALWAYS;
        else if (v.equalsIgnoreCase("never"))
            _outboundCSQ = OUTBOUND_CSQ_NEVER;
        else {
            // An unrecognised value such as "sometimes" falls back to always. An error is logged
            // with the property name, the given value and the default.
            _outboundCSQ = OUTBOUND_CSQ_ALWAYS;
            String[] parms = new String[3];
            parms[0] = OUTBOUND_CSQ_PROPERTY;
            parms[1] = v;
            parms[2] = OUTBOUND_CSQ_DEFAULT;
            JournalLogger.logError(6, 77, parms);
        }
    }
    
    /**
     * The control bounds are fixed at 0, and setMin, setMax and setStepSize ignore their
     * arguments.
     */
    public int getStepSize() throws ControlException {
        return 0;
    }

    public int getMax() throws ControlException {
        return 0;
    }

    public int getMin() throws ControlException {
        return 0;
    }

    /**
     * Reflects only the suspend flag, not whether start has run.
     */
    public boolean isActive() throws ControlException {
        return (!_suspended);
    }

    public int getActive() throws ControlException {
        return _active;
    }

    public void setMin(int min) throws ControlException {

    }

    public boolean isSuspended() throws ControlException {
        return _suspended;
    }

    public void setPriority(int p) throws ControlException {
        _priority = p;

    }

    public void setMax(int max) throws ControlException {

    }

    public void setStepSize(int size) throws ControlException {

    }

    /* (non-Javadoc)
     * @see com.wm.control.IControlObject#stepUp(int)
     */
    public void stepUp(int units) throws ControlException {

    }

    /* (non-Javadoc)
     * @see com.wm.control.IControlObject#stepDown(int)
     */
    public void stepDown(int units) throws ControlException {

    }

    /* (non-Javadoc)
     * @see com.wm.control.IControlObject#resume()
     */
    public void resume() throws ControlException {
        // Start is attempted only when suspended. If it throws, the ControlException leaves before
        // _suspended is cleared, so the producer stays suspended.
        if (_suspended)
		try {
            start();
        } catch (CommException ce) {
            throw new ControlException(ce);
        }
        _suspended = false;
    }

    /* (non-Javadoc)
     * @see com.wm.control.IControlObject#stepUp()
     */
    public void stepUp() throws ControlException {

    }

    /* (non-Javadoc)
     * @see com.wm.control.IControlObject#getIdentity()
     */
    public String getIdentity() throws ControlException {
        // The name given at construction.
        return _name;
    }

    /* (non-Javadoc)
     * @see com.wm.control.IControlObject#stepDown()
     */
    public void stepDown() throws ControlException {

    }

    /* (non-Javadoc)
     * @see com.wm.control.IControlObject#stepTo(int)
     */
    public void stepTo(int value) throws ControlException {

    }

    /* (non-Javadoc)
     * @see com.wm.control.IControlObject#suspend()
     */
    public void suspend() throws ControlException {
        // Stop is attempted only when not suspended. If it throws, _suspended stays false.
        if (!_suspended)
        try {
            stop();
        } catch (CommException ce) {
            throw new ControlException(ce);
        }
        _suspended = true;
    }

    public int getPriority() throws ControlException {
        return _priority;
    }

    public void reset() throws ControlException {
        // Reset only resumes a suspended producer and otherwise does nothing.
        if ( _suspended)
            resume(); 

    }

}
