package com.wm.app.repov4.util;

import com.wm.app.repov4.RepositoryException;
import com.wm.app.repov4.RepositoryInvalidKeySyntax;
import com.wm.app.repov4.client.IRepoClientObject;
import com.wm.app.repov4.client.IRepoSession;
import com.wm.app.repov4.client.LocalRepoData;
import com.wm.app.repov4.client.LocalRepoDirectory;
import com.wm.app.repov4.client.LocalRepoQueue;
import com.wm.app.repov4.client.RemoteRepoData;
import com.wm.app.repov4.client.RemoteRepoDirectory;
import com.wm.app.repov4.client.RemoteRepoQueue;
import com.wm.app.repov4.client.RemoteRepoServer;
import com.wm.app.repov4.client.RemoteRepoSession;
import com.wm.app.repov4.server.IRemoteRepoServerData;
import com.wm.app.repov4.server.IRemoteRepoServerDirectory;
import com.wm.app.repov4.server.IRemoteRepoServerQueue;
import com.wm.app.repov4.server.IRemoteRepoServerValueReference;
import com.wm.app.repov4.server.IRepoServerData;
import com.wm.app.repov4.server.IRepoServerDirectory;
import com.wm.app.repov4.server.IRepoServerObject;
import com.wm.app.repov4.server.IRepoServerQueue;
import com.wm.app.repov4.server.RemoteRepoServerDataImpl;
import com.wm.app.repov4.server.RemoteRepoServerDirectoryImpl;
import com.wm.app.repov4.server.RemoteRepoServerQueueImpl;

import java.util.StringTokenizer;

/**
 * The checks of the values and keys clients give a repository, and the exchange of repository
 * objects between the server side, the network and the client side.
 */
public final class RepoUtil
{
    private static final String EXCP001 = "BAR.0012.0100";
    private static final String EXCP002 = "BAR.0012.0101";
    private static final String EXCP003 = "BAR.0012.0102";
    private static final String EXCP004 = "BAR.0012.0103";
    private static final String EXCP005 = "BAR.0012.0104";
    private static final String EXCP006 = "BAR.0012.0105";

    /**
     * Keys that start so are the repository's own attribute entries.
     */
    private static final String RESERVED = "$$$";

    private RepoUtil()
    {
    }

    /**
     * A logon URL is empty (the default server), "local", or "host:port".
     */
    public static void validateUrl(String url) throws RepositoryException
    {
        if (url == null)
            throw new RepositoryException(EXCP001, new String[] { "null" }, "Invalid repository URL \"{2}\"");
        // Surrounding spaces are ignored. A blank URL or "local" passes with no further check.
        String u = url.trim();
        if (u.length() == 0 || u.equals("local"))
            return;
        // StringTokenizer drops empty tokens. So "host::80" gives two tokens, while ":80" gives
        // one and fails. "a:b:80" gives three and fails.
        StringTokenizer st = new StringTokenizer(u, ":");
        boolean ok = st.countTokens() == 2;
        if (ok)
        {
            st.nextToken();
            try
            {
                // The port must parse as a positive int and has no upper bound here. "host:70000"
                // passes; "host:0" and "host:x" fail. The host part is not checked.
                ok = Integer.parseInt(st.nextToken().trim()) > 0;
            }
            catch (NumberFormatException e)
            {
                ok = false;
            }
        }
        if (!ok)
            throw new RepositoryException(EXCP001, new String[] { url }, "Invalid repository URL \"{2}\"");
    }

    /**
     * A key of a directory: not empty, and not one of the repository's own attribute keys.
     */
    public static void validateRepoKey(String key) throws RepositoryException
    {
        // String.valueOf puts the text "null" into the message for a null key.
        if (key == null || key.trim().length() == 0)
            throw new RepositoryInvalidKeySyntax(EXCP002, new String[] { String.valueOf(key) },
                    "Invalid repository key \"{2}\"");
        // The prefix is refused at the start of the key and after any "/". "a/$$$x" fails, but
        // "a$$$x" passes.
        if (key.startsWith(RESERVED) || key.indexOf("/" + RESERVED) >= 0)
            throw new RepositoryInvalidKeySyntax(EXCP003, new String[] { key }, "Reserved repository key \"{2}\"");
    }

    /**
     * A key within a data entry: any key but the attribute keys that mark repository objects.
     */
    public static void validateCursorKey(String key) throws RepositoryException
    {
        // Only these four exact keys are refused. Other "$$$" keys are allowed inside a data
        // entry, unlike in validateRepoKey.
        if ("$$$REPO_Directory_Attributes".equals(key) || "$$$REPO_IData_Attributes".equals(key)
                || "$$$REPO_Queue_Attributes".equals(key) || "$$$REPO_Version_Attributes".equals(key))
            throw new RepositoryInvalidKeySyntax(EXCP003, new String[] { key }, "Reserved repository key \"{2}\"");
    }

