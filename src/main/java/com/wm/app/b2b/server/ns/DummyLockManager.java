/*
 * Implements LockManagerIf with no real locking: every lock, unlock and isLocked call reports
 * true, and no per-target details are kept.
 */
package com.wm.app.b2b.server.ns;

import com.wm.data.IData;
import com.wm.data.IDataFactory;

public class DummyLockManager implements LockManagerIf {

    public boolean lock(String lockTarget, String agentName, String agentId) {
        return true;
    }

    public boolean lock(String lockTarget) {
        return true;
    }

    /**
     * Returns null for any target, so callers get no holder details even though isLocked answers
     * true.
     */
    public IData getLockDetails(String lockTarget) {
        return null;
    }

    public IData getAllLockDetails() {
        return IDataFactory.create();
    }

    public boolean isLocked(String lockTarget) {
        return true;
    }

    public boolean unLock(String lockTarget) {
        return true;
    }

    public boolean unLock(String lockTarget, String currentAgentName,
                          boolean isAdminUser) {
        return true;
    }

    public boolean systemUnLock(String lockTarget, boolean forceunlock) {
        return true;
    }
}
