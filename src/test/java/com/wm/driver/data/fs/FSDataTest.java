/*
 * Tests an FSData store through its public entry points and tools. Each test builds settings with
 * props, usually deletes any earlier store of that name and creates a new one, then reads and
 * writes entries through a shared cursor that it destroys before closing the store. Several tests
 * close a store and open it again from the same settings to check what survived: committed and
 * aborted data, freed space, the hash index, copies, the log dump and stores kept on a JDBC block
 * device. The folders fsd, fsdcopy and fsdjdbc, and files in the working directory, persist
 * between tests and runs.
 */
package com.wm.driver.data.fs;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wm.data.IData;
import com.wm.data.IDataSharedCursor;
import com.wm.driver.data.fs.jdbc.JDBCBlockDev;
import com.wm.driver.data.fs.util.FSDCopy;
import com.wm.driver.data.fs.util.FSDataLogFormatter;
import com.wm.txn.ITransaction;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.PrintStream;
import java.net.ConnectException;
import java.net.Inet4Address;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Collections;
import java.util.Properties;

import org.junit.Assume;
import org.junit.Test;

/**
 * The FSData store and its tools: the shell, the copy, transactions and reopening.
 */
public class FSDataTest
{
    /**
     * Builds the settings every test starts from: store name, folder group and size "2".
     */
    private static Properties props(String name, String dir)
    {
        // The result of mkdirs is ignored because it is false when the folder already exists, so
        // repeated runs go on.
        new File(dir).mkdirs();
        Properties p = new Properties();
        p.setProperty("fsdata.dbName", name);
        p.setProperty("fsdata.dbGroup", dir);
        p.setProperty("fsdata.dbSize", "2");
        return p;
    }

    /**
     * Deleting before creating means each test starts from an empty store rather than one left
     * from an earlier run.
     */
    private static FSData fresh(String name) throws Exception
    {
        Properties p = props(name, "fsd");
        FSData.delete(p);
        return FSData.create(p);
    }

    /**
     * Returns the value of the first entry with the key, or null when there is none; the cast
     * assumes a String value, and the finally destroys the cursor even if the cast throws.
     */
    private static String value(IData d, String key) throws Exception
    {
        IDataSharedCursor c = d.getSharedCursor();
        try
        {
            return c.first(key) ? (String) c.getValue() : null;
        }
        finally
        {
            c.destroy();
        }
    }

    @Test
    public void shellInsertsListsAndRejectsUnknownCommands() throws Exception
    {
        FSData fs = fresh("SHELL");
        FSDataShell shell = new FSDataShell(fs);
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        // The script ends with q so that cmd() returns, and the unrecognised line bogus comes
        // before it, so the shell must report the error and keep reading.
        shell.setInputStream(new ByteArrayInputStream("ia a 1\nida dir\ndn\nia b 2\nup\nlsv\nbogus\nq\n".getBytes()));
        // Autoflush pushes each line into the buffer before it is read back.
        shell.setOutputStream(new PrintStream(out, true));
        shell.cmd();
        String text = out.toString();
        // Passing the whole output as the message shows it when the check fails.
        assertTrue(text, text.indexOf("a = 1") >= 0 && text.indexOf("b = 2") >= 0);
        assertTrue(text, text.indexOf("Unknown command: 'bogus'") >= 0);
        fs.close();
    }

