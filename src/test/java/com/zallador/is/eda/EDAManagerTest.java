package com.zallador.is.eda;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.io.FileWriter;

import org.junit.Test;

/**
 * The server's start reads the event utility's configuration from ../common/conf beside its home
 * (here: the working directory's parent); a malformed one leaves the manager uninitialized with
 * the reason kept.
 */
public class EDAManagerTest {

    @Test
    public void readsConfigurationBesideTheHome() throws Exception {
        // Canonical, so the ".." is resolved before the parent folders are created.
        File conf = new File("../common/conf/ConfigEDAOrchestrator.xml").getCanonicalFile();
        conf.getParentFile().mkdirs();
        write(conf, "<EDAOrchestrator><property name=\"eventEmission\" value=\"false\"/></EDAOrchestrator>");
        // init can run again; each call reads the file anew.
        EDAManager.init();
        assertTrue(EDAManager.isInitialized());
        assertEquals("false", EDAManager.getDefault().getProperty("eventEmission"));
        assertNull(EDAManager.getInitException());

        // An unclosed root makes the XML malformed; init then keeps the exception instead of
        // throwing, and its message names the file.
        write(conf, "<EDAOrchestrator>");
        EDAManager.init();
        assertTrue(!EDAManager.isInitialized());
        assertTrue(EDAManager.getInitException().getMessage().contains("ConfigEDAOrchestrator.xml"));
        conf.delete();
    }

    private static void write(File f, String text) throws Exception {
        FileWriter w = new FileWriter(f);
        w.write(text);
        w.close();
    }
}
