/*
 * Exercises Config, whose settings live in the JVM's system properties: the typed getters with
 * defaults, command-line parsing, and the setup methods that derive further settings from these.
 * Because the state is global, clear() removes every key the tests touch after each test.
 */
package com.wm.util;

import static org.junit.Assert.*;

import org.junit.After;
import org.junit.Test;

public class ConfigTest
{
    @After
    public void clear()
    {
        // The list must name every property either test sets, directly or through the setup
        // methods, or it would leak into later tests.
        String[] keys = { "watt.test.b", "watt.test.i", "watt.server.port", "watt.debug.level",
                          "watt.config.systemProperties", "test.sys.a", "test.sys.b",
                          "watt.server.http.reauth.user-agent.list", "watt.net.timeout" };
        for (int i = 0; i < keys.length; i++) {
            System.clearProperty(keys[i]);
        }
    }

    @Test
    public void gettersTakeTheDefaultFirstAndFallBackOnBadValues()
    {
        assertNull(Config.getProperty("watt.test.b"));
        // The default is passed first and the key after it.
        assertEquals("dflt", Config.getProperty("dflt", "watt.test.b"));
        Config.setProperty("watt.test.b", "TRUE ");
        assertEquals("TRUE ", System.getProperty("watt.test.b"));   // settings are system properties
        // "TRUE " counts as true, so case and the trailing space do not matter.
        assertTrue(Config.getBooleanProperty(false, "watt.test.b"));
        Config.setProperty("watt.test.b", "yes");
        assertFalse(Config.getBooleanProperty(false, "watt.test.b"));

        Config.setProperty("watt.test.i", "x12");
        // Text that is not an integer gives back the default.
        assertEquals(7, Config.getIntProperty(7, "watt.test.i"));
        Config.setProperty("watt.test.i", "-3");
        assertEquals(-3, Config.getIntProperty(7, "watt.test.i"));
        // The positive getter rejects -3 and returns the default, even though the plain int getter
        // accepts it.
        assertEquals(7, Config.getPositiveIntProperty(7, "watt.test.i"));

        // Setting null removes the key rather than storing a null value.
        Config.setProperty("watt.test.i", (Object) null);
        assertFalse(Config.getProperties().containsKey("watt.test.i"));
    }

    @Test
    public void commandLineAndDerivedSettings()
    {
        // -port and -debug each take the next argument as their value and store it under
        // watt.server.port and watt.debug.level.
        Config.processCmdLine(new String[] { "-safeboot", "-port", "5556", "-debug", "Debug", "-log" });
        assertEquals("5556", Config.getProperty("watt.server.port"));
        assertEquals("Debug", Config.getProperty("watt.debug.level"));
        assertEquals(JournalLogger.DEBUG, JournalLogger.parseLevel(Config.getProperty("watt.debug.level")));
        assertEquals(JournalLogger.INFO, JournalLogger.parseLevel("Info"));
        // A numeric level string is read as that number.
        assertEquals(7, JournalLogger.parseLevel("7"));

        // Entries are split on commas, and spaces around names and values are trimmed, so "
        // test.sys.b = two " sets "two".
        Config.setProperty("watt.config.systemProperties", "test.sys.a=1, test.sys.b = two ,bad");
        Config.setupSystemProperties();
        assertEquals("1", System.getProperty("test.sys.a"));
        assertEquals("two", System.getProperty("test.sys.b"));

        // the request's user agent is lower-cased before it is matched against the list
        Config.setProperty("watt.server.http.reauth.user-agent.list", "Firefox;MSIE");
        // The ';'-separated list is split into entries and lower-cased.
        Config.setupReAuthAgentList();
        assertTrue("mozilla/5.0 firefox/3.6".contains(Config.getReAuthAgentList().get(0)));

        Config.setProperty("watt.net.timeout", "30");
        Config.processProperties();
        // processProperties reads watt.net.timeout into the value timeout() returns.
        assertEquals(30, Config.timeout());
    }
}
