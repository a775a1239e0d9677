/*
 * Runs one service call as a given user within a given session on another thread. run sets that
 * thread's invoke user and session and calls the service, keeping either the output or the
 * exception. It notifies in finally, so a waiter wakes even when the call fails.
 */
package com.wm.app.b2b.server;

import com.wm.lang.ns.NSName;
import com.wm.util.Values;

class SessionInvoke implements Runnable {
	Values in;
	Session ssn;
	User user;
	NSName svcName;
	
	Values out;
	Exception error;
	
        SessionInvoke(
	  Session ssn, 
	  User user, 
	  NSName svcName, 
	  Values in) {
	    this.in = in;
	    this.ssn = ssn;
	    this.user = user;
	    this.svcName = svcName;
        }
        public void run() {
	  try {
	    InvokeState.setCurrentUser(user);
	    InvokeState.setCurrentSession(ssn);
	    out = ServiceManager.invoke(svcName,in,false);

	  }
	  catch ( Exception e ) {
	    error = e;
	  }
	  finally {
	    synchronized (this) {
	      notify();
	    }
	  }
	}
}
