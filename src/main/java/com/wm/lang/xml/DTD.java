package com.wm.lang.xml;

import com.wm.lang.xml.token.EntityTable;

import java.util.ArrayList;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.w3c.dom.NamedNodeMap;

/**
 * A document's type declaration: the root name, the external ids, and the markup declarations of
 * its internal subset and, when the document was read with its DTD expanded, of the external one.
 */
public class DTD extends Node implements org.w3c.dom.DocumentType
{
    /**
     * Matches only general entities with a quoted literal value. Parameter entities ("%") and
     * SYSTEM or PUBLIC entities have no quote after the name and are skipped.
     */
    private static final Pattern ENTITY =
        Pattern.compile("<!ENTITY\\s+([^%\\s]+)\\s+(\"([^\"]*)\"|'([^']*)')\\s*>");

    private final String name;
    private final String publicId;
    private final String systemId;
    private String internalSubset;
    private String externalSubset;

    public DTD(Document doc, String name, String publicId, String systemId, String internalSubset)
    {
        super(doc);
        this.name = name;
        this.publicId = publicId;
        this.systemId = systemId;
        this.internalSubset = internalSubset;
    }

    void setExternalSubset(String text)
    {
        externalSubset = text;
    }

    /** Adds a declaration found outside a DOCTYPE (a document that is itself a DTD). */
    void appendDeclaration(String decl)
    {
        // Declarations are joined with newlines in the order they are found.
        internalSubset = internalSubset == null ? decl : internalSubset + "\n" + decl;
    }

    /** Declares the general entities of the given declarations in the table. */
    static void defineEntities(String decls, EntityTable table)
    {
        if (decls == null) {
            return;
        }
        Matcher m = ENTITY.matcher(decls);
        while (m.find()) {
            // Group 3 holds a double-quoted value, group 4 a single-quoted one; an empty value is
            // "", not null.
            table.define(m.group(1), m.group(3) != null ? m.group(3) : m.group(4));
        }
    }

    /**
     * The markup declarations: the internal subset first, then the external subset. With
     * asDoctype they are wrapped in a DOCTYPE declaration naming the root element.
     */
    public String getString(boolean asDoctype)
    {
        StringBuffer sb = new StringBuffer();
        if (internalSubset != null) {
            sb.append(internalSubset);
        }
        if (externalSubset != null) {
            // The newline goes in only when both subsets are present.
            if (sb.length() > 0) {
                sb.append('\n');
            }
            sb.append(externalSubset);
        }
        if (!asDoctype) {
            return sb.toString();
        }
        return "<!DOCTYPE " + name + " [" + sb + "]>";
    }

    public String getName()
    {
        return name;
    }

    public NamedNodeMap getEntities()
    {
        // Always empty: the declarations are kept only as text, never as entity or notation nodes.
        return new com.wm.dom.AttributeNamedNodeMap(null, new ArrayList());
    }

    public NamedNodeMap getNotations()
    {
        return new com.wm.dom.AttributeNamedNodeMap(null, new ArrayList());
    }

    public String getPublicId()
    {
        return publicId;
    }

    public String getSystemId()
    {
        return systemId;
    }

    public String getInternalSubset()
    {
        return internalSubset;
    }

    public short getNodeType()
    {
        return DOCUMENT_TYPE_NODE;
    }

    public String getNodeName()
    {
        return name;
    }

    public String getTextContent()
    {
        return null;
    }

    void generate(StringBuffer sb, NsScope scope)
    {
        sb.append("<!DOCTYPE ").append(name);
        if (publicId != null) {
            sb.append(" PUBLIC \"").append(publicId).append("\" \"").append(systemId).append('"');
        } else if (systemId != null) {
            sb.append(" SYSTEM \"").append(systemId).append('"');
        }
        // The external subset is not written back; the system id already refers to it.
        if (internalSubset != null && internalSubset.length() > 0) {
            sb.append(" [").append(internalSubset).append(']');
        }
        sb.append('>');
    }

    Node copy()
    {
        DTD d = new DTD(document, name, publicId, systemId, internalSubset);
        // The external subset is not a constructor argument, so it is copied here.
        d.externalSubset = externalSubset;
        return d;
    }
}
