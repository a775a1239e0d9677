/*
 * Throttles how many documents are pulled from the broker into the local message store, driven by
 * a high mark (_maxNum) and a low mark (_minNum) read from and saved to Configurator.
 * prepareToExecute first blocks on the Throttle while suspended, then returns a Consumer sized to
 * refill the store up to the high mark, or null when nothing should be read. setMax ties the two
 * together: a high mark of 0 suspends input and interrupts a blocked broker read, and raising it
 * from 0 resumes. Most stepping and priority operations are no-ops.
 */
package com.wm.app.b2b.server.dispatcher;

import com.wm.app.b2b.server.dispatcher.comms.BaseTransport;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransport;
import com.wm.app.b2b.server.dispatcher.comms.BrokerTransportFactory;
import com.wm.app.b2b.server.dispatcher.exceptions.CommException;
import com.wm.app.b2b.server.dispatcher.exceptions.TransportException;
import com.wm.app.b2b.server.dispatcher.frameworks.IDispatcherManager;
import com.wm.app.b2b.server.resources.DispatchExceptionBundle;
import com.wm.app.store.IMessageStore;
import com.wm.app.store.TSException;
import com.wm.control.ControlException;
import com.wm.control.IControlObject;

import java.io.IOException;

public class DefaultInputControl implements IControlObject {
	private String _identity="DEFAULTINPUTCONTROL";
	private static final boolean _debug = false;
	private int _maxNum=10;
	private int _minNum=4;
	private boolean _isRunnable = true;
	private int _stepSize=0;
	private IMessageStore _store;
	/**
	 * Its pending count is kept at 0 or 1 by suspend and resume, and a count of 1 means input is
	 * suspended.
	 */
	private Throttle _state = new Throttle(0,0,true);
    private String _clientId;
    private IDispatcherManager _dm;

   public DefaultInputControl(IDispatcherManager dm, IMessageStore store){
    	_dm = dm;
    	_maxNum = Configurator.getDefaultHighMark();
    	_minNum = Configurator.getDefaultLowMark();
		_store = store;
		_clientId = "DefaultClient";
		
		try {
			// A stored high mark of 0 means the control starts suspended, so no reads happen until
			// setMax raises it.
			if (_maxNum == 0) {
				suspend();
			}
		} catch ( ControlException ce) {
			// Swallow the exception - no impact.
		}
    }
      
	public int getMax() throws ControlException {
		return _maxNum;
	}
	
	public int getMin() throws ControlException {
		return _minNum;
	}
	
	/**
	 * Reports the current message store size as the active count, and wraps store failures in
	 * ControlException.
	 */
	public int getActive() throws ControlException {
		try {
			if (_store == null) {
				throw new ControlException(DispatchExceptionBundle.STORE_MISSING,
							"com.wm.app.b2b.server.resources.DispatchExceptionBundle", _identity);
			}
			return _store.getMsgStoreSize();
		} catch (TSException tse) {
			throw new ControlException(tse);
		}
	}
	
	public int getStepSize() throws ControlException {
		return _stepSize;
	}
	
	public boolean isSuspended() throws ControlException {
		return _state.getCurrentPending() == 1;
	}
	
	public boolean isActive() throws ControlException {
		return false;
	}
	
    /**
     * Returns early when the value is unchanged, so repeated calls neither rewrite the
     * configuration nor toggle suspension.
     */
    public synchronized void setMax(int max) throws ControlException {
	    // if already same, ignore
        if (max == _maxNum) {
            return;
        }
        
        // save the new value
        try {
            // The mark is saved before the field changes, so an IOException leaves both the field
            // and the suspend state as they were.
            Configurator.setDefaultHighMark(max);
        } catch (IOException ioe) {
            throw new ControlException(ioe);
        }

        // Notify the Broker client transport to stop getting events
        if (max == 0) {
            // pause the input list
            suspend();
            _maxNum = max;
        try {
            // now interrupt any blocked getEvents
            BaseTransport baseTransport = null;
            // The transport registered under _clientId is interrupted only when it is a
            // BrokerTransport; lookup or interrupt failures are printed and not rethrown, since
            // the suspend already took effect.
            baseTransport = _dm.getTransport(_clientId);
            if (baseTransport instanceof BrokerTransport) {
                BrokerTransport  brokerTransport = (BrokerTransport) baseTransport;
                brokerTransport.interruptGetEvents();
            }
        } catch (TransportException te) {
            te.printStackTrace();
            System.err.println("DefaultInputControl.interruptGetEvents failed: " + te.getMessage());
        } catch (CommException te) {
            te.printStackTrace();
            System.err.println("_dm.getTransport failed: " + te.getMessage());
        }     
        } else if (_maxNum == 0) {
            // reactivate the input list
            _maxNum = max;
            // This branch runs only when moving from a high mark of 0 to a non-zero value, which
            // undoes the suspend from the max == 0 branch.
            resume();
        } else {
            _maxNum = max;
        }
    }

