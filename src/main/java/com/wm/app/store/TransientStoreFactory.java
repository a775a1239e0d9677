/*
 * Creates and runs a transactional store for endpoints, simple queues and rejected messages,
 * backed by a caller-supplied transacted IData, an FSData file, or a TxnData with no backing
 * store. init opens or creates the backing data, recovering, re-creating or resizing a file-backed
 * store as the properties direct. In one transaction it then makes sure the reject container, the
 * simple queue root and its parameter container exist, and it loads and rewrites the stored
 * defaults. Two daemon threads run beside it: TimeOutManager ages registered message stores, and
 * NotifyHandler delivers one-shot events to registered listeners. A status byte and a latched
 * semaphore gate callers: start opens the latch, stop and quiesce close it, and after close every
 * method that calls checkStatus throws.
 */
package com.wm.app.store;

import com.wm.app.log.JournalLogManager;
import com.wm.app.log.JournalLogProducer;
import com.wm.app.store.impl.TSEndPoint;
import com.wm.app.store.impl.TSMessageStore;
import com.wm.app.store.impl.TSSimpleQueue;
import com.wm.data.DataException;
import com.wm.data.IData;
import com.wm.data.IDataSharedCursor;
import com.wm.driver.data.fs.FSData;
import com.wm.driver.data.fs.FSException;
import com.wm.driver.data.fs.FSExceptionWarning;
import com.wm.txn.ITransaction;
import com.wm.txn.TransactionException;
import com.wm.util.data.TxnData;
import com.wm.util.pool.PooledThread;
import com.wm.util.pool.ThreadPool;
import com.wm.util.sync.CountingSemaphore;
import com.wm.util.sync.LatchedSemaphore;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Properties;
import java.util.Vector;

/**
 * Instances are made only through the two static create methods, since both constructors are
 * private; each constructor runs init, which either leaves an opened factory or throws
 * TSException.
 */
public class TransientStoreFactory implements ITSFactory {
  //Exception Message Codes
  private static final String EXCP001 = "BAT.0000.0001";
  private static final String EXCP002 = "BAT.0000.0002";
  private static final String EXCP003 = "BAT.0000.0003";
  private static final String EXCP004 = "BAT.0000.0021";
  private static final String EXCP006 = "BAT.0000.0026";
  private static final String EXCP007 = "BAT.0000.0027";
  private static final String EXCP008 = "BAT.0000.0029";
  private static final String EXCP009 = "BAT.0000.0030";
  private static final String EXCP010 = "BAT.0000.0031";
  private static final String EXCP011 = "BAT.0000.0033";
  private static final String EXCP012 = "BAT.0000.0034";
  private static final String EXCP013 = "BAT.0000.0040";
  private static final String EXCP014 = "BAT.0000.0041";

  /*
   * constants
   */

  /*
   *   Top Level Transient Store Constant Keys
   */

  //Simple Queues - Container
  private static final String KEY_SIMPLE_QUEUE_ROOT = "$$$SIMPLE_QUEUE";

  //Simple Queue Parameters - Container
  public static final String KEY_SIMPLE_QUEUE_PARMS = "$$$SIMPLE_QUEUE_PARMS";

  //Reject Messages - Container
  private static final String REJECTED = "Rejected Messages";

  //Reject Producers - Container
  private static final String REJECTED_PRODUCER = "Rejected Producer Messages";

  //Reject Consumers - Container
  private static final String REJECTED_CONSUMER = "Rejected Consumer Messages";

  public static final String ACKMODE = "ackmode";

  public static final String TRANSACTED = "transacted";

  /**
   * Entry holds a Long in milliseconds. The public setter takes seconds and the getter converts
   * back, while -1 (the initial value and what resetDefaultAckTimeout writes) and 0 pass through
   * unscaled.
   */
  public static final String ACKTIMEOUT = "acktimeout";

  /**
   * Uses the same Long-in-milliseconds storage and the same -1/0 handling as ACKTIMEOUT, for the
   * history lifetime setter, getter and reset.
   */
  public static final String HISTTIMEOUT = "histtimeout";

  /**
   * Entry holds a Boolean: resetDefaultMsgSeqCheck writes false and setDefaultMsgSeqCheck writes
   * true.
   */
  public static final String MSGSEQCHECK = "msgseqcheck";

  public static final String AUTOREDELIVERY = "autoredelivery";

  /**
   * POOLMIN and POOLMAX hold Integers and POOLENABLED a Boolean. init loads them over the field
   * defaults and writes them back, while the thread pool setters change only the fields.
   */
  public static final String POOLMIN = "poolmin";

  public static final String POOLMAX = "poolmax";

  public static final String POOLENABLED = "poolenabled";

  /**
   * Property read by init for the file-backed type when opening fails with FSException or
   * IOException. RENAME or DELETE re-create the file through recreate; any other value, including
   * the default FAIL, logs and rethrows.
   */
  public static final String FAILONOPEN = "failonopen";

  /**
   * Property for the FSExceptionWarning case; it works like FAILONOPEN, but CONTINUE is also
   * accepted, which only logs a warning and does not rethrow.
   */
  public static final String WARNONOPEN = "warnonopen";

  public static final String RENAME = "rename";

  public static final String DELETE = "delete";

  public static final String FAIL = "fail";

  public static final String CONTINUE = "continue";

  /**
   * Static, so it is shared by every factory in the JVM. It stays null until setupLog runs, and
   * while it is null log prints the formatted default message to standard output instead.
   */
  private static JournalLogProducer _logPrd = null;

  private static String _logComponentId = "BAT";

  private static int _logMajorCode = 0;

  /**
   * Group and name form the data file path used in log messages. With the defaults "." and "FSD"
   * it is "." + File.separator + "FSD", for example ./FSD. The resize and copy files use the same
   * group with "resize" or "copy" put in front of the name.
   */
  private static final String FSDBGROUP_KEY = "fsdata.dbGroup";

  private static final String FSDBNAME_KEY = "fsdata.dbName";

  /**
   * Compared with the file's initial size divided by MEG, so it is given in megabytes. With
   * fsdata.dbSize=50 and a file created at 20971520 bytes, 20971520 / MEG = 20 differs from 50 and
   * a resize runs; -1 or any value not above zero skips the size check.
   */
  private static final String FSDBSIZE_KEY = "fsdata.dbSize";

  private static final int MEG = 1024 * 1024;

  /**
   * Compared with the file's initial entry count in the same way; only values above zero can
   * trigger a resize.
   */
  private static final String FSNUMOBJECTS_KEY = "fsdata.numObjects";

  private static final String LOG_BUNDLE = "com.wm.app.store.resources.TSLogMsgs";

  private static final boolean LOG_NOMAJORINKEY = false;





  /**
   * Levels passed straight to JournalLogProducer.logEntry; init and recreate log at WARNING, ERROR
   * and CRITICAL.
   */
  private static final int CRITICAL = 0;

  private static final int ERROR = 1;

  private static final int DEBUG = 4;

  private static final int WARNING = 2;

  //Log message codes
  private static final int LOGMSG_1 = 1;

  private static final int LOGMSG_2 = 2;

  private static final int LOGMSG_3 = 3;

  private static final int LOGMSG_4 = 4;

  private static final int LOGMSG_5 = 5;

  private static final int LOGMSG_6 = 6;

  private static final int LOGMSG_7 = 7;

  private static final int LOGMSG_8 = 8;

  private static final int LOGMSG_9 = 9;

  private static final int LOGMSG_10 = 10;

  private static final int LOGMSG_11 = 11;

  private static final int LOGMSG_12 = 12;

  private static final int LOGMSG_13 = 13;

  private static final int LOGMSG_14 = 14;

  private static final int LOGMSG_15 = 15;

  private static final int LOGMSG_16 = 16;

  private static final int LOGMSG_17 = 17;

  private static final int LOGMSG_18 = 18;

  private static final int LOGMSG_19 = 19;

  private static final int LOGMSG_20 = 20;

  private static final int LOGMSG_21 = 21;

  private static final int LOGMSG_22 = 22;

  //Transient Store Attributes
  private Properties _prop;

  //Store type: 1 = persistent, 2 = volatile, 3 = user supplied IData store
  private int _type = 2;

  /**
   * Latch that gates checkState callers: start posts it, and stop and quiesce reset it.
   */
  private LatchedSemaphore _state = new LatchedSemaphore();

  /**
   * Activity count starting at 1: incrActivity lowers it, decrActivity raises it, and quiesce
   * waits on it before stopping.
   */
  private CountingSemaphore _activityCount = new CountingSemaphore(1);

  //Factory status: 1 = initialized, 2 = started, 3 = stopped, 4 = closed
  private byte _status = 1;

  //FSData Object
  private FSData _fs;

  //Transient Store
  private TxnData _txnwrapper;

  /**
   * Root IData of the store, obtained from _txnwrapper. Every container below hangs off it, and
   * close sets it to null.
   */
  private IData _transientStore;

  /**
   * Shared cursor on the root. init and deleteEndpoint move it directly, while the other readers
   * and writers take a clone so they do not disturb its position.
   */
  private IDataSharedCursor _cursor;

  //Reject Message Store Wrapper Object
  private IData _rejectMsgStore;

  /**
   * Cursor on the reject container, whose entries are keyed by endpoint id; deleteEndpoint relies
   * on this to drop an endpoint's rejected messages.
   */
  private IDataSharedCursor _rejectCursor;

  //Simple Queue Container
  private IData _simpleQueueContainer;

