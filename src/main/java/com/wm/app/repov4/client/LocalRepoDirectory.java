package com.wm.app.repov4.client;

import com.wm.app.repov4.IRepoDirectory;
import com.wm.app.repov4.IRepoEventListener;
import com.wm.app.repov4.IRepoQueue;
import com.wm.app.repov4.RepositoryException;
import com.wm.app.repov4.RepositoryNoEntryException;
import com.wm.app.repov4.server.IRepoServerData;
import com.wm.app.repov4.server.IRepoServerDirectory;
import com.wm.app.repov4.server.IRepoServerQueue;
import com.wm.app.repov4.util.RepoLocalTxContext;
import com.wm.app.repov4.util.RepoTxContext;
import com.wm.app.repov4.util.RepoUtil;
import com.wm.data.IData;
import com.wm.data.IDataSharedCursor;

import java.io.InputStream;
import java.io.OutputStream;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/**
 * Client-side wrapper around a server directory. Every public operation is synchronized on this
 * wrapper and checks the wrapper's state before it calls the server.
 */
public class LocalRepoDirectory extends RepoDirectory implements IRepoClientObject
{
   /**
    *  Error strings
    */
   private static String EXCP016    = "BAR.0010.0016";
   private static String EXCP016MSG = "Directory: illegal state, directory may have been destroyed";

   private static String EXCP031    = "BAR.0010.0031";
   private static String EXCP031MSG = "Directory: illegal transaction state, {2} not allowed in active transaction";

   private static String EXCP032    = "BAR.0010.0032";
   private static String EXCP032MSG = "Directory: testAndSet failed for entry {2}";
   
   private static String EXCP033    = "BAR.0010.0033";
   private static String EXCP033MSG = "Directory: testAndSet failed for entry {2} - Invalid Entry Type {3}";

   private static String EXCP034    = "BAR.0010.0034";
   private static String EXCP034MSG = "Directory: key \"{2}\" is not a repository stream";

   private static String EXCP035    = "BAR.0010.0035";
   private static String EXCP035MSG = "Directory: internal error, unknown repository container type, {2}";

   /**
    *  The server side directory object
    */
   private IRepoServerDirectory _directory = null;

   /**
    *  The session from which this directory was obtained
    */
   private IRepoSession _session = null;
   
   /**
    *  checkState is used to check on the state of this directory. If either the directory object or the IO streams
    *  are dead, then a reference exception is thrown
    *
    *  @exception RepositoryException
    */
   private void checkState() throws RepositoryException
   {
      // Most operations also require the repository stream check to pass.
      checkState(true);
   }

   /**
    *  checkState is used to check on the state of this directory. If either the directory object or the IO streams
    *  are dead, then a reference exception is thrown
    *
    *  @exception RepositoryException
    */
   private void checkState(boolean streaming) throws RepositoryException
   {
      // The directory is cleared by destroy(), so any call after destroy() fails here with
      // EXCP016.
      if( _directory == null || _session == null )
         throw new RepositoryException(EXCP016, null, EXCP016MSG);

      // Session validity is checked on every call, even when the stream check is skipped.
      _session.getRepository().checkSession();
      // Only get(key, false) passes false here, so that path skips the stream check.
      if( streaming )
         _session.getRepository().checkStream();
   }

   /**
    *  Constructor
    *
    *  @param      directory The server side directory
    *  @param      session The session from which this directory was obtained
    *  @exception RepositoryException
    */
   public LocalRepoDirectory(IRepoServerDirectory directory, IRepoSession session) throws RepositoryException
   {
      _directory = directory;
      _session = session;
   }

   /**
    *  Insert the key - value pair into the directory.
    *
    *  @param key The key to look up
    *  @param value The value to be inserted
    *  @exception RepositoryException
    */
   public synchronized void insert(String key, Object value) throws RepositoryException
   {
      // Each call gets its own local transaction context, created before any check runs.
      RepoTxContext id = new RepoLocalTxContext();
      checkState();
      RepoUtil.validateRepoKey(key);
      // The validated value is the one stored, so keep the reassignment rather than passing the
      // original value.
      value = RepoUtil.validateObject(value);
      _directory.insert(id,key,value);
   }