    @Test(timeout = 60000)
    public void theShellOverTcpAnswersOnThisMachineOnlyAndNotOnItsNetworkAddress() throws Exception
    {
        FSData fs = fresh("SHELLTCP");
        // Binding port 0 lets the system pick a free port, which is released at once so the
        // listener can bind it.
        ServerSocket free = new ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        new FSDataShell(fs).startListener(port);
        Socket s = null;
        // The listener may not accept yet when startListener returns, so connecting is retried
        // every 50 ms, bounded by the 60000 ms timeout.
        while (s == null)
        {
            try
            {
                s = new Socket(InetAddress.getLoopbackAddress(), port);
            }
            catch (ConnectException e)
            {
                Thread.sleep(50);
            }
        }
        s.getOutputStream().write("q\n".getBytes());
        s.close();
        InetAddress net = null;
        // Keeps the last non-loopback IPv4 address found across all interfaces.
        for (NetworkInterface ni : Collections.list(NetworkInterface.getNetworkInterfaces()))
            for (InetAddress a : Collections.list(ni.getInetAddresses()))
                if (!a.isLoopbackAddress() && a instanceof Inet4Address)
                    net = a;
        // On machines with no such address the test is skipped rather than failed.
        Assume.assumeTrue(net != null);
        try
        {
            // A refused connection is the passing path; any other IOException propagates and fails
            // the test.
            new Socket(net, port).close();
            fail("the shell answered on " + net);
        }
        catch (ConnectException e)
        {
        }
    }

    @Test
    public void committedDataIsFoundAfterReopenAndAbortedDataIsNot() throws Exception
    {
        FSData fs = fresh("REOPEN");
        IDataSharedCursor c = fs.getData().getSharedCursor();
        // The first transaction commits kept=yes; the second inserts dropped and changes kept,
        // then aborts, so reopening must show only the first.
        ITransaction t = c.startTXN();
        c.insertAfter("kept", "yes");
        t.commitTXN();
        t = c.startTXN();
        c.insertAfter("dropped", "no");
        c.first("kept");
        c.setValue("changed");
        t.abortTXN();
        c.destroy();
        fs.close();

        fs = FSData.open(props("REOPEN", "fsd"));
        assertEquals("yes", value(fs.getData(), "kept"));
        assertEquals(null, value(fs.getData(), "dropped"));
        assertTrue(Validator.validate(fs, false));
        fs.close();
    }

    @Test
    public void deletedValuesGiveTheirSpaceBack() throws Exception
    {
        FSData fs = fresh("SPACE");
        long free = fs.getFreeBytes();
        int entries = fs.getFreeEntries();
        IDataSharedCursor c = fs.getData().getSharedCursor();
        for (int i = 0; i < 20; i++)
            c.insertAfter("k" + i, new byte[3000]);
        assertTrue(fs.getFreeBytes() < free - 60000);
        c.first();
        // Deletes from the first entry on until delete reports false.
        while (c.delete())
            ;
        c.destroy();
        // Exact equality requires every byte and free entry to be given back.
        assertEquals(free, fs.getFreeBytes());
        assertEquals(entries, fs.getFreeEntries());
        fs.close();
    }

    @Test(timeout = 60000)
    public void keysOfOneHashAreFoundThroughTheHashIndex() throws Exception
    {
        // "Aa" and "BB" have the same hash code
        Properties p = props("HASH", "fsd");
        // A threshold of 2 means the three keys below exceed it.
        p.setProperty("fsdata.treeThreshold", "2");
        FSData.delete(p);
        FSData fs = FSData.create(p);
        IDataSharedCursor c = fs.getData().getSharedCursor();
        c.insertAfter("Aa", "1");
        c.insertAfter("BB", "2");
        c.insertAfter("x", "3");
        // a scan past the threshold asks for a hash index, made after the next commit
        assertFalse(c.first("none"));
        // The transaction exists to produce the commit that builds the index.
        ITransaction t = c.startTXN();
        c.insertAfter("y", "4");
        t.commitTXN();
        // Aa and BB collide, so returning each key's own value shows the lookup tells colliding
        // keys apart.
        assertTrue(c.first("BB"));
        assertEquals("2", c.getValue());
        assertTrue(c.last("Aa"));
        assertEquals("1", c.getValue());
        c.destroy();
        fs.close();
    }