  /**
   * Cursor on the simple queue container, whose entries are queues keyed by id plus the
   * KEY_SIMPLE_QUEUE_PARMS container.
   */
  private IDataSharedCursor _simpleQueueCursor;

  /**
   * Cursor on the parameter container, which maps a queue id to the Integer mode read by
   * getSimpleQueueMode.
   */
  private IDataSharedCursor _simpleQueueParmCursor;

  //Defaults
  private long _defMsgAckTimeout = -1;

  /**
   * Held in milliseconds and -1 when never set; loaded from and written to the HISTTIMEOUT entry.
   */
  private long _defMsgHistLifetime = -1;

  private boolean _defMsgSeqCheck = false;

  private IMessageListener _defProducerListener;

  private IMessageListener _defConsumerListener;

  private IRejectedMsgListener _defRejectListener;

  private IExceptionListener _defExceptionListener;

  //Active Endpoints
  private Vector _endpoints = new Vector();

  //Active SimpleQueues;
  private Vector _simpleQueues = new Vector();

  //Active Message Timeouts
  private Vector _timeouts = new Vector();

  //Timeout Manager
  private TimeOutManager _timeoutMgr;

  //Default Thread Pool
  private ThreadPool _threadPool;

  /**
   * True unless setThreadPool supplied an outside pool; close releases the pool's threads only
   * while this is true.
   */
  private boolean _internalPool = true;

  /**
   * Pool bounds used when start builds an internal ThreadPool. Both default to 10 and are replaced
   * by the stored POOLMIN and POOLMAX values in init.
   */
  private int _poolMin = 10;

  private int _poolMax = 10;

  private boolean _threadPoolEnabled = false;

  /**
   * Caller's IData for the IData-backed type. It must be set before init runs, because init
   * requires it to be non-null and transacted.
   */
  private IData _userStore;

  //Notify handler
  private NotifyHandler _notifyHandler = null;

  /**
   * Builds a factory over a caller-supplied IData, which init checks for transaction support and
   * wraps with TxnData.create.
   */
  public static ITSFactory create(Properties prop, IData store)
    throws TSException {
    return new TransientStoreFactory(prop, store);
  }

  private TransientStoreFactory(Properties prop, IData store)
    throws TSException {
    _userStore = store;
    init(prop, 3);
  }

  /**
   * Builds a factory whose backing depends on type: 1 opens or creates an FSData file from prop; 3
   * fails with EXCP009 because this path gives no store; any other value uses TxnData.create()
   * with no backing store.
   */
  public static ITSFactory create(Properties prop, int type)
    throws TSException {
    return new TransientStoreFactory(prop, type);
  }

  private TransientStoreFactory(Properties prop, int type)
    throws TSException {
    init(prop, type);
  }

  /**
   * Static, so the producer, component id and major code apply to log calls from every factory;
   * logMan must be non-null.
   */
  public static void setupLog(JournalLogManager logMan, String compId, int majorCode) {
    _logPrd = logMan.createProducer();
    _logComponentId = compId;
    _logMajorCode = majorCode;
  }

