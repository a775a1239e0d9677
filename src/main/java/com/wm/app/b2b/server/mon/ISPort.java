/*
 * Represents one server listener, identified by its listener key, as a resource that can be
 * started and stopped. getPort looks up the listener and picks a subclass by protocol. The
 * constructor copies the package, protocol, port number and settings as they are at that moment,
 * while status is read live from ListenerAdmin on each call. start and stop fetch the listener
 * again by key and call startListening or stopListening. Reads need permission for the settings
 * query service and changes need it for the settings admin service; each grant is audit-logged.
 */
package com.wm.app.b2b.server.mon;

import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.app.b2b.server.mon.resources.ISMExceptionBundle;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.util.Values;

import java.util.Hashtable;

/**
 * A port (listener) of the server: its key, package, protocol and number, whether it is enabled
 * and listening. Reading it takes the right to read the server's settings, starting and stopping
 * it the right to change them.
 */
public class ISPort extends OMISystemResource
{
    /**
     * Read permission; it also guards the static getListenerProps.
     */
    static final NSName svc_getSettings = NSName.create("wm.server.query:getSettings");
    static final NSName svc_setSettings = NSName.create("wm.server.admin:setSettings");

    /**
     * These four fields are copied at construction and never refreshed, so they can go stale if
     * the listener is later reconfigured.
     */
    String gPackage;
    String gProtocol;
    int gPortNumber;
    IData gProps;

    /**
     * descriptionKey selects the bundle text that describes the kind of port, which lets each
     * subclass supply its own description.
     */
    ISPort(String key, String pkg, String protocol, int port, IData props, String descriptionKey, String version)
    {
        super(new MessageKey(key),
              new MessageKey(Util.getStringFromBundle(descriptionKey), descriptionKey),
              new MessageKey(Util.getStringFromBundle(ISMExceptionBundle.CONTACT_LOCATION),
                             ISMExceptionBundle.CONTACT_LOCATION),
              new MessageKey(Util.getStringFromBundle(ISMExceptionBundle.IMPL_VENDOR), ISMExceptionBundle.IMPL_VENDOR),
              new MessageKey(version),
              status(key),
              System.currentTimeMillis(),
              key);
        gPackage = pkg;
        gProtocol = protocol;
        gPortNumber = port;
        gProps = props;
    }

    /**
     * Unwraps the listener's settings to IData, passing null when the listener has none.
     */
    ISPort(ServerListenerIf sli, String descriptionKey, String version)
    {
        this(sli.getKey(), sli.getPackage(), sli.getProtocol(), sli.getPort(),
             sli.getProperties() == null ? null : sli.getProperties().getIData(), descriptionKey, version);
    }

    /**
     * Status reflects whether the listener is actually listening: a missing listener gives
     * UNKNOWN, a listening one OPERATIONAL, and any other INACTIVE.
     */
    static MessageKey status(String key)
    {
        ServerListenerIf sli = ListenerAdmin.getListener(key);
        if (sli == null) {
            return new MessageKey("UNKNOWN", ISMExceptionBundle.OBJECT_STATUS_UNKNOWN);
        } else if (sli.isListening()) {
            return new MessageKey("OPERATIONAL", ISMExceptionBundle.OBJECT_STATUS_OPERATIONAL);
        } else {
            return new MessageKey("INACTIVE", ISMExceptionBundle.OBJECT_STATUS_INACTIVE);
        }
    }

    /**
     * The listeners of the protocol (ignoring case; "SOCK" is the socket protocol), each key to
     * the package it belongs to.
     */
    public static Hashtable getListenerList(String protocol)
    {
        // Never null: an empty table comes back when ListenerAdmin returns no listeners or none
        // match the protocol.
        Hashtable list = new Hashtable();
        ServerListenerIf[] sli = ListenerAdmin.listListeners();
        if (sli != null) {
            for (int i = 0; i < sli.length; i++) {
                if (protocol.equalsIgnoreCase(sli[i].getProtocol())) {
                    list.put(sli[i].getKey(), sli[i].getPackage());
                }
            }
        }
        return list;
    }

