/*
 * Wraps a BrokerTransport in a three-step lifecycle of NOT_CREATED, CREATED and ACTIVE and exposes
 * it through IControlObject. The constructor builds the Broker client and ends in CREATED, or in
 * NOT_CREATED when building fails. changeState then builds any missing client and replays the
 * subscription map given to registerSubscriptions to reach ACTIVE. Publishing and event retrieval
 * run only while ACTIVE, and cancelling all subscriptions drops back to CREATED. A nested observer
 * that is told the connection is up disconnects and sets NOT_CREATED, so the next changeState
 * rebuilds both client and subscriptions.
 */
package com.wm.app.b2b.server.dispatcher.comms;

import COM.activesw.api.client.BrokerClient;
import COM.activesw.api.client.BrokerClientPoll;
import COM.activesw.api.client.BrokerException;
import COM.activesw.api.client.BrokerInvalidClientException;
import COM.activesw.api.client.BrokerTimeoutException;

import com.wm.app.b2b.server.dispatcher.DispatcherMessage;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.EndpointUnavailableException;
import com.wm.app.b2b.server.dispatcher.exceptions.InvalidDocumentException;
import com.wm.app.b2b.server.dispatcher.exceptions.TransportException;
import com.wm.app.b2b.server.resources.DispatchExceptionBundle;
import com.wm.control.ControlException;
import com.wm.control.IControlObject;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.msg.Filter;
import com.wm.util.JournalLogger;

import java.util.HashMap;
import java.util.Iterator;
import java.util.Set;

//--- Title:        ControlledBrokerTransport
//--- Description:  extends the BrokerTransport by implementing the
//---               IControlObject interface.

public class ControlledBrokerTransport extends BrokerTransport implements IControlObject {

  // Since the ControlledBrokerTransport is managing the BrokerClient,
  // it registers a BrokerTransportObserver with the BrokerTransportFactory.
  // When this class is notified by the observer,
  // ControlledBrokerTransport is reset.

  // These static constants keep track of the various states associated with
  // a ControlledBrokerTransport.
  public static final short NOT_CREATED = 0;
  public static final short CREATED = 1;
  public static final short ACTIVE = 2;

  private static final boolean _debug = false;
  private short _state = NOT_CREATED;
  /**
   * Guards _state; changeState and the cancel overrides hold it across the whole Broker call, so a
   * state check and the transition after it cannot interleave with another thread.
   */
  private Object _stateLock = new Object(); // used to synchronize the state calls

  private String _externalId = null; // identity reported by getIdentity()

  /**
   * Holds the suspend flag used by suspend, resume and isSuspended; it stays null until
   * setBrokerClientPoll is called, and each of those methods checks for null.
   */
  private BrokerClientPoll _brokerClientPoll;

  // keeps track of which events are subscribed on a per transport basis.
  private HashMap _subscriptions;

  public ControlledBrokerTransport() {}

  /**
   * Creation failures are logged and not rethrown, so construction completes with state
   * NOT_CREATED and changeState can retry the creation later.
   */
  public ControlledBrokerTransport(BrokerTransportFactory btf, IData props, int type, String externalId) throws TransportException {
    try {
      this.btf = btf;
      // Assigned before createBrokerClient runs, so an observer registered during creation is
      // keyed by this id; a null or empty id is ignored, and the check after the try falls back to
      // the Broker client id even when creation failed.
      if ((externalId != null) && (externalId.length() > 0))
        _externalId = externalId;

      // This will create the BrokerClient
      createBrokerClient(btf, props, type);

      // set the _state to CREATED after the BrokerClient is created.
      setState(CREATED);

    } catch (Exception e) {
      Object[] args = { clientId, e.toString() };
      JournalLogger.logError(3, 99, args);
      setState(NOT_CREATED);
    }
    if ((_externalId == null) || (_externalId.length() == 0))
      _externalId = getClientID();
  }

  /**
   * The sizing and priority figures are fixed at zero, and the setters and step methods below
   * ignore their arguments.
   */
  public int getMax() throws ControlException {
    return 0;
  }

  public int getMin() throws ControlException {
    return 0;
  }

  public int getActive() throws ControlException {
    return 0;
  }
  public int getStepSize() throws ControlException {
    return 0;
  }
  public boolean isSuspended() throws ControlException {
    // With no poll object set this reports false, in line with the null checks in suspend and
    // resume.
    return (_brokerClientPoll != null) && _brokerClientPoll.getSuspend();
  }

  /**
   * Reports false even in the ACTIVE state; the lifecycle is visible only through getState.
   */
  public boolean isActive() throws ControlException {
    return false;
  }

  // These methods are no-ops
  public void setMax(int value) throws ControlException {}

  public void setMin(int value) throws ControlException {}

  public void setStepSize(int value) throws ControlException {}

  public void setPriority(int value) throws ControlException {}

  public void stepUp(int value) throws ControlException {}

