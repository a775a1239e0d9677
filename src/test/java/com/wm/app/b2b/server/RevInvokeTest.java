package com.wm.app.b2b.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.security.cert.X509Certificate;
import java.util.concurrent.TimeUnit;

import com.wm.net.HttpHeader;

import org.junit.Test;

/**
 * Reverse invoke is set up in WmRoot's listeners.cnf: on the gateway a "revinvoke" port for the
 * clients (its "internalPort" the registration port) and a "revinvokeinternal" registration port,
 * on the internal server a "regularinternal" port that connects out to the gateway. Without the
 * Reverse Gateway licence (no key passes) the server leaves all three disabled: none of the ports
 * opens, and only the primary port answers. With the listeners started as the server starts them
 * once the licence allows it, a request to the gateway is relayed to the internal server.
 */
public class RevInvokeTest {

    @Test
    public void reverseInvokePortsStayClosedWithoutLicence() throws Exception {
        File home = new File("revinvoke-home").getAbsoluteFile();
        int client = ServerStartTest.freePort();
        int registration = ServerStartTest.freePort();
        int internal = ServerStartTest.freePort();
        home(home, listener(client, "revinvoke", "<value name=\"internalPort\">" + registration + "</value>")
            + listener(registration, "revinvokeinternal", "")
            + listener(internal, "regularinternal", "<value name=\"proxyHost\">127.0.0.1</value>"));

        int port = ServerStartTest.freePort();
        Process p = ServerStartTest.start(home, port);
        try {
            String log = ServerStartTest.read(new File(home, "logs/server.log"));
            assertTrue(log, log.contains("Reverse Gateway Functionality disabled due to license restrictions"));
            assertEquals(200, ServerStartTest.get("http://127.0.0.1:" + port + "/Example/index.html",
                "Administrator", "manage"));
            assertRefused(client);
            assertRefused(registration);
            assertRefused(internal);
        } finally {
            p.destroy();
            assertTrue("the process ends", p.waitFor(60, TimeUnit.SECONDS));
        }
    }

    /**
     * A gateway (no Example package) with the client and registration ports, and an internal
     * server with Example and a connection out to the registration port, each server started
     * and then given the steps the server takes after the Reverse Gateway licence check (main):
     * an invoke on the gateway's client port is answered by the internal server. Each request
     * asks to close the connection, so the internal server connects again, and the gateway, which
     * keeps the closed connection in its pool, sends a later request once more on the new one.
     */
    @Test
    public void gatewayRelaysThroughTheRegisteredConnections() throws Exception {
        File gatewayHome = new File("revinvoke-gateway").getAbsoluteFile();
        File internalHome = new File("revinvoke-internal").getAbsoluteFile();
        int client = ServerStartTest.freePort();
        int registration = ServerStartTest.freePort();
        home(gatewayHome, listener(client, "revinvoke", "<value name=\"internalPort\">" + registration + "</value>")
            + listener(registration, "revinvokeinternal", ""));
        ServerStartTest.delete(new File(gatewayHome, "packages/Example"));
        home(internalHome, listener(registration, "regularinternal",
            "<value name=\"proxyHost\">127.0.0.1</value><value name=\"maxConnections\">1</value>"));
        Process make = ServerStartTest.java(internalHome, "com.wm.app.b2b.server.NodeUtil", internalHome.getPath(), "make", "Example");
        assertTrue(make.waitFor(120, TimeUnit.SECONDS));

        Process gateway = startLicensed(gatewayHome);
        Process internal = null;
        try {
            internal = startLicensed(internalHome);
            String url = "http://127.0.0.1:" + client + "/invoke/example.calc:add?a=1&b=2";
            for (int i = 0; i < 3; i++) {
                HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
                c.setRequestProperty("Authorization", "Basic "
                    + java.util.Base64.getEncoder().encodeToString("Administrator:manage".getBytes("UTF-8")));
                c.setRequestProperty("Connection", "close");
                c.setReadTimeout(30000);
                assertEquals(200, c.getResponseCode());
                java.util.Scanner in = new java.util.Scanner(c.getInputStream(), "UTF-8").useDelimiter("\\A");
                String page = in.next();
                in.close();
                assertTrue(page, page.matches("(?s).*<B>c</B></TD>\\s*<TD>3</TD>.*"));
            }
        } finally {
            if (internal != null) {
                internal.destroy();
                assertTrue("the internal server ends", internal.waitFor(60, TimeUnit.SECONDS));
            }
            gateway.destroy();
            assertTrue("the gateway ends", gateway.waitFor(60, TimeUnit.SECONDS));
        }
    }

