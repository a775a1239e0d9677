/*
 * Publishes this server's cluster session store as a monitored platform-server object. The static
 * create builds the display, description, contact, vendor and location message keys from the
 * resource bundle. It also makes sure the shared SessionManager exists and reads the current store
 * status, then passes everything to the constructor, which also resolves the local host name and
 * listening port. Most read accessors go through checkAccessPermission, which needs invoke rights
 * on the cluster settings query service and writes an audit entry. Status and enabled state are
 * recomputed on each call from cluster awareness and store availability, while start, stop,
 * restart and the two setters change nothing.
 */
package com.wm.app.b2b.server.mon;

import com.wm.app.b2b.server.SessionManager;
import com.wm.app.b2b.server.cluster.ClusterManager;
import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;
import com.wm.lang.ns.NSName;

import java.net.InetAddress;
import java.net.UnknownHostException;

public class ISSharedSessionCache extends OMIManagedObject
	implements IOMIPlatformServer
{
    /**
     * Service whose invoke permission gates reads here; permitGet and getSystemName also write it
     * to the audit log when the check passes.
     */
    private static final NSName svc_getClusterInfo = NSName.create("wm.server.query:getClusterSettings");  
    /**
     * Shared by every instance and by the static status check, and reassigned by each constructor
     * call as well as by create.
     */
    private static SessionManager gSessionMgr;
    String gDescription;
    String gObjectLocation;
    String gHost;
    int    gPort;

    /**
     * Builds an instance for the given host string and port. Example: uri "host1" and port 5555
     * give args {"host1", "5555"} and defaultName "host1:5555". The formatted IS_SERVER_NAME text
     * becomes both the display name and the system name, and the system name prefixes every
     * persisted attribute key. Any failure, including checked exceptions from the constructor,
     * reaches the caller as an ISMException.
     */
    public static ISSharedSessionCache create (String uri, int port)
	throws ISMException
    {
	Object[] args = new Object[]
	{
	    uri,
	    Integer.toString(port)
	};

	String systemName = Util.formatStringFromBundle(ISMExceptionBundle.IS_SERVER_NAME, args);
	
	String defaultName = uri + ":" + Integer.toString(port);
	
	MessageKey displayName = new MessageKey(systemName);
	MessageKey objectDescription = new MessageKey(Util.getStringFromBundle(ISMExceptionBundle.IS_REPOV2),
	                                              ISMExceptionBundle.IS_REPOV2);
	MessageKey contactInfo = new MessageKey(Util.getStringFromBundle(ISMExceptionBundle.CONTACT_LOCATION),
					        ISMExceptionBundle.CONTACT_LOCATION);

	// The constructor keeps only this key's toString() as the location text that getObjectLocation
	// returns.
	MessageKey objectLocation = new MessageKey(defaultName, Util.getLocale(), ISMExceptionBundle.OBJECT_LOCATION, args);

	MessageKey implVendor = new MessageKey(Util.getStringFromBundle(ISMExceptionBundle.IMPL_VENDOR),
					       ISMExceptionBundle.IMPL_VENDOR);
	// Same fixed value that getVersion returns.
	MessageKey implVersion = new MessageKey("2.0"); 
	// getSessionCacheStatus reads gSessionMgr, which is still null before the first constructor
	// runs, so it is set here when no instance has been built yet.
	try {
	    if (gSessionMgr == null)
	        gSessionMgr = SessionManager.create();
	}
	catch (Exception e) {
	    throw new ISMException(e);
	}
	// This status is stored in the base class, but getObjectStatus below recomputes it rather than
	// returning this copy.
	MessageKey objectStatus = new MessageKey(getSessionCacheStatus());
	// Creation time; getLastStatusChange keeps returning it, since nothing shown updates
	// gLastStatusChange.
	long lastStatusChanged = System.currentTimeMillis();

	try {
	    return new ISSharedSessionCache(displayName,
                                            objectDescription,
                                            contactInfo,
                                            implVendor,
                                            implVersion,
                                            objectStatus,
                                            objectLocation,
                                            lastStatusChanged,
                                            systemName);
	}
	catch (Exception e) {
	    // ISMException instances are rethrown unchanged so callers keep the specific type;
	    // anything else is wrapped.
	    if (e instanceof ISMException)
                throw (ISMException)e;
	    else
                throw new ISMException(e);
	}
    }

    ISSharedSessionCache (MessageKey displayName,
                          MessageKey objectDescription,
                          MessageKey contactInfo,
                          MessageKey implVendor,
                          MessageKey implVersion,
                          MessageKey objectStatus,
                          MessageKey objectLocation,
                          long lastStatusChange, String systemName)
        throws Exception {
        // The base constructor loads any stored display name, description and contact info for
        // systemName before the fields below are set.
        super(displayName, objectDescription, contactInfo, implVendor, implVersion,
	      objectStatus, lastStatusChange, systemName);
        
	gSessionMgr = SessionManager.create();            

        gDescription = objectDescription.toString(); 
        gObjectLocation = objectLocation.toString(); 

        try {
	    // getHost reports the canonical name of this machine, not the uri passed to create.
	    gHost = InetAddress.getLocalHost().getCanonicalHostName();
        }        
        catch (UnknownHostException e) {
            // if the local host cannot be resolved, use the string "unknown" 
            gHost = "unknown";
            e.printStackTrace();            
        }

        // An unset property gives 5555; a non-numeric value throws NumberFormatException, which
        // create wraps in ISMException.
        gPort = Integer.parseInt(System.getProperty("watt.server.port", "5555"));
    }

    /**
     * Overrides the base getter so the status is recomputed on every call instead of using the
     * value captured in create.
     */
    public String getObjectStatus() throws ISMException {
	checkAccessPermission();
        return getSessionCacheStatus();
    }

    /**
     * Three outcomes: not cluster aware gives inactive, cluster aware with the session store
     * available gives operational, and cluster aware without it gives failed. It is static so
     * create can call it before any instance exists.
     */
    private static String getSessionCacheStatus() throws ISMException {		
	String status = Util.getStringFromBundle(ISMExceptionBundle.OBJECT_STATUS_INACTIVE);
        if (ClusterManager.isClusterAware()) { 
	    if (gSessionMgr.isSessionStoreAvailable())
	        status = Util.getStringFromBundle(ISMExceptionBundle.OBJECT_STATUS_OPERATIONAL);
		else 
		    status = Util.getStringFromBundle(ISMExceptionBundle.OBJECT_STATUS_FAILED); 
		 
        } 
	
        return status; 
    }

    public long getLastStatusChange() throws ISMException {
	checkAccessPermission();
        return gLastStatusChange;
    }
    
    /**
     * No process id is reported; null is returned once the permission check passes.
     */
    public LString getProcessId() throws ISMException { 
	checkAccessPermission();
        return null;
    }

    public LString getCommandLine() throws ISMException {
	checkAccessPermission();
        return null;
    }

    public String getVendor() throws ISMException {
	checkAccessPermission();
        return Util.getStringFromBundle(ISMExceptionBundle.PRODUCT_VENDOR);
    }

    public LString getProductSuiteName() throws ISMException {
	checkAccessPermission();
        return new LString(Util.getStringFromBundle(ISMExceptionBundle.PRODUCT_SUITE));
    }

    public LString getProductResourceName() throws ISMException {
	checkAccessPermission();
        return new LString(Util.getStringFromBundle(ISMExceptionBundle.REPOV2_PRODUCT_RESOURCE));
    }

    public String getPatchLevel() throws ISMException {
	checkAccessPermission();
        return null;
    }

    public String getVersion() throws ISMException {
	checkAccessPermission();
        return "2.0";
    }

    /**
     * The server id is the display name, which the base constructor may have replaced with a
     * stored value.
     */
    public LString getServerId() throws ISMException { 
	checkAccessPermission();
        return gDisplayName.getLString();
    } 

    public int getServerPort() throws ISMException { 
	checkAccessPermission();
        return gPort;
    } 

    /**
     * Lifecycle control is not offered here; each of these three calls returns false without a
     * permission check.
     */
    public boolean start() throws ISMException { 
        return false;
    } 

    public boolean stop() throws ISMException { 
        return false;
    } 

    public boolean restart() throws ISMException { 
        return false;
    } 

    /**
     * True exactly in the operational case of getSessionCacheStatus; no permission check is made.
     */
    public boolean getEnabled() { 
        boolean enabled = false;
        if (ClusterManager.isClusterAware() && gSessionMgr.isSessionStoreAvailable()) { 
	    enabled = true;
        } 
        return enabled; 
    } 

    /**
     * The enabled state is derived from the cluster, so the value passed in is ignored.
     */
    public void setEnabled(boolean newVal) { 
    }

    /**
     * Checks the same service as checkAccessPermission, but when refused it reports the service
     * name instead of the resource name.
     */
    public String getSystemName() throws ISMException {
	if(!Util.permitInvoke(svc_getClusterInfo)) {
	    throw new ResourceAccessException(svc_getClusterInfo.toString());
	}
	Util.auditLog(svc_getClusterInfo);
        return gSystemName;
    }

    public String getHost() throws ISMException {
	checkAccessPermission();
	// Together with the entry written by permitGet, each successful call logs the service twice.
	Util.auditLog(svc_getClusterInfo);
        return gHost;
    }

    /**
     * Reports this object as the primary server once the permission check passes.
     */
    public boolean isPrimaryServer() throws ISMException { 
	checkAccessPermission();
        return true;
    } 
    
    /**
     * Shared gate for the getters; a refusal throws with the system name as the resource name.
     */
    private void checkAccessPermission() throws ResourceAccessException {
	if (!permitGet()) {
	    throw new ResourceAccessException(getResourceName());
	}
    }
    
    /**
     * Permission check and audit in one step; only an allowed call is logged.
     */
    boolean permitGet() {
	if(!Util.permitInvoke(svc_getClusterInfo)){
		return false;
	}
	Util.auditLog(svc_getClusterInfo);
	return true; 
    }
    
    /**
     * Returning true lets the inherited setDisplayName, setObjectDescription and setContactInfo
     * proceed without refusal.
     */
    boolean permitSet() {
	return true;
    }
    
    String getResourceName() { return gSystemName; }
    String getDescription() { return gDescription; }

    public void setObjectLocation(LString newVal) throws ISMException {
	// do nothing since we don't save the location attribute
    }

    /**
     * Returns the location text fixed at construction, with no permission check; setObjectLocation
     * never changes it.
     */
    public LString getObjectLocation() throws ISMException {
        return new LString(gObjectLocation);
    }
}