  /**
   * Opens or builds the backing data, then sets up the fixed containers and defaults in one
   * transaction on _cursor. Any failure aborts that transaction if one was started and surfaces as
   * TSException, with other throwables wrapped.
   */
  private void init(Properties prop, int type)
    throws TSException {
    ITransaction txn = null;
    // Defaults used when prop is null: both open policies are FAIL, the file is FSD in group ".",
    // and size and entry count are -1, so no resize is checked.
    String failOpen = FAIL;
    String warnOpen = FAIL;
    String fsDbName = "FSD";
    String fsDbGroup = ".";
    int fsDbSize = -1;
    int fsDbNumObj = -1;
    long initSize = 0;
    int initEntries = 0;
    FSData resizedFsd = null;
    boolean tempExists = true;
    boolean exists = true;
    boolean copied = false;
    final String COPY = "copy";
    final String RESIZE = "resize";
    _prop = prop;
    _type = type;

    try {

      // The user store is accepted only when a shared cursor on it reports transaction support.
      // The TSException thrown inside the probe is itself caught by the catch below and replaced
      // with an identical EXCP010.
      if( _type == 3 ) {
        if( _userStore == null ) {
          throw new TSException( EXCP009, null, "IData backing store is null, required" );
        }

        IDataSharedCursor c = null;
        try {
          c = _userStore.getSharedCursor();
          if( !c.isTXNSupported() ) {
            c.destroy();
            throw new TSException( EXCP010, null, "IDATASTORE type requires a transacted IData implemenation" );
          }
          c.destroy();
        }
        catch( Exception e ) {
          if( c != null ) {
            c.destroy();
          }
          throw new TSException( EXCP010, null, "IDATASTORE type requires a transacted IData implemenation" );
        }

        _txnwrapper = TxnData.create( _userStore );
        _transientStore = _txnwrapper.getData();
      }
      else if( _type == 1 ) {
        // Get information from the properties
        if( _prop != null ) {
          failOpen = _prop.getProperty( FAILONOPEN, FAIL );
          warnOpen = _prop.getProperty( WARNONOPEN, FAIL );
          fsDbName = _prop.getProperty( FSDBNAME_KEY, "FSD" );
          fsDbGroup = _prop.getProperty( FSDBGROUP_KEY, "." );
          // Integer.parseInt throws NumberFormatException on a non-numeric size or count, which
          // the outer catch wraps as TSException.
          fsDbSize = Integer.parseInt( _prop.getProperty( FSDBSIZE_KEY, "-1" ) );
          fsDbNumObj = Integer.parseInt( _prop.getProperty( FSNUMOBJECTS_KEY, "-1" ) );
        }
        String fsDb = fsDbGroup + File.separator + fsDbName;
        String copyFsDb = fsDbGroup + File.separator + COPY + fsDbName;
        String resizeFsDb = fsDbGroup + File.separator + RESIZE + fsDbName;
        // Each derived property set takes all of _prop as defaults and overrides only the name, so
        // FSData treats "resize"+name and "copy"+name as sibling files in the same group.
        Properties resizeProp = new Properties( _prop );
        resizeProp.setProperty( FSDBNAME_KEY, RESIZE + fsDbName );
        Properties copyProp = new Properties( _prop );
        copyProp.setProperty( FSDBNAME_KEY, COPY + fsDbName );

        // If the existence check itself fails, the error is logged and exists keeps its initial
        // true, so the code goes on to try opening the file.
        try {
          exists = FSData.checkDataDevices( prop );
        }
        catch( FSException ex ) {
          log( ERROR, LOGMSG_9, new String[] { fsDb, ex.getMessage() }, "Error during checkDataDevice. Db:{0} Error:{1}" );
        }

        // A missing main file with a copy file present means an earlier resize moved the original
        // aside as copy+name and did not finish. Renaming it back restores the original, and a
        // failure here is fatal.
        if( !exists && FSData.checkDataDevices( copyProp ) ) {
          try {
            FSData.rename( copyProp, fsDbName );
            exists = true;
            log( WARNING, LOGMSG_22, new String[] { fsDb }, "Resized Data file recovered. Db:{0}" );
          }
          catch( FSException ex ) {
            log( ERROR, LOGMSG_18, new String[] { fsDb, ex.getMessage() }, "Error restoring original data file. Db:{0} Error:{1}" );
            throw ( ex );
          }
        }

        // A brand-new file is created. If creation fails, the partial file is deleted, ignoring
        // any delete error, and the creation error is rethrown.
        if( !exists ) {
          try {
            _fs = FSData.create( _prop );
          }
          catch( IOException ex ) {
            try {
              FSData.delete( _prop );
            }
            catch( FSException ex2 ) {}
            throw ( ex );
          }
          catch( FSException ex ) {
            try {
              FSData.delete( _prop );
            }
            catch( FSException ex2 ) {}
            throw ( ex );
          }
        }
        else {
          try {
            _fs = FSData.open( _prop );
          }
          catch( FSExceptionWarning ex ) {
            if( warnOpen.equals( CONTINUE ) ) {
              log( WARNING, LOGMSG_1, new String[] { fsDb, ex.getMessage() }, "Recoverable Error Skipped - warnonopen = continue. Db:{0} Error:{1}" );
            }
            else if( warnOpen.equals( RENAME ) ) {
              recreate( true, fsDb );
            }
            else if( warnOpen.equals( DELETE ) ) {
              recreate( false, fsDb );
            }
            else {
              log( ERROR, LOGMSG_2, new String[] { fsDb, ex.getMessage() }, "Recoverable Error Encountered but warnonopen = fail. Db:{0} Error:{1}" );
              throw ( ex );
            }
          }
          catch( FSException ex ) {
            if( failOpen.equals( RENAME ) ) {
              recreate( true, fsDb );
            }
            else if( failOpen.equals( DELETE ) ) {
              recreate( false, fsDb );
            }
            else {
              log( ERROR, LOGMSG_10, new String[] { fsDb, ex.getMessage() }, "Damaged data file detected. Db:{0} Error:{1}" );
              throw ( ex );
            }
          }
          catch( IOException ex ) {
            if( failOpen.equals( RENAME ) ) {
              recreate( true, fsDb );
            }
            else if( failOpen.equals( DELETE ) ) {
              recreate( false, fsDb );
            }
            else {
              log( ERROR, LOGMSG_10, new String[] { fsDb, ex.getMessage() }, "Damaged data file detected. Db:{0} Error:{1}" );
              throw ( ex );
            }
          }
        }

        //   Check if the db should be resized
        initSize = _fs.getInitialSize() / MEG;
        initEntries = _fs.getInitialEntries();
        // A resize is needed when a positive configured size in megabytes, or a positive entry
        // count, differs from what the open file was created with.
        if( ( fsDbSize > 0 && fsDbSize != initSize ) || ( fsDbNumObj > 0 && fsDbNumObj != initEntries ) ) {
          log( WARNING, LOGMSG_11, new String[] { fsDb }, "Data file resize required. Db:{0}" );

          // A leftover resize file from an earlier attempt is removed first; failures to check or
          // delete it are only logged.
          try {
            tempExists = FSData.checkDataDevices( resizeProp );
          }
          catch( FSException ex ) {
            log( ERROR, LOGMSG_9, new String[] { resizeFsDb, ex.getMessage() }, "Error during checkDataDevice. Db:{0} Error:{1}" );
          }
          if( tempExists ) {
            try {
              FSData.delete( resizeProp );
            }
            catch( FSException ex ) {
              log( ERROR, LOGMSG_12, new String[] { resizeFsDb, ex.getMessage() }, "Error cleaning up resized Data file. Db:{0} Error:{1}" );
            }
          }

          // A failure to create the resized file is logged but not rethrown; resizedFsd then stays
          // null and the original file is used unresized.
          try {
            resizedFsd = FSData.create( resizeProp );
          }
          catch( IOException ex ) {
            try {
              FSData.delete( resizeProp );
            }
            catch( FSException ex2 ) {}
            log( ERROR, LOGMSG_13, new String[] { resizeFsDb, ex.getMessage() }, "Error creating resized Data file. Db:{0} Error:{1}" );
          }
          catch( FSException ex ) {
            try {
              FSData.delete( resizeProp );
            }
            catch( FSException ex2 ) {}
            log( ERROR, LOGMSG_13, new String[] { resizeFsDb, ex.getMessage() }, "Error creating resized Data file. Db:{0} Error:{1}" );
          }

          if( resizedFsd != null ) {
            // Copies every entry of the open file into the resized one. Both files are closed and
            // swapped by renaming only after a full copy.
            copied = copyFsd( _fs.getData(), resizedFsd.getData() );

            if( copied ) {
              try {
                _fs.close();
              }
              catch( FSException ex ) {
                log( ERROR, LOGMSG_20, new String[] { fsDb, ex.getMessage() }, "Error closing original Data file. Db:{0} Error:{1}" );
                throw ex;
              }

              try {
                resizedFsd.close();
              }
              catch( FSException ex ) {
                log( ERROR, LOGMSG_16, new String[] { resizeFsDb, ex.getMessage() }, "Error closing resized data file. Db:{0} Error:{1}" );
                throw ex;
              }

              //rename original
              try {
                //	First attempt to cleanup any old copy file
                try {
                  // A stale copy file would block renaming the original to copy+name, so it is
                  // deleted first. A failure is logged and the rename is still tried.
                  if( FSData.checkDataDevices( copyProp ) ) {
                    FSData.delete( copyProp );
                  }
                }
                catch( Exception ex ) {
                  log( ERROR, LOGMSG_19, new String[] { copyFsDb, ex.getMessage() }, "Error cleaning up copied Data file. Db:{0} Error:{1}" );
                }

                //Rename original .dat file
                try {
                  // Moves the original aside as copy+name. If that fails, the resize file is
                  // deleted and the error reaches the outer catch below, so the original keeps its
                  // name and is reopened unresized.
                  FSData.rename( _prop, COPY + fsDbName );
                }
                catch( FSException ex ) {
                  log( ERROR, LOGMSG_15, new String[] { fsDb, ex.getMessage() }, "Error renaming original data file. Db:{0} Error:{1}" );
                  try {
                    FSData.delete( resizeProp );
                  }
                  catch( FSException ex2 ) {
                    log( ERROR, LOGMSG_12, new String[] { resizeFsDb, ex2.getMessage() }, "Error cleaning up resized Data file. Db:{0} Error:{1}" );
                  }
                  throw ex;
                }

                try {
                  // Moves the resized file into the original name. On failure the copy is renamed
                  // back so the original is restored, and a failed restore is logged as CRITICAL.
                  FSData.rename( resizeProp, fsDbName );
                  log( WARNING, LOGMSG_21, new String[] { fsDb }, "Data file resize completed. Db:{0}" );
                }
                catch( FSException ex2 ) {
                  log( ERROR, LOGMSG_17, new String[] { resizeFsDb, ex2.getMessage() }, "Error renaming resized data file. Db:{0} Error:{1}" );
                  //Attempt to rollback rename
                  try {
                    FSData.rename( copyProp, fsDbName );
                  }
                  catch( FSException ex ) {
                    log( CRITICAL, LOGMSG_18, new String[] { fsDb, ex.getMessage() }, "Error restoring original data file. Db:{0} Error:{1}" );
                  }
                }
              }
              catch( FSException ex ) {
                // if we were not able to move the original aside we have failed the resize
                log( ERROR, LOGMSG_13, new String[] { fsDb, ex.getMessage() }, "Error renaming original data file. Db:{0} Error:{1}" );
              }


              //open new dat file
              try {
                // Reopens whatever now has the original name: the resized file on success, or the
                // original after a failed swap. The copy file is then deleted, and a failure there
                // is only logged.
                _fs = FSData.open( _prop );
                //cleanup copy
                try {
                  FSData.delete( copyProp );
                }
                catch( FSException ex ) {
                  log( ERROR, LOGMSG_19, new String[] { fsDb, ex.getMessage() }, "Error cleaning up copied Data file. Db:{0} Error:{1}" );
                }
              }
              catch( Exception ex2 ) {
                throw ( ex2 );
              }
            }
            else {
              // The copy failed, so the resized file is closed and deleted, and the original,
              // still open in _fs, is used as is.
              log( ERROR, LOGMSG_14, new String[] { fsDb }, "Error copying resized Data file. Db:{0}" );

              //Close resize file
              //delete resize file
              try {
                resizedFsd.close();
                FSData.delete( resizeProp );
              }
              catch( FSException ex ) {
                log( ERROR, LOGMSG_12, new String[] { resizeFsDb, ex.getMessage() }, "Error cleaning up resized Data file. Db:{0} Error:{1}" );
              }
            }
          }
        }

        // The file's root data is wrapped so that all later work on the store goes through TxnData
        // transactions.
        _txnwrapper = TxnData.create( _fs.getData() );
        _transientStore = _txnwrapper.getData();
      }
      else {
        // Any type other than 1 and 3 gets a TxnData created without a backing store.
        _txnwrapper = TxnData.create();
        _transientStore = _txnwrapper.getData();
      }

      // Checked for every type. The message names type 2 VOLATILE, type 3 IDATASTORE and anything
      // else PERSISTENT.
      if( _transientStore == null ) {
        String s = "PERSISTENT";
        if( _type == 2 ) {
          s = "VOLATILE";
        }
        if( _type == 3 ) {
          s = "IDATASTORE";
        }
        String[] parms = { s };
        throw new TSException( EXCP008, parms, "the transient store type {2} specified could not be initialized." );
      }

      //Change IDATASTORE to PERSISTENT to simplify other tests
      if( _type == 3 ) {
        _type = 1;
      }

      //Setup cursor for the underlying store
      _cursor = _transientStore.getSharedCursor();

      //Start a transaction for the initialize on _transientStore
      txn = _cursor.startTXN();

      //get reject container
      if( _cursor.first( REJECTED ) ) {
        // Each container is found by key with first() or inserted when absent, so reopening an
        // existing store reuses it, and a new store gets it created inside this same transaction.
        _rejectMsgStore = (IData) _cursor.getValue();
      }
      else {
        _rejectMsgStore = _cursor.insertDataAfter( REJECTED );
      }
      _rejectCursor = _rejectMsgStore.getSharedCursor();

      //start message store timeout manager
      enableTimeoutMgr();

      //Get simple queue storage Object from the Transient store.
      if( _cursor.first( KEY_SIMPLE_QUEUE_ROOT ) ) {
        _simpleQueueContainer = (IData) _cursor.getValue();
      }
      else {
        _simpleQueueContainer = _cursor.insertDataAfter( KEY_SIMPLE_QUEUE_ROOT );
      }

      //Get a cursor to handle the operations on the simpleQueueContainer
      _simpleQueueCursor = _simpleQueueContainer.getSharedCursor();

      //Join this transaction
      txn.joinTXN( _simpleQueueCursor );

      //get queue parameters container
      IData queueparms = null;
      // The parameter container lives inside the simple queue container, not at the root. It is
      // reached through _simpleQueueCursor, which was joined to the transaction above.
      if( _simpleQueueCursor.first( KEY_SIMPLE_QUEUE_PARMS ) ) {
        queueparms = (IData) _simpleQueueCursor.getValue();
      }
      else {
        queueparms = _simpleQueueCursor.insertDataAfter( KEY_SIMPLE_QUEUE_PARMS );
      }
      _simpleQueueParmCursor = queueparms.getSharedCursor();

      //Load defaults from the store if present, then write the current values back
      Object o = getParm( _cursor, ACKTIMEOUT );
      // The casts expect the types setParm writes below: Long for the two timeouts, Boolean for
      // the two flags and Integer for the pool bounds.
      if( o != null ) {
        _defMsgAckTimeout = ( (Long) o ).longValue();
      }

      o = getParm( _cursor, HISTTIMEOUT );
      if( o != null ) {
        _defMsgHistLifetime = ( (Long) o ).longValue();
      }

      o = getParm( _cursor, MSGSEQCHECK );
      if( o != null ) {
        _defMsgSeqCheck = ( (Boolean) o ).booleanValue();
      }

      o = getParm( _cursor, POOLMIN );
      if( o != null ) {
        _poolMin = ( (Integer) o ).intValue();
      }

      o = getParm( _cursor, POOLMAX );
      if( o != null ) {
        _poolMax = ( (Integer) o ).intValue();
      }

      o = getParm( _cursor, POOLENABLED );
      if( o != null ) {
        _threadPoolEnabled = ( (Boolean) o ).booleanValue();
      }

      // Writing every value back gives a new store all six entries, for example ACKTIMEOUT -1 and
      // POOLMIN 10, while an existing store keeps what it had.
      setParm( _cursor, ACKTIMEOUT, new Long( _defMsgAckTimeout ) );
      setParm( _cursor, HISTTIMEOUT, new Long( _defMsgHistLifetime ) );
      setParm( _cursor, MSGSEQCHECK, new Boolean( _defMsgSeqCheck ) );
      setParm( _cursor, POOLMIN, new Integer( _poolMin ) );
      setParm( _cursor, POOLMAX, new Integer( _poolMax ) );
      setParm( _cursor, POOLENABLED, new Boolean( _threadPoolEnabled ) );

      //Commit the transaction on the _transientStore
      txn.commitTXN();
      // Clearing txn after commit keeps the catch blocks from aborting an already committed
      // transaction if a later step such as loadAll fails.
      txn = null;

      // start our internal handler for Notify functions
      _notifyHandler = new NotifyHandler();
      // A daemon thread does not keep the JVM alive; close stops this one through shutdown.
      _notifyHandler.setDaemon( true );
      _notifyHandler.setName( "TS-EventHandler" );
      _notifyHandler.start();

      //Load All active endpoints and SimpleQueues
      //  If the one of the endpoint objects can not be loaded at this
      //  time it will be loaded later from the transactionStore directly
      //  during a call toTransientStore.getEndpoint()
      loadAll();

    }
    catch( TSException ex ) {
      // Abort errors are swallowed so that the original failure is the one reported.
      if( txn != null ) {
        try {
          txn.abortTXN();
        }
        catch( Exception ee ) {}
      }
      throw ex;
    }
    catch( Throwable ex ) {
      if( txn != null ) {
        try {
          txn.abortTXN();
        }
        catch( Exception ee ) {}
      }
      // Any other failure, including FSException, IOException and runtime errors, is wrapped in a
      // TSException.
      throw new TSException( ex );
    }
  }

