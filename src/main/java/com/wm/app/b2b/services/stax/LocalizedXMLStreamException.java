/*
 * Carries an XMLStreamException whose text comes from a resource bundle entry, formatted through
 * LocalizedExceptionInfo, whenever it is built with a bundle class and key. Built from a plain
 * message, it behaves like the base exception.
 */
package com.wm.app.b2b.services.stax;

import com.wm.util.LocalizedExceptionInfo;
import com.wm.util.SpecifiedLocale;

import java.util.Locale;

import javax.xml.stream.XMLStreamException;

/**
 * Handle API exceptions from XMLEventReader
 *
 */
public class LocalizedXMLStreamException extends XMLStreamException implements SpecifiedLocale {
	/**
	 * Non-null only when one of the bundle constructors was used; the three message getters check
	 * it before formatting.
	 */
	LocalizedExceptionInfo info;
	@Override
	public String getLocalizedMessage() {
		if (info == null) {
			return super.getLocalizedMessage();
		} else {
			return info.format();
		}
	}
	public String getLocalizedMessage(Locale locale) {
		// Without bundle info the requested locale is ignored and the base message is returned.
		if (info == null) {
			return super.getLocalizedMessage();
		} else {
			return info.format(locale);
		}
	}
	@Override
	public String getMessage() {
		if (info == null) {
			return super.getMessage();
		} else {
			// getMessage formats in Locale.US, so its text stays the same whatever the default
			// locale is.
			return info.format(Locale.US);
		}
	}

	public LocalizedXMLStreamException(String message) {
		super(message);
	}

	public LocalizedXMLStreamException(
		Class bundleClass,
		String bundleKey,
		String sourceID) {
		// sourceID becomes the base XMLStreamException message, while callers receive the
		// formatted bundle text.
		super(sourceID);
		info =
			new LocalizedExceptionInfo(bundleClass, bundleKey, sourceID);
	}
	public LocalizedXMLStreamException(
		Class bundleClass,
		String bundleKey,
		String sourceID,
		String substitution) {
		super(sourceID);
		info =
			new LocalizedExceptionInfo(
				bundleClass,
				bundleKey,
				sourceID,
				substitution);
	}
	public LocalizedXMLStreamException(
		Class bundleClass,
		String bundleKey,
		String sourceID,
		Object[] substitutions) {
		super(sourceID);
		info =
			new LocalizedExceptionInfo(
				bundleClass,
				bundleKey,
				sourceID,
				substitutions);
	}
	public LocalizedXMLStreamException(
		Class bundleClass,
		String bundleKey,
		String sourceID,
		String arg1,
		String arg2) {
		super(sourceID);
		// The two strings are packed into one substitution array in the order given.
		Object[] substitutions = {arg1, arg2};
		info =
			new LocalizedExceptionInfo(
				bundleClass,
				bundleKey,
				sourceID,
				substitutions);
	}

}
