// Stand-in for the maker's JMS client (com.talrero.jms): hands on to the javax.jms provider.
package com.talrero.jms.impl;

import java.io.IOException;
import java.io.InputStream;

import javax.jms.BytesMessage;
import javax.jms.JMSException;
import javax.jms.Message;
import javax.jms.MessageConsumer;

/**
 * The body of the next bytes message of a consumer, read as a stream. available() takes the next
 * message (waiting up to the read time-out) when nothing is buffered.
 */
public class WmJMSInputStream extends InputStream
{
    private final MessageConsumer consumer;
    private byte[] buf = new byte[0];
    private int pos;
    private int readTimeout;
    private boolean closed;

    public WmJMSInputStream(MessageConsumer consumer)
    {
        this.consumer = consumer;
    }

    public void setReadTimeout(int millis)
    {
        readTimeout = millis;
    }

    private void fill() throws IOException
    {
        if (closed || pos < buf.length) {
            return;
        }
        try {
            Message m = readTimeout > 0 ? consumer.receive(readTimeout) : consumer.receiveNoWait();
            if (m instanceof BytesMessage) {
                BytesMessage bm = (BytesMessage) m;
                buf = new byte[(int) bm.getBodyLength()];
                bm.readBytes(buf);
                pos = 0;
            }
        } catch (JMSException e) {
            throw new IOException(e.toString());
        }
    }

    public int available() throws IOException
    {
        fill();
        return buf.length - pos;
    }

    public int read() throws IOException
    {
        fill();
        return pos < buf.length ? buf[pos++] & 0xff : -1;
    }

    public void close() throws IOException
    {
        closed = true;
    }
}
