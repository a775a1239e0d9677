package com.wm.app.repov4.comm;

import com.wm.io.comm.CommException;
import com.wm.io.comm.ILink;
import com.wm.io.comm.ILinkFactory;
import com.wm.io.comm.ILinkParameters;
import com.wm.io.comm.ILinkServer;

/**
 * Factory for creating connection(s).
 *
 *
 */
public class RepoSocketLinkFactory implements ILinkFactory {

    /**
     * Create an instance of a Server socket.
     *
     * @param p IrepoParameters of the server.
     * @exception com.wm.io.comm.CommException if unable to create the server.
     * @see ILinkServer
     * @see RepoSocketLinkServer
     * @see RepoSocketLink
     * @see RepoSocketLinkFactory
     * @see CommException
     */
    public ILinkServer startLinkServer(ILinkParameters p) throws CommException {
        // server constructor does real work
	return new RepoSocketLinkServer(p);
    }

    /**
     * Create an instance of a Client link socket.
     *
     * @param p IrepoParameters of RPC server that is the target.
     * @exception CommException if unable to create the link.
     * @see ILinkServer
     * @see RepoSocketLinkServer
     * @see RepoSocketLink
     * @see RepoSocketLinkFactory
     * @see CommException
     */
    public ILink openLink(ILinkParameters p) throws CommException {
        // client constructor does real work
	return new RepoSocketLink(p);
    }

    /**
     * Return description.
     *
     * @return description
     * @see ILinkServer
     * @see RepoSocketLinkServer
     * @see RepoSocketLink
     * @see RepoSocketLinkFactory
     */
    public String getDescription() {
	// Text returned to callers that list the available link factories.
	return "Basic raw TCP socket connection supporting few features.";
    }

    /**
     * Return supported parameters.
     *
     * @return supported parameters
     * @see ILinkServer
     * @see RepoSocketLinkServer
     * @see RepoSocketLink
     * @see RepoSocketLinkFactory
     */
    public String[][] getSupportedParameters() {
	// Only the server backlog is listed. The client's retry and delay URL options are parsed by
	// RepoSocketLink but do not appear here.
	String p[][] = { {"socket.backlog", "(server) sets the TCP socket"
			  + " accept backlog"} };
			return p;
    }
}
