package com.wm.xsd.util;

import com.wm.lang.schema.datatypev2.Datatype;
import com.wm.util.QName;

/**
 * The built-in simple types of XML Schema, under the namespace of the Recommendation or of its
 * drafts (1999, 2000/10), whose names map to the Recommendation's.
 */
public class BuiltInSimpleTypes
{
    static final String XSD_1999 = "http://www.w3.org/1999/XMLSchema";
    static final String XSD_2000 = "http://www.w3.org/2000/10/XMLSchema";

    /** Names the drafts used for types the Recommendation renamed. */
    private static final String[][] RENAMED = {
        { "timeInstant", "dateTime" },
        { "timeDuration", "duration" },
        { "binary", "base64Binary" },
        { "uriReference", "anyURI" },
        { "recurringDate", "gMonthDay" },
        { "recurringDay", "gDay" },
        { "month", "gYearMonth" },
        { "year", "gYear" },
    };

    static boolean isSchemaNamespace(String ns)
    {
        // Datatype.XSD_NS is the Recommendation's namespace. Both drafts are accepted alongside
        // it.
        return Datatype.XSD_NS.equals(ns) || XSD_1999.equals(ns) || XSD_2000.equals(ns);
    }

    /** Whether the name is that of a built-in simple type. */
    public static boolean isBuiltIn(QName name)
    {
        if (name == null || !isSchemaNamespace(name.getNamespace())) {
            return false;
        }
        // The draft name is mapped first, so "timeInstant" in the 1999 namespace is recognised as
        // dateTime.
        return Datatype.getBuiltIn(map(name).getNCName()) != null;
    }

    /** The Recommendation's name for a built-in type named in a draft's namespace. */
    public static QName map(QName name)
    {
        // Names already in the Recommendation's namespace, and names outside any schema namespace,
        // are returned unchanged.
        if (name == null || Datatype.XSD_NS.equals(name.getNamespace()) || !isSchemaNamespace(name.getNamespace())) {
            return name;
        }
        String local = name.getNCName();
        // A name that was not renamed keeps its local name, so "string" in the 1999 namespace
        // becomes string. No target name is also a source name, so at most one rename ever
        // applies.
        for (int i = 0; i < RENAMED.length; i++) {
            if (RENAMED[i][0].equals(local)) {
                local = RENAMED[i][1];
            }
        }
        return QName.create(Datatype.XSD_NS, local);
    }
}
