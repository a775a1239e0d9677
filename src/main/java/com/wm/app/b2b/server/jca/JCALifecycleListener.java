package com.wm.app.b2b.server.jca;

import com.wm.util.JournalLogger;
import com.wm.util.lifecycle.LifecycleEvent;
import com.wm.util.lifecycle.LifecycleListener;

import javax.resource.ResourceException;
import javax.resource.spi.ManagedConnection;

/**
 * A simple lifecycle listener that returns the associated connection
 * to the pool when it receives one of the handled lifecycle events.
 */
public class JCALifecycleListener implements LifecycleListener {
	
	private WmConnectionPool connectionPool = null;
	private ManagedConnection connection = null;
	
	/**
	 * Create a new Listener
	 * @param connPool - connection pool associated with the managed connection
	 * @param connection - managed connection
	 */
	public JCALifecycleListener (WmConnectionPool connPool, ManagedConnection connection) {
		connectionPool = connPool;
		this.connection = connection;
	}
	
	/**
	 * Event types 1, 2 and 3 release the connection back to the pool.
	 * @see com.wm.util.lifecycle.LifecycleListener#update(LifecycleEvent)
	 */
	public void update(LifecycleEvent e) {
		
		if (e.getEventType() == 1) {
			JournalLogger.logDebug(5,142);
			
			// A failed release is logged and swallowed so the event source keeps running.
			try {
				releaseConnection(e.getMessage());
			} catch (ResourceException ex) {
				JournalLogger.logDebug (9998, 142, ex);
			}
		}
		else if (e.getEventType() == 2) {
			JournalLogger.logDebugPlus (6,142);
			
			try {
				releaseConnection(e.getMessage());
			} catch (ResourceException ex) {
				JournalLogger.logDebugPlus (9998, 142, ex);
			}
		}
		else if (e.getEventType() == 3) {
			JournalLogger.logDebugPlus (17,142);
			
			try {
				releaseConnection(e.getMessage());
			} catch (ResourceException ex) {
				JournalLogger.logDebug (9998, 142, ex);
			}
		}
	}
	
	/**
	 * Release the associated connection to the pool.
	 * @param message - possible message from the LifecycleEvent (ignored)
	 * @throws ResourceException
	 */
	protected void releaseConnection(String message) throws ResourceException {
		JournalLogger.logDebugPlus (10,142);
		// Releases this connection back to its pool. The event message is not passed on.
		connectionPool.releaseConnection (connection, true, false);
	}

	/**
	 * Dumps the state of the JCALifecycleListener.
	 * @return a String representation of the JCALifecycleListener
	 */
	public String toString() {
		return connectionPool.toString() + connection.toString();
	}
	
	/**
	 * Returns the hashcode of the JCALifecycleListener.
	 */
	public int hashCode() {
		// Derived from toString so that it agrees with equals on pool and connection.
		return toString().hashCode();
	}
	
	/**
	 * Determine if two listeners are the same by comparing their pools and connections.
	 * 
	 * @param obj The object to compare with
	 * @return true if both pool and connection are equal, false otherwise.
	 */
	public boolean equals(Object obj) {
		// Assumes the pool and connection are not null; a null field throws NullPointerException
		// here and in toString.
		if (obj instanceof JCALifecycleListener) {
			JCALifecycleListener listener = (JCALifecycleListener) obj;
			return ((connectionPool.equals(listener.connectionPool)) && 
					(connection.equals(listener.connection)));
		}
		return false;
	}
}
