/*
 * Splits a qualified name at its one colon into a prefix and a local name, each made a Name, and
 * rejects empty names and names with a misplaced or repeated colon. toString puts the two parts
 * back together as they were written.
 */
package com.wm.lang.xml;

import com.wm.lang.xml.resources.XmlExceptionBundle;
import com.wm.util.Name;

/**
 * A qualified name written prefix:local, split into its parts; either part may be "*".
 */
public class XmlName
{
    /** The prefix, null when the name has none. */
    public Name nsPrefix;
    public Name localName;

    public XmlName(String qualifiedName) throws WMDocumentException
    {
        if (qualifiedName == null || qualifiedName.length() == 0) {
            throw new WMDocumentException(XmlExceptionBundle.class, XmlExceptionBundle.BAD_NAME, "",
                                          String.valueOf(qualifiedName));
        }
        int colon = qualifiedName.indexOf(':');
        // Rejects ":a" (colon first), "a:" (colon last) and "a:b:c" (a second colon); with no
        // colon, colon is -1, the search starts at 0 and finds none, so "a" passes.
        if (colon == 0 || colon == qualifiedName.length() - 1 || qualifiedName.indexOf(':', colon + 1) > 0) {
            throw new WMDocumentException(XmlExceptionBundle.class, XmlExceptionBundle.BAD_NAME, "", qualifiedName);
        }
        if (colon > 0) {
            nsPrefix = Name.create(qualifiedName.substring(0, colon));
            localName = Name.create(qualifiedName.substring(colon + 1));
        } else {
            localName = Name.create(qualifiedName);
        }
    }

    public String toString()
    {
        return nsPrefix == null ? localName.toString() : nsPrefix + ":" + localName;
    }
}
