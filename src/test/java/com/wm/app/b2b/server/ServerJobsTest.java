/*
 * Starts one server process in a separate JVM for the whole class and sends it HTTP requests,
 * checking answers, statistics, audit files and the diagnostic zip. start prepares the home and
 * launches the server once, and all tests share it through the static fields. call and its helpers
 * wrap each request into an Answer. The caching test stops and restarts the same server, so
 * startServer counts launches and waits for that many initialisation lines in the shared log; stop
 * ends whichever process is current.
 */
package com.wm.app.b2b.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.coder.IDataXMLCoder;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The server's jobs through its own HTTP port, on one server started as ServerStartTest starts it
 * (a copy of home/ with the Example package compiled, its add service cached and audited): invoke
 * in each content type and under a mixed-case second directive, REST and package documents, the
 * code's own errors and the count of failed runs, a package service's data store entries, disabling
 * and enabling a package, cache hits (also after a restart), service audit records, a scheduled task
 * and the diagnostic zip.
 */
public class ServerJobsTest {

    /**
     * Home copy that start deletes and rebuilds; every launch runs in it, and the audit test reads
     * its logs directory.
     */
    static File home;
    static String cp;
    static int port;
    static Process server;
    static String base;
    /**
     * Number of launches so far; startServer waits until server.log holds this many initialisation
     * lines.
     */
    static int starts;

    @BeforeClass
    public static void start() throws Exception {
        File root = new File("../..").getCanonicalFile();
        home = new File("jobs-home").getAbsoluteFile();
        ServerStartTest.delete(home);
        ServerStartTest.copy(new File(root, "home"), home);
        // a service of the package's own that keeps entries in the data store
        ServerStartTest.copy(new File(root, "target/test-classes/jobs"), home);
        cp = new File(root, "target/classes") + File.pathSeparator + new File(root, "target/lib") + File.separator + "*";
        Process make = new ProcessBuilder(java(), "-cp", cp, "com.wm.app.b2b.server.NodeUtil", home.getPath(), "make", "Example")
            .redirectErrorStream(true).redirectOutput(new File("jobs-make.log")).start();
        // Only checks that the build finishes within 120 seconds, not its exit code.
        assertTrue(make.waitFor(120, TimeUnit.SECONDS));
        File add = new File(home, "packages/Example/ns/example/calc/add/node.ndf");
        // Adds caching and brief auditing right after the stateless setting of example.calc:add;
        // if that exact text is absent, the file is written back unchanged and the caching and
        // audit tests fail.
        String ndf = ServerStartTest.read(add).replace("<value name=\"stateless\">yes</value>",
            "<value name=\"stateless\">yes</value><value name=\"caching\">yes</value><value name=\"audit_level\">brief</value>");
        write(add, ndf.getBytes("UTF-8"));
        // a second name for the invoke directive, in mixed case
        write(new File(home, "config/server.cnf"), "watt.server.invokeDirective=Run\n".getBytes("UTF-8"));
        port = ServerStartTest.freePort();
        base = "http://127.0.0.1:" + port + "/";
        startServer();
    }

    static String java() {
        return new File(System.getProperty("java.home"), "bin/java").getPath();
    }

    static void startServer() throws Exception {
        // Output is appended to console.log, so a restart keeps the earlier run's output.
        server = new ProcessBuilder(java(), "-cp", cp, "com.wm.app.b2b.server.Main", "-port", String.valueOf(port),
            "-diagnosticPort", String.valueOf(ServerStartTest.freePort()))
            .directory(home).redirectErrorStream(true).redirectOutput(ProcessBuilder.Redirect.appendTo(new File(home, "console.log")))
            .start();
        starts++;
        File log = new File(home, "logs/server.log");
        // server.log outlives a restart, so the loop waits for the count of "Initialization
        // completed" to reach starts, polling up to 480 times at 250 ms (120 seconds). On the
        // second launch one line is already there and a second must appear.
        for (int i = 0; i < 480 && count(read0(log), "Initialization completed") < starts; i++) {
            Thread.sleep(250);
        }
        // Fails with the whole log as the message if the count is short, and also if it exceeds
        // starts.
        assertEquals(read0(log), starts, count(read0(log), "Initialization completed"));
    }

