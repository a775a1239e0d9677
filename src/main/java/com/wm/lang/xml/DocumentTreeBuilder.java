package com.wm.lang.xml;

import com.wm.lang.xml.token.Token;
import com.wm.lang.xml.token.TokenException;

import java.io.IOException;

/**
 * Builds a document's nodes from the tokens of its markup, one token at a time.
 */
public interface DocumentTreeBuilder
{
    /** The document being built. */
    public Document getDocument();

    /**
     * Takes one token, in markup order, and adds what it describes to the document being built.
     */
    public void processNextToken(Token token) throws IOException, TokenException;

    /** Called after the last token. */
    public void endDocument() throws IOException, TokenException;
}