    public synchronized void setMin(int min) throws ControlException {
	    // if already same, ignore
        if (min == _minNum) {
            return;
        }
        
        // save the new value
        try {
            Configurator.setDefaultLowMark(min);
        } catch (IOException ioe) {
            throw new ControlException(ioe);
        }

        // save the new value
        _minNum = min;
    }

	public void setStepSize(int size) throws ControlException {
		// A negative step size is rejected with the identity and the bad value as message
		// arguments; 0 is accepted.
		if (size < 0) {
			String[]Args = {_identity, String.valueOf(size)};
			throw new ControlException(DispatchExceptionBundle.STEP_SIZE_POSITIVE,
						"com.wm.app.b2b.server.resources.DispatchExceptionBundle", Args);
		}
		_stepSize = size;
	}
	
	public void setPriority(int arg0) throws ControlException {
	}
	
	public void stepUp(int arg0) throws ControlException {
	}
	
	public void stepDown(int arg0) throws ControlException {
	}
	
	public void stepTo(int value) {
	}
	
	public void stepUp() throws ControlException {
		
	}
	
	public void stepDown() throws ControlException {
		
	}
	
	public synchronized void suspend() throws ControlException {
	    // Increments only from 0, so repeated suspends don't stack and a single resume always
	    // reverses them.
	    if (_state.getCurrentPending() == 0) {
    		_state.incrPendingCnt();
    	}
	}
	
    public synchronized void resume() throws ControlException {
    	if (_state.getCurrentPending() == 1){
    		_state.decrPendingCnt();
    	}
    }
    
	public int getPriority() throws ControlException {
		return 0;
	}

	public String getIdentity() throws ControlException {
		return _identity;
	}

	public void reset() throws ControlException {
	}

    /**
     * Returns a Consumer for the number of documents to fetch, or null when the store is missing
     * or closed, still above the low mark, already full, or when the wait is interrupted.
     */
    public Consumer prepareToExecute() throws CommException {
        Consumer consumer = null;       
        int numDocsToRead;
       
		try {
			// Blocks while suspended; an interrupt during the wait returns null, so no read is
			// attempted.
			_state.checkForSuspend(0L);
		} catch ( InterruptedException ie) {
			return null;
		}
		
        try {
            // A missing or closed store backs off for 5 seconds before returning null, rather than
            // the 50 ms used below.
            if (_store == null || _store.isClosed()) {
                Thread.sleep(5000);
                return null;
            }
            int docsInStore = _store.getMsgStoreSize();
            if (docsInStore <= _minNum) {                     
                // For example, with high mark 10, low mark 4 and 3 documents stored, 7 are
                // requested; with 5 stored, the else branch returns null.
                numDocsToRead = _maxNum - docsInStore;
                // Fewer than 1 happens when the high mark is at or below the store size, for
                // example after lowering the high mark under the low mark.
                if (numDocsToRead < 1) {
                    Thread.sleep(50);
                    return null;
                }
                consumer = new Consumer((BrokerTransportFactory)_dm.getTransportFactory(), _clientId, numDocsToRead);
            } else {
                Thread.sleep(50);
                return null;
            }
        }
        catch (TSException tse) {
        } catch (InterruptedException ie) {
        }
        // Both caught exceptions end up here; a TSException from the size query leaves consumer
        // null.
        return consumer;
    }
}
