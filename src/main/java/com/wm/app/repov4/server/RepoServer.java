/*
 * Holds the repository engine. The constructor reads settings from the Properties (debuglevel,
 * logfile, statistics, sessiontimeout, mode) and creates the process-wide Trace log once. init()
 * then opens the backing store through IRepoDataInit, wraps it in TxnData and makes sure the
 * directory-attributes entry exists. getRootDir and getRepoSession first wait on the engine
 * semaphore that init resets and posts, then check the server state, and build their objects while
 * holding _engineMutex. shutdown stops the base class's event thread before closing the TxnData,
 * and the admin and control interface methods at the end return fixed values.
 */
package com.wm.app.repov4.server;

import com.wm.app.repov4.IRepoDataInit;
import com.wm.app.repov4.RepositoryException;
import com.wm.app.repov4.log.MessageFormatter;
import com.wm.app.repov4.log.MessageObject;
import com.wm.app.repov4.log.Trace;
import com.wm.app.repov4.util.RepoBasicData;
import com.wm.app.repov4.util.RepoCompoundKey;
import com.wm.app.repov4.util.RepoJNDINameParser;
import com.wm.app.repov4.util.RepoNameParser;
import com.wm.app.repov4.util.RepoTxContext;
import com.wm.control.ControlException;
import com.wm.data.DataException;
import com.wm.data.IData;
import com.wm.data.IDataSharedCursor;
import com.wm.txn.ITransaction;
import com.wm.txn.TransactionException;
import com.wm.util.data.TxnData;
import com.wm.util.sync.LatchedSemaphore;
import com.wm.util.sync.WmMutex;

import java.io.File;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Properties;

import javax.naming.NameParser;

public abstract class RepoServer extends RepoServerBase implements IRepoServerAdmin {
	
	private static final String	 EXCP002 = "BAR.0017.0701";
	private static final String	 EXCP003 = "BAR.0017.0702";
	private static final String	 EXCP004 = "BAR.0017.0703";
	
	private static final int STANDALONE =1;
	private static final int SHAREINPROC=2;
	private static final int SHAREOUTPROC=3;
	
	
	/**
	 * Data view taken from _td in init; it stays null until init succeeds, and checkServerState
	 * rejects callers while it is null.
	 */
	protected IData _context=null;

	private NameParser _parser = new RepoJNDINameParser();
	private RepoNameParser _repoParser = new RepoNameParser();

	protected Properties _prop=null;
	protected IRepoDataInit _idataInit=null;
	private Object _storeImpl=null;

	private boolean  __DEBUG=false;
	private RepoServerStats _stats = null;
	private Hashtable _sessions = new Hashtable();
	/**
	 * The constructor replaces this with the sessiontimeout property (default 60), so the 60000
	 * here never reaches TxnData; init passes the property value to setMaxLUWDuration unchanged.
	 */
	private int	_sessionTimeout = 60000;

    protected TxnData   _td		=  null;

	/**
	 * Stays STANDALONE when the mode property holds any value other than the three recognised
	 * strings.
	 */
	private int	_startupMode=STANDALONE;

	// Repository constants
	public static final int REPOVERSION = 4;
	public static final String REPOSITORY_ROOTDIR = "$$$wmRootDirectory/";
	public static final String REPODIR_ATTRIBUTES_KEY = "$$$REPO_Directory_Attributes";
	public static final String REPODATA_ATTRIBUTES_KEY = "$$$REPO_IData_Attributes";
	public static final String REPOQUEUE_ATTRIBUTES_KEY = "$$$REPO_Queue_Attributes";
	public static final String REPOVERSION_ATTRIBUTES_KEY = "$$$REPO_Version_Attributes";


	public static final int DELETED = 0;
	public static final int ACTIVE = 1;
	
	/**
	 * init calls semReset on entry and semPost on every way out, and engineWait calls semWait, so
	 * getRootDir and getRepoSession are gated on this semaphore.
	 */
	private LatchedSemaphore _engineLock = null;
	/**
	 * Guards object creation in getRootDir and getRepoSession; each path out of their try blocks,
	 * including both catch branches, unlocks it.
	 */
	private WmMutex _engineMutex = null;
	private RepoTxContext _engineOwner = null;
	/**
	 * Starts DELETED and becomes ACTIVE only at the end of a constructor body that completed
	 * without error.
	 */
	private int _state = DELETED;

