/*
 * Hands out IBrokerCoder instances, of which only the binary kind exists. Encoding needs a record
 * whose event description names a broker event type; it builds an event of that type, merges the
 * document into its fields and returns the event's binary form. Decoding rebuilds the event from
 * the bytes alone and returns its fields.
 */
package com.wm.broker.coder;

import COM.activesw.api.client.BrokerEvent;
import COM.activesw.api.client.BrokerException;

import com.wm.data.IData;
import com.wm.lang.ns.EventDescription;
import com.wm.lang.ns.NSRecord;

import java.io.IOException;

/**
 * Makes broker coders. Kind 1 codes a document as the binary form of a broker event of the
 * record's broker event type (see BrokerEvent): the document, envelope included, becomes the
 * event's fields.
 */
public class BrokerCoderFactory
{
    public static final int BINARY = 1;

    private BrokerCoderFactory()
    {
    }

    public static IBrokerCoder create(int kind)
    {
        // Any kind but 1 is rejected.
        if (kind != BINARY)
        {
            throw new IllegalArgumentException("Unknown broker coder kind: " + kind);
        }
        return new BinaryCoder();
    }

    static class BinaryCoder implements IBrokerCoder
    {
        public byte[] encodeToBytes(IData data, NSRecord record) throws IOException
        {
            EventDescription ed = record == null ? null : record.getEventDescription();
            // A null record, a record without an event description, or one whose description names
            // no broker event type all fail here; the message carries the record's namespace name,
            // or null.
            if (ed == null || ed.getBrokerEventTypeName() == null)
            {
                throw new BrokerCoderRuntimeException("Not a publishable document type: "
                    + (record == null ? null : record.getNSName()));
            }
            try
            {
                BrokerEvent be = new BrokerEvent(null, ed.getBrokerEventTypeName().toString());
                // A null document is skipped, so the bare event of that type is encoded.
                if (data != null)
                {
                    com.wm.data.IDataUtil.merge(data, be.getFields());
                }
                return be.toBinData();
            }
            catch (RuntimeException e)
            {
                // Runtime failures from building or encoding are rewrapped as
                // BrokerCoderRuntimeException with the original as cause.
                throw new BrokerCoderRuntimeException(e.toString(), e);
            }
        }

        public IData decodeFromBytes(byte[] data, NSRecord record) throws IOException
        {
            try
            {
                // The record argument is not used; the checked BrokerException is rethrown
                // unchecked.
                return BrokerEvent.fromBinData(null, data, null).getFields();
            }
            catch (BrokerException be)
            {
                throw new BrokerCoderRuntimeException(be.getMessage(), be);
            }
        }
    }
}
