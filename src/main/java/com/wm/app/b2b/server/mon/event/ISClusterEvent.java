/*
 * Interprets a journal log entry as a cluster event by testing only its minor code, and reuses the
 * package event's construction, so the name comes from the entry's first parameter. The inherited
 * constructor calls initStuff, which dispatches to this class's version. As a result, the event
 * ends up tagged with the cluster event type and code rather than the package ones.
 */
package com.wm.app.b2b.server.mon.event;

import com.wm.app.b2b.server.event.JournalEvent;
import com.wm.app.b2b.server.mon.MessageKey;
import com.wm.app.b2b.server.mon.Util;
import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;

/**
  * Represents the Journal Log Event involving the Cluster.
  */

public class ISClusterEvent extends ISPackageEvent  {

    static final long   serialVersionUID  = 1L;

    ISClusterEvent(JournalEvent jle) throws Exception
	{
        super(jle);
	}

	/**
	 * Runs from the ISPackageEvent constructor, after ISJournalLogEvent has set the server error
	 * type, and overwrites that type and code.
	 */
	void initStuff()
	{
        gEventType = new MessageKey(
            Util.getStringFromBundle(ISMExceptionBundle.CLUSTER_EVENT),
            Util.getLocale(),
            ISMExceptionBundle.CLUSTER_EVENT,
            null);

        gEventCode = ISMonEvtMgr.IS_CLUSTER_EVENT;
	}

	public boolean isCreated()
	{
		return (isJoined());
	}

	public boolean isJoined() {
        // journal minor code 109: cluster created
        if (gMinor == 109)
           return true;
        return false;
    }

	public String hasJoined() {
        // journal minor code 165: a server joined the cluster
        if (gMinor == 165) {
            Object[] parms = gJle.getParms();
            try {
               // A null parameter array or a first parameter that is not a String yields null
               // instead of throwing.
               String server = (String) parms[0];
               return server;
            } catch (ClassCastException cce) {
                return null;
            } catch (NullPointerException npe) {
                return null;
            }
        } return null;
    }

	public String hasLeft() {
        // journal minor code 166: a server left the cluster
        if (gMinor == 166) {
            Object[] parms = gJle.getParms();
            try {
               String server = (String) parms[0];
               return server;
            } catch (ClassCastException cce) {
                return null;
            } catch (NullPointerException npe) {
                return null;
            }
        } return null;
    }

	public boolean isDeleted() { return false; }

	public boolean isFailed()
	{
        // Return true if it's join failed
        if (gMinor == 161)
           return true;
        return false;
	}

	/**
	 * Overrides the package check on minor code 32, so every cluster event reports operational.
	 */
	public boolean isOperational()
	{
		return true;
	}
}
