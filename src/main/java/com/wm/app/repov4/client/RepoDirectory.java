package com.wm.app.repov4.client;

import com.wm.app.repov4.IRepoDirectory;
import com.wm.app.repov4.IRepoQueue;
import com.wm.app.repov4.RepositoryException;
import com.wm.data.IData;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;

/**
 * A directory entry in a repository.  Directory objects can contain
 * references to Directory, Data, and other data objects.  Each data object
 * contained in a directory entry can have multiple versions.
 *
 */
public abstract class RepoDirectory implements IRepoDirectory {

    /**
     * Inserts a plain java object at the <B>key</B> entry key of this Directory.
     * If an object already exists under the <B>key</B> this method will throw
     * a RepositoryException.
     *
     * @param key   the key to use in this directory
     * @param value the data object to store
     * @throws RepositoryException if <B>key</B> already exists in this Directory
     */
    public abstract void insert(String key, Object value) throws RepositoryException;

    /**
     * Puts an object in the <B>key</B> entry.  This method will
     * not throw an exception if <B>key</B> already exists.  If no object exists at this location
     * a new one will be created.
     *
     * @param key   the key to use in this directory
     * @param value the IData object to store
     * @throws RepositoryException
     */
    public abstract void put(String key, Object value) throws RepositoryException;

    /**
     * Replaces an existing key in the repository.  The oject that previously pointed to 
     * <B>key</B> will be deleted from the repository.  
     *
     * @param key   the key to use in this directory
     * @param value the IData object to store
     * @throws RepositoryException
     */
    public abstract void update(String key, Object value) throws RepositoryException;

    /**
     * Rename the specified <B>oldKey</B> entry with the new <B>newKey</B> n this directory.
     * This methiod will throw a RepositoryException if the <B>oldKey</B> does not exist or 
     * the <B>newKey</B> already exists.
     *
     * @param oldKey    the key to rename in this directory
     * @param newKey    the new key name
     * @throws RepositoryException
     */
    public abstract void rename(String oldKey, String newKey) throws RepositoryException;

    /**
     * Removes the entry represented by the <B>key</B> from this directory.
     * This method will throw a RepositoryException if <B>key</B> doesn't exist 
     * in this diectory.
     *
     * @param key   the key to remove from this directory
     * @throws RepositoryException
     */
    public abstract void delete(String key) throws RepositoryException;

    /**
     * Creates a RepoDirectory within this directory with the proviced key.
     * This method will throw a RepositoryException if <B>key</B> already 
     * exists in this diectory.
     *
     * @param key   the name of the new directory
     * @return  the RepoDirectory object representing the new RepoDirectory
     * @throws RepositoryException
     */
    public abstract IRepoDirectory createDirectory(String key) throws RepositoryException;

    /**
     * Creates the specified directory and all non-existent parent directories.
     * Similar to the UNIX command <code>mkdir -p</code>.
     *
     * @param key the name of the directory to create
     * @return  shallowest RepoDirectory created
     * @throws RepositoryException
     */
    public abstract IRepoDirectory createDirectories(String key) throws RepositoryException;

    /**
     * Creates a IData entry within this RepoDirectory with the proviced key.
     * This method will throw a RepositoryException if <B>key</B> already 
     * exists in this RepoDirectory.
     *
     * @param key   the name of the new directory
     * @return  the RepoIdata object representing the new IData object
     * @throws RepositoryException
     */
    public abstract IData createData(String key) throws RepositoryException;
    
    /**
     * Creates a Queue within this RepoDirectory with the proviced key.
     * This method will throw a RepositoryException if <B>key</B> already 
     * exists in this RepoDirectory.
     *
     * @param key   the name of the new queue
     * @return  the RepoQueue object representing the new Queue object
     * @throws RepositoryException
     */
    public abstract IRepoQueue createQueue(String key) throws RepositoryException;

    /**
     * Creates a sym link to the object in a repository direcoty
     * 
     * @param linkKey  the name of the link to create
     * @param targetKey  the name key of target object
     * @throws RepositoryException
     * 
     */
    public abstract void createLink(String linkKey, String targetKey) throws RepositoryException;

    /**
     * Delete a sym link in the repository directory.
     * @param key of the sym link to delete.
     * @throws RepositoryException
     */
    public abstract void deleteLink(String key) throws RepositoryException;

    /**
     * Checks if this an instance of IRepoSymLink
     * @param key
     * @return boolean  true if this is IRepoSymLink 
     * @throws RepositoryException
     */
    public abstract boolean isLink(String key) throws RepositoryException;


    /**
     * Returns a IRepoDirectory object reference with the
     * provided <B>key</B>.  This method will throw a RepositoryException
     * if <B>key</B> does not exist in this Directory or if the entry is not
     * an instance of RepoDirectory.
     *
     * @param key the name of the target RepoDirectory
     * @return  the RepoDirectory with name <B>key</B>
     * @throws RepositoryException
     */
    public abstract IRepoDirectory getDirectory(String key) throws RepositoryException;

        /**
     * Returns a IRepoQueue object reference with the
     * provided <B>key</B>.  This method will throw a RepositoryException
     * if <B>key</B> does not exist in this Directory or if the entry is not
     * an instance of IRepoQueue.
     *
     * @param key the name of the target RepoQueue
     * @return  the RepoQueue with name <B>key</B>
     * @throws RepositoryException
     */
    public abstract IRepoQueue getQueue(String key) throws RepositoryException;



    /**
     * Returns a a java object entry with the
     * provided <B>key</B>.  This method will throw a RepositoryException
     * if <B>key</B> does not exist in this Directory.  
     *
     * @param key the name of the target Object
     * @return  a java object with name <B>key</B>
     * @throws RepositoryException
     */
    public abstract Object get(String key) throws RepositoryException;

