package com.wm.broker.coder;

import com.wm.data.IData;
import com.wm.lang.ns.NSRecord;

import java.io.IOException;

/**
 * Codes documents of a publishable document type to and from the binary form of broker events.
 */
public interface IBrokerCoder
{
    /**
     * record must be a publishable document type, else BinaryCoder throws
     * BrokerCoderRuntimeException.
     */
    byte[] encodeToBytes(IData data, NSRecord record) throws IOException;

    IData decodeFromBytes(byte[] data, NSRecord record) throws IOException;
}
