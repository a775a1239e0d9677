/*
 * Tests the repository server and its clients: a standalone server in this process, a shared
 * server reached over TCP, backup and restore with RepoCodec and RepoDirCodec, repository streams
 * and client failures. fsdata builds FSData settings, and store wipes and creates the store,
 * wrapping it as the IRepoDataInit the server factories take. work runs a fixed sequence of
 * inserts, queue operations, commits and a rollback on any logged-on root, so each server kind is
 * checked against the same expectations. Each test uses its own dbName, and each TCP test a port
 * from freePort, so stores and listeners do not collide.
 */
package com.wm.app.repov4;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.wm.app.repov4.sample.InitRepoClientSample;
import com.wm.app.repov4.server.RepoDirCodec;
import com.wm.app.repov4.util.BootRepoClient;
import com.wm.data.IData;
import com.wm.driver.data.fs.FSData;
import com.wm.util.codec.SimpleReferenceManager;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;
import java.util.Vector;

import org.junit.Test;

/**
 * The repository server and its clients over an FSData store: in this process and over TCP, the
 * backup and restore of its content, and JDBCData as its store.
 */
public class RepositoryTest
{
    /**
     * Common FSData settings: dbName names the store and keeps tests apart, and dbGroup names the
     * repo directory that store creates.
     */
    private static Properties fsdata(String name)
    {
        Properties p = new Properties();
        p.setProperty("fsdata.dbName", name);
        p.setProperty("fsdata.dbGroup", "repo");
        p.setProperty("fsdata.dbSize", "2");
        p.setProperty("logfile", "logs/repotest.log");
        p.setProperty("sessiontimeout", "60");
        return p;
    }

    private static IRepoDataInit store(final Properties p) throws Exception
    {
        // The group directory must exist before the store is deleted and created in it.
        new File("repo").mkdirs();
        // Deleting first makes every run start from an empty store whatever earlier runs left.
        FSData.delete(p);
        final FSData fs = FSData.create(p);
        // init hands the server the store's root IData, and getStoreImpl hands it the FSData
        // object itself.
        return new IRepoDataInit()
        {
            public IData init()
            {
                return fs.getData();
            }

            public Object getStoreImpl()
            {
                return fs;
            }
        };
    }

    /**
     * Values, a queue, commit and rollback, as the sample client does them.
     */
    private static void work(IRepository repo, IRepoDirectory root) throws Exception
    {
        // Work is committed before the rollback, so the rollback may discard only the insert of
        // gone.
        IRepoDirectory dir = root.createDirectory("A");
        dir.insert("s", "text");
        dir.insert("i", new Integer(7));
        IRepoQueue q = dir.createQueue("Q");
        q.enqueue("one");
        q.enqueue("two");
        q.enqueue("three");
        repo.commit();
        dir.insert("gone", "rolled back");
        // Only what happened since the last commit is undone; s, i and the three enqueued items
        // stay.
        repo.rollback();
        assertTrue(!dir.containsKey("gone"));
        assertEquals("text", dir.get("s"));
        // Looking A up again from the root must return the committed value, not only the local
        // handle's.
        assertEquals(new Integer(7), root.getDirectory("A").get("i"));
        // The queue is first in, first out: one and two come back in order of enqueue.
        assertEquals("one", q.dequeue(-1));
        assertEquals("two", q.dequeue(-1));
        // Committing the two dequeues leaves three, which a fresh lookup of A and Q must still
        // return.
        repo.commit();
        assertEquals("three", root.getDirectory("A").getQueue("Q").dequeue(-1));
        repo.commit();
    }

    @Test
    public void standaloneServerKeepsCommittedWork() throws Exception
    {
        Properties p = fsdata("STD");
        p.setProperty("mode", "standalone");
        // The client is given the server object directly, so no network is involved.
        IRepoServer server = RepoServerFactory.createStdAloneServer(store(p), p);
        IRepository repo = new RepoClient(server, p).create();
        // Log on to "local" with empty credentials.
        IRepoDirectory root = repo.logon("local", new ISecurityCredentials() {});
        work(repo, root);
        repo.logoff();
    }

