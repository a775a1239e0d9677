package com.wm.app.b2b.server;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Reads messages from resource bundles; a missing bundle or key gives the key itself.
 */
public class BundleUtil {

    private BundleUtil() {
    }

    /**
     * @return the bundle of that name, or null when there is none
     */
    public static ResourceBundle getBundle(String name) {
        try {
            return ResourceBundle.getBundle(name);
        } catch (MissingResourceException e) {
            return null;
        }
    }

    public static String getString(ResourceBundle bundle, String key) {
        if (bundle == null || key == null) return key;
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    /**
     * @return the message of the key with its {n} places filled from args
     */
    public static String getString(ResourceBundle bundle, String key, Object[] args) {
        String text = getString(bundle, key);
        if (text == null || args == null || args.length == 0) return text;
        return MessageFormat.format(text, args);
    }
}