    /**
     * The settings of the listener, or null when the package has no such listener or the caller
     * may not read the server's settings.
     */
    public static IData getListenerProps(String key, String pkg)
    {
        // Unlike the instance getters, a refused caller gets null here instead of an exception, so
        // null can mean either refused or absent.
        if (!Util.permitInvoke(svc_getSettings)) {
            return null;
        }
        Util.auditLog(svc_getSettings);
        ServerListenerIf sli = ListenerAdmin.getListener(key);
        // A null pkg skips the package check; otherwise the listener must belong to that package.
        if (sli == null || (pkg != null && !pkg.equals(sli.getPackage()))) {
            return null;
        }
        Values props = sli.getProperties();
        return props == null ? null : props.getIData();
    }

    /** The port of the listener with this key, or null when there is none. */
    public static ISPort getPort(String key) throws ISMException
    {
        ServerListenerIf sli = ListenerAdmin.getListener(key);
        if (sli == null) {
            return null;
        }
        String version = com.wm.app.b2b.server.Build.getVersion();
        String protocol = sli.getProtocol();
        // Protocol matching ignores case. The HTTPS and HTTP subclasses receive the listener
        // itself, while the others receive its key, package and settings. Any other protocol,
        // "SOCK" for example, falls through to SocketPort.
        if ("HTTPS".equalsIgnoreCase(protocol)) {
            return HTTPSPort.create(sli, version);
        } else if ("HTTP".equalsIgnoreCase(protocol)) {
            return HTTPPort.create(sli, version);
        }
        // The settings are unwrapped here only for the FTP, Email and socket paths.
        IData props = sli.getProperties() == null ? null : sli.getProperties().getIData();
        if ("FTP".equalsIgnoreCase(protocol)) {
            return FTPPort.create(key, sli.getPackage(), props, version);
        } else if ("Email".equalsIgnoreCase(protocol)) {
            return EMailPort.create(key, sli.getPackage(), props, version);
        }
        return SocketPort.create(key, sli.getPackage(), props, version);
    }

    public int getListenerPort()
    {
        return gPortNumber;
    }

    public String getProtocol()
    {
        return gProtocol;
    }

    public String getPackage()
    {
        return gPackage;
    }

    /** A setting of the listener, as its settings were when this port was read. */
    public Object getProperty(String name) throws ISMException
    {
        if (!permitGet()) {
            throw new ResourceAccessException(getResourceName());
        }
        // Reads from the snapshot taken at construction, so later edits to the listener are not
        // seen; returns null when there were no settings.
        return gProps == null ? null : com.wm.data.IDataUtil.get(gProps.getCursor(), name);
    }

    public String getObjectStatus() throws ISMException
    {
        if (!permitGet()) {
            throw new ResourceAccessException(getResourceName());
        }
        return status(gSystemName).getDefaultValue();
    }

    /**
     * Looks the listener up again by key, so start and stop act on the current registration. A
     * removed listener raises InexistentResourceException carrying the port key.
     */
    ServerListenerIf listener() throws ISMException
    {
        ServerListenerIf sli = ListenerAdmin.getListener(gSystemName);
        if (sli == null) {
            throw new InexistentResourceException(ISMExceptionBundle.INEXISTENT_PORT, gSystemName);
        }
        return sli;
    }

    public boolean start() throws ISMException
    {
        if (!permitSet()) {
            throw new ResourceAccessException(getResourceName());
        }
        // An ISMException from listener() is rethrown so a missing port is reported as such. Any
        // other failure of startListening yields false and leaves the change time unstamped,
        // unlike ISPackage, which stamps before it acts.
        try {
            listener().startListening();
            gLastStatusChange = System.currentTimeMillis();
            return true;
        } catch (ISMException e) {
            throw e;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean stop() throws ISMException
    {
        if (!permitSet()) {
            throw new ResourceAccessException(getResourceName());
        }
        // Mirrors start: the time is stamped only after stopListening returns normally.
        try {
            listener().stopListening();
            gLastStatusChange = System.currentTimeMillis();
            return true;
        } catch (ISMException e) {
            throw e;
        } catch (Exception e) {
            return false;
        }
    }

    public boolean restart() throws ISMException
    {
        // start is attempted only if stop returned true.
        return stop() && start();
    }

    boolean permitGet()
    {
        if (!Util.permitInvoke(svc_getSettings)) {
            return false;
        }
        Util.auditLog(svc_getSettings);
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