	/**
	 * Static and shared by every RepoServer instance; the first constructor to run creates it
	 * under _sync, and the logfile and debuglevel properties of later instances are ignored.
	 */
	public static Trace log = null;
	public static Object _sync = new Object();
	public static final String MSGBUNDLE = "com.wm.app.repov4.log.RepoMessageBundle";
	public static final int CAT = 1;
	
	/**
	 * Returns false before any RepoServer has created the log; otherwise asks the Trace whether
	 * category CAT has a listener at the given level.
	 */
	public static boolean hasListener(int level) {
		if( log==null ) return false;
		return log.hasListener(CAT, level);
	}

	/**
	 * Messages are dropped silently until the first constructor has created the log.
	 */
	public static void log(MessageObject message) {
		if( log!=null )
			log.trace(message);
	}


	/**
	 * Any exception in the body, such as a non-numeric debuglevel or sessiontimeout, comes out as
	 * RepositoryException. The implicit superclass constructor has already started the event
	 * thread by that point.
	 */
	public RepoServer(IRepoDataInit idatainit, Properties prop) throws RepositoryException {
		_prop = prop;
		try {
			synchronized(_sync) {
				if( log==null ) {
					int debuglevel = (new Integer(_prop.getProperty("debuglevel", "4"))).intValue();
					String logfile = _prop.getProperty("logfile", "logs/repo.log");
					logfile = logfile.trim();
					// When the path has a directory part, for example logs/repo.log with idx 4,
					// the directory logs is created using the platform separator before Trace
					// opens the file.
					int idx = logfile.lastIndexOf( "/");
					if( idx>0 ) {
						String logdir = logfile.substring(0,idx);
						logdir = logdir.replace('/', File.separatorChar);
						File d = new File(logdir);
						if( !d.exists() ) {
							d.mkdirs();
						}
						d=null;
					} else {
						// A bare name such as repo.log becomes logs plus the separator plus
						// repo.log; a name that already contains the platform separator is kept as
						// given.
						if( logfile.indexOf(File.separatorChar)<0 ) {
							logfile = "logs"+File.separatorChar+logfile;
						}
					}

					log = new Trace(logfile, new MessageFormatter(MSGBUNDLE));
					log.setFilterLevel(-1, debuglevel);
					log.enableThreadId();
				}
			}

			// Statistics are collected only when the statistics property parses as true; otherwise
			// getStatsEngine returns null.
			boolean enableStats = (new Boolean(_prop.getProperty("statistics", "false"))).booleanValue();
			if(enableStats) _stats = new RepoServerStats();

			_sessionTimeout = (new Integer(_prop.getProperty("sessiontimeout", "60"))).intValue();
			String smode = _prop.getProperty("mode", "standalone");
			if(smode.equals("standalone")) {
				_startupMode=STANDALONE;
			} else if(smode.equals("shareinproc")) {
				_startupMode=SHAREINPROC;
			} else if(smode.equals("shareoutproc")) {
				_startupMode=SHAREOUTPROC;
			}
			_idataInit = idatainit;
			_engineLock = new LatchedSemaphore(true);
			_engineMutex = new WmMutex();
			_state = ACTIVE;
		} catch (Exception e) {
			throw new RepositoryException(e);
		}
	};

	protected boolean isShareOutProc() {
		boolean rval = false;
		
		if(_startupMode==SHAREOUTPROC)
			rval = true;
		
		return rval;
	}
	

	void addSession(RepoServerSession session){
	}

	/**
	 * Removes the session by its id under the table's lock; an id that is not present is ignored.
	 */
	void removeSession(RepoServerSession session) {
		synchronized (_sessions) {
			_sessions.remove(session.getSessionId());
		}
	}

	public RepoServerStats getStatsEngine() {return _stats;}

	/**
	 * An interrupt ends the wait without an exception, so callers go on to checkServerState.
	 */
	protected void engineWait() {
		try {
			_engineLock.semWait();
		} catch (InterruptedException e) {
			}
	}

