package com.wm.lang.xml.token;

import java.util.HashMap;

/**
 * The general entities a document may reference: the five predefined ones, plus those declared in
 * its DTD. Also escapes text for writing as markup.
 */
public class EntityTable
{
    private final HashMap entities = new HashMap();

    public EntityTable()
    {
        // Defined first, so define can never replace the predefined entities.
        entities.put("lt", "<");
        entities.put("gt", ">");
        entities.put("amp", "&");
        entities.put("quot", "\"");
        entities.put("apos", "'");
    }

    /** Declares an entity; the first declaration of a name wins, as in XML. */
    public void define(String name, String value)
    {
        if (!entities.containsKey(name)) {
            entities.put(name, value);
        }
    }

    /** The replacement text of an entity, or null when it is not declared. */
    public String lookup(String name)
    {
        return (String) entities.get(name);
    }

    /**
     * Escapes text for markup: &amp;, &lt; and &gt; always, and the double quote too when the text
     * is an attribute value.
     */
    public static String getXmlString(String s, boolean isAttribute)
    {
        // Null in gives null out.
        if (s == null) {
            return null;
        }
        StringBuffer sb = null;
        int len = s.length();
        for (int i = 0; i < len; i++) {
            char c = s.charAt(i);
            String rep = null;
            switch (c) {
            case '&': rep = "&amp;"; break;
            case '<': rep = "&lt;"; break;
            case '>': rep = "&gt;"; break;
            // Single quotes are never escaped, and double quotes only in attribute values.
            case '"': if (isAttribute) rep = "&quot;"; break;
            default: break;
            }
            if (rep != null) {
                // The buffer is made only at the first character to escape; text needing none is
                // returned as the same string, while "a<b" gives "a&lt;b".
                if (sb == null) {
                    sb = new StringBuffer(len + 16);
                    sb.append(s, 0, i);
                }
                sb.append(rep);
            } else if (sb != null) {
                sb.append(c);
            }
        }
        return sb == null ? s : sb.toString();
    }
}