  public void stepTo(int value) throws ControlException {}

  public void stepDown (int value) throws ControlException {}

  public void stepUp() throws ControlException {}

  public void stepDown() throws ControlException {}

  public void suspend() throws ControlException {
    if (_brokerClientPoll != null) {
      _brokerClientPoll.setSuspend(true);
    }
  }

  public void resume() throws ControlException {
    if (_brokerClientPoll != null) {
      _brokerClientPoll.setSuspend(false);
    }
  }

  public int getPriority() throws ControlException {
    return 0;
  }

  public String getIdentity() throws ControlException {
    return _externalId;
  }

  /**
   * An observer that is already registered keeps the id it was built with and does not see this
   * change.
   */
  public void setIdentity(String identity) {
    _externalId = identity;
  }

  public void reset() throws ControlException {
  }

  public boolean isRunnable() throws ControlException {
    return true;
  }

  public short getState() {
    short retVal = NOT_CREATED;
    synchronized(_stateLock) {
      retVal = _state;
    }
    return retVal;
  }

  // State changes are synchronized using syncronized(_stateLock)
  private void setState(short newState) {
    synchronized(_stateLock) {
      _state = newState;
    }
  }

  /**
   * Keeps the caller's map itself, so the entries it holds when changeState next runs are the ones
   * replayed.
   */
  public void registerSubscriptions(HashMap subscriptions) {
    _subscriptions = subscriptions;
  }

  /**
   * Keys are document type names and values are their Filters, and nothing happens unless a client
   * exists. If the second of three entries throws TransportException, that failure is logged and
   * the third is still subscribed, whereas an EndpointUnavailableException ends the loop and
   * propagates.
   */
  protected void createSubscriptions(HashMap subscriptions) throws EndpointUnavailableException {
    if ((subscriptions != null) && (getState() == CREATED || getState() == ACTIVE)) {

      Set keySet = subscriptions.keySet();

      Iterator iter = keySet.iterator();
        while (iter.hasNext()) {
          String docType = (String) iter.next();
          Filter filter = (Filter)subscriptions.get(docType);
          try {
            createSubscription(NSName.create(docType), filter);
          } catch (EndpointUnavailableException enpe) {
            Object[] args = { clientId, enpe.getLocalizedMessage()};
            JournalLogger.logDebug(36, 98, args);
            throw enpe;
          } catch (TransportException te) {
            Object[] args = { docType, clientId, te.getLocalizedMessage()};
            JournalLogger.logDebug(46, 98, args);
          } catch (InvalidDocumentException ide) {
            Object[] args = { docType, clientId, ide.toString()};
            JournalLogger.logDebug(52, 98, args);
          }
        }
    }
  }

  // Advances the state: creates the BrokerClient, then recreates the subscriptions.
  public void changeState() throws EndpointUnavailableException, TransportException {
    // The two checks fall through, so one call takes NOT_CREATED straight to ACTIVE. If client
    // creation throws, _state stays NOT_CREATED; if createSubscriptions throws, it stays CREATED
    // and the next call retries only the subscriptions. getState re-enters the same lock, which
    // Java allows.
    synchronized(_stateLock) {
      int sessionId = -1;
      if (getState() == NOT_CREATED) {
        // create a new Broker Client
        createBrokerClient(btf, _connectionProperties, _type);
        _state = CREATED;
      }
      if (getState() == CREATED) {
        // recreate the subscriptions for this ControlledBrokerTransport
        createSubscriptions(_subscriptions);
        _state = ACTIVE;
      }
    }
  }

  // override cancelAllSubscriptions, cancelSubscription, disconnection(),
  // getEvents, publish so that if a transport is not active they are
  // no-ops; acknowledge throws instead.

  @Override
  public void cancelAllSubscriptions() throws TransportException {
      synchronized(_stateLock) {
          if ((_state == CREATED) || (_state == ACTIVE)) {
          super.cancelAllSubscriptions();
          // Dropping to CREATED makes the next changeState replay the registered map and restore
          // the subscriptions.
          _state = CREATED;
          }
      }
  }


  @Override
  public void cancelSubscription(NSName eventName, Filter filter) throws TransportException, InvalidDocumentException {
      // The state is left as it was, so an ACTIVE transport stays ACTIVE without that subscription
      // until the map is replayed.
      synchronized (_stateLock) {
          if ((_state == CREATED) || (_state == ACTIVE)) {
          super.cancelSubscription(eventName, filter);
      }
      }
  }

  @Override
  public DispatcherMessage[] getEvents(int maxNoOfEvents, long ackSequenceNo, int waitMsecs) throws CommException {
      // Returns null rather than an empty array when not ACTIVE, so callers must handle null.
      if (getState() == ACTIVE) {
        return super.getEvents(maxNoOfEvents, ackSequenceNo, waitMsecs);
      }
      return null;
  }