    static String read0(File f) throws Exception {
        return f.exists() ? ServerStartTest.read(f) : "";
    }

    static void stopServer() throws Exception {
        server.destroy();
        // destroy only asks the process to end; waiting up to 60 seconds lets it finish before a
        // restart reuses the port and home.
        assertTrue("the server stops", server.waitFor(60, TimeUnit.SECONDS));
    }

    @AfterClass
    public static void stop() throws Exception {
        // server is still null if start failed before the first launch.
        if (server != null) {
            stopServer();
        }
    }

    static int count(String text, String what) {
        int n = 0;
        // Searching again from i + 1 counts overlapping matches: count("aaa", "aa") is 2.
        for (int i = text.indexOf(what); i >= 0; i = text.indexOf(what, i + 1)) n++;
        return n;
    }

    static void write(File f, byte[] b) throws Exception {
        OutputStream out = new FileOutputStream(f);
        out.write(b);
        out.close();
    }

    /** The answer to a request: its status, content type and body. */
    static class Answer {
        int code;
        String type;
        byte[] body;

        String text() throws Exception {
            return new String(body, "UTF-8");
        }

        /**
         * Decodes the body as an IData XML document, the form the server answers in for Accept:
         * text/xml.
         */
        IData xml() throws Exception {
            return new IDataXMLCoder().decode(new ByteArrayInputStream(body));
        }
    }

