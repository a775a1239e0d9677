/*
 * Stand-in for the maker's shared-components distributed locking library: one lock held by a holder
 * on a target, shared (with a count of how often its holder took it) or exclusive. Written for this
 * project.
 */
package com.talrero.sc.distributedlocking;

import java.util.Date;

public class Lock
{
    private final String lockId;
    private final String targetId;
    private final String holder;
    private LockType type;
    private int shareCount;
    private Date lockTime;

    Lock(String lockId, LockType type, String targetId, String holder)
    {
        this.lockId = lockId;
        this.type = type;
        this.targetId = targetId;
        this.holder = holder;
        this.shareCount = 1;
        this.lockTime = new Date();
    }

    public String getLockId()
    {
        return lockId;
    }

    public String getTargetId()
    {
        return targetId;
    }

    public String getLockHolder()
    {
        return holder;
    }

    public LockType getType()
    {
        return type;
    }

    public int getShareCount()
    {
        return shareCount;
    }

    public Date getLockTime()
    {
        return lockTime;
    }

    void setType(LockType type)
    {
        this.type = type;
        this.lockTime = new Date();
    }

    public String toString()
    {
        return lockId + " " + type + " " + targetId + " (" + holder + ")";
    }
}
