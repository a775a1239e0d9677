package com.wm.app.b2b.server.ostore;

import com.wm.util.Values;

import org.junit.Test;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * A cached result lives for its time to live, and a new result starts it again.
 */
public class CacheExpiryTest
{
	@Test
	public void entriesExpireAfterTheirTimeToLive() throws Exception
	{
		Values in = new Values();
		in.put("a", "1");
		Values out = new Values();
		out.put("c", "3");
		// A 200 ms time to live. The 250 ms sleep outlasts it, and reset starts a new 200 ms.
		CacheEntry ce = new CacheEntry(in, out, 200L);
		assertFalse(ce.isExpired());
		// The entry compares equal to the input it was cached for.
		assertTrue(ce.equals(in));
		Thread.sleep(250L);
		assertTrue(ce.isExpired());
		ce.reset(out, 200L);
		assertFalse(ce.isExpired());
	}
}
