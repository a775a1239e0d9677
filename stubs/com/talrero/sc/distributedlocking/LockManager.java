/*
 * Stand-in for the maker's shared-components distributed locking library: the lock manager. Written
 * for this project. The locks are kept in this process's memory (one server, no cluster), so the
 * data source in the settings is not used and no tables are needed. A holder may hold several
 * locks on one target; shared locks of different holders live side by side, an exclusive lock
 * excludes every other holder. A caller waits up to the given milliseconds for a busy target
 * (a negative wait waits as long as it takes) and gets null when the time runs out.
 */
package com.talrero.sc.distributedlocking;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import javax.naming.Context;

public class LockManager
{
    private static LockManager gDefault;

    private final LockManagerConfig config;
    private final Map<String, Lock> locks = new LinkedHashMap<String, Lock>();
    private long nextId = 1;

    public LockManager(LockManagerConfig config)
    {
        this.config = config == null ? new LockManagerConfig() : config;
    }

    public static synchronized void initDefaultInstance(LockManagerConfig config, Context jndiContext)
    {
        gDefault = new LockManager(config);
    }

    public static synchronized LockManager defaultInstance()
    {
        if (gDefault == null) {
            gDefault = new LockManager(new LockManagerConfig());
        }
        return gDefault;
    }

    /** The locks live in memory, so a data base needs no tables for them. */
    public static void initDerbyTables(Connection conn) throws SQLException
    {
    }

    public LockManagerConfig getConfig()
    {
        return config;
    }

    public synchronized Lock acquireLock(LockType type, String target, String holder, int wait)
    {
        long end = deadline(wait);
        while (!grantable(type, target, holder)) {
            if (!pause(end)) {
                return null;
            }
        }
        Lock lock = new Lock(String.valueOf(nextId++), type, target, holder);
        locks.put(lock.getLockId(), lock);
        return lock;
    }

    /** Makes a shared lock exclusive once no other holder holds the target. */
    public synchronized Lock promoteLock(Lock lock, int wait)
    {
        if (lock == null || !locks.containsKey(lock.getLockId())) {
            return null;
        }
        long end = deadline(wait);
        while (!grantable(LockType.EXCLUSIVE, lock.getTargetId(), lock.getLockHolder())) {
            if (!pause(end) || !locks.containsKey(lock.getLockId())) {
                return null;
            }
        }
        lock.setType(LockType.EXCLUSIVE);
        return lock;
    }

    public synchronized Lock lookupLock(String id)
    {
        return id == null ? null : locks.get(id);
    }

    public synchronized boolean releaseLock(Lock lock)
    {
        return lock != null && releaseLock(lock.getLockId());
    }

    public synchronized boolean releaseLock(String id)
    {
        boolean released = id != null && locks.remove(id) != null;
        if (released) {
            notifyAll();
        }
        return released;
    }

    public synchronized int releaseLocksByHolder(String holder)
    {
        return release(null, holder);
    }

    public synchronized int releaseLocksByHolder(String holder, String target)
    {
        return release(target, holder);
    }

    public synchronized Lock[] listLocks()
    {
        return list(null, null);
    }

    public synchronized Lock[] listLocksByHolder(String holder)
    {
        return list(null, holder);
    }

    public synchronized Lock[] listLocksForTarget(String target)
    {
        return list(target, null);
    }

    public synchronized Lock[] listLocksForTargetAndHolder(String target, String holder)
    {
        return list(target, holder);
    }

    /** Locks older than the configured age are taken back. */
    public synchronized int expireLocks()
    {
        long max = config.getMaxLockAge();
        if (max < 0) {
            return 0;
        }
        int n = 0;
        long now = System.currentTimeMillis();
        for (Iterator<Lock> i = locks.values().iterator(); i.hasNext();) {
            if (now - i.next().getLockTime().getTime() > max) {
                i.remove();
                n++;
            }
        }
        if (n > 0) {
            notifyAll();
        }
        return n;
    }

    private boolean grantable(LockType type, String target, String holder)
    {
        expireLocks();
        for (Lock l : locks.values()) {
            if (!l.getTargetId().equals(target) || l.getLockHolder().equals(holder)) {
                continue;
            }
            if (type == LockType.EXCLUSIVE || l.getType() == LockType.EXCLUSIVE) {
                return false;
            }
        }
        return true;
    }

    private static long deadline(int wait)
    {
        return wait < 0 ? Long.MAX_VALUE : System.currentTimeMillis() + wait;
    }

    /** Waits for a release or one poll interval; false once the deadline has passed. */
    private boolean pause(long end)
    {
        long left = end - System.currentTimeMillis();
        if (left <= 0) {
            return false;
        }
        try {
            wait(Math.min(left, config.getPollInterval()));
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
            return false;
        }
        return true;
    }

    private int release(String target, String holder)
    {
        int n = 0;
        for (Iterator<Lock> i = locks.values().iterator(); i.hasNext();) {
            Lock l = i.next();
            if ((target == null || l.getTargetId().equals(target))
                    && (holder == null || l.getLockHolder().equals(holder))) {
                i.remove();
                n++;
            }
        }
        if (n > 0) {
            notifyAll();
        }
        return n;
    }

    private Lock[] list(String target, String holder)
    {
        List<Lock> out = new ArrayList<Lock>();
        for (Lock l : locks.values()) {
            if ((target == null || l.getTargetId().equals(target))
                    && (holder == null || l.getLockHolder().equals(holder))) {
                out.add(l);
            }
        }
        return out.toArray(new Lock[out.size()]);
    }
}
