package com.wm.io.comm;

import com.wm.data.IData;

import java.util.Properties;

/**
 * One end of a connection that carries messages.
 */
public interface ILink
{
    /**
     * A reply to this message carries the same uuid.
     */
    public void send(String uuid, String cmd, Properties p, IData data) throws CommException;

    /**
     * The next message; with poll, null at once when none is waiting.
     */
    public IMessage receive(boolean poll) throws CommException;

    public void disconnect();

    public void setLinkListener(ILinkListener cl);

    public ILinkParameters getLinkInfo();
}