   /**
    *  Put the key - value pair into the directory.
    *
    *  @param key The key to look up
    *  @param value The value to be inserted
    *  @exception RepositoryException
    */
   public synchronized void put(String key,Object value) throws RepositoryException
   {
      RepoTxContext id = new RepoLocalTxContext();
      checkState();
      RepoUtil.validateRepoKey(key);
      
      value = RepoUtil.validateObject(value);
      // This chooses update or insert by checking first; both calls run under this wrapper's lock
      // with the same context.
      if(_directory.containsKey(id,key))
         _directory.update(id,key,value);
      else
         _directory.insert(id,key,value);
   }

   /**
    *  Update the given key with a new object.
    *
    *  @param key The key to look up
    *  @param value The value to be inserted
    *  @exception RepositoryException
    */
   public synchronized void update(String key,Object value) throws RepositoryException
   {
      RepoTxContext id = new RepoLocalTxContext();
      checkState();
      RepoUtil.validateRepoKey(key);
      
      value = RepoUtil.validateObject(value);
      _directory.update(id,key,value);
   }

   /**
    *  This method is used to prevent multiple threads from setting values on a shared
    *  object at the same time. The entry is only replaced if its current value equals
    *  the test string. This function will only work on String objects to prevent
    *  problems with deep copies.
    *  
    *  @param      key The key to look up
    *  @param      test the string the current value must equal; null if the entry must not exist yet
    *  @param      set the string to replace the old string with
    *  @return    true if the value was set, false if the test did not match
    *  @exception  RepositoryException
    */
   public synchronized boolean testAndSet(String key,String test, String set) throws RepositoryException
   {
      // The current value is read and compared, then replaced or inserted, and the session is
      // committed or rolled back on every path.
      Object tester = null;
      RepoTxContext id = new RepoLocalTxContext();
      checkState();
      RepoUtil.validateRepoKey(key);

      /*
       * This operation is NOT allowed in an explicitly-defined transaction
       */
      if( _directory.inTransaction() )
      {
         String[] p = { "testAndSet" };
         throw new RepositoryException(EXCP031, p, EXCP031MSG);
      }

      try
      {
         try
         {
            tester = _directory.get(id,key);
         } catch (RepositoryNoEntryException ex)
         {
            // A null test means "set only if absent": a missing key is inserted and committed.
            // With a non-null test, a missing key rethrows the no-entry exception, and the outer
            // catch rolls back.
            if( test == null )
            {
               _directory.insert(id,key,set);
               _session.commit();
               return true;
            }
            else throw ex;
         }

         // Only String values can be compared, so any other stored type is rejected with its class
         // name in EXCP033.
         if( !(tester instanceof String) )
         {
            String[] p = { key , tester.getClass().getName()} ;
            throw new RepositoryException(EXCP033, p, EXCP033MSG);
         }

         // On a mismatch the method returns false after a rollback; nothing is written.
         if( !tester.equals(test) )
         {             
            _session.rollback();
            return false;
         }
         else
         {
            _directory.update(id,key,set);
            _session.commit();
            return true;
         }
      }catch(Exception ex)
      {
         // Every failure rolls back first. Repository exceptions keep their type; anything else is
         // wrapped as EXCP032 with the key.
         _session.rollback();
         if( ex instanceof RepositoryException )
            throw (RepositoryException)ex;
         else
         {
            String[] p = {key};
            throw new RepositoryException(EXCP032,p,ex);
         }
      }
   }

   /**
    *  Rename the key
    *
    *  @param key old key
    *  @param newKey new key
    *  @exception RepositoryException
    */
   public synchronized void rename(String key, String newKey) throws RepositoryException
   {
      RepoTxContext id = new RepoLocalTxContext();
      checkState();
      RepoUtil.validateRepoKey(key);
      RepoUtil.validateRepoKey(newKey);
      _directory.rename(id, key, newKey);
   }

