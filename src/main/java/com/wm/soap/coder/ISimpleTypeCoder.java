package com.wm.soap.coder;

/** Codes a value to and from the text of an element. */
public interface ISimpleTypeCoder extends ITypeCoder
{
    /**
     * The text of a value, written as the element's content.
     */
    public String encode(Object value);

    /** The value of the text; fails with SoapCoderRuntimeException when it is not of the type. */
    public Object decode(String text);
}
