/*
 * Picks the event class for a journal entry from its major and minor codes. Package, port or
 * cluster events are built for the codes tested below; otherwise it returns the plain
 * ISJournalLogEvent, which is built first only so those codes can be read.
 */
package com.wm.app.b2b.server.mon.event;

import com.wm.app.b2b.server.event.JournalEvent;

/**
 *	This class creates the appropriate ISJournalLogEvent derivative based on the
 *	major and minor codes of the journal log entry.
 *
 */
class JournalLogEventFactory
{
	static boolean _dbg = false;
	
	static ISJournalLogEvent create(JournalEvent in_event) throws Exception
	{
		ISJournalLogEvent evt = new ISJournalLogEvent(in_event);	
		int major = evt.getJournalLogEntry().getMajor();
		int minor = evt.getJournalLogEntry().getMinor();
		
		if(_dbg)
		System.out.println("Major code = "+major+", minor code = "+minor);
		// The tests run in order. For example, major 51 with minor 8 yields an ISPortEvent, but
		// major 51 with any other minor returns the plain wrapper.
		if (major == 28)
		{
			if(_dbg)
			System.out.println("JournalLogEventFactory: Creating an ISPackageEvent");
			return(new ISPackageEvent(in_event));
		}
		else if (major == 70 || (major == 51 && minor==8))
		{
			if(_dbg)
			System.out.println("JournalLogEventFactory: Creating an ISPortEvent");
			return(new ISPortEvent(in_event));
		}
		else if (major == 33)
		{
			if(_dbg)
			System.out.println("JournalLogEventFactory: Creating an ISClusterEvent");
			return(new ISClusterEvent(in_event));
		}

		if(_dbg)
		System.out.println("JournalLogEventFactory: Creating an ISJournalLogEvent");
		return(evt);
	}
}
