/*
 * Prepares a server home for web service security: keytool makes a server and a client key pair,
 * whose certificates fill a shared truststore and .cer files. keystores.cnf names the stores, and
 * their passwords go into the outbound password store. The consumer alias and a provider alias
 * derived from it get messageInfo records pointing at opposite keys and partner certificates. Both
 * calc descriptors receive a policyIds array before the server starts. The static policy field
 * records which policy id the descriptors carry; use rewrites it and restarts the server only when
 * a test needs another one, so the tests can run in any order.
 */
package com.wm.app.b2b.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wm.util.security.WmSecureString;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.security.KeyStore;
import java.security.cert.Certificate;
import java.util.Scanner;
import java.util.concurrent.TimeUnit;

import org.apache.ws.security.WSConstants;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The example's provider and consumer under the WS-Policies of config/wss/policies: under Sign the
 * consumer signs its request with its key and the provider verifies it against its truststore (and
 * signs its response), and a request without a signature is refused; under UsernameToken the
 * token's user is logged in; under Encrypt the bodies go encrypted both ways. The keys are made here
 * with keytool; their passwords go to the server's outbound password store.
 */
public class WSSecurityTest {

    /**
     * One password serves every keystore, key and password handle.
     */
    static final String PASSWORD = "changeit";
    static String base;
    static Process server;
    static File home;
    static int port;
    /**
     * Starts as Sign because startServer inserts Sign into both descriptors.
     */
    static String policy = "Sign";

    @BeforeClass
    public static void startServer() throws Exception {
        home = WebServicesTest.home("wss-home");
        File dir = new File(home, "config/security/keystore");
        dir.mkdirs();
        KeyStore trust = KeyStore.getInstance("PKCS12");
        // Loading with nulls creates an empty store to which the certificates are added.
        trust.load(null, null);
        for (String who : new String[] {"server", "client"}) {
            // Each pair gets its own PKCS12 file named after the alias, valid for two days.
            Process p = new ProcessBuilder(new File(System.getProperty("java.home"), "bin/keytool").getPath(),
                "-genkeypair", "-alias", who, "-keyalg", "RSA", "-keysize", "2048", "-dname", "CN=" + who, "-validity", "2",
                "-storetype", "PKCS12", "-keystore", new File(dir, who + ".p12").getPath(),
                "-storepass", PASSWORD, "-keypass", PASSWORD).redirectErrorStream(true).start();
            assertTrue(p.waitFor(60, TimeUnit.SECONDS));
            // keytool must finish within 60 seconds with exit code 0 before its keystore is read
            // back.
            assertEquals(0, p.exitValue());
            KeyStore ks = KeyStore.getInstance("PKCS12");
            InputStream in = new FileInputStream(new File(dir, who + ".p12"));
            ks.load(in, PASSWORD.toCharArray());
            in.close();
            Certificate cert = ks.getCertificate(who);
            // The certificate goes into the shared truststore under the same alias, and its DER
            // form into who.cer, which the aliases name as the partner certificate.
            trust.setCertificateEntry(who, cert);
            OutputStream out = new FileOutputStream(new File(dir, who + ".cer"));
            out.write(cert.getEncoded());
            out.close();
        }
        OutputStream out = new FileOutputStream(new File(dir, "trust.p12"));
        trust.store(out, PASSWORD.toCharArray());
        out.close();

        StringBuilder stores = new StringBuilder();
        // Each row gives the store alias, the store type and its file in the keystore directory.
        String[][] aliases = {{"serverKeys", "KEYSTORE", "server.p12"}, {"clientKeys", "KEYSTORE", "client.p12"},
            {"trusted", "TRUSTSTORE", "trust.p12"}};
        // Initialised on this home's config before any password is stored.
        OutboundPasswordAdministrator.initWithAbsolutePathnames(new File(home, "config"));
        for (String[] a : aliases) {
            // The passwordHandle wm.is.keystore.<alias> is the handle under which the next line
            // stores the password, so the server can open each store.
            stores.append("<record name=\"" + a[0] + "\" javaclass=\"com.wm.util.Values\"><value name=\"type\">" + a[1]
                + "</value><value name=\"storeType\">PKCS12</value><value name=\"location\">config/security/keystore/"
                + a[2] + "</value><value name=\"passwordHandle\">wm.is.keystore." + a[0] + "</value></record>\n");
            assertTrue(OutboundPasswordManager.storePassword("wm.is.keystore." + a[0], new WmSecureString(PASSWORD)));
        }
        WebServicesTest.write(new File(dir, "keystores.cnf"), "<IDataXMLCoder version=\"1.0\"><record javaclass=\"com.wm.util.Values\">\n"
            + stores + "</record></IDataXMLCoder>");

        port = ServerStartTest.freePort();
        // Consumer side: it signs with the client key and treats server.cer as its partner.
        WebServicesTest.aliasTo(home, port, messageInfo("server", "clientKeys", "client"));
        // the provider's alias: its key signs the responses, its truststore decides whose signatures count
        File provider = new File(home, "config/endpoints/providerHTTP.cnf");
        // The provider alias is derived from the consumer file after aliasTo has run, because it
        // searches for the exact messageInfo text just inserted. It renames the alias and swaps
        // the keys, so the provider signs with the server key and trusts client.cer.
        WebServicesTest.write(provider, ServerStartTest.read(new File(home, "config/endpoints/consumerHTTP.cnf"))
            .replace("calcAlias", "calcProvider").replace("CONSUMER", "PROVIDER")
            .replace(messageInfo("server", "clientKeys", "client"), messageInfo("client", "serverKeys", "server")));
        // Puts the policy id array directly in front of the binders array in each descriptor.
        String sign = "<array name=\"policyIds\" type=\"java.lang.String\" depth=\"1\"><value>Sign</value></array>\n"
            + "    <array name=\"binders\"";
        for (String wsd : new String[] {"calcWSD", "calcConsumer"}) {
            File ndf = new File(home, "packages/Example/ns/example/calc/" + wsd + "/node.ndf");
            String s = ServerStartTest.read(ndf).replace("<array name=\"binders\"", sign);
            // Only the provider descriptor gets portAlias calcProvider, which ties its port to the
            // provider alias.
            if (wsd.equals("calcWSD")) {
                s = s.replace("<value name=\"portName\">calcPort</value>",
                              "<value name=\"portName\">calcPort</value><value name=\"portAlias\">calcProvider</value>");
            }
            WebServicesTest.write(ndf, s);
        }
        // Started only after every file above is written, so the server starts with all of them in
        // place.
        server = ServerStartTest.start(home, port);
        base = "http://127.0.0.1:" + port;
    }

