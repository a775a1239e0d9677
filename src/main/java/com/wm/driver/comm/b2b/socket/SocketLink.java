/*
 * Carries protocol messages over one socket through buffered streams. send wraps the arguments in
 * a REQUEST message and writes and flushes it under a lock. receive reads one message, or returns
 * null at once when polling finds no bytes. Faults go to the listener through failed or
 * disconnect. The volatile flag makes shutdown happen once and stops error reports after it.
 */
package com.wm.driver.comm.b2b.socket;

import com.wm.data.IData;
import com.wm.driver.comm.b2b.WmMessage;
import com.wm.io.comm.CommException;
import com.wm.io.comm.ILink;
import com.wm.io.comm.ILinkListener;
import com.wm.io.comm.ILinkParameters;
import com.wm.io.comm.IMessage;
import com.wm.util.comm.LinkParameters;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.util.Properties;

/**
 * A link over a socket: each message goes as one WmMessage in the binary IData coding.
 */
class SocketLink implements ILink
{
    private final Socket socket;
    private final InputStream in;
    private final OutputStream out;
    private final ConnectionParms parms;
    private ILinkListener listener;
    /**
     * Set once by disconnect and never cleared, so a link cannot be reused after it goes down.
     */
    private volatile boolean down;

    SocketLink(Socket socket) throws IOException
    {
        this.socket = socket;
        this.in = new BufferedInputStream(socket.getInputStream());
        // Buffered, so send must flush before the bytes reach the socket.
        this.out = new BufferedOutputStream(socket.getOutputStream());
        this.parms = new ConnectionParms(socket);
    }

    ConnectionParms getConnectionParms()
    {
        return parms;
    }

    public void send(String uuid, String cmd, Properties p, IData data) throws CommException
    {
        try {
            // Locking on the stream keeps concurrent senders from interleaving the bytes of their
            // messages.
            synchronized (out) {
                WmMessage.createMessage(uuid, cmd, p, data, WmMessage.REQUEST, null).write(out);
                // Every message sent here is typed REQUEST.
                out.flush();
            }
        } catch (IOException e) {
            throw failed(e);
        }
    }

    public IMessage receive(boolean poll) throws CommException
    {
        try {
            // available counts buffered plus socket bytes; a poll with none returns null without
            // blocking. A partly arrived message still makes read block.
            if (poll && in.available() == 0) {
                return null;
            }
            return WmMessage.read(in);
        } catch (EOFException e) {
            // End of stream means the other side closed, so the link is taken down before the
            // error is raised.
            disconnect();
            throw new CommException(e);
        } catch (IOException e) {
            throw failed(e);
        }
    }

    public void disconnect()
    {
        // Repeat calls return here, so the socket is closed and linkDown reported only once.
        if (down) {
            return;
        }
        down = true;
        try {
            socket.close();
        } catch (IOException e) {
        }
        if (listener != null) {
            listener.linkDown();
        }
    }

    public void setLinkListener(ILinkListener cl)
    {
        listener = cl;
    }

    public ILinkParameters getLinkInfo()
    {
        // A new object on each call, e.g. "socket:host:7000".
        return new LinkParameters("socket:" + parms.getEndPoint());
    }

    private CommException failed(IOException e)
    {
        CommException ce = new CommException(e);
        // Errors after disconnect, such as reads failing on the closed socket, are not reported to
        // the listener.
        if (listener != null && !down) {
            listener.linkError(ce);
        }
        return ce;
    }
}
