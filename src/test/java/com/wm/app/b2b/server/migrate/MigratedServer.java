/*
 * Builds and starts a server process from a migrated directory, so tests can reach it over HTTP.
 * The constructor first runs NodeUtil in the directory's parent, then starts Main in the directory
 * with a free diagnostic port. It returns only once server.log shows that initialization
 * completed, and stop ends that process. The static helpers run child programs with the test's own
 * java binary and the project's classes and libraries.
 */
package com.wm.app.b2b.server.migrate;

import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Base64;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * A migrated server directory started as its user starts it: the Example package compiled with
 * NodeUtil, then Main from the directory.
 */
public class MigratedServer
{
    static final File ROOT = new File("../..").getAbsoluteFile();
    /**
     * The classpath holds the compiled classes plus every jar in target/lib, through the trailing
     * * wildcard.
     */
    static final String CP = new File(ROOT, "target/classes") + File.pathSeparator + new File(ROOT, "target/lib") + File.separator + "*";

    private final File dir;
    private final Process process;

    public MigratedServer(File dir, String... args) throws Exception
    {
        this.dir = dir;
        run(dir.getParentFile(), java(), "-cp", CP, "com.wm.app.b2b.server.NodeUtil", dir.getPath(), "make", "Example");
        List<String> command = new ArrayList<String>(Arrays.asList(java(), "-cp", CP, "com.wm.app.b2b.server.Main",
            "-diagnosticPort", String.valueOf(freePort())));
        command.addAll(Arrays.asList(args));
        process = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
            .redirectOutput(new File(dir, "console.log")).start();
        // The loop waits at most 480 times 250 ms, which is 120 seconds. The assertion then
        // reports the whole log if the marker never showed up.
        for (int i = 0; i < 480 && !log().contains("Initialization completed"); i++) {
            Thread.sleep(250);
        }
        assertTrue(log(), log().contains("Initialization completed"));
    }

    public String log() throws IOException
    {
        File f = new File(dir, "logs/server.log");
        // Returns an empty string until the server has created its log file.
        return f.exists() ? new String(read(new FileInputStream(f)), "UTF-8") : "";
    }

    public void stop() throws Exception
    {
        process.destroy();
        // Fails if the process has not exited within 60 seconds after destroy.
        assertTrue("the server stops", process.waitFor(60, TimeUnit.SECONDS));
    }

    /** The status and the text of the answer to a GET as Administrator. */
    public static String get(String url) throws Exception
    {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("Administrator:manage".getBytes("UTF-8")));
        int code = c.getResponseCode();
        // The result starts with the code, for example "200 " and then the body. From code 400
        // upward, the text is read from the error stream.
        return code + " " + new String(read(code < 400 ? c.getInputStream() : c.getErrorStream()), "UTF-8");
    }

    public static int freePort() throws IOException
    {
        // Binding to port 0 lets the system pick a free port. The socket is closed again so the
        // server can bind to that port.
        ServerSocket s = new ServerSocket(0);
        int port = s.getLocalPort();
        s.close();
        return port;
    }

    public static String java()
    {
        return new File(System.getProperty("java.home"), "bin/java").getPath();
    }

    /** Runs a program to its end in the directory, its output in run.out there. */
    public static void run(File dir, String... command) throws Exception
    {
        Process p = new ProcessBuilder(command).directory(dir).redirectErrorStream(true)
            .redirectOutput(ProcessBuilder.Redirect.appendTo(new File(dir, "run.out"))).start();
        // The output goes to run.out in that directory. The program must end within 120 seconds
        // and exit with 0, and a failure message names the command.
        assertTrue("ends in time", p.waitFor(120, TimeUnit.SECONDS));
        assertTrue(Arrays.toString(command), p.exitValue() == 0);
    }

    private static byte[] read(InputStream in) throws IOException
    {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] b = new byte[4096];
        // The loop copies until read returns -1 at the end of the stream, and then closes the
        // stream.
        for (int n; (n = in.read(b)) > 0;) {
            out.write(b, 0, n);
        }
        in.close();
        return out.toByteArray();
    }
}
