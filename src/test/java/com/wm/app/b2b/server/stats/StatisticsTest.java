package com.wm.app.b2b.server.stats;

import com.wm.lang.ns.NSName;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * The statistics log: a header, then one line per poll; and the per-service figures.
 */
public class StatisticsTest
{
	@Test
	public void writesTheStatisticsLogAndCountsServices() throws Exception
	{
		File log = new File("logs/stats.log").getAbsoluteFile();
		log.delete();
		System.setProperty("watt.server.stats.logfile", log.getPath());
		System.setProperty("watt.server.stats.pollTime", "1");
		Statistics.init();

		NSName svc = NSName.create("example.calc:add");
		long start = Statistics.startInvoke(svc);
		Statistics.endInvoke(svc, start);
		Statistics.addServiceError(svc);
		assertEquals(1, Statistics.getNumServiceErrors(svc));

		List<String> lines = new ArrayList<String>();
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
