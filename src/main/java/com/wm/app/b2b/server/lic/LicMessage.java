package com.wm.app.b2b.server.lic;

import com.wm.app.b2b.server.lic.resources.LicBundle;

import java.util.MissingResourceException;
import java.util.ResourceBundle;

/**
 * The display label of a licence key field, from LicBundle; a field the bundle does not name is
 * shown by its key.
 */
public class LicMessage {

	public static String getMessage(String key) {
		// Checked first because ResourceBundle.getString throws on a null key.
		if (key == null) {
			return null;
		}
		try {
			return ResourceBundle.getBundle(LicBundle.class.getName()).getString(key);
		} catch (MissingResourceException e) {
			return key;
		}
	}
}
