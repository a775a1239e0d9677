/*
 * Runs one service call on a thread from ThreadManager and lets the caller block until the call's
 * output or exception is ready. The constructor clones the caller's current invoke state. If that
 * state carries HTTP protocol info, the constructor swaps it for a copy whose properties sit in a
 * map. run() puts that state, or else the session's user, and the session on the worker thread. It
 * then invokes the service, stores the output or exception, and sets done and notifies under this
 * object's monitor. getIData and getData wait on that same monitor, so start() must be called
 * first or they block until interrupted.
 */
package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.util.JournalLogger;
import com.wm.util.Values;

import java.io.IOException;
import java.util.HashMap;
import java.util.Set;

/**
 * A thread for asynchronously executing a service.
 */
public class ServiceThread implements Runnable{
    public static final int SVCTHRD0001               = 1;
    NSName         service;  // the service
    Session        session;  // the session
    IData input;    // the inputs
    IData    output;  // the outputs
    InvokeState    state; // invoke state passed from main thread.
    Exception      e;  // an exception
    boolean        done; // flag for invocation complete
    public ServiceThread(NSName service, Session session, IData input) {
      this.service = service;
      this.session = session;
      this.input = input;
      this.done = false;
      // The clone is taken on the calling thread, so the worker runs with the caller's state as it
      // stood at construction.
      if(InvokeState.getCurrentState()!=null){
        this.state=(InvokeState)InvokeState.getCurrentState().clone();
        ProtocolInfoIf pi=this.state.getProtocolInfoIf();
        // If copying the HTTP properties throws, setProtocolInfoIf is never reached and the cloned
        // state keeps its original protocol info.
        try{
          if(pi instanceof HTTPState) {
            TmpProtocolInfoIf tmp=new TmpProtocolInfoIf(pi);
            state.setProtocolInfoIf(tmp);
          }
        }catch(Throwable t){}
      }
    }

    public ServiceThread(NSName service, Session session, Values input) {
        this(service, session, (IData)input);
    }

    public void start() {
    	ThreadManager.runTarget(this);
    }

    public void run() {
    	// The whole body holds this object's monitor, so a waiter cannot see done as true before
    	// output or e has been stored.
    	synchronized(this) {
    		Thread myThread = Thread.currentThread();
    		String threadName = null;
    		// The thread name uses the session user's name first, then the session ID, and falls
    		// back to the current time in milliseconds.
    		if(session!=null) {
    	    	if(session.getUser()!=null) {
    	    		threadName=session.getUser().getName();
    	     	}
    	     	else if(session.getSessionID()!=null){
    	     			threadName=session.getSessionID();
    	     	}	
    	    }
    		try{
    			if(threadName == null)
        		threadName = String.valueOf(System.currentTimeMillis());
    		}catch(Exception e) {
    			threadName = "ThreadName";
    		}
    		myThread.setName("IS <"+ threadName + "#" + service + ">");
	
    		// The cloned state takes precedence. Without one, only the session's user is
    		// installed, and only when both the session and its user are non-null.
    		if(state!=null)
      			InvokeState.setCurrentState(state);
    		else if (session != null && session.getUser() != null)
      			InvokeState.setCurrentUser(session.getUser());
    		InvokeState.setCurrentSession(session);

    		try {
      			output = ServiceManager.invoke(service, input, false);
    		} catch(Exception e) {
      			this.e = e;
    		}

    		// done is set before notify, so a caller that reaches getIData after run has finished
    		// sees it and skips the wait.
    		this.done = true;
    		this.notify();
    	}
    }

    /**
     * Get the output from the service. Note, this method can block.
     */
    public Values getData() throws Exception {
        IData id = getIData();

        // Output that is already a Values is returned as is. Anything else, including null, goes
        // through Values.use.
        if ((id != null) && (id instanceof Values)) {
            return((Values)id);
        }

        return (Values.use(id));
    }

    /**
     * Get the output from the service. Note, this method can block.
     */
    public IData getIData() throws Exception {
        try {
            synchronized(this) {
                // The method waits only while run has not finished, and run's notify ends the
                // wait.
                if (!done) {
                    wait();
                }
            }
        } catch (InterruptedException e) {
            // After an interrupt, the method still goes on to rethrow any stored exception or
            // return output, which may still be null.
            JournalLogger.logError(1, 59, service.toString());
        }

       if (e != null) {
           throw e;
       }

       return output;
    }

    /**
     * A snapshot of the protocol properties. Every later read or write touches only this map,
     * never the source protocol info.
     */
    class TmpProtocolInfoIf extends HTTPState {
      HashMap<String, Object> data=new HashMap<String, Object>();

      TmpProtocolInfoIf(ProtocolInfoIf state) throws IOException {
        String[] list=state.getProtocolPropertyList();
        for(String key : list) {
          data.put(key, state.getProtocolProperty(key));
        }
      }

      @SuppressWarnings("unchecked")
      public Object getProtocolProperty(String key) {
        return data.get(key);
      }

      /**
       * Names of the stored properties, or null when there are none.
       */
      public String[] getProtocolPropertyList() {
        // With no properties this returns null rather than an empty array, which is why the caller
        // below checks for null.
        String[] retval=null;
        @SuppressWarnings("rawtypes")
        Set s=data.keySet();
        int size=s.size();
        if(size >0) {
          retval=new String[size];
          s.toArray(retval);
        }
        return retval;
      }

      /**
       * Get the response headers
       */
      public IData getResponseProtocolProperties() {
        IData retval=IDataFactory.create();
        IDataCursor cur=retval.getCursor();
        String[] keys=getProtocolPropertyList();
        String key;
        if(keys!=null) {
          for(int i=0; i<keys.length; i++) {
            key=keys[i];
            cur.insertAfter(key, data.get(key));
          }
        }
        cur.destroy();
        return retval;
      }

      /**
       * The value is stored unconditionally, and the method always reports success.
       */
      public boolean setProtocolProperty(String key, String value) {
        data.put(key, value);
        return true;
      }
    }
}
