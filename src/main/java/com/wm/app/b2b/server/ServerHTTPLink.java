package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.driver.comm.b2b.WmMessage;
import com.wm.io.comm.CommException;
import com.wm.io.comm.IMessage;
import com.wm.io.comm.ILink;
import com.wm.io.comm.ILinkListener;
import com.wm.io.comm.ILinkParameters;

import java.io.IOException;
import java.io.InputStream;
import java.util.Properties;

/**
 * The server end of a client-protocol exchange carried by one HTTP request: the request's body is
 * the message received, the response's body the message sent back.
 */
public class ServerHTTPLink implements ILink
{
    private final ProtocolState state;

    public ServerHTTPLink(ProtocolState state)
    {
        this.state = state;
    }

    /** The message in the request body. */
    public IMessage receive(boolean poll) throws CommException
    {
        try {
            InputStream in = state.getInStream();
            // A request with no body is reported as a CommException, the same as a read failure.
            if (in == null) {
                throw new CommException(new IOException("The request has no body."));
            }
            // The poll flag plays no part: the whole message is already in the request.
            return WmMessage.read(in);
        } catch (IOException e) {
            throw new CommException(e);
        }
    }

    /** Puts the message in the response body. */
    public void send(IMessage msg) throws CommException
    {
        if (!(msg instanceof WmMessage)) {
            // Any other message is rebuilt as a REPLY WmMessage with the same fields, so it can be
            // written in that format.
            msg = WmMessage.createMessage(msg.getUUID(), msg.getCommand(), msg.getProperties(),
                                          msg.getData(), WmMessage.REPLY, msg.getError());
        }
        try {
            // The content type is set before the body is written, since headers go out first.
            state.setResponseFieldValue("Content-Type", WmMessage.CONTENT_TYPE);
            ((WmMessage) msg).write(state.getResponseOutputStream());
        } catch (IOException e) {
            throw new CommException(e);
        }
    }

    public void send(String uuid, String cmd, Properties p, IData data) throws CommException
    {
        // This always sends a REPLY with no error.
        send(WmMessage.createMessage(uuid, cmd, p, data, WmMessage.REPLY, null));
    }

    /** Ends the connection once this exchange is answered. */
    public void disconnect()
    {
        state.setLoop(false);
    }

    /** One request, one answer: there is nothing to tell a listener of. */
    public void setLinkListener(ILinkListener listener)
    {
    }

    public ILinkParameters getLinkInfo()
    {
        // There are no link parameters; callers get null.
        return null;
    }
}