   /**
    *  Delete the key - value pair from the hashtable.
    *
    *  @param key The key to look up
    */
   public synchronized void delete(String key) throws RepositoryException
   {
      RepoTxContext id = new RepoLocalTxContext();
      checkState();
      RepoUtil.validateRepoKey(key);
      _directory.delete(id,key);
   }

   /**
    *  Create a directory in the hashtable
    *
    *  @param key The key to look up
    *  @return The directory
    */
   public synchronized IRepoDirectory createDirectory(String key) throws RepositoryException
   {
      RepoTxContext id = new RepoLocalTxContext();
      checkState();
      RepoUtil.validateRepoKey(key);
      // Server results are wrapped in new client objects that share this wrapper's session.
      return new LocalRepoDirectory(_directory.createDirectory(id,key),_session);
   }

   /**
    *  Create a chain of directories in the hashtable
    *
    *  @param key The key to look up
    *  @return The directory
    */
   public synchronized IRepoDirectory createDirectories(String key) throws RepositoryException
   {
      RepoTxContext id = new RepoLocalTxContext();
      checkState();
      RepoUtil.validateRepoKey(key);
      return new LocalRepoDirectory(_directory.createDirectories(id,key),_session);
   }

   /**
    *  Create a data container in the hashtable
    *
    *  @param key The key to look up
    *  @return The data object
    */
   public synchronized IData createData(String key)    throws RepositoryException
   {
      RepoTxContext id = new RepoLocalTxContext();
      checkState();
      RepoUtil.validateRepoKey(key);
      return new LocalRepoData(_directory.createData(id,key),_session);
   }

   /**
    *  Create a queue in the hashtable
    *
    *  @param key The key to look up
    *  @return The queue object
    */
   public synchronized IRepoQueue createQueue(String key) throws RepositoryException
   {
      RepoTxContext id = new RepoLocalTxContext();
      checkState();
      RepoUtil.validateRepoKey(key);
      return new LocalRepoQueue(_directory.createQueue(id,key),_session);
   }

   /**
    *  Create a symbolic link from one location in the directory to another
    *
    *  @param symkey The sym link key to look up
    *  @param realkey The actual link key to look up
    */
   public synchronized void createLink(String symkey, String realkey) throws RepositoryException
   {
      RepoTxContext id = new RepoLocalTxContext();
      checkState();
      RepoUtil.validateRepoKey(symkey);
      RepoUtil.validateRepoKey(realkey);
      _directory.createLink(id, symkey, realkey);
   }

   /**
    *  Delete symbolic links in the directory
    *
    *  @param symkey The sym link key to look up
    */
   public synchronized void deleteLink(String symkey) throws RepositoryException
   {
      RepoTxContext id = new RepoLocalTxContext();
      checkState();
      RepoUtil.validateRepoKey(symkey);
      _directory.deleteLink(id, symkey);
   }

   /**
    * Returns true if the symkey is a symbolic link
    *
    *  @param symkey The sym link key to look up
    */
   public synchronized boolean isLink(String symkey) throws RepositoryException
   {
      RepoTxContext id = new RepoLocalTxContext();
      checkState();
      RepoUtil.validateRepoKey(symkey);
      return _directory.isLink(id, symkey);
   }

   /**
    *  Get the directory from the hashtable
    *
    *  @param key The key to look up
    *  @return The requested directory
    */
   public synchronized IRepoDirectory getDirectory(String key) throws RepositoryException
   {
      RepoTxContext id = new RepoLocalTxContext();
      checkState();
      RepoUtil.validateRepoKey(key);
      return new LocalRepoDirectory(_directory.getDirectory(id,key),_session);
   }

   /**
    *  Get all directories in the hashtable
    *
    *  @return An array of all directories
    */
   public synchronized IRepoDirectory[] getAllDirectories() throws RepositoryException
   {
      RepoTxContext id = new RepoLocalTxContext();
      checkState();
      // One client wrapper is made per server directory, in the same order.
      IRepoServerDirectory[] dirs = _directory.getAllDirectories(id);
      LocalRepoDirectory[] localdirs = new LocalRepoDirectory[dirs.length];
      for (int i = 0; i < dirs.length; i++) {
         localdirs[i] = new LocalRepoDirectory(dirs[i], _session);
      }
      return localdirs;
   }

