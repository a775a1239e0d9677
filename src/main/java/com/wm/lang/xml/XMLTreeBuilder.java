package com.wm.lang.xml;

import com.wm.lang.xml.token.Token;
import com.wm.lang.xml.token.TokenException;
import com.wm.util.Name;

import java.io.IOException;

/**
 * The plain tree builder: each start tag opens an element under the one open, each end tag closes
 * it. In XML mode the markup must be well formed; in HTML mode an end tag closes the open element
 * of its name (ignoring case) and the elements inside it, a stray end tag is dropped, and the
 * elements still open at the end are closed.
 */
public class XMLTreeBuilder implements DocumentTreeBuilder
{
    /** The binding of names in no namespace. */
    public static final NamespaceDecl defaultNamespaceDecl = new NamespaceDecl(null, Name.create(""));

    private static final String[] HTML_EMPTY = {
        "br", "hr", "img", "input", "meta", "link", "area", "base", "col", "param", "frame", "isindex"
    };

    /** The document being built. */
    protected Document root;
    /** The node new nodes are added to: the open element, or the document. */
    protected Node current;

    /** A builder over the document of another builder, taking its place. */
    public XMLTreeBuilder(DocumentTreeBuilder treeBuilder)
    {
        this(treeBuilder.getDocument());
    }

    /** A builder for the given document; it builds the document's nodes when they are loaded. */
    public XMLTreeBuilder(Document docnode)
    {
        root = docnode;
        current = docnode;
        // The document is given this builder so it can call back into it to build its nodes.
        docnode.setTreeBuilder(this);
    }

    public Document getDocument()
    {
        return root;
    }

    private boolean isXml()
    {
        // When the document cannot say whether it is XML, the strict XML rules apply.
        try {
            return root.isXML();
        } catch (WMDocumentException e) {
            return true;
        }
    }

    public void processNextToken(Token token) throws IOException, TokenException
    {
        switch (token.getType()) {
        case Token.START_TAG: {
            ElementNode node = new ElementNode(root, token);
            addNodeToDocument(token, node);
            // HTML void elements such as br get no end tag, so they are closed right away and
            // marked like an empty tag.
            if (!isXml() && isHtmlEmpty(token)) {
                endElement(token);
                node.isShownAsEmpty(true);
            }
            break;
        }
        case Token.EMPTY_TAG: {
            ElementNode node = new ElementNode(root, token);
            addNodeToDocument(token, node);
            endElement(token);
            node.isShownAsEmpty(true);
            break;
        }
        case Token.END_TAG:
            endElement(token);
            break;
        case Token.TEXT:
            // White space between top-level markup is kept as text nodes; other text there is an
            // error only in XML.
            if (current == root && isXml() && token.text.trim().length() > 0) {
                throw new TokenException("Text outside the document element: " + abbreviate(token.text));
            }
            addNode(new TextNode(root, token));
            break;
        case Token.CDATA:
        case Token.COMMENT:
            addNode(new TextNode(root, token));
            break;
        case Token.PI:
            // Only an xml target directly under the document sets the declaration; it is still
            // added as a node as well.
            if (token.localName == Document.xmlName && current == root) {
                root.setDeclaration(token.text);
            }
            addNode(new ProcessingInstructionNode(root, token.localName, token.text));
            break;
        case Token.DOCTYPE: {
            DTD dtd = new DTD(root, String.valueOf(token.localName), token.publicId, token.systemId, token.text);
            // Internal subset entities are defined before the external ones, and the first
            // definition wins, so internal ones override.
            DTD.defineEntities(token.text, root.getEntityTable());
            // The external subset is fetched only when the document expands DTDs and a system id
            // is given.
            if (root.isExpandDTD() && token.systemId != null) {
                String external = root.fetch(token.systemId);
                dtd.setExternalSubset(external);
                DTD.defineEntities(external, root.getEntityTable());
            }
            root.setDTD(dtd);
            addNode(dtd);
            break;
        }
        case Token.MARKUP_DECL: {
            // a document that is itself a DTD
            DTD dtd;
            try {
                // A document with no DTD yet may throw here; that is taken as no DTD.
                dtd = root.getDTD();
            } catch (WMDocumentException e) {
                dtd = null;
            }
            if (dtd == null) {
                dtd = new DTD(root, null, null, null, null);
                root.setDTD(dtd);
            }
            dtd.appendDeclaration(token.text);
            DTD.defineEntities(token.text, root.getEntityTable());
            break;
        }
        default:
            break;
        }
    }

