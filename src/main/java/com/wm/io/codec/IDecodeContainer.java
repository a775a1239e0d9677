package com.wm.io.codec;

/**
 * Receives the value a decoder made for one element of the stream.
 */
public interface IDecodeContainer
{
    public void setDecodedValue(Object value);
}