  /**
   * Recursively copies orig into copy key by key in cursor order. It returns false when a
   * TransactionException or DataException stops the copy at any level, and destroys both cursors
   * before returning.
   */
  private boolean copyFsd( IData orig, IData copy ) {
    IDataSharedCursor ocursor = orig.getSharedCursor();
    IDataSharedCursor ccursor = copy.getSharedCursor();
    ITransaction ctxn = null;
    boolean copied = true;
    int insertCount = 0;
    try {
      while( ocursor.hasMoreData() ) {
        ocursor.next();
        String key = ocursor.getKey();
        Object value = ocursor.getValue();

        // For nested data, pending inserts are committed first, so the nested copy, which runs its
        // own transactions on its own cursors, is not mixed into this level's open transaction.
        if( FSData.isDataRef( value ) ) {
          //1.  commit any pending values
          if( ctxn != null ) {
            ctxn.commitTXN();
            ctxn = null;
            insertCount = 0;
          }
          //2.  Follow the DataRef
          IData c1 = ccursor.insertDataAfter( key );
          // A failure in any nested copy marks the whole copy as failed.
          copied = copyFsd( (IData) value, c1 ) && copied;
        }
        else {
          //3.  Insert a value
          if( ctxn == null ) {
            // A new transaction starts with the cursor moved to the last entry, so each batch
            // appends after what is already in the copy, including containers added by nested
            // copies.
            ctxn = ccursor.startTXN();
            ccursor.last();
          }

          ccursor.insertAfter( key, value );

          // The post-increment compares the old count, so a commit happens on the 102nd insert of
          // a batch: inserts 1 to 101 see 0 to 100, none above 100, and the 102nd sees 101.
          if( insertCount++ > 100 ) {
            ctxn.commitTXN();
            ctxn = null;
            insertCount = 0;
          }
        }
      }
      // The last partial batch is committed before the cursors are destroyed.
      if( ctxn != null ) {
        ctxn.commitTXN();
        ctxn = null;
      }
    }
    catch( TransactionException ex ) {
      ex.printStackTrace();
      copied = false;
    }
    catch( DataException ex ) {
      ex.printStackTrace();
      copied = false;
    }

    if( ocursor != null ) {
      ocursor.destroy();
    }

    if( ccursor != null ) {
      ccursor.destroy();
    }

    return copied;
  }

  /**
   * Handles a damaged file: it either renames the file aside as "damaged" plus a 17-digit
   * timestamp from year to milliseconds, or deletes it. It then creates a fresh file under the
   * original name. Rename or delete errors are logged and rethrown. A failed creation deletes the
   * partial file and throws an FSException, wrapping the IOException when that was the cause.
   */
  private void recreate( boolean rename, String name )
    throws FSException {
    FSException createException = null;
    if( rename ) {
      Date now = new Date();
      SimpleDateFormat sdf = new SimpleDateFormat( "yyyyMMddHHmmssSSS" );
      String renamed = "damaged" + sdf.format( now );
      try {
        FSData.rename( _prop, renamed );
        log( WARNING, LOGMSG_6, new String[] { name, renamed }, "Damaged data file renamed. Db:{0} renamed:{1}" );
      }
      catch( FSException ex2 ) {
        log( ERROR, LOGMSG_4, new String[] { name, ex2.getMessage() }, "Error renaming damaged data file. Db:{0} Error:{1}" );
        throw ( ex2 );
      }
    }
    else {
      try {
        FSData.delete( _prop );
        log( WARNING, LOGMSG_7, new String[] { name }, "Damaged data file deleted. Db:{0}" );
      }
      catch( FSException ex2 ) {
        log( ERROR, LOGMSG_3, new String[] { name, ex2.getMessage() }, "Error deleting damaged data file. Db:{0} Error:{1}" );
        throw ( ex2 );
      }
    }
    try {
      _fs = FSData.create( _prop );
    }
    catch( IOException io ) {
      createException = new FSException( (String) null, (String) null, io );
    }
    catch( FSException ex2 ) {
      createException = ex2;
    }
    if( createException != null ) {
      try {
        FSData.delete( _prop );
      }
      catch( FSException ex3 ) {
      }
      log( ERROR, LOGMSG_5, new String[] { name, createException.getMessage() }, "Error re-creating damaged data file. Db:{0} Error:{1}" );
      throw createException;
    }
    else {
      log( WARNING, LOGMSG_8, new String[] { name }, "Damaged data file re-created. Db:{0}" );
    }
  }

  public boolean isStarted()
    throws TSException {
    return _status == 2;
  }

  /**
   * The listener setters and the default-value setters check only for a closed factory, so they
   * also work while the factory is stopped.
   */
  public void setDefaultProducerListener( IMessageListener l )
    throws TSException {
    checkStatus( true );
    _defProducerListener = l;
  }

  public void setDefaultConsumerListener( IMessageListener l )
    throws TSException {
    checkStatus( true );
    _defConsumerListener = l;
  }

  public void setDefaultRejectListener( IRejectedMsgListener l )
    throws TSException {
    checkStatus( true );
    _defRejectListener = l;
  }

  public void setDefaultExceptionListener( IExceptionListener l )
    throws TSException {
    checkStatus( true );
    _defExceptionListener = l;
  }

  /**
   * Writes -1 to the field and to the stored ACKTIMEOUT entry in its own transaction on a clone of
   * _cursor. The clone is destroyed before the commit; on failure it is destroyed and the
   * transaction aborted before the error is rethrown or wrapped.
   */
  public void resetDefaultAckTimeout()
    throws TSException {
    checkStatus( true );
    ITransaction txn = null;
    IDataSharedCursor c = null;

    try {
      _defMsgAckTimeout = -1;

      c = _cursor.getCursorClone();
      txn = c.startTXN();
      setParm( c, ACKTIMEOUT, new Long( _defMsgAckTimeout ) );
      c.destroy();
      txn.commitTXN();
    }
    catch( TSException ex ) {
      if( c != null ) {
        c.destroy();
      }
      if( txn != null ) {
        try {
          txn.abortTXN();
        }
        catch( Exception ee ) {}
      }
      throw ex;
    }
    catch( Throwable ex ) {
      if( c != null ) {
        c.destroy();
      }
      if( txn != null ) {
        try {
          txn.abortTXN();
        }
        catch( Exception ee ) {}
      }
      throw new TSException( ex );
    }
  }

  /**
   * Follows the same pattern as resetDefaultAckTimeout, writing -1 to the HISTTIMEOUT entry.
   */
  public void resetDefaultMsgHistLifetime()
    throws TSException {
    checkStatus( true );
    ITransaction txn = null;
    IDataSharedCursor c = null;

    try {
      _defMsgHistLifetime = -1;

      c = _cursor.getCursorClone();
      txn = c.startTXN();
      setParm( c, HISTTIMEOUT, new Long( _defMsgHistLifetime ) );
      c.destroy();
      txn.commitTXN();
    }
    catch( TSException ex ) {
      if( c != null ) {
        c.destroy();
      }
      if( txn != null ) {
        try {
          txn.abortTXN();
        }
        catch( Exception ee ) {}
      }
      throw ex;
    }
    catch( Throwable ex ) {
      if( c != null ) {
        c.destroy();
      }
      if( txn != null ) {
        try {
          txn.abortTXN();
        }
        catch( Exception ee ) {}
      }
      throw new TSException( ex );
    }
  }