    @Test
    public void clientsOverTcpSeeTheSharedServerAndItsEvents() throws Exception
    {
        Properties p = fsdata("SHARED");
        p.setProperty("hostname", "localhost");
        String port = String.valueOf(freePort());
        p.setProperty("port", port);
        // The shared server listens on the hostname and port set above.
        RepoServerFactory.createSharedServer(store(p), p);
        // Client settings name one server, server0, by host and port.
        Properties cp = new Properties();
        cp.setProperty("servercount", "1");
        cp.setProperty("server0.hostname", "localhost");
        cp.setProperty("server0.port", port);
        IRepository repo = new RepoClient(cp).create();
        // An empty name logs on to the configured server; the second client later names the server
        // as host:port instead.
        IRepoDirectory root = repo.logon("", new ISecurityCredentials() {});
        final Vector events = new Vector();
        repo.registerEventListener("A", 7, new IRepoEventListener()
        {
            public void handleEvent(IData event)
            {
                events.addElement(event);
            }
        });
        work(repo, root);
        // Events arrive on another thread, so wait up to 50 tries of 100 ms, 5 seconds in all.
        for (int i = 0; i < 50 && events.isEmpty(); i++)
            Thread.sleep(100);
        assertTrue(!events.isEmpty());
        // A separate client over its own connection must see the committed value s.
        IRepository other = new RepoClient(cp).create();
        assertEquals("text", other.logon("localhost:" + port, new ISecurityCredentials() {}).getDirectory("A").get("s"));
        other.logoff();
        repo.logoff();
    }

    @Test
    public void twoClientsOfOneServerUrlKeepItUntilTheLastLogsOffAndItOpensAgainAfter() throws Exception
    {
        Properties p = fsdata("SAMEURL");
        p.setProperty("hostname", "localhost");
        // "localhost:" is 10 characters, so substring(10) leaves just the port, e.g.
        // localhost:5123 gives 5123.
        String url = "localhost:" + freePort();
        p.setProperty("port", url.substring(10));
        RepoServerFactory.createSharedServer(store(p), p);
        // Empty properties: servers are named only by the URL given at logon.
        RepoClient client = new RepoClient(new Properties());
        IRepository one = client.create();
        IRepository two = client.create();
        one.logon(url, new ISecurityCredentials() {});
        IRepoDirectory root = two.logon(url, new ISecurityCredentials() {});
        // two is still logged on to the same URL, so its root stays usable and its commit must
        // still work after one logs off.
        one.logoff();
        root.createDirectory("B");
        two.commit();
        two.logoff();
        // Logging on after the last client logged off must open the server again and see the
        // committed B.
        IRepository three = client.create();
        assertTrue(three.logon(url, new ISecurityCredentials() {}).containsKey("B"));
        three.logoff();
    }

    @Test
    public void aSharedServerThatIsShutDownGivesItsPortBack() throws Exception
    {
        Properties p = fsdata("STOPPED");
        p.setProperty("hostname", "localhost");
        int port = freePort();
        p.setProperty("port", String.valueOf(port));
        // The server is shut down right after it is created.
        RepoServerFactory.createSharedServer(store(p), p).shutdownRepositoryServer();
        // the socket is let go when the listener thread leaves accept, a moment later
        java.net.ServerSocket again = null;
        // Binding is retried every 100 ms; on the 51st failure, when i is 50, the BindException is
        // rethrown.
        for (int i = 0; again == null; i++)
        {
            try
            {
                again = new java.net.ServerSocket(port, 50, java.net.InetAddress.getByName("localhost"));
            }
            catch (java.net.BindException e)
            {
                if (i == 50)
                    throw e;
                Thread.sleep(100);
            }
        }
        again.close();
    }

    /** A free port: test runs on one machine may overlap. */
    private static int freePort() throws Exception
    {
        // Port 0 lets the system pick a free port, which is closed at once so a server can bind
        // it.
        java.net.ServerSocket free = new java.net.ServerSocket(0);
        int port = free.getLocalPort();
        free.close();
        return port;
    }

    private static byte[] backup(IRepoDirectory root) throws Exception
    {
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // The whole root is encoded to bytes with a new reference manager each time.
        new RepoCodec().encode(root, os, new SimpleReferenceManager());
        return os.toByteArray();
    }

    @Test
    public void backupRestoresToTheSameContentAlsoOnJdbcData() throws Exception
    {
        Properties p = fsdata("BACKUP");
        p.setProperty("mode", "standalone");
        IRepository repo = new RepoClient(RepoServerFactory.createStdAloneServer(store(p), p), p).create();
        IRepoDirectory root = repo.logon("local", new ISecurityCredentials() {});
        work(repo, root);
        // The path A/B creates a nested directory under A, holding a byte array value.
        root.createDirectory("A/B").insert("deep", new byte[] { 1, 2, 3 });
        repo.commit();
        byte[] saved = backup(root);
        repo.logoff();

        // A second, standalone repository on JDBC with an embedded driver; the table name includes
        // the time so each run gets a new table.
        Properties jp = new Properties();
        jp.setProperty("mode", "standalone");
        jp.setProperty("persiststore", "jdbc");
        jp.setProperty("logfile", "logs/repotest.log");
        jp.setProperty("fsdata.jdbc.jdbcdriver", "org.apache.derby.jdbc.EmbeddedDriver");
        jp.setProperty("fsdata.jdbc.dburl", "jdbc:derby:repodb;create=true");
        jp.setProperty("jdbcdata.table", "T" + System.currentTimeMillis());
        // InitRepoClientSample reads its settings from a file, so the properties are stored to
        // repojdbc.ini first.
        FileOutputStream fos = new FileOutputStream("repojdbc.ini");
        jp.store(fos, null);
        fos.close();
        InitRepoClientSample boot = new InitRepoClientSample("repojdbc.ini");
        IRepository jrepo = boot.logon();
        RepoCodec codec = new RepoCodec();
        // Decode parameters: the target root and an empty name.
        codec.setDecodeParms(boot.getRoot(), "");
        codec.decode(new ByteArrayInputStream(saved), new SimpleReferenceManager());
        // Logging off and on again means the content compared next is what the store kept, not
        // only what the session held.
        jrepo.logoff();
        jrepo = boot.logon();
        // ISO-8859-1 maps each byte to one character, so comparing the strings compares the two
        // backups byte for byte.
        assertEquals(new String(saved, "ISO-8859-1"), new String(backup(boot.getRoot()), "ISO-8859-1"));
        boot.logoff();
    }