   /**
    *  Get all containers in the hashtable
    *
    *  @return An array of all containers
    */
   public synchronized Object[] getAllContainers() throws RepositoryException
   {
      RepoTxContext id = new RepoLocalTxContext();
      checkState();
      // Each server container is wrapped as the client type that matches it. An unrecognised type
      // aborts the whole call with EXCP035, and no partial array is returned.
      Object[] objs = _directory.getAllContainers(id);
      Object[] containers = new Object[objs.length];
      for (int i = 0; i < objs.length; i++) {
         if (objs[i] instanceof IRepoServerQueue) {
            containers[i] = new LocalRepoQueue((IRepoServerQueue)objs[i], _session);
         }
         else if (objs[i] instanceof IRepoServerDirectory) {
            containers[i] = new LocalRepoDirectory((IRepoServerDirectory)objs[i], _session);
         }
         else if (objs[i] instanceof IRepoServerData) {
            containers[i] = new LocalRepoData((IRepoServerData)objs[i], _session);
         }
         else {
            throw new RepositoryException(EXCP035, null, EXCP035MSG);
         }
      }
      return containers;
   }

   /**
    *  Get queue in the hashtable
    *
    *  @param key The key to look up
    *  @return The q
    */
   public synchronized IRepoQueue getQueue(String key) throws RepositoryException
   {
      RepoTxContext id = new RepoLocalTxContext();
      checkState();
      RepoUtil.validateRepoKey(key);
      return new LocalRepoQueue(_directory.getQueue(id,key),_session);
   }

   /**
    *  Retrieve the key - value pair from the hashtable.
    *
    *  @param key The key to look up
    *  @return The object the key maps to in the hashtable, null if nothing
    *  @exception RepositoryException
    */
   public synchronized Object get(String key) throws RepositoryException
   {
      // The public get always performs the stream check.
      return get(key, true);
   }

   /**
    *  Retrieve the key - value pair from the hashtable.
    *
    *  @param key The key to look up
    *  @return The object the key maps to in the hashtable, null if nothing
    *  @exception RepositoryException
    */
   Object get(String key, boolean checkStream) throws RepositoryException
   {
      RepoTxContext id = new RepoLocalTxContext();
      checkState(checkStream);
      RepoUtil.validateRepoKey(key);
      Object value = _directory.get(id,key);
      // Returned values pass through checkReturnObject before they reach the caller.
      value = RepoUtil.checkReturnObject(value,null,_session);
      return value;
   }

   /**
    *  Retrieve the key - value pair from the hashtable. This is used for setting up the
    * call back parameters in the scheduler. The Scheduler would like to be called back with
    * the actual IS data object being used. This function is special for that. It should be
    * used nowhere else.
    *
    *  @param key The key to look up
    *  @return The object the key maps to in the hashtable, null if nothing
    *  @exception RepositoryException
    */
   public synchronized Object getValueReference(String key) throws RepositoryException
   {
      RepoTxContext id = new RepoLocalTxContext();
      checkState();
      RepoUtil.validateRepoKey(key);
      // Unlike get, this returns the server's value unchanged, without checkReturnObject.
      return _directory.getValueReference(id,key);
   }


   /**
    *  Retrieve the data stream associated with the given key.
    *
    *  @param key The key to look up
    *  @return The data stream represented by the key
    *  @exception RepositoryException
    */
   public synchronized InputStream getRepoInputStream(String key) throws RepositoryException
   {
      InputStream is = null;
      IRepoData indata = null;
      RepoTxContext id = new RepoLocalTxContext();
      checkState();
      RepoUtil.validateRepoKey(key);

      /*
       * This operation is NOT allowed in an explicitly-defined transaction
       */
      if( _directory.inTransaction() )
      {
         String[] p = { "getRepoInputStream" };
         throw new RepositoryException(EXCP031, p, EXCP031MSG);
      }

      try
      {
         Object value = _directory.get(id,key);
         value = RepoUtil.checkReturnObject(value,null,_session);
         // Only a data container can back a stream. Any other value rolls back and fails with
         // EXCP034.
         if( !(value instanceof LocalRepoData)  )
         {
            _session.rollback();
            String[] p = { key };
            throw new RepositoryException(EXCP034,p,EXCP034MSG);
         }
         indata = (LocalRepoData) value;
         is = new RepoInputStream(key, indata, this, _session);
         // The repository is marked as streaming before the commit. Later checkStream calls depend
         // on this flag.
         _session.getRepository().setStream(true);
         _session.commit();
         return is;
      } catch (RepositoryException ex)
      {
         // Any repository failure while opening the stream rolls back before rethrowing.
         _session.rollback();
         throw ex;
      }
   }

