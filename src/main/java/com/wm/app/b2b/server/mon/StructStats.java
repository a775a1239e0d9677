/*
 * Exposes server statistics such as uptime, memory, thread, session and request counts through
 * typed getters. create builds one shared instance after a permission check on the getStats query
 * service. init, which create does not call, loads initial props through that service and
 * subscribes an inner event subscriber whose StatEvent data replaces gSvcStats. Each getter goes
 * through getFromProps, which repeats the permission check, writes an audit entry, reads the named
 * value from the live Statistics values and returns it as text for the getter to convert.
 */
package com.wm.app.b2b.server.mon;

import com.wm.app.b2b.server.event.BaseSubscriber;
import com.wm.app.b2b.server.event.EventManager;
import com.wm.app.b2b.server.event.StatEvent;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;
import com.wm.util.event.Event;

public class StructStats {

	static final NSName svc_getStats = NSName.create("wm.server.query:getStats");

	/**
	 * Event type string taken from a throwaway StatEvent at class load and used as the
	 * subscription key in init.
	 */
	static final String StatsEventType = new StatEvent().getClassName();

	static StructStats gStats = null;

	IData gSvcStats;

	/**
	 * Synchronized so that concurrent first calls build only one instance. The permission check
	 * runs on every call but, unlike getFromProps, writes no audit entry.
	 */
	static synchronized StructStats create() throws ISMException {
		if (!Util.permitInvoke(svc_getStats)) {
			throw new ResourceAccessException(svc_getStats.toString());
		}
		if (gStats == null) {
			gStats = new StructStats();
		}
		return gStats;
	}

	StructStats() throws ISMException {

	}
	
	/**
	 * Must be called separately after create. Inside this class, StatEventSubscriber names the
	 * inner class below, not the top-level one in this package, so its no-argument constructor
	 * applies. Enable and persist flags are set before the subscriber is registered.
	 */
	void init() throws ISMException {
		setProps(Util.serviceInvoke(svc_getStats, null));

		StatEventSubscriber ses = new StatEventSubscriber();
		ses.enable(true);
		ses.setPersist(false);
		// subscribe to stat events
		EventManager.subscribe(StatsEventType, ses);
	}

	public LString getUptime() throws ISMException {
		// The raw text is passed to LString without parsing.
		return new LString((String) getFromProps("uptime"));
	}

	public long getMaxMemory() throws ISMException {
		// Every numeric getter parses text. A missing key yields null, and parseLong or parseInt
		// then throws NumberFormatException; a value outside the int range, such as 3000000000 for
		// an int getter, also throws.
		return (Long.parseLong((String) getFromProps("maxMem")));
	}

	public long getTotalMemory() throws ISMException {
		return (Long.parseLong((String) getFromProps("totalMem")));
	}

	public long getUsedMemory() throws ISMException {
		return (Long.parseLong((String) getFromProps("usedMem")));
	}

	public long getFreeMemory() throws ISMException {
		return (Long.parseLong((String) getFromProps("freeMem")));
	}

	public int getCurrentNumServiceThreads() throws ISMException {
		return (Integer.parseInt((String) getFromProps("svrT")));
	}

	public int getPeakNumServiceThreads() throws ISMException {
		return (Integer.parseInt((String) getFromProps("svrTMax")));
	}

	public int getCurrentNumVMThreads() throws ISMException {
		return (Integer.parseInt((String) getFromProps("sysT")));
	}
	
	public int getPeakNumVMThreads() throws ISMException {
		return (Integer.parseInt((String) getFromProps("sysTMax")));
	}

	public int getCurrentNumSessions() throws ISMException {
		return (Integer.parseInt((String) getFromProps("conn")));
	}

	public int getPeakNumSessions() throws ISMException {
		return (Integer.parseInt((String) getFromProps("connMax")));
	}

	public int getCurrentNumStatefulSessions() throws ISMException {
		return (Integer.parseInt((String) getFromProps("connStatefulSessionsCurrent")));
	}
	
	public int getMaxAllowedStatefulSessions() throws ISMException {
		return (Integer.parseInt((String) getFromProps("connStatefulSessionsLimit")));
	}

	public int getPeakNumStatefulSessions() throws ISMException {
		return (Integer.parseInt((String) getFromProps("connStatefulSessionsPeak")));
	}
	
	public int getCurrentNumLicensedSession() throws ISMException {
		return (Integer.parseInt((String) getFromProps("ssnUsed")));
	}
	
	public int getPeakNumLicensedSession() throws ISMException {
		return (Integer.parseInt((String) getFromProps("ssnPeak")));
	}

	public long getNumCompletedRequests() throws ISMException {
		return (Long.parseLong((String) getFromProps("reqTotal")));
	}

	public long getRequestsPerMinuteCurrent() throws ISMException {
		return (Long.parseLong((String) getFromProps("newReqPM")));
	}

	public long getRequestsPerMinuteLifetime() throws ISMException {
		return (Long.parseLong((String) getFromProps("endReqPM")));
	}

	public long getCurrentAverageServiceRequestTime() throws ISMException {
		return (Long.parseLong((String) getFromProps("reqAvg")));
	}

	public long getLifetimeAverageServiceRequestTime() throws ISMException {
		return (Long.parseLong((String) getFromProps("reqTotAvg")));
	}
	
	public long getNumServiceErrors() throws ISMException {
		return (Long.parseLong((String) getFromProps("errSvc")));
	}
	
    synchronized Object getFromProps(String key) throws ISMException {
		if(!Util.permitInvoke(svc_getStats)) { 
		    throw new ResourceAccessException(svc_getStats.toString()); 
		}
		Util.auditLog(svc_getStats);	
		
		// A fresh snapshot is read on every call, so successive getters may see values from
		// different moments.
		Values stats = Statistics.getStatValues();
		IDataCursor idc = stats.getIData().getCursor();
		// Only the first entry with the given key is used.
		// Statistics keeps its counts as numbers; the getters parse the text.
		if (idc.first(key)){
			// For example, a Long 1024 becomes "1024" for parseLong; a null value is passed
			// through as null.
			return idc.getValue() == null ? null : idc.getValue().toString();
		}
		// A key absent from the statistics also gives null.
		return null;
    }

    /**
     * Synchronized on the instance, like getFromProps, so replacement by events and reads hold the
     * same lock.
     */
    synchronized void setProps(IData props) {
		this.gSvcStats = props;
    }
    
    /*
 	 * Inner class to receive the IS events
 	 */
	class StatEventSubscriber extends BaseSubscriber {
		/**
		 * Only StatEvents are handled, and one without data leaves gSvcStats unchanged.
		 */
		public boolean processEvent(Event event) {
			if (event instanceof StatEvent) {
				IData evtData = ((StatEvent) event).getEventData();
				if (evtData != null) {
					setProps(evtData);
				}
				return true;
			}
			return false;
		}
	}
}
