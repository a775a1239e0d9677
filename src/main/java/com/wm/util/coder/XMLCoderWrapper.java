package com.wm.util.coder;

/**
 * The XML coder as the Swing tools use it: indented documents, no OIDs.
 */
public class XMLCoderWrapper extends XMLCoder
{
    public XMLCoderWrapper()
    {
        // Always indented; every other setting stays at the coder's default.
        super(true);
    }
}
