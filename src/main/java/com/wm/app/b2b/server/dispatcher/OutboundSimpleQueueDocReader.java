/*
 * Moves outbound documents from a persistent simple queue to the broker on a background reader
 * thread, while a second thread moves messages from a retry queue back into the main queue.
 * persist puts a message on the main queue and signals the reader. Reader.run waits for a broker
 * connection, fetches up to getMax() messages and passes them to handleMessagesFromISimpleQueue,
 * either as one batch or one at a time; that method publishes them, acks the whole fetch once
 * every fetched message is accounted for, or nacks it back. Failed publishes go to the retry queue
 * under _retryLock, and RetryReader copies them back to the main queue. The threads share
 * _suspended, _numMessagesInMemory, _max and the out-of-memory state, and init sets the _max that
 * the reader uses as its fetch size.
 */
package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.control.BrokerSensor;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransport;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.EndpointUnavailableException;
import com.wm.app.b2b.server.dispatcher.exceptions.PersistenceException;
import com.wm.app.b2b.server.dispatcher.exceptions.TransportException;
import com.wm.app.b2b.server.dispatcher.frameworks.DispatcherManager;
import com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager;
import com.wm.app.store.IMessageStore;
import com.wm.app.store.ISimpleQueue;
import com.wm.app.store.ISimpleQueueConsumer;
import com.wm.app.store.ISimpleQueueProducer;
import com.wm.app.store.TSException;
import com.wm.control.ControlException;
import com.wm.control.IControlObject;
import com.wm.util.JournalLogger;

/**
 * A broker doc reader uses a SimpleQueue to persist its data.
 */