	/**
	 * Every path out, including each failure, posts the semaphore that is reset at the top. A new
	 * exit path must do the same, because engineWait waits on that semaphore.
	 */
	public void init() throws RepositoryException {
		_engineLock.semReset();
		ITransaction txn = null;
		if( _idataInit==null ) {
			_engineLock.semPost();
			throw new RepositoryException(EXCP002, null, "Unable to initialize Repository backing store");
		}
		try {
			// A RepositoryException from the backing-store initializer is rethrown as is, after
			// the post.
			_td = TxnData.create(_idataInit.init());
		} catch (RepositoryException e) {
			_engineLock.semPost();
			throw e;
		}
		if( _td!=null ) {
			// The LUW duration is the sessiontimeout property value, which is 60 by default.
			_td.setMaxLUWDuration(_sessionTimeout);
			_context = _td.getData();
			_storeImpl = _idataInit.getStoreImpl();

			try {
				// Inserts a new RepoBasicData under REPODIR_ATTRIBUTES_KEY in its own transaction
				// when the store has no such entry; an existing entry is left alone.
				IDataSharedCursor cursor = _context.getSharedCursor();
				txn = cursor.startTXN();
				if( !cursor.first(REPODIR_ATTRIBUTES_KEY) ) {
						cursor.insertAfter(REPODIR_ATTRIBUTES_KEY, RepoBasicData.create());
				}
				cursor.destroy();
				txn.commitTXN();
			} catch( DataException e ) {
				// On a data error the transaction is still committed, and any failure of that
				// commit is discarded so the caller sees the original DataException.
				try {
					txn.commitTXN();
				} catch (Exception ee) {
				}
				_engineLock.semPost();
				throw new RepositoryException( e );
			} catch( TransactionException e ) {
				_engineLock.semPost();
				throw new RepositoryException(e);
			}
		} else {
			// When the store yields no data the latch is posted and the method throws.
			_engineLock.semPost();
			throw new RepositoryException(EXCP002, null, "Unable to initialize Repository backing store");
		}
		_engineLock.semPost();
	}


    public IRepoServerDirectory getRootDir(RepoServerSession session) throws RepositoryException{
	IRepoServerDirectory dir = null;
	boolean rc = true;
	// engineWait comes before checkServerState, so the _context check runs only after waiting on
	// the semaphore that init posts.
	engineWait();
	checkServerState();
	try {
	    _engineMutex.lock();
	    // The root directory is addressed by the REPOSITORY_ROOTDIR compound key over the shared
	    // _context.
	    dir = new RepoServerDirectory(_context, new RepoCompoundKey(RepoServer.REPOSITORY_ROOTDIR), session, this);
	    _engineMutex.unlock();
	} catch( RepositoryException e ) {
	    _engineMutex.unlock();
		throw e;
	} catch( Exception e ) {
	    _engineMutex.unlock();
		throw new RepositoryException( e );
	}
	return dir;
    }
    
	public IRepoServerSession getRepoSession() throws RepositoryException {
		IRepoServerSession session = null;
		engineWait();
		checkServerState();
		try {
			_engineMutex.lock();
			session = new RepoServerSession(this);
			_engineMutex.unlock();
		} catch( RepositoryException e ) {
			_engineMutex.unlock();
			throw e;
		} catch( Exception e ) {
			_engineMutex.unlock();
			throw new RepositoryException(e);
		}
		return session;
	}
	
	/**
	 * Precondition: the caller holds _engineMutex. When a different transaction context owns the
	 * engine, the mutex is released while waiting on the semaphore and taken back afterwards, so
	 * it is not held during the wait.
	 */
	private void checkDirectoryOwner(RepoTxContext tc) throws InterruptedException {
		if( _engineOwner!=null && !_engineOwner.equals(tc) ) {
			_engineMutex.unlock();
			_engineLock.semWait();
			_engineMutex.lock();
		}
	}
	
	/**
	 * Throws if the state is DELETED or init has not set _context; the DELETED check runs first.
	 */
	protected void checkServerState() throws RepositoryException{
		if( _state == DELETED ) {
			throw new RepositoryException(EXCP003, null, "Repository server has been destroyed");
		}
		if( _context == null )
			throw new RepositoryException(EXCP004, null, "Repository backing store not initialized");
	}
	
