/*
 * Wires JournalLogger to a real log pipeline and asserts on the resulting file: a producer feeds
 * the SC consumer, the consumer's listener passes each event to log4j, and a daily file appender
 * writes logs/server.log. Each line is tagged [ISS.ffff.mmmmL], with facility, message number and
 * a level letter. setUp and tearDown install and remove this global wiring around each test.
 */
package com.wm.util;

import static org.junit.Assert.*;

import com.talrero.sc.logging.log4j.GlobalizedEvent;
import com.talrero.sc.logging.log4j.WmDailyFileAppender;
import com.wm.app.log.impl.sc.GlobalizedEventISLayout;
import com.wm.app.log.impl.sc.SCLogConsumer;
import com.wm.app.log.impl.sc.SCLogListener;
import com.wm.app.log.impl.sc.SCLogManager;

import java.io.File;

import org.apache.log4j.Level;
import org.apache.log4j.Logger;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/**
 * The server log as the server sets it up: coded messages through a producer, an SC consumer
 * filtering by level, and the log4j daily file appender with the server's layout writing
 * logs/server.log.
 */
public class JournalLoggerTest
{
    /**
     * The file is deleted before each test so that read() sees only that test's output.
     */
    private File log = new File("logs/server.log");
    private WmDailyFileAppender appender;
    private SCLogConsumer consumer;

    @Before
    public void setUp() throws Exception
    {
        log.delete();
        SCLogManager manager = new SCLogManager();
        consumer = (SCLogConsumer) manager.createConsumer();
        // Filtering happens here at INFO, which is why the debug message in the first test is left
        // out.
        consumer.setFilterLevel(JournalLogger.INFO);
        consumer.setListener(new SCLogListener() {
            public void processEntry(GlobalizedEvent event, Level level, String logger) {
                // Each event goes to a child logger of "IS", so that it reaches the appender added
                // below.
                Logger.getLogger("IS." + logger).log(level, event);
            }
        });
        appender = new WmDailyFileAppender(new GlobalizedEventISLayout(), log.getPath(), "'.'yyyyMMdd");
        Logger is = Logger.getLogger("IS");
        // With additivity off, events go only to this appender and not to the root logger's
        // appenders.
        is.setAdditivity(false);
        // The log4j level is set to DEBUG so that the only filtering left is the consumer's.
        is.setLevel(Level.DEBUG);
        is.addAppender(appender);
        JournalLogger.init(manager.createProducer(), null, null);
        JournalLogger.setSCLogConsumer(consumer);
    }

    @After
    public void tearDown()
    {
        JournalLogger.init(null, null, null);
        JournalLogger.setSCLogConsumer(null);
        Logger.getLogger("IS").removeAppender(appender);
        appender.close();
        // setLevel stores the level in watt.debug.level, so the property is cleared after each
        // test.
        System.clearProperty("watt.debug.level");
    }

    private String read() throws Exception
    {
        return new String(Files.readFully(log), "UTF-8");
    }

    @Test
    public void codedMessagesAreWrittenAtTheirLevel() throws Exception
    {
        // Message 1 of facility 25 appears as ISS.0025.0001C, with both numbers padded to four
        // digits and C for critical, and the two parameters are filled into the text.
        JournalLogger.logCritical(1, 25, "8.2", "42");
        JournalLogger.logError(4, 24);
        JournalLogger.logInfo(2, 137);                 // the scheduler's own bundle
        JournalLogger.logDebug(14, 24, "hidden");      // above the filter level
        String text = read();
        assertTrue(text, text.contains("[ISS.0025.0001C] Integration Server 8.2 Build 42"));
        assertTrue(text, text.contains("[ISS.0024.0004E] Could not access User Manager"));
        assertTrue(text, text.contains("[ISS.0137.0002I] Scheduler: Unable to get pool for ISInternal"));
        assertFalse(text, text.contains("0024.0014D"));
        // At the INFO filter level, debug is reported as disabled.
        assertFalse(JournalLogger.isLogEnabled(24, JournalLogger.DEBUG));

        JournalLogger.setLevel(JournalLogger.DEBUG);
        // The DEBUG level is stored as "4".
        assertEquals("4", Config.getProperty("watt.debug.level"));
        assertTrue(JournalLogger.isLogEnabledDebugPlus(0, 1, 24));
        assertFalse(JournalLogger.isLogEnabledDebugPlus(1, 1, 24));
        // An exception is written as "Exception --> class: message".
        JournalLogger.logDebugPlus(0, 9998, 15, new IllegalStateException("boom"));
        JournalLogger.logDebugPlus(1, 9998, 15, "too detailed");
        text = read();
        assertTrue(text, text.contains("[ISS.0015.9998D] Exception --> java.lang.IllegalStateException: boom"));
        assertFalse(text, text.contains("too detailed"));
    }

    @Test
    public void missingTextsFallBackToTheParameters() throws Exception
    {
        JournalLogger.logError(77777, 24, "p1", "p2");
        // The message has no text, so its parameters are written with spaces between them, and the
        // five-digit number is not cut short.
        assertTrue(read().contains("[ISS.0024.77777E] p1 p2"));
        // getString falls back to "facility.message: parameters".
        assertEquals("24.77777: a", JournalLogger.getString(null, 24, 77777, new Object[] { "a" }));
    }
}
