/*
 * Declares the operations a repository directory offers: storing, reading and removing entries by
 * key, making sub-directories, data entries, queues and links, keeping versions, and opening byte
 * streams. Every method except destroy reports failure through the checked RepositoryException.
 * Nested parts come back as IRepoDirectory, IRepoQueue or IData handles.
 */
package com.wm.app.repov4;

import com.wm.data.IData;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

/**
 * A directory of a repository: it holds values, data entries, queues, streams, links and other 
 * directories under keys, which may be paths of keys separated by '/'. Values may be kept in 
 * versions.
 */
public interface IRepoDirectory
{
    /**
     * insert, put and update share one signature and return nothing, so a refusal can only show as
     * a RepositoryException.
     */
    public void insert(String key, Object value) throws RepositoryException;

    public void put(String key, Object value) throws RepositoryException;

    public void update(String key, Object value) throws RepositoryException;

    public void rename(String oldKey, String newKey) throws RepositoryException;

    public void delete(String key) throws RepositoryException;

    public IRepoDirectory createDirectory(String key) throws RepositoryException;

    public IRepoDirectory createDirectories(String key) throws RepositoryException;

    public IData createData(String key) throws RepositoryException;

    public IRepoQueue createQueue(String key) throws RepositoryException;

    public void createLink(String linkKey, String targetKey) throws RepositoryException;

    public void deleteLink(String key) throws RepositoryException;

    public boolean isLink(String key) throws RepositoryException;

    public IRepoDirectory getDirectory(String key) throws RepositoryException;

    public IRepoQueue getQueue(String key) throws RepositoryException;

    public Object get(String key) throws RepositoryException;

    public Object getValueReference(String key) throws RepositoryException;

    public boolean containsKey(String key) throws RepositoryException;

    /**
     * Gives the keys as an array; keys and elements below give enumerations instead.
     */
    public String[] getAllEntryKeys() throws RepositoryException;

    public Object[] getAllEntryElements() throws RepositoryException;

    public Enumeration keys() throws RepositoryException;

    public Enumeration elements() throws RepositoryException;

    /**
     * This is the only method without a throws clause, so it can be called from a finally block
     * without a catch.
     */
    public void destroy();

    public Object incrementVersion(String key) throws RepositoryException;

    public int getVersion(String key) throws RepositoryException;

    public int getCurrentVersion(String key) throws RepositoryException;

    public int getOldestVersion(String key) throws RepositoryException;

    /**
     * Takes a version number of the int kind getCurrentVersion and getOldestVersion return, while
     * getAsRelativeVersion takes an index instead.
     */
    public Object getAsVersion(String key, int versionNum) throws RepositoryException;

    public Object getAsRelativeVersion(String key, int versionIndex) throws RepositoryException;

    public void deleteOldestVersion(String key) throws RepositoryException;

    /**
     * Takes String test and set values and answers with a boolean.
     */
    public boolean testAndSet(String key, String testValue, String setValue) throws RepositoryException;

    public OutputStream createRepoOutputStream(String key) throws RepositoryException;

    public OutputStream getRepoOutputStream(String key) throws RepositoryException;

    public InputStream getRepoInputStream(String key) throws RepositoryException;
}
