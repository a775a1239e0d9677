/*
 * Wraps a journal log entry and answers whether it is one of several server events by matching the
 * entry's major and minor codes, which the constructor copies once. The boolean checks return
 * false, and the String or IData checks return null, when the codes differ or the parameters are
 * not usable. The constructor tags every instance as a server error event. Subclasses such as
 * ISPackageEvent replace that tag and fill in the name.
 */
package com.wm.app.b2b.server.mon.event;

import com.wm.app.b2b.server.event.JournalEvent;
import com.wm.app.b2b.server.mon.MessageKey;
import com.wm.app.b2b.server.mon.Util;
import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;
import com.wm.app.log.JournalLogEntry;
import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.io.IOException;

/**
  * Parent class that represents a Journal Log Event.
  */
public class ISJournalLogEvent extends ISEvent
{
    static final long serialVersionUID = 1L;

    protected JournalLogEntry gJle;
    /**
     * Stays null here; ISPackageEvent sets it from the entry's first parameter.
     */
    protected String          gName;
    protected int gMajor, gMinor;

    public ISJournalLogEvent(JournalEvent jle) throws IOException
	{
		gJle = jle.getJournalLogEntry();
		gMajor = gJle.getMajor();
		gMinor = gJle.getMinor();
        gEventType = new MessageKey(
                     Util.getStringFromBundle(ISMExceptionBundle.SERVER_ERROR_EVENT),
                     Util.getLocale(),
                     ISMExceptionBundle.SERVER_ERROR_EVENT,
                     null);
        gEventCode = ISMonEvtMgr.IS_SERVER_ERROR_EVENT;
	}

    /**
     * RETURN the JournalLogEntry object that was passed in
     */
    public JournalLogEntry getJournalLogEntry()
    {
        return gJle;
    }

	public String getName()
	{
      return gName;
    }


    /**
     * personality methods, matched on the journal entry's major/minor codes
     */

    public boolean isServerStarting()
    {
        if(gMajor == 25 &&
           gMinor == 1)
        return true;
        return false;
    }

    public boolean hasServerStarted()
    {
        if(gMajor == 14 &&
           gMinor == 2)
        return true;
        return false;
    }

    public boolean isServerStopping()
    {
        // Codes 14/5 cover both stop and restart, so a restart reason is excluded here. For
        // example, a first parameter of "restarting" makes this false, while a null parameter
        // array makes it true.
        if(gMajor == 14 &&
           gMinor == 5 &&
           !isServerRestarting())
        return true;
        return false;
    }

    public boolean hasServerStopped()
    {
        if(gMajor == 14 &&
           gMinor == 6)
        return true;
        return false;
    }

    public boolean isServerRestarting()
    {
        if(gMajor == 14 &&
           gMinor == 5) {
            Object[] parms = gJle.getParms();
            try {
               String reason = (String) parms[0];
               // The comparison ignores case, and a null reason simply does not match. A missing
               // parameter array is caught below and counts as not restarting.
               if (!"Restarting".equalsIgnoreCase(reason)) return false;
               return true;
            } catch (ClassCastException cce) {
                return false;
            } catch (NullPointerException npe) {
                return false;
            }
        } return false;
    }

    public String isAuthenticationDenied()
    {
        if(gMajor == 53 &&
           gMinor == 2) {
            Object[] parms = gJle.getParms();
            try {
               String user = (String) parms[0];
               return user;
            } catch (ClassCastException cce) {
                return null;
            } catch (NullPointerException npe) {
                return null;
            }
        } return null;
    }

    /**
     * Always returns null; no journal code is mapped to this check.
     */
    public String isFirstSoapInvoke()
    {
        return null;
    }

    public String isServiceCreated()
    {
       // Major code 28 with minor 53 marks a created service and minor 54 a removed one; both
       // share isServiceAction.
       return isServiceAction(53);
    }

    public String isServiceRemoved()
    {
       return isServiceAction(54);
    }

    private String isServiceAction(int minor)
    {
        if(gMajor == 28 &&
           gMinor == minor) {
                Object[] parms = gJle.getParms();
                // The name is returned only when the entry carries exactly one parameter; none or
                // several give null.
                if(parms != null && parms.length == 1) {
                    return (String) parms[0];
                }
        }

        return null;
    }

    public IData isAuthorizationDenied()
    {
        if(gMajor == 15 &&
           gMinor == 4) {
            Object[] parms = gJle.getParms();
            try {
               // Builds a two-entry IData keyed "service" and "user" from the first two
               // parameters; a null parameter array or a non-String value gives null.
               String[][] pairs = {
                     {"service", (String) parms[0]},  // service fullname
                     {"user", (String) parms[1]}      // user
               };
               IData out = IDataFactory.create(pairs);
               return out;
            } catch (ClassCastException cce) {
               return null;
            } catch (NullPointerException npe) {
               return null;
            }
        } return null;
    }
}
