package com.wm.app.repo;

import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

/**
 * A context of the repository: entries (Values) under string keys, each kept in its own file
 * (XML coded). An entry can be locked by a thread: a read with a lock mode above 0 waits until no
 * other thread holds the entry's lock and then takes it, until unlockEntry.
 */
public class RepositoryContext
{
    /**
     * Only names with this suffix are listed as keys, so the ".tmp" files made by write are never
     * taken for entries.
     */
    private static final String SUFFIX = ".xml";

    private final String name;
    private final File dir;
    /** entry key -> the thread that holds its lock */
    private final Map locks = new HashMap();

    RepositoryContext(String name, File dir)
    {
        this.name = name;
        this.dir = dir;
    }

    /**
     * The entry under the key, or null.
     */
    public Values get(String key) throws RepositoryException
    {
        return get(key, 0);
    }

    /**
     * The entry under the key, or null; with a lock mode above 0 the calling thread first takes
     * the entry's lock (also when there is no entry yet).
     */
    public Values get(String key, int lockMode) throws RepositoryException
    {
        // The lock stays with the thread after get returns, also when it returns null or throws;
        // only unlockEntry releases it.
        if (lockMode > 0) {
            lockEntry(key);
        }
        // Reading under the monitor keeps the read out of the gap in write between deleting the
        // old file and renaming the new one.
        synchronized (this) {
            File f = file(key);
            if (!f.isFile()) {
                return null;
            }
            InputStream in = null;
            try {
                in = new FileInputStream(f);
                return new XMLCoder().decode(in);
            } catch (IOException e) {
                throw new RepositoryException("Cannot read " + name + "/" + key, e);
            } finally {
                close(in);
            }
        }
    }

    /**
     * Adds the entry; false (and nothing written) when the key already has one.
     */
    public synchronized boolean add(String key, Values value) throws RepositoryException
    {
        if (file(key).exists()) {
            return false;
        }
        write(key, value);
        return true;
    }

    /**
     * Encodes into a sibling ".tmp" file, then moves it over the entry, so a failed encode leaves
     * the old entry file as it was.
     */
    private void write(String key, Values value) throws RepositoryException
    {
        File f = file(key);
        File tmp = new File(dir, f.getName() + ".tmp");
        OutputStream out = null;
        try {
            out = new FileOutputStream(tmp);
            new XMLCoder().encode(out, value);
            out.close();
            out = null;
            // Read as (exists and delete fails) or rename fails; the rename is not tried when the
            // delete fails.
            if (f.exists() && !f.delete() || !tmp.renameTo(f)) {
                throw new IOException("cannot replace " + f);
            }
        } catch (IOException e) {
            tmp.delete();
            throw new RepositoryException("Cannot write " + name + "/" + key, e);
        } finally {
            close(out);
        }
    }

    /**
     * Removes the entry; false when there was none.
     */
    public synchronized boolean remove(String key) throws RepositoryException
    {
        File f = file(key);
        if (!f.exists()) {
            return false;
        }
        if (!f.delete()) {
            throw new RepositoryException("Cannot remove " + name + "/" + key);
        }
        return true;
    }

    public synchronized boolean containsKey(String key) throws RepositoryException
    {
        return file(key).isFile();
    }

    /**
     * The keys of the entries.
     */
    public synchronized Enumeration keys() throws RepositoryException
    {
        String[] names = dir.list();
        if (names == null) {
            throw new RepositoryException("Cannot read the repository context " + name);
        }
        Arrays.sort(names);
        Vector v = new Vector();
        for (int i = 0; i < names.length; i++) {
            if (names[i].endsWith(SUFFIX)) {
                v.addElement(Repository.decode(names[i].substring(0, names[i].length() - SUFFIX.length())));
            }
        }
        return v.elements();
    }

    /**
     * Whether some thread holds the entry's lock.
     */
    public synchronized boolean isEntryLocked(String key) throws RepositoryException
    {
        return locks.containsKey(key);
    }

    /**
     * Releases the entry's lock, which the calling thread must hold.
     */
    public synchronized void unlockEntry(String key) throws RepositoryException
    {
        if (locks.get(key) != Thread.currentThread()) {
            throw new RepositoryException("Entry " + name + "/" + key + " is not locked by this thread");
        }
        locks.remove(key);
        // Waiters for every key share this monitor, so all are woken and each rechecks its own
        // key.
        notifyAll();
    }

    private synchronized void lockEntry(String key) throws RepositoryException
    {
        Thread me = Thread.currentThread();
        // A thread that already holds the lock takes it again without waiting, but there is no
        // count: one unlockEntry frees it.
        while (locks.containsKey(key) && locks.get(key) != me) {
            try {
                wait();
            } catch (InterruptedException e) {
                throw new RepositoryException("Interrupted waiting for the lock of " + name + "/" + key, e);
            }
        }
        locks.put(key, me);
    }

    private File file(String key)
    {
        return new File(dir, Repository.encode(key) + SUFFIX);
    }

    /**
     * Errors on close are ignored; null and other objects are left alone.
     */
    private static void close(Object stream)
    {
        try {
            if (stream instanceof InputStream) {
                ((InputStream) stream).close();
            } else if (stream instanceof OutputStream) {
                ((OutputStream) stream).close();
            }
        } catch (IOException e) {
        }
    }
}
