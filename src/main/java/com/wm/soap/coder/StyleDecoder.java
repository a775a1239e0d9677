package com.wm.soap.coder;

import com.wm.lang.xml.ElementNode;

/** Reads the elements of an encoding style into the pipeline, as events of a walk of the tree. */
public abstract class StyleDecoder
{
    /**
     * Called once before the first startElement, as endDecoding is once after the last endElement.
     */
    public abstract void startDecoding();

    public abstract void startElement(ElementNode node);

    /** The text of the element started last, when it has no child elements. */
    public abstract void characters(String text);

    /**
     * Closes the element started last.
     */
    public abstract void endElement();

    public abstract void endDecoding();
}