    /**
     * An event action: ADD (1), DELETE (2), CHANGE (4) or their sum.
     */
    public static void validateAction(int action) throws RepositoryException
    {
        // 1 to 7 is every non-empty sum of 1, 2 and 4. 0 (no action) and 8 or more are refused.
        if (action < 1 || action > 7)
            throw new RepositoryException(EXCP004, new String[] { Integer.toString(action) },
                    "Invalid repository event action {2}");
    }

    /**
     * A version number counts from 1.
     */
    public static void validateVersion(int version) throws RepositoryException
    {
        if (version < 1)
            throw new RepositoryException(EXCP005, new String[] { Integer.toString(version) },
                    "Invalid version {2}");
    }

    /**
     * A relative version counts back from the current one: 0 or less.
     */
    public static void validateRelativeVersion(int version) throws RepositoryException
    {
        // Shares its message id with validateVersion. -2 means two back; 1 is refused.
        if (version > 0)
            throw new RepositoryException(EXCP005, new String[] { Integer.toString(version) },
                    "Invalid version {2}");
    }

    /**
     * The value to store for the one a client gives: a repository object of the client stands for
     * its object on the server, which is stored (as a link to it) instead.
     */
    public static Object validateObject(Object value) throws RepositoryException
    {
        if (value instanceof IRepoClientObject)
        {
            Object o = ((IRepoClientObject) value).getObject();
            // A client object whose server object is gone is refused rather than stored as null.
            if (o == null)
                throw new RepositoryException(EXCP006, null, "Repository object has been destroyed");
            return o;
        }
        return value;
    }

    /**
     * On the server: a repository object, or a value reference, that came over the network stands
     * for the server object or the value it wraps.
     */
    public static Object checkRemoteObj(Object value) throws RepositoryException
    {
        if (value instanceof IRemoteRepoServerValueReference)
            return ((IRemoteRepoServerValueReference) value).getObject();
        if (value instanceof IRepoServerObject)
            return ((IRepoServerObject) value).getObject();
        if (value instanceof RemoteRepoServerDataImpl)
            return ((RemoteRepoServerDataImpl) value).getObject();
        // Anything else, including null, is stored as it came.
        return value;
    }

    /**
     * On the server: a repository object to be returned over the network is wrapped in its remote
     * object, so that it goes as a reference.
     */
    public static Object checkRemoteReturnObject(Object value)
    {
        if (value instanceof IRepoServerDirectory)
            return new RemoteRepoServerDirectoryImpl((IRepoServerDirectory) value);
        if (value instanceof IRepoServerData)
            return new RemoteRepoServerDataImpl((IRepoServerData) value);
        if (value instanceof IRepoServerQueue)
            return new RemoteRepoServerQueueImpl((IRepoServerQueue) value);
        // A String[] goes back unchanged. Any other object array is copied, and its elements are
        // converted recursively, nested arrays included; the given array is not changed.
        if (value instanceof Object[] && !(value instanceof String[]))
        {
            Object[] a = (Object[]) value;
            Object[] r = new Object[a.length];
            for (int i = 0; i < a.length; i++)
                r[i] = checkRemoteReturnObject(a[i]);
            return r;
        }
        return value;
    }

    /**
     * On the client: a repository object a server returned becomes the client object for it, of
     * the session (and, over the network, of the server) it came through.
     */
    public static Object checkReturnObject(Object value, RemoteRepoServer server, IRepoSession session)
            throws RepositoryException
    {
        // The session is cast to RemoteRepoSession only for remote objects. A remote object with a
        // session of another type throws ClassCastException.
        if (value instanceof IRepoServerDirectory)
            return new LocalRepoDirectory((IRepoServerDirectory) value, session);
        if (value instanceof IRepoServerData)
            return new LocalRepoData((IRepoServerData) value, session);
        if (value instanceof IRepoServerQueue)
            return new LocalRepoQueue((IRepoServerQueue) value, session);
        if (value instanceof IRemoteRepoServerDirectory)
            return new RemoteRepoDirectory((IRemoteRepoServerDirectory) value, server, (RemoteRepoSession) session);
        if (value instanceof IRemoteRepoServerData)
            return new RemoteRepoData((IRemoteRepoServerData) value, server, (RemoteRepoSession) session);
        if (value instanceof IRemoteRepoServerQueue)
            return new RemoteRepoQueue((IRemoteRepoServerQueue) value, server, (RemoteRepoSession) session);
        // Only arrays whose runtime element type is exactly Object are converted, recursively.
        // Typed arrays pass unchanged, their elements unconverted.
        if (value instanceof Object[] && !(value instanceof String[]) && value.getClass().getComponentType() == Object.class)
        {
            Object[] a = (Object[]) value;
            Object[] r = new Object[a.length];
            for (int i = 0; i < a.length; i++)
                r[i] = checkReturnObject(a[i], server, session);
            return r;
        }
        return value;
    }
}
