/*
 * Tests the cluster member store, the cluster settings file and the licence gate on cluster
 * awareness. A member store is created under a host name, carries the server's statistics on that
 * member's entry, and after close a new store lists only its own member. The settings tests write
 * the settings file at the configured path and read the values back through getClusterSettings,
 * either defaults or ones just saved.
 */
package com.wm.app.b2b.server.cluster;

import com.talrero.sc.caching.config.CacheConfigurator;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Values;

import java.io.File;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * The cluster's member store on the shared cache, its settings file, and the licence check that
 * keeps clustering off.
 */
public class ClusterTest
{
	@Test
	public void membersAreKeptInTheSharedCache() throws Exception
	{
		// a member's entry carries the server's statistics
		Statistics.init();
		// The store is created for this host name and reports itself clustered.
		CMStore store = CMStore.create("node-1");
		assertTrue(store.isClustered());
		Values stats = new Values();
		stats.put("uptime", "1 minute");
		// The statistics are stored on this member's entry and come back under "hosts" in
		// getClusterHosts.
		store.updateServerStats(stats);

		assertEquals("node-1", store.getClusterHostNames()[0]);
		Values[] hosts = (Values[]) store.getClusterHosts().get("hosts");
		assertEquals(1, hosts.length);
		assertEquals("1 minute", hosts[0].get("uptime"));

		store.close();
		// After node-1 closed, the new store lists exactly one host name, its own, so length minus
		// one is 0.
		assertEquals(0, CMStore.create("node-2").getClusterHostNames().length - 1);
	}

	@Test
	public void theSettingsFileIsWrittenAndReadBack() throws Exception
	{
		File f = new File(CacheConfigurator.OVERRIDE_FILE);
		f.getParentFile().mkdirs();
		// The parent directories are made first so the file can be written.
		ClusterConfig.createOverrideFile(f);
		IData out = IDataFactory.create();
		IDataCursor c = out.getCursor();
		ClusterConfig.getClusterSettings(c);
		assertEquals(ClusterConfig.getSafeClusterName(), IDataUtil.getString(c, "clusterName"));
		// Fresh settings read back as the defaults, including a join timeout of "6000".
		assertEquals(String.valueOf(ClusterConfig.DFLT_DATA_PORT), IDataUtil.getString(c, "dataPort"));
		assertEquals("6000", IDataUtil.getString(c, "joinTimeout"));
	}

	@Test
	public void savedWellKnownMembersAreReadBack() throws Exception
	{
		File f = new File(CacheConfigurator.OVERRIDE_FILE);
		f.getParentFile().mkdirs();
		ClusterConfig.createOverrideFile(f);
		IData member = IDataFactory.create(new Object[][] {{"host", "peer.example"}, {"port", "24548"}});
		IData in = IDataFactory.create(new Object[][] {{"clusterName", "orders"}, {"dataAddress", "here.example"},
			{"dataPort", "24547"}, {"members", new IData[] {member}}});
		ClusterConfig cfg = new ClusterConfig();
		// The && means the unicast settings are only extracted once the member id settings
		// succeeded; both must pass before saving.
		assertTrue(cfg.extractMemberIdSettings(in, true) && cfg.extractUnicastSettings(in, true));
		assertTrue(cfg.saveSettings(in));
		IData out = IDataFactory.create();
		ClusterConfig.getClusterSettings(out.getCursor());
		IData[] members = IDataUtil.getIDataArray(out.getCursor(), "members");
		assertEquals("peer.example", IDataUtil.getString(members[0].getCursor(), "host"));
		assertEquals("24548", IDataUtil.getString(members[0].getCursor(), "port"));
	}

	@Test
	public void clusteringNeedsTheLicence()
	{
		// the server sets this from the key, and the licence engine accepts no key
		ClusterManager.setClusteringLicensed(false);
		// Without the licence the request to become cluster aware is not taken, and the value is
		// reset to FALSE afterwards.
		ClusterManager.setClusterAware(Boolean.TRUE);
		assertFalse(ClusterManager.isClusterAware());
		ClusterManager.setClusterAware(Boolean.FALSE);
	}
}
