package com.wm.app.b2b.server.migrate.keystore;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.wm.util.Files;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.security.KeyStore;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The keystore migration tool, run from its main on a server whose HTTPS port names a key and a
 * certificate file: they go into a keystore registered as an alias, which the port then names.
 */
public class KeyStoreMigrationTest
{
    @Test
    public void portKeyAndCertificateGoIntoAKeystore() throws Exception
    {
        File root = new File("../..").getCanonicalFile();
        File server = new File("keystore-run").getAbsoluteFile();
        Files.rmrf(server);
        Files.copy(new File(root, "home"), server);
        Files.copy(new File(root, "target/test-classes/migrate/keystore"), server);

        // a key pair made by keytool, its key (PKCS#8) and certificate (DER) as the old server kept them
        File ssl = new File(server, "config/ssl");
        ssl.mkdirs();
        File p12 = new File(ssl, "made.p12");
        run(new File(System.getProperty("java.home"), "bin/keytool").getPath(), "-genkeypair", "-keyalg", "RSA",
            "-alias", "k", "-dname", "CN=localhost", "-storetype", "PKCS12", "-keystore", p12.getPath(),
            "-storepass", "secret", "-keypass", "secret");
        KeyStore made = KeyStore.getInstance("PKCS12");
        FileInputStream in = new FileInputStream(p12);
        made.load(in, "secret".toCharArray());
        in.close();
        write(new File(ssl, "server.key"), made.getKey("k", "secret".toCharArray()).getEncoded());
        write(new File(ssl, "server.der"), made.getCertificate("k").getEncoded());

        String cp = new File(root, "target/classes") + File.pathSeparator + new File(root, "target/lib") + File.separator + "*";
        run(new File(System.getProperty("java.home"), "bin/java").getPath(), "-cp", cp,
            KeyStoreMigrationDriver.class.getName(), server.getPath());

        assertTrue(new File(server, "config/security/keystore/server.p12").isFile());
        Values aliases = new XMLCoder(true).readFromFile(new File(server, "config/security/keystore/keystores.cnf"));
        assertEquals("PKCS12", aliases.getValues("server").getString("storeType"));
        Values port = new XMLCoder(true).readFromFile(new File(server, "packages/WmRoot/config/listeners.cnf"))
            .getValues("listeners").getValues("HTTPSListener@5443");
        assertEquals("server", port.getString("keyStore"));
        assertEquals(null, port.getString("privKey"));
    }

    private static void run(String... command) throws Exception
    {
        Process p = new ProcessBuilder(command).redirectErrorStream(true)
            .redirectOutput(new File("keystore-run.out")).start();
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