    @Test
    public void copyMakesAStoreWithTheSameContentAndTheLogDumps() throws Exception
    {
        // Runs the command-line entry point twice on store SRC in group fsd; the open below relies
        // on these calls leaving a store that can be opened.
        FSData.main(new String[] { "-q", "-d", "-dg", "fsd", "SRC" });
        FSData.main(new String[] { "-q", "-c", "-dg", "fsd", "-sz", "2000000", "SRC" });
        FSData fs = FSData.open(props("SRC", "fsd"));
        IDataSharedCursor c = fs.getData().getSharedCursor();
        c.insertAfter("k", "v");
        c.destroy();
        fs.close();
        Properties out = props("DST", "fsdcopy");
        FSData.delete(out);
        // FSDCopy reads two properties files, the source first and the destination second, written
        // to the working directory.
        store(props("SRC", "fsd"), "in.ini");
        store(out, "out.ini");
        FSDCopy.main(new String[] { "in.ini", "out.ini" });
        fs = FSData.open(out);
        assertEquals("v", value(fs.getData(), "k"));
        fs.close();
        // Reads the SRC log file; the check below only needs at least one file starting with
        // LogReg_ in the working directory.
        new FSDataLogFormatter("fsd/SRClog0000000", "5").run();
        assertTrue(new File(".").list(new java.io.FilenameFilter()
        {
            public boolean accept(File dir, String name)
            {
                return name.startsWith("LogReg_");
            }
        }).length > 0);
    }

    private static void store(Properties p, String file) throws Exception
    {
        FileOutputStream os = new FileOutputStream(file);
        p.store(os, null);
        os.close();
    }

    /** Settings of a store in the folder fsdjdbc whose JDBC tables are in the H2 database fsdjdbc/db. */
    private static Properties h2Props(String name, String db)
    {
        Properties p = props(name, "fsdjdbc");
        p.setProperty("fsdata.jdbc.jdbcdriver", "org.h2.Driver");
        p.setProperty("fsdata.jdbc.dburl", "jdbc:h2:./fsdjdbc/" + db);
        p.setProperty("fsdata.jdbc.user", "sa");
        p.setProperty("fsdata.jdbc.password", "");
        return p;
    }

    @Test
    public void storeOnTheJdbcBlockDevice() throws Exception
    {
        Properties p = h2Props("JDBCFS", "h2");
        // Switches the store's storage to the JDBC tables that h2Props points at.
        p.setProperty("fsdata.blockDevice", "JDBC");
        FSData.delete(p);
        FSData fs = FSData.create(p);
        IDataSharedCursor c = fs.getData().getSharedCursor();
        c.insertAfter("k", "on jdbc");
        c.destroy();
        fs.close();
        assertTrue(FSData.checkDataDevices(p));
        fs = FSData.open(p);
        assertEquals("on jdbc", value(fs.getData(), "k"));
        fs.close();
    }

    @Test
    public void aJdbcTableHoldingOnlyItsFirstSegmentKeepsThatSegmentsLengthOnReopen() throws Exception
    {
        Properties p = h2Props("SMALL", "small");
        // Writes a short string at position 0 and closes; reopening in mode r must report 1024 as
        // the length kept for that first segment.
        JDBCBlockDev dev = new JDBCBlockDev(null, "SMALL0", "rw", 0, 100, p, true);
        dev.setPosition(0);
        dev.writeUTF("kept");
        dev.close();
        dev = new JDBCBlockDev(null, "SMALL0", "r", 0, 0, p, false);
        assertEquals(1024, dev.getLength());
        dev.drop();
        dev.close();
    }

    @Test
    public void badSettingsAreRefusedWithTheirName() throws Exception
    {
        Properties p = props("BAD", "fsd");
        p.setProperty("fsdata.logSize", "many");
        try
        {
            FSData.open(p);
            // Reached only if open returns normally, which fails the test; the message must name
            // the setting and its raw value.
            assertFalse(true);
        }
        catch (FSException e)
        {
            assertEquals("Invalid value for fsdata.logSize: many", e.getMessage());
        }
    }
}
