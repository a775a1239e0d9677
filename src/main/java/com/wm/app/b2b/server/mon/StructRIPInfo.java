/*
 * Reports this server's reverse-invoke role and, for a proxy, its registered connections. The role
 * is worked out once, in init, when an instance is built. A listener of type "proxy" makes it
 * PROXY; otherwise, entries in remote.cnf plus a REMOTE connection manager holding connections
 * make it INTERNAL; anything else leaves NOTCONF. getType maps the role to bundle text, and
 * getConnections lists endpoint strings from the REMOTE connection manager. Each public entry
 * point first checks invoke permission on a reverse-invoke service and writes an audit entry.
 */
package com.wm.app.b2b.server.mon;

import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.app.b2b.server.comm.util.ConnectionManager;
import com.wm.app.b2b.server.comm.util.ConnectionManagerFactory;
import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;
import com.wm.driver.comm.b2b.socket.SocketConnection;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;
import com.wm.util.ValuesRegistry;

import java.io.File;
import java.util.Enumeration;

public class StructRIPInfo {
    /**
     * Permission gate for create and getType.
     */
    static final NSName svc_getRipInfo = 
	NSName.create("wm.server.security.revInvoke:getServerType");
    /**
     * Separate permission gate for getConnections.
     */
    static final NSName svc_getRipConn = 
	NSName.create("wm.server.security.revInvoke:listRegisteredConnections");

    static StructRIPInfo gInstance; // singleton

    // states of this server
    private static final int PROXY = 1;
    private static final int INTERNAL = 2;
    private static final int NOTCONF = 3;

    int gIsProxy;
    
    /**
     * Returns gInstance when it is set; otherwise it returns a new instance, whose constructor
     * runs init.
     */
    public static synchronized StructRIPInfo create() throws ISMException {	
	if(!Util.permitInvoke(svc_getRipInfo)) {
	    throw new ResourceAccessException(svc_getRipInfo.toString());
	}
	Util.auditLog(svc_getRipInfo);
	if (StructRIPInfo.gInstance == null) {
	    return (new StructRIPInfo());
	} else {
	    return StructRIPInfo.gInstance;
	}
    }
    
    StructRIPInfo () { init(); }
    
    /**
     * Initialise local variable using available data
     */
    void init() {
    	// Default role; it stays when no listeners are returned, when no proxy listener or live
    	// remote connection is found, or when an exception stops the scan before a role is set.
    	gIsProxy = NOTCONF;
		
    	try {
    		ServerListenerIf[] sli = ListenerAdmin.listListeners();
    		// may be null
    		if (sli == null) return;
			
    		for (int i = 0; i < sli.length; i++) {
    			Values props = sli[i].getProperties();
    			String listenerType = props.getString("listenerType");
    			// The comparison ignores case, so "Proxy" and "PROXY" also match; the first match
    			// ends the loop.
    			if ("proxy".equalsIgnoreCase(listenerType)) {
    				gIsProxy = PROXY;
    				break;
    			}
    		}
			
    		if (gIsProxy == NOTCONF) {
    			// Consulted only when no proxy listener was found; each entry in remote.cnf
    			// triggers the same check on the REMOTE connection manager, so a file with no
    			// entries leaves NOTCONF.
    			ValuesRegistry servers = new ValuesRegistry(new File(Server.getConfDir(), "remote.cnf"));
    			Enumeration en = servers.elements();
				
    			while (en.hasMoreElements()) {
					String alias = (String) en.nextElement();
					ConnectionManager cm = ConnectionManagerFactory.getConnectionManager("REMOTE");
					// A missing REMOTE manager, or one whose current size is 0, leaves the role
					// unchanged.
					if (cm != null && cm.getCurrentSize() > 0) gIsProxy = INTERNAL;
				}				
			}
    	}
    	catch (Exception e) {}
	}
    
    /**
     * Type
     * Indicates whether this server is a Reverse Invoke Proxy Server,
     * an Reverse Invoke Internal Server, or not configured for
     * Reverse Invoke.
     */
    public LString getType () throws ISMException {		
    	if(!Util.permitInvoke(svc_getRipInfo)) {
		    throw new ResourceAccessException(svc_getRipInfo.toString());
		}
		Util.auditLog(svc_getRipInfo);
		
		// PROXY and INTERNAL each get their own text, and every other value falls to NOT_RIP. The
		// role reflects the state at construction, since init is not run again here.
		LString isRip;
		if (gIsProxy == PROXY) {
			isRip = new LString(Util.getStringFromBundle(ISMExceptionBundle.RIP_PROXY_SERVER));
		} else if (gIsProxy == INTERNAL) {
			isRip = new LString(Util.getStringFromBundle(ISMExceptionBundle.RIP_INTERNAL_SERVER));
		} else {
			isRip = new LString(Util.getStringFromBundle(ISMExceptionBundle.NOT_RIP));
		}
		
		return isRip;		
	}
    
    /**
     * Returns the end points connection string for all servers connected
     * to this server.
     * 
     * @return endPoints array of end point connection string for all servers connected.
     * @throws ISMException 
     */
	public String[] getConnections() throws ISMException {
		if (!Util.permitInvoke(svc_getRipConn)) {
			throw new ResourceAccessException(svc_getRipConn
					.toString());
		}
		Util.auditLog(svc_getRipConn);
		
		// A server that is not a proxy gets null, not an empty array.
		if (gIsProxy != PROXY) {
			return null;
		}
		ConnectionManager cm = ConnectionManagerFactory.
            getConnectionManager("REMOTE");
        
        // The array length comes from getCurrentSize; for example, three current connections give
        // a three-element array filled in enumeration order.
        String[] endPoints = new String[cm.getCurrentSize()];
        int i = 0;
        for (Enumeration en = cm.getConnectionList(); en.hasMoreElements();) {
            
				SocketConnection sc = (SocketConnection)en
						.nextElement();
				endPoints[i++] = sc.getConnectionParms()
						.getEndPoint();
            
        }
        return endPoints;
    }
}
