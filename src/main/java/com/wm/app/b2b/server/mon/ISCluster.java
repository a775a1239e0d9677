/*
 * Presents the server's cluster membership as a managed object. Its name, description, contact,
 * vendor and version are fixed at construction from the resource bundle and the build. create
 * returns an instance only when ClusterManager reports the server as cluster aware. Each read of
 * the node identity or member list first passes permitGet, which checks that the caller may invoke
 * the cluster-settings query service and writes an audit entry. permitSet always refuses, so
 * nothing about the cluster can be changed through this object.
 */
package com.wm.app.b2b.server.mon;

import com.wm.app.b2b.server.cluster.ClusterManager;
import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;
import com.wm.lang.ns.NSName;

/**
 * The cluster the server belongs to: its name, this server's node in it and the other members.
 */
public class ISCluster extends OMIManagedObject
{
    /**
     * The service whose invoke permission guards every read; it is also the name written to the
     * audit log.
     */
    static final NSName svc_getClusterInfo = NSName.create("wm.server.query:getClusterSettings");

    ISCluster(String name)
    {
        // Status is sampled once, at construction: OPERATIONAL if the server is clustered at that
        // moment, else INACTIVE. The construction time is passed as the last status change.
        super(new MessageKey(name),
              new MessageKey(Util.getStringFromBundle(ISMExceptionBundle.IS_CLUSTER), ISMExceptionBundle.IS_CLUSTER),
              new MessageKey(Util.getStringFromBundle(ISMExceptionBundle.CONTACT_LOCATION),
                             ISMExceptionBundle.CONTACT_LOCATION),
              new MessageKey(Util.getStringFromBundle(ISMExceptionBundle.IMPL_VENDOR), ISMExceptionBundle.IMPL_VENDOR),
              new MessageKey(com.wm.app.b2b.server.Build.getVersion()),
              ClusterManager.isCurrentlyClustered()
                  ? new MessageKey("OPERATIONAL", ISMExceptionBundle.OBJECT_STATUS_OPERATIONAL)
                  : new MessageKey("INACTIVE", ISMExceptionBundle.OBJECT_STATUS_INACTIVE),
              System.currentTimeMillis(),
              name);
    }

    /** The cluster, or null when the server is not in one. */
    public static ISCluster create() throws ISMException
    {
        // Cluster awareness, not current membership, decides whether an object exists: an aware
        // server that is not clustered right now still gets one, with status INACTIVE.
        if (!ClusterManager.isClusterAware()) {
            return null;
        }
        return new ISCluster(ClusterManager.getName());
    }

    /** This server's name in the cluster (host:port). */
    public String getNodeIdentity() throws ISMException
    {
        if (!permitGet()) {
            throw new ResourceAccessException(getResourceName());
        }
        return ClusterManager.getNodeName();
    }

    /** The hosts of the cluster. */
    public String[] getMembers() throws ISMException
    {
        if (!permitGet()) {
            throw new ResourceAccessException(getResourceName());
        }
        return ClusterManager.getClusterHostNames();
    }

    /**
     * The permission check runs before the audit entry, so refused reads are not logged.
     */
    boolean permitGet()
    {
        if (!Util.permitInvoke(svc_getClusterInfo)) {
            return false;
        }
        Util.auditLog(svc_getClusterInfo);
        return true;
    }

    boolean permitSet()
    {
        return false;
    }

    /**
     * Names the resource in the access-denied messages thrown by the getters.
     */
    String getResourceName()
    {
        return gSystemName;
    }
}
