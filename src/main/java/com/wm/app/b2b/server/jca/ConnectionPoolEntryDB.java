package com.wm.app.b2b.server.jca;

import com.wm.app.b2b.server.jca.resources.WmConnectionBundle;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.resource.ResourceException;
import javax.resource.spi.ConnectionRequestInfo;
import javax.resource.spi.ManagedConnection;
import javax.security.auth.Subject;

/**
 * The connections of one pool, each with the subject and request info it was made for, whether it
 * is available or busy, and when it was last handed back. Callers synchronize on the instance.
 */
class ConnectionPoolEntryDB
{
	private final String _poolName;
	/**
	 * Keyed by managed connection. Insertion order is kept, so scans walk connections in the order
	 * they were added.
	 */
	private final Map _entries = new LinkedHashMap();
	/**
	 * Count of entries with available set; every change to an entry's flag must adjust it, or
	 * getAvailableCount drifts.
	 */
	private int _available = 0;

	ConnectionPoolEntryDB(String poolName)
	{
		_poolName = poolName;
	}

	private static class Entry
	{
		Subject subject;
		ConnectionRequestInfo cri;
		boolean available = true;
		/**
		 * Starts at creation time, so a connection that is never used ages from when it was added.
		 */
		long lastUsed = System.currentTimeMillis();
	}

	/**
	 * Adds a new connection, available.
	 */
	synchronized void addPoolEntry(Subject subject, ConnectionRequestInfo cri, ManagedConnection mc)
		throws ResourceException
	{
		// A null or already-pooled connection is rejected, so one connection never has two
		// entries.
		if (mc == null || _entries.containsKey(mc))
			throw WmConnectionLogger.genResourceException(WmConnectionBundle.DUPLICATE_CONNECTION, new String[] {_poolName});
		Entry e = new Entry();
		e.subject = subject;
		e.cri = cri;
		_entries.put(mc, e);
		_available++;
	}

	synchronized boolean contains(ManagedConnection mc)
	{
		return mc != null && _entries.containsKey(mc);
	}

	synchronized int getEntryCount()
	{
		return _entries.size();
	}

	synchronized int getAvailableCount()
	{
		return _available;
	}

	synchronized List getAllConnections()
	{
		return new ArrayList(_entries.keySet());
	}

	/**
	 * The available connections made for this subject and request info.
	 */
	synchronized List getAvailableConnections(Subject subject, ConnectionRequestInfo cri)
	{
		List l = new ArrayList();
		for (Iterator i = _entries.entrySet().iterator(); i.hasNext(); )
		{
			Map.Entry me = (Map.Entry)i.next();
			Entry e = (Entry)me.getValue();
			// Subject and request info must both match by equals; null matches only null.
			if (e.available && same(e.subject, subject) && same(e.cri, cri))
				l.add(me.getKey());
		}
		return l;
	}

	/**
	 * Up to count (0: all) available connections, least recently used first, last handed back
	 * before the cutoff (0: any time).
	 */
	synchronized List getAvailableConnections(int count, long cutoff)
	{
		List l = new ArrayList();
		List times = new ArrayList();
		for (Iterator i = _entries.entrySet().iterator(); i.hasNext(); )
		{
			Map.Entry me = (Map.Entry)i.next();
			Entry e = (Entry)me.getValue();
			if (!e.available || (cutoff != 0L && e.lastUsed >= cutoff))
				continue;
			// Insertion sort on lastUsed. Using <= puts a later entry after equal times, so ties
			// keep map order: times 5, 3, 5 give 3, 5 (first), 5 (second).
			int at = 0;
			while (at < times.size() && ((Long)times.get(at)).longValue() <= e.lastUsed)
				at++;
			l.add(at, me.getKey());
			times.add(at, Long.valueOf(e.lastUsed));
		}
		// Oldest first, so trimming keeps the connections that have been idle longest.
		if (count > 0 && l.size() > count)
			l = new ArrayList(l.subList(0, count));
		return l;
	}

	synchronized void markBusy(ManagedConnection mc)
	{
		Entry e = (Entry)_entries.get(mc);
		// Only an available entry lowers the count, so marking busy twice changes nothing; unknown
		// connections are ignored.
		if (e != null && e.available)
		{
			e.available = false;
			_available--;
		}
	}

	synchronized void markAvailable(ManagedConnection mc)
	{
		Entry e = (Entry)_entries.get(mc);
		if (e != null)
		{
			// Releasing twice counts once, but lastUsed is refreshed on every call.
			if (!e.available)
			{
				e.available = true;
				_available++;
			}
			e.lastUsed = System.currentTimeMillis();
		}
	}

	/**
	 * Removes an available connection; one that is busy or unknown is a data error.
	 */
	synchronized void removePoolEntry(ManagedConnection mc)
		throws ResourceException
	{
		Entry e = (Entry)_entries.get(mc);
		if (e == null || !e.available)
			throw WmConnectionLogger.genResourceException(WmConnectionBundle.DATA_ASSERT_ERROR, new String[] {_poolName});
		_entries.remove(mc);
		_available--;
	}

	/**
	 * Removes the connection whether it is busy or not.
	 */
	synchronized void removePoolEntryForced(ManagedConnection mc)
		throws ResourceException
	{
		// An unknown connection leaves the map as it was; only an available entry lowers the
		// count.
		Entry e = (Entry)_entries.remove(mc);
		if (e == null)
			throw WmConnectionLogger.genResourceException(WmConnectionBundle.DATA_ASSERT_ERROR, new String[] {_poolName});
		if (e.available)
			_available--;
	}

	synchronized void reset()
	{
		_entries.clear();
		_available = 0;
	}

	private static boolean same(Object a, Object b)
	{
		return a == null ? b == null : a.equals(b);
	}
}
