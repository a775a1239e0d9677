package com.wm.lang.xml;

import com.wm.lang.xml.token.Token;
import com.wm.util.Name;

/**
 * An element. One read from markup takes its name, namespace declarations and attributes from
 * its start tag; the tree builder then links its declarations into those in scope and binds its
 * name.
 */
public class ElementNode extends ElementNodeBase
{
    static final Name XMLNS = Name.create("xmlns");

    /** An element made in memory; its name and bindings are set afterwards. */
    public ElementNode()
    {
    }

    public ElementNode(Document doc, Name prefix, Name localName)
    {
        super(doc);
        this.prefix = prefix;
        this.localName = localName;
    }

    public ElementNode(Document doc, Token token)
    {
        super(doc);
        this.prefix = token.prefix;
        this.localName = token.localName;
        NamespaceDecl last = null;
        for (int i = 0; i < token.getAttributeCount(); i++) {
            Name p = token.getAttributePrefix(i);
            Name l = token.getAttributeLocalName(i);
            String v = token.getAttributeValue(i);
            NamespaceDecl d = null;
            // A prefix of xmlns declares that prefix, and a bare xmlns declares the default
            // namespace. Names are compared with ==, so this relies on Name instances being shared
            // per name.
            if (p == XMLNS) {
                d = new NamespaceDecl(l, Name.create(v));
            } else if (p == null && l == XMLNS) {
                d = new NamespaceDecl(null, Name.create(v));
            }
            // Declarations are chained in start-tag order and never enter the attribute list.
            if (d != null) {
                d.setOwnerElement(this);
                if (last == null) {
                    firstNsDecl = d;
                } else {
                    last.attachNamespaceDecl(d);
                }
                last = d;
            } else {
                addAttribute(new Attribute(doc, p, l, v));
            }
        }
        // Left incomplete until its declarations are linked into scope and its name is bound.
        complete = false;
    }

    Node copy()
    {
        ElementNode e = new ElementNode();
        copyInto(e);
        return e;
    }
}
