package com.wm.app.b2b.server.ns;

import com.wm.data.IData;

/**
 * Keeps the locks users and the system hold on namespace nodes, by node name. A lock's details
 * are a record of "OWNER", "HOST" and "LOCK_TIME".
 */
public interface LockManagerIf
{
    /**
     * lockTarget is the node name; the agent's name and id say who holds the lock.
     */
    public boolean lock(String lockTarget, String agentName, String agentId);

    /** Locks for the user of the current invoke. */
    public boolean lock(String lockTarget);

    public IData getLockDetails(String lockTarget);

    public IData getAllLockDetails();

    public boolean isLocked(String lockTarget);

    public boolean unLock(String lockTarget);

    public boolean unLock(String lockTarget, String currentAgentName, boolean isAdminUser);

    /**
     * The system's own unlock; forceunlock is passed on to the lock manager.
     */
    public boolean systemUnLock(String lockTarget, boolean forceunlock);
}
