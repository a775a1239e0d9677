package com.wm.app.repov4.server;

import com.wm.app.repov4.RepositoryDeadlockException;
import com.wm.app.repov4.RepositoryException;
import com.wm.app.repov4.RepositoryNoEntryException;
import com.wm.app.repov4.log.MessageObject;
import com.wm.app.repov4.util.RepoBasicData;
import com.wm.app.repov4.util.RepoCompoundKey;
import com.wm.app.repov4.util.RepoJNDINameParser;
import com.wm.app.repov4.util.RepoMutex;
import com.wm.app.repov4.util.RepoNameParser;
import com.wm.app.repov4.util.RepoTxContext;
import com.wm.data.DataDeadlockException;
import com.wm.data.DataException;
import com.wm.data.DataNoActiveTxnException;
import com.wm.data.IData;
import com.wm.data.IDataSharedCursor;
import com.wm.txn.ITransaction;
import com.wm.txn.TransactionException;

import java.io.IOException;

import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;

/**
 * This class is responsible for providing the server implementation of the
 * IRepoServerDirectory Interface.
 *
 */
public class RepoServerDirectory extends RepoServerCommon 
                                 implements IRepoServerDirectory {

  // Component
  private static String 
                        EXCP001 = "BAR.0010.0001",
                        EXCP002 = "BAR.0010.0002",
                        EXCP003 = "BAR.0010.0003",
                        EXCP004 = "BAR.0010.0004",
                        EXCP005 = "BAR.0010.0005",
                        EXCP007 = "BAR.0010.0007",
                        EXCP008 = "BAR.0010.0008",
                        EXCP009 = "BAR.0010.0009",
                        EXCP011 = "BAR.0010.0011",
                        EXCP012 = "BAR.0010.0012",
                        EXCP013 = "BAR.0010.0013",
                        EXCP014 = "BAR.0010.0014",
                        EXCP015 = "BAR.0010.0015",
                        EXCP017 = "BAR.0010.0017",
                        EXCP018 = "BAR.0010.0018",
                        EXCP019 = "BAR.0010.0019",
                        EXCP020 = "BAR.0014.0400",
                        EXCP021 = "BAR.0010.0021",
                        EXCP022 = "BAR.0010.0022",
                        EXCP023 = "BAR.0010.0023",
                        EXCP024 = "BAR.0010.0024",
                        EXCP026 = "BAR.0010.0026",
                        EXCP027 = "BAR.0010.0027",
                        EXCP030 = "BAR.0010.0030",
                        EXCP1100 ="BAR.0019.1100";

  private static String BUNDLE = "com.wm.app.repov4.resources.RepoExcpMsgs";

  private static String WRAPID = "BAR.0002.0000";

  // Data references
  protected IDataSharedCursor _cursor = null;
  protected IData _data = null;
  protected RepoServer _repoServer = null;
  protected RepoCompoundKey _repoKey = null;

  // Transaction variables
  protected RepoCompoundKey _saveRepoKey = null;

  private int _state = DESTROYED;
  protected RepoNameParser _parser = new RepoNameParser();
  private NameParser _jndiParser = new RepoJNDINameParser();

  private final static int DESTROYED = 2;
  private final static int ACTIVE = 3;

  // Statistics engine
  private RepoServerStats _stats = null;

  // Directory Mutex
  private RepoMutex _mutex = new RepoMutex();

  /**
   * Delegates with no transaction; the statistics engine is set here again although the other
   * constructor already sets it.
   */
  public RepoServerDirectory(IData data, RepoCompoundKey key, RepoServerSession session, RepoServer server)
    throws RepositoryException {

    this(data, key, session, server, null);
    _stats = server.getStatsEngine();
  }

  public RepoServerDirectory(
    IData data, RepoCompoundKey key, RepoServerSession session, RepoServer server, ITransaction trans)
    throws RepositoryException {

    _data = data;
    _cursor = _data.getSharedCursor();
    _repoServer = server;
    _repoKey = key;
    _stats = _repoServer.getStatsEngine();
    _session = session;
    _transaction = trans;

    // When a transaction is supplied the directory registers as a resource and its cursor joins
    // the transaction before use; a join failure aborts construction.
    if (_transaction != null) {
      ((RepoServerTransaction) _transaction).addTxnResource(this);
      try {
        ((RepoServerTransaction) _transaction).getTXN().joinTXN(_cursor);
      } catch (Exception e) {
        throw new RepositoryException(e);
      }
    }

    // Add ourself to the session for cleanup on close.
    _session.addCursor(this);

    // log
    if (RepoServer.hasListener(9)) {
      String[] o = {
        "RepoServerDirectory.constructor()",
        "creating new cursor",
        "key=" + _repoKey.toString() + ", object id=" + Integer.toHexString(_cursor.hashCode())};
      RepoServer.log(new MessageObject(1, 9, "00009", o));
    }

    // The state becomes ACTIVE only after setup succeeds, so a failed construction stays DESTROYED
    // and is refused by checkDirectoryState.
    _state = ACTIVE;
  }

  /**
   * Called to clone the passed in cursor
   */
  private RepoServerDirectory(RepoServerDirectory dir)
    throws RepositoryException {

    _data = dir.getData();
    try {
      // Cursor cloning failures are wrapped so callers see only RepositoryException.
      _cursor = dir.getCursor().getCursorClone();
    } catch (DataException e) {
      throw new RepositoryException(e);
    }

    _repoServer = dir.getRepoServer();
    _repoKey = (RepoCompoundKey) dir.getRepoKey().clone();

    // log
    if (RepoServer.hasListener(9)) {
      String[] o = {
        "RepoServerDirectory.constructor(cursor)",
        "creating cursor clone",
        "key=" + _repoKey.toString() + ", orig object id=" + Integer.toHexString(_cursor.hashCode())
          + ", new object id=" + Integer.toHexString(_cursor.hashCode())};
      RepoServer.log(new MessageObject(1, 9, "00009", o));
    }

    _state = ACTIVE;

    // Add ourself to the session for cleanup on close.
    _session = dir.getSession();
    _session.addCursor(this);

    _transaction = dir.getTransaction();
    // The clone's cursor is not joined here, only the directory is added as a transaction
    // resource.
    if (_transaction != null) {
      ((RepoServerTransaction) _transaction).addTxnResource(this);
    }
  }

  /**
   * Positions this Repository Directory cursor to the specified version.
   * A negative version positions to the current version.
   * Being of use internally to packaged classes it doesn't check for state
   * persistence by the calling methods,only explicit calls to other methods
   */
  boolean positionToVersion(int version) throws RepositoryException {
    // Returns false when the entry is not a version container, when version is 0, or when the
    // requested version is not present. On success the directory cursor is replaced by a cursor
    // inside the version container.
    boolean rc = true;

    try {
      // Init stuff
      Object obj = _cursor.getValue();

      if (obj instanceof IData) {

        if (!isRepoVersion((IData) obj)) {
          rc = false;
        }
        else {
          // Grab the version container
          _cursor.destroy();

          _cursor = ((IData) obj).getSharedCursor();
          // The new inner cursor must join the current transaction or its reads would run outside
          // it.
          addToTransaction(_cursor);
          _cursor.first();

          // Versions start at 1, so 0 never matches.
          if (version == 0) {
            // There is no version 0
            rc = false;
          }
          else if (version >= 0) {
            // Position to specific version
            while (true) {
              obj = _cursor.getValue();
              String key = _cursor.getKey();

              // Repository attribute entries inside the container are skipped; every other key
              // must parse as an integer version number.
              if (obj instanceof IData && isRepoEntry(key)) {
                if (!_cursor.next()) {
                  rc = false;
                  break;
                }
              }
              else {
                // A non-numeric, non-attribute key throws NumberFormatException, which is reported
                // as a RepositoryException.
                int v = (new Integer(key).intValue());

                if (v == version) {
                  // found the version
                  break;
                }

                if (!_cursor.next()) {
                  rc = false;
                  break;
                }
              }
            }
          }
          else {
            // Just get the current version
            _cursor.last();
          }
        }
      }
    } catch (DataNoActiveTxnException e) {
      _session.rollback(true);
      throw new RepositoryDeadlockException(e);
    } catch (DataDeadlockException e) {
      _session.rollback(true);
      throw new RepositoryDeadlockException(e);
    } catch (Exception e) {
      throw new RepositoryException(e);
    }

    return rc;
  }
  
  /**
   * Returns 1 for unversioned entries. For a container the last key is the current version, for
   * example keys attributes,1,2,3 give 3.
   */
  int getVersionCount() throws RepositoryException {
    int version = 1;
    IDataSharedCursor cursor = null;
    
    try {
      Object obj = _cursor.getValue();
      if (obj instanceof IData && isRepoVersion((IData)obj)) {
        // Grab the version container
        cursor = ((IData)obj).getSharedCursor();
        addToTransaction(cursor);
        cursor.last();
        version = new Integer(cursor.getKey()).intValue();
        cursor.destroy();
      }
    }
    catch(DataNoActiveTxnException eat) {
      _session.rollback(true);
      throw new RepositoryDeadlockException(eat);
    }
    catch(DataDeadlockException edf) {
      _session.rollback(true);
      throw new RepositoryDeadlockException(edf);
    }
    catch (Exception e) {
      throw new RepositoryException(e);
    }
    return(version);
  }
  
  /**
   * first() lands on the attributes entry that heads every container, so next() moves to the
   * oldest version; for keys attributes,4,5 this returns 4 once older versions are deleted.
   */
  int getOldestVersionCount() throws RepositoryException {
    int version = 1;
    IDataSharedCursor cursor = null;
    
    try {
      Object obj = _cursor.getValue();
      if (obj instanceof IData && isRepoVersion((IData)obj)) {
        // Grab the version container
        cursor = ((IData)obj).getSharedCursor();
        addToTransaction(cursor);
        cursor.first();
        cursor.next();
        version = new Integer(cursor.getKey()).intValue();
        cursor.destroy();
      }
    }
    catch(DataNoActiveTxnException eat) {
      _session.rollback(true);
      throw new RepositoryDeadlockException(eat);
    }
    catch(DataDeadlockException edf) {
      _session.rollback(true);
      throw new RepositoryDeadlockException(edf);
    }
    catch (Exception e) {
      throw new RepositoryException(e);
    }
    return(version);
  }

  /**
   * If the current value of this directory cursor is a symbolic link,
   * returns a directory positioned on the link target, otherwise null.
   */
  RepoServerDirectory getSymbolicTarget(RepoTxContext tc) throws RepositoryException {
    RepoServerDirectory initDir = null;
    RepoServerDirectory targetDir = null;

    try {
      // Init stuff
      Object obj = _cursor.getValue();

      // Only RepoSymbolicLink values are followed, and only one level, since links to links are
      // refused at creation.
      if (obj instanceof RepoSymbolicLink) {
        initDir = (RepoServerDirectory) _session.getRootDirectory(false);
        targetDir = initDir.positionToKey(tc, 
                                          ((RepoSymbolicLink) obj).getRealPath(),
                                          false);
        initDir.destroy();
      }
    } catch (DataNoActiveTxnException e) {
      if (initDir != null) {
        initDir.destroy();
      }
      if (targetDir != null) {
        targetDir.destroy();
      }
      _session.rollback(true);
      throw new RepositoryDeadlockException(e);
    } catch (DataDeadlockException e) {
      if (initDir != null) {
        initDir.destroy();
      }
      if (targetDir != null) {
        targetDir.destroy();
      }
      _session.rollback(true);
      throw new RepositoryDeadlockException(e);
    } catch (RepositoryDeadlockException edl) {
      if (initDir != null) {
        initDir.destroy();
      }
      if (targetDir != null) {
        targetDir.destroy();
      }
      _session.rollback(true);
      throw edl;
    } catch (RepositoryException e) {
      if (initDir != null) {
        initDir.destroy();
      }
      if (targetDir != null) {
        targetDir.destroy();
      }
      throw e;
    } catch (Exception e) {
      if (initDir != null) {
        initDir.destroy();
      }
      if (targetDir != null) {
        targetDir.destroy();
      }
      throw new RepositoryException(e);
    }

    return targetDir;
  }

  /**
   * Retrieve the IDataSharedCursor object wrapped by this object.
   * @return the object as a IDataSharedCursor
   */
  @Override
  public Object getObject() {
    return _cursor;
  }

  /**
   * Return the compound key of this directory. The key contains
   * the entire key for the position of this directory. The key is used
   * for Repository events and is not actually available to the end
   * user as a returnable value.
   *
   * @return RepoCompoundKey the directory key
   */
  public RepoCompoundKey getRepoKey() {
    return _repoKey;
  }

  /**
   * This method is called when the directory is not moving to a new directory.
   * It modifies the key to reflect that the underlying IDataSharedCursor 
   * has moved to a new position in the Repository.
   *  Since almost any set operation could move the IDataSharedCursor the 
   * key becomes invalid, it is then reset so that it will match the 
   * IDataSharedCursor structure.
   *
   * @param key the key parsed from the input key
   */
  void resetRepoEntryKey(RepoCompoundKey key) throws RepositoryException {

    _repoKey.setKey(key.getKey());
    _repoKey.setKeyPos(key.getKeyPos());
    _repoKey.resetFullKey();
  }

  /**
   * Return the IDataSharedCursor object that contains the actual data of 
   * of the Repository
   *
   * @return The actual Repository data
   */
  IDataSharedCursor getCursor() {
    return _cursor;
  }

  /**
   * Return the IData structure that contains the Repository data including
   * Directories.
   *
   * @return Repository Data object
   */
  IData getData() {
    return _data;
  }

  /**
   * Return the RepoServer object that created this Directory object.
   *
   * @return RepoServer object
   */
  public RepoServer getRepoServer() {
    return _repoServer;
  }

  /** 
   * Insert an object into this Directory. An error is raised if an
   * object already exists with this key.
   *
   * Example: <br>
   *
   *  rootDirectory.insert( "MyKeyValue", IData );
   *
   * @param inskey entry key
   * @param value object to insert
   * @exception com.wm.app.repov4.RepositoryException
   *            if an exception occurs
   */
  public void insert(RepoTxContext tc, String inskey, Object value)
    throws RepositoryException {
    RepoCompoundKey key = new RepoCompoundKey(inskey);
    RepoServerDirectory directory = null;
    Object obj = value;

    // log
    if (RepoServer.hasListener(9)) {
      String[] o = {
        "RepoServerDirectory.insert()",
        "entry",
        "directory key=" + _repoKey.getKey() + ", key=" + inskey + ", cursor object id=" + Integer.toHexString(_cursor.hashCode())};
      RepoServer.log(new MessageObject(1, 9, "00009", o));
    }

    try {
      checkDirectoryState(tc);

      // Position the cursor in the case when the key parameter
      // describes a directory path

      if (key.getCtxKey() != null) {
        directory = positionToKey(tc, key.getCtxKey(), true);
      }
      else {
        directory = (RepoServerDirectory) this.getDirectoryClone();
      }

      // If an object already exists with this key, then raise the exception

      if (directory.containsKey(tc, key.getRawKey())) {
        String[] p = { key.getRawKey()};
        throw new RepositoryException(EXCP008, p, "Directory: {2} already exists");
      }

      // Call checkRemoteRef() to handle the possiblity that
      // we are inserting an object into a remote directory.
      value = checkRemoteRef(value);

      // The new entry is placed after the clone's current position, not at a sorted place.
      directory.getCursor().insertAfter(key.getRawKey(), value);

      // Reset the key to the inserted entry
      directory.resetRepoEntryKey(key);

      // Fire off a change event for the entry created.
      // Note that since we are staying in the same directory we put
      // in two events, one for the repository entry and one for the repository.
      _session.fireEvent(createChangeEvent(directory.getRepoKey().getFullRawCtx(),
                                           4,
                                           key.getRawKey(),
                                           "insert"));
      _session.fireEvent(createChangeEvent(directory.getRepoKey().getFullRawKey(),
                                           1,
                                           key.getRawKey(),
                                           "insert"));

      // The clone is closed on success; every catch also closes it, releases the mutex, and rolls
      // back the session only for deadlock-type failures.
      closeDirectory(directory);
    } catch (DataNoActiveTxnException e) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      _session.rollback(true);
      throw new RepositoryDeadlockException(e);
    } catch (DataDeadlockException e) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      _session.rollback(true);
      throw new RepositoryDeadlockException(e);
    } catch (RepositoryDeadlockException edl) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      _session.rollback(true);
      throw edl;
    } catch (RepositoryException e) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      throw e;
    } catch (Exception e) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      throw new RepositoryException(EXCP001, e);
    }

    // Statistics count only successful operations; they are updated before the final unlock.
    if (_stats != null) {
      _stats.increment(0);
    }

    _mutex.unlock(tc);
  }

  /** 
   * Update an existing object in this Directory. An error is raised 
   * if an object doesn't exist with this key. The update is to the
   * latest version of the object if it is versioned.
   *
   *  Example: <br/>
   *
   *  rootDirectory.update( "MyKeyValue", IData ); <br/>
   *
   * @param updkey The target key for the update. The key specifies the 
   *            object to be replaced. 
   * @param value The replacing object
   * @exception com.wm.app.repov4.RepositoryException
   *            if an exception occurs
   */
  public void update(RepoTxContext tc, String updkey, Object value)
    throws RepositoryException {
    RepoServerDirectory directory = null;
    RepoServerDirectory dir = null;
    RepoCompoundKey key = new RepoCompoundKey(updkey);
    Object obj = value;

    // log
    if (RepoServer.hasListener(9)) {
      String[] o = {
        "RepoServerDirectory.update()",
        "entry",
        "directory key=" + _repoKey.getFullKey() + "key=" + updkey + ", cursor object id=" + Integer.toHexString(_cursor.hashCode())};
      RepoServer.log(new MessageObject(1, 9, "00009", o));
    }

    try {
      checkDirectoryState(tc);

      directory = positionToKey(tc, key.getFullKey(), false);

      // Check to see if this directory is a symbolic link
      dir = directory.getSymbolicTarget(tc);
      if (dir != null) {
        closeDirectory(directory);
        directory = dir;
        dir = null;
      }

      // Repository directories can not be stored as values
      if(value instanceof RepoServerData && isRepoDirectory(((RepoServerData)value).getData())) {
        throw new RepositoryException(EXCP020, null,"Illegal argument, Repository Directory object can not be stored");
      }

      Object o = directory.getCursor().getValue();

      // The update may not replace a directory entry.
      if (o instanceof IData && isRepoDirectory((IData) o)) {
        String[] p = { updkey};
        throw new RepositoryException(EXCP027, p, "Directory: can not be target of an update for entry {2}");
      }

      // Call checkRemoteRef() to handle the possiblity that
      // we are attempting to place an object into a remote directory.
      value = checkRemoteRef(value);

      // For a versioned entry this moves into the container so setValue writes the newest version;
      // older versions are kept. For unversioned entries the position stays on the entry.
      directory.positionToVersion(-1); // Get current version

      directory.getCursor().setValue(value);

      // Fire off a change event for the entry modification
      // Note that since we are staying in the same directory we put
      // in two events, one for the repository entry and one for the repository.

      _session.fireEvent(createChangeEvent(directory.getRepoKey().getFullRawCtx(),
                                           4,
                                           directory.getRepoKey().getRawKey(),
                                           "update"));
      _session.fireEvent(createChangeEvent(directory.getRepoKey().getFullRawKey(),
                                           4,
                                           directory.getRepoKey().getRawKey(),
                                           "update"));

      closeDirectory(directory);
    } catch (DataNoActiveTxnException e) {
      closeDirectory(directory);
      closeDirectory(dir);
      _mutex.unlock(tc);
      _session.rollback(true);
      throw new RepositoryDeadlockException(e);
    } catch (DataDeadlockException e) {
      closeDirectory(directory);
      closeDirectory(dir);
      _mutex.unlock(tc);
      _session.rollback(true);
      throw new RepositoryDeadlockException(e);
    } catch (RepositoryDeadlockException edl) {
      closeDirectory(directory);
      closeDirectory(dir);
      _mutex.unlock(tc);
      _session.rollback(true);
      throw edl;
    } catch (RepositoryException e) {
      closeDirectory(directory);
      closeDirectory(dir);
      _mutex.unlock(tc);
      throw e;
    } catch (Exception e) {
      closeDirectory(directory);
      closeDirectory(dir);
      _mutex.unlock(tc);
      throw new RepositoryException(EXCP002, e);
    }

    // Increment the statistics engine
    if (_stats != null) {
      _stats.increment(2);
    }
    
    _mutex.unlock(tc);
  }

  /** 
   * Rename the key for the object.
   *
   *  Example: <br/>
   *
   *  rootDirectory.rename( "MyKeyValue", "mykey" ); 
   *
   * @param oldkey The target key for the rename. The key specifies the 
   *               object to be renamed. 
   * @param newkey The new key name of the object. The key has to specify a 
   *               a key within this directory. The compound key cannot be 
   *               the target of a rename.
   * @exception com.wm.app.repov4.RepositoryException
   *            if an exception occurs
   */
  public void rename(RepoTxContext tc, String oldkey, String newkey)
    throws RepositoryException {
    RepoServerDirectory directory = null;
    RepoCompoundKey okey = new RepoCompoundKey(oldkey);
    RepoCompoundKey nkey = new RepoCompoundKey(newkey);

    // log
    if (RepoServer.hasListener(9)) {
      String[] o = {
        "RepoServerDirectory.rename()",
        "entry",
        "directory key=" + _repoKey.getFullKey() + "oldkey=" + oldkey + ", newkey=" + newkey + ", directory object id=" + Integer.toHexString(_cursor.hashCode())};
      RepoServer.log(new MessageObject(1, 9, "00009", o));
    }

    try {
      checkDirectoryState(tc);

      // Renaming only changes a key inside one directory, so a compound new key is refused.
      if (nkey.getCtxKey() != null) {
        String[] p = { newkey};
        throw new RepositoryException(EXCP021, p, "Directory: new key {2} can not be a compound key");
      }

      directory = positionToKey(tc, okey.getFullKey(), false);

      // If an object already exists with this key, then raise the exception

      if (directory.containsKey(tc, newkey)) {
        String[] p = { newkey};
        throw new RepositoryException(EXCP008, p, "Directory: {2} already exists");
      }

      directory.getCursor().setKey(nkey.getRawKey());
      // This directory's key is reset to the new name, not the clone's.
      this.resetRepoEntryKey(nkey);
      
      closeDirectory(directory);
    } catch (DataNoActiveTxnException e) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      _session.rollback(true);
      throw new RepositoryDeadlockException(e);
    } catch (DataDeadlockException e) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      _session.rollback(true);
      throw new RepositoryDeadlockException(e);
    } catch (RepositoryDeadlockException edl) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      _session.rollback(true);
      throw edl;
    } catch (RepositoryException e) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      throw e;
    } catch (Exception e) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      throw new RepositoryException(EXCP003, e);
    }

    // Increment the statistics engine
    if (_stats != null) {
      _stats.increment(2);
    }
    
    _mutex.unlock(tc);
  }

  /** 
   * Delete the specified object from the Repository. 
   *
   *  Example: <br/>
   *
   *  rootDirectory.delete( "MyKeyValue" );
   *
   * @param delkey The target key for the deletion. The key specifies the 
   *               object to be deleted. 
   * @exception com.wm.app.repov4.RepositoryException
   *            if an exception occurs
   */
  public void delete(RepoTxContext tc, String delkey) throws RepositoryException {
    boolean rc = false;
    boolean local = false;
    RepoServerDirectory directory = null;
    RepoServerDirectory dir = null;
    RepoCompoundKey key = new RepoCompoundKey(delkey);

    // log
    if (RepoServer.hasListener(9)) {
      String[] o = {
        "RepoServerDirectory.delete()",
        "entry",
        "directory key=" + _repoKey.getFullKey() + "key=" + delkey + ", cursor object id=" + Integer.toHexString(_cursor.hashCode())};
      RepoServer.log(new MessageObject(1, 9, "00009", o));
    }

    try {
      checkDirectoryState(tc);

      directory = positionToKey(tc, key.getFullKey(), false);

      // Check to see if the target of the delete is a symbolic link
      // if so remove the entry that resolves to the target as well
      dir = directory.getSymbolicTarget(tc);
      if (dir != null) {
        // Check to see if the symbolic link target is a repository entry
        // if not then we need to delete that first
        if (!dir.isRepoEntry(dir.getRepoKey().getRawKey())) {
          dir.getCursor().delete();
          _session.fireEvent(createChangeEvent(dir.getRepoKey().getFullRawCtx(),
                                               4,
                                               dir.getRepoKey().getRawKey(),
                                               "delete"));

          _session.fireEvent(createChangeEvent(dir.getRepoKey().getFullRawKey(),
                                               2,
                                               dir.getRepoKey().getRawKey(),
                                               "delete"));
        }

        closeDirectory(dir);
        dir = null;
      }

      // Once we've removed the the entry resolved by the symbolic link
      // we remove the symbolic link

      rc = directory.getCursor().delete();

      // Fire off a change event for the entry deletion
      // Note that since we are staying in the same directory we put
      // in two events, one for the repository entry and one for the repository.

      _session.fireEvent(createChangeEvent(directory.getRepoKey().getFullRawCtx(),
                                           4,
                                           directory.getRepoKey().getRawKey(),
                                           "delete"));
      _session.fireEvent(createChangeEvent(directory.getRepoKey().getFullRawKey(),
                                           2,
                                           directory.getRepoKey().getRawKey(),
                                           "delete"));

      closeDirectory(directory);
    } catch (DataNoActiveTxnException e) {
      closeDirectory(directory);
      closeDirectory(dir);
      _mutex.unlock(tc);
      _session.rollback(true);
      throw new RepositoryDeadlockException(e);
    } catch (DataDeadlockException e) {
      closeDirectory(directory);
      closeDirectory(dir);
      _mutex.unlock(tc);
      _session.rollback(true);
      throw new RepositoryDeadlockException(e);
    } catch (RepositoryDeadlockException edl) {
      closeDirectory(directory);
      closeDirectory(dir);
      _mutex.unlock(tc);
      _session.rollback(true);
      throw edl;
    } catch (RepositoryException e) {
      closeDirectory(directory);
      closeDirectory(dir);
      _mutex.unlock(tc);
      throw e;
    } catch (Exception e) {
      closeDirectory(directory);
      closeDirectory(dir);
      _mutex.unlock(tc);
      String[] parms = { e.toString()};
      throw new RepositoryException(EXCP007, e);
    }

    // Increment the statistics engine
    if (_stats != null) {
      _stats.increment(1);
    }
    
    _mutex.unlock(tc);
  }

  /**
   * Create all the intermediate directories and the directory
   * specified by the compound key. If directories on the hierarchy,
   * exists, the existing directories are populated in the tree.
   *
   * Example: <br>
   * rootDirectory.createDirectories( "dir1/dir2/dir3" );
   *
   * @param dirkey compound key, e.g. dir1/subdir1
   * @return Newly created directory object
   * @exception com.wm.app.repov4.RepositoryException
   *            if an exception occurs
   */
  public IRepoServerDirectory createDirectories(RepoTxContext tc, String dirkey)
    throws RepositoryException {
    // Each path segment is either created or opened in turn. Example: "a/b/c" with "a" present
    // opens a, creates b in a, then creates c in b. Intermediate directories are closed once the
    // next level exists, but never this directory.
    IRepoServerDirectory directory = this;
    // A fresh parser is used per call rather than the shared field.
    NameParser jndiParser = new RepoJNDINameParser();
    try {
      checkDirectoryState(tc);
      Name dirs = jndiParser.parse(dirkey);
      int size = dirs.size();
      IRepoServerDirectory dir = null;
      for (int i = 0; i < size; i++) {
        String tempkey = dirs.get(i);
        // containsKey also locks and unlocks the mutex on the current level, so each step is a
        // separate lock cycle.
        if (!directory.containsKey(tc, tempkey)) {

          dir = directory.createDirectory(tc, tempkey);
          if (directory != this)
            closeDirectory((RepoServerDirectory) directory);
        }
        else {
          // When the segment already exists, the directory opened for it here is not closed when
          // the loop moves on.
          dir = directory.getDirectory(tc, tempkey);
        }
        directory = dir;
      }
    } catch (RepositoryDeadlockException edl) {
      if (directory != this)
        closeDirectory((RepoServerDirectory) directory);
      _mutex.unlock(tc);
      _session.rollback(true);
      throw edl;
    } catch (RepositoryException e) {
      if (directory != this)
        closeDirectory((RepoServerDirectory) directory);
      _mutex.unlock(tc);
      throw e;
    } catch (Exception e) {
      if (directory != this)
        closeDirectory((RepoServerDirectory) directory);
      _mutex.unlock(tc);
      throw new RepositoryException(EXCP001, e);
    }

    // Increment the statistics engine
    if (_stats != null) {
      _stats.increment(7);
    }

    _mutex.unlock(tc);

    return directory;
  }

  /**
   * Creates a new Directory object and inserts it at the current location
   * of this cursor. The new object is returned from this method.
   *
   *  Example: <br>
   *    dirObj = curs.createDirectory( "dir1" );
   *
   * @param dirkey The key of the new Directory. The key must not be an
   *               existing key in the location to where the new directory
   *               will be inserted.
   * @return IRepoServerDirectory object
   * @exception com.wm.app.repov4.RepositoryException
   *            if an exception occurs
   */

  public IRepoServerDirectory createDirectory(RepoTxContext tc, String dirkey) 
    throws RepositoryException {
    RepoServerDirectory directory = null, newdirectory = null;
    String dirName = null;
    String dirUrl = null;
    IData data = null;
    RepoCompoundKey key = new RepoCompoundKey(dirkey);

    // log
    if (RepoServer.hasListener(9)) {
      String[] o = {
        "RepoServerDirectory.createDirectory()",
        "entry",
        "directory key=" + _repoKey.getKey() + ", key=" + dirkey + ", cursor object id=" + Integer.toHexString(_cursor.hashCode())};
      RepoServer.log(new MessageObject(1, 9, "00009", o));
    }

    try {
      checkDirectoryState(tc);

      if (key.getCtxKey() != null) {
        directory = positionToKey(tc, key.getCtxKey(), true);
      }
      else {
        directory = (RepoServerDirectory) getDirectoryClone();
      }

      if (directory.containsKey(tc, key.getRawKey())) {
        String[] p = { key.getRawKey()};
        throw new RepositoryException(EXCP008, p, "Directory {2} already exists");
      }

      // The new directory is an IData inserted after the clone's position; the attributes entry
      // written next is what makes isRepoDirectory accept it.
      data = directory.getCursor().insertDataAfter(key.getRawKey());

      // We must create the repository structure on this first level
      // for the directory we just created.

      IDataSharedCursor c = data.getSharedCursor();
      addToTransaction(c);
      // The attributes entry must be the first child; positionToVersion, getOldestVersionCount and
      // the listing loops rely on skipping it.
      c.insertAfter("$$$REPO_Directory_Attributes",
        RepoBasicData.create());
      c.home();
      c.destroy();

      // Now create the new directory on a clone of the key
      // and reset its key to the new entry.

      RepoCompoundKey newkey = (RepoCompoundKey) directory.getRepoKey().clone();
      // The new directory shares the current transaction so it rolls back with the session.
      newdirectory = new RepoServerDirectory(data, newkey, _session, _repoServer, _transaction);

      newdirectory.resetRepoEntryKey(key);

      // Fire off the create event
      _session.fireEvent(
        createChangeEvent(
          newdirectory.getRepoKey().getFullRawCtx(),
          4,
          key.getRawKey(),
          "createDirectory"));
      _session.fireEvent(
        createChangeEvent(
          newdirectory.getRepoKey().getFullRawKey(),
          1,
          key.getRawKey(),
          "createDirectory"));

      // switchContext is done after the events fire, so the events still carry the parent context
      // and the new key.
      newdirectory.getRepoKey().switchContext();

      closeDirectory(directory);
    } catch (DataNoActiveTxnException e) {
      closeDirectory(directory);
      closeDirectory(newdirectory);
      _mutex.unlock(tc);
      _session.rollback(true);
      throw new RepositoryDeadlockException(e);
    } catch (DataDeadlockException e) {
      closeDirectory(directory);
      closeDirectory(newdirectory);
      _mutex.unlock(tc);
      _session.rollback(true);
      throw new RepositoryDeadlockException(e);
    } catch (RepositoryDeadlockException edl) {
      closeDirectory(directory);
      closeDirectory(newdirectory);
      _mutex.unlock(tc);
      _session.rollback(true);
      throw edl;
    } catch (RepositoryException e) {
      closeDirectory(directory);
      closeDirectory(newdirectory);
      _mutex.unlock(tc);
      throw e;
    } catch (Exception e) {
      closeDirectory(directory);
      closeDirectory(newdirectory);
      _mutex.unlock(tc);
      throw new RepositoryException(EXCP001, e);
    }

    // Increment the statistics engine
    if (_stats != null) {
      _stats.increment(7);
    }
    
    _mutex.unlock(tc);
    return newdirectory;
  }

  /**
   * Creates the a Data object and inserts
   * it at the current location of this cursor. The new object is returned
   * from this method.
   *
   *  Example: <br>
   *
   *    dataObj = curs.createData( "dir1" );<br>
   *
   * @param dirkey The key of the new Data object. The key must NOT be an
   *               existing key in the location to where the new object
   *               will be inserted.
   * @return Data object
   * @exception com.wm.app.repov4.RepositoryException
   *            RepositoryException if an exception occurs
   */
  public IRepoServerData createData(RepoTxContext tc, String dirkey) 
    throws RepositoryException {
    RepoServerDirectory directory = null;
    IRepoServerData newData = null;
    IData data = null;
    RepoCompoundKey key = new RepoCompoundKey(dirkey);

    // log
    if (RepoServer.hasListener(9)) {
      String[] o = {
        "RepoServerDirectory.createData()",
        "entry",
        "directory key=" + _repoKey.getKey() + ", key=" + key + ", cursor object id=" + Integer.toHexString(_cursor.hashCode())};
      RepoServer.log(new MessageObject(1, 9, "00009", o));
    }

    try {
      checkDirectoryState(tc);

      if (key.getCtxKey() != null) {
        directory = positionToKey(tc, key.getCtxKey(), true);
      }
      else {
        directory = (RepoServerDirectory) getDirectoryClone();
      }

      if (directory.containsKey(tc, key.getRawKey())) {
        String[] p = { key.getRawKey()};
        throw new RepositoryException(EXCP008, p, "Directory {2} already exists");
      }

      data = directory.getCursor().insertDataAfter(key.getRawKey());

      // We must create the repository structure for this new object

      IDataSharedCursor c = data.getSharedCursor();
      addToTransaction(c);
      // The data attributes entry is what isRepoData later tests for.
      c.insertAfter("$$$REPO_IData_Attributes",
        RepoBasicData.create());
      c.home();
      c.destroy();

      // Now we must create the new data object and reset the original
      // directory's key. Note the clone must be made of the key before
      // resetting the original directory key.

      RepoCompoundKey newkey = (RepoCompoundKey) directory.getRepoKey().clone();
      newkey.setKey(key.getRawKey());
      newkey.switchContext();

      newData = new RepoServerData(data, newkey, _session, _repoServer);
      directory.resetRepoEntryKey(key);

      // Fire off the create event

      _session.fireEvent(
        createChangeEvent(
          directory.getRepoKey().getFullRawCtx(),
          4,
          key.getRawKey(),
          "createData"));
      _session.fireEvent(
        createChangeEvent(
          directory.getRepoKey().getFullRawKey(),
          1,
          key.getRawKey(),
          "createData"));

      closeDirectory(directory);
    } catch (DataNoActiveTxnException e) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      _session.rollback(true);
      throw new RepositoryDeadlockException(e);
    } catch (DataDeadlockException e) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      _session.rollback(true);
      throw new RepositoryDeadlockException(e);
    } catch (RepositoryDeadlockException edl) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      _session.rollback(true);
      throw edl;
    } catch (RepositoryException e) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      throw e;
    } catch (Exception e) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      throw new RepositoryException(EXCP001, e);
    }

    // Increment the statistics engine
    if (_stats != null) {
      _stats.increment(7);
    }
    
    _mutex.unlock(tc);
    
    return newData;
  }

  /**
   * Creates a queue container Object and inserts it at the 
   * current location of this cursor. The new queue object is returned from
   * this method.
   *
   *  Example: <br>
   *
   *  dataObj = curs.createQueue( "dir1" ); <br>
   *
   *
   * @param quekey The key of the new Queue. The key must NOT be an existing
   *               key in the location to where the new queue will be
   *               inserted.
   * @return Queue object
   * @exception com.wm.app.repov4.RepositoryException
   *            RepositoryException if an exception occurs
   */
  public IRepoServerQueue createQueue(RepoTxContext tc, String quekey) throws RepositoryException {
    RepoServerDirectory directory = null;
    RepoServerQueue newQueue = null;
    IData data = null, queue = null;
    RepoCompoundKey key = new RepoCompoundKey(quekey);

    // log
    if (RepoServer.hasListener(9)) {
      String[] o = {
        "RepoServerDirectory.createQueue()",
        "entry",
        "directory key=" + _repoKey.getKey() + ", key=" + quekey + ", cursor object id=" + Integer.toHexString(_cursor.hashCode())};
      RepoServer.log(new MessageObject(1, 9, "00009", o));
    }

    try {
      checkDirectoryState(tc);

      if (key.getCtxKey() != null) {
        directory = positionToKey(tc, key.getCtxKey(), true);
      }
      else {
        directory = (RepoServerDirectory) getDirectoryClone();
      }

      if (directory.containsKey(tc, key.getRawKey())) {
        String[] p = { key.getRawKey()};
        throw new RepositoryException(EXCP008, p, "Directory: {2} already exists");
      }

      data = directory.getCursor().insertDataAfter(key.getRawKey());

      // We must create the repository structure for this new QUEUE object

      IDataSharedCursor c = data.getSharedCursor();
      addToTransaction(c);
      // A queue holds an attributes entry followed by a "QUEUE" container for the elements.
      c.insertAfter(
                    "$$$REPO_Queue_Attributes",
                    RepoBasicData.create());
      // Container for the queue itself
      queue = c.insertDataAfter("QUEUE");
      
      c.home();
      c.destroy();
      
      // The queue shares the directory's key object, which the next line resets to the new entry.
      newQueue = new RepoServerQueue(data,directory.getRepoKey(),queue,_session,_repoServer);

      directory.resetRepoEntryKey(key);

      // Fire off the create event

      _session.fireEvent(createChangeEvent(
                                           directory.getRepoKey().getFullRawCtx(),
                                           4, key.getRawKey(), "createQueue"));
      _session.fireEvent(createChangeEvent(
                                           directory.getRepoKey().getFullRawKey(),
                                           1, key.getRawKey(),
                                           "createQueue"));
      closeDirectory(directory);
    } catch (DataNoActiveTxnException e) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      _session.rollback(true);
      throw new RepositoryDeadlockException(e);
    } catch (DataDeadlockException e) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      _session.rollback(true);
      throw new RepositoryDeadlockException(e);
    } catch (RepositoryDeadlockException edl) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      _session.rollback(true);
      throw edl;
    } catch (RepositoryException e) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      throw e;
    } catch (Exception e) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      throw new RepositoryException(EXCP001, e);
    }
    
    // Increment the statistics engine
    if (_stats != null) {
      _stats.increment(7);
    }
    
    _mutex.unlock(tc);

    return newQueue;
  }

  /** 
   * Create a symbolic link and put it in this directory.
   *
   *  Example: <br/>
   *
   *  rootDirectory.createLink( "sym1", "key1" );
   *
   * @param symkey symbolic link
   * @param realkey link target to be used in symbolic link
   * @exception com.wm.app.repov4.RepositoryException
   *            if an exception occurs
   */
  public void createLink(RepoTxContext tc, String symkey, String realkey) throws RepositoryException {
    RepoServerDirectory directory = null;
    RepoCompoundKey key = new RepoCompoundKey(realkey);
    RepoCompoundKey skey = new RepoCompoundKey(symkey);
    Object obj = null;

    // log
    if (RepoServer.hasListener(9)) {
      String[] o = {
        "RepoServerDirectory.createLink()",
        "entry",
        "directory key=" + _repoKey.getKey() + ", symkey=" + symkey + ", realkey=" + realkey + ", cursor object id=" + Integer.toHexString(_cursor.hashCode())};
      RepoServer.log(new MessageObject(1, 9, "00009", o));
    }

    try {
      checkDirectoryState(tc);

      // Needed to find directories using absolute paths outside of current directory
      RepoServerDirectory rootdir = (RepoServerDirectory) _session.getRootDirectory(false);

      directory = rootdir.positionToKey(tc, key.getFullKey(), false);
      closeDirectory(rootdir);

      obj = directory.getCursor().getValue();

      // Attribute entries, directories and repository data objects are refused as link targets.
      if (obj instanceof IData) {
        // Repository entries can not be targets of a symbolic link
        if (isRepoEntry(directory.getRepoKey().getRawKey())) {
          closeDirectory(directory);
          String[] p = { realkey};
          throw new RepositoryException(EXCP017, p, "{2} is an invalid symbolic link target");
        }

        // Directories can not be targets of a symbolic link
        else if (isRepoDirectory((IData) obj)) {
          closeDirectory(directory);
          String[] p = { realkey};
          throw new RepositoryException(EXCP018, p, "{2} is a repository directory and an invalid symbolic link target");
        }
        // Repository IData can not be targets of a symbolic link
        else if (isRepoData((IData) obj)) {
          closeDirectory(directory);
          String[] p = { realkey};
          throw new RepositoryException(EXCP019, p, "{2} is a repository IData object and an invalid symbolic link target");
        }
      }

      // Links to links are refused, so getSymbolicTarget only ever follows one level.
      if (obj instanceof RepoSymbolicLink) {
        closeDirectory(directory);
        String[] p = { realkey};
        throw new RepositoryException(EXCP023, p, "{2} is a symbolic link and is invalid as a symbolic link target");
      }

      // If we get this far we can safely insert the symbolic link

      this.insert(tc, skey.getRawKey(), new RepoSymbolicLink(realkey));

      closeDirectory(directory);

      // Increment the statistics engine
      // Note since insert is called the event fires and the
      // statistics engine reflects the insert.

      if (_stats != null) {
        _stats.increment(0);
      }
    } catch (DataNoActiveTxnException e) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      _session.rollback(true);
      throw new RepositoryDeadlockException(e);
    } catch (DataDeadlockException e) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      _session.rollback(true);
      throw new RepositoryDeadlockException(e);
    } catch (RepositoryDeadlockException edl) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      _session.rollback(true);
      throw edl;
    } catch (RepositoryException e) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      throw e;
    } catch (Exception e) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      throw new RepositoryException(EXCP001, e);
    }

    // Increment the statistics engine
    if (_stats != null) {
      _stats.increment(7);
    }
    _mutex.unlock(tc);
  }

  /** 
   * Delete a previously created symbolic link. An error is raised
   * if the entry is not a symbolic link.
   *
   *  Example: <br/>
   *
   *  rootDirectory.deleteLink( "sym1" );
   *
   * @param symkey symbolic link
   * @exception com.wm.app.repov4.RepositoryException
   *            if an exception occurs
   */

  public void deleteLink(RepoTxContext tc, String symkey) throws RepositoryException {
    RepoServerDirectory directory = null;
    RepoCompoundKey key = new RepoCompoundKey(symkey);
    Object obj = null;

    // log
    if (RepoServer.hasListener(9)) {
      String[] o = {
        "RepoServerDirectory.deleteLink()",
        "entry",
        "directory key=" + _repoKey.getKey() + ", symkey=" + symkey + ", cursor object id=" + Integer.toHexString(_cursor.hashCode())};
      RepoServer.log(new MessageObject(1, 9, "00009", o));
    }

    try {
      checkDirectoryState(tc);

      directory = positionToKey(tc, key.getFullKey(), false);

      obj = directory.getCursor().getValue();

      // Only link entries may be deleted here; the catch-all below also reports every other
      // failure as "not a symbolic link".
      if (!(obj instanceof RepoSymbolicLink)) {
        String[] p = { symkey};
        throw new RepositoryException(EXCP009, p, "entry {2} is not a symbolic link");
      }

      directory.getCursor().delete();

      // Fire off a change event for the entry deletion
      // Note that since we are staying in the same directory we put
      // in two events, one for the repository entry and one for the repository.

      _session.fireEvent(
        createChangeEvent(
          directory.getRepoKey().getFullRawCtx(),
          4,
          symkey,
          "deleteLink"));
      _session.fireEvent(
        createChangeEvent(
          directory.getRepoKey().getFullRawKey(),
          2,
          symkey,
          "deleteLink"));

      closeDirectory(directory);
    } catch (DataNoActiveTxnException e) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      _session.rollback(true);
      throw new RepositoryDeadlockException(e);
    } catch (DataDeadlockException e) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      _session.rollback(true);
      throw new RepositoryDeadlockException(e);
    } catch (RepositoryDeadlockException edl) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      _session.rollback(true);
      throw edl;
    } catch (RepositoryException e) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      throw e;
    } catch (Exception e) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      String[] p = { symkey};
      throw new RepositoryException(EXCP009, p, "entry {2} is not a symbolic link");
    }

    // Increment the statistics engine
    if (_stats != null) {
      _stats.increment(1);
    }

    _mutex.unlock(tc);
  }

  /** 
   * Check whether the specified key is a symbolic link or not.
   *
   * @param symkey symbolic link
   * @exception com.wm.app.repov4.RepositoryException
   *            if an exception occurs
   * @return true  - the key is a symbolic link
   *         false - the key is not a symbolic link
   */
  public boolean isLink(RepoTxContext tc, String symkey) throws RepositoryException {
    boolean rc = false;
    RepoServerDirectory directory = null;
    RepoServerDirectory dir = null;
    RepoCompoundKey key = new RepoCompoundKey(symkey);

    // log
    if (RepoServer.hasListener(9)) {
      String[] o = {
        "RepoServerDirectory.isLink()",
        "entry",
        "directory key=" + _repoKey.getKey() + ", symkey=" + symkey + ", cursor object id=" + Integer.toHexString(_cursor.hashCode())};
      RepoServer.log(new MessageObject(1, 9, "00009", o));
    }

    try {
      checkDirectoryState(tc);

      directory = positionToKey(tc, key.getFullKey(), false);

      // A non-link entry yields null and so false; a missing key throws
      // RepositoryNoEntryException, which is not turned into false here.
      dir = directory.getSymbolicTarget(tc);
      if (dir != null) {
        closeDirectory(dir);
        rc = true;
      }

      closeDirectory(directory);
    } catch (RepositoryDeadlockException edl) {
      closeDirectory(directory);
      closeDirectory(dir);
      _mutex.unlock(tc);
      _session.rollback(true);
      throw edl;
    } catch (RepositoryException e) {
      closeDirectory(directory);
      closeDirectory(dir);
      _mutex.unlock(tc);
      throw e;
    } catch (Exception e) {
      closeDirectory(directory);
      closeDirectory(dir);
      _mutex.unlock(tc);
      throw new RepositoryException(e);
    }

    // Increment the statistics engine
    if (_stats != null) {
      _stats.increment(8);
    }
    
    _mutex.unlock(tc);
    return rc;
  }

  /** 
   * Get the Directory specified by the compound key.
   *
   * @param dirkey the directory key
   * @return IRepoServerDirectory object
   * @exception com.wm.app.repov4.RepositoryException
   *            RepositoryException if an exception occurs
   */
  public IRepoServerDirectory getDirectory(RepoTxContext tc, String dirkey) throws RepositoryException {
    RepoServerDirectory directory = null;
    RepoCompoundKey key = new RepoCompoundKey(dirkey);

    // log
    if (RepoServer.hasListener(9)) {
      String x = "getDirectory()";
      String[] o = {
        "RepoServerDirectory." + x,
        "entry",
        "directory key=" + _repoKey.getKey() + ", key=" + dirkey + ", cursor object id=" + Integer.toHexString(_cursor.hashCode())};
      RepoServer.log(new MessageObject(1, 9, "00009", o));
    }

    try {
      checkDirectoryState(tc);

      directory = positionToKey(tc, key.getFullKey(), true);
    } catch (RepositoryDeadlockException edl) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      _session.rollback(true);
      throw edl;
    } catch (RepositoryException e) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      throw e;
    } catch (Exception e) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      // A transaction error with this identifier is reported as a deadlock; the session is not
      // rolled back in this path.
      if (e instanceof TransactionException && ((TransactionException) e).getId().equals("BAC.0004.0008"))
          throw new RepositoryDeadlockException(e);
      throw new RepositoryException(e);
    }
    
    // Increment the statistics engine
    if (_stats != null) {
      _stats.increment(3);
    }
    
    _mutex.unlock(tc);

    return directory;
  }

  /** 
   * Get the Queue specified by the compound key.
   *
   * @param dirkey the directory key
   * @return IRepoServerQueue object
   * @exception com.wm.app.repov4.RepositoryException
   *            RepositoryException if an exception occurs
   */
  public IRepoServerQueue getQueue(RepoTxContext tc, String dirkey) throws RepositoryException {
    // get() takes and releases the lock itself; a stored value of another type is reported as an
    // invalid type.
    Object o = get(tc, dirkey);

    try {
      // The following check is to ensure the user is getting a Queue object
      if (o == null) {
        throw new RepositoryException(EXCP026, "Directory: get queue failed, object is null");
      }
      return (IRepoServerQueue) o;
    } catch (ClassCastException ce) {
      throw new RepositoryException(EXCP004, "Directory: get queue failed, invalid object type");
    }
  }

  /** 
   * Get an object from the Repository associated with the specified key.
   *
   * @param oldkey the entry name
   * @return Object object
   * @exception com.wm.app.repov4.RepositoryException
   *            if an exception occurs
   */
  
  public Object get(RepoTxContext tc, String oldkey) throws RepositoryException {
    Object value = null;
    RepoServerDirectory directory = null;
    RepoCompoundKey key = new RepoCompoundKey(oldkey);

    // log
    if (RepoServer.hasListener(9)) {
      String x = "get()";
      String[] o = {
        "RepoServerDirectory." + x,
        "entry",
        "directory key=" + _repoKey.getFullKey() + ", key=" + oldkey + ", cursor object id=" + Integer.toHexString(_cursor.hashCode())};
      RepoServer.log(new MessageObject(1, 9, "00009", o));
    }

    try {
      checkDirectoryState(tc);
      directory = positionToKey(tc, key.getFullKey(), false);

      // Check to see if this directory is a symbolic link
      RepoServerDirectory dir = directory.getSymbolicTarget(tc);
      if (dir != null) {
        closeDirectory(directory);
        directory = dir;
      }

      // Position to the current version
      directory.positionToVersion(-1);

      value = directory.getCursor().getValue();

      // Call checkRemoteReturn() to handle the possibility of returning a 
      // remote directory/data object
      value = checkRemoteReturn(value, directory.getRepoKey(), _repoServer);

      closeDirectory(directory);
    } catch (DataNoActiveTxnException e) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      _session.rollback(true);
      throw new RepositoryDeadlockException(e);
    } catch (DataDeadlockException e) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      _session.rollback(true);
      throw new RepositoryDeadlockException(e);
    } catch (RepositoryDeadlockException edl) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      _session.rollback(true);
      throw edl;
    } catch (RepositoryException e) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      throw e;
    } catch (Exception e) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      throw new RepositoryException(e);
    }

    // Increment the statistics engine
    if (_stats != null) {
      _stats.increment(3);
    }
    
    _mutex.unlock(tc);
    return value;
  }

  /** 
   * Get all the keys in this directory. Not the keys in sub-directories,
   * just directly in this directory.
   *
   * @return string array of the entries in this directory.
   * @throws RepositoryException error getting entry keys
   *   
   */
  public String[] getAllEntryKeys(RepoTxContext tc) throws RepositoryException {
    java.util.Vector keys = new java.util.Vector();
    String[] result = null;
    boolean repoEntry = false;

    // log
    if (RepoServer.hasListener(9)) {
      String x = "get()";
      String[] o =
        { "RepoServerDirectory." + x, "entry", ", cursor object id=" + Integer.toHexString(_cursor.hashCode())};
      RepoServer.log(new MessageObject(1, 9, "00009", o));
    }

    try {
      checkDirectoryState(tc);

      // Use a clone of the cursor, we don't want to interfere with state
      IDataSharedCursor cursor = _cursor.getCursorClone();

      cursor.home();
      while (cursor.next()) {
        String k = cursor.getKey();
        Object v = cursor.getValue();

        // Attribute entries are left out both by key and by value, so only user keys are listed.
        if (v instanceof IData) {
          repoEntry = isRepoEntry((IData) v);
        }
        else {
          repoEntry = false;
        }

        if (!isRepoEntry(k) && !repoEntry) {
          keys.addElement(k);
        }

      }
      cursor.destroy();
    } catch (DataNoActiveTxnException e) {
      _mutex.unlock(tc);
      _session.rollback(true);
      throw new RepositoryDeadlockException(e);
    } catch (DataDeadlockException e) {
      _mutex.unlock(tc);
      _session.rollback(true);
      throw new RepositoryDeadlockException(e);
    } catch (RepositoryDeadlockException edl) {
      _mutex.unlock(tc);
      _session.rollback(true);
      throw edl;
    } catch (RepositoryException e) {
      _mutex.unlock(tc);
      throw e;
    } catch (Exception e) {
      _mutex.unlock(tc);
      throw new RepositoryException(e);
    }
    
    // Increment the statistics engine
    if (_stats != null) {
      _stats.increment(3);
    }

    _mutex.unlock(tc);

    // Let's put these entries in a bonfide array
    Object[] o = keys.toArray();
    result = new String[o.length];
    for (int i = 0; i < o.length; i++) {
      result[i] = (String) o[i];
    }
    return result;
  }

  /** 
   * Get all the directories in this directory. Not the directories in
   * sub-directories.
   *
   */

  public IRepoServerDirectory[] getAllDirectories(RepoTxContext tc) 
    throws RepositoryException {
    java.util.Vector dirs = new java.util.Vector();
    IRepoServerDirectory[] result = null;

    // log
    if (RepoServer.hasListener(9)) {
      String x = "getAllDirectories()";
      String[] o = {
        "RepoServerDirectory." + x,
        "entry",
        ", cursor object id=" + Integer.toHexString(_cursor.hashCode())};
      RepoServer.log(new MessageObject(1, 9, "00009", o));
    }

    try {
      checkDirectoryState(tc);

      // Use a clone of the cursor, we don't want to interfere with state
      IDataSharedCursor cursor = _cursor.getCursorClone();

      cursor.home();
      while (cursor.next()) {
        Object v = cursor.getValue();
        // Only IData values that checkRemoteReturn turns into directories are listed.
        if (v instanceof IData) {
          v = this.checkRemoteReturn(v, this.getRepoKey(), _repoServer);

          if (v instanceof RepoServerDirectory) {
            dirs.addElement(v);
          }
        }
      }
      cursor.destroy();
    } catch (DataNoActiveTxnException e) {
      _mutex.unlock(tc);
      _session.rollback(true);
      throw new RepositoryDeadlockException(e);
    } catch (DataDeadlockException e) {
      _mutex.unlock(tc);
      _session.rollback(true);
      throw new RepositoryDeadlockException(e);
    } catch (RepositoryDeadlockException edl) {
      _mutex.unlock(tc);
      _session.rollback(true);
      throw edl;
    } catch (RepositoryException e) {
      _mutex.unlock(tc);
      throw e;
    } catch (Exception e) {
      _mutex.unlock(tc);
      throw new RepositoryException(e);
    }

    // Increment the statistics engine
    if (_stats != null) {
      _stats.increment(3);
    }
    
    _mutex.unlock(tc);

    // Let's put these entries in a bonfide array
    Object[] o = dirs.toArray();
    result = new IRepoServerDirectory[o.length];
    for (int i = 0; i < o.length; i++) {
      result[i] = (IRepoServerDirectory) o[i];
    }
    return result;
  }

  /**
   * Get all the first order objects contained in this directory.
   * That is all the objects at this level minus the contained elements.
   * The difference between getAllDirectories and getAllContainers is that
   * the former only returns the directories contained in the first
   * level of the directory, while the later returns all container
   * objects at the first level.
   *
   * @return An array of Repo Directory and/or Data Objects
   */
  public Object[] getAllContainers(RepoTxContext tc)
  throws RepositoryException {
    java.util.Vector dirs = new java.util.Vector();
    IRepoServerDirectory[] result = null;
    
    // log
    if (RepoServer.hasListener(9)) {
      String x = "getAllDirectories()";
      String[] o = {
        "RepoServerDirectory." + x,
        "entry",
        ", cursor object id=" + Integer.toHexString(_cursor.hashCode())};
      RepoServer.log(new MessageObject(1, 9, "00009", o));
    }

    try {
      checkDirectoryState(tc);

      // Use a clone of the cursor, we don't want to interfere with state
      IDataSharedCursor cursor = _cursor.getCursorClone();

      cursor.home();
      while (cursor.next()) {
        Object v = cursor.getValue();
        // Every IData value at this level is included, including attribute entries and version
        // containers after conversion.
        if (v instanceof IData) {
          v = this.checkRemoteReturn(v, this.getRepoKey(), _repoServer);
          dirs.addElement(v);
        }
      }
      cursor.destroy();
    } catch (DataNoActiveTxnException e) {
      _mutex.unlock(tc);
      _session.rollback(true);
      throw new RepositoryDeadlockException(e);
    } catch (DataDeadlockException e) {
      _mutex.unlock(tc);
      _session.rollback(true);
      throw new RepositoryDeadlockException(e);
    } catch (RepositoryDeadlockException edl) {
      _mutex.unlock(tc);
      _session.rollback(true);
      throw edl;
    } catch (RepositoryException e) {
      _mutex.unlock(tc);
      throw e;
    } catch (Exception e) {
      _mutex.unlock(tc);
      throw new RepositoryException(e);
    }

    // Increment the statistics engine
    if (_stats != null) {
      _stats.increment(3);
    }
    
    _mutex.unlock(tc);

    return dirs.toArray();
  }

  /** 
   * Get all the entry values in this directory. Not the values in
   * sub-directories, just directly in this directory.
   *
   * @return array containing the objects in this directory
   * @throws RepositoryException error getting entries
   *   
   */

  public Object[] getAllEntryElements(RepoTxContext tc) 
    throws RepositoryException {
    java.util.Vector elements = new java.util.Vector();
    boolean repoEntry = false;

    // log
    if (RepoServer.hasListener(9)) {
      String x = "get()";
      String[] o = {
        "RepoServerDirectory." + x,
        "entry",
        ", cursor object id=" + Integer.toHexString(_cursor.hashCode())};
      RepoServer.log(new MessageObject(1, 9, "00009", o));
    }

    try {
      checkDirectoryState(tc);

      // Use a clone of the cursor, we don't want to interfere with state
      IDataSharedCursor cursor = _cursor.getCursorClone();

      cursor.home();
      while (cursor.next()) {
        String k = cursor.getKey();
        Object v = cursor.getValue();

        if (v instanceof IData) {
          repoEntry = isRepoEntry((IData) v);
        }
        else {
          repoEntry = false;
        }

        if (!isRepoEntry(k) && !repoEntry) {
          elements.addElement(v);
        }

      }
      cursor.destroy();
    } catch (DataNoActiveTxnException e) {
      _mutex.unlock(tc);
      _session.rollback(true);
      throw new RepositoryDeadlockException(e);
    } catch (DataDeadlockException e) {
      _mutex.unlock(tc);
      _session.rollback(true);
      throw new RepositoryDeadlockException(e);
    } catch (RepositoryDeadlockException edl) {
      _mutex.unlock(tc);
      _session.rollback(true);
      throw edl;
    } catch (RepositoryException e) {
      _mutex.unlock(tc);
      throw e;
    } catch (Exception e) {
      _mutex.unlock(tc);
      throw new RepositoryException(e);
    }

    // Increment the statistics engine
    if (_stats != null) {
      _stats.increment(3);
    }
    
    _mutex.unlock(tc);

    // Let's put these entries in a bonfide array
    return elements.toArray();
  }
  
  /**
   * Works just like get() but the implication is that the
   * object returned is treated as a reference
   * to the object in the Repository not a copy of the object.
   *
   * @param oldkey the entry to be returned
   * @return Object object
   * @exception com.wm.app.repov4.RepositoryException
   *            RepositoryException if an exception occurs
   */

  public Object getValueReference(RepoTxContext tc, String oldkey) throws RepositoryException {
    Object value = null;
    RepoServerDirectory directory = null;
    RepoCompoundKey key = new RepoCompoundKey(oldkey);

    // log
    if (RepoServer.hasListener(9)) {

      String x = "getValueReference()";
      String[] o = {
        "RepoServerDirectory." + x,
        "entry",
        "directory key=" + _repoKey.getFullKey() + ", key=" + oldkey + ", cursor object id=" + Integer.toHexString(_cursor.hashCode())};
      RepoServer.log(new MessageObject(1, 9, "00009", o));
    }

    try {
      checkDirectoryState(tc);
      directory = positionToKey(tc, key.getFullKey(), false);

      // Check to see if this directory is a symbolic link
      RepoServerDirectory dir = directory.getSymbolicTarget(tc);
      if (dir != null) {
        closeDirectory(directory);
        directory = dir;
      }

      // Unlike get(), no version positioning or remote conversion is applied to the reference.
      value = directory.getCursor().getValueReference();

      closeDirectory(directory);
    } catch (DataNoActiveTxnException e) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      _session.rollback(true);
      throw new RepositoryDeadlockException(e);
    } catch (DataDeadlockException e) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      _session.rollback(true);
      throw new RepositoryDeadlockException(e);
    } catch (RepositoryDeadlockException edl) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      _session.rollback(true);
      throw edl;
    } catch (RepositoryException e) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      throw e;
    } catch (Exception e) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      throw new RepositoryException(e);
    }

    // Increment the statistics engine
    if (_stats != null) {
      _stats.increment(3);
    }
    
    _mutex.unlock(tc);
    
    return value;
  }

  /** 
   * Indicates whether an object exists in the Repository with this key. If
   * the object exists then true is returned, otherwise false is returned. 
   *
   * @param oldkey the key for looking for an object in the Repository
   * @exception com.wm.app.repov4.RepositoryException
   *            if an exception occurs
   * @return true if an object exists in the repository otherwise false
   */
  public boolean containsKey(RepoTxContext tc, String oldkey) throws RepositoryException {
    boolean rc = true;
    RepoServerDirectory directory = null;
    RepoCompoundKey key = new RepoCompoundKey(oldkey);

    // log
    if (RepoServer.hasListener(9)) {
      String[] o = {
        "RepoServerDirectory.containsKey()",
        "entry",
        "directory key=" + _repoKey.getFullKey() + ",key=" + oldkey + ", cursor object id=" + Integer.toHexString(_cursor.hashCode())};
      RepoServer.log(new MessageObject(1, 9, "00009", o));
    }

    try {
      checkDirectoryState(tc);
      directory = positionToKey(tc, key.getFullKey(), false);
      // A found key releases the mutex here; all exits release exactly once because the normal
      // path never reaches another unlock.
      closeDirectory(directory);
      _mutex.unlock(tc);
    } catch (RepositoryDeadlockException edl) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      _session.rollback(true);
      throw edl;
    } catch (RepositoryNoEntryException ne) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      rc = false;
    } catch (RepositoryException e) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      throw e;
    } catch (Exception e) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      throw new RepositoryException(e);
    }

    // Increment the statistics engine
    if (_stats != null) {
      _stats.increment(8);
    }

    return rc;
  }

  /** 
   * Release this directory and render it useless, all the current 
   * cursor state is destoryed. This is used by intermediate or terminate code
   * to remove resources from the system.
   */
  public void destroy() {
    // Destroy is idempotent: a second call sees a null cursor and only clears fields again.
    if (_cursor != null) {
      _cursor.destroy();

      String k = null;
      if (_repoKey != null) {
        k = _repoKey.toString();
      }

      // log
      if (RepoServer.hasListener(9)) {
        String[] o = {
          "RepoServerDirectory.destroy()",
          "not in a Transaction",
          "directory key=" + k + ", object id=" + Integer.toHexString(_cursor.hashCode())};
        RepoServer.log(new MessageObject(1, 9, "00009", o));
      }
    }

    // Initialize all to null so that we don't accidentally call
    // anything.
    _data = null;
    _cursor = null;
    _repoServer = null;

    _repoKey = null;

    // DESTROYED makes every later operation fail in checkDirectoryState; fields are nulled so
    // stale calls fail early.
    _state = DESTROYED;
    _parser = null;
    _jndiParser = null;

    // Remove ourself from the session so as not to double clean-up
    if (_session != null) {
      _session.removeCursor(this.getObjectId());
    }

    _transaction = null;

  }

  /** 
   * This method returns true if there is any more data in the Directory.
   * If there is any more data true is returned, otherwise false is
   * returned.
   *
   * Example: <br/>
   *WHILE ( dir.hasMoreData() ) <br/>
   *    { <br/>
   *        ...    <br/>
   *    } <br/>
   *
   * @return true if there is more data otherwise false
   */
  public boolean hasMoreData(RepoTxContext tc) throws RepositoryException {
    boolean rc = false;

    try {
      checkDirectoryState(tc);
      
      rc = _cursor.hasMoreData();
    } catch (DataNoActiveTxnException e) {
      _mutex.unlock(tc);
      _session.rollback(true);
      throw new RepositoryDeadlockException(e);
    } catch (DataDeadlockException e) {
      _mutex.unlock(tc);
      _session.rollback(true);
      throw new RepositoryDeadlockException(e);
    } catch (Exception e) {
      _mutex.unlock(tc);
      throw new RepositoryException(e);
    }

    // Increment the statistics engine
    if (_stats != null) {
      _stats.increment(8);
    }
    
    _mutex.unlock(tc);

    return rc;
  }

  /** 
   * Get the key at the current cursor position in this directory.
   * The calling method should call hasMoreData() to determine
   * if there is a key set.
   *
   * @return the current key 
   */
  public String getKey(RepoTxContext tc) throws RepositoryException {

    String key = null;

    // log
    if (RepoServer.hasListener(9)) {
      String[] o = {
        "RepoServerDirectory.getKey()",
        "entry",
        "directory key=" + _repoKey.getFullKey() + ", cursor object id=" + Integer.toHexString(_cursor.hashCode())};
      RepoServer.log(new MessageObject(1, 9, "00009", o));
    }

    try {
      checkDirectoryState(tc);
      key = _cursor.getKey();
    } catch (DataNoActiveTxnException e) {
      _mutex.unlock(tc);
      _session.rollback(true);
      throw new RepositoryDeadlockException(e);
    } catch (DataDeadlockException e) {
      _mutex.unlock(tc);
      _session.rollback(true);
      throw new RepositoryDeadlockException(e);
    } catch (Exception e) {
      _mutex.unlock(tc);
      throw new RepositoryException(e);
    }

    // Increment the statistics engine
    if (_stats != null) {
      _stats.increment(3);
    }
    
    _mutex.unlock(tc);

    return key;
  }

  /** 
   * Returns the current value of the cursor.  Note that any returned
   * Repository Directory or Repository Data objects are NOT referenced
   * instead cloned copies are returned.
   * 
   * @return current object on this level of the repository
   */
  public Object getValue(RepoTxContext tc) throws RepositoryException {
    Object value = null;
    RepoServerDirectory directory = null;

    // log
    if (RepoServer.hasListener(9)) {
      String[] o = {
        "RepoServerDirectory.getValue()",
        "entry",
        "directory key=" + _repoKey.getFullKey() + ", cursor object id=" + Integer.toHexString(_cursor.hashCode())};
      RepoServer.log(new MessageObject(1, 9, "00009", o));
    }

    try {
      checkDirectoryState(tc);
      // clone the directory
      directory = (RepoServerDirectory) this.getDirectoryClone();
      // An attribute entry returns null without following links or versions.
      if (!isRepoEntry(_repoKey.getKey())) {
        RepoServerDirectory dir = directory.getSymbolicTarget(tc);
        if (dir != null) {
          closeDirectory(directory);
          directory = dir;
        }
        // Position to the current version
        directory.positionToVersion(-1);
        value = directory.getCursor().getValue();
        // if remote, recreate
        value = checkRemoteReturn(value, directory.getRepoKey(), _repoServer);
        closeDirectory(directory);
      }
    } catch (DataNoActiveTxnException e) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      _session.rollback(true);
      throw new RepositoryDeadlockException(e);
    } catch (DataDeadlockException e) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      _session.rollback(true);
      throw new RepositoryDeadlockException(e);
    } catch (Exception e) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      throw new RepositoryException(e);
    }

    // Increment the statistics engine
    if (_stats != null) {
      _stats.increment(3);
    }

    _mutex.unlock(tc);

    return value;
  }

  /** 
   * Move the cursor to the next key in this directory, skipping the
   * repository entry. Once the cursor has been moved the method getKey()
   * should be called to retrieve the key name. 
   * Make sure to use a while loop to get all the keys in the directory.
   *
   * Example: <br>
   *rootDirectory.next();<br>
   *rootDirectory.getKey(); // Returns the current key for the cursor.<br>
   *
   * @return true if the cursor was moved to a next key
   * @exception com.wm.app.repov4.RepositoryException
   *            if an exception occurs
   */
  public boolean next(RepoTxContext tc) throws RepositoryException {
    boolean rc = false;

    // log
    if (RepoServer.hasListener(9)) {
      String[] o = {
        "RepoServerDirectory.next()",
        "entry",
        "directory key=" + _repoKey.getFullKey() + ", cursor object id=" + Integer.toHexString(_cursor.hashCode())};
      RepoServer.log(new MessageObject(1, 9, "00009", o));
    }

    try {
      checkDirectoryState(tc);
      rc = _cursor.next();
      if (rc) {
        String key = null;

        key = _cursor.getKey();

        // Only one attribute entry is skipped per call, since a directory holds just one at its
        // head.
        if (isRepoEntry(key)) {
          rc = _cursor.next();
          if (rc) {
            key = _cursor.getKey();
          }
        }

        // The key is reset even when the second next() fails, leaving the attribute key as the
        // current key.
        this.resetRepoEntryKey(new RepoCompoundKey(key));
      }
    } catch (DataNoActiveTxnException e) {
      _mutex.unlock(tc);
      _session.rollback(true);
      throw new RepositoryDeadlockException(e);
    } catch (DataDeadlockException e) {
      _mutex.unlock(tc);
      _session.rollback(true);
      throw new RepositoryDeadlockException(e);
    } catch (RepositoryDeadlockException edl) {
      _mutex.unlock(tc);
      _session.rollback(true);
      throw edl;
    } catch (RepositoryException e) {
      _mutex.unlock(tc);
      throw e;
    } catch (Exception e) {
      _mutex.unlock(tc);
      throw new RepositoryException(e);
    }

    // Increment the statistics engine
    if (_stats != null) {
      _stats.increment(8);
    }
    
    _mutex.unlock(tc);
    
    return rc;
  }

  /**
   * Creates a new version of the current entry. If the entry is not currently
   * versioned it makes it so and the current value is placed in version 1. A
   * version is a copy of the current entry value.
   *
   * Example: <br>
   *
   * rootDirectory.incrementVersion( "MyKeyValue" );
   *
   * @param newkey the entry key
   * @return The current version of the object
   * @exception com.wm.app.repov4.RepositoryException
   *            RepositoryException if an exception occurs
   */
  public Object incrementVersion(RepoTxContext tc, String newkey) throws RepositoryException {
    Object value = null;
    int version = 0;
    RepoServerDirectory directory = null;
    RepoCompoundKey key = new RepoCompoundKey(newkey);

    // log
    if (RepoServer.hasListener(9)) {
      String[] o = {
        "RepoServerDirectory.incrementVersion()",
        "entry",
        "directory key=" + _repoKey.getFullKey() + ", key=" + newkey + ", cursor object id=" + Integer.toHexString(_cursor.hashCode())};
      RepoServer.log(new MessageObject(1, 9, "00009", o));
    }

    try {
      checkDirectoryState(tc);

      directory = positionToKey(tc, key.getFullKey(), false);

      // Check to see if this directory is a symbolic link
      RepoServerDirectory dir = directory.getSymbolicTarget(tc);
      if (dir != null) {
        closeDirectory(directory);
        directory = dir;
      }

      value = directory.getCursor().getValue();

      // A plain value is turned into a container first, with the old value as version 1.
      if (!(value instanceof IData)) {
        // If no version exists, then just add the default
        value = directory.createVersionContainer();
      }

      if (isRepoDirectory((IData) value)) {
        String[] p = { newkey};
        throw new RepositoryException(EXCP015, p, "Directory {2} can not be versioned");
      }

      if (isRepoQueue((IData) value)) {
        String[] p = { newkey};
        throw new RepositoryException(EXCP022, p, "RepoQueue {2} can not be versioned");
      }

      // Create new version container if this entry is
      // not really a version

      if (isRepoData((IData) value)) {
        value = directory.createVersionContainer();
      }

      // The cursor moves to the newest version, which becomes the source copied into the next
      // number. Example: newest key 3 gives a new entry with key 4 holding a copy of 3.
      directory.positionToVersion(-1);

      version = (new Integer(directory.getCursor().getKey())).intValue();
      version++;

      // The same cursor is both source and target, so the copy is inserted right after the newest
      // version.
      addNewVersion(directory.getCursor(), directory.getCursor(), version);
    } catch (DataNoActiveTxnException e) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      _session.rollback(true);
      throw new RepositoryDeadlockException(e);
    } catch (DataDeadlockException e) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      _session.rollback(true);
      throw new RepositoryDeadlockException(e);
    } catch (RepositoryDeadlockException edl) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      _session.rollback(true);
      throw edl;
    } catch (RepositoryException e) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      throw e;
    } catch (Exception e) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      throw new RepositoryException(e);
    }

    // Fire off a change event for the entry modification
    // Note that since we are staying in the same directory we put
    // in two events, one for the repository entry and one for the repository.

    _session.fireEvent(
      createChangeEvent(
        directory.getRepoKey().getFullRawCtx(),
        4,
        key.getRawKey(),
        "incrementVersion"));
    _session.fireEvent(
      createChangeEvent(
        directory.getRepoKey().getFullRawKey(),
        4,
        key.getRawKey(),
        "incrementVersion"));

    closeDirectory(directory);

    // Increment the statistics engine
    if (_stats != null) {
      _stats.increment(2);
    }
    
    _mutex.unlock(tc);

    // get() also applies checkRemoteReturn to the result
    return this.get(tc, newkey);
  }

  /**
   * Adds the value at the position of origCursor to cursor as the given
   * version. Repository IData values are copied entry by entry.
   *
   * @param origCursor cursor positioned on the value to copy
   * @param cursor cursor into which the new version is inserted
   * @param version the version number used as key
   * @exception com.wm.app.repov4.RepositoryException
   *            RepositoryException if an exception occurs
   */
  void addNewVersion(IDataSharedCursor origCursor, IDataSharedCursor cursor, int version) throws RepositoryException {
    Object value;
    IDataSharedCursor c1 = null;
    IDataSharedCursor c2 = null;

    try {
      value = origCursor.getValue();
      String k = (new Integer(version)).toString();

      // Repository data is copied entry by entry into a new container so versions do not share one
      // IData; other values are stored as they are.
      if (value instanceof IData && isRepoData((IData) value)) {

        c1 = ((IData) value).getSharedCursor();
        IData newValue = cursor.insertDataAfter(k);
        c2 = newValue.getSharedCursor();

        addToTransaction(c1);
        addToTransaction(c2);
        copyRepoIData(c1, c2);

        c1.destroy();
        c2.destroy();

      }
      else {
        cursor.insertAfter(k, value);
      }
    } catch (DataNoActiveTxnException e) {
      if (c1 != null)
        c1.destroy();
      if (c2 != null)
        c2.destroy();
      _session.rollback(true);
      throw new RepositoryDeadlockException(e);
    } catch (DataDeadlockException e) {
      if (c1 != null)
        c1.destroy();
      if (c2 != null)
        c2.destroy();
      _session.rollback(true);
      throw new RepositoryDeadlockException(e);
    } catch (DataException e) {
      if (c1 != null)
        c1.destroy();
      if (c2 != null)
        c2.destroy();
      throw new RepositoryException(e);
    }
  }

  /**
   * This method converts an entry into a version container. A Version 
   * container is a data structure that contains all the versions of an 
   * object. The key for each version is the version number starting at one.
   * <br>
   * The current cursor position at this level 
   * is the reference entry. It is replaced with the version container.
   *
   */
  IData createVersionContainer() throws RepositoryException {
    IData data = null;
    IDataSharedCursor versCursor = null;
    IDataSharedCursor cursor = null;
    IDataSharedCursor cursor2 = null;

    try {
      // Get the current key position of this entry, we'll need this for
      // creating the new version container
      String key = _cursor.getKey();

      // We need a couple of cursors here
      // cursor - for reading the old entry value
      // cursor2 - for removing the old entry objects
      // versCursor - for the new version 
      cursor = _cursor.getCursorClone();
      // The second clone still points at the old entry after the insert, so it can delete it.
      cursor2 = _cursor.getCursorClone();

      // Create a new container with the key and place it
      // after the current entry
      data = _cursor.insertDataAfter(key);

      // Now insert the repo specific stuff into this container
      versCursor = data.getSharedCursor();
      addToTransaction(versCursor);
      versCursor.insertAfter(
                             "$$$REPO_Version_Attributes",
                             RepoBasicData.create());

      // Add the objects
      this.addNewVersion(cursor, versCursor, 1);

      // Destroy the cursors used
      cursor.destroy();
      versCursor.destroy();

      // Remove the old entry
      cursor2.delete();
      cursor2.destroy();
    } catch (DataNoActiveTxnException e) {
      if (cursor != null) {
        cursor.destroy();
      }
      if (versCursor != null) {
        versCursor.destroy();
      }
      _session.rollback(true);
      throw new RepositoryDeadlockException(e);
    } catch (DataDeadlockException e) {
      if (cursor != null) {
        cursor.destroy();
      }
      if (versCursor != null) {
        versCursor.destroy();
      }
      _session.rollback(true);
      throw new RepositoryDeadlockException(e);
    } catch (DataException e) {
      if (cursor != null) {
        cursor.destroy();
      }
      if (versCursor != null) {
        versCursor.destroy();
      }
      throw new RepositoryException(e);
    }

    return data;
  }

  /**
   * Copies all remaining entries of one cursor after the position of
   * another cursor.
   * @param from
   * @param to
   */
  private void copyRepoIData(IDataSharedCursor from, IDataSharedCursor to)
    throws RepositoryException {
    String key;
    Object obj;

    try {
      while (from.next() == true) {
        key = from.getKey();
        obj = from.getValue();
        to.insertAfter(key, obj);
      }
    } catch (DataNoActiveTxnException e) {
      _session.rollback(true);
      throw new RepositoryDeadlockException(e);
    } catch (DataDeadlockException e) {
      _session.rollback(true);
      throw new RepositoryDeadlockException(e);
    } catch (DataException e) {
      throw new RepositoryException(e);
    }
  }

  /**
   * Returns the number versions an entry has. If the object is not versioned
   * then the value 1 is returned. 
   *
   * @param newkey the name of the object
   * @exception com.wm.app.repov4.RepositoryException
   *            RepositoryException if an exception occurs
   * @return int version number
   */
  public int getVersion(RepoTxContext tc, String newkey) throws RepositoryException {
    int version = 0;
    RepoServerDirectory directory = null;
    RepoCompoundKey key = new RepoCompoundKey(newkey);

    // log
    if (RepoServer.hasListener(9)) {
      String[] o = {
        "RepoServerDirectory.getVersion()",
        "entry",
        "directory key=" + _repoKey.getFullKey() + ", key=" + newkey + ", cursor object id=" + Integer.toHexString(_cursor.hashCode())};
      RepoServer.log(new MessageObject(1, 9, "00009", o));
    }

    try {
      checkDirectoryState(tc);
      directory = positionToKey(tc, key.getFullKey(), false);

      // Check to see if this directory is a symbolic link
      RepoServerDirectory dir = directory.getSymbolicTarget(tc);
      if (dir != null) {
        closeDirectory(directory);
        directory = dir;
      }
      Object value = directory.getCursor().getValue();

      if (value instanceof IData && isRepoDirectory((IData) value)) {
        String[] p = { newkey};
        throw new RepositoryException(EXCP015, p, "Directory {2} can not be versioned");
      }

      if (value instanceof IData && isRepoQueue((IData) value)) {
        String[] p = { newkey};
        throw new RepositoryException(EXCP022, p, "RepoQueue {2} can not be versioned");
      }
      version = directory.getVersionCount();

      closeDirectory(directory);
    } catch (DataNoActiveTxnException e) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      _session.rollback(true);
      throw new RepositoryDeadlockException(e);
    } catch (DataDeadlockException e) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      _session.rollback(true);
      throw new RepositoryDeadlockException(e);
    } catch (RepositoryDeadlockException edl) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      _session.rollback(true);
      throw edl;
    } catch (RepositoryException e) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      throw e;
    } catch (Exception e) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      throw new RepositoryException(e);
    }

    // Increment the statistics engine
    if (_stats != null) {
      _stats.increment(3);
    }
    
    _mutex.unlock(tc);

    return version;
  }

  /** 
   * Returns the number versions an entry has. If the object is not versioned
   * then the value 1 is returned.
   * 
   * @param newkey the name of the object
   * @exception com.wm.app.repov4.RepositoryException
   *            RepositoryException if an exception occurs
   * @return int version number
   */
  public int getCurrentVersion(RepoTxContext tc, String newkey) throws RepositoryException {
    int version = 0;
    RepoServerDirectory directory = null;
    RepoCompoundKey key = new RepoCompoundKey(newkey);

    // log
    if (RepoServer.hasListener(9)) {
      String[] o = {
        "RepoServerDirectory.getCurrentVersion()",
        "entry",
        "directory key=" + _repoKey.getFullKey() + ", key=" + newkey + ", cursor object id=" + Integer.toHexString(_cursor.hashCode())};
      RepoServer.log(new MessageObject(1, 9, "00009", o));
    }

    try {
      checkDirectoryState(tc);
      directory = positionToKey(tc, key.getFullKey(), false);

      // Check to see if this directory is a symbolic link
      RepoServerDirectory dir = directory.getSymbolicTarget(tc);
      if (dir != null) {
        closeDirectory(directory);
        directory = dir;
      }
      Object value = directory.getCursor().getValue();

      if (value instanceof IData && isRepoDirectory((IData) value)) {
        String[] p = { newkey};
        throw new RepositoryException(EXCP015, p, "Directory {2} can not be versioned");
      }

      if (value instanceof IData && isRepoQueue((IData) value)) {
        String[] p = { newkey};
        throw new RepositoryException(EXCP022, p, "RepoQueue {2} can not be versioned");
      }
      version = directory.getVersionCount();

      closeDirectory(directory);
    } catch (DataNoActiveTxnException e) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      _session.rollback(true);
      throw new RepositoryDeadlockException(e);
    } catch (DataDeadlockException e) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      _session.rollback(true);
      throw new RepositoryDeadlockException(e);
    } catch (RepositoryDeadlockException edl) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      _session.rollback(true);
      throw edl;
    } catch (RepositoryException e) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      throw e;
    } catch (Exception e) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      throw new RepositoryException(e);
    }

    // Increment the statistics engine
    if (_stats != null) {
      _stats.increment(3);
    }
    
    _mutex.unlock(tc);

    return version;
  }

  /** 
   * Returns the oldest version contained in an entry.
   * 
   * @param newkey the name of the object
   * @exception com.wm.app.repov4.RepositoryException
   *            RepositoryException if an exception occurs
   * @return int version number
   */

  public int getOldestVersion(RepoTxContext tc, String newkey) 
    throws RepositoryException {
    int version = 0;
    RepoServerDirectory directory = null;
    RepoCompoundKey key = new RepoCompoundKey(newkey);

    // log
    if (RepoServer.hasListener(9)) {
      String[] o = {
        "RepoServerDirectory.getOldestVersion()",
        "entry",
        "directory key=" + _repoKey.getFullKey() + ", key=" + newkey + ", cursor object id=" + Integer.toHexString(_cursor.hashCode())};
      RepoServer.log(new MessageObject(1, 9, "00009", o));
    }

    try {
      checkDirectoryState(tc);
      directory = positionToKey(tc, key.getFullKey(), false);

      // Check to see if this directory is a symbolic link
      RepoServerDirectory dir = directory.getSymbolicTarget(tc);
      if (dir != null) {
        closeDirectory(directory);
        directory = dir;
      }
      Object value = directory.getCursor().getValue();

      if (value instanceof IData && isRepoDirectory((IData) value)) {
        String[] p = { newkey};
        throw new RepositoryException(EXCP015, p, "Directory {2} can not be versioned");
      }

      if (value instanceof IData && isRepoQueue((IData) value)) {
        String[] p = { newkey};
        throw new RepositoryException(EXCP022, p, "RepoQueue {2} can not be versioned");
      }
      version = directory.getOldestVersionCount();

      closeDirectory(directory);
    } catch (DataNoActiveTxnException e) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      _session.rollback(true);
      throw new RepositoryDeadlockException(e);
    } catch (DataDeadlockException e) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      _session.rollback(true);
      throw new RepositoryDeadlockException(e);
    } catch (RepositoryDeadlockException edl) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      _session.rollback(true);
      throw edl;
    } catch (RepositoryException e) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      throw e;
    } catch (Exception e) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      throw new RepositoryException(e);
    }

    // Increment the statistics engine
    if (_stats != null) {
      _stats.increment(3);
    }

    _mutex.unlock(tc);
    
    return version;
  }

  /**
   * This method returns an object from the Repository that describes
   * the historical state of the object at the given version. An
   * unversioned entry is returned for version 1.
   *
   * @param newkey Key of the version controlled object
   * @param version version of the object
   * @exception com.wm.app.repov4.RepositoryException
   *            RepositoryException if an exception occurs
   * @return Object object
   */
  public Object getAsVersion(RepoTxContext tc, String newkey, int version) 
    throws RepositoryException {
    Object value = null;
    RepoServerDirectory directory = null;
    RepoCompoundKey key = new RepoCompoundKey(newkey);

    // log
    if (RepoServer.hasListener(9)) {

      String[] o = {
        "RepoServerDirectory.getAsVersion()",
        "entry",
        "directory key=" + _repoKey.getFullKey() + ", key=" + newkey + ", cursor object id=" + Integer.toHexString(_cursor.hashCode())};
      RepoServer.log(new MessageObject(1, 9, "00009", o));
    }

    try {
      checkDirectoryState(tc);
      directory = positionToKey(tc, key.getFullKey(), false);

      // Check to see if this directory is a symbolic link
      RepoServerDirectory dir = directory.getSymbolicTarget(tc);
      if (dir != null) {
        closeDirectory(directory);
        directory = dir;
      }
      value = directory.getCursor().getValue();

      // An unversioned plain value is its own version 1; any other number is an error.
      if (!(value instanceof IData)) {
        if (version == 1) {
          closeDirectory(directory);
          _mutex.unlock(tc);
          return value;
        }
        String[] p = { newkey};
        throw new RepositoryException(EXCP024, p, "Entry {2} not versioned");
      }
      else if (isRepoDirectory((IData) value)) {
        String[] p = { newkey};
        throw new RepositoryException(EXCP015, p, "Directory {2} can not be versioned");
      }
      else if (isRepoQueue((IData) value)) {
        String[] p = { newkey};
        throw new RepositoryException(EXCP022, p, "RepoQueue {2} can not be versioned");
      }
      else if (!isRepoVersion((IData) value)) {
        String[] p = { newkey};
        throw new RepositoryException(EXCP024, p, "Entry {2} not versioned");
      }

      // If this version doesn't exist then throw an exception.
      // Versions are 1 based.

      boolean rc = directory.positionToVersion(version);

      if (rc == false) {
        String[] p = { Integer.toString(version), newkey};
        throw new RepositoryException(EXCP005, p, "Entry version {2} does not exist for entry {3}");
      }

      value = directory.getCursor().getValue();
      // check for Remote return (one level deep)
      value = checkRemoteReturn(value, directory.getRepoKey(), _repoServer);

      closeDirectory(directory);
    } catch (DataNoActiveTxnException e) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      _session.rollback(true);
      throw new RepositoryDeadlockException(e);
    } catch (DataDeadlockException e) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      _session.rollback(true);
      throw new RepositoryDeadlockException(e);
    } catch (RepositoryDeadlockException edl) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      _session.rollback(true);
      throw edl;
    } catch (RepositoryException e) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      throw e;
    } catch (Exception e) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      throw new RepositoryException(e);
    }

    // Increment the statistics engine
    if (_stats != null) {
      _stats.increment(3);
    }

    _mutex.unlock(tc);
    
    return value;
  }
  
  /**
   * Returns the object at a version relative to the current version.
   * <BR>
   * The parameters to the call are a variable length string containing
   * a complex key, and the relative version backward.
   * @param newkey the complex key pointing to the objects versions.
   * @param version the relative version back from the current version (such as version 30
   *            back 1 would give version 29).
   * @return the object at the requested version
   * @throws RepositoryException exception if the version does not exist
   */
  public Object getAsRelativeVersion(RepoTxContext tc, String newkey, int version)
  throws RepositoryException {
    // Derive the current version
    // Add the param version, a negative
    // Check it is > oldest version, if not throw
    // Call getAsVersion with the result of the above
    // action.
    // log
    if (RepoServer.hasListener(9)) {
      String[] o = {
        "RepoServerDirectory.getAsRelativeVersion()",
        "entry",
        "directory key=" + _repoKey.getFullKey() + ", key=" + newkey + ", cursor object id=" + Integer.toHexString(_cursor.hashCode())};
      RepoServer.log(new MessageObject(1, 9, "00009", o));
    }
    
    int absoluteVersion = 1;
    // Each of these calls takes its own lock cycle, so the two numbers are read separately.
    int currentVersion = getCurrentVersion(tc, newkey);
    int oldestVersion = getOldestVersion(tc, newkey);
    
    // version is added, so it is expected to be zero or negative. Example: current 30 and version
    // -1 give 29; a result below the oldest version is refused. A positive version goes straight
    // to getAsVersion.
    absoluteVersion = currentVersion + version;
    if( absoluteVersion < oldestVersion) {
      String[] p = { Integer.toString(version), newkey};
      throw new RepositoryException(EXCP005, p, "Entry version {2} does not exist for entry {3}");
    }
    
    return(getAsVersion(tc, newkey, absoluteVersion));
  }

  /** 
   * This method deletes the oldest version of the specified key.
   *
   * @param newkey the specified key
   * @exception com.wm.app.repov4.RepositoryException
   *            RepositoryException if an exception occurs
   */
  public void deleteOldestVersion(RepoTxContext tc, String newkey) 
    throws RepositoryException {

    Object value = null;
    RepoServerDirectory directory = null;
    RepoCompoundKey key = new RepoCompoundKey(newkey);

    // log
    if (RepoServer.hasListener(9)) {

      String[] o = {
        "RepoServerDirectory.deleteOldestVersion()",
        "entry",
        "directory key=" + _repoKey.getFullKey() + ", key=" + newkey + ", cursor object id=" + Integer.toHexString(_cursor.hashCode())};
      RepoServer.log(new MessageObject(1, 9, "00009", o));
    }

    try {
      checkDirectoryState(tc);
      directory = positionToKey(tc, key.getFullKey(), false);

      // Check to see if this directory is a symbolic link
      RepoServerDirectory dir = directory.getSymbolicTarget(tc);
      if (dir != null) {
        closeDirectory(directory);
        directory = dir;
      }
      value = directory.getCursor().getValue();

      if (!(value instanceof IData) || !isRepoVersion((IData) value)) {
        String[] p = { newkey};
        throw new RepositoryException(EXCP024, p, "Entry {2} not versioned");
      }

      // These nested calls lock and unlock the same mutex while this method still holds it, so the
      // mutex must allow re-entry by the same context.
      int currentVersion = getCurrentVersion(tc, newkey);
      int oldestVersion = getOldestVersion(tc, newkey);

      // The last remaining version is never deleted, so a container always keeps its current
      // version.
      if (oldestVersion == currentVersion) {
        String[] p = { newkey};
        throw new RepositoryException(EXCP030, p, "Directory: cannot delete current version for entry {2}");
      }

      boolean rc = directory.positionToVersion(oldestVersion);

      if (rc == false) {
        String[] p = { Integer.toString(oldestVersion), newkey};
        throw new RepositoryException(EXCP005, p, "Entry version {2} does not exist for entry {3}");
      }

      directory.getCursor().delete();

      // Fire off a change event for the entry modification
      // Note that since we are staying in the same directory we put
      // in two events, one for the repository entry and one for the repository.

      _session.fireEvent(
        createChangeEvent(
          directory.getRepoKey().getFullRawCtx(),
          4,
          key.getRawKey(),
          "deleteOldestVersion"));
      _session.fireEvent(
        createChangeEvent(
          directory.getRepoKey().getFullRawKey(),
          4,
          key.getRawKey(),
          "deleteOldestVersion"));

      closeDirectory(directory);
    } catch (DataNoActiveTxnException e) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      _session.rollback(true);
      throw new RepositoryDeadlockException(e);
    } catch (DataDeadlockException e) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      _session.rollback(true);
      throw new RepositoryDeadlockException(e);
    } catch (RepositoryDeadlockException edl) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      _session.rollback(true);
      throw edl;
    } catch (RepositoryException e) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      throw e;
    } catch (Exception e) {
      closeDirectory(directory);
      _mutex.unlock(tc);
      throw new RepositoryException(e);
    }

    // Increment the statistics engine
    if (_stats != null) {
      _stats.increment(2);
    }
    
    _mutex.unlock(tc);

    return;
  }
  
  /**
   * A clone needs an active directory and session but takes no mutex.
   */
  public IRepoServerDirectory getDirectoryClone() throws RepositoryException {
    checkActiveDirectory();
    return new RepoServerDirectory(this);
  }
  
  ///////////////////////////////////////////////////////////////////////////
  //  Transaction Methods                                                  //
  ///////////////////////////////////////////////////////////////////////////
  
  public RepoServerTransaction startTXN() 
          throws TransactionException {
    try {
      checkActiveDirectory();
    } catch (RepositoryException re) {
      throw new TransactionException(WRAPID, BUNDLE, re);
    }
    
    // The directory starts its own transaction on its cursor; the key is saved so an abort can
    // restore it.
    _transaction = new RepoServerTransaction(_cursor.startTXN(), this);
    
    // Make a copy of the key we had before the transaction
    _saveRepoKey = (RepoCompoundKey) _repoKey.clone();
    
    return (RepoServerTransaction) _transaction;
  }
  
  public void txnJoin(ITransaction txn)
          throws TransactionException {
    try {
      checkActiveDirectory();
    } catch (RepositoryException re) {
      throw new TransactionException(WRAPID, BUNDLE, re);
    }
    
    // A directory may join only one transaction at a time.
    if (_transaction != null)
      throw new TransactionException(EXCP1100, BUNDLE);
    _saveRepoKey = (RepoCompoundKey) _repoKey.clone();
    _transaction = (RepoServerTransaction) txn;
    
  }
  
  public void txnAborted() throws TransactionException {
    _transaction = null;
    
    // If the destroyed flag has not been set and the old key
    // is not null, then restore the old key
    if (!(_state == DESTROYED) && _saveRepoKey != null) {
      _repoKey = _saveRepoKey;
      _saveRepoKey = null;
    }
  }
  
  /**
   * On commit the new key is kept and the saved copy is dropped.
   */
  public void txnCommitted() throws TransactionException {
    
    // Null out transaction and old key
    _transaction = null;
    _saveRepoKey = null;
  }
  
  /**
   * Every public operation starts here and must pair this lock with an unlock on every exit path,
   * including each catch block. The lock is taken before the state checks, so a destroyed
   * directory still leaves the lock held for the caller to release.
   */
  private void checkDirectoryState(RepoTxContext tc) throws RepositoryException {
    
    // Lock the mutex
    _mutex.lock(tc);
    
    // If session is non-null, then make sure the session is active
    
    if (_session != null) {
      _session.checkSessionState();
    }
    
    if (!(_state == ACTIVE)) {
      throw new RepositoryException(EXCP011, "Directory has been destroyed");
    }
    
    // Add ourselves as a resource to a joinable transaction if
    // we are not already participating in a transaction.
    
    if (!inTransaction()) {
      _session.addTransResource(this);
    }
  }
  
  /**
   * Unlike checkDirectoryState this takes no mutex, so it suits clone and transaction entry points
   * that do not unlock afterwards.
   */
  private void checkActiveDirectory() throws RepositoryException {
    
    // Make sure the session is active
    _session.checkSessionState();
    
    if (!(_state == ACTIVE)) {
      throw new RepositoryException(EXCP011, "Directory has been destroyed");
    }
  }
  
  /**
   * Positions the cursor to the specified key and returns the directory object.
   */

  public RepoServerDirectory positionToKey(RepoTxContext tc, String key, boolean ctxflag)
    throws RepositoryException {
    RepoServerDirectory directory = null;
    RepoServerDirectory cloneDir = null;

    try {

      checkDirectoryState(tc);

      // The mutex was already taken by checkDirectoryState, so it must be released before throwing
      // here; the catch below releases it a second time.
      if (key == null) {
        _mutex.unlock(tc);
                throw new RepositoryException(EXCP012,
                  "Directory: null not allowed in compound directory path expression");
      }

      cloneDir = (RepoServerDirectory) this.getDirectoryClone();

      // The walk runs on a clone because positionToKey(Name) moves the cursor it is called on; the
      // Name from the parser is consumed (segments removed) during the walk.
      directory = cloneDir.positionToKey(tc, _jndiParser.parse(key), ctxflag);

      closeDirectory(cloneDir);
    } catch (RepositoryException e) {
      closeDirectory(cloneDir);
      closeDirectory(directory);
      _mutex.unlock(tc);
      throw e;
    } catch (Exception e) {
      closeDirectory(cloneDir);
      closeDirectory(directory);
      _mutex.unlock(tc);
      throw new RepositoryException(e);
    }

    _mutex.unlock(tc);

    return directory;
  }

  /**
   * Positions the cursor at a compound key and returns the final directory
   * object position.
   *
   * @param names compound key
   * @return RepoServerDirectory object
   * @exception com.wm.app.repov4.RepositoryException
   *            on exception
   */

  public RepoServerDirectory positionToKey(RepoTxContext tc, Name names, boolean ctxflag)
    throws RepositoryException {

    RepoServerDirectory newdir = null, directory = null;
    int pos = 0;
    boolean rc = true;
    String rawKey = null;
    Object obj = null;

    try {

      checkDirectoryState(tc);

      if (names.size() > 0) {
        _parser.parse(names.get(0));
        rawKey = _parser.getKey();

        String rootkey = rawKey + "/";

        // The root marker is dropped from the path so an absolute path resolves from this
        // directory; a path made of the marker alone returns a clone positioned as this directory.
        if (rootkey.equals("$$$wmRootDirectory/")) {
          names.remove(0);
          if (names.size() > 0) {
            _parser.parse(names.get(0));
            rawKey = _parser.getKey();
            if (rawKey == null || (rawKey != null && rawKey.length() == 0)) {
              throw new RepositoryException(EXCP012, "Directory: null not allowed in compound directory path expression");
            }
          }
          else {
            return (RepoServerDirectory) this.getDirectoryClone();
          }
        }

        if (rawKey == null || (rawKey != null && rawKey.length() == 0)) {
          throw new RepositoryException(EXCP012, "Directory: null not allowed in compound directory path expression");
        }

        // Positions on the first occurrence of rawKey; a missing key is reported as
        // RepositoryNoEntryException so that containsKey() can turn it into false instead of an
        // error.
        if (!_cursor.first(rawKey)) {
          String[] p = { names.get(0)};
          throw new RepositoryNoEntryException(EXCP013, p, "Key {2} not found");
        }
        if (_stats != null) {
          _stats.increment(3);
        }

        // position to the correct keyed object
        while (rc && pos < _parser.getPosition() && _cursor.hasMoreData()) {
          rc = _cursor.next(rawKey);
          if (rc) {
            pos++;
          }
          if (_stats != null) {
            _stats.increment(3);
          }
        }

        // A shortfall in duplicates is treated the same as a missing key, so callers see one
        // not-found error for both cases.
        if (pos != _parser.getPosition()) {
          String[] p = { names.get(0)};
          throw new RepositoryNoEntryException(EXCP013, p, "Key {2} not found");
        }

        // Terminal conditional
        if (names.size() > 1) {
          names.remove(0);

          // Get object as a directory and recurse
          newdir = getValueAsDirectory();
          directory = newdir.positionToKey(tc, names, ctxflag);
          closeDirectory(newdir);
          newdir = null;
        }
        else { // Return the appopriate directory
          // With ctxflag set the last segment must itself be a directory and is opened as one;
          // without it a clone of this directory is returned positioned on the entry, with its key
          // reset to the parsed segment.
          if( ctxflag ) {
            directory = getValueAsDirectory();
          }
          else {
            directory = (RepoServerDirectory) this.getDirectoryClone();
            directory.resetRepoEntryKey(new RepoCompoundKey(_parser.toString()));
          }
        }
      }
    } catch (RepositoryException e) {
      try {
        _cursor.home();
      } catch (DataException ee) {}
      closeDirectory(newdir);
      closeDirectory(directory);
      _mutex.unlock(tc);
      throw e;
    } catch (NamingException e) {
      try {
        _cursor.home();
      } catch (DataException ee) {}
      closeDirectory(newdir);
      closeDirectory(directory);
      _mutex.unlock(tc);
      throw new RepositoryException(e);
    } catch (DataNoActiveTxnException e) {
      try {
        _cursor.home();
      } catch (DataException ee) {}
      closeDirectory(newdir);
      closeDirectory(directory);
      _mutex.unlock(tc);
      _session.rollback(true);
      throw new RepositoryDeadlockException(e);
    } catch (DataDeadlockException e) {
      try {
        _cursor.home();
      } catch (DataException ee) {}
      closeDirectory(newdir);
      closeDirectory(directory);
      _mutex.unlock(tc);
      _session.rollback(true);
      throw new RepositoryDeadlockException(e);
    } catch (DataException e) {
      try {
        _cursor.home();
      } catch (DataException ee) {}
      closeDirectory(newdir);
      closeDirectory(directory);
      _mutex.unlock(tc);
      throw new RepositoryException(e);
    }
    // The cursor is homed on success too; the returned directory owns its own cursor, so this
    // directory is left at its start position.
    try {
      _cursor.home();
    } catch (DataException ee) {}

    _mutex.unlock(tc);
    return directory;
  }

  /**
   * Returns the value found in this position of the cursor as a
   * repository directory.
   */

  private RepoServerDirectory getValueAsDirectory() throws RepositoryException {
    Object obj = null;
    RepoServerDirectory newdirectory = null;

    try {
      obj = _cursor.getValue();

      if (_stats != null) {
        _stats.increment(3);
      }

      // If the value is not a repo directory then exception
      if (!(obj instanceof IData)) {
        String[] p = { _parser.toString()};
        throw new RepositoryNoEntryException(EXCP014, p, "Key {2} is not a repository directory");
      }
      else if (obj instanceof IData && !isRepoDirectory((IData) obj)) {
        String[] p = { _parser.toString()};
        throw new RepositoryNoEntryException(EXCP014, p, "Key {2} is not a repository directory");
      }

      // The child key is built from this key with the parsed segment, then switched to the child's
      // context, so the child keeps the full path.
      RepoCompoundKey newkey = (RepoCompoundKey) _repoKey.clone();
      RepoCompoundKey key = new RepoCompoundKey(_parser.toString());
      newkey.setKey(key.getKey());
      newkey.setKeyPos(key.getKeyPos());
      newkey.resetFullKey();
      newkey.switchContext();
      
      // We need to set this objects transaction reference
      // to make sure that it is automatically rollback on the session rollback

      newdirectory = new RepoServerDirectory((IData) obj, newkey, _session, _repoServer, _transaction);
    } catch (DataNoActiveTxnException e) {
      _session.rollback(true);
      throw new RepositoryDeadlockException(e);
    } catch (DataDeadlockException e) {
      _session.rollback(true);
      throw new RepositoryDeadlockException(e);
    } catch (RepositoryDeadlockException edl) {
      _session.rollback(true);
      throw edl;
    } catch (RepositoryException e) {
      throw e;
    } catch (Exception e) {
      throw new RepositoryException(e);
    }

    return newdirectory;
  }

  /**
   * Closes the directory but does not destroy it if it is the same
   * cursor as this cursor. This is used internally only to remove
   * temporary directories positioned at subkey positions in the
   * repository.
   */

  // It is essential to compare the two objects before
  // destroying the cursor for positioning on a sub-path
  // may move the same cursor of the calling directory.

  private void closeDirectory(RepoServerDirectory directory) {

    if (directory != null && directory.getCursor() != null) {
      try {
        // The cursor is homed even when it is not destroyed, so a shared cursor is returned to its
        // start position.
        directory.getCursor().home();
      } catch (DataException de) {}
      if (_cursor != directory.getCursor()) {
        String k = null;
        String id = null;
        if (directory.getRepoKey() != null) {
          k = directory.getRepoKey().getFullKey();
        }
        if (_cursor != null) {
          id = Integer.toHexString(_cursor.hashCode());
        }
        if (RepoServer.hasListener(9)) {
          String[] o = {
            "RepoServerDirectory.closeDirectory(directory)",
            "",
            "directory key=" + k + ", this cursor object id=" + id + ", closing cursor object id=" + Integer.toHexString(directory.getCursor().hashCode())};
          RepoServer.log(new MessageObject(1, 9, "00009", o));
        }
        directory.destroy();
      }
    }
  }

  /**
   * Closes the cursor but does not destroy it if it is the same
   * as the directory's cursor. This is used internally only to remove
   * temporary cursors positioned at subkey positions in the
   * repository.
   */

  private void closeDirectory(IDataSharedCursor cursor) {

    // Same rule as the directory overload: home always, destroy only cursors that are not this
    // directory's own.
    if (cursor != null) {
      try {
        cursor.home();
      } catch (DataException de) {}
      if (_cursor != cursor) {
        if (RepoServer.hasListener(9)) {
          String[] o = {
            "RepoServerDirectory.closeDirectory(cursor)",
            "",
            "directory key=" + _repoKey.getFullKey() + ", this cursor object id=" + Integer.toHexString(_cursor.hashCode()) + ", closing cursor object id=" + Integer.toHexString(cursor.hashCode())};
          RepoServer.log(new MessageObject(1, 9, "00009", o));
        }
        cursor.destroy();
      }
    }
  }

  /**
   * Finalize method that checks for garbage collection of this object
   * without a prior call to destroy().
   *
   * @exception java.io.IOException
   */

  @Override
  protected void finalize() throws IOException {

    // A directory collected without destroy() is logged, homed and then destroyed so the session
    // drops its reference.
    if (!(_state == DESTROYED)) {

      String k = null;

      if (_repoKey != null) {
        k = _repoKey.toString();
      }

      // log
      if (RepoServer.hasListener(9)) {
        String[] o = {
          "RepoServerDirectory.finalize()",
          "without call to destroy()",
          "directory key=" + k + ", object id=" + Integer.toHexString(_cursor.hashCode())};
        RepoServer.log(new MessageObject(1, 9, "00009", o));
      }

      // Reset the cursor position before letting it go

      try {
        if( _cursor != null ) {
          _cursor.home();
        }
      } catch (DataException de) {}

      // The cursor is cleared before destroy(), so destroy() skips destroying the cursor itself
      // and only clears fields and unregisters.
      _cursor = null;

      // Perform all of the destory actions, i.e. removing this object
      // from the session etc.

      this.destroy();
    }
  }
}
