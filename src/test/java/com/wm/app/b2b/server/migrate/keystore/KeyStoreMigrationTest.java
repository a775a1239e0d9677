/*
 * Builds a server directory from the home tree plus the keystore test data and moves its HTTPS
 * listener to a free port. It then makes a key pair with keytool, writes the key and certificate
 * as raw files, and runs the keystore migration driver's main in a separate JVM on that directory.
 * Afterwards it reads keystores.cnf and listeners.cnf to check the new alias and the port's
 * reference to it. Finally it starts the server and makes an HTTPS call that trusts only the
 * generated certificate. Each child process goes through run, which fails the test on a timeout or
 * a nonzero exit.
 */
package com.wm.app.b2b.server.migrate.keystore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wm.app.b2b.server.migrate.MigratedServer;
import com.wm.util.Files;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import org.junit.Test;

/**
 * The keystore migration tool, run from its main on a server whose HTTPS port names a key and a
 * certificate file: they go into a keystore registered as an alias, which the port then names,
 * and the server started from the directory serves the port with them.
 */
public class KeyStoreMigrationTest
{
    @Test
    public void portKeyAndCertificateGoIntoAKeystore() throws Exception
    {
        // Canonical, so the paths handed to child processes and to the class path carry no "..".
        File root = new File("../..").getCanonicalFile();
        File server = new File("keystore-run").getAbsoluteFile();
        Files.rmrf(server);
        Files.copy(new File(root, "home"), server);
        // The keystore test data is laid over the home copy, so both go into the one server
        // directory.
        Files.copy(new File(root, "target/test-classes/migrate/keystore"), server);
        // The free port replaces every "5443" in the listener file, and the same number builds the
        // key "HTTPSListener@<port>" read back later; if freePort gave 40123, the entry is
        // "HTTPSListener@40123".
        int httpsPort = MigratedServer.freePort();
        File cnf = new File(server, "packages/WmRoot/config/listeners.cnf");
        String text = new String(java.nio.file.Files.readAllBytes(cnf.toPath()), "UTF-8");
        java.nio.file.Files.write(cnf.toPath(), text.replace("5443", String.valueOf(httpsPort)).getBytes("UTF-8"));

        // a key pair made by keytool, its key (PKCS#8) and certificate (DER) as the old server kept them
        File ssl = new File(server, "config/ssl");
        ssl.mkdirs();
        File p12 = new File(ssl, "made.p12");
        // CN=localhost matches the host of the later https URL, so the client's hostname check
        // passes with this certificate.
        run(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-keyalg", "RSA",
            "-alias", "k", "-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", p12.getPath(),
            "-storepass", "secret", "-keypass", "secret");
        // The PKCS12 store is reloaded in process to get the key and certificate objects; the same
        // certificate is later the client's only trusted entry.
        KeyStore made = KeyStore.getInstance("PKCS12");
        FileInputStream in = new FileInputStream(p12);
        made.load(in, "secret".toCharArray());
        in.close();
        write(new File(ssl, "server.key"), made.getKey("k", "secret".toCharArray()).getEncoded());
        write(new File(ssl, "server.der"), made.getCertificate("k").getEncoded());

        // The trailing "*" is the java launcher's class path wildcard for every jar in target/lib;
        // ProcessBuilder passes it without a shell, so the launcher expands it.
        String cp = new File(root, "target/classes") + File.pathSeparator + new File(root, "target/lib") + File.separator + "*";
        run(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", cp,
            KeyStoreMigrationDriver.class.getName(), server.getPath());

        assertTrue(new File(server, "config/security/keystore/server.p12").isFile());
        Values aliases = new XMLCoder(true).readFromFile(new File(server, "config/security/keystore/keystores.cnf"));
        assertEquals("PKCS12", aliases.getValues("server").getString("storeType"));
        Values port = new XMLCoder(true).readFromFile(new File(server, "packages/WmRoot/config/listeners.cnf"))
            .getValues("listeners").getValues("HTTPSListener@" + httpsPort);
        assertEquals("server", port.getString("keyStore"));
        assertEquals(null, port.getString("privKey"));

        // the port serves the migrated key: a client trusting only the keytool certificate gets c=3
        MigratedServer started = new MigratedServer(server, "-port", String.valueOf(MigratedServer.freePort()));
        try {
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            KeyStore trusted = KeyStore.getInstance("PKCS12");
            // Loading with nulls makes an empty keystore; entries can only be set after a load.
            trusted.load(null, null);
            trusted.setCertificateEntry("k", made.getCertificate("k"));
            tmf.init(trusted);
            SSLContext ctx = SSLContext.getInstance("TLS");
            ctx.init(null, tmf.getTrustManagers(), null);
            // This is process-wide: every later HttpsURLConnection in this JVM uses this trust
            // context.
            HttpsURLConnection.setDefaultSSLSocketFactory(ctx.getSocketFactory());
            String answer = MigratedServer.get("https://localhost:" + httpsPort + "/invoke/example.calc:add?a=1&b=2");
            assertTrue(answer, answer.matches("(?s)200 .*<B>c</B></TD>\\s*<TD>3<.*"));
        } finally {
            started.stop();
        }
    }

    private static void run(String... command) throws Exception
    {
        // Standard error is merged into the output file, and each run truncates it, so it holds
        // only the last command's output.
        Process p = new ProcessBuilder(command).redirectErrorStream(true)
            .redirectOutput(new File("keystore-run.out")).start();
        // waitFor with a timeout returns false while the process is still running, which fails
        // here.
        assertTrue("ends in time", p.waitFor(120, TimeUnit.SECONDS));
        assertEquals(java.util.Arrays.toString(command), 0, p.exitValue());
    }

    private static void write(File f, byte[] data) throws Exception
    {
        FileOutputStream out = new FileOutputStream(f);
        out.write(data);
        out.close();
    }
}
