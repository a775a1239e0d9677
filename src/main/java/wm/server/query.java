/*
 * Each service here reads one part of the server's state and writes it into the caller's pipeline.
 * No service reads an input or depends on another, and the class keeps no state of its own, so
 * they may be called in any order. Values are mostly put as strings: booleans through
 * String.valueOf, and numbers and times as decimal text. getStats, getServiceStats and
 * getRepoSettings put their keys straight into the pipeline, while getSettings and getSessionList
 * wrap theirs under a single key.
 */
package wm.server;

import com.wm.app.b2b.server.Build;
import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.ServerListenerIf;
import com.wm.app.b2b.server.ServiceException;
import com.wm.app.b2b.server.Session;
import com.wm.app.b2b.server.SessionManager;
import com.wm.app.b2b.server.User;
import com.wm.app.b2b.server.cluster.ClusterManager;
import com.wm.app.b2b.server.lic.KeyInfo;
import com.wm.app.b2b.server.stats.Statistics;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Config;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Date;
import java.util.Enumeration;
import java.util.List;
import java.util.Properties;

import javax.crypto.Cipher;

/**
 * The services of the folder wm.server.query: what the server is, how it is set up and how it is
 * doing.
 */
public final class query
{
    /** The server's statistics now (memory, threads, sessions, requests, errors). */
    public static final void getStats(IData pipeline) throws ServiceException
    {
        // The statistics record is merged into the pipeline itself, so its keys appear at the top
        // level rather than under one named entry.
        IDataUtil.merge(Statistics.getStatValues(), pipeline);
    }

    /** The service statistics: SvcStats, one record per service run (name, sRunning, sAccessTotal, ...). */
    public static final void getServiceStats(IData pipeline) throws ServiceException
    {
        IDataUtil.merge(Statistics.getSvcStatValues(false), pipeline);
    }

    /**
     * The server's version and build, its host and primary port, whether strong (over 128 bit)
     * cryptography is allowed (ssl), and the operating system and Java it runs on.
     */
    public static final void getSystemAttributes(IData pipeline) throws ServiceException
    {
        IDataCursor c = pipeline.getCursor();
        IDataUtil.put(c, "version", Build.getVersion());
        IDataUtil.put(c, "build", Build.getBuild());
        boolean strong;
        try {
            // Under the limited JCE policy AES tops out at 128, which gives "false". A policy
            // allowing 256 bits or more, or unlimited keys (Integer.MAX_VALUE), gives "true".
            strong = Cipher.getMaxAllowedKeyLength("AES") > 128;
        } catch (Exception e) {
            // If the AES lookup throws, strong cryptography is reported as not allowed rather than
            // failing the service.
            strong = false;
        }
        IDataUtil.put(c, "ssl", String.valueOf(strong));
        try {
            IDataUtil.put(c, "host", InetAddress.getLocalHost().getHostName());
        } catch (Exception e) {
            // If the local host name cannot be resolved, "localhost" is used, so host is always
            // present.
            IDataUtil.put(c, "host", "localhost");
        }
        ServerListenerIf primary = ListenerAdmin.getPrimaryListener();
        // Without a primary listener, the port comes from the watt.server.port setting read
        // through Config, so the service still answers.
        IDataUtil.put(c, "port", primary == null ? Config.getProperty("5555", "watt.server.port")
                                                 : Integer.toString(primary.getPort()));
        // Each system property is put under its own name, and one the JVM lacks is put as null.
        String[] props = { "os.name", "os.version", "os.arch", "java.version", "java.vendor", "java.home", "user.dir" };
        for (int i = 0; i < props.length; i++) {
            IDataUtil.put(c, props[i], System.getProperty(props[i]));
        }
        c.destroy();
    }