  /**
   * Follows the same pattern, storing Boolean false under MSGSEQCHECK.
   */
  public void resetDefaultMsgSeqCheck()
    throws TSException {
    checkStatus( true );
    ITransaction txn = null;
    IDataSharedCursor c = null;

    try {
      _defMsgSeqCheck = false;

      c = _cursor.getCursorClone();
      txn = c.startTXN();
      setParm( c, MSGSEQCHECK, new Boolean( _defMsgSeqCheck ) );
      c.destroy();
      txn.commitTXN();
    }
    catch( TSException ex ) {
      if( c != null ) {
        c.destroy();
      }
      if( txn != null ) {
        try {
          txn.abortTXN();
        }
        catch( Exception ee ) {}
      }
      throw ex;
    }
    catch( Throwable ex ) {
      if( c != null ) {
        c.destroy();
      }
      if( txn != null ) {
        try {
          txn.abortTXN();
        }
        catch( Exception ee ) {}
      }
      throw new TSException( ex );
    }
  }

  /**
   * Takes seconds. validateTimeout rejects negatives, and positive values are stored times 1000,
   * so 30 becomes 30000 and getDefaultAckTimeout returns 30 again; 0 is stored as 0.
   */
  public void setDefaultAckTimeout( long to )
    throws TSException {
    checkStatus( true );
    ITransaction txn = null;
    IDataSharedCursor c = null;
    validateTimeout( to );
    try {
      _defMsgAckTimeout = to;

      //Timeouts are stored in milliseconds, in public methods are stored and returned in seconds for convenience
      if( to > 0 ) {
        _defMsgAckTimeout *= 1000;
      }

      c = _cursor.getCursorClone();
      txn = c.startTXN();
      setParm( c, ACKTIMEOUT, new Long( _defMsgAckTimeout ) );
      c.destroy();
      txn.commitTXN();
    }
    catch( TSException ex ) {
      if( c != null ) {
        c.destroy();
      }
      if( txn != null ) {
        try {
          txn.abortTXN();
        }
        catch( Exception ee ) {}
      }
      throw ex;
    }
    catch( Throwable ex ) {
      if( c != null ) {
        c.destroy();
      }
      if( txn != null ) {
        try {
          txn.abortTXN();
        }
        catch( Exception ee ) {}
      }
      throw new TSException( ex );
    }
  }

  /**
   * Takes seconds like setDefaultAckTimeout: a life of 120 is stored in HISTTIMEOUT as 120000, and
   * 0 stays 0.
   */
  public void setDefaultMsgHistLifetime( long life )
    throws TSException {
    checkStatus( true );
    ITransaction txn = null;
    IDataSharedCursor c = null;
    validateTimeout( life );
    try {
      _defMsgHistLifetime = life;

      //Timeouts are stored in milliseconds, in public methods are stored and returned in seconds for convenience
      if( life > 0 ) {
        _defMsgHistLifetime *= 1000;
      }

      c = _cursor.getCursorClone();
      txn = c.startTXN();
      setParm( c, HISTTIMEOUT, new Long( _defMsgHistLifetime ) );
      c.destroy();
      txn.commitTXN();
    }
    catch( TSException ex ) {
      if( c != null ) {
        c.destroy();
      }
      if( txn != null ) {
        try {
          txn.abortTXN();
        }
        catch( Exception ee ) {}
      }
      throw ex;
    }
    catch( Throwable ex ) {
      if( c != null ) {
        c.destroy();
      }
      if( txn != null ) {
        try {
          txn.abortTXN();
        }
        catch( Exception ee ) {}
      }
      throw new TSException( ex );
    }
  }

  /**
   * Converts seconds to milliseconds for the timeout thread, so 60 sets a 60000 ms wait;
   * adjustDelay also wakes the thread's current wait.
   */
  public void setTimeoutMgrInterval( int interval )
    throws TSException {
    _timeoutMgr.adjustDelay( interval * 1000 );
  }

  /**
   * Stores Boolean true under MSGSEQCHECK with the same clone-and-transaction pattern as the reset
   * methods.
   */
  public void setDefaultMsgSeqCheck()
    throws TSException {
    checkStatus( true );
    ITransaction txn = null;
    IDataSharedCursor c = null;

    try {
      _defMsgSeqCheck = true;

      c = _cursor.getCursorClone();
      txn = c.startTXN();
      setParm( c, MSGSEQCHECK, new Boolean( _defMsgSeqCheck ) );
      c.destroy();

      txn.commitTXN();
    }
    catch( TSException ex ) {
      if( c != null ) {
        c.destroy();
      }
      if( txn != null ) {
        try {
          txn.abortTXN();
        }
        catch( Exception ee ) {}
      }
      throw ex;
    }
    catch( Throwable ex ) {
      if( c != null ) {
        c.destroy();
      }
      if( txn != null ) {
        try {
          txn.abortTXN();
        }
        catch( Exception ee ) {}
      }
      throw new TSException( ex );
    }
  }

  /**
   * close never releases an outside pool, because _internalPool becomes false. Setting a pool also
   * enables pooling, and start then keeps this pool rather than building one.
   */
  public void setThreadPool( ThreadPool pool )
    throws TSException {
    checkStatus( true );
    _threadPool = pool;
    _internalPool = false;

    //Threadpool has been set to enabled 
    enableThreadPool();
  }

  /**
   * validateTimeout is reused here as a non-negative check. The new bounds only affect a pool that
   * start builds later, since an existing pool is kept.
   */
  public void setThreadPoolMin( int m )
    throws TSException {
    checkStatus( true );
    validateTimeout( (long) m );
    _poolMin = m;
  }

  public void setThreadPoolMax( int m )
    throws TSException {
    checkStatus( true );
    validateTimeout( (long) m );
    _poolMax = m;
  }

  /**
   * Only sets the flag; start builds the pool itself when none exists.
   */
  public void enableThreadPool()
    throws TSException {
    checkStatus( true );
    _threadPoolEnabled = true;
  }

  public int getThreadPoolMin() {
    return _poolMin;
  }

  public int getThreadPoolMax() {
    return _poolMax;
  }

  public boolean isThreadPoolEnabled() {
    return _threadPoolEnabled;
  }

  public PooledThread getPooledThread() {
    return _threadPool.getThread();
  }

  public IMessageListener getDefaultProducerListener() {
    return _defProducerListener;
  }

  public IMessageListener getDefaultConsumerListener() {
    return _defConsumerListener;
  }

  public IRejectedMsgListener getDefaultRejectListener() {
    return _defRejectListener;
  }

  public IExceptionListener getDefaultExceptionListener() {
    return _defExceptionListener;
  }

  /**
   * Converts the stored milliseconds back to seconds; values not above zero, such as -1 for unset,
   * are returned unchanged.
   */
  public long getDefaultAckTimeout() {
    long t = _defMsgAckTimeout;
    if( t > 0 ) {
      t /= 1000;
    }
    return t;
  }

  /**
   * Applies the same conversion to the history lifetime: a stored 120000 returns 120, and -1
   * returns -1.
   */
  public long getDefaultMsgHistLifetime() {
    long t = _defMsgHistLifetime;
    if( t > 0 ) {
      t /= 1000;
    }
    return t;
  }

  public boolean getDefaultMsgSeqCheck() {
    return _defMsgSeqCheck;
  }

  public IDataSharedCursor getRejectCursor() {
    return _rejectCursor;
  }

  /**
   * Resets the latch so checkState callers block, then marks the factory stopped; after this,
   * checkStatus() throws TSStoppedException.
   */
  public void stop()
    throws TSException {
    checkStatus();
    _state.semReset();
    _status = 3;
  }

  /**
   * Rejects a second start. It builds the internal pool only if pooling is enabled and no pool
   * exists yet, then opens the latch and marks the factory started.
   */
  public void start()
    throws TSException {
    if( _status == 2 ) {
      String[] parms = { "Factory", "" };
      throw new TSException( EXCP011, parms, "{2} {3} is already started." );
    }

    //If the thread pool parameters were set after the TS factory was open, we need to go ahead and create a threadpool.

    if( _threadPoolEnabled && _threadPool == null ) {
      _threadPool = new ThreadPool( _poolMin, _poolMax, "TransStore" );
    }

    _state.semPost();
    _status = 2;
  }

  /**
   * Starts the factory before starting each in-memory endpoint in list order.
   */
  public void startAll()
    throws TSException {
    if( _status == 2 ) {
      String[] parms = { "Factory", "" };
      throw new TSException( EXCP011, parms, "{2} {3} is already started." );
    }

    start();

    //Start All Endpoints/Producers/Consumers
    for( int i = 0; i < _endpoints.size(); i++ ) {
      TSEndPoint ep = (TSEndPoint) _endpoints.elementAt( i );
      ep.startAll();
    }
  }

