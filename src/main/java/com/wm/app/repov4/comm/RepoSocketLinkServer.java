package com.wm.app.repov4.comm;

import com.wm.io.comm.CommException;
import com.wm.io.comm.ILink;
import com.wm.io.comm.ILinkParameters;
import com.wm.io.comm.ILinkServer;

import java.io.IOException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.util.StringTokenizer;

/**
 * Class which services all incoming client connections.
 *
 *
 */
public class RepoSocketLinkServer implements ILinkServer {

    private final static String BUNDLE
        = "com.wm.app.repov4.resources.RepoExcpMsgs";

    private final static String WRAPID="BAR.0002.0000";
    private final static String MSG1701="BAR.0006.1701";

	boolean done;
	ServerSocket server;

    /**
     * Constructor.
     *
     * @param lp            Configuration of the Server socket; host name, port, etc.
     * @see ILinkParameters
     * @see CommException
     */
	public RepoSocketLinkServer(ILinkParameters lp)
	    throws CommException {
        StringTokenizer st;
        String host=null;
        int port;
		// "tcp:host1:9000" binds to host1 with the socket.backlog argument. A bare "9000" splits
		// into a single token and falls through to all interfaces with a backlog of 200.
		st=new StringTokenizer(lp.getURL(), ":");
		if(st.countTokens()>1) {
			st.nextToken(); // throwaway "tcp"
			host=st.nextToken();
			port=Integer.parseInt(st.nextToken());
			setup(host,port,Integer.parseInt(
				lp.getArg("socket.backlog","200")));
		} else
			setup(null,Integer.parseInt(lp.getURL()),200);
	}

    /**
     * Setup the socket for the server parameters.
     *
     * @param local     local binding.
     * @param port      port number to which socket is binding.
     * @param backlog   accept backlog of the socket.
     * @see CommException
     */
	private void setup(String local,int port,int backlog) throws CommException {
		try {
			// A null host or "*" binds to all local interfaces.
			if(local==null || local.equals("*"))
				server=new ServerSocket(port,backlog);
			else
				server=new ServerSocket(port,backlog, InetAddress.getByName(local));
	    } catch(IOException e) {
		    // fillInStackTrace returns Throwable, hence the cast back to CommException.
		    throw (CommException)new CommException(WRAPID,BUNDLE,e).fillInStackTrace();
		}
		done=false;
	}

    /**
     * Accept a blocking or non_blocking (polling based) request from a client.
     *
     * @param timeout       Blocking/polling timeout.
     * @return the ILink representing the connection to the client.
     * @see ILink
     * @see CommException
     */
	public ILink accept(long timeout) throws CommException {
		// Once close has run, accept always fails with MSG1701.
		if(done)
        throw new CommException(MSG1701,BUNDLE);
		// setSoTimeout treats 0 as an infinite wait and rejects negative values, so a negative
		// timeout becomes a 1 ms poll.
		if(timeout<0)
			timeout=1; // 0 for TimeOut means wait forever
    	try {
			server.setSoTimeout((int)timeout);
			// An expired timeout raises SocketTimeoutException, an IOException, so it reaches the
			// caller as a CommException.
			return new RepoSocketLink(server.accept());
		} catch(IOException e) {
		    throw (CommException)new CommException(WRAPID,BUNDLE,e).fillInStackTrace();
	    }
	}

    /**
     * Closes the server.
     *
     */
	public void close() {
		try {
			// Repeated calls are harmless, and done becomes true only if the socket closed without
			// error.
			if(!done) {
				server.close();
				done=true;
			}
		} catch(IOException e) {
		}
	}
}
