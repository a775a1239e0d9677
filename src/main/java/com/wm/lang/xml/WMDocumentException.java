package com.wm.lang.xml;

import com.wm.lang.xml.resources.XmlExceptionBundle;
import com.wm.util.LocalizedException;

/**
 * A document could not be read, built, navigated or bound: malformed markup, a bad encoding, or a
 * binding option that does not fit the document type.
 */
public class WMDocumentException extends LocalizedException
{
    private static final long serialVersionUID = 1L;

    public WMDocumentException(String message)
    {
        super(message);
    }

    public WMDocumentException(Throwable t)
    {
        // The wrapped throwable's message, or its toString when the message is null, is the one
        // substitution for the WRAPPED text "{0}"; a null throwable substitutes null.
        super(XmlExceptionBundle.class, XmlExceptionBundle.WRAPPED, "", t,
              new Object[] { t == null ? null : (t.getMessage() == null ? t.toString() : t.getMessage()) });
    }

    public WMDocumentException(Class bundleClass, String bundleKey, String sourceID)
    {
        super(bundleClass, bundleKey, sourceID);
    }

    public WMDocumentException(Class bundleClass, String bundleKey, String sourceID, String substitution)
    {
        super(bundleClass, bundleKey, sourceID, substitution);
    }

    public WMDocumentException(Class bundleClass, String bundleKey, String sourceID, Object[] substitutions)
    {
        super(bundleClass, bundleKey, sourceID, substitutions);
    }

    public WMDocumentException(Class bundleClass, String bundleKey, String sourceID, Throwable t, Object[] substitutions)
    {
        super(bundleClass, bundleKey, sourceID, t, substitutions);
    }
}
