package com.wm.app.b2b.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Properties;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The server's configuration: with no config/server.cnf the defaults are written to a new one; a
 * server.cnf that lacks a default gets it added, and keeps its own values.
 */
public class ServerConfigTest {

    /**
     * Snapshot of the system properties before each test, because loadConfiguration puts the
     * loaded defaults into them.
     */
    private Properties saved;

    @Before
    public void saveProperties() {
        // Copied rather than kept by reference, so what the test sets does not leak into the
        // snapshot.
        saved = (Properties) System.getProperties().clone();
    }

    /** The defaults loaded go into the system properties; the other tests get the old ones back. */
    @After
    public void restoreProperties() {
        System.setProperties(saved);
    }

    @Test
    public void defaultsWrittenWhenAbsent() throws Exception {
        File home = new File("config-home").getAbsoluteFile();
        // Starts from an empty home, so no config/server.cnf from an earlier run exists and the
        // first load has to write one.
        ServerStartTest.delete(home);
        Server.setResources(new Resources(home, true));
        File cnf = new File(home, "config/server.cnf");

        Server.loadConfiguration();
        assertTrue(cnf.exists());
        Properties p = load(cnf);
        assertEquals("5555", p.getProperty("watt.server.port"));
        assertEquals("logs/server.log", p.getProperty("watt.debug.logfile"));

        // The file is replaced by one holding only its own port; the second load must keep 6001
        // and add the missing logfile default.
        Properties own = new Properties();
        own.setProperty("watt.server.port", "6001");
        FileOutputStream out = new FileOutputStream(cnf);
        own.store(out, null);
        out.close();
        // Cleared so that a logfile entry in the file can come only from the defaults, not from
        // the value the first load left in the system properties.
        System.clearProperty("watt.debug.logfile");
        Server.loadConfiguration();
        p = load(cnf);
        assertEquals("6001", p.getProperty("watt.server.port"));
        assertEquals("logs/server.log", p.getProperty("watt.debug.logfile"));
    }

    /**
     * Reads a properties file and closes the stream before returning.
     */
    static Properties load(File f) throws IOException {
        Properties p = new Properties();
        FileInputStream in = new FileInputStream(f);
        p.load(in);
        in.close();
        return p;
    }
}
