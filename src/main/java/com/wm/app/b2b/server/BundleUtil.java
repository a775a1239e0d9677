package com.wm.app.b2b.server;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * Message texts from resource bundles, forgiving of what is missing: a bundle that cannot be found
 * is null, and a key with no text (or no bundle) gives the key itself.
 */
public class BundleUtil
{
    public static ResourceBundle getBundle(String name)
    {
        try {
            return ResourceBundle.getBundle(name);
        } catch (MissingResourceException e) {
            // A missing bundle gives null instead of an exception, and getString accepts a null
            // bundle.
            return null;
        }
    }

    public static String getString(ResourceBundle bundle, String key)
    {
        if (bundle == null || key == null) {
            // A null key returns null. A missing bundle returns the key itself.
            return key;
        }
        try {
            return bundle.getString(key);
        } catch (MissingResourceException e) {
            return key;
        }
    }

    /** The text with its {0}, {1}... filled from args. */
    public static String getString(ResourceBundle bundle, String key, Object[] args)
    {
        String text = getString(bundle, key);
        // With args, the text goes through MessageFormat, so a literal single quote must be
        // written as ''. When the key is used as the text, the key itself is formatted.
        return args == null || text == null ? text : MessageFormat.format(text, args);
    }
}
