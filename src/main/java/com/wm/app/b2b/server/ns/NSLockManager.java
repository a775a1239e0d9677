package com.wm.app.b2b.server.ns;

import com.wm.util.LocalizedException;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.User;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.JournalLogger;

/**
 * The namespace's locks, handed to the lock manager the server is set for:
 * watt.server.ns.lockingMode "full" keeps every lock in the repository, "system" keeps the
 * system's locks only, and "none" (the default) keeps none.
 */
public class NSLockManager
{
    public static final String SYSTEM_USER = "WM_NS_SYSTEM_USER";
    public static final String LOCKING_MODE = "watt.server.ns.lockingMode";

    /** Lock states getLockStatus gives. */
    public static final int UNLOCKED = 0;
    public static final int LOCKED_BY_OTHER = 1;
    public static final int SYSTEM_LOCKED = 2;
    public static final int LOCKED_BY_CURRENT_USER = 3;

    /**
     * Built on the first getManager call and kept after; setManager replaces it, and setting null
     * makes the next call build one again from the property.
     */
    private static LockManagerIf manager;

    public static synchronized LockManagerIf getManager()
    {
        if (manager == null)
        {
            // Read only while no manager is set; any value other than full or system, in any case,
            // gives the dummy manager.
            String mode = System.getProperty(LOCKING_MODE, "none");
            try
            {
                if ("full".equalsIgnoreCase(mode))
                    manager = new RepoLockManager();
                else if ("system".equalsIgnoreCase(mode))
                    manager = new SystemLockManager();
            }
            catch (Exception e)
            {
                // A manager that fails to build is logged, not thrown; the dummy below takes its
                // place, so getManager never returns null.
                JournalLogger.logError(44, 28, e.toString());
            }
            if (manager == null)
                manager = new DummyLockManager();
        }
        return manager;
    }

    public static synchronized void setManager(LockManagerIf m)
    {
        manager = m;
    }

    public static boolean lock(String name, String user, String host)
    {
        return getManager().lock(name, user, host);
    }

    /** Locks the node for the user of the current invoke. */
    public static boolean lockNode(String name) throws LocalizedException
    {
        return getManager().lock(name);
    }

    public static IData getLockDetails(String name)
    {
        return getManager().getLockDetails(name);
    }

    public static IData getAllLockDetails()
    {
        return getManager().getAllLockDetails();
    }

    public static boolean isLocked(String name)
    {
        return getManager().isLocked(name);
    }

    public static boolean unLock(String name)
    {
        return getManager().unLock(name);
    }

    public static boolean unLock(String name, String user, boolean isAdminUser)
    {
        return getManager().unLock(name, user, isAdminUser);
    }

    public static boolean systemUnLock(String name, boolean force)
    {
        return getManager().systemUnLock(name, force);
    }

    /**
     * The state a lock's details tell: unlocked, locked by the system, by the current user, or by
     * another user.
     */
    public static int getLockStatus(IData lockInfo)
    {
        if (lockInfo == null)
            return UNLOCKED;
        IDataCursor c = lockInfo.getCursor();
        String owner = IDataUtil.getString(c, "OWNER");
        c.destroy();
        if (owner == null)
            return UNLOCKED;
        // The system user is checked before the current user, so a lock under SYSTEM_USER reads as
        // system locked even for a user of that name.
        if (SYSTEM_USER.equals(owner))
            return SYSTEM_LOCKED;
        // Outside an invoke there may be no current user; then every owner but the system counts
        // as another user.
        User u = InvokeState.getCurrentUser();
        if (u != null && owner.equals(u.getName()))
            return LOCKED_BY_CURRENT_USER;
        return LOCKED_BY_OTHER;
    }
}
