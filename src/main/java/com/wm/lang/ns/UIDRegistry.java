package com.wm.lang.ns;

import com.wm.util.QName;

import java.util.Hashtable;

/**
 * Maps the universal names (qualified names) of nodes to the nodes' names.
 */
public class UIDRegistry
{
    private static final Hashtable<QName, NSName> uids = new Hashtable<QName, NSName>();

    /**
     * Registers the universal name for the node; true when done or when there is nothing to
     * register. A name another node already holds is an error.
     */
    public static boolean register(QName uid, NSName name) throws NSException
    {
        // A null name or node is ignored, yet still reports true.
        if (uid == null || name == null)
            return true;
        synchronized (uids)
        {
            NSName other = uids.get(uid);
            // Registering the same pair again is allowed. A different name throws and keeps the
            // old mapping.
            if (other != null && !other.equals(name))
                throw new NSException("Universal name " + uid + " is already used by " + other);
            uids.put(uid, name);
        }
        return true;
    }

    public static NSName find(QName uid)
    {
        return uid == null ? null : uids.get(uid);
    }

    public static NSName resolve(QName uid)
    {
        return find(uid);
    }

    public static boolean unregister(QName uid)
    {
        // True only when a mapping was actually removed.
        return uid != null && uids.remove(uid) != null;
    }
}