    /**
     * The fields the gateway adds for the internal server (client host, certificate count) that a
     * client without a certificate sent itself are not passed on: the gateway's own values stand.
     */
    @Test
    public void theGatewayPassesOnItsOwnClientFieldsAndNoCertificateCountForAClientWithoutACertificate() throws Exception {
        ServerSocket server = new ServerSocket(0);
        Socket socket = new Socket("127.0.0.1", server.getLocalPort());
        try {
            HTTPRevInvokeDispatch dispatch = new HTTPRevInvokeDispatch(socket, null, null, null);
            dispatch.gState = new HTTPState() {
                public X509Certificate[] getCertificateChain() {
                    return null;
                }
            };
            dispatch.gState.initSocket(socket);
            HttpHeader header = new HttpHeader(HttpHeader.REQUEST);
            header.addField("$$$WebmReverseInvokeClientHost", "elsewhere");
            header.addField("$$$WebmCertCount", "1");
            dispatch.processSpecialHeaders(header);
            assertEquals("127.0.0.1", header.getFieldValue("$$$WebmReverseInvokeClientHost"));
            assertNull(header.getFieldValue("$$$WebmCertCount"));
        } finally {
            socket.close();
            server.close();
        }
    }

    /** Starts main in the home on a free port and waits until it has started the reverse invoke listeners. */
    private static Process startLicensed(File home) throws Exception {
        String cp = new File(ServerStartTest.ROOT, "target/classes") + File.pathSeparator
            + new File(ServerStartTest.ROOT, "target/test-classes") + File.pathSeparator
            + new File(ServerStartTest.ROOT, "target/lib") + File.separator + "*";
        Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", cp,
            RevInvokeTest.class.getName(), "-port", String.valueOf(ServerStartTest.freePort()),
            "-diagnosticPort", String.valueOf(ServerStartTest.freePort()))
            .directory(home).redirectErrorStream(true).redirectOutput(new File(home, "console.log")).start();
        try {
            ServerStartTest.waitFor(new File(home, "console.log"), "reverse invoke listeners started", 120);
        } catch (Error e) {
            p.destroy();
            throw e;
        }
        return p;
    }

    /**
     * Starts the server (Main) and, once it runs, takes the steps Server takes for the reverse
     * invoke listeners after isReverseGatewayLicensed(): enables and starts each of them.
     */
    public static void main(final String[] args) throws Exception {
        new Thread("main server") {
            public void run() {
                Main.main(args);
            }
        }.start();
        while (!Server.isRunning()) {
            Thread.sleep(100);
        }
        for (ServerListenerIf listener : ListenerAdmin.listListeners()) {
            if (listener instanceof HTTPServerListenerIf
                && (((HTTPServerListenerIf) listener).isRegularInternalListener()
                    || ((HTTPServerListenerIf) listener).isReverseInvokeInternalListener()
                    || ((HTTPServerListenerIf) listener).isReverseInvokeListener())
                && !listener.isListening()) {
                listener.setEnabled(true);
                ListenerManager listenerManager = ListenerAdmin.getManagerByListener(listener.getKey());
                if (listenerManager != null) {
                    listenerManager.startListener(listener);
                }
                System.out.println(listener.getKey() + " listening: " + listener.isListening());
            }
        }
        System.out.println("reverse invoke listeners started");
    }

    /** A copy of home/ whose WmRoot listeners.cnf holds the listeners. */
    private static void home(File home, String listeners) throws IOException {
        ServerStartTest.delete(home);
        ServerStartTest.copy(new File(ServerStartTest.ROOT, "home"), home);
        File cnf = new File(home, "packages/WmRoot/config/listeners.cnf");
        cnf.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(cnf);
        out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<IDataXMLCoder version=\"1.0\">\n"
            + "<record javaclass=\"com.wm.util.Values\"><record name=\"listeners\" javaclass=\"com.wm.util.Values\">\n"
            + listeners + "</record></record>\n</IDataXMLCoder>\n").getBytes("UTF-8"));
        out.close();
    }

    private static String listener(int port, String type, String extra) {
        return "<record name=\"HTTPListener@" + port + "\" javaclass=\"com.wm.util.Values\">"
            + "<value name=\"port\">" + port + "</value><value name=\"factoryKey\">webMethods/HTTP</value>"
            + "<value name=\"protocol\">HTTP</value><value name=\"pkg\">WmRoot</value>"
            + "<value name=\"enabled\">true</value><value name=\"listenerType\">" + type + "</value>"
            + extra + "</record>\n";
    }

    private static void assertRefused(int port) throws IOException {
        try {
            new Socket("127.0.0.1", port).close();
            fail("port " + port + " is open");
        } catch (ConnectException expected) {
        }
    }
}