  /**
   * Returns at once when already stopped. Otherwise it resets the latch so new checkState callers
   * block, then waits on the activity count, which starts at 1 and which incrActivity lowers and
   * decrActivity raises. It then adds one back and calls stop. An interrupt while waiting becomes
   * TSInterruptedException and leaves the latch reset without stopping.
   */
  public void quiesce()
    throws TSException {
    checkStatus();

    if( _status == 3 ) {
      return;
    }

    try {
      _state.semReset();
      _activityCount.semWait();
      _activityCount.semIncrBy( 1 );
      stop();
    }
    catch( InterruptedException ex ) {
      throw new TSInterruptedException( EXCP007, null, "thread has been interrupted" );
    }
  }

  /**
   * Blocks the calling thread on the latch that start posts; an interrupt becomes
   * TSInterruptedException.
   */
  public void checkState()
    throws TSException {
    try {
      _state.semWait();
    }
    catch( InterruptedException ex ) {
      throw new TSInterruptedException( EXCP007, null, "thread has been interrupted" );
    }
  }

  public IData getStore() {
    return _transientStore;
  }

  /**
   * Ignores an endpoint already in the list, so repeated registration leaves one entry.
   */
  public void addEndpoint( IEndPoint endpoint ) {
    synchronized( _endpoints ) {
      if( !_endpoints.contains( endpoint ) ) {
        _endpoints.addElement( endpoint );
      }
    }
  }

  public void removeEndpoint( IEndPoint endpoint ) {
    synchronized( _endpoints ) {
      _endpoints.removeElement( endpoint );
    }
  }

  //This method loops through the endpoints to find the required endpoint.
  //  note: it does not create endpoints objects if they are not in memory
  private IEndPoint findEndpoint( String id )
    throws TSException {
    // ep is reset to null after each non-matching element, so the result is null when no id
    // matches.
    IEndPoint ep = null;

    synchronized( _endpoints ) {
      for( int i = 0; i < _endpoints.size(); i++ ) {
        ep = (IEndPoint) _endpoints.elementAt( i );
        if( id.equals( ep.getId() ) ) {
          break;
        }
        ep = null;
      }

      return ep;
    }
  }

  private void loadAll()
    throws TSException {
    //this method will only load all endpoints in the underlying store into memory when the factory is created and opened
    String[] eps = getEndpointList();
    // Each stored endpoint id is turned into a TSEndPoint object; the return value is not kept
    // here.
    for( int i = 0; i < eps.length; i++ ) {
      new TSEndPoint( this, eps[i] );
    }

    ISimpleQueue[] qs = getActiveSimpleQueues();
    for( int i = 0; i < qs.length; i++ ) {
      _simpleQueues.addElement( qs[i] );
    }
    qs = null;
  }

  /**
   * Rejects an id already active in memory with EXCP001 and otherwise constructs a new TSEndPoint
   * for it.
   */
  public IEndPoint createEndpoint( String id )
    throws TSException {
    checkStatus();

    IEndPoint ep = findEndpoint( id );
    if( ep != null ) {
      String[] parms = { id };
      throw new TSException( EXCP001, parms, "duplicate endpoint id {2}" );
    }

    ep = new TSEndPoint( this, id );

    return ep;
  }

  /**
   * Returns the in-memory endpoint. When the id exists only in the store it builds a new
   * TSEndPoint, and it throws EXCP002 when the id is in neither.
   */
  public IEndPoint getEndpoint( String id )
    throws TSException {
    checkStatus();

    IEndPoint ep = findEndpoint( id );
    if( ep == null ) {
      if( !endpointExists( id ) ) {
        String[] parms = { id };
        throw new TSException( EXCP002, parms, "endpoint {2} not found." );
      }
      // reload ep - external tx
      ep = new TSEndPoint( this, id );
    }

    return ep;
  }

  /**
   * Returns a snapshot array, so later adds and removes do not change it.
   */
  public IEndPoint[] getActiveEndPoints()
    throws TSException {
    checkStatus();

    IEndPoint[] ep = new IEndPoint[_endpoints.size()];
    _endpoints.copyInto( ep );

    return ep;
  }

  /**
   * An endpoint that is not in memory but is in the store is built only to check it. It may be
   * deleted only when isEmpty holds; otherwise EXCP003 is thrown before any store change.
   */
  public void deleteEndpoint( String id )
    throws TSException {
    ITransaction txn = null;
    checkStatus();

    TSEndPoint ep = (TSEndPoint) findEndpoint( id );
    if( ep == null ) {
      if( !endpointExists( id ) ) {
        String[] parms = { id };
        throw new TSException( EXCP002, parms, "endpoint {2} not found." );
      }
      else {
        ep = new TSEndPoint( this, id );
      }
    }

    if( !ep.isEmpty() ) {
      String[] parms = { id };
      throw new TSException( EXCP003, parms, "endpoint {2} can not be deleted it has producers/consumers with active or pending messages." );
    }

    try {
      //Start a transaction for the delete operation on _transientStore
      txn = _cursor.startTXN();
      // One transaction spans both cursors, so the endpoint data and its rejected messages are
      // removed together or not at all.
      txn.joinTXN( _rejectCursor );

      //Delete Endpoint from transaction store
      if( _cursor.first( id ) ) {
        _cursor.delete();
      }

      //Delete RejectMsgs for Endpoint
      if( _rejectCursor.first( id ) ) {
        _rejectCursor.delete();
      }

      //Commit transaction for the delete operation on _transientStore
      txn.commitTXN();
      txn = null;
      // The in-memory endpoint is closed only after the store deletion commits.
      ep.close();
    }
    catch( TSException ex ) {
      if( txn != null ) {
        try {
          txn.abortTXN();
        }
        catch( Exception ee ) {}
      }
      throw ex;
    }
    catch( Throwable ex ) {
      if( txn != null ) {
        try {
          txn.abortTXN();
        }
        catch( Exception ee ) {}
      }
      throw new TSException( ex );
    }
  }

  /**
   * Enumerates the live vector, so the enumeration reflects later changes to it.
   */
  public Enumeration endpoints()
    throws TSException {
    checkStatus();
    return _endpoints.elements();
  }

  /**
   * Checks memory first and falls back to scanning the ids that getEndpointList finds in the
   * store.
   */
  public boolean endpointExists( String id )
    throws TSException {
    boolean rc = false;
    checkStatus();

    if( findEndpoint( id ) == null ) {
      //If the endpoint is not active then go query the underlying store for it existence
      String[] k = getEndpointList();
      for( int i = 0; i < k.length; i++ ) {
        if( k[i].equals( id ) ) {
          rc = true;
          break;
        }
      }
    }
    else {
      //If the endpoint is already active then we know it exists
      rc = true;
    }

    return rc;
  }

  public IDataSharedCursor getSimpleQueueParmCursor() {
    return _simpleQueueParmCursor;
  }

  public IDataSharedCursor getSimpleQueueCursor() {
    return _simpleQueueCursor;
  }

  /**
   * findSimpleQueue may build the queue object from the store; a null result becomes EXCP013.
   */
  public ISimpleQueue getSimpleQueue( String id )
    throws TSException {
    ISimpleQueue sq = null;

    sq = findSimpleQueue( id );

    if( sq == null ) {
      //not found
      String[] parms = { id };
      throw new TSException( EXCP013, parms, "SimpleQueue {2} not found." );
    }
    return sq;
  }

  /**
   * findSimpleQueue may build the queue object from the store. A missing queue gives EXCP013 and a
   * non-empty one EXCP014, both before any transaction starts.
   */
  public void deleteSimpleQueue( String id )
    throws TSException {
    ITransaction txn = null;
    IData queueparms = null;
    IDataSharedCursor pc = null;
    TSSimpleQueue sq = null;

    checkStatus();

    try {
      //get the queue object and check if the queue is empty
      sq = (TSSimpleQueue) findSimpleQueue( id );
      if( sq == null ) {
        //not found
        String[] parms = { id };
        throw new TSException( EXCP013, parms, "SimpleQueue {2} not found." );
      }

      if( !sq.isEmpty() ) {
        String[] parms = { id };
        throw new TSException( EXCP014, parms, "SimpleQueue {2} can not be deleted it is not empty." );
      }

      //Start a transaction for the delete operations
      txn = _simpleQueueCursor.startTXN();

      //Delete Queue from transaction store
      if( _simpleQueueCursor.first( id ) ) {
        // The queue entry and its mode entry are deleted in one transaction. The queue leaves the
        // in-memory list and is closed before the commit.
        _simpleQueueCursor.delete();
      }

      //Get the parms container to remove the parms for this queue as well
      if( _simpleQueueCursor.first( KEY_SIMPLE_QUEUE_PARMS ) ) {
        queueparms = (IData) _simpleQueueCursor.getValue();
      }
      if( queueparms != null ) {
        pc = queueparms.getSharedCursor();
        txn.joinTXN( pc );

        if( pc.first( id ) ) {
          pc.delete();
        }

        pc.destroy();
      }

      removeSimpleQueue( sq );
      sq.close();
      txn.commitTXN();
      txn = null;
    }
    catch( TSException ex ) {
      if( txn != null ) {
        try {
          txn.abortTXN();
        }
        catch( Exception ee ) {}
      }
      throw ex;
    }
    catch( Throwable ex ) {
      if( txn != null ) {
        try {
          txn.abortTXN();
        }
        catch( Exception ee ) {}
      }
      throw new TSException( ex );
    }
  }

