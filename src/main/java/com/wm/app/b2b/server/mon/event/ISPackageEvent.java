/*
 * Turns a journal log entry into a package event whose name is the entry's first parameter and
 * whose state checks test only the minor code, never the major code. The constructor sets the name
 * before calling initStuff. Subclasses such as ISClusterEvent override initStuff to apply their
 * own event type and code.
 */
package com.wm.app.b2b.server.mon.event;

import com.wm.app.b2b.server.event.JournalEvent;
import com.wm.app.b2b.server.mon.MessageKey;
import com.wm.app.b2b.server.mon.Util;
import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;

/**
  * Represents the Journal Log Event involving the Packaging.
  */

public class ISPackageEvent extends ISJournalLogEvent
{

    static final long   serialVersionUID  = 1L;

    ISPackageEvent(JournalEvent jle) throws Exception
	{
        super(jle);
        Object[] parms = gJle.getParms();
        // With no parameters the name stays null; a first parameter that is not a String
        // propagates a ClassCastException out of the constructor.
        if(parms != null && parms.length > 0) {
            try {
               gName = (String) parms[0];
            } catch (ClassCastException cce) {
               throw cce;
            }
         }
        initStuff();
	}

	void initStuff()
	{
        gEventType = new MessageKey(
            Util.getStringFromBundle(ISMExceptionBundle.PACKAGE_EVENT),
            Util.getLocale(),
            ISMExceptionBundle.PACKAGE_EVENT,
            null);

        gEventCode = ISMonEvtMgr.IS_PACKAGE_EVENT;
	}

	// The checks below match on the journal entry's minor code.

	public boolean isStarting()
	{
		if(gMinor == 5) {
			return true;
		}
		return false;
	}

	public boolean isStopping()
	{
		if(gMinor == 34) {
			return true;
		}
		return false;
	}

	public boolean isOperational()
	{
        if(gMinor == 32) {
			return true;
		}
		return false;
	}

	public boolean isReloaded()
	{
		if(gMinor == 33) {
			return true;
		}
		return false;
	}

	public boolean isFailed()
	{
		if(gMinor == 35) {
			return true;
		}
		return false;
	}

	public boolean isRemoved()
	{
		if(gMinor == 37) {
			return true;
		}
		return false;
	}


}