    /** The server's settings (its watt. properties), under settings. */
    public static final void getSettings(IData pipeline) throws ServiceException
    {
        IData settings = IDataFactory.create();
        IDataCursor sc = settings.getCursor();
        Properties props = Config.getProperties();
        // propertyNames also walks any default Properties, so defaults appear too, in hash order
        // rather than sorted.
        for (Enumeration e = props.propertyNames(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            if (key.startsWith("watt.")) {
                // insertAfter appends each key to the new record, and only keys starting with
                // "watt." are copied.
                sc.insertAfter(key, props.getProperty(key));
            }
        }
        sc.destroy();
        IDataCursor c = pipeline.getCursor();
        IDataUtil.put(c, "settings", settings);
        c.destroy();
    }

    /** The sessions: ssnid, user, name, start and last (milliseconds) and calls of each. */
    public static final void getSessionList(IData pipeline) throws ServiceException
    {
        List<IData> list = new ArrayList<IData>();
        try {
            SessionManager sm = SessionManager.create();
            for (Enumeration<String> e = sm.getSessionIDs(); e.hasMoreElements();) {
                Session s = sm.getSession(e.nextElement());
                // A null session is skipped, so the calls below never run on a missing session.
                if (s == null) {
                    continue;
                }
                User u = s.getUser();
                Date start = s.getStart();
                IData d = IDataFactory.create();
                IDataCursor dc = d.getCursor();
                dc.insertAfter("ssnid", s.getSessionID());
                dc.insertAfter("user", u == null ? null : u.getName());
                dc.insertAfter("name", s.getName());
                // start is the epoch milliseconds as text, for example "1700000000000", or null
                // when the session has no start date.
                dc.insertAfter("start", start == null ? null : Long.toString(start.getTime()));
                dc.insertAfter("last", Long.toString(s.getLast()));
                dc.insertAfter("calls", Integer.toString(s.getCalls()));
                dc.destroy();
                list.add(d);
            }
        } catch (Exception e) {
            // Any failure while walking the sessions aborts the whole service, so a partial list
            // is never put in the pipeline.
            throw new ServiceException(e);
        }
        IDataCursor c = pipeline.getCursor();
        IDataUtil.put(c, "sessions", list.toArray(new IData[list.size()]));
        c.destroy();
    }

    /** The licence key: custID, licenses (sessions), expires, valid and expired. */
    public static final void getKeyInfo(IData pipeline) throws ServiceException
    {
        IDataCursor c = pipeline.getCursor();
        IDataUtil.put(c, "custID", Integer.toString(KeyInfo.getCustID()));
        IDataUtil.put(c, "licenses", Integer.toString(KeyInfo.getLicenses()));
        Date expires = KeyInfo.getExpires();
        // Date.toString gives the JVM's default-zone text, and a key without an expiry date yields
        // null.
        IDataUtil.put(c, "expires", expires == null ? null : expires.toString());
        IDataUtil.put(c, "valid", String.valueOf(KeyInfo.isKeyValid()));
        IDataUtil.put(c, "expired", String.valueOf(KeyInfo.isExpired()));
        c.destroy();
    }

    /** Whether the server is in a cluster: aware, enabled, the cluster's name, this node and the hosts. */
    public static final void getClusterSettings(IData pipeline) throws ServiceException
    {
        IDataCursor c = pipeline.getCursor();
        IDataUtil.put(c, "aware", String.valueOf(ClusterManager.isClusterAware()));
        IDataUtil.put(c, "enabled", ClusterManager.getClusterEnabled());
        IDataUtil.put(c, "name", ClusterManager.getName());
        IDataUtil.put(c, "node", ClusterManager.getNodeName());
        IDataUtil.put(c, "hosts", ClusterManager.getClusterHostNames());
        c.destroy();
    }

    /** The settings of the repository the server keeps its data in (config/repository4.cnf). */
    public static final void getRepoSettings(IData pipeline) throws ServiceException
    {
        Properties props = new Properties();
        try {
            // The file is located through the server's config resources, and a missing or
            // unreadable file surfaces as a ServiceException.
            InputStream in = new FileInputStream(Server.getResources().getConfigFile("repository4.cnf"));
            try {
                props.load(in);
            } finally {
                in.close();
            }
        } catch (IOException e) {
            throw new ServiceException(e);
        }
        IDataCursor c = pipeline.getCursor();
        for (Enumeration e = props.propertyNames(); e.hasMoreElements();) {
            String key = (String) e.nextElement();
            // Every repository property becomes its own top-level pipeline key, so a key that
            // already exists in the pipeline is replaced.
            IDataUtil.put(c, key, props.getProperty(key));
        }
        c.destroy();
    }
}
