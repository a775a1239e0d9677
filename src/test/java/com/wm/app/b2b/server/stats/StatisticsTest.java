package com.wm.app.b2b.server.stats;

import com.wm.app.b2b.server.BaseService;
import com.wm.app.b2b.server.ISRuntimeException;
import com.wm.app.b2b.server.JavaService;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.invoke.InvokeChainProcessor;
import com.wm.app.b2b.server.invoke.ServiceStatus;
import com.wm.app.b2b.server.invoke.StatisticsProcessor;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.lang.ns.NSName;
import com.wm.util.ServerException;
import com.wm.util.Values;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

/**
 * The statistics log: a header, then one line per poll; and the per-service figures, with the
 * failed runs the invoke chain counts.
 */
public class StatisticsTest
{
	/**
	 * errSvc is counted for the whole server. Callers compare it before and after a run, so counts
	 * from other tests do not matter.
	 */
	static long serviceErrors()
	{
		return ((Number) IDataUtil.get(Statistics.getStatValues().getCursor(), "errSvc")).longValue();
	}

	/** Runs the statistics step of the invoke chain over a service that fails with e. */
	static void runFailing(NSName svc, final Exception e)
	{
		// This is the only step of the chain. It throws e so that StatisticsProcessor sees the
		// failure as coming from the service.
		InvokeChainProcessor service = new InvokeChainProcessor()
		{
			public void process(Iterator chain, BaseService se, IData pipeline, ServiceStatus status) throws ServerException
			{
				if (e instanceof ServerException)
					throw (ServerException) e;
				// Callers pass only a ServerException or a RuntimeException. Any other checked
				// exception would fail here with a ClassCastException.
				throw (RuntimeException) e;
			}
		};
		try
		{
			new StatisticsProcessor().process(Collections.singletonList(service).iterator(),
				new JavaService(null, svc, new Values()), IDataFactory.create(), new ServiceStatus());
			fail("the run should fail");
		}
		catch (Exception expected)
		{
			// assertSame: the processor must rethrow the very exception, not wrap it.
			assertSame(e, expected);
		}
	}

	@Test
	public void writesTheStatisticsLogAndCountsServices() throws Exception
	{
		File log = new File("logs/stats.log").getAbsoluteFile();
		// The old log is deleted so that a header from an earlier run cannot pass for this one.
		log.delete();
		// Both properties must be set before init, which is when they take effect. A small
		// pollTime makes a poll line appear within the wait below.
		System.setProperty("watt.server.stats.logfile", log.getPath());
		System.setProperty("watt.server.stats.pollTime", "1");
		Statistics.init();

		NSName svc = NSName.create("example.calc:add");
		long start = Statistics.startInvoke(svc);
		Statistics.endInvoke(svc, start);
		// the invoke chain counts a failed run: an ISRuntimeException as a transient error, any other
		// as a service error of the service and of the server
		long errSvc = serviceErrors();
		runFailing(svc, new ServiceException("a and b must be whole numbers"));
		runFailing(svc, new ISRuntimeException());
		assertEquals(1, Statistics.getNumServiceErrors(svc));
		assertEquals(1, Statistics.getNumTransientErrors(svc));
		assertEquals(errSvc + 1, serviceErrors());

		List<String> lines = new ArrayList<String>();
		// Waits up to 50 × 100 ms, about 5 seconds, for the header and one poll line. The file is
		// read again from the start each time, so the list is cleared first.
		for (int i = 0; i < 50 && lines.size() < 2; i++)
		{
			Thread.sleep(100);
			lines.clear();
			if (log.exists())
			{
				BufferedReader r = new BufferedReader(new FileReader(log));
				for (String l = r.readLine(); l != null; l = r.readLine())
					lines.add(l);
				r.close();
			}
		}
		assertTrue("header and a poll line: " + lines, lines.size() >= 2);
		assertTrue(lines.get(0), lines.get(0).indexOf("TotalMem") >= 0);
	}
}
