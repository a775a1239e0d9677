/*
 * Stores one run of character data whose kind (text, CDATA section or comment) comes from the
 * token type, or is handed down by splitText and copy. Each CharacterData edit rebuilds the data
 * string from substrings after check has bounded the offset, and a count that runs past the end is
 * clamped to the length. getWholeText and replaceWholeText follow sibling links across adjacent
 * TextNodes that are not comments. generate writes the node back as markup according to its kind,
 * escaping only plain text.
 */
package com.wm.lang.xml;

import com.wm.lang.xml.token.EntityTable;
import com.wm.lang.xml.token.Token;

import org.w3c.dom.CDATASection;
import org.w3c.dom.Comment;
import org.w3c.dom.DOMException;

/**
 * Character data: a run of text, a CDATA section or a comment, as the token it was read from
 * says. Text made in memory is plain text.
 */
public class TextNode extends Node implements CDATASection, Comment
{
    private String data;
    /**
     * Starts as plain text, which the token constructor or the package constructor may overwrite.
     */
    private short kind = TEXT_NODE;

    public TextNode(Document doc, String text)
    {
        super(doc);
        this.data = text == null ? "" : text;
    }

    public TextNode(Document doc, Token token)
    {
        super(doc);
        this.data = token.text == null ? "" : token.text;
        // Any token type other than CDATA or COMMENT leaves the kind as plain text.
        if (token.getType() == Token.CDATA) {
            kind = CDATA_SECTION_NODE;
        } else if (token.getType() == Token.COMMENT) {
            kind = COMMENT_NODE;
        }
    }

    TextNode(Document doc, String text, short kind)
    {
        this(doc, text);
        this.kind = kind;
    }

    public boolean isTextNode()
    {
        // CDATA sections count as text here, so they join whole-text runs; only comments are left
        // out.
        return kind != COMMENT_NODE;
    }

    public String getText()
    {
        return data;
    }

    public short getNodeType()
    {
        return kind;
    }

    public String getNodeName()
    {
        return kind == COMMENT_NODE ? "#comment" : kind == CDATA_SECTION_NODE ? "#cdata-section" : "#text";
    }

    public String getLocalName()
    {
        return null;
    }

    public String getNodeValue()
    {
        return data;
    }

    public void setNodeValue(String v)
    {
        setData(v);
    }

    public String getTextContent()
    {
        return data;
    }

    public void setTextContent(String v)
    {
        setData(v);
    }

    // CharacterData

    public String getData() throws DOMException
    {
        return data;
    }

    public void setData(String d) throws DOMException
    {
        data = d == null ? "" : d;
    }

    public int getLength()
    {
        return data.length();
    }

    public String substringData(int offset, int count) throws DOMException
    {
        check(offset);
        // For data "hello", offset 3 and count 10, this computes substring(3, 5), which is "lo".
        return data.substring(offset, Math.min(data.length(), offset + count));
    }

    public void appendData(String arg) throws DOMException
    {
        data = data + arg;
    }

    public void insertData(int offset, String arg) throws DOMException
    {
        check(offset);
        data = data.substring(0, offset) + arg + data.substring(offset);
    }

    public void deleteData(int offset, int count) throws DOMException
    {
        check(offset);
        data = data.substring(0, offset) + data.substring(Math.min(data.length(), offset + count));
    }

    public void replaceData(int offset, int count, String arg) throws DOMException
    {
        check(offset);
        data = data.substring(0, offset) + arg + data.substring(Math.min(data.length(), offset + count));
    }

    private void check(int offset)
    {
        // An offset equal to the length is allowed, so inserting or splitting at the very end
        // works. One past the length throws INDEX_SIZE_ERR.
        if (offset < 0 || offset > data.length()) {
            throw new DOMException(DOMException.INDEX_SIZE_ERR, "Offset " + offset + " out of range");
        }
    }

    // Text

    public org.w3c.dom.Text splitText(int offset) throws DOMException
    {
        check(offset);
        // The new node keeps this node's kind, so splitting a CDATA section gives two CDATA
        // sections.
        TextNode rest = new TextNode(document, data.substring(offset), kind);
        data = data.substring(0, offset);
        // A node with no parent is only shortened. Otherwise the rest is linked in front of this
        // node's next sibling.
        if (parent != null) {
            parent.linkChild(rest, nextSibling);
        }
        return rest;
    }

    public boolean isElementContentWhitespace()
    {
        // trim drops every character up to U+0020, so a run made only of such characters counts as
        // whitespace; no DTD is consulted.
        return kind != COMMENT_NODE && data.trim().length() == 0;
    }

    public String getWholeText()
    {
        Node first = this;
        // Walks back to the first node of the run. A comment or any other kind of node ends the
        // run on either side.
        while (first.prevSibling instanceof TextNode && first.prevSibling.isTextNode()) {
            first = first.prevSibling;
        }
        StringBuffer sb = new StringBuffer();
        for (Node n = first; n instanceof TextNode && n.isTextNode(); n = n.nextSibling) {
            sb.append(((TextNode) n).data);
        }
        return sb.toString();
    }

    public org.w3c.dom.Text replaceWholeText(String content) throws DOMException
    {
        // Each unlink takes away the neighbour, so prevSibling is read again on every pass until a
        // node that is not text is reached.
        while (prevSibling instanceof TextNode && prevSibling.isTextNode()) {
            parent.unlinkChild(prevSibling);
        }
        while (nextSibling instanceof TextNode && nextSibling.isTextNode()) {
            parent.unlinkChild(nextSibling);
        }
        setData(content);
        return this;
    }

    // SAAJ node

    public String getValue()
    {
        return data;
    }

    public void setValue(String value)
    {
        setData(value);
    }

    public void setParentElement(javax.xml.soap.SOAPElement parentElement) throws javax.xml.soap.SOAPException
    {
        // Only elements of this implementation can adopt the node, because adding it goes through
        // this tree's own links.
        if (!(parentElement instanceof Node)) {
            throw new javax.xml.soap.SOAPException("The parent is not an element of this implementation");
        }
        ((Node) parentElement).addChild(this);
    }

    public javax.xml.soap.SOAPElement getParentElement()
    {
        return parent instanceof javax.xml.soap.SOAPElement ? (javax.xml.soap.SOAPElement) parent : null;
    }

    /** Nothing is held outside the tree, so there is nothing to release. */
    public void recycleNode()
    {
    }

    void generate(StringBuffer sb, NsScope scope)
    {
        if (kind == COMMENT_NODE) {
            sb.append("<!--").append(data).append("-->");
        } else if (kind == CDATA_SECTION_NODE) {
            sb.append("<![CDATA[").append(data).append("]]>");
        } else {
            // Only plain text is escaped; comment and CDATA data are written as they stand.
            sb.append(EntityTable.getXmlString(data, false));
        }
    }

    Node copy()
    {
        // The package constructor carries the kind over to the copy.
        return new TextNode(document, data, kind);
    }
}