  @Override
  public boolean publish(DispatcherMessage msg) throws TransportException, InvalidDocumentException {
      // Outside ACTIVE the message is dropped and false is returned instead of an exception.
      if (getState() == ACTIVE) {
        return super.publish(msg);
      }
      return false;
  }

  @Override
  public boolean publish(DispatcherMessage[] msg) throws TransportException, InvalidDocumentException {
      if (getState() == ACTIVE) {
        return super.publish(msg);
      }
      return false;
  }

  @Override
  public void disconnect() throws TransportException {
      // Skipped in NOT_CREATED, so once the observer has disconnected and reset the state, a
      // further disconnect does not reach the parent.
      if (getState() != NOT_CREATED) {
      super.disconnect();
      }
  }

  @Override
  public void acknowledge(long[] sequenceNos) throws TransportException {
      // Unlike the other overrides, this one throws when there is no usable client, reporting
      // NO_TRANSPORT_FOR_ID with the client id.
      if ((_brokerClient != null) && (getState() != NOT_CREATED) ) {
        super.acknowledge(sequenceNos);
      } else {
        throw new TransportException(DispatchExceptionBundle.class,
                     DispatchExceptionBundle.NO_TRANSPORT_FOR_ID,"", clientId);
      }
  }

  @Override
  public void destroy() throws TransportException {
      if (getState() != NOT_CREATED) {
         super.destroy();
      }
  }

  // Registers a local BrokerTransportObserverImpl with the
  // BrokerTransportFactory. The createBrokerClient method decides
  // for which connection types this is called.
  @Override
  protected void registerTransportObserver() {
    _brokerTransportObserver = new BrokerTransportObserverImpl((_externalId != null) ? _externalId : getClientID());
    btf.registerObserver(_brokerTransportObserver);
  }

  /**
  * Observer registered with the BrokerTransportFactory which
  * disconnects and resets the owning transport when notified
  * with a connected state.
  */
  class BrokerTransportObserverImpl implements BrokerTransportObserver {

    private String _id;

    public BrokerTransportObserverImpl(String id) {
      _id = id;
    }

    /**
     * Disconnected notifications are ignored. On a connected one, a disconnect failure is logged
     * and any other Throwable is logged with the observer id. The finally block always sets
     * NOT_CREATED, so the transport stays idle until changeState rebuilds it.
     */
    public void update(boolean isConnected) {
      if (!isConnected) {
        return;
      }
      try {
        // If the state is not NOT_CREATED, disconnect the BrokerClient
        if (_state != ControlledBrokerTransport.NOT_CREATED) {
          try {
            disconnect();
          } catch (TransportException te) {
            JournalLogger.logError(6, 99, te);
          }
        }
      } catch (Throwable error) {
        JournalLogger.logError(7, 99, _id, error);
      } finally {
        setState(ControlledBrokerTransport.NOT_CREATED);
      }
    }

    /**
    * Equals method based on the observer id.
    */
    @Override
    public boolean equals(Object o) {
      // Two observers are equal whenever their ids match, even if they belong to different
      // transport instances.
      if (this == o) {
        return true;
      }
      if ( o == null || getClass() != o.getClass()) {
        return false;
      }
      BrokerTransportObserverImpl btoi = (BrokerTransportObserverImpl) o;
      return _id.equals(btoi._id);
    }
  }

  /**
   * Returns null for a null or empty array and when the wait times out; otherwise it returns what
   * BrokerClient.poll returns. An invalid client becomes TransportException, and other Broker
   * errors become EndpointUnavailableException or TransportException according to
   * isBrokerUnavailable.
   */
  public static BrokerClientPoll[] poll(BrokerClientPoll[] poll, int msecs) throws TransportException, EndpointUnavailableException {
    BrokerClientPoll[] retArray = null;
    if (poll != null && poll.length > 0) {
        try {
          long startTime = System.currentTimeMillis();
          retArray = BrokerClient.poll(poll, msecs);
          long endTime = System.currentTimeMillis();
          long pollTime = (endTime - startTime);
        } catch (BrokerInvalidClientException e) {
          throw new TransportException(e);
        } catch (BrokerTimeoutException te) {
          // a timeout returns null
        } catch (BrokerException ex) {
          if (isBrokerUnavailable(ex)) {
            throw new EndpointUnavailableException(DispatchExceptionBundle.class,
                            DispatchExceptionBundle.BROKER_EXCEPTION,"", ex.toString());
          } else {
            throw new TransportException(DispatchExceptionBundle.class,
                         DispatchExceptionBundle.BROKER_EXCEPTION,"", ex.toString() );
          }
        }
    }
    return retArray;
  }

  public BrokerClientPoll getBrokerClientPoll() {
    return _brokerClientPoll;
  }

  public void setBrokerClientPoll(BrokerClientPoll poll) {
    _brokerClientPoll = poll;
  }

}  // class ControlledBrokerTransport