	synchronized public int getServerState() throws RepositoryException {
		return _state;		
	}
	
	/**
	 * Any value other than ACTIVE or DELETED is ignored and leaves the state unchanged.
	 */
	synchronized public void setServerState(int state) throws RepositoryException {
		if(state==ACTIVE || state==DELETED) {
			_state=state;
		}
	}

    /**
     * Stops the event thread through the superclass before closing TxnData; setting _td to null
     * makes a second call, such as the one from finalize, skip the close.
     */
    public void shutdown() {
		super.shutdown();
        if (_td !=null ) {
            _td.close();
        }
        _td=null;
    }
 
    protected void finalize() throws IOException{
        shutdown();
    }

	/**
	 * Every admin and control method from here to the end returns 0, false or null, or does
	 * nothing; none of them reads _prop or the store.
	 */
	public boolean getAttemptRepairParmParm() {return false;}
	public long getAvailDataSpace() {return 0;}
	public int getAvailIndexCnt() {return 0;}
	public int getAvgBlkSizeParm() {return 0;}
	public String getConsistencyCheckParmParm() {return null;}
	public int getCurrentDataExtents() {return 0;}
	public int getCurrentIndexExtents() {return 0;}
	public int getDataThresholdParm() {return 0;}
	public String getDBGroupParm() {return null;}
	public String getDBNameParm() {return null;}
	public int getDBSizeParm() {return 0;}
	public int getEstNumEntriesParm() {return 0;}
	public int getIndexThresholdParm() {return 0;}
	public int getJDBCConnRetryIntervalParm() {return 0;}
	public String getJDBCDriverParm() {return null;}
	public String getJDBCErrorLogParm() {return null;}
	public int getJDBCMaxCacheParm() {return 0;}
	public int getJDBCMaxConnRetryParm() {return 0;}
	public int getJDBCSegmentSizeParm() {return 0;}
	public int getJDBCSweeperAgeParm() {return 0;}
	public int getJDBCSweeperIntervalParm() {return 0;}
	public String getJDBCUrlParm() {return null;}
	public String getJDBCUserParm() {return null;}
	public IData getJDBCVendorPropsParm() {return null;}
	public String getLogGroupParm() {return null;}
	public int getLogSizeParm() {return 0;}
	public int getMaxDataExtentsParm() {return 0;}
	public int getMaxIndexExtentsParm() {return 0;}
	public String getModeParm() {return null;}
	public String getPersistStoreParm() {return null;}
	public String getRepoLogFileParm() {return null;}
	public int getSessionTimeoutParm() {return 0;}
	public String getStoreTypeParm() {return null;}
	public void setDataThreshold(int dt) {}
	public void setIndexThreshold(int it) {}
	public void setJDBCConnRetryCount(int rc) {}
	public void setJDBCConnRetryDelay(int rd) {}
	public void setJDBCSweeperAge(int sa) {}
	public void setJDBCSweeperInterval(int si) {}
	public void setMaxDataExtents(int mde) {}
	public void setMaxIndexExtents(int mie) {}
	public void setRepoLogFile(String lf) {}
	public void setSessionTimeoutParm(int to) {}
	public int getActive() throws ControlException {return 0;}
	public int getMax() throws ControlException {return 0;}
	public int getMin() throws ControlException {return 0;}
	public int getStepSize() throws ControlException {return 0;}
	public boolean isActive() throws ControlException {return false;}
	public boolean isSuspended() throws ControlException {return false;}
	public void setMax(int max) throws ControlException {}
	public void setMin(int min) throws ControlException {}
	public void setPriority(int p) throws ControlException {}
	public void setStepSize(int size) throws ControlException {}
	public void stepTo(int value) throws ControlException {}
	public String getIdentity() throws ControlException {return null;}
	public int getPriority() throws ControlException {return 0;}
	public void reset() throws ControlException {}
	public void resume() throws ControlException {}
	public void stepDown() throws ControlException {}
	public void stepDown(int units) throws ControlException {}
	public void stepUp() throws ControlException {}
	public void stepUp(int units) throws ControlException {}
	public void suspend() throws ControlException {}
    	
}