   /**
    *  Retrieve the data stream associated with the given key from the server.
    *
    *  @param key The key to look up
    *  @return The data stream represented by the key
    *  @exception RepositoryException
    */
   public synchronized OutputStream getRepoOutputStream(String key) throws RepositoryException
   {
      OutputStream os = null;
      IRepoData outdata = null;
      IDataSharedCursor cursor = null;
      RepoTxContext id = new RepoLocalTxContext();
      checkState();
      RepoUtil.validateRepoKey(key);

      /*
       * This operation is NOT allowed in an explicitly-defined transaction
       */
      if( _directory.inTransaction() )
      {
         String[] p = { "getRepoOutputStream" };
         throw new RepositoryException(EXCP031, p, EXCP031MSG);
      }

      try
      {
         Object value = _directory.get(id,key);
         value = RepoUtil.checkReturnObject(value,null,_session);
         if( !(value instanceof LocalRepoData)  )
         {
            _session.rollback();
            String[] p = { key };
            throw new RepositoryException(EXCP034,p,EXCP034MSG);
         }
         outdata = (LocalRepoData) value;
         // Here an existing data container is opened, so the stream flag is true.
         // createRepoOutputStream passes false for the container it creates.
         os = new RepoOutputStream(key, outdata, this, _session, true, 0);
         _session.getRepository().setStream(true);
         _session.commit();
         return os;
      } catch (RepositoryException ex)
      {
         _session.rollback();
         throw ex;
      }
   }

  /**
   *  Create and retrieve the data stream associated with the given key.
   *
   *  @param key The key to look up
   *  @return The data stream represented by the key
   *  @exception RepositoryException
   */
  public synchronized OutputStream createRepoOutputStream(String key) throws RepositoryException
  {
     OutputStream os = null;
     IRepoData outdata = null;
     RepoTxContext id = new RepoLocalTxContext();
     checkState();
     RepoUtil.validateRepoKey(key);

     /*
      * This operation is NOT allowed in an explicitly-defined transaction
      */
     if( _directory.inTransaction() )
     {
        String[] p = { "createRepoOutputStream" };
        throw new RepositoryException(EXCP031, p, EXCP031MSG);
     }

     try
     {
        // The data container is created and committed in one step together with the stream setup.
        outdata = new LocalRepoData(_directory.createData(id,key),_session);
        os = new RepoOutputStream(key, outdata, this, _session, false, 0);
        _session.getRepository().setStream(true);
        _session.commit();
        return os;
     } catch (RepositoryException ex)
     {
        _session.rollback();
        throw ex;
     }
  }

   /**
    * Tests if the specified object is a key in this hashtable.
    *
    *  @exception RepositoryException
    */
   public synchronized boolean containsKey(String key) throws RepositoryException
   {
      RepoTxContext id = new RepoLocalTxContext();
      checkState();
      RepoUtil.validateRepoKey(key);
      return _directory.containsKey(id,key);
   }

   /**
    *  Retrieves all keys in the hashtable.
    *
    *  @return The enumeration of keys in the table
    *  @exception RepositoryException
    */
   public synchronized Enumeration keys() throws RepositoryException
   {
      RepoTxContext id = new RepoLocalTxContext();
      checkState();
      // Enumerations walk a clone of the directory from getDirectoryClone, not the live one.
      return new RepositoryKeyEnumerator(id,_directory.getDirectoryClone());
   }