    private static String abbreviate(String s)
    {
        s = s.trim();
        return s.length() > 40 ? s.substring(0, 40) + "..." : s;
    }

    private static boolean isHtmlEmpty(Token token)
    {
        String n = token.localName.toString();
        for (int i = 0; i < HTML_EMPTY.length; i++) {
            if (HTML_EMPTY[i].equalsIgnoreCase(n)) {
                return true;
            }
        }
        return false;
    }

    void addNode(Node node)
    {
        current.linkChild(node, null);
    }

    /**
     * Adds an element read from a start or empty tag under the open node and opens it: its own
     * declarations are linked in front of those in scope, and its name is bound.
     */
    protected void addNodeToDocument(Token token, ElementNode node) throws TokenException
    {
        // Only at the top level in XML: a second document element is an error, while other nodes
        // may still follow the first.
        if (current == root && isXml()) {
            for (Node c = root.firstChild; c != null; c = c.nextSibling) {
                if (c.getNodeType() == Node.ELEMENT_NODE) {
                    throw new TokenException("More than one document element: " + token.getQualifiedName());
                }
            }
        }
        // The scope is linked before the lookup, so a prefix declared on this same start tag is
        // found.
        node.linkNamespaceScope(current.getFirstNamespaceDecl());
        NamespaceDecl decl = node.lookUpInScopeNSDeclByPrefix(node.prefix);
        // An unprefixed name with no default declaration in scope is bound to no namespace; an
        // undeclared prefix leaves the element unbound.
        if (decl == null && node.prefix == null) {
            decl = defaultNamespaceDecl;
        }
        if (decl != null) {
            node.setNamespaceDecl(decl);
        }
        // Linked under the open node first, then opened, so the next tokens go inside it.
        current.linkChild(node, null);
        current = node;
    }

    /** Closes the open element the end tag names. */
    protected void endElement(Token token) throws TokenException
    {
        if (isXml()) {
            if (!(current instanceof ElementNodeBase)) {
                throw new TokenException("End tag without a start tag: </" + token.getQualifiedName() + ">");
            }
            // Names are compared as written, by identity of their Name objects, so <a:x>…</b:x>
            // fails even if both prefixes map to one namespace.
            if (current.localName != token.localName || current.prefix != token.prefix) {
                throw new TokenException("End tag </" + token.getQualifiedName() + "> does not match <"
                                         + qualified(current) + ">");
            }
            // Closing the document element makes the document current again.
            current.isComplete(true);
            current = current.parent;
            return;
        }
        String name = token.getQualifiedName();
        // HTML: search the open elements outward for a matching name, ignoring case, so an
        // unclosed inner element does not block the end tag.
        for (Node n = current; n instanceof ElementNodeBase; n = n.parent) {
            if (qualified(n).equalsIgnoreCase(name)) {
                // With html>body>p>b open, "</p>" completes b and p, and body becomes current.
                for (Node c = current; c != n.parent; c = c.parent) {
                    c.isComplete(true);
                }
                current = n.parent;
                return;
            }
        }
        // a stray end tag in HTML is dropped
    }

    private static String qualified(Node n)
    {
        return n.prefix == null ? String.valueOf(n.localName) : n.prefix + ":" + n.localName;
    }

    public void endDocument() throws IOException, TokenException
    {
        if (current != root) {
            if (isXml()) {
                throw new TokenException("Element <" + qualified(current) + "> is not closed");
            }
            // HTML: every element left open is completed, from the innermost up to the document.
            for (Node c = current; c != root && c != null; c = c.parent) {
                c.isComplete(true);
            }
            current = root;
        }
    }
}
