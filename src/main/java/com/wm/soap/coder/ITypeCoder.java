package com.wm.soap.coder;

import com.wm.util.QName;

/** Codes the values of one kind to and from SOAP encoded XML. */
public interface ITypeCoder
{
    /**
     * For the coders in EncodingRegistry, exactly one of these two is true.
     */
    public boolean isSimpleTypeCoder();

    public boolean isComplexTypeCoder();

    /** The schema type of the values. */
    public QName getSchemaType();
}