    /**
     * Returns the java object entry with the provided <B>key</B>; by default
     * the <B>checkStream</B> flag is ignored.
     */
    Object get(String key, boolean checkStream) throws RepositoryException {
        // Subclasses may override this to act on checkStream; the base version just delegates to
        // get(key).
        return get(key);
    }

    /**
     * Returns a a java object entry with the
     * provided <B>key</B>.  This method will throw a RepositoryException
     * if <B>key</B> does not exist in this Directory.  
     *
     * @param key the name of the target Object
     * @return  a java object with name <B>key</B>
     * @throws RepositoryException
     */
    public abstract Object getValueReference(String key) throws RepositoryException;

    /**
     * Indicates if the named key exists in this Directory.
     * @param key the name of the entry to check
     * @return boolean <B>true</B> if the <B>key</B> was found
     * @throws RepositoryException
     */
    public abstract boolean containsKey(String key) throws RepositoryException;

    /**
     * Returns an array of all of the names for all of the objects contained within
     * this Directory.
     * @return String[] the array of all object names
     * @throws RepositoryException
     */
    public abstract String[] getAllEntryKeys() throws RepositoryException;

    /**
     * Returns an array of all of the object values contained within
     * this Directory.
     * @return Object[] the array of all object values
     * @throws RepositoryException
     */
    public abstract Object[] getAllEntryElements() throws RepositoryException;

    /** 
     * Returns an enumeration of all of object names contained in this Directory.
     * @throws RepositoryException
     */
    public abstract Enumeration keys() throws RepositoryException;

    /**
     * Returns an enumeration of all of object values contained in this Directory.
     * @throws RepositoryException
     */
    public abstract Enumeration elements() throws RepositoryException;

    /**
     * Releases resources held by this directory object.
     */
    public abstract void destroy();

    /**
     * Increments the version number for the object at <B>key</B> pathname.
     * This method is only valid for IData and RepoStream objects.  
     * @param key   the name of the entry to increment
     * @throws RepositoryException
     */
    public abstract Object incrementVersion(String key) throws RepositoryException;

    /**
     * Returns the version number for this <B>key</B> object.  This can only be called
     * on IData objects.
     * @param key   the name of the entry to get the version count from
     * @return  int representing number of versions of named object
     * @throws RepositoryException
     */
    public abstract int getVersion(String key) throws RepositoryException;

    /**
     * Returns the current version number for this <B>key</B> object.  This can only be called
     * on IData objects.
     * @param key   the name of the entry to get the version count from
     * @return  int representing the current version of named object
     * @throws RepositoryException
     */
    public abstract int getCurrentVersion(String key) throws RepositoryException;

    /**
     * Returns the oldest version number for this <B>key</B> object.  This can only be called
     * on IData objects.
     * @param key   the name of the entry to get the oldest version number from
     * @return int representing the oldest version number of this object
     * @throws RepositoryException
     */
    public abstract int getOldestVersion(String key) throws RepositoryException;

    /**
     * Returns the a specific version number for this <B>key</B> object.  This can only be called
     * on IData objects.
     * @param key           the name of the entry to get the version from
     * @param versionNum    a version number that maps to an existing version
     * @return Object the specific version requested
     * @throws RepositoryException
     */
    public abstract Object getAsVersion(String key, int versionNum) throws RepositoryException;

    /**
     * Returns an instance of the specific relative version of this object.
     * A negative will be subtracted from the most current version of the object.
     * a zero or positive index will be added to the oldest version of the object.
     *
     * @param key   the name of the entry to get the version from
     * @param versionIndex  an index from the latest version of the object to reference
     * @return Object    the version if it exists
     * @throws RepositoryException
     */
    public abstract Object getAsRelativeVersion(String key, int versionIndex) throws RepositoryException;

    /**
     * Deletes the oldest version of this object.  This method can only be called on
     * IData objects. 
     * @param key   the name of the entry to use in this directory
     * @throws RepositoryException
     */
    public abstract void deleteOldestVersion(String key) throws RepositoryException;

    /**
     * Performs a test and set operation at an repository key.
     * Ths method will compare the testValue at the given key and replace with the
     * setValue of the knteal java object is the same. The data entry must be an instance of Key
     * to support this operation.
     * @param key       the name of the entry to perform this operation on
     * @param testValue the value to test against
     * @param setValue  the value to set if the test is successful
     * @return boolean of if the test and set was successful
     * @throws RepositoryException
     */
    public abstract boolean testAndSet(String key, String testValue, String setValue) throws RepositoryException;

    /**
     * This method begins an output stream operation on this key.  If the key
     * exists, it will be overwritted.
     * @param  key of IRepoStream
     * @return OutputSuream associated with the IRepoStream key
     * @throws RepositoryException
     * 
     */
    public abstract OutputStream createRepoOutputStream(String key) throws RepositoryException;

    /**
     * This method begins an output stream operation on this key.  If the key
     * does not exist, it will be created.  If the stream is currently being written to
     * a RepositoryException will be thrown.
     * @param  key of IRepoStream
     * @return OutputSuream associated with the IRepoStream key
     * @throws RepositoryException
     */
    public abstract OutputStream getRepoOutputStream(String key) throws RepositoryException;

    /**
     * This method begins an input stream operation on this key.  
     * If the key does not exist or is not a IRepoStream,
     * a RepositoryException will be thrown.
     * @param  key of IRepoStream
     * @return InputSuream 
     * @throws RepositoryException
     */
    public abstract InputStream getRepoInputStream(String key) throws RepositoryException;

}
