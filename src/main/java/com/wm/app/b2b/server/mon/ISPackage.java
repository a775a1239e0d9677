/*
 * Represents one server package as a resource that can be started and stopped: start enables it
 * and stop disables it through PackageManager. Status is computed from PackageManager on each
 * getObjectStatus call rather than stored, so it also reflects enabling or disabling done
 * elsewhere. Reading needs permission to invoke the package-list service and changing needs
 * permission to invoke the settings service. Each granted check is audit-logged.
 */
package com.wm.app.b2b.server.mon;

import com.wm.app.b2b.server.Package;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;
import com.wm.lang.ns.NSName;

/**
 * A package of the server: its version and whether it is enabled; starting and stopping it
 * enables and disables it. Reading it takes the right to list the packages.
 */
public class ISPackage extends OMISystemResource
{
    /**
     * Read permission: callers who may list packages may read this one.
     */
    static final NSName svc_pkgList = NSName.create("wm.server.packages:packageList");
    /**
     * Change permission, shared with ISPort: the right to change server settings also covers
     * enabling and disabling packages.
     */
    static final NSName svc_setSettings = NSName.create("wm.server.admin:setSettings");

    ISPackage(String name, String version)
    {
        super(new MessageKey(name),
              new MessageKey(Util.getStringFromBundle(ISMExceptionBundle.IS_PACKAGE), ISMExceptionBundle.IS_PACKAGE),
              new MessageKey(Util.getStringFromBundle(ISMExceptionBundle.CONTACT_LOCATION),
                             ISMExceptionBundle.CONTACT_LOCATION),
              new MessageKey(Util.getStringFromBundle(ISMExceptionBundle.IMPL_VENDOR), ISMExceptionBundle.IMPL_VENDOR),
              new MessageKey(version),
              status(name),
              System.currentTimeMillis(),
              name);
    }

    public static ISPackage create(String name) throws ISMException
    {
        Package pkg = PackageManager.getPackage(name);
        if (pkg == null) {
            // create rejects an unknown name up front. status(name) can still return UNKNOWN if
            // the package is removed later.
            throw new InexistentPackageException(name);
        }
        return new ISPackage(name, pkg.getVersion());
    }

    /**
     * Maps a fresh package lookup to a status key: a missing package gives UNKNOWN, an enabled one
     * OPERATIONAL, a disabled one INACTIVE.
     */
    static MessageKey status(String name)
    {
        Package pkg = PackageManager.getPackage(name);
        if (pkg == null) {
            return new MessageKey("UNKNOWN", ISMExceptionBundle.OBJECT_STATUS_UNKNOWN);
        } else if (pkg.isEnabled()) {
            return new MessageKey("OPERATIONAL", ISMExceptionBundle.OBJECT_STATUS_OPERATIONAL);
        } else {
            return new MessageKey("INACTIVE", ISMExceptionBundle.OBJECT_STATUS_INACTIVE);
        }
    }

    public String getObjectStatus() throws ISMException
    {
        if (!permitGet()) {
            throw new ResourceAccessException(getResourceName());
        }
        // Returns the default value, such as "OPERATIONAL", rather than localized text, so callers
        // get a stable code.
        return status(gSystemName).getDefaultValue();
    }

    public boolean start() throws ISMException
    {
        if (!permitSet()) {
            throw new ResourceAccessException(getResourceName());
        }
        // The change time is stamped before the enable call, whether or not enabling succeeds.
        gLastStatusChange = System.currentTimeMillis();
        return PackageManager.enablePackage(gSystemName);
    }

    public boolean stop() throws ISMException
    {
        if (!permitSet()) {
            throw new ResourceAccessException(getResourceName());
        }
        gLastStatusChange = System.currentTimeMillis();
        return PackageManager.disablePackage(gSystemName);
    }

    public boolean restart() throws ISMException
    {
        // start runs only if stop returned true; a failed stop makes restart return false without
        // starting the package again.
        return stop() && start();
    }

    boolean permitGet()
    {
        if (!Util.permitInvoke(svc_pkgList)) {
            return false;
        }
        Util.auditLog(svc_pkgList);
        return true;
    }

    boolean permitSet()
    {
        if (!Util.permitInvoke(svc_setSettings)) {
            return false;
        }
        Util.auditLog(svc_setSettings);
        return true;
    }

    String getResourceName()
    {
        return gSystemName;
    }
}
