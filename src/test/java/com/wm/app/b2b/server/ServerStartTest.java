/*
 * Copies home/ into a fresh server-home directory and starts the server's Main there as a child
 * JVM on a free port. It waits for the log to report that initialisation completed, then checks
 * the licence messages and the HTTP status codes for right, wrong and unknown requests. After the
 * process is destroyed it checks for the shutdown log line and that LOCKFILE is gone. The static
 * helpers (java, start, freePort, read, copy, delete) are reused by WebServicesTest and
 * WSSecurityTest to build homes and run servers.
 */
package com.wm.app.b2b.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Starts the server as the README does (its Main, from a copy of home/), asks it for pages with
 * and without valid Basic credentials and for a directive no handler serves, and stops it with a
 * termination signal.
 */
public class ServerStartTest {

    @Test
    public void startAnswerAndStop() throws Exception {
        File home = new File("server-home").getAbsoluteFile();
        // Clears what an earlier run left, so the copied tree and the log hold only this run's
        // files.
        delete(home);
        copy(new File(ROOT, "home"), home);
        int port = freePort();
        Process p = start(home, port);
        try {
            // The log is read once, right after start returns, so both licence messages must
            // already have been written by the time "Initialization completed" appears.
            String text = read(new File(home, "logs/server.log"));
            assertTrue(text, text.contains("License key expired or invalid"));
            assertTrue(text, text.contains("will shutdown in 30 minutes"));

            String base = "http://127.0.0.1:" + port + "/";
            // The same page gives 200 with the right password and 401 with a wrong one; a path no
            // handler serves gives 404 even with valid credentials.
            assertEquals(200, get(base + "Example/index.html", "Administrator", "manage"));
            assertEquals(401, get(base + "Example/index.html", "Administrator", "wrong"));
            assertEquals(404, get(base + "nosuchdirective/at/all", "Administrator", "manage"));
        } finally {
            // Runs in finally so the child server ends even when an assertion above fails; the
            // wait is bounded at 60 seconds.
            p.destroy();
            assertTrue("the process ends", p.waitFor(60, TimeUnit.SECONDS));
        }
        // Read only after the process has exited, so the shutdown messages are complete in the
        // log.
        assertTrue(read(new File(home, "logs/server.log")).contains("Shutting down server"));
        assertFalse(new File(home, "LOCKFILE").exists());
    }

    /**
     * Two levels above the working directory; target/classes, target/lib and home are all resolved
     * under it.
     */
    static final File ROOT = new File("../..").getAbsoluteFile();

    /** Runs java with the build's class path in the directory; its output goes to console.log there. */
    static Process java(File dir, String... args) throws IOException {
        String cp = new File(ROOT, "target/classes") + File.pathSeparator + new File(ROOT, "target/lib") + File.separator + "*";
        java.util.List<String> cmd = new java.util.ArrayList<String>(java.util.Arrays.asList(
            new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", cp));
        cmd.addAll(java.util.Arrays.asList(args));
        ProcessBuilder pb = new ProcessBuilder(cmd);
        // Standard error is merged into standard output, and both overwrite console.log in the
        // working directory.
        pb.directory(dir).redirectErrorStream(true).redirectOutput(new File(dir, "console.log"));
        return pb.start();
    }

    /** Starts the server's Main in the home on the port and waits until it has initialised. */
    static Process start(File home, int port) throws Exception {
        // The diagnostic port is a second fresh port, so it cannot collide with the main one.
        Process p = java(home, "com.wm.app.b2b.server.Main", "-port", String.valueOf(port),
            "-diagnosticPort", String.valueOf(freePort()));
        try {
            waitFor(new File(home, "logs/server.log"), "Initialization completed", 120);
        } catch (Exception e) {
            p.destroy();
            throw e;
        } catch (Error e) {
            p.destroy();
            throw e;
        }
        return p;
    }

    static int get(String url, String user, String pass) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("Authorization", "Basic "
            + Base64.getEncoder().encodeToString((user + ":" + pass).getBytes("UTF-8")));
        // getResponseCode returns 401 or 404 as a number rather than throwing; the body is never
        // read.
        int code = c.getResponseCode();
        c.disconnect();
        return code;
    }

    static void waitFor(File log, String text, int seconds) throws Exception {
        // Polls every 250 ms, so seconds * 4 checks cover the whole wait; 120 seconds gives 480
        // checks.
        for (int i = 0; i < seconds * 4; i++) {
            if (log.exists() && read(log).contains(text)) {
                return;
            }
            Thread.sleep(250);
        }
        // The failure message carries the whole log, or nothing if the log was never created.
        throw new AssertionError("no \"" + text + "\" in " + log + ":\n" + (log.exists() ? read(log) : ""));
    }

    static int freePort() throws IOException {
        // Port 0 makes the OS pick an unused port; the socket is closed again so the server can
        // bind it.
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    static String read(File f) throws IOException {
        InputStream in = new FileInputStream(f);
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        in.close();
        // The bytes are decoded as UTF-8 only after the whole file is read, so a multi-byte
        // character split across buffers stays intact.
        return b.toString("UTF-8");
    }

    static void copy(File from, File to) throws IOException {
        // Recursive copy: directories are created with mkdirs and files are overwritten byte for
        // byte.
        if (from.isDirectory()) {
            to.mkdirs();
            for (String name : from.list()) {
                copy(new File(from, name), new File(to, name));
            }
            return;
        }
        InputStream in = new FileInputStream(from);
        OutputStream out = new FileOutputStream(to);
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        in.close();
        out.close();
    }

    static void delete(File f) {
        // Deletes depth first, since a directory must be empty to delete; listFiles gives null for
        // plain files and missing paths, so a home that does not exist yet is fine.
        File[] kids = f.listFiles();
        for (int i = 0; kids != null && i < kids.length; i++) delete(kids[i]);
        f.delete();
    }
}
