/*
 * Round-trips preferences through the singleton manager. One model is saved to a config file in a
 * fresh directory, then a new model pointed at the same file loads it back, next to a model whose
 * file was never written.
 */
package com.talrero.caffeine.pref;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.io.File;
import java.util.Vector;

import org.junit.Test;

/**
 * Preferences saved to their config files and loaded back by the preference manager.
 */
public class PreferenceManagerTest {

    @Test
    public void savedPreferencesAreLoadedBack() throws Exception {
        // The nanoTime directory, and its ui subdirectory under it, don't exist before the save.
        File configFile = new File("prefs-" + System.nanoTime() + "/ui/prefs.cnf");
        DefaultPreferenceModel saved = new DefaultPreferenceModel();
        saved.setConfigFile(configFile);
        saved.setProperties(new String[][] { { "ui.browser.primaryCmd", "open %url%" }, { "tip.one", "true" } });
        // Setting a property to null removes it, so after loading tip.one is absent. The property
        // with a null key is expected not to be stored.
        saved.setProperty("tip.one", null);
        saved.setProperty(null, "ignored");

        PreferenceManager manager = PreferenceManager.getInstance();
        manager.registererPreferenceModels(new Vector(java.util.Arrays.asList(new Object[] { saved })));
        manager.savePreferences();

        DefaultPreferenceModel loaded = new DefaultPreferenceModel();
        loaded.setConfigFile(configFile);
        DefaultPreferenceModel neverSaved = new DefaultPreferenceModel();
        neverSaved.setConfigFile(new File(configFile.getParentFile(), "missing.cnf"));
        // Both models are registered for loading, one with a file that was saved and one with a
        // file that never was.
        manager.registererPreferenceModels(new Vector(java.util.Arrays.asList(new Object[] { loaded, neverSaved })));
        manager.loadPreferences();

        assertEquals("open %url%", loaded.getProperty("ui.browser.primaryCmd"));
        assertNull(loaded.getProperty("tip.one"));
        assertNull(loaded.getProperty(null));
        // A model whose config file is missing loads with no properties.
        assertEquals(0, neverSaved.getProperties().size());
    }
}
