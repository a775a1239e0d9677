package com.wm.app.b2b.server.mon.event;

import com.wm.app.b2b.server.event.JournalEvent;
import com.wm.app.b2b.server.mon.ISMException;
import com.wm.app.b2b.server.mon.ISPort;
import com.wm.app.b2b.server.mon.MessageKey;
import com.wm.app.b2b.server.mon.Util;
import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;

/** Derived version of the ISPackageEvent class specific to port events
 */
public class ISPortEvent extends ISPackageEvent
{
	/**
	 * The serialized form must stay compatible with ISPackageEvent's, so change this only when the
	 * fields of this class change.
	 */
	static final long serialVersionUID = 1;


	ISPortEvent(JournalEvent je) throws Exception
	{
		super(je);
	}
	
	/**
	 * Overrides the package settings so that port events carry the port event type and event code
	 * 7 instead.
	 */
	void initStuff()
	{
		gEventType = new MessageKey(Util.getStringFromBundle(ISMExceptionBundle.PORT_EVENT), 
									Util.getLocale(), 
									ISMExceptionBundle.PORT_EVENT, 
									null);
		gEventCode = 7;
	}


	/** Returns true if this port is in the process of starting
	 */
	public boolean isStarting()
	{
		// Each predicate tests one minor code, so at most one of them is true for a given event. A
		// minor code outside the listed ones makes them all false.
		if (gMinor==23) return (true);
		else return (false);
	}

	
	/** Returns true if this port is in the process of stopping
	 */
	public boolean isStopping()
	{
		if (gMinor==24) return (true);
		else return (false);
	}
	

	/** Returns true if this port is operational
	 */
	public boolean isOperational()
	{
		if (gMinor==17) return (true);
		else return (false);
	}
	
	
	/** Returns true if this port has stopped
	 */
	public boolean isStopped()
	{
		if (gMinor==18) return (true);
		else return (false);
	}
	

	/** Returns true if this port has failed
	 */
	public boolean isFailed()
	{
		if (gMinor==26) return (true);
		else return (false);
	}

	/* @return true if a socket exception has been received for this port */
	public boolean isSocketException()
	{
		if( gMinor==27) return true;
		else return false;
	}

	/* @return true if this port has denied access to a particular service */
	public boolean isServiceAccessDenied()
	{
		if( gMinor==8) return true;
		else return false;
	}

	/* @return true if this port has denied access to a particular ip address */
	public boolean isIPAccessDenied()
	{
		if( gMinor==25) return true;
		else return false;
	}

	/** Returns true if this port has been removed
	 */
	public boolean isRemoved() 
	{
		if (gMinor==28) return(true);
		else return(false);
	}

	
	/** Returns an instance of ISPort for this port 
	 *
	 *	@return the ISPort object
	 */ 
	public ISPort getPort() throws ISMException
	{
		// Looks the port up by the event's name at call time, so the result reflects the port's
		// current state rather than its state when the event was raised.
		return(ISPort.getPort(gName));
	}

}
