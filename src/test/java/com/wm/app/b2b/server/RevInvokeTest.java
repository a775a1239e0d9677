package com.wm.app.b2b.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.net.ConnectException;
import java.net.Socket;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * Reverse invoke is set up in WmRoot's listeners.cnf: on the gateway a "revinvoke" port for the
 * clients (its "internalPort" the registration port) and a "revinvokeinternal" registration port,
 * on the internal server a "regularinternal" port that connects out to the gateway. Without the
 * Reverse Gateway licence (no key passes) the server leaves all three disabled: none of the ports
 * opens, and only the primary port answers.
 */
public class RevInvokeTest {

    @Test
    public void reverseInvokePortsStayClosedWithoutLicence() throws Exception {
        File home = new File("revinvoke-home").getAbsoluteFile();
        ServerStartTest.delete(home);
        ServerStartTest.copy(new File(ServerStartTest.ROOT, "home"), home);
        int client = ServerStartTest.freePort();
        int registration = ServerStartTest.freePort();
        int internal = ServerStartTest.freePort();
        File cnf = new File(home, "packages/WmRoot/config/listeners.cnf");
        cnf.getParentFile().mkdirs();
        FileOutputStream out = new FileOutputStream(cnf);
        out.write(("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<IDataXMLCoder version=\"1.0\">\n"
            + "<record javaclass=\"com.wm.util.Values\"><record name=\"listeners\" javaclass=\"com.wm.util.Values\">\n"
            + listener(client, "revinvoke", "<value name=\"internalPort\">" + registration + "</value>")
            + listener(registration, "revinvokeinternal", "")
            + listener(internal, "regularinternal", "<value name=\"proxyHost\">127.0.0.1</value>")
            + "</record></record>\n</IDataXMLCoder>\n").getBytes("UTF-8"));
        out.close();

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