  /**
   * A memory hit returns true at once. Otherwise a clone of the queue cursor looks the id up in
   * its own short transaction, and any failure, including a TSException, is wrapped in a new
   * TSException.
   */
  public boolean simpleQueueExists( String id )
    throws TSException {
    ITransaction txn = null;
    IDataSharedCursor cursor = null;
    boolean rc = false;
    checkStatus();

    try {
      if( findSimpleQueue( id ) == null ) {
        cursor = _simpleQueueCursor.getCursorClone();
        txn = cursor.startTXN();
        rc = cursor.first( id );
        txn.commitTXN();
        txn = null;
        cursor.destroy();
        cursor = null;
        // load the stored queue with its stored mode
        if( rc == true ) {
            // A stored queue that is not in memory is rebuilt with the mode held in the parameter
            // container, which defaults to 1.
            int mode = getSimpleQueueMode( id );
            createSimpleQueue( id, mode );
        }
      }
      else {
        rc = true;
      }
    }
    catch( Throwable ex ) {
      if( cursor != null ) {
        cursor.destroy();
      }
      if( txn != null ) {
        try {
          txn.abortTXN();
        }
        catch( Exception ee ) {}
        txn = null;
      }

      throw new TSException( ex );
    }

    return rc;
  }

  /**
   * Returns a snapshot array of the in-memory queues.
   */
  public ISimpleQueue[] getActiveSimpleQueues()
    throws TSException {
    checkStatus();

    ISimpleQueue[] sq = new ISimpleQueue[_simpleQueues.size()];

    _simpleQueues.copyInto( sq );

    return sq;
  }

  /**
   * Ignores a queue already in the list, so repeated registration leaves one entry.
   */
  public void addSimpleQueue( ISimpleQueue simplequeue ) {
    synchronized( _simpleQueues ) {
      if( !_simpleQueues.contains( simplequeue ) ) {
        _simpleQueues.addElement( simplequeue );
      }
    }
  }

  public void removeSimpleQueue( ISimpleQueue simplequeue ) {
    synchronized( _simpleQueues ) {
      _simpleQueues.removeElement( simplequeue );
    }
  }

  /**
   * Scans memory under the list lock, then outside the lock tries to construct the queue by id. A
   * TSException from construction yields null, which callers treat as not found.
   */
  private ISimpleQueue findSimpleQueue( String id )
    throws TSException {
    ISimpleQueue sq = null;

    synchronized( _simpleQueues ) {
      // first look in the memory side for some queues first
      for( int i = 0; i < _simpleQueues.size(); i++ ) {
        sq = (ISimpleQueue) _simpleQueues.elementAt( i );
        if( id.equals( sq.getId() ) ) {
          break;
        }
        sq = null;
      }
    }
    
    try {
	    if( sq == null ) {
	      // if we didn't find the queue - even external transactions..
	      sq = createSimpleQueue( id );
	    }
    }
    catch (TSException ex) {
    	// ignored -- no such queue, null is returned
    }

    return sq;
  }

  /**
   * Forwards the id and mode to TSSimpleQueue; this method does not add the queue to _simpleQueues
   * itself.
   */
  public ISimpleQueue createSimpleQueue( String id, int mode )
    throws TSException {
    ISimpleQueue sq = new TSSimpleQueue( this, id, mode );

    return sq;
  }

  public ISimpleQueue createSimpleQueue( String id )
    throws TSException {
    ISimpleQueue sq = new TSSimpleQueue( this, id );

    return sq;
  }

  /**
   * Reads the queue's Integer mode through a clone of the parameter cursor inside its own
   * transaction; a queue with no entry gets mode 1.
   */
  private int getSimpleQueueMode( String id )
    throws TSException {
    IDataSharedCursor pc = null;
    int mode = 1;
    ITransaction tx = null;

    try {
      pc = _simpleQueueParmCursor.getCursorClone();
      tx = pc.startTXN();

      if( pc.first( id ) ) {
        mode = ( (Integer) pc.getValue() ).intValue();
      }

      pc.destroy();
      tx.commitTXN();
      tx = null;
    }
    catch( Throwable ex ) {
      if( pc != null ) {
        pc.destroy();
      }
      if( tx != null ) {
        try {
          tx.abortTXN();
        }
        catch( Throwable ee ) {}
      }
      throw new TSException( ex );
    }

    return mode;
  }

  /**
   * A second close throws EXCP006. Under the endpoint lock, teardown runs in this order:
   * endpoints, root cursor, listeners, lists, timeout thread, TxnData wrapper, file, pool and
   * notify thread. Status becomes 4 before the simple queues are closed.
   */
  public void close()
    throws TSException {
    //Shutdown and Destroy everything

    if( isClosed() ) {
      String[] parms = { "", "Factory" };
      throw new TSException( EXCP006, parms, "{2} {3} has been closed" );
    }
    synchronized( _endpoints ) {
      //Close Endpoints
      while( _endpoints.size() > 0 ) {
        TSEndPoint ep = (TSEndPoint) _endpoints.elementAt( 0 );
        ep.close();
      }

      //Destroy transaction store cursor
      if( _cursor != null ) {
        _cursor.destroy();
        _cursor = null;
      }

      _defProducerListener = null;
      _defConsumerListener = null;
      _defRejectListener = null;
      _defExceptionListener = null;

      _endpoints.removeAllElements();

      _timeouts.removeAllElements();

      // The timeout thread is joined so that no aging pass runs against the store while it is
      // closed below; an interrupt during the join is ignored.
      if( _timeoutMgr != null && _timeoutMgr.isAlive() ) {
        _timeoutMgr.shutdown();
        try {
          _timeoutMgr.join();
        }
        catch( InterruptedException ex ) {}
      }
      _timeoutMgr = null;

      // The TxnData wrapper is closed before the FSData file it may wrap.
      if( _txnwrapper != null ) {
        _txnwrapper.close();
        _txnwrapper = null;

      }
      //Close the Filesystem
      if( _fs != null ) {
        try {
          _fs.close();
        }
        catch( Exception ex ) {}
        _fs = null;
      }

      // Only an internal, enabled pool is released; a pool given through setThreadPool is left
      // alone.
      if( isThreadPoolEnabled() && _threadPool != null && _internalPool == true ) {
        _threadPool.releaseAll();
      }
      //Stop the event handler thread
      if( _notifyHandler != null ) {
        _notifyHandler.shutdown();
        _notifyHandler = null;
      }

      _threadPool = null;
      _transientStore = null;
      _status = 4;
    }

    //Clean up active simple queues
    synchronized( _simpleQueues ) {
      for( int i = 0; i < _simpleQueues.size(); i++ ) {
        ISimpleQueue q = (ISimpleQueue) _simpleQueues.elementAt( i );
        q.close();
      }
      _simpleQueues.removeAllElements();
    }
  }

  public boolean isClosed() {
    return _status == 4;
  }

  public boolean isStopped() {
    return _status == 3;
  }

  /**
   * Rejects both closed and stopped factories.
   */
  void checkStatus()
    throws TSException {
    checkStatus( false );
  }

  /**
   * With chkcloseonly true, only a closed factory throws TSClosedException; otherwise a stopped
   * one also throws TSStoppedException. A factory that was created but never started passes both
   * checks.
   */
  void checkStatus( boolean chkcloseonly )
    throws TSException {
    if( isClosed() ) {
      String[] parms = { "", "Factory" };
      throw new TSClosedException( EXCP006, parms, "{2} {3} has been closed" );
    }

    if( !chkcloseonly && isStopped() ) {
      String[] parms = { "", "Factory" };
      throw new TSStoppedException( EXCP012, parms, "{2} {3} has been stopped" );
    }
  }

  /**
   * Lowering the count marks an operation in progress; decrActivity raises it back, and quiesce
   * waits on this count.
   */
  public void incrActivity() {
    synchronized( _activityCount ) {
      _activityCount.semDecrBy( 1 );
    }
  }

  public void decrActivity() {
    synchronized( _activityCount ) {
      _activityCount.semPost();
    }
  }

  /* 
   *    register a message store with the timeout manager
   *    for message timeouts
   *
   */
  public void registerTimeout( TSMessageStore ms ) {
    synchronized( _timeouts ) {
      _timeouts.addElement( ms );
    }
  }

  public void unregisterTimeout( TSMessageStore ms ) {
    synchronized( _timeouts ) {
      _timeouts.removeElement( ms );
    }
  }

  /**
   * Reads the root through a clone of _cursor in a short transaction and returns the ids as a new
   * array, which is empty when the store holds no endpoints.
   */
  public String[] getEndpointList()
    throws TSException {
    Vector epids = new Vector();
    String[] ids = null;
    ITransaction txn = null;

    checkStatus();

    try {
      IDataSharedCursor c = _cursor.getCursorClone();
      txn = c.startTXN();
      while( c.next() ) {
        String key = c.getKey();
        Object value = c.getValue();

        // Endpoint ids are the root keys holding IData, other than the reject and simple queue
        // containers. The stored defaults hold Long, Boolean or Integer values and so are skipped.
        if( value instanceof IData && !key.equals( REJECTED ) && !key.equals( KEY_SIMPLE_QUEUE_ROOT ) ) {
          epids.addElement( key );
        }
      }
      c.destroy();
      txn.commitTXN();
      txn = null;
      ids = new String[epids.size()];
      epids.copyInto( ids );
      epids.removeAllElements();

      return ids;
    }
    catch( Throwable ex ) {
      if( txn != null ) {
        try {
          txn.abortTXN();
        }
        catch( Exception ee ) {}
      }
      throw new TSException( ex );
    }
  }

  /**
   * Accepts zero and positive values, rejects only negatives, and is also used as the check for
   * pool sizes.
   */
  public void validateTimeout( long to )
    throws TSException {
    if( to < 0 ) {
      String[] parms = { new Long( to ).toString() };
      throw new TSException( EXCP004, parms, "invalid timeout value {2}, must be > 0" );
    }
  }

