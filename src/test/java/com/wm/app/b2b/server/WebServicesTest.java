/*
 * Starts one server for the class from a home whose Example package has been compiled and whose
 * consumer alias points at the test port. Each test then sends requests through http, which always
 * adds the administrator's Basic credentials and returns the status code and the body. The covered
 * paths are the WSDL, document SOAP requests to calcWSD (built by envelope and add), the consumer
 * service over HTTP and JMS, licence seat release, and SOAP RPC. The static helpers home, aliasTo,
 * stop, write, http, envelope and add are reused by WSSecurityTest.
 */
package com.wm.app.b2b.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Base64;
import java.util.concurrent.TimeUnit;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The web services of the README's example package through the running server's HTTP port: the
 * provider descriptor calcWSD under /ws (its WSDL, a request, a request its schema refuses, its
 * handler on the request and the response), the consumer descriptor calcConsumer through its
 * endpoint alias (HTTP, a fault of the provider, and JMS through the provider alias's SOAP/JMS trigger), and SOAP RPC under /soap.
 */
public class WebServicesTest {

    /**
     * Target namespace of the descriptor, bound to tns in each envelope and expected back in
     * responses.
     */
    static final String NS = "http://localhost/example/calc";
    static String base;
    static Process server;

    @BeforeClass
    public static void startServer() throws Exception {
        File home = home("ws-home");
        int port = ServerStartTest.freePort();
        // The alias is rewritten before start so the server loads it with the right port.
        aliasTo(home, port, null);
        server = ServerStartTest.start(home, port);
        base = "http://127.0.0.1:" + port;
    }

    @AfterClass
    public static void stopServer() throws Exception {
        stop(server);
    }

    /** A copy of home/ with the Example package's services compiled. */
    static File home(String name) throws Exception {
        File home = new File(name).getAbsoluteFile();
        ServerStartTest.delete(home);
        ServerStartTest.copy(new File(ServerStartTest.ROOT, "home"), home);
        // NodeUtil is run with the home path and "make Example"; its exit code is not checked, but
        // the compiled calc.class must exist afterwards.
        Process make = ServerStartTest.java(home, "com.wm.app.b2b.server.NodeUtil", home.getPath(), "make", "Example");
        assertTrue(make.waitFor(120, TimeUnit.SECONDS));
        assertTrue(new File(home, "packages/Example/code/classes/example/calc.class").isFile());
        return home;
    }

    /** The shipped consumer alias calcAlias (its login as shipped) points at this server's port. */
    static void aliasTo(File home, int port, String messageInfo) throws IOException {
        File f = new File(home, "config/endpoints/consumerHTTP.cnf");
        // Replaces the shipped port 5555 with the test port; if that exact text is absent, the
        // file is written back unchanged.
        String s = ServerStartTest.read(f).replace("<value name=\"port\">5555</value>", "<value name=\"port\">" + port + "</value>");
        if (messageInfo != null) {
            // Inserts the record just before the outer record's closing tag; it depends on this
            // exact indentation, and nothing is inserted if the text does not match.
            s = s.replace("        </record>\n      </record>", "        </record>\n" + messageInfo + "      </record>");
        }
        write(f, s);
    }

    static void stop(Process p) throws InterruptedException {
        // Null when startServer failed before a process existed.
        if (p != null) {
            p.destroy();
            assertTrue("the server ends", p.waitFor(60, TimeUnit.SECONDS));
        }
    }

    static void write(File f, String text) throws IOException {
        f.getParentFile().mkdirs();
        OutputStream out = new FileOutputStream(f);
        out.write(text.getBytes("UTF-8"));
        out.close();
    }

    /** Sends the request as the administrator; gives the status code and the body. */
    static Object[] http(String url, String body, String soapAction) throws IOException {
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString("Administrator:manage".getBytes("UTF-8")));
        // Without a body the request is a GET; with one, setDoOutput turns it into a POST with the
        // given SOAPAction.
        if (body != null) {
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            c.setRequestProperty("SOAPAction", soapAction);
            c.getOutputStream().write(body.getBytes("UTF-8"));
        }
        int code = c.getResponseCode();
        // For codes of 400 and above the body is read from the error stream; that stream may be
        // null, in which case the loop guard gives an empty body.
        InputStream in = code < 400 ? c.getInputStream() : c.getErrorStream();
        ByteArrayOutputStream b = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; in != null && (n = in.read(buf)) > 0; ) b.write(buf, 0, n);
        c.disconnect();
        // Element 0 is the status code as an Integer and element 1 is the body as a String.
        return new Object[] {code, b.toString("UTF-8")};
    }

    static String envelope(String header, String body) {
        return "<soapenv:Envelope xmlns:soapenv=\"http://schemas.xmlsoap.org/soap/envelope/\" xmlns:tns=\"" + NS + "\">"
            + (header == null ? "" : "<soapenv:Header>" + header + "</soapenv:Header>")
            + "<soapenv:Body>" + body + "</soapenv:Body></soapenv:Envelope>";
    }

    static Object[] add(String base, String header, String body) throws IOException {
        return http(base + "/ws/example.calc:calcWSD/calcPort", envelope(header, body), "\"urn:example.calc:add\"");
    }

    @Test
    public void wsdlOfTheDescriptor() throws Exception {
        Object[] r = http(base + "/ws/example.calc:calcWSD?wsdl", null, null);
        assertEquals(r[1].toString(), 200, r[0]);
        String wsdl = (String) r[1];
        assertTrue(wsdl, wsdl.contains("soapAction=\"urn:example.calc:add\""));
        assertTrue(wsdl, wsdl.contains("<xsd:element name=\"addResponse\">"));
        assertTrue(wsdl, wsdl.contains(":" + base.substring(base.lastIndexOf(':') + 1) + "/ws/example.calc.calcWSD/calcPort\""));
    }

    @Test
    public void requestGetsTheServiceOutput() throws Exception {
        Object[] r = add(base, null, "<tns:add><a>1</a><b>2</b></tns:add>");
        assertEquals(r[1].toString(), 200, r[0]);
        assertTrue((String) r[1], ((String) r[1]).contains(":addResponse xmlns:ser-root=\"" + NS + "\""));
        assertTrue((String) r[1], ((String) r[1]).contains("<c>3</c>"));
    }

    @Test
    public void requestTheSchemaRefusesGetsAFault() throws Exception {
        // Without b the schema check fails, giving 500 with a Server fault that names /b.
        Object[] r = add(base, null, "<tns:add><a>1</a></tns:add>");
        assertEquals(500, r[0]);
        String fault = (String) r[1];
        assertTrue(fault, fault.contains("<faultcode>soapenv:Server</faultcode>"));
        assertTrue(fault, fault.contains("/b: Missing Object"));
    }

    @Test
    public void handlerSeesTheRequestAndTheResponse() throws Exception {
        // A mustUnderstand header that the handler must process: "t1" comes back as "t1 handled"
        // beside the result, and "refuse" makes it stop the request with 400 and a Client fault.
        String trace = "<tns:trace soapenv:mustUnderstand=\"1\">%s</tns:trace>";
        Object[] r = add(base, String.format(trace, "t1"), "<tns:add><a>1</a><b>2</b></tns:add>");
        assertEquals(r[1].toString(), 200, r[0]);
        assertTrue((String) r[1], ((String) r[1]).contains(">t1 handled</tns:trace>"));
        assertTrue((String) r[1], ((String) r[1]).contains("<c>3</c>"));

        r = add(base, String.format(trace, "refuse"), "<tns:add><a>1</a><b>2</b></tns:add>");
        assertEquals(400, r[0]);
        assertTrue((String) r[1], ((String) r[1]).contains("<faultcode>soapenv:Client</faultcode><faultstring>example.calc:handleRequest<"));
    }

    /** Finished requests of users who take a licence seat (2 without a key) give it back. */
    @Test
    public void finishedRequestsGiveTheirSeatsBack() throws Exception {
        // Each row gives the path, Basic credentials or null, and a SOAP body or null; all but the
        // WSDL row run without credentials.
        String[][] requests = {{"/", null, null}, {"/nosuch.html", null, null},
            {"/ws/example.calc:calcWSD?wsdl", "Developer:isdev", null},
            {"/ws/example.calc:calcWSD/calcPort", null, envelope(null, "<tns:add><a>1</a><b>2</b></tns:add>")}};
        for (String[] q : requests) {
            // Each request is sent three times, one more than the two seats, so a seat that is not
            // given back makes the third answer 503.
            for (int i = 0; i < 3; i++) {
                HttpURLConnection c = (HttpURLConnection) new URL(base + q[0]).openConnection();
                if (q[1] != null) {
                    c.setRequestProperty("Authorization", "Basic " + Base64.getEncoder().encodeToString(q[1].getBytes("UTF-8")));
                }
                if (q[2] != null) {
                    c.setDoOutput(true);
                    c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
                    c.getOutputStream().write(q[2].getBytes("UTF-8"));
                }
                // Only 503 fails the test; other codes, such as 404 for /nosuch.html, are
                // accepted.
                assertTrue(q[0], c.getResponseCode() != 503);
                c.disconnect();
            }
        }
        Object[] r = http(base + "/", null, null);
        assertEquals(r[1].toString(), 200, r[0]);
        assertTrue((String) r[1], ((String) r[1]).contains("<a href=\"/\">..</a>"));
        r = http(base + "/invoke/wm.server.query:getSessionList", null, null);
        // The session list, asked for as the administrator, must name neither Default nor
        // Developer, so the earlier sessions have ended.
        assertFalse((String) r[1], ((String) r[1]).matches("(?s).*(Default|Developer).*"));
    }

    @Test
    public void consumerCallsTheProviderThroughTheEndpointAlias() throws Exception {
        Object[] r = http(base + "/invoke/example.calc:addByAlias?a=40&b=2", null, null);
        assertEquals(r[1].toString(), 200, r[0]);
        // The HTML output must show c = 42, i.e. 40 + 2.
        assertTrue((String) r[1], ((String) r[1]).matches("(?s).*<B>c</B></TD>\\s*<TD>42</TD>.*"));
    }

    @Test
    public void consumerGetsTheProviderFault() throws Exception {
        // a=x makes the provider fault; the consumer call still answers 200, with the fault's
        // localName Server and its message in the output.
        Object[] r = http(base + "/invoke/example.calc:addByAlias?a=x&b=2", null, null);
        assertEquals(r[1].toString(), 200, r[0]);
        assertTrue((String) r[1], ((String) r[1]).matches("(?s).*<B>localName</B></TD>\\s*<TD>Server</TD>.*"));
        assertTrue((String) r[1], ((String) r[1]).contains("must be whole numbers: a=x, b=2</TD>"));
    }

    @Test
    public void consumerCallsTheProviderOverJMS() throws Exception {
        // binder=calcJMSBinder sends the call over JMS instead of HTTP; 40 + 3 must give 43.
        Object[] r = http(base + "/invoke/example.calc:addByAlias?a=40&b=3&binder=calcJMSBinder", null, null);
        assertEquals(r[1].toString(), 200, r[0]);
        assertTrue((String) r[1], ((String) r[1]).matches("(?s).*<B>c</B></TD>\\s*<TD>43</TD>.*"));
    }

    @Test
    public void soapRpcToAService() throws Exception {
        String rpc = "<SOAP-ENV:Envelope xmlns:SOAP-ENV=\"http://schemas.xmlsoap.org/soap/envelope/\""
            + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:xsd=\"http://www.w3.org/2001/XMLSchema\">"
            + "<SOAP-ENV:Body><m:add xmlns:m=\"urn:example.calc\"><a xsi:type=\"xsd:string\">5</a>"
            + "<b xsi:type=\"xsd:string\">6</b></m:add></SOAP-ENV:Body></SOAP-ENV:Envelope>";
        // RPC request with an empty quoted SOAPAction; both arguments are typed xsd:string, and so
        // is the result 11.
        Object[] r = http(base + "/soap/rpc", rpc, "\"\"");
        assertEquals(r[1].toString(), 200, r[0]);
        String out = (String) r[1];
        assertTrue(out, out.contains(":addResponse xmlns:ser-root=\"urn:example.calc\""));
        assertTrue(out, out.contains("<c xsi:type=\"xsd:string\">11</c>"));

        // A service name that does not exist gives 500 with a Client fault.
        r = http(base + "/soap/example.calc:nosuch", rpc, "\"\"");
        assertEquals(500, r[0]);
        assertTrue((String) r[1], ((String) r[1]).contains("<faultcode>SOAP-ENV:Client</faultcode>"));
    }
}
