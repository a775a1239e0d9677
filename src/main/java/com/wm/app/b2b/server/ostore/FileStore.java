/*
 * Backs the service cache with two independent stores: an in-memory Hashtable of named objects
 * used through put, remove, getForRead and getForUpdate, and a repository directory that holds
 * persisted Values by key when a file name was given. Every repository operation commits right
 * away, and on a RepositoryException it rolls back and logs. The key-based methods do nothing, or
 * return null, while fileName is null. Calling shutdown clears fileName, so after that call the
 * store also reports itself as not persistent.
 */
package com.wm.app.b2b.server.ostore;

import com.wm.app.repov4.IRepoDirectory;
import com.wm.app.repov4.IRepository;
import com.wm.app.repov4.RepositoryException;
import com.wm.util.JournalLogger;
import com.wm.util.RepositoryManager;
import com.wm.util.Values;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;

public class FileStore implements CacheStore 
{
    private String fileName;
    private Hashtable root;

    private IRepository repo;
    private IRepoDirectory store;

    /**
     * A null fileName gives a memory-only store. Otherwise the directory
     * SYSTEM/SERVER/ServiceCache/<fileName> is opened, or created if opening throws
     * RepositoryException. Any failure is rolled back and rethrown as OStoreException with the
     * same message.
     */
    public FileStore(String fileName) throws OStoreException
    {
        this.fileName = fileName;
        this.root = new Hashtable(10);
        if( fileName != null ) {
            try {
                this.repo = RepositoryManager.getCurrent().getDefaultRepoLogon();
                IRepoDirectory root = this.repo.getRootDirectory();
                String dirpath = "SYSTEM/SERVER/ServiceCache/" + fileName;
                try {
                    this.store = root.getDirectory(dirpath);
                } catch( RepositoryException e ) {
                    this.store = root.createDirectories(dirpath);
                } 
                // The root directory handle is only needed to reach the store directory, so it is
                // released before the commit.
                root.destroy();
                this.repo.commit();
            } catch( Exception e ) {
            repoCleanup();
            JournalLogger.logDebugPlus(3, 9998, 16, e);
                throw new OStoreException(e.getMessage());
            }
        }
    }

    /**
     * Removes every persisted entry, one key at a time, and commits once at the end.
     */
    public synchronized void reopen()
    {
        try {
            String keys[] = this.store.getAllEntryKeys();
            for( int i=0; i < keys.length; ++i ) {
                this.store.delete(keys[i]);
            }
            this.repo.commit();
        } catch( Exception e ) {
            repoCleanup();
            JournalLogger.logDebugPlus(3, 9998, 16, e);
        }
    }

    /**
     * Returns the persisted entry keys, or null when the store is memory-only or listing the keys
     * fails.
     */
    public synchronized String[] restore()
    {
        String[] keys = null;

        if (this.fileName == null)
            return null;

        try {
            keys = this.store.getAllEntryKeys();
            this.repo.commit();
        } catch( RepositoryException e ) {
            repoCleanup();
        }

        return keys;
    }

    public synchronized void store(String key, Values v)
    {
        if (this.fileName == null)
            return;

        try {
            this.store.put(key, v);
            this.repo.commit();
        }
        catch( RepositoryException e ) {
            repoCleanup();
            JournalLogger.logDebugPlus(3, 9998, 16, e);
        }
    }

    /**
     * Returns null for a memory-only store, a missing key or a repository error; callers cannot
     * tell these cases apart.
     */
    public synchronized Values load(String key)
    {
        Values val = null;

        if (this.fileName == null)
            return null;

        try {
            val = (Values) this.store.get(key);
            this.repo.commit();
        } catch( RepositoryException e ) {
            repoCleanup();
            JournalLogger.logDebugPlus(3, 9998, 16, e);
        }

        return val;
    }

    public synchronized void delete(String key)
    {
        if (this.fileName == null)
            return;

        try {
            this.store.delete(key);
            this.repo.commit();
        } catch( RepositoryException e ) {
            repoCleanup();
            JournalLogger.logDebugPlus(3, 9998, 16, e);
        }
    }

    public boolean isPersistent() 
    { 
        return (this.fileName != null);
    }

    /**
     * If closing the repository fails, it still attempts logoff and keeps fileName set. The
     * in-memory map is dropped in every case.
     */
    public synchronized void shutdown()
    {
        if( this.fileName != null ) {
            try {
                this.store.destroy();
                this.repo.logoff();
                this.store = null;
                this.repo = null;
                this.fileName = null;
            } catch( RepositoryException e ) {
                try {
                    this.repo.logoff();
                } catch( Exception ee ) {}
            JournalLogger.logDebugPlus(3, 9998, 16, e);
            }
        }
        this.root = null;
    }

    public Object getForRead(String name) throws OStoreException
    {
        // A null name is handled here because Hashtable.get throws NullPointerException on a null
        // key.
        if (name == null)
            return null;
        else
            return this.root.get(name);
    }

    public Object getForUpdate(String name) throws OStoreException
    {
        if (name == null)
            return null;
        else
            return this.root.get(name);
    }

    public void put(String key, Object o)
    {
        this.root.put(key,o);
    }

    public Object remove(Object key)
    {
        // Hashtable.remove throws on a null key; that exception is logged and null is returned.
        try {
            return this.root.remove(key);
        } catch(Exception e) {
            JournalLogger.logDebugPlus(3, 9998, 16, e);
        }
        return null;
    }

    public Enumeration elements()
    {
      return this.root.elements();
    }

    public Enumeration keys()
    {
      return this.root.keys();
    }

    /**
     * These four methods do nothing, since each repository operation above already commits on its
     * own.
     */
    public void release() 
    {
    }

    public void gc() 
    {
    }

    public void commit() 
    {
    }

    public void checkCapacity() 
    {
    }

    /**
     * Errors from rollback are ignored, so cleanup never masks the exception that caused it.
     */
    private void repoCleanup()
    {
        try {
            this.repo.rollback();
        } catch( Exception e ) {
        }
    }

    /**
     * Runs shutdown when the object is garbage collected, releasing the repository directory and
     * logon.
     */
    protected void  finalize()  throws IOException 
    {
        this.shutdown();
    }
}