  /**
   * Closes a factory that is still open when garbage collected, swallowing any error.
   */
  protected void finalize()
    throws java.io.IOException {
    try {
      if( !isClosed() ) {
        close();
      }
    }
    catch( Exception e ) {}
  }

  /**
   * Positions the cursor on key and returns its value, or null when the key is absent; cursor
   * errors become TSException. The cursor is left on the found entry.
   */
  public Object getParm( IDataSharedCursor cursor, String key )
    throws TSException {
    Object o = null;
    try {
      if( cursor.first( key ) ) {
        o = cursor.getValue();
      }
      return o;
    }
    catch( Exception e ) {
      throw new TSException( e );
    }
  }

  /**
   * Replaces the value in place when key exists, and otherwise inserts after the cursor's current
   * position; every caller here runs it inside a transaction on the same cursor.
   */
  public void setParm( IDataSharedCursor cursor, String key, Object value )
    throws TSException {
    try {
      if( cursor.first( key ) ) {
        cursor.setValue( value );
      }
      else {
        cursor.insertAfter( key, value );
      }
    }
    catch( Exception e ) {
      throw new TSException( e );
    }
  }

  /*
   * Transient Store Timeout Manager
   *
   *    this class is started in startup and it is stopped in close()
   *
   */
  class TimeOutManager extends Thread {
    private boolean _done;

    /**
     * 30 seconds in milliseconds; the wait between aging passes until adjustDelay changes it.
     */
    private static final long DEF_DELAY = 30 * 1000;

    private long _delay = DEF_DELAY;

    private LatchedSemaphore _toLock;

    public TimeOutManager() {
      super();
      _toLock = new LatchedSemaphore();
      _done = false;
      _delay = DEF_DELAY;
    }

    /**
     * Exits at once on a closed factory. Otherwise each wait is followed by one aging pass over
     * all registered message stores, until _done is set or the factory closes.
     */
    public void run() {
      //Age message stores active timeouts
      if( isClosed() ) {
        return;
      }

      while( !_done && !isClosed() ) {
        try {
          // Waits up to _delay ms, or less when shutdown or adjustDelay posts the lock; the long
          // is cast to int, so 30000 stays 30000.
          _toLock.semWait( (int) _delay );
        }
        catch( InterruptedException ex ) {
          _done = true;
          return;
        }

        if( _done ) {
          break;
        }

        Vector stores = new Vector();
        String id = null;
        synchronized( _timeouts ) {
          // Works on a clone so that registerTimeout and unregisterTimeout are not blocked during
          // aging.
          stores = (Vector) _timeouts.clone();
        }
        try {
          // Always ages the last store. ageMessageStore gets the id it returned last time and is
          // called again until it returns null; that store is then done, and the previous one
          // becomes last, starting with a null id.
          while( stores.size() > 0 ) {
            int idx = stores.size() - 1;
            TSMessageStore ms = (TSMessageStore) stores.elementAt( idx );
            id = ms.ageMessageStore( id, 100 );
            if( id == null ) {
              // aged, all of it.
              stores.removeElementAt( idx );
            }
          }
        }
        catch( Exception ex ) {
            // An aging error abandons the rest of this pass; the stores are retried after the next
            // wait.
            continue;
        }
      }
    }

    /**
     * Acts only once: sets _done, interrupts the thread and posts the lock, so a thread blocked in
     * semWait wakes either way.
     */
    public void shutdown() {
      if( !_done ) {
        _done = true;
        interrupt();
        _toLock.semPost();
      }
    }

    /**
     * Posting wakes the current wait so that the new delay applies on the next pass; resetting
     * right after closes the latch again, so that next wait blocks for the full delay.
     */
    public void adjustDelay( long delay ) {
      _delay = delay;
      _toLock.semPost();
      _toLock.semReset();
    }
  }

  /**
   * Signals the thread to stop without waiting for it and drops the reference, so a later
   * enableTimeoutMgr starts a new thread.
   */
  public void disableTimeoutMgr()
    throws TSException {
    if( _timeoutMgr != null && _timeoutMgr.isAlive() ) {
      _timeoutMgr.shutdown();
    }
    _timeoutMgr = null;
  }

  /**
   * Starts a thread only when none is held, so calling it twice does not start a second one.
   */
  public void enableTimeoutMgr()
    throws TSException {
    if( _timeoutMgr == null ) {
      _timeoutMgr = new TimeOutManager();
      _timeoutMgr.setDaemon( true );
      _timeoutMgr.setName( "TS-TimeoutMgr" );
      _timeoutMgr.start();
    }
  }

  /**
   * Example without setupLog: dfltMsg "Damaged data file deleted. Db:{0}" with parms {"./FSD"}
   * prints "Damaged data file deleted. Db:./FSD", and level is ignored on that path.
   */
  private static void log( int level, int minorCode, String[] parms, String dfltMsg ) {
    if( _logPrd != null ) {
      _logPrd.logEntry( LOG_BUNDLE, _logComponentId, _logMajorCode, minorCode, level, dfltMsg, parms, LOG_NOMAJORINKEY );
    }
    else {
      System.out.println( MessageFormat.format( dfltMsg, (Object[]) parms ) );
    }
  }

  /* (non-Javadoc)
   * @see com.wm.app.store.ITSFactory#registerNotify(java.lang.Object, com.wm.app.store.INotifyListener)
   */
  public void registerNotify( Object object, INotifyListener listener )
    throws TSException {
    _notifyHandler.registerNotify( object, listener );
  }

  /* (non-Javadoc)
   * @see com.wm.app.store.ITSFactory#notifyEvent(java.lang.Object)
   */
  public void notifyEvent( Object object )
    throws TSException {
    _notifyHandler.notifyEvent( object );
  }

  /*
   * Handler for all events
   *
   * there is one listener for each event
   */
  class NotifyHandler extends Thread {
    /**
     * Holds one listener per object; registering again replaces the earlier listener.
     */
    private HashMap _registered = new HashMap();

    /**
     * Pending objects, each held at most once until the thread picks it up.
     */
    private Vector _notifyEvents = new Vector();

    private LatchedSemaphore _notifyLock = new LatchedSemaphore();

    private boolean _done = false;

    public NotifyHandler() {
    }

    /**
     * Holding the registry lock, stores the listener and, if the object already has messages or
     * queued items, queues an event at once so a listener registered after the data arrived still
     * fires. An object that is neither IMessageStore nor ISimpleQueue is removed again straight
     * away.
     */
    void registerNotify( Object object, INotifyListener listener )
      throws TSException {
      synchronized( _registered ) {
        _registered.put( object, listener );
        if( object instanceof IMessageStore ) {
          if( ( (IMessageStore) object ).getMsgStoreSize() > 0 ) {
            // if we have messages notify now!
            notifyEvent( object );
          }
        }
        else if( object instanceof ISimpleQueue ) {
          if( ( (ISimpleQueue) object ).size() > 0 ) {
            // if we have events notfiy now!
            notifyEvent( object );
          }
        }
        else {
          // it was not a type we can work with
          unregisterNotify( object );
        }
      }
    }

    /**
     * Removes and returns the listener, so each registration fires at most once.
     */
    Object unregisterNotify( Object object ) {
      Object o = null;
      synchronized( _registered ) {
        o = _registered.get( object );
        _registered.remove( object );
      }
      return o;
    }

    /**
     * Queues the object only if it is not already pending and posts the lock to wake the thread,
     * so several notifications for the same object before the thread runs collapse into one.
     */
    void notifyEvent( Object object )
      throws TSException {
      // queue the notfications.
      synchronized( _notifyEvents ) {
        if( !_notifyEvents.contains( object ) ) {
          _notifyEvents.addElement( object );
          _notifyLock.semPost();
        }
      }
    }

    /**
     * Sets the flag, interrupts the thread, and posts the lock so a thread blocked in semWaitReset
     * returns and sees _done.
     */
    void shutdown() {
      _done = true;
      interrupt();
      _notifyLock.semPost();
    }

    /**
     * Drains pending objects, handing each to its listener only when one is registered and the
     * object still has messages or items, then waits for more.
     */
    public void run() {
      while( !_done ) {
        try {
          while( _notifyEvents.size() > 0 ) {
            INotifyListener listener = null;
            Object o = null;
            synchronized( _notifyEvents ) {
              // Takes the most recently queued object first.
              o = _notifyEvents.lastElement();
              _notifyEvents.removeElement( o );
            }
            //get our listener and remove from the cache
            listener = (INotifyListener) unregisterNotify( o );
            // The listener is consumed even when no event fires, for example when the store
            // emptied before the thread reached it, so that listener must register again.
            if( o instanceof IMessageStore ) {
              //make sure there are messages waiting
              if( listener != null && ( (IMessageStore) o ).getMsgStoreSize() > 0 ) {
                listener.handleEvent( o );
              }
            }
            else if( o instanceof ISimpleQueue ) {
              //make sure there are events in the queue
              if( listener != null && ( (ISimpleQueue) o ).size() > 0 ) {
                listener.handleEvent( o );
              }
            }

            if( _done ) {
              break;
            }
          }

          // Waits for the next post and resets the latch so the following wait blocks again. Any
          // Throwable, including an interrupt from shutdown, is swallowed, and the loop re-checks
          // _done.
          _notifyLock.semWaitReset();
        }
        catch( Throwable ex ) {}
      }
    }
  }
}