   /**
    *  Returns an enumeration of the values in the hashtable.
    *
    *  @return The enumeration of values in the table
    *  @exception RepositoryException
    */
   public synchronized Enumeration elements() throws RepositoryException
   {
      RepoTxContext id = new RepoLocalTxContext();
      checkState();
      return new RepositoryValueEnumerator(id,_directory.getDirectoryClone());
   }

   /**
    *  Gets all entrys for the directory
    *
    *  @return the list of all keys in this directory
    *  @exception RepositoryException
    */
   public synchronized String[] getAllEntryKeys() throws RepositoryException
   {
      RepoTxContext id = new RepoLocalTxContext();
      checkState();
      return _directory.getAllEntryKeys(id);
   }

   /**
    *  Gets all entrys for the directory
    *
    *  @return the list of all elements in this directory
    *  @exception RepositoryException
    */
   public synchronized Object[] getAllEntryElements() throws RepositoryException
   {
      RepoTxContext id = new RepoLocalTxContext();
      checkState();
      return _directory.getAllEntryElements(id);
   }

   /**
    *  Destroys this directory
    *
    */
   public synchronized void destroy()
   {
      // Destroying twice is harmless, and afterwards checkState rejects every call.
      if( _directory != null )
         _directory.destroy();
      _directory = null;
   }

   /**
    *  Get the server object
    *
    *  @return the server object
    */
   public synchronized Object getObject()
   {
      // This is null after destroy().
      return _directory;
   }

   /**
    *  Increments a version on the key entry and returns what the revision number
    *  was prior to this operation.
    *
    *  @param key   the key to increment
    *  @return the original revision for the key
    *  @exception RepositoryException
    */
   public synchronized Object incrementVersion(String key) throws RepositoryException
   {

      RepoTxContext id = new RepoLocalTxContext();
      checkState();
      RepoUtil.validateRepoKey(key);
      Object value = _directory.incrementVersion(id,key);
      value = RepoUtil.checkReturnObject(value,null,_session);
      return value;
   }

   /**
    *  Gets the version info
    *
    *  @param key   the key
    *  @return the version for the key
    *  @exception RepositoryException
    */
  public synchronized int getVersion(String key) throws RepositoryException
  {
      RepoTxContext id = new RepoLocalTxContext();
      checkState();
      RepoUtil.validateRepoKey(key);
      return _directory.getVersion(id,key);
  }

   /**
    *  Gets the version info
    *
    *  @param key   the key
    *  @return the version for the key
    *  @exception RepositoryException
    */
  public synchronized int getCurrentVersion(String key) throws RepositoryException
  {
      RepoTxContext id = new RepoLocalTxContext();
      checkState();
      RepoUtil.validateRepoKey(key);
      return _directory.getCurrentVersion(id,key);
  }

  /**
   *  Gets the version info
   *
   *  @param key   the key
   *  @return the version for the key
   *  @exception RepositoryException
   */
  public synchronized int getOldestVersion(String key) throws RepositoryException
  {
     RepoTxContext id = new RepoLocalTxContext();
     checkState();
     RepoUtil.validateRepoKey(key);
     return _directory.getOldestVersion(id,key);
  }

  /**
    *  Get the object asociated with the passed version
    *
    *  @param key   the key
    *  @param version  the version of the value to retrieve
    *  @return the requested object
    *  @exception  RepositoryException
    */
  public synchronized Object getAsVersion(String key,int version) throws RepositoryException
  {

      RepoTxContext id = new RepoLocalTxContext();
      checkState();
      RepoUtil.validateRepoKey(key);
      RepoUtil.validateVersion(version);
      Object value = _directory.getAsVersion(id,key,version);
      value = RepoUtil.checkReturnObject(value,null,_session);
      return value;
  }

  /**
    *  Get the object asociated with the passed version
    *
    *  @param key   the key
    *  @param version  the relative version of the value to retrieve
    *  @return the requested object
    *  @exception  RepositoryException
    */
  public synchronized Object getAsRelativeVersion(String key,int version) throws RepositoryException
  {

      RepoTxContext id = new RepoLocalTxContext();
      checkState();
      RepoUtil.validateRepoKey(key);
      RepoUtil.validateRelativeVersion(version);
      Object value = _directory.getAsRelativeVersion(id,key,version);
      value = RepoUtil.checkReturnObject(value,null,_session);
      return value;
  }