public class OutboundSimpleQueueDocReader extends OutboundBrokerDocHandler
  implements IControlObject {

	private final boolean _debug=false;
  protected IDispatcherManager _dm;
  private boolean _multiread = true; // assume the broker supports multiread mode
  private String _name; // used for identity in control
  protected ISimpleQueueConsumer _consumer;
  protected ISimpleQueueProducer _producer;
  protected ISimpleQueueConsumer _retryConsumer;
  protected ISimpleQueueProducer _retryProducer;
  protected IMessageStore _migrateStore;
  /**
   * Guards every put to the retry producer and the waiting get on the retry consumer; notifyAll on
   * it wakes RetryReader, which waits while the retry queue is empty.
   */
  protected Object _retryLock = new Object();
  public static final long POLL_INTERVAL = 5000;
  /**
   * Size of the batch the reader is currently handling, reported through getActive and isActive;
   * it is set to zero while the reader is idle.
   */
  private int _active;
  private int _stepSize;
  private int _priority;
  protected int _max; // max number of messages fetched at once
  /**
   * Loop condition for both the Reader and RetryReader threads; shutdown and stopRunning set it,
   * and Reader.start clears it.
   */
  private boolean _suspended;
  private Reader _reader;
  private Thread _retryReader;
  /**
   * Decremented as each fetched message is published, moved to the retry queue or rejected; the
   * consumer ack is issued only when it reaches zero, and a nack resets it.
   */
  private int _numMessagesInMemory = 0; // number of fetched messages not yet acknowledged

  /**
   * Constructor takes the main store, a retry store and an optional
   * store whose messages are migrated into the main store.  multiread
   * is an optimization for brokers that support multiread or bulk sends.
   * name is a string that identifies this instance of
   * OutboundSimpleQueueDocReader.
   */

  public OutboundSimpleQueueDocReader(BrokerSensor brokerSensor, ISimpleQueue msgStore, ISimpleQueue retryStore, IMessageStore migrateStore, boolean multiread, String name)
    throws TSException {
    super(brokerSensor, msgStore);
    _multiread = multiread;
    _name = name;
    // The main queue gets a consumer for the reader and a producer used by persist, RetryReader
    // and migration.
    _consumer = msgStore.createSimpleQueueConsumer();
    _producer = msgStore.createSimpleQueueProducer();
    _migrateStore = migrateStore;

    // Without a retry store the retry consumer and producer stay null, and RetryReader returns at
    // once.
    if (retryStore != null) {
      _retryConsumer = retryStore.createSimpleQueueConsumer();
      _retryProducer = retryStore.createSimpleQueueProducer();
    }
  }

  // implementation of 'put'
  protected void persist(String msgId, long seqId, Object msg) throws TSException {
    // msgId and seqId are not passed on; only the message object is queued, and the not-empty
    // latch wakes a reader blocked in its idle wait.
    _producer.put(msg);
    // wake up the reader
    _tsNotEmptyLatch.semPost();
  }


  @Override
	public boolean storeIsEmpty() throws TSException {
    return ((ISimpleQueue)_msgStore).isEmpty();
  }

  //Real method to get the number of messages
  @Override
	public int getMessageCount(){
	  try{
		// A missing or closed store counts as empty, and any failure while sizing also yields 0,
		// so the reader's idle check never throws from here.
		if(_msgStore==null||((ISimpleQueue)_msgStore).isClosed()) return 0;
		return ((ISimpleQueue)_msgStore).size();
	  }
	  catch(Exception ex){return 0;}
  }

  // implementation of 'get'
  @Override
	protected Object[] getMessages(int num) throws TSException {
	  return _consumer.get(num);
  }

  // returns the fetched messages to the queue
  @Override
	protected void nackMessage(String[] ids) throws TSException {
	  // ids is ignored and callers pass null; the nack goes to the consumer as a whole. Resetting
	  // the in-memory count and posting the not-empty latch lets the reader fetch the returned
	  // messages again.
	  _consumer.nack();
	  _numMessagesInMemory = 0;
	  _tsNotEmptyLatch.semPost();
  }

  // commits the fetched messages, retrying on OutOfMemoryError
  @Override
	protected void ackMessage(String[] ids) throws TSException {
	try {
		// On OutOfMemoryError it logs, sleeps 3 s and retries the ack, up to three retries; tries
		// runs 1, 2, 3, and after the third failed retry the error is rethrown.
		_consumer.ack();
	} catch(OutOfMemoryError oom) {
		JournalLogger.logError(77,98);
		int maxtries=3, tries=0;
		while(true) {
		tries++;	
		try {
			Thread.sleep(3000L);
		}catch(InterruptedException iue) {}
		try {
			_consumer.ack();
			JournalLogger.logError(79,98);
			return;
		} catch(OutOfMemoryError oome2) {
			if(tries>=maxtries) {
				JournalLogger.logError(78,98);
				throw oome2;
			}
		}
	}}
  }

  @Override
	public synchronized void init() throws CommException {
    super.init();
    _dm = DispatcherManager.getDispatcherManager(this);
    _stepSize = Configurator.getOutboundBrokerDocReaderStepsize();
    _priority = 0;
    _active = 0;
    // Without multiread each fetch takes one message; otherwise the configured maximum becomes the
    // batch size.
    if(!_multiread) {
    	_max=1;
    } else {
    	_max = Configurator.getOutboundBrokerDocReaderMax();
    }
    // Drains the optional migrate store into the main queue during init.
    migrateOutboundStores();
  }

  @Override
	public synchronized void start() {
    // A second start without stop is rejected; stop clears _reader so start can run again.
    if(_reader != null) {
      throw new IllegalStateException();
    }
    _reader = new Reader();
    _reader.setDaemon(true);
    _reader.setName(_name);
    _reader.start();

    _tsNotEmptyLatch.semPost(); // in case there are preexisting messages

    // start retry reader thread
    _retryReader = new Thread (new RetryReader());
	_retryReader.setDaemon(true);
    _retryReader.setName("webM IS Outbound Retry Doc Reader");
    _retryReader.start();
  }

  @Override
	public synchronized void stop() throws CommException {
    if(_reader != null) {
      // Sets the shared _suspended flag, so the reader exits at its next loop check.
      _reader.stopRunning();
    }
    _reader = null;
    _retryReader = null;
    // can't stop retry reader..
  }

  @Override
	public synchronized void shutdown() {
    // Only flags suspension; both threads exit when they next check the flag.
    _suspended = true;
  }

  private class Reader extends Thread {

    // unsuspend before running
    @Override
	public synchronized void start() {
      // Clearing _suspended here lets a restart after stop or shutdown run its loop again.
      _suspended = false;
      super.start();
    }

    // suspend so this thread will exit
    public synchronized void stopRunning() {
      _suspended = true;
    }


    // our inner loop
    @Override
	public void run() {
	
      // while we're supposed to be running
      while(!_suspended) {
        // msgs stays null if the fetch fails, and the idle check below then treats it as no
        // messages.
        Object[] msgs = null;
        try {
          try {

            // wait for connection of this transport
						_brokerSensor.waitIfNotConnected();

            // Checked again because the wait for a connection can be long.
            if (_suspended) {
              break;
            }

            // getMax reflects control changes and the one-message mode forced by
            // handleOutOfMemory.
            int numMsgsToBeFetched = getMax();

            // get messages from the queue
            msgs = getMessages(numMsgsToBeFetched);
            
            } catch (OutOfMemoryError oom) {
              // On memory exhaustion the fetch is returned to the queue and the batch size drops
              // to one before the next fetch.
              JournalLogger.logError(77,98);
              handleOutOfMemory();
              nackMessage(null);	
              continue;
          } catch (TSException tse) {
              // Store errors are logged and followed by a 10 s pause; msgs stays null, so the idle
              // check runs next.
              Server.logError(tse);
              try {
                Thread.sleep(10000)
                ;
              } catch (InterruptedException ie) {
              }
          } catch (Exception ex) {
              Server.logError(ex);
              try {
                Thread.sleep(10000);
              } catch (InterruptedException ie) {
              }
          }

        // if no msgs, wait until some arrive
          if (getMessageCount() == 0 && (msgs == null || msgs.length == 0)) {
            // The queue and the fetch are both empty: signal the empty latch, mark the reader
            // idle, and block until persist, nack or start posts the not-empty latch.
            _tsEmptyLatch.semPost();
            _active = 0;
            try {
              _tsNotEmptyLatch.semWaitReset();
            } catch (Exception ex) {
            }
          } else {

          // process msgs
            _tsEmptyLatch.semReset();

            // A non-empty queue with a null fetch leaves both counters at zero and skips
            // processing.
            if(msgs != null) {
              _numMessagesInMemory = msgs.length;
              _active = msgs.length;
            } else {
              _numMessagesInMemory = 0;
              _active = 0;
            }

            if (msgs != null && msgs.length > 0) {
            	
         	  // decide whether the batch can be sent at once
              boolean multi = true;

	      // A single message always takes the batch path. For larger batches, multi stays true
	      // only when BrokerTransport finds a command for the whole batch; otherwise each message
	      // is handled alone.
	      if (msgs.length >1) {
		String cmd = BrokerTransport.getMessageCommand(msgs);
		String destId = BrokerTransport.getDestId(msgs);
		if (cmd == null) multi = false;
		// delete and replace commands need a destination id for a batch send
		if ("del".equals(cmd) || "dew".equals(cmd) || "rep".equals(cmd)) {
		  if (destId == null) multi = false;
		}
	      }

		if (multi) {
			try {
                		handleMessagesFromISimpleQueue(msgs);
		// Each batch handled without an OutOfMemoryError counts toward restoring the saved batch
		// size.
		resetOutOfMemoryState();
			} catch (OutOfMemoryError oom) {
				JournalLogger.logError(77,98);
				handleOutOfMemory();
				nackMessage(null);
			}
		} else {
			// Messages go one at a time through a reused one-element array. After the first failed
			// publish the rest skip publishing and are put on the retry queue, each decrementing
			// the in-memory count; the last one acks the fetch and wakes RetryReader. If a retry
			// put fails, the fetch is nacked and the loop stops.
			Object m[] = new Object[1];
			boolean publishResult = true;
			for (int i = 0; i < msgs.length; i++) {
				m[0] = msgs[i];
				try {
					if (publishResult) {
						publishResult = handleMessagesFromISimpleQueue(m);
					} // after a failed publish, move the remaining messages to the retry queue
					else {
						synchronized (_retryLock) {
							try {
								_retryProducer.put(m[0]);
							} catch (Exception e) {
								nackMessage(null);
								break;
							}
							_numMessagesInMemory--;
							if (_numMessagesInMemory == 0) {
								ackMessage(null);
								_retryLock.notifyAll();
							}
						}
					}
				} catch (OutOfMemoryError oom) {
					JournalLogger.logError(77,98);
					// Retries the same message twice after 3 s pauses; if both attempts fail, the
					// fetch is nacked and the for loop goes on to the next message.
					int maxtries=2, tries=0;
					while(true) {
					tries++;
					try {
						Thread.sleep(3000L);
					}catch(InterruptedException iue) {}
					try {
						publishResult = handleMessagesFromISimpleQueue(m);
						JournalLogger.logError(79,98);
						break;
					} catch(OutOfMemoryError oome2) {
						if(tries>=maxtries) {
							nackMessage(null);
							JournalLogger.logError(78,98);
							break;
						}
					}
				}}
			}
		}
            }
        }
      } catch (Throwable thr) {
        // For any other failure the fetch is nacked and the thread backs off for 30 s; if the nack
        // throws a TSException, each fetched message is written to the audit log instead.
        Server.logError(thr);
        try {
          if (msgs != null && msgs.length > 0) {
            nackMessage(null);
          }
          Thread.sleep(30000); // back off before retrying

        } catch (TSException tse) {
          for (int i = 0; i < msgs.length; i++) {
            auditLogDocument((DispatcherMessage) msgs[i], 4);
          }
        } catch (Exception ignore) {
        }
      }
    }
  }
  }

  // CONTROL

  public int getStepSize() throws ControlException {
    return _stepSize;
  }

  public int getMax() throws ControlException {
    return _max;
  }

  public int getMin() throws ControlException {
    return 0;
  }

  public boolean isActive() throws ControlException {
    return _active > 0;
  }

  public int getActive() throws ControlException {
    return _active;
  }

  /**
   * Ignored; getMin always reports 0.
   */
  public void setMin(int min) throws ControlException {
  }

  public boolean isSuspended() throws ControlException {
    return _suspended;
  }

  public void setPriority(int p) throws ControlException {
    _priority = p;
  }

  /**
   * Values below 1 are raised to 1, and the old and new values are logged; for example, stepDown
   * with _max 2 and step size 5 gives -3, which is stored as 1.
   */
  public void setMax(int max) {
	int newmax = 1;
	if(max < 1) {
		newmax = 1;
	} else {
		newmax = max;
	}

	Object[] o = new Object[2];
	o[0]=String.valueOf(_max);
	o[1]=String.valueOf(newmax);
	JournalLogger.logInfo(67,98,o);
    _max = newmax;
  }

  public void setStepSize(int size) throws ControlException {
    _stepSize = size;
  }

  public void stepUp(int units) {
    setMax( _max + units );
  }

  public void stepDown( int units ) {
    setMax( _max - units );
  }

  public void stepTo( int value ) {
  }

  public void resume() throws ControlException {
    try {
      // start throws IllegalStateException while a reader is already set, and that error surfaces
      // as a ControlException.
      start();
      JournalLogger.logInfo(66,98,_name);
    } catch (Exception ex) {
      throw new ControlException(ex);
    }
  }

  public void stepUp() {
    setMax(_max + _stepSize);
  }

  public String getIdentity() {
    return _name;
  }

  public void stepDown() {
    setMax(_max - _stepSize);
  }

  public void suspend() throws ControlException {
    try {
      stop();
      JournalLogger.logInfo(65,98,_name);
    } catch (Exception ex) {
      throw new ControlException(ex);
    }
  }

  public int getPriority() {
    return _priority;
  }

  public void reset() throws ControlException {
    try {
      // init rereads the step size and _max and runs migration again; the reader is restarted only
      // if it was suspended.
      init();
    } catch (CommException ce) {
      throw new ControlException(ce);
    }

    if(_suspended) {
      resume();
    }
    JournalLogger.logInfo(68,98,_name);
  }
	/**
	 * Out-of-memory throttling state: _savedMax keeps the batch size in force before throttling,
	 * and _oomMsgCount counts batch-path handlings at reduced size.
	 */
	private boolean _outOfMemory=false;
	private int _oomMsgCount=0;
	private int _savedMax=1;

	/**
	 * Pauses 1 s, then forces single-message fetches. _savedMax is overwritten only when _max
	 * exceeds 1, so repeated errors while already throttled keep the earlier size.
	 */
	void handleOutOfMemory() {
		try {
			Thread.sleep(1000L);
		}catch(InterruptedException ie) {}

		_outOfMemory=true;
		if(_max>1) {
			_savedMax=_max;
		}
		_max=1;
		_oomMsgCount=0;
	}

	void resetOutOfMemoryState() {
		try {
			if (_outOfMemory) {

				// With _savedMax 10 the count goes from 0 to 10 over ten calls, and the eleventh
				// call restores _max; an empty store restores it sooner. A _max raised above 1 in
				// the meantime through control is kept.
				if( _oomMsgCount<_savedMax && !storeIsEmpty() ) {
					_oomMsgCount++;
				} else {

					if(_max<=1) {
						_max=_savedMax;
					}

					_oomMsgCount=0;
					_outOfMemory=false;

				}
			}
		} catch(Exception ex) {
			Server.logError(ex);
		}
	}

	/**
	 * Counts resubmissions per message id; entries are cleared after a successful publish and when
	 * the retry limit rejects a message.
	 */
	private java.util.Hashtable resubCnt=new java.util.Hashtable();
	private static final long RETRY_READER_SLEEP_DURATION = 15000;
	void resetRetryCnt(DispatcherMessage[] dmsgs) {
		if (dmsgs==null) return; // could have been filtered out
		for (int i=0; i<dmsgs.length; i++) {
			String id = dmsgs[i].getMsgID();
			if (resubCnt.containsKey(id))
				resubCnt.remove(id);
		}
	}

	/**
	 * Increments each message's count, then puts the array on the retry queue and wakes
	 * RetryReader; a message resubmitted five times is rejected the next time it is handled.
	 */
	void resubmit(DispatcherMessage[] dmsgs) throws TSException {
		if (dmsgs==null) return; // could have been filtered out
		for (int i=0; i<dmsgs.length; i++) {
			String id = dmsgs[i].getMsgID();
			if (resubCnt.containsKey(id)) {
				Integer cnt = (Integer)resubCnt.get(id);
				resubCnt.remove(id);
				resubCnt.put(id, new Integer(cnt.intValue()+1));
			} else {
				resubCnt.put(id,new Integer(1));
			}
		}
		synchronized(_retryLock) {
    			_retryProducer.put(dmsgs);
			_retryLock.notifyAll();
		}
	}

	protected boolean rejectIfRetryExceeded(DispatcherMessage msg) throws TSException {
    		String id=msg.getMsgID();
    		if (resubCnt.containsKey(id)) {
      			Integer cnt = (Integer)resubCnt.get(id);
      			// At five or more resubmissions the message leaves the count table, is
      			// audit-logged and reported as rejected, so the caller drops it.
      			if (cnt.intValue() >= 5) {
        			resubCnt.remove(id);
				auditLogDocument(msg,512);
				return true;
      			}
    		}
		return false;
  	}


	/**
	 * In case there are any transient errors when the reader tries to
	 * to publish messages, they requeued into a retry queue. This retry queue
	 * is read by this thread whenever it is notified and deposited into the
	 * main producer.
	 */
	private class RetryReader implements Runnable {
		public void run() {
			// Without a main producer or retry consumer this thread ends at once.
			if (_producer == null || _retryConsumer == null)
				return;
			Object msg = null;
			try {
				while(!_suspended) {
					synchronized(_retryLock) {
						// Blocks under _retryLock until the retry queue yields a message;
						// producers notify on the same lock after putting.
						while ((msg = _retryConsumer.get()) == null)
							try { _retryLock.wait(); } catch (InterruptedException e) {};
					}
      					if (msg !=null) {
						try {
							// The message is put on the main queue before it is acked on the retry
							// queue; a failed put nacks it so it stays for another pass.
							_producer.put(msg);
							_retryConsumer.ack();
						} catch (TSException tse) {
							_retryConsumer.nack();
						}
					} 
				}
			} catch (Throwable tse) {
				// Any other error is logged and ends the thread.
				AuditLogManager.errorLog(tse);
			}
		}
	}

	private void migrateOutboundStores() throws PersistenceException {
		// Moves one message at a time: each is put on the main queue before it is acked in the
		// migrate store. Any exception is logged and stops migration, and the number moved is
		// logged when it is nonzero.
		if(_migrateStore==null) return;
		boolean done=false;
		int cnt=0;
		while(!done) {
		try {
        		Object[] msgs = _migrateStore.getMessages(1); // migrate one at a time
			if (msgs == null || msgs.length == 0) {
				// no more messages
				done=true;
				if(cnt>0)JournalLogger.logInfo(91,98,new Integer(cnt));
			} else {
				String msgId = ((DispatcherMessage) msgs[0]).getMsgID();
				_producer.put(msgs);
				_migrateStore.ackMessage(msgId);
				cnt++;
			}
		} catch (Exception e) {
			Server.logError(e);
			done=true;
		}}
	}

	/**
	 * Returns true when the caller may keep publishing normally, and false when a publish failed
	 * and the remaining messages belong in the retry queue.
	 */
	protected boolean handleMessagesFromISimpleQueue(Object[] msgs) {
		boolean returnVal=false;
		if (msgs == null) throw new NullPointerException();
		if (_btf == null) throw new IllegalStateException();
		
		_brokerSensor.waitIfNotConnected();

        DispatcherMessage[] dmsgs = null;
        try {
            java.util.Vector l = new java.util.Vector();
            for (int i = 0; i < msgs.length; i++) {
		// Messages over the retry limit are dropped from the batch and from the in-memory count.
		if (!rejectIfRetryExceeded( (DispatcherMessage) msgs[i] ) ) {
                	l.add(msgs[i]);
		} else _numMessagesInMemory--;
            }
            dmsgs = new DispatcherMessage[l.size()];
            l.copyInto(dmsgs);
	    	// Only a batch of more than one message may fall back to single-message publishing;
	    	// the recursive single-message calls never do.
	    	boolean retrySingly = (dmsgs.length > 1);
	    	if (dmsgs.length > 0) {
			boolean success=false;
			try {
            		// publish
            		success = publish(dmsgs);
			returnVal=success;
            		if(success) {
				// A fetch of 3 published as one batch takes the count from 3 to 0 and acks it; in
				// single-message mode the ack waits for the third message.
				_numMessagesInMemory -= dmsgs.length;
				if(_numMessagesInMemory==0) { ackMessage(null); }
			}
			} catch (Throwable t) {
                boolean doNack = true;
				// An unavailable endpoint is only debug-logged and leads to a nack. A transport
				// error on a single message audit-logs it and skips the nack, so the message falls
				// through to the retry-queue put below; a larger batch is nacked instead.
				if (t instanceof EndpointUnavailableException) {
					JournalLogger.logDebugPlus(1,35,98,Thread.currentThread().getName(),t);
				} else if (t instanceof TransportException) {
					Server.logError(t);
					JournalLogger.logError(36,98,Thread.currentThread().getName(),t);
                	if (!retrySingly) {
                    	for (int i = 0; i < dmsgs.length; i++) {
                        	try {
                            	auditLogDocument(dmsgs[i], 4);
                            	doNack = false;
                        	} catch (Exception e) {
							   Server.logError(e);
                        	}
                    	}
                	}
                }
                // After a successful nack, success and returnVal are forced true, so neither the
                // single-message fallback nor the retry put runs.
                if (doNack) {
					retrySingly = false;
                    try {
                        nackMessage(null);
						success = true; // to prevent resending below
						returnVal = true; // the caller must not move the remaining messages to the retry queue
                    } catch (Exception e) {
						Server.logError(e);
						JournalLogger.logError(36,98,Thread.currentThread().getName(),t);
                    }
					if (t instanceof OutOfMemoryError) {
						handleOutOfMemory();
					}
                }

				try {
					// Pauses a little over the broker polling interval before handling continues.
					Thread.sleep(_brokerSensor.getBrokerPollingInterval()+30);
				} catch (InterruptedException ie) {}
			}

			if (success) {
				try { resetRetryCnt(dmsgs); } catch (Exception e) {Server.logError(e);}
			} else if (retrySingly) {
				// Splits the failed batch into single-message calls; after the first failure the
				// rest go straight to the retry queue, with the same counting and ack rule as in
				// Reader.run.
				boolean publishResult = true;
				for (int i=0;  i<dmsgs.length; i++) {
					try {
					if (publishResult) {
						publishResult = handleMessagesFromISimpleQueue(new Object[] { dmsgs[i] });
						returnVal=publishResult;
					} else {
						synchronized(_retryLock) {
							try {
								_retryProducer.put(dmsgs[i]);
							} catch (Exception e) {
								nackMessage(null);
								returnVal=true;//don't try to produce any more messages
                		   		break;
                			}
							// The decrement is skipped when the count is already zero.
							_numMessagesInMemory = _numMessagesInMemory == 0 ? _numMessagesInMemory : _numMessagesInMemory-1;
							if (_numMessagesInMemory == 0) {
								ackMessage(null); _retryLock.notifyAll();
							}
						}
					}
					} catch (TSException tse) {
					} catch (Exception e) {}
				}
			} else {
				// A failed single message, or a batch that cannot be split, puts the original
				// array on the retry queue; the count drops by its length and the fetch is acked
				// when the count reaches zero.
				synchronized(_retryLock) {
					try {
						_retryProducer.put(msgs);
					} catch (Exception e) {
						nackMessage(null);
						returnVal=true;//don't try to produce any more messages
                	}
					_numMessagesInMemory = _numMessagesInMemory == 0 ? _numMessagesInMemory : _numMessagesInMemory-msgs.length;
					if (_numMessagesInMemory == 0)  {ackMessage(null);_retryLock.notifyAll(); }
				}
			}
	    	} else {
			// Every message was over the retry limit and the count already dropped for each, so
			// the fetch is acked if nothing else remains.
			_numMessagesInMemory = _numMessagesInMemory == 0 ? _numMessagesInMemory : _numMessagesInMemory-dmsgs.length;
			if (_numMessagesInMemory == 0) ackMessage(null);
	    	}
        } catch (Throwable e) {
			// Unexpected errors audit-log the filtered batch and pause 60 s; returnVal keeps its
			// last value.
			Server.logError(e);
            auditLogDocument(dmsgs);
			try {
				Thread.sleep(60000L);
			} catch (Exception te) {}
        }
		return returnVal;
	}
}
