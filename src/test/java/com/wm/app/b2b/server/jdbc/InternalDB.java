package com.wm.app.b2b.server.jdbc;

import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.jdbc.JDBCConnPoolConfig;
import com.wm.app.jdbc.JDBCConnPoolMgr;
import com.wm.app.jdbc.JDBCDriverConfig;
import com.wm.app.jdbc.JDBCFunctionConfig;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.lang.reflect.Field;

/**
 * Test support: the embedded database with the server's tables (made by EmbeddedDBCreator), and
 * the ISInternal and Xref pools on it, as JDBCConnectionManager.init makes them from the server
 * home's config/jdbc when those functional aliases have no pool of their own (here without the
 * repository that init keeps the settings in).
 */
public class InternalDB
{
	private static boolean done = false;

	/**
	 * Synchronized with done, so the setup runs once per JVM.
	 */
	public static synchronized void init() throws Exception
	{
		if (done)
			return;
		// Derby databases are kept under the working directory.
		System.setProperty("derby.system.home", new File(".").getAbsolutePath());
		System.setProperty("CDBS.home.path", new File("cdbs").getAbsolutePath());
		EmbeddedDBCreator.initializeEmbeddedDatabase(null);

		// _jdbcPoolMgr is a private static field (hence set with null); a fresh manager replaces
		// it.
		Field f = JDBCConnectionManager.class.getDeclaredField("_jdbcPoolMgr");
		f.setAccessible(true);
		JDBCConnPoolMgr mgr = new JDBCConnPoolMgr();
		f.set(null, mgr);

		JDBCDriverConfig d = new JDBCDriverConfig();
		d.setName(EmbeddedDBCreator.DERBY_DRV_NM);
		d.setDriverClass(EmbeddedDBCreator.DERBY_DRIVER);
		JDBCConnPoolConfig p = new JDBCConnPoolConfig(true);
		p.setName(EmbeddedDBCreator.DERBY_POOL);
		p.setURL(EmbeddedDBCreator.DERBY_URL);
		p.setUserid(EmbeddedDBCreator.DERBY_USERNAME);
		p.setPassword(EmbeddedDBCreator.DERBY_PASSWORD);
		// No connections open at start; at most 10.
		p.setMinConn(0);
		p.setMaxConn(10);
		p.setIdleTimeout(60000);
		p.setDriverAlias(d.getName());
		// the functional aliases as the server home ships them (tests run two levels below it)
		String[] aliases = { "ISInternal", "Xref" };
		for (int i = 0; i < aliases.length; i++)
		{
			JDBCFunctionConfig fc = new JDBCFunctionConfig();
			fc.setFromData(new IDataXMLCoder().readFromFile(new File("../../home/config/jdbc/function/" + aliases[i] + ".xml")));
			fc.setConnPoolAlias(p.getName());
			JDBCConnectionManager.createConnPool(d, p, fc);
		}
		// Started only after both pools are created.
		mgr.start();
		// Set last, so a failed setup is tried again on the next call.
		done = true;
	}
}
