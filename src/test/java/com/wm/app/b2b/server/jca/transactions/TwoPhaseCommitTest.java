/*
 * Runs real two-phase commits of one insert into two in-memory Derby databases under
 * WmTransactionManager. Each XAResource is wrapped in Flaky, so a test can make a prepare refuse
 * or a commit fail. Static flags, reset before each test, steer Flaky. A registered
 * ResourceResolver maps the ids recorded with setXRID back to fresh XAResources, so
 * RecoveryManager can finish what a failed commit left. The tests check the rows in both databases
 * and the pending records of XARecoveryStore after a clean commit, a refused prepare, a recovered
 * commit and one long log record.
 */
package com.wm.app.b2b.server.jca.transactions;

import com.wm.app.b2b.server.jca.transactions.recovery.ITXStatus;
import com.wm.app.b2b.server.jca.transactions.recovery.RecoveryManager;
import com.wm.app.b2b.server.jca.transactions.recovery.store.XARecoveryStore;
import com.wm.app.b2b.server.jca.transactions.recovery.store.XATransactionRecord;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.HashMap;
import java.util.Map;

import javax.sql.XAConnection;
import javax.transaction.HeuristicMixedException;
import javax.transaction.RollbackException;
import javax.transaction.Transaction;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

import org.apache.derby.jdbc.EmbeddedXADataSource;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.fail;

/**
 * Two-phase commit over two Derby databases through the server's transaction manager, and the
 * recovery log read back after a failure in the middle of the commit.
 */
public class TwoPhaseCommitTest
{
	/**
	 * The resource id comes from the part after the seven characters of "memory:", so memory:xa1
	 * gives derby-xa1.
	 */
	static final String[] DBS = { "memory:xa1", "memory:xa2" };
	/**
	 * Maps each resource id to its database name. It is filled in setUp and read by the resolver
	 * during recovery.
	 */
	static final Map<String, String> XRIDS = new HashMap<String, String>();
	/**
	 * Counts commit calls across every Flaky in a transaction. It is shared so that failCommitNo
	 * can pick out the second branch.
	 */
	static int commits = 0;
	/**
	 * The value -1 never matches, since commits counts up from 1.
	 */
	static int failCommitNo = -1;
	/**
	 * This flag makes a resource refuse to prepare only together with that Flaky's own
	 * failsPrepare.
	 */
	static boolean failPrepare = false;

	/**
	 * Each call opens a new XA connection. With "create", Derby makes the database on first use,
	 * so setUp and every later call reach the same in-memory database.
	 */
	static XAConnection open(String db) throws Exception
	{
		EmbeddedXADataSource ds = new EmbeddedXADataSource();
		ds.setDatabaseName(db);
		ds.setCreateDatabase("create");
		return ds.getXAConnection();
	}

	@BeforeClass
	public static void setUp() throws Exception
	{
		for (String db : DBS)
		{
			XAConnection xc = open(db);
			Statement st = xc.getConnection().createStatement();
			st.executeUpdate("CREATE TABLE T (ID INT)");
			xc.close();
			XRIDS.put("derby-" + db.substring(7), db);
		}
		// The resolver opens a fresh XAResource for a known id and returns null for any other id.
		ResourceResolver.registerResolver(new ResourceResolverIf()
		{
			public XAResource resolve(String xrid) throws ResourceResolutionException
			{
				try
				{
					return XRIDS.containsKey(xrid) ? open(XRIDS.get(xrid)).getXAResource() : null;
				}
				catch (Exception e)
				{
					throw new ResourceResolutionException(e);
				}
			}

			public boolean release(XAResource xar)
			{
				return false;
			}
		});
	}

	@AfterClass
	public static void tearDown() throws Exception
	{
		XARecoveryStore.shutdown();
	}

	/**
	 * Flaky reads these statics, so each test starts with no failure set.
	 */
	@Before
	public void reset()
	{
		commits = 0;
		failCommitNo = -1;
		failPrepare = false;
	}

	/** Inserts the id into both databases in one transaction of the server's manager. */
	static void insertBoth(int id, boolean failOne) throws Exception
	{
		WmTransactionManager tm = (WmTransactionManager)ISARTTransactionBridge.getInstance().getARTTransactionManager();
		tm.begin();
		Transaction tx = tm.getTransaction();
		try
		{
			for (int i = 0; i < DBS.length; i++)
			{
				XAConnection xc = open(DBS[i]);
				// The id set before enlisting names this branch in the recovery log. It must be a
				// key in XRIDS, or recovery cannot resolve it.
				tm.setXRID("derby-" + DBS[i].substring(7));
				// Only the wrapper of the second database (i == 1) can refuse to prepare, and only
				// when both failOne and failPrepare are set.
				tx.enlistResource(new Flaky(xc.getXAResource(), failOne && i == 1));
				Statement st = xc.getConnection().createStatement();
				st.executeUpdate("INSERT INTO T VALUES (" + id + ")");
			}
			tm.commit();
		}
		finally
		{
			// This runs whether commit returns or throws, and two of the tests make it throw.
			tm.cleanup();
		}
	}

