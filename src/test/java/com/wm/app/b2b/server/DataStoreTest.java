/*
 * Exercises DataStore and XrefJDBCImpl against the embedded database, which setUp prepares once
 * for the whole class, so every test shares the same stored rows and locks. The DataStore tests
 * keep a fixed order of calls: a select takes a lock on the context and key that stays with the
 * calling thread until unlock, and update and delete wait for that lock up to the given limit.
 * Keys built from the current time keep an insert from meeting a row already stored under the same
 * name.
 */
package com.wm.app.b2b.server;

import com.talrero.sc.distributedlocking.LockType;
import com.wm.app.b2b.server.jdbc.InternalDB;
import com.wm.app.b2b.server.util.xref.XRefException;
import com.wm.app.b2b.server.util.xref.XrefJDBCImpl;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.sql.SQLException;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The data store (IS_DATASTORE) and the cross-reference store (ATC_XREF) on the embedded
 * database: entries stored, read, changed and removed under their locks.
 */
public class DataStoreTest
{
	@BeforeClass
	public static void setUp() throws Exception
	{
		// The embedded database is initialized before the data store, since the data store reads
		// and writes through it.
		InternalDB.init();
		DataStore.init();
	}

	/**
	 * Wraps one string under the key "v"; the tests read it back with getString on "v".
	 */
	static IData value(String v)
	{
		IData d = IDataFactory.create();
		IDataUtil.put(d.getCursor(), "v", v);
		return d;
	}

	@Test
	public void storesReadsChangesAndRemovesUnderLocks() throws Exception
	{
		DataStore.insert("orders", "42", value("new"));
		assertTrue(DataStore.keyExists("orders", "42"));

		// The exclusive lock taken here is held by this thread until the unlock below, which is
		// what makes the other thread's update fail.
		IData got = DataStore.select("orders", "42", LockType.EXCLUSIVE, 1000);
		assertEquals("new", IDataUtil.getString(got.getCursor(), "v"));
		// the key is locked for this holder until unlocked; another thread waits and gives up
		final Exception[] other = new Exception[1];
		Thread t = new Thread()
		{
			public void run()
			{
				try
				{
					// A wait limit of 200 runs out while the main thread still holds the exclusive
					// lock, so the update throws and the exception is kept in other[0], the array
					// being the only way out of the anonymous class.
					DataStore.update("orders", "42", value("theirs"), 200);
				}
				catch (Exception e)
				{
					other[0] = e;
				}
			}
		};
		t.start();
		// Joining before the assertion ensures the thread has finished and other[0] is final.
		t.join();
		assertTrue("a second holder cannot take the locked key", other[0] != null);
		// Releasing the lock here lets the update below go through.
		DataStore.unlock("orders", "42");

		DataStore.update("orders", "42", value("paid"), 1000);
		IData again = DataStore.select("orders", "42", LockType.SHARED, 1000);
		DataStore.unlock("orders", "42");
		assertEquals("paid", IDataUtil.getString(again.getCursor(), "v"));

		DataStore.delete("orders", "42", 1000);
		assertFalse(DataStore.keyExists("orders", "42"));
		// A select of a deleted key gives null rather than throwing.
		assertNull(DataStore.select("orders", "42", LockType.SHARED, 1000));
	}

	@Test
	public void deletingAContextTheCallerHasLockedLeavesTheCallersLockHeld() throws Exception
	{
		DataStore.insert("held", "1", value("x"));
		// A null key locks the whole context, not one entry.
		DataStore.lock(LockType.SHARED, "held", null, 1000);
		// One entry was inserted into "held", so deleteContext reports 1.
		assertEquals(1, DataStore.deleteContext("held", 1000));
		IData[] locks = DataStore.listLocksForTarget("held");
		assertNotNull("the caller still holds its context lock", locks);
		// The listed type for a LockType.SHARED lock reads "SHARE".
		assertEquals("SHARE", IDataUtil.getString(locks[0].getCursor(), "type"));
		DataStore.unlock("held", null);
		// Once unlocked, no lock is left on the target and the list is null.
		assertNull(DataStore.listLocksForTarget("held"));
	}

	@Test
	public void deletingAKeyLeavesTheEntryOfAnotherContextWhoseNameAndKeyJoinTheSame() throws Exception
	{
		// Both contexts joined with their keys give the same string, c + "123", so the delete must
		// tell context and key apart.
		String c = "cust" + System.currentTimeMillis();
		DataStore.insert(c + "12", "3", value("12/3"));
		DataStore.insert(c + "1", "23", value("1/23"));
		DataStore.select(c + "12", "3", LockType.SHARED, 1000);
		DataStore.unlock(c + "12", "3");
		DataStore.delete(c + "1", "23", 1000);
		assertTrue(DataStore.keyExists(c + "12", "3"));
		assertFalse(DataStore.keyExists(c + "1", "23"));
	}

	@Test
	public void aDuplicateKeyIsRefused() throws Exception
	{
		String k = "k" + System.currentTimeMillis();
		DataStore.insert("dup", k, value("1"));
		try
		{
			// The key already exists from the line above, so this insert must throw SQLException.
			DataStore.insert("dup", k, value("2"));
			fail("the second insert of a key should fail");
		}
		catch (SQLException expected)
		{
		}
	}

	@Test
	public void crossReferencesAndLatches() throws Exception
	{
		XrefJDBCImpl x = new XrefJDBCImpl();
		// With a null canonical key one is generated, beginning with the object type and a hyphen,
		// for example "customer-…".
		String key = x.createXReference("crm", "C-17", null, "customer");
		assertTrue(key.startsWith("customer-"));
		assertEquals(key, x.getCanonicalKey("crm", "C-17", "customer"));
		assertEquals("C-17", x.getNativeId("crm", key, "customer"));

		assertEquals("N", x.isLatchClosed("crm", key, "customer"));
		x.closeLatch("crm", key, "customer");
		assertEquals("Y", x.isLatchClosed("crm", key, "customer"));
		x.openLatch("crm", key, "customer");
		assertEquals("N", x.isLatchClosed("crm", key, "customer"));

		try
		{
			// The same application, native id and object type a second time throws XRefException.
			x.createXReference("crm", "C-17", key, "customer");
			fail("the same reference twice should fail");
		}
		catch (XRefException expected)
		{
		}
		try
		{
			x.getCanonicalKey("", "C-17", "customer");
			fail("an empty application id should fail");
		}
		catch (XRefException expected)
		{
		}

		x.deleteXReference("crm", key, "customer");
		// After the delete the lookup gives the empty string, not null.
		assertEquals("", x.getCanonicalKey("crm", "C-17", "customer"));
	}
}