    /**
     * The same text is used to insert the record and, later, to find and replace it, so its exact
     * whitespace matters.
     */
    static String messageInfo(String partner, String keyStore, String key) {
        return "        <record name=\"messageInfo\" javaclass=\"com.wm.util.Values\"><value name=\"partnerCertificate\">"
            + "config/security/keystore/" + partner + ".cer</value><value name=\"keyStoreAlias\">" + keyStore
            + "</value><value name=\"keyAlias\">" + key + "</value><value name=\"trustStoreAlias\">trusted</value></record>\n";
    }

    /** Restarts the server with the policy on both descriptors, when another one is on. */
    static void use(String id) throws Exception {
        // No restart when the descriptors already carry this policy.
        if (id.equals(policy)) {
            return;
        }
        WebServicesTest.stop(server);
        for (String wsd : new String[] {"calcWSD", "calcConsumer"}) {
            File ndf = new File(home, "packages/Example/ns/example/calc/" + wsd + "/node.ndf");
            // Finds the current id by the value held in policy, so that field must always match
            // the files.
            WebServicesTest.write(ndf, ServerStartTest.read(ndf).replace("<value>" + policy + "</value>", "<value>" + id + "</value>"));
        }
        policy = id;
        // The old log is removed so that start's wait for "Initialization completed" cannot match
        // the previous run's line.
        new File(home, "logs/server.log").delete();
        server = ServerStartTest.start(home, port);
    }

    @AfterClass
    public static void stopServer() throws Exception {
        WebServicesTest.stop(server);
    }

    @Test
    public void signedRequestIsVerified() throws Exception {
        use("Sign");
        // The consumer service is called through /invoke; the HTML result must show output c with
        // value 3, i.e. 1 + 2, after the signed round trip.
        Object[] r = WebServicesTest.http(base + "/invoke/example.calc:addByAlias?a=1&b=2", null, null);
        assertEquals(r[1].toString(), 200, r[0]);
        assertTrue((String) r[1], ((String) r[1]).matches("(?s).*<B>c</B></TD>\\s*<TD>3</TD>.*"));
    }

    @Test
    public void unsignedRequestIsRefused() throws Exception {
        use("Sign");
        // Posted directly with no security header, so the provider finds no signature and answers
        // 500 with an InvalidSecurity fault.
        Object[] r = WebServicesTest.add(base, null, "<tns:add><a>1</a><b>2</b></tns:add>");
        assertEquals(500, r[0]);
        assertTrue((String) r[1], ((String) r[1]).contains("wsse:InvalidSecurity</faultcode>"));
    }

    /** The caller logs in by a user name token only: the transport's user, Default, may not use the descriptor. */
    @Test
    public void usernameTokenLogsTheUserIn() throws Exception {
        use("UsernameToken");
        // No Authorization header is sent; "isdev" must give 200 with c = 3, and "wrong" a 500
        // UsernameToken fault.
        for (String password : new String[] {"isdev", "wrong"}) {
            HttpURLConnection c = (HttpURLConnection) new URL(base + "/ws/example.calc:calcWSD/calcPort").openConnection();
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "text/xml; charset=utf-8");
            c.setRequestProperty("SOAPAction", "\"urn:example.calc:add\"");
            c.getOutputStream().write(WebServicesTest.envelope("<wsse:Security xmlns:wsse=\"" + WSConstants.WSSE_NS
                + "\"><wsse:UsernameToken><wsse:Username>Developer</wsse:Username><wsse:Password Type=\"" + WSConstants.PASSWORD_TEXT
                + "\">" + password + "</wsse:Password></wsse:UsernameToken></wsse:Security>", "<tns:add><a>1</a><b>2</b></tns:add>").getBytes("UTF-8"));
            int code = c.getResponseCode();
            // The "\A" delimiter makes Scanner return the whole stream as one token; codes of 400
            // and above are read from the error stream.
            String body = new Scanner(code < 400 ? c.getInputStream() : c.getErrorStream(), "UTF-8").useDelimiter("\\A").next();
            if (password.equals("isdev")) {
                assertEquals(body, 200, code);
                assertTrue(body, body.contains("<c>3</c>"));
            } else {
                assertEquals(body, 500, code);
                assertTrue(body, body.contains("wsse:InvalidSecurity</faultcode><faultstring>Error in processing UsernameToken<"));
            }
        }
    }

    @Test
    public void encryptedRequestIsAnswered() throws Exception {
        use("Encrypt");
        // Same call as the signed case, now with both bodies encrypted; the result must still be
        // 3.
        Object[] r = WebServicesTest.http(base + "/invoke/example.calc:addByAlias?a=1&b=2", null, null);
        assertEquals(r[1].toString(), 200, r[0]);
        assertTrue((String) r[1], ((String) r[1]).matches("(?s).*<B>c</B></TD>\\s*<TD>3</TD>.*"));
    }
}
