package com.wm.app.b2b.server.tx;

import com.wm.app.b2b.server.TXJobMgr;
import com.wm.app.b2b.server.jdbc.InternalDB;
import com.wm.app.b2b.server.lic.KeyInfo;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.tx.TXJob;

import java.io.StringWriter;

import org.junit.BeforeClass;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Guaranteed delivery: a job's result, once stored in IS_GD_TRANSACTIONS_IN, is what every later
 * request for the job gets, also after a restart; a job a restart interrupted runs again.
 */
public class GuaranteedDeliveryTest
{
	/**
	 * The internal database is set up once for the class, before any job manager or job store is
	 * made.
	 */
	@BeforeClass
	public static void setUp() throws Exception
	{
		InternalDB.init();
	}

	@Test
	public void theKeyDoesNotLicenseIt() throws Exception
	{
		// the running server starts the job manager only for a key that licenses it; the licence
		// engine accepts none, so tests drive the job manager themselves
		assertFalse(KeyInfo.getISComponentInfo().isGuaranteedDeliveryLicensed());
	}

	@Test
	public void aDoneJobIsAnsweredFromTheStoreAfterARestart() throws Exception
	{
		StringWriter log = new StringWriter();
		TXJobMgr mgr = TXJobMgr.init(log);
		String done = mgr.startJob(5);
		String interrupted = mgr.startJob(5);
		assertEquals("NEW", mgr.getStatus(done));

		// what executeJob records: the job runs (PENDING), then its result is kept (DONE)
		TXDBJobStore store = new TXDBJobStore(TXDBJobStore.DIRECTION_IN);
		store.loadJobs();
		IData result = IDataFactory.create();
		IDataUtil.put(result.getCursor(), "c", "3");
		TXJob job = (TXJob) store.getJob(done);
		job.start(store.getOwner());
		store.updateJob(job);
		job.done(result);
		store.updateJob(job);
		TXJob running = (TXJob) store.getJob(interrupted);
		running.start(store.getOwner());
		store.updateJob(running);
		// Stopping here leaves the interrupted job PENDING, as a crash in the middle of a run
		// would.
		mgr.terminate();

		// restart
		mgr = TXJobMgr.init(log);
		assertEquals("DONE", mgr.getStatus(done));
		// the service is not run again (it does not even exist): the stored result answers
		IData again = mgr.executeJob(done, "no.such", "service", IDataFactory.create());
		assertEquals("3", IDataUtil.getString(again.getCursor(), "c"));
		// the job the restart interrupted may run again
		assertEquals("NEW", mgr.getStatus(interrupted));

		// endJob forgets the job, so its status becomes UNKNOWN.
		mgr.endJob(done);
		assertEquals("UNKNOWN", mgr.getStatus(done));
		mgr.terminate();
		// The log writer given to init records job ids.
		assertTrue(log.toString(), log.toString().indexOf(done) >= 0);
	}
}
