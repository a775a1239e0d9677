package com.wm.soap.coder;

import com.wm.util.Name;
import com.wm.util.QName;

import java.io.IOException;

/** Writes the elements of an encoding style: open tags of the kinds of value, text and close tags. */
public abstract class StyleEncoder
{
    /** An element of a value of the type; id names it for later references, position is its place or -1. */
    public abstract void writeOpenTag(String accessor, Name xmlns, QName schemaType, Name id, int position)
        throws IOException;

    /** An element of an array of the array type. */
    public abstract void writeOpenTag(String accessor, Name xmlns, ArrayType arrayType, Name id, int position)
        throws IOException;

    /** An element referring to the value written under the id. */
    public abstract void writeOpenTag(String accessor, Name xmlns, Name href, int position) throws IOException;

    /** An element of a null value. */
    public abstract void writeNullOpenTag(String accessor, Name xmlns, QName schemaType, int position)
        throws IOException;

    /**
     * The text of the element opened last; it goes between that open tag and its writeCloseTag, so
     * each open tag, the null one too, needs one close.
     */
    public abstract void writeValue(String value) throws IOException;

    /** Closes the element opened last. */
    public abstract void writeCloseTag() throws IOException;
}
