/*
 * Checks the file-based Repository from end to end. Entries added through a context are written
 * under the server home directory, a second Repository on the same folder reads them back, and an
 * entry lock taken by one thread holds off another. Two system properties point the current
 * repository at a fresh folder, and the finally block clears them so later tests do not inherit
 * them.
 */
package com.wm.app.repo;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.wm.util.Values;

import java.io.File;
import java.util.Date;

import org.junit.Test;

public class OldRepositoryTest
{
    @Test
    public void entriesPersistAndAnEntryLockHoldsOffOtherThreads() throws Exception
    {
        // nanoTime gives each run its own folder, so data from an earlier run cannot be read back.
        File home = new File("oldrepo-" + System.nanoTime());
        System.setProperty("watt.server.homeDir", home.getPath());
        System.setProperty("watt.server.repo.useServerHomeDir", "true");
        try {
            final RepositoryContext ctx = Repository.getCurrent().createContext("SYSTEM/SERVER/Locks");
            Values v = new Values();
            v.put("OWNER", "Developer");
            v.put("LOCK_TIME", new Date(5));
            assertTrue(ctx.add("a:b", v));
            // Adding under a key that already exists returns false and leaves the first value in
            // place.
            assertFalse(ctx.add("a:b", new Values()));

            // a new repository on the same folder reads what the first wrote
            Repository again = new Repository(new File(home, Repository.DIR_NAME));
            assertTrue(again.contextExists("SYSTEM/SERVER/Locks"));
            assertEquals("SYSTEM/SERVER/Locks", again.keys().nextElement());
            RepositoryContext read = again.getContext("SYSTEM/SERVER/Locks");
            assertEquals("a:b", read.keys().nextElement());
            assertEquals("Developer", read.get("a:b").get("OWNER"));
            assertEquals(new Date(5), read.get("a:b").get("LOCK_TIME"));

            // an entry read with a lock keeps other threads waiting until it is released
            ctx.get("a:b", 2);
            final long[] gotAt = new long[1];
            Thread other = new Thread() {
                public void run()
                {
                    try {
                        ctx.get("a:b", 2);
                        gotAt[0] = System.currentTimeMillis();
                        ctx.unlockEntry("a:b");
                    } catch (RepositoryException e) {
                    }
                }
            };
            other.start();
            Thread.sleep(200);
            // The time is read just before the unlock, so a helper time stamp at or after it shows
            // that the helper was blocked until the release.
            long released = System.currentTimeMillis();
            ctx.unlockEntry("a:b");
            // The join is capped at 5000 ms so a stuck helper cannot hang the test.
            other.join(5000);
            assertTrue(gotAt[0] >= released);
            assertFalse(ctx.isEntryLocked("a:b"));

            assertTrue(ctx.remove("a:b"));
            // After remove, get returns null and containsKey reports no entry.
            assertNull(ctx.get("a:b"));
            assertFalse(ctx.containsKey("a:b"));
        } finally {
            System.clearProperty("watt.server.homeDir");
            System.clearProperty("watt.server.repo.useServerHomeDir");
        }
    }
}
