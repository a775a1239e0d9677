package com.wm.lang.xml;

import org.w3c.dom.DocumentFragment;

/**
 * A holder of nodes that is replaced by its children wherever it is inserted.
 */
public class DocumentFragmentNode extends Node implements DocumentFragment
{
    public DocumentFragmentNode(Document doc)
    {
        super(doc);
    }

    public short getNodeType()
    {
        // A fragment writes no tag of its own; only its children are written, in the scope it was
        // given.
        return DOCUMENT_FRAGMENT_NODE;
    }

    public String getNodeName()
    {
        return "#document-fragment";
    }

    void generate(StringBuffer sb, NsScope scope) throws WMDocumentException
    {
        generateChildren(sb, scope);
    }

    /**
     * Returns an empty fragment in the same document; this method copies no children.
     */
    Node copy()
    {
        return new DocumentFragmentNode(document);
    }
}