    static Answer call(String path, String user, String pass, String accept, byte[] xmlBody) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(base + path).openConnection();
        // Basic authentication on every request; the Default user with an empty password is sent
        // as "Default:".
        c.setRequestProperty("Authorization", "Basic "
            + Base64.getEncoder().encodeToString((user + ":" + pass).getBytes("UTF-8")));
        if (accept != null) c.setRequestProperty("Accept", accept);
        if (xmlBody != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "text/xml");
            c.getOutputStream().write(xmlBody);
        }
        Answer a = new Answer();
        a.code = c.getResponseCode();
        a.type = c.getContentType();
        // Error bodies are read too, so tests can check the server's error text; a null stream
        // leaves the body empty.
        InputStream in = a.code < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; in != null && (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        a.body = b.toByteArray();
        c.disconnect();
        return a;
    }

    static Answer admin(String path, String accept) throws Exception {
        return call(path, "Administrator", "manage", accept, null);
    }

    static String get(IData d, String key) {
        IDataCursor c = d.getCursor();
        String v = IDataUtil.getString(c, key);
        c.destroy();
        return v;
    }

    /** The statistics of example.calc:add (wm.server.query:getServiceStats). */
    static IData addStats() throws Exception {
        IData out = admin("invoke/wm.server.query:getServiceStats", "text/xml").xml();
        IData[] svcs = IDataUtil.getIDataArray(out.getCursor(), "SvcStats");
        for (int i = 0; svcs != null && i < svcs.length; i++) {
            // Statistics name the service in upper case, so the match is against EXAMPLE.CALC:ADD;
            // the method returns null when add has no entry.
            if ("EXAMPLE.CALC:ADD".equals(get(svcs[i], "name"))) return svcs[i];
        }
        return null;
    }

    static long number(IData stats, String key) {
        String v = stats == null ? null : get(stats, key);
        // Missing statistics, a missing key or a value that is not all digits each count as 0.
        return v == null || !v.matches("\\d+") ? 0 : Long.parseLong(v);
    }

    @Test
    public void invokeAnswersInTheRequestedContentType() throws Exception {
        Answer html = admin("invoke/example.calc:add?a=1&b=2", null);
        assertEquals(200, html.code);
        assertTrue(html.type, html.type.startsWith("text/html"));
        // With no Accept header, the answer is an HTML table whose row c holds 3.
        assertTrue(html.text(), html.text().matches("(?s).*<B>c</B></TD>\\s*<TD>3</TD>.*"));
        Answer xml = admin("invoke/example.calc:add?a=1&b=2", "text/xml");
        assertEquals("3", get(xml.xml(), "c"));
        Answer bin = admin("invoke/example.calc:add?a=1&b=2", "application/x-wmidatabin");
        assertTrue(bin.type, bin.type.startsWith("application/x-wmidatabin"));
        // The binary IData answer decodes through IDataBinCoder to the same sum.
        assertEquals("3", get(new IDataBinCoder().decode(new ByteArrayInputStream(bin.body)), "c"));
        // The REST resource example/calc gives the same sum.
        assertEquals("3", get(admin("rest/example/calc?a=1&b=2", "text/xml").xml(), "c"));
        Answer page = admin("Example/index.html", null);
        assertEquals(200, page.code);
        assertTrue(page.text().contains("Example package"));
    }

    @Test
    public void aMixedCaseInvokeDirectiveInvokes() throws Exception {
        // Succeeds only through the Run directive that start wrote into server.cnf.
        assertEquals("3", get(admin("Run/example.calc:add?a=1&b=2", "text/xml").xml(), "c"));
    }

    @Test
    public void mistakesGetTheCodesOwnErrors() throws Exception {
        Answer unknown = admin("invoke/example.calc:nosuch?a=1", null);
        assertEquals(404, unknown.code);
        assertTrue(unknown.text(), unknown.text().contains("com.wm.app.b2b.server.UnknownServiceException"));
        // Default is an anonymous user, whom the service's ACL (Default) denies
        Answer denied = call("invoke/example.calc:add?a=1&b=2", "Default", "", null, null);
        // The ACL denial comes back as 401 with the AccessException text.
        assertEquals(401, denied.code);
        assertTrue(denied.text(), denied.text().contains("com.wm.app.b2b.server.AccessException"));
        Answer invalid = admin("invoke/example.calc:add?b=2", null);
        // Leaving out a makes input validation fail with 500, and the message names the missing
        // field /a.
        assertEquals(500, invalid.code);
        assertTrue(invalid.text(), invalid.text().contains("Input validation for service 'example.calc:add' failed: /a"));
    }

    static long serviceErrors() throws Exception {
        // errSvc decodes as a number from the XML answer, hence the cast to Number.
        return ((Number) IDataUtil.get(admin("invoke/wm.server.query:getStats", "text/xml").xml().getCursor(), "errSvc")).longValue();
    }

    @Test
    public void failedRunsAreCountedAsServiceErrors() throws Exception {
        long before = serviceErrors();
        for (int i = 0; i < 3; i++) {
            // a=x fails inside the service with its own message; each such run must add exactly
            // one to errSvc.
            Answer failed = admin("invoke/example.calc:add?a=x&b=1", null);
            assertEquals(500, failed.code);
            assertTrue(failed.text(), failed.text().contains("a and b must be whole numbers: a=x"));
        }
        assertEquals(before + 3, serviceErrors());
    }

    @Test
    public void aPackageServiceKeepsEntriesInTheDataStore() throws Exception {
        IData out = admin("invoke/example.store:roundTrip?key=k1&value=hello", "text/xml").xml();
        assertEquals("hello", get(out, "stored"));
        // Without keep the entry is removed again at the end of the run, so existsAfterDelete is
        // false.
        assertEquals("false", get(out, "existsAfterDelete"));
        assertEquals("kept", get(admin("invoke/example.store:roundTrip?key=k2&value=kept&keep=true", "text/xml").xml(), "stored"));
        // k2 stays in the store from the call above, so storing it again fails with a duplicate
        // key error and code 500.
        Answer dup = admin("invoke/example.store:roundTrip?key=k2&value=again&keep=true", null);
        assertEquals(500, dup.code);
        assertTrue(dup.text(), dup.text().contains("duplicate key value"));
    }

    @Test
    public void aDisabledPackagesServicesAreNotFoundUntilItIsEnabled() throws Exception {
        assertEquals("true", get(admin("invoke/wm.server.packages:packageDisable?package=Example", "text/xml").xml(), "disabled"));
        try {
            assertEquals(404, admin("invoke/example.calc:add?a=1&b=2", null).code);
        } finally {
            // Re-enabling sits in finally, so the tests that follow still find Example even if the
            // 404 check fails.
            assertEquals("true", get(admin("invoke/wm.server.packages:packageEnable?package=Example", "text/xml").xml(), "enabled"));
        }
        assertEquals("3", get(admin("invoke/example.calc:add?a=1&b=2", "text/xml").xml(), "c"));
    }

    @Test
    public void cachedResultsAreHitAlsoAfterARestart() throws Exception {
        long hits = number(addStats(), "cHitTotal");
        // No other test uses the inputs 3 and 4, so the first call misses and the second hits:
        // cHitTotal grows by exactly one.
        assertEquals("7", get(admin("invoke/example.calc:add?a=3&b=4", "text/xml").xml(), "c"));
        assertEquals("7", get(admin("invoke/example.calc:add?a=3&b=4", "text/xml").xml(), "c"));
        assertEquals(hits + 1, number(addStats(), "cHitTotal"));

        // Ends this process and starts a new one. The test expects cHitTotal to be exactly 1
        // afterwards, so the new process's count starts from zero and the hit must come from a
        // cached result that outlived the restart.
        stopServer();
        startServer();
        assertEquals("7", get(admin("invoke/example.calc:add?a=3&b=4", "text/xml").xml(), "c"));
        assertEquals(1, number(addStats(), "cHitTotal"));
    }

    /** The service audit records of example.calc:add so far. */
    static int addRecords() throws Exception {
        File[] logs = new File(home, "logs").listFiles();
        int n = 0;
        for (int j = 0; logs != null && j < logs.length; j++) {
            // Sums over every WMSERVICE log file; the tab after the name keeps a longer service
            // name from matching.
            if (logs[j].getName().startsWith("WMSERVICE")) n += count(ServerStartTest.read(logs[j]), "SERVICENAME=example.calc:add\t");
        }
        return n;
    }

    @Test
    public void anAuditedServiceLeavesItsStartAndEndRecordsAtTheTopLevelOnly() throws Exception {
        int before = addRecords();
        // brief auditing is for top-level runs: add run by _get (REST) leaves none
        assertEquals("17", get(admin("rest/example/calc?a=8&b=9", "text/xml").xml(), "c"));
        assertEquals("11", get(admin("invoke/example.calc:add?a=5&b=6", "text/xml").xml(), "c"));
        // Polls up to 40 times (10 seconds) for the two new records, then waits once more so that
        // a late extra record still fails the equality below.
        for (int i = 0; i < 40 && addRecords() < before + 2; i++) Thread.sleep(250);
        Thread.sleep(250);
        assertEquals(before + 2, addRecords());
    }

    @Test
    public void theDiagnosticZipHoldsConfigurationRuntimeAndLogs() throws Exception {
        // The answer's body is the zip itself; its entry names are collected and checked for
        // configuration, runtime and log entries.
        Answer zip = admin("invoke/wm.server.admin:getDiagnosticData", null);
        assertEquals("application/zip", zip.type);
        List<String> names = new ArrayList<String>();
        ZipInputStream in = new ZipInputStream(new ByteArrayInputStream(zip.body));
        for (ZipEntry e; (e = in.getNextEntry()) != null; ) names.add(e.getName());
        assertTrue(names.toString(), names.contains("config/ServerAbout.txt"));
        assertTrue(names.toString(), names.contains("runtime/Scheduler.txt"));
        assertTrue(names.toString(), names.contains("logs/server.log"));
    }
}
