package com.zallador.is.metadata.resources;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Looks up display labels in APStringsBundle for the default locale.
 */
public class APStrings {

    public static final String BUNDLE = "com.zallador.is.metadata.resources.APStringsBundle";

    /**
     * The label for the key; a key the bundle lacks is shown as it is.
     */
    public static String get(String key) {
        try {
            // The bundle is looked up on each call, for whatever the default locale is at that
            // moment.
            return ResourceBundle.getBundle(BUNDLE).getString(key);
        } catch (MissingResourceException e) {
            // A missing bundle also throws MissingResourceException, so then every key comes back
            // unchanged.
            return key;
        }
    }
}