    @Test
    public void explorerExportsADirectoryAndImportsItUnderANewName() throws Exception
    {
        Properties p = fsdata("EXPLORER");
        p.setProperty("mode", "standalone");
        p.setProperty("persiststore", "webmethods");
        FileOutputStream fos = new FileOutputStream("explorer.ini");
        p.store(fos, null);
        fos.close();
        new File("repo").mkdirs();
        FSData.delete(p);
        // BootRepoClient takes its settings from the explorer.ini file just written.
        BootRepoClient boot = new BootRepoClient("explorer.ini");
        IRepository repo = boot.logon();
        boot.getRoot().createDirectory("Dir").insert("k", "v");
        repo.commit();
        ByteArrayOutputStream os = new ByteArrayOutputStream();
        // RepoDirCodec encodes only the directory Dir, not the whole root.
        new RepoDirCodec().encode(boot.getRoot().getDirectory("Dir"), os, new SimpleReferenceManager());
        RepoDirCodec codec = new RepoDirCodec();
        // Decoding with root and Copied imports the directory under the new name, beside Dir.
        codec.setDecodeParms(boot.getRoot(), "Copied");
        codec.decode(new ByteArrayInputStream(os.toByteArray()), new SimpleReferenceManager());
        assertEquals("v", boot.getRoot().getDirectory("Copied").get("k"));
        boot.logoff();
    }

    @Test
    public void appendsToAnEmptyStreamAreReadBackInOrder() throws Exception
    {
        Properties p = fsdata("STREAM");
        p.setProperty("mode", "standalone");
        IRepository repo = new RepoClient(RepoServerFactory.createStdAloneServer(store(p), p), p).create();
        IRepoDirectory root = repo.logon("local", new ISecurityCredentials() {});
        // Creating and closing the stream first gives an empty stream that later opens append to.
        root.createRepoOutputStream("s").close();
        OutputStream os = root.getRepoOutputStream("s");
        os.write("ab".getBytes("ISO-8859-1"));
        os.close();
        os = root.getRepoOutputStream("s");
        os.write("cd".getBytes("ISO-8859-1"));
        os.close();
        InputStream is = root.getRepoInputStream("s");
        ByteArrayOutputStream read = new ByteArrayOutputStream();
        for (int c = is.read(); c != -1; c = is.read())
            read.write(c);
        is.close();
        // The two appends are read back in the order written, ab then cd.
        assertEquals("abcd", read.toString("ISO-8859-1"));
        repo.logoff();
    }

    @Test(timeout = 60000)
    public void aClientWithNoRetryDelayGivesUpOnAnUnreachableServer() throws Exception
    {
        // A port that was free a moment ago, so nothing is expected to listen on it.
        String port = String.valueOf(freePort());
        Properties cp = new Properties();
        cp.setProperty("servercount", "1");
        cp.setProperty("server0.hostname", "localhost");
        cp.setProperty("server0.port", port);
        // Two retries with no delay between them, which must end well within the 60 second
        // time-out.
        cp.setProperty("server0.retrycount", "2");
        cp.setProperty("server0.retrydelay", "0");
        try
        {
            // Logon must fail with RepositoryException rather than retry without end.
            new RepoClient(cp).create().logon("", new ISecurityCredentials() {});
            fail();
        }
        catch (RepositoryException e)
        {
        }
    }

    @Test
    public void aMissingSettingsFileIsNamed() throws Exception
    {
        try
        {
            new InitRepoClientSample("config/none.ini");
            fail();
        }
        catch (IOException e)
        {
            // The message quotes the path as given, with the platform's separator.
            assertEquals("missing \"config" + File.separator + "none.ini\" properties file", e.getMessage());
        }
    }
}
