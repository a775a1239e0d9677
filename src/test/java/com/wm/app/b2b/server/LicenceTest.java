package com.wm.app.b2b.server;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.wm.app.b2b.server.lic.KeyInfo;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;

/**
 * The licence check stays in force: a key whose signature the licence engine does not accept
 * grants nothing, and the server counts its session seats against the default the key then
 * leaves, refusing a seat beyond it.
 */
public class LicenceTest {

    @Test
    public void unsignedKeyGrantsNothing() throws Exception {
        File key = new File("licenseKey.xml").getAbsoluteFile();
        FileOutputStream out = new FileOutputStream(key);
        out.write(("<?xml version=\"1.0\" encoding=\"US-ASCII\"?>\n<ZallaDor_License>\n"
            + "<Component Id=\"Integration Server\"><ProductVersion>8.2</ProductVersion>"
            + "<ConcurrentSessions>Unlimited</ConcurrentSessions><Clustering>yes</Clustering>"
            + "<PubSub>yes</PubSub></Component>\n<Signature>00</Signature>\n</ZallaDor_License>\n").getBytes("US-ASCII"));
        out.close();

        KeyInfo.setKeyInfo(key.getPath());
        assertTrue(KeyInfo.getComponentInfo().isEmpty());
        assertFalse(KeyInfo.isKeyValid());
        assertFalse(KeyInfo.isISComponentPresent());
        assertFalse(KeyInfo.getISComponentInfo().isClusteringLicensed());
        assertFalse(KeyInfo.getISComponentInfo().isPubSubLicensed());
        assertEquals(2, KeyInfo.getLicenses());

        assertTrue(LicenseManager.init());
        assertTrue(LicenseManager.addSeat());
        assertTrue(LicenseManager.addSeat());
        assertFalse(LicenseManager.addSeat());
        LicenseManager.releaseSeat();
        assertTrue(LicenseManager.addSeat());
        assertEquals(2, LicenseManager.getPeak());
        LicenseManager.terminate();
    }
}
