package com.wm.app.repov4;

/**
 * A directory of the repository: entries (which keep versions) and subdirectories by key.
 * (Smallest version needed by the JDBC pool administration; the repository part owns this type.)
 */
public interface IRepoDirectory
{
    public boolean containsKey(String key) throws RepositoryException;

    public IRepoDirectory createDirectory(String key) throws RepositoryException;

    public IRepoDirectory getDirectory(String key) throws RepositoryException;

    /** The current version of an entry; RepositoryNoEntryException when there is none. */
    public Object get(String key) throws RepositoryException;

    public void insert(String key, Object value) throws RepositoryException;

    /** Stores a new version of an entry. */
    public void update(String key, Object value) throws RepositoryException;

    public void delete(String key) throws RepositoryException;

    public void deleteOldestVersion(String key) throws RepositoryException;

    public String[] getAllEntryKeys() throws RepositoryException;

    public Object[] getAllEntryElements() throws RepositoryException;

    public void destroy();
}
