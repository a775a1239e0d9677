/*
 * Runs a full server in a separate JVM to check JMS messaging end to end. The home is copied from
 * the project's home directory, and NodeUtil builds the Example package in its own process. Main
 * is then started on a free port, with its output going to console.log. Two HTTP requests through
 * get check the answer of example.msg:request and the error for an unknown alias.
 */
package com.wm.app.b2b.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wm.app.b2b.server.jms.JMSSubsystemException;
import com.wm.app.b2b.server.jms.resources.JMSBundle;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Starts the server as the README does, from a copy of home/ with the Example package made: the
 * JMS connection alias "local" of config/jms.cnf is enabled at start, the message example.msg:request
 * sends reaches the package's JMS trigger example.msg:answerTrigger, whose service's reply comes
 * back to sendAndWait; a wrong alias gets the JMS subsystem's own error.
 */
public class ServerJMSTest {

    @Test
    public void theShippedAliasAndTriggerAnswerARequest() throws Exception {
        // The project root lies two levels above the test's working directory; the home source,
        // the class path and NodeUtil's working directory all derive from it.
        File root = new File("../..").getCanonicalFile();
        File home = new File("jms-home").getAbsoluteFile();
        ServerStartTest.delete(home);
        ServerStartTest.copy(new File(root, "home"), home);
        String java = new File(System.getProperty("java.home"), "bin/java").getPath();
        // Compiled classes plus every jar in target/lib, through the class path wildcard.
        String cp = new File(root, "target/classes") + File.pathSeparator + new File(root, "target/lib") + File.separator + "*";
        Process make = new ProcessBuilder(java, "-cp", cp, "com.wm.app.b2b.server.NodeUtil", home.getPath(), "make", "Example")
            .directory(root).redirectErrorStream(true).redirectOutput(new File(home, "make.log")).start();
        // The build's exit code must be 0; the make log is the failure message, so a failed build
        // shows its output.
        assertEquals(ServerStartTest.read(new File(home, "make.log")), 0, make.waitFor());
        int port = ServerStartTest.freePort();
        Process p = new ProcessBuilder(java, "-cp", cp, "com.wm.app.b2b.server.Main", "-port", String.valueOf(port),
            "-diagnosticPort", String.valueOf(ServerStartTest.freePort()))
            .directory(home).redirectErrorStream(true).redirectOutput(new File(home, "console.log")).start();
        try {
            ServerStartTest.waitFor(new File(home, "logs/server.log"), "Initialization completed", 120);
            String base = "http://127.0.0.1:" + port + "/invoke/example.msg:request?text=hello";
            String out = get(base);
            // The reply carries the text reversed: hello comes back as olleh in a cell of the HTML
            // answer table.
            assertTrue(out, out.contains("<TD>olleh</TD>"));
            out = get(base + "&aliasName=nosuch");
            // The expected text is built by the subsystem's own exception for NO_ALIAS_FOUND with
            // the alias nosuch, so the check follows that message's wording.
            assertTrue(out, out.contains(new JMSSubsystemException(JMSBundle.NO_ALIAS_FOUND, "nosuch").getMessage()));
        } finally {
            // Runs even when an assertion fails, so no server process outlives the test; then
            // waits up to 60 seconds for it to end.
            p.destroy();
            p.waitFor(60, TimeUnit.SECONDS);
        }
    }

    /** The answer (an error's too). */
    static String get(String url) throws Exception {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("Administrator:manage".getBytes("UTF-8")));
        // Codes of 400 and above are read from the error stream, so the body of a failing request
        // can still be checked.
        InputStream in = c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        in.close();
        return b.toString("UTF-8");
    }
}
