package com.wm.app.repov4.comm;

import com.wm.data.IData;
import com.wm.io.comm.CommException;
import com.wm.io.comm.ILink;
import com.wm.io.comm.ILinkListener;
import com.wm.io.comm.ILinkParameters;
import com.wm.io.comm.IMessage;
import com.wm.util.codec.BinaryCodec;
import com.wm.util.codec.SimpleReferenceManager;
import com.wm.util.text.UUID;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.IOException;
import java.net.Socket;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * TCP socket-based connection between a client and a server, receiving commands
 * and data from the client, and sending data back to the
 * client to complete the request.
 *
 *
 */
public class RepoSocketLink implements ILink {

    public final int AVAIL=1;
    public final int INUSE=2;

    private final static String BUNDLE
        = "com.wm.app.repov4.resources.RepoExcpMsgs";

    private final static String WRAPID="BAR.0002.0000";

    private Socket socket;
    private BufferedOutputStream out;
    private BufferedInputStream in;
    private ILinkParameters _linkParms;
    private ILinkListener _linkListener;
    // time of last use in millis
    private long _lastUsed=0;
    // 1 avail, 2 in use
    private int _state=AVAIL;

    /**
     * A static lock shared by all links. It serializes UUID generation and is also the monitor for
     * the retry delay.
     */
    private static Object idlock=new Object();

    /**
     * Generates and returns a new UUID. Safe for multi-threaded environments.
     */

    private String nextUUID() {
       String uuid=null;
        synchronized(idlock) {
            uuid=UUID.generate();
        }
       return uuid;
	}

    /**
     * Client constructor.
     *
     * @param lp            Configuration of the connection; host name,
     *                      port, etc.
     * @see ILinkParameters
     * @see #RepoSocketLink(Socket s)
     * @see CommException
     */
    public RepoSocketLink(ILinkParameters lp)
	    throws CommException {
            _linkParms=lp;
            Socket socket;
            String host;
            int port;
            int retry;
            int delay;
            try {
                // For example, "tcp:host1:9000?retry=3;delay=500" yields the tokens tcp, host1,
                // 9000, retry, 3, delay, 500. Each option name is followed by its value token.
                StringTokenizer st=new StringTokenizer(lp.getURL(),":?;=");
                st.nextToken(); // throwaway "tcp"
                host=st.nextToken();
                port=Integer.parseInt(st.nextToken());
                // By default there is one connection attempt and no pause between attempts.
                retry=0; // default noretry
                delay=0; // no default delay for retry
                // parse additional parameters
                String arg;
                int attempt=0;
                while(st.hasMoreTokens()) {
                    arg=st.nextToken();
                    if(arg.equals("retry"))
                        retry=Integer.parseInt(st.nextToken());
                    if(arg.equals("delay"))
                        delay=Integer.parseInt(st.nextToken());
                }
                // attempt to connect
                socket=null;
                while(true)
                    try {
                        socket=new Socket(host,port);
                        break;
                    } catch(IOException e) {
                        attempt++;
                        // A connection is tried at most retry+1 times; with retry=3, the fourth
                        // failure is thrown.
                        if(attempt>retry)
                            throw new CommException(WRAPID,BUNDLE,e);
                        // wait needs the monitor, and it releases that monitor while pausing, so
                        // other links are not blocked for the delay (in milliseconds).
                        synchronized(idlock) {
                            if(delay>0)
                                idlock.wait(delay);
                        }
                    }
            setup(socket);
        } catch(Exception e) {
            // Malformed URLs end here too, such as a missing token or a non-numeric port, retry or
            // delay.
            throw new CommException(WRAPID,BUNDLE,e);
        }
    }

    /**
     * Server constructor.
     *
     * @param s             The TCP socket to the RepoServer to decode/encode.
     * @see #RepoSocketLink(ILinkParameters lp)
     * @see CommException
     */
    public RepoSocketLink(Socket s)
	    throws CommException {
	setup(s);
    }

    /**
     * Setup once parameters verified.
     *
     * @param s                The connect parameters of the requester.
     * @see ILinkParameters
     * @see #RepoSocketLink(ILinkParameters lp)
     * @see #RepoSocketLink(Socket s)
     * @see CommException
     */
    private void setup(Socket s)
	    throws CommException {
	try {
	    socket=s;
	    // Disables Nagle buffering so each flushed message goes out without delay.
	    socket.setTcpNoDelay(true);
	    in=new BufferedInputStream(socket.getInputStream());
        out=new BufferedOutputStream(socket.getOutputStream());
	} catch(Exception e) {
	    throw new CommException(WRAPID,BUNDLE,e);
	}
    }

    /**
     * Return a representation of the RepoSocketLink
     *
     * @return String description of link.
     */
   public String toString() {
	// Shows the remote address and the local port.
	return socket.getInetAddress() + " -> " + socket.getLocalPort();
    }

    /**
     * Encode and send IMessage object holding request.
     *
     * @param uuid          UUID of the message to send.
     * @param cmd           Command of the message to send.
     * @param p             Properties of the message to send.
     * @param data          IData of the message to send.
     * @see IMessage
     * @see BinaryCodec
     * @see CommException
     */
    public synchronized void send(String uuid, String cmd, Properties p, IData data)
	    throws CommException {
        // send is synchronized so concurrent senders cannot interleave their encoded messages on
        // the one stream.
        BasicMessage m=BasicMessage.createMessage(uuid,cmd,p,data);
        try {
            // send the bytes
            new BinaryCodec().encode(m,out,new SimpleReferenceManager());
            // The stream is buffered, so without the flush the message could stay in memory.
            out.flush();
        } catch(Exception e) {
            throw new CommException("BAR.0006.1700",BUNDLE,e);
        }
    }

    /**
     * Decode and return IMessage object holding request.
     *
     * @return Request received decoded as an IMessage object.
     * @param poll            Blocking flag for whether writes/reads should block
     * @see BinaryCodec
     * @see IMessage
     * @see CommException
     */
    public IMessage receive(boolean poll)
	    throws CommException {
	// In poll mode, null means no bytes have arrived yet. Once any bytes are available, decode
	// blocks until the whole message is read.
	try {
        // in poll mode, return at once if nothing is available
        if(poll&&in.available()==0)
            return null;
        // read from input stream
        IMessage m=(IMessage)new BinaryCodec().decode(in,new SimpleReferenceManager());
        return m;
    } catch(Exception ie) {
        throw new CommException(WRAPID,BUNDLE,ie);
	}
    }
    /**
     * Close the socket and notify the link listener.
     */
    public void disconnect() {
        try {
            // The socket is closed before the listener is told. If close throws, linkDown is
            // skipped and the exception is swallowed.
            socket.close();
            if(_linkListener!=null)
                _linkListener.linkDown();
        } catch(Exception e) {
        }
    }

    /**
     * Set a listener class for this link.
     *
     * @see ILinkListener
     */
    public void setLinkListener(ILinkListener cl) {
        _linkListener=cl;
    }

    /**
     * Return parameters used on this link.
     * @see ILinkParameters
     */
    public ILinkParameters getLinkInfo() {
        return _linkParms;
    }
}