	static int count(String db, int id) throws Exception
	{
		XAConnection xc = open(db);
		Connection c = xc.getConnection();
		ResultSet rs = c.createStatement().executeQuery("SELECT COUNT(*) FROM T WHERE ID = " + id);
		rs.next();
		int n = rs.getInt(1);
		c.close();
		xc.close();
		return n;
	}

	@Test
	public void bothBranchesCommit() throws Exception
	{
		insertBoth(1, false);
		assertEquals(1, count(DBS[0], 1));
		assertEquals(1, count(DBS[1], 1));
		// A completed commit leaves no pending record in the recovery log.
		assertEquals(0, XARecoveryStore.getInstance().getPendingRecords().length);
	}

	@Test
	public void aFailedPrepareRollsBothBack() throws Exception
	{
		failPrepare = true;
		try
		{
			// The second branch rolls itself back in prepare, so commit throws RollbackException
			// and neither database keeps id 2.
			insertBoth(2, true);
			fail("commit should roll back");
		}
		catch (RollbackException expected)
		{
		}
		assertEquals(0, count(DBS[0], 2));
		assertEquals(0, count(DBS[1], 2));
		assertEquals(0, XARecoveryStore.getInstance().getPendingRecords().length);
	}

	@Test
	public void recoveryCommitsWhatACrashLeftPrepared() throws Exception
	{
		// Worked count: the first branch's commit makes commits 1 and goes through. The second
		// makes it 2, which equals failCommitNo, so it throws XAER_RMFAIL and commit reports a
		// mixed outcome.
		failCommitNo = 2;
		try
		{
			insertBoth(3, false);
			fail("the second branch should fail to commit");
		}
		catch (HeuristicMixedException expected)
		{
		}
		// the failed branch stays prepared (and holds its locks) until recovery ends it

		// restart: the log is read back from its files
		XARecoveryStore.shutdown();
		XARecoveryStore.init();
		assertEquals(1, XARecoveryStore.getInstance().getPendingRecords().length);

		// Recovery reaches the pending branch through the registered resolver. Afterwards both
		// rows exist and the log has no pending record.
		RecoveryManager rm = RecoveryManager.getInstance();
		rm.init();
		assertEquals(0, rm.recover());
		assertEquals(1, count(DBS[0], 3));
		assertEquals(1, count(DBS[1], 3));
		assertEquals(0, XARecoveryStore.getInstance().getPendingRecords().length);
	}

	@Test
	public void aLogLineLongerThanOneReadIsReadBack() throws Exception
	{
		// A single record listing 100 ids must read back whole, down to its last id,
		// derby-resource-99.
		String[] xrids = new String[100];
		for (int i = 0; i < xrids.length; i++)
			xrids[i] = "derby-resource-" + i;
		XARecoveryStore store = XARecoveryStore.getInstance();
		store.storeTXRecord("longLine", xrids);
		try
		{
			XATransactionRecord[] recs = store.getPendingRecords();
			assertEquals(1, recs.length);
			assertEquals(xrids.length, recs[0].getXAResourceList().size());
			assertEquals("derby-resource-99", recs[0].getXAResourceList().get(99));
		}
		finally
		{
			// Marking the record completed keeps it from staying pending, since the other tests
			// assert that no records are pending.
			store.storeGlobalTXStatus("longLine", ITXStatus.TX_COMPLETED, null);
		}
	}

	/** A resource that can refuse to prepare, or leave its branch prepared on the nth commit. */
	static class Flaky implements XAResource
	{
		final XAResource r;
		final boolean failsPrepare;

		Flaky(XAResource r, boolean failsPrepare)
		{
			this.r = r;
			this.failsPrepare = failsPrepare;
		}

		/**
		 * The wrapper rolls back its own branch before it throws XA_RBROLLBACK, so its database
		 * keeps nothing of the insert.
		 */
		public int prepare(Xid xid) throws XAException
		{
			if (failPrepare && failsPrepare)
			{
				r.rollback(xid);
				throw new XAException(XAException.XA_RBROLLBACK);
			}
			return r.prepare(xid);
		}

		/**
		 * The counter rises before the check, so the nth commit call across both wrappers is the
		 * one that throws.
		 */
		public void commit(Xid xid, boolean onePhase) throws XAException
		{
			if (++commits == failCommitNo)
				throw new XAException(XAException.XAER_RMFAIL);
			r.commit(xid, onePhase);
		}

		public void start(Xid xid, int flags) throws XAException { r.start(xid, flags); }
		public void end(Xid xid, int flags) throws XAException { r.end(xid, flags); }
		public void rollback(Xid xid) throws XAException { r.rollback(xid); }
		public void forget(Xid xid) throws XAException { r.forget(xid); }
		public Xid[] recover(int flag) throws XAException { return r.recover(flag); }
		/**
		 * The comparison is by identity with the wrapper, so no two wrappers count as one resource
		 * manager, even on the same database.
		 */
		public boolean isSameRM(XAResource x) throws XAException { return x == this; }
		public int getTransactionTimeout() throws XAException { return r.getTransactionTimeout(); }
		public boolean setTransactionTimeout(int s) throws XAException { return r.setTransactionTimeout(s); }
	}
}