  /**
   *  Delete oldest version of the object. It is used to perform version cleanup.
   *
   *  @param key   the key
   *  @exception  RepositoryException
   */
   public synchronized void deleteOldestVersion(String key) throws RepositoryException
  {
      RepoTxContext id = new RepoLocalTxContext();
      checkState();
      RepoUtil.validateRepoKey(key);
      _directory.deleteOldestVersion(id,key);
  }

   /**
    *  Register an event listener on the specified key
    *
    *  @param key   the key
    *  @param action  the action to listen for
    *  @param handler  the handler assigned to the request
    *  @exception RepositoryException
    */
   public synchronized void registerEventListener(String key, int action,
                                                  IRepoEventListener handler) throws RepositoryException
   {
      checkState();
      RepoUtil.validateRepoKey(key);
      RepoUtil.validateAction(action);
      _directory.getRepoServer().registerEventListener(key,action,handler);
   }

   /**
    *  Unregister an event listener on the specified key
    *
    *  @param key   the key
    *  @param action  the action to listen for
    *  @param handler  the handler assigned to the request
    *  @exception RepositoryException
    */
   public synchronized void unregisterEventListener(String key, int action, IRepoEventListener handler) throws RepositoryException
   {
      checkState();
      RepoUtil.validateRepoKey(key);
      RepoUtil.validateAction(action);
      _directory.getRepoServer().unregisterEventListener(key,action,handler);
   }

  /**
   * Walks a server directory clone. The first hasMoreElements call positions on the first entry,
   * and the clone is destroyed once the walk is exhausted.
   */
  abstract class RepositoryEnumerator implements java.util.Enumeration
   {
      IRepoServerDirectory _next = null;
      RepoTxContext _id = null;
      boolean _firstTime = true;
      boolean _rc = false;

      RepositoryEnumerator(RepoTxContext id,IRepoServerDirectory next)
      {
         _next = next;
         _id = id;
      }

      public boolean hasMoreElements()
      {
         try
         {
            // Positioning happens lazily, on the first call only, so repeated hasMoreElements
            // calls do not advance.
            if( _firstTime )
            {
               _rc = _next.hasMoreData(_id);
               if( _rc )
                  _rc = _next.next(_id);
               _firstTime = false;
            }
            // When the walk is exhausted, the clone is released once and _next is set to null.
            if( !_rc && _next != null )
            {
               _next.destroy();
               _next = null;
            }
         } catch (RepositoryException e)
         {}
         return _rc;
      }

      abstract public Object getValue();

      public Object nextElement()
      {
         Object res = null;
         // Failing here follows the Enumeration contract once the walk is exhausted or the clone
         // is released.
         if( _next == null || !_rc )
            throw new NoSuchElementException();
         else
         {
            // The current entry is read before advancing to the next one.
            res = getValue();
            try
            {
               _rc = _next.next(_id);
            } catch (RepositoryException e)
            {
               _rc = false;
            }               
         }
         return res;
      }
   }


   class RepositoryKeyEnumerator extends RepositoryEnumerator
   {
      RepositoryKeyEnumerator(RepoTxContext id,IRepoServerDirectory next)
      {
         super(id,next);
      }

      public Object getValue()
      {
         Object obj = null;
         
         try 
         {
            // If reading the key fails, null is returned as the element.
            obj = _next.getKey(_id);
         } catch (RepositoryException e) {}
         return obj;
      }
   }

   class RepositoryValueEnumerator extends RepositoryEnumerator
   {
      RepositoryValueEnumerator(RepoTxContext id,IRepoServerDirectory next)
      {
         super(id,next);
      }

      public Object getValue()
      {
         Object obj = null;
         
         try 
         {
            obj = _next.getValue(_id);
            // Values go through the same checkReturnObject step as get.
            obj = RepoUtil.checkReturnObject(obj,null,_session);
         } catch (RepositoryException e) {}
         return obj;
      }
   }

}
