package com.wm.app.b2b.server.tx;

import com.wm.app.b2b.client.TContext;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.util.tx.TXRmtJob;
import com.wm.app.b2b.util.tx.TXRmtJobMgr;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.jdbc.IJDBCConnPool;
import com.wm.resources.B2BCoreMsgBundle;
import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.coder.Codable;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.resources.TXJobExceptionBundle;
import com.wm.util.tx.TXJob;
import com.wm.util.tx.TXJobException;
import com.wm.util.tx.TXJobStore;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.sql.Types;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.ResourceBundle;
import java.util.Vector;

/**
 * Stores transaction jobs in the database.  Uses the _GD_
 * tables.
 *
 * Also performs locking for clustering purpose when there are
 * multiple servers running.  
 */
public class TXDBJobStore extends TXJobStore {

    /**
     * Padded to three characters with a trailing space so it has the same width as "OUT". The
     * constructor compares exactly, so "IN" without the space is rejected.
     */
    public static final String DIRECTION_IN = "IN ";
    public static final String DIRECTION_OUT = "OUT";
    public static final String INBOUND_TBL = "IS_GD_TRANSACTIONS_IN";
    public static final String OUTBOUND_TBL = "IS_GD_TRANSACTIONS_OUT";
    private static final String SWEEPER_LOCK = "Sweeper";
    private static final String POOL_ALIAS = "ISInternal";

    private IJDBCConnPool _connPool = null;
    private static ResourceBundle _msgBundle = null;
    private static boolean _usingDerby = false;
    
    private Hashtable<String, TXJob> _jobs;
    private Vector<TXJob> _waitList;
    private String _direction;
    private String _tableName;	//table name depending on direction
    private boolean inCluster;	//found cluster.aware configuration property
    private long lockTimeout;
    private long lockBreakTime;
    private long jobPendingWait;
    
    private static final int ERR_BAD_PROPERTY = 103;
    private static final int WARN_BROKE_LOCK = 72;
    private static final int EXCEPTION_CODE = 9998;
    private static final int DEBUG_MSG_CODE = 9999;

    /**
     * Create a new TXDBJobStore for the OUT direction.
     */
    public TXDBJobStore() throws TXJobException {
        this("OUT");
    }

    /**
     * Create a new TXDBJobStore with the specified direction.
     * Setting this determines the table the job store will 
     * access.
     * 
     * @param direction the direction IN or OUT
     */
    public TXDBJobStore(String direction) throws TXJobException {
        if (direction.equals(DIRECTION_IN))
            _tableName = INBOUND_TBL;
        else if (direction.equals(DIRECTION_OUT))
            _tableName = OUTBOUND_TBL;
        else
            throw new IllegalArgumentException("Bad direction: "+direction);
        _direction = direction;
        try {
            _connPool = JDBCConnectionManager.getConnPool(POOL_ALIAS);
        } catch (Exception e) {
            throw new TXJobException(TXJobExceptionBundle.class,
                TXJobExceptionBundle.TXJOB_TXMGR_OPEN_JOBSTORE, "", e);
        }
        if (_connPool == null)
            throw new TXJobException(TXJobExceptionBundle.class,
                TXJobExceptionBundle.TXJOB_TX_NO_DB, "");
        // Vendor 0 is Derby
        _usingDerby = _connPool.getDBVendor() == 0;
        // The first argument to Config.getProperty is the default. With the property unset, the
        // store runs in single-server mode and every job is served from the _jobs table.
        Boolean clusterAware = new Boolean(Config.getProperty("false", "watt.server.cluster.aware"));
        inCluster = clusterAware.booleanValue();
        if (inCluster) {
            JournalLogger.log(DEBUG_MSG_CODE, 63,
                8, "TXDBJobStore constructor: In cluster");
            // Called on startup with null, so only this server's own locks from an earlier
            // instance are released. Locks held by other hosts are kept, because there is no host
            // list to check them against.
            purgeStaleLocks(null);
            // A pause, in milliseconds, between failed attempts to insert a lock row. With the
            // default of 100, a waiter retries about ten times a second.
            String tmp = Config.getProperty("100", "watt.server.tx.cluster.lockTimeoutMillis");
            try {
                lockTimeout = Long.parseLong(tmp);
                JournalLogger.log(DEBUG_MSG_CODE, 63, 8, "TXDBJobStore constructor: lockTimeout is "+ lockTimeout);
            } catch (Exception e) {
                // This logs the bad value but does not assign the named default. The field is only
                // set when parsing succeeds.
                JournalLogger.logDebug(103, 63, "watt.server.tx.cluster.lockTimeoutMillis", "100");
            }
            tmp = Config.getProperty("120", "watt.server.tx.cluster.lockBreakSecs");
            try {
                // Convert from seconds to millieseconds
                lockBreakTime = Long.parseLong(tmp) * 1000;
                JournalLogger.log(DEBUG_MSG_CODE, 63, 8, "TXDBJobStore constructor: lockBreakTime is "+ lockBreakTime);
            } catch (Exception e) {
                JournalLogger.logDebug(ERR_BAD_PROPERTY, 63, 
                    "watt.server.tx.cluster.lockBreakSecs", "120");
            }
            tmp = Config.getProperty("60", "watt.server.tx.cluster.jobPendingWait");
            try {
                // Convert from seconds to millieseconds
                jobPendingWait = Long.parseLong(tmp) * 1000;
                JournalLogger.log(DEBUG_MSG_CODE, 63, 8, "TXDBJobStore constructor: jobPendingWait is "+ jobPendingWait);
            } catch (Exception e) {
                JournalLogger.logDebug(ERR_BAD_PROPERTY, 63, 
                    "watt.server.tx.cluster.jobPendingWait", "60");
            }
        }
    }

    /**
     * Load pending jobs from the database
     * 
     * @return returns a maping from TIDs to job objects
     */
    public Hashtable loadJobs() throws TXJobException {
        _jobs = new Hashtable<String, TXJob>();
        _waitList = new Vector<TXJob>();
        checkState();
        Connection conn = null;
        Statement stmt = null; 
        ResultSet rs = null;
        try {
            //In a cluster the job data will be loaded on demand
            if (inCluster)
                return _jobs;
            // Unused.
            String keys[] = null;
            conn = _connPool.getConnection();
            conn.setAutoCommit(true);
            stmt = conn.createStatement();
            rs = null;
            StringBuffer sql = new StringBuffer();
            sql.append("SELECT TRANSACTION_ID, REMOTE_JOB, ");
            sql.append("TRANSACTION_TTL, TRANSACTION_STATUS, DESTINATION_SERVER, DESTINATION_PORT, ");
            sql.append("TRANSACTION_OWNER, CTRL_INSERT_DT, CTRL_UPDATE_DT, REMOTE_TRAN_ID, ");
            sql.append("REMOTE_FOLLOW_ID, REMOTE_RETRY_LIMIT, REMOTE_RETRIES, REMOTE_INTERFACE, ");
            sql.append("REMOTE_SERVICE, REMOTE_ONE_WAY, REMOTE_CTX FROM ");
            sql.append(_tableName);
            // The column order here must match the indexes read in createJobFromRow, which reads
            // by position (1 = TRANSACTION_ID ... 17 = REMOTE_CTX). getTXJob selects the same
            // columns in the same order.
            rs = stmt.executeQuery(sql.toString());
            while (rs.next()) {
                TXJob job = createJobFromRow(rs);
                // false: rows loaded at startup follow the no-reverse status rule if a TID shows
                // up twice in memory.
                putJobIntoHashtable(job, false);
            }
            StringBuffer msg = new StringBuffer("TXDBJobStore.loadJobs: ");
            msg.append(_jobs.size()).append(" jobs loaded");
            JournalLogger.log(DEBUG_MSG_CODE, 63, 8, msg.toString()); 
        } catch (Exception e) {
            AuditLogManager.errorLog(e);
            throw new TXJobException(TXJobExceptionBundle.class,
                TXJobExceptionBundle.TXJOB_TX_LOAD_JOBS, "", e);
        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
                if (conn != null)
                    _connPool.releaseConnection(conn);
            } catch (SQLException sqle) { /* ignore */ }
        }
        return _jobs;
    }

    /**
     * Wake up everything waiting on jobs of this store.
     */
    public void shutdown() {
        if (!inCluster) {
            // _jobs is cleared before the waiters are woken. Any code that touches _jobs after
            // waking, in single-server mode, will see null.
            _jobs = null;
            synchronized (_waitList) {
                int size = _waitList.size();
                TXJob job;
                StringBuffer msg = new StringBuffer("TXDBJobStore.loadshutdownJobs: ");
                msg.append(_waitList.size()).append(" jobs on waiting list");
                JournalLogger.log(DEBUG_MSG_CODE, 63, 8, msg.toString()); 
                // The size is read once under the _waitList lock. doNotify removes elements under
                // the same lock, so the list cannot shrink during this loop.
                for (int i = 0; i < size; i++) {
                    job = _waitList.elementAt(i);
                    if(job != null) {
                        TXRmtJobMgr.debugLog("shutdown entering sync block", job.getTid(), 0);
                        synchronized(job) {
                            TXRmtJobMgr.debugLog("shutdown entered sync block", job.getTid(), 0);
                            job.notify();
                        }
                    }
                }
            }
        } else {
            synchronized(_jobs) {
                _jobs.notifyAll();
            }
        }
    }

    /**
     * Indicates whether there is a job with the specified TID
     * in the store.
     * 
     * @param tid the transaction ID to look for
     * 
     * @return returns true is a job exists with the specified
     * ID, otherwise it returns false
     */
    public boolean jobExists(String tid) throws TXJobException {
        if (!inCluster)
            return _jobs.containsKey(tid);
        try {
            return jobExistsInDB(tid, null);
        } catch (SQLException e) {
            JournalLogger.logError(EXCEPTION_CODE, 63, e);
            throw new TXJobException(e);
        }
    }

    /**
     * Indicates whether the job with the specified TID is no longer
     * in memory.  Always returns false in a cluster.
     * 
     * @param tid the transaction ID to look for
     * 
     * @return returns true if no job with the specified ID is in
     * memory, otherwise it returns false
     */
    public boolean jobGone(String tid) {
    	if (inCluster)
    		return false;
        return !_jobs.containsKey(tid);
    }
    
    /**
     * Attempt to check for a job without locking.  Used
     * to check for a job after receiving notification
     * so we don't lock again.
     * 
     * @param tid the job transaction ID
     */
    public Object viewJob(String tid) {
        if (!inCluster)
            return _jobs.get(tid);
        try {
            return getTXJob(tid);		
        } catch (Exception e) {
            JournalLogger.logError(EXCEPTION_CODE, 63, e);
        }
        return null;
    }
    
    /**
     * Check for a job in the database without locking and if it is
     * not locked, lock it and retrieve the TXJob object.
     * 
     * @param tid the job transaction ID
     */
    public Object getJobNoWait(String tid) throws TXJobException {
        //Use the hashtable in single-server mode.
        if (!inCluster)
            return _jobs.get(tid);
        checkState();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = _connPool.getConnection();
            conn.setAutoCommit(true);
            stmt = conn.prepareStatement("SELECT CTRL_INSERT_DT FROM IS_GD_LOCKS WHERE TRANSACTION_ID=?");
            stmt.setString(1, tid);
            rs = stmt.executeQuery();
            // Any lock row counts, whoever owns it, including this server.
            if (rs.next()) {
                JournalLogger.log(DEBUG_MSG_CODE, 63, 
                		8, "TXDBJobStore.getJobNoWait: creating lock on "+tid);
                return null;
            }
        } catch (Exception e) {
            JournalLogger.logError(EXCEPTION_CODE, 63, e);
            if (e instanceof TXJobException)
                throw (TXJobException)e;
            throw new TXJobException(e);
        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
                if (conn != null)
                    _connPool.releaseConnection(conn);
            } catch (SQLException e) { /* ignore */ }
        }
        try {
            // The lock is kept when a job is returned. The caller must release it through
            // releaseJob or updateJob.
            lock(tid, false);
            TXJob job = getTXJob(tid);
            if (job != null) {
                return job;
            } else {
                JournalLogger.log(DEBUG_MSG_CODE, 63, 
                		8, "TXDBJobStore.getJobNoWait: no job with tid "+tid);
                // No row means no job. The lock just taken is dropped, and the stale in-memory
                // copy is evicted and returned, which may be null.
                unlock(tid);
                // Removing job since tid is also the hashtable key.
                return _jobs.remove(tid);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
                unlock(tid);
            } catch (SQLException sqle1) {
                e.printStackTrace();
            }
            JournalLogger.logError(EXCEPTION_CODE, 63, e);
            JournalLogger.log(EXCEPTION_CODE, 63, 6,
            		"TXBDJobStore.getJobNoWait: "+e.getLocalizedMessage());
            if (e instanceof TXJobException)
                throw (TXJobException)e;
            throw new TXJobException(e);
        }
    }

    /**
     * Unlocks stale locks for all servers EXCEPT those specified
     * as still alive.
     * 
     * @param clusterHosts a Values object containing "host:port"
     * keys of servers in the cluster
     */
    public void purgeStaleLocks(Values clusterHosts) {
        if (!inCluster)
            return;
        checkState();
        Connection conn = null;
        Statement stmt = null;
        ResultSet rs = null;
        try {
            conn = _connPool.getConnection();
            conn.setAutoCommit(true);
            stmt = conn.createStatement();
            StringBuffer sql = new StringBuffer();
            sql.append("SELECT TRANSACTION_ID, LOCK_OWNER_HOST, ");
            sql.append("LOCK_OWNER_PORT, LOCK_OWNER_INSTANCE FROM IS_GD_LOCKS");
            rs = stmt.executeQuery(sql.toString());
            String tid, instance;
            while (rs.next()) {
                tid = rs.getString(1);
                String host = rs.getString(2);
                String port = rs.getString(3);
                instance = rs.getString(4);
                if (host == null || port == null) {
                    TXJobException e = new TXJobException(TXJobExceptionBundle.class,
                            TXJobExceptionBundle.TXJOB_TX_BAD_LOCK, "", tid);
                    JournalLogger.logError(EXCEPTION_CODE, 63, e);
                } else {
                    // The host is compared without regard to case, the port exactly.
                    // LOCK_OWNER_PORT must be stored in the same string form that getOwnerPort
                    // returns.
                    if (host.equalsIgnoreCase(getOwnerHost()) &&
                            port.equals(getOwnerPort())) {
                        JournalLogger.log(DEBUG_MSG_CODE, 63, 
                        		8, "TXDBJobStore.purgeStaleLocks: found one of our locks: "+tid);
                        if (!ownerInstance.equalsIgnoreCase(instance)) {
                            JournalLogger.log(DEBUG_MSG_CODE, 63, 
                            		8, "TXDBJobStore.purgeStaleLocks: lock is stale.  Unlocking");
                            // Deletes using the same connection while the result set is still
                            // open. The DELETE removes every lock row for that TID.
                            unlock(tid, conn);
                        } else
                            JournalLogger.log(DEBUG_MSG_CODE, 63, 
                            		8, "TXDBJobStore.purgeStaleLocks: lock is current.  Skipping.");
                    } else if (clusterHosts != null &&
                            clusterHosts.get(host) == null) {
                        StringBuffer msg = new StringBuffer("TXDBJobStore.purgeStaleLocks: lock owned by unknown server. Unlocking. ");
                        msg.append(host).append(':').append(port);
                        JournalLogger.log(DEBUG_MSG_CODE, 63, 8, msg.toString()); 
                        unlock(tid, conn);
                    } else {
                        StringBuffer msg = new StringBuffer("TXDBJobStore.purgeStaleLocks: lock owned by server in cluster. Skipping. ");
                        msg.append(host).append(':').append(port);
                        JournalLogger.log(DEBUG_MSG_CODE, 63, 8, msg.toString());
                    }
                }
            }
        } catch (Exception e) {
            JournalLogger.logError(EXCEPTION_CODE, 63, e);
            JournalLogger.log(EXCEPTION_CODE, 63, 6,
            		"TXDBJobStore.purgeStaleLocks: "+e.getLocalizedMessage());
        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
                if (conn != null)
                    _connPool.releaseConnection(conn);
            } catch (SQLException e) { /* ignore */ }
        }
    }

    /**
     * Lock the transaction with the specified TID and return
     * the updated TXJob object.
     * 
     * @param tid Transaction ID of the job to retrieve
     */
    public Object getJob(String tid) throws TXJobException {
        //Use the hashtable in single-server mode.
        if (!inCluster)
            return _jobs.get(tid);
        checkState();
        try {
            JournalLogger.log(DEBUG_MSG_CODE, 63, 
            		8, "TXDBJobStore.getJob: locking job "+tid);
            lock(tid, false);
            TXJob job = getTXJob(tid);
            if (job != null) {
                return job;
            } else {
                JournalLogger.log(DEBUG_MSG_CODE, 63, 
                		8, "TXDBJobStore.getJob: job does not exist; unlocking "+tid);
                // The lock is released before eviction, so a missing row never leaves a lock
                // behind.
                unlock(tid);
                // Removing job since tid is also the hashtable key.
                return _jobs.remove(tid);
            }
        } catch (Exception e) {
            e.printStackTrace();
            try {
            	// Any failure after lock() releases the lock, so a failed fetch does not block
            	// other servers. The TXJobException is rethrown unchanged; anything else is
            	// wrapped.
            	StringBuffer msg = new StringBuffer("TXDBJobStore.getJob: exception: ");
            	msg.append(e.getLocalizedMessage());
            	msg.append(".  Unlocking ").append(tid);
                JournalLogger.log(DEBUG_MSG_CODE, 63, 6, msg.toString());
                unlock(tid);
            } catch (SQLException sqle1) {
                sqle1.printStackTrace();
            }
            JournalLogger.logError(EXCEPTION_CODE, 63, e);
            if (e instanceof TXJobException)
                throw (TXJobException)e;
            throw new TXJobException(e);
        }
    }
    
    /** 
     * Does not lock the row, but retrieves the job and returns it
     * if it is owned by this server instance.
     * 
     * @param tid Transaction ID of the job to retrieve
     */
    public Object getJobIfMine(String tid) throws TXJobException {
        if (!inCluster)
            return _jobs.get(tid);
        checkState();
        try {
            String curOwner = getJobOwner(tid, null);
            if (curOwner != null) {
                // getOwner() must give the same "host:port" form that getJobOwner builds for this
                // comparison to succeed.
                if (curOwner.equals(getOwner())) {
                    try {
                        return getTXJob(tid);
                    } catch (IOException e) {
                        throw new TXJobException(e);
                    }
                }
            }
            return null;
        } catch (SQLException e) {
            try {
            	StringBuffer msg = new StringBuffer("TXDBJobStore.getJobIfMine: exception: ");
            	msg.append(e.getLocalizedMessage()).append(". Unlocking ").append(tid);
            	JournalLogger.log(DEBUG_MSG_CODE, 63, 
            			8, msg.toString());
                unlock(tid);
            } catch (SQLException ee) {
                /* ignore */
            }
            JournalLogger.logError(EXCEPTION_CODE, 63, e);
            throw new TXJobException(e);
        } 
    }
    
    /**
     * Checks whether there is a lock held by this process and
     * releases it.
     * 
     * @param tid the job transaction ID
     */
    public void releaseJob(String tid) throws TXJobException {
    	//Locks are only used in a cluster
    	if (!inCluster)
    		return;
    	try {
            unlock(tid);
        } catch (Exception e) {
            JournalLogger.logError(EXCEPTION_CODE, 63, e);
            throw new TXJobException(e);
        }
    }

    /**
     * Wait until notified of an event on the specified job
     * 
     * @param job a TXJob object
     */
    public void doWait(TXJob job) throws TXJobException
    {
    	try {
    		if (!inCluster) {
    			synchronized (_waitList) {
    				// The job is registered before waiting so that shutdown can wake it. doNotify
    				// takes it off the list again.
    				_waitList.addElement(job);
    			}
    			JournalLogger.log(DEBUG_MSG_CODE, 63, 
    					9, "TXDBJobStore.doWait: waiting on job "+job.getTid());    	
                job.wait();
                JournalLogger.log(DEBUG_MSG_CODE, 63, 
                		9, "TXDBJobStore.doWait: finished waiting on job "+job.getTid());
                JournalLogger.log(DEBUG_MSG_CODE, 63, 
                		9, "TXDBJobStore.doWait: finished waiting on job "+job.getTid());
            } else {
            	synchronized (_jobs) {
            		TXRmtJobMgr.debugLog("doWait", job.getTid(), 7);
                    // The lock is released before waiting so that another server or thread can
                    // take the job and change it while this one waits.
                    releaseJob(job.getTid());
            		JournalLogger.log(DEBUG_MSG_CODE, 63, 
            				9, "TXDBJobStore.doWait: finished waiting on _jobs "+job.getTid());
            		// The wait is bounded by jobPendingWait, because a change made on another
            		// server sends no notification to this JVM. A value of 0 would mean an
            		// unbounded wait.
            		_jobs.wait(jobPendingWait);
            		JournalLogger.log(DEBUG_MSG_CODE, 63, 
            				9, "TXDBJobStore.doWait: finished waiting on _jobs "+job.getTid());
            	}
            	// After the wait on _jobs, this also waits on the job's own monitor, bounded by
            	// jobPendingWait as well; a doNotify or shutdown notify on that object ends it early.
            	job.wait(jobPendingWait);
            }
        } catch (InterruptedException ex) {
        	/* ignore */
        }
    }

    /**
     * Notify the specified job
     * 
     * @param job a TXJob object
     */
    public void doNotify(TXJob job) throws TXJobException
    {
    	job.notify();
    	if (!inCluster) {
    		JournalLogger.log(DEBUG_MSG_CODE, 63, 
    				9, "TXDBJobStore.doNotify: notify on job "+job.getTid());
    		synchronized (_waitList) {
    			_waitList.removeElement(job);
    		}
    	} else {
    		synchronized (_jobs) {
        		TXRmtJobMgr.debugLog("doNotify", job.getTid(), 7);
    			JournalLogger.log(DEBUG_MSG_CODE, 63, 
        				9, "TXDBJobStore.doNotify: notifyAll on _jobs for "+job.getTid());
    			//Wake up anyone waiting on _jobs
    			_jobs.notifyAll();
    			// The lock is released while still holding _jobs, so no woken waiter can try to
    			// lock before the row is gone.
    			releaseJob(job.getTid());
    		}
    	}
    }
    
    /**
     * Store a job in the DB and create a lock if we are in a cluster.
     * 
     * @param job   TXJob object to store
     * 
     * @return returns true if the job was stored
     */
    public boolean addJob(String tid, TXJob job) throws TXJobException {
        Connection conn = null;
        boolean added = false;
        boolean locked = false;
        checkState();
        try {
            conn = _connPool.getConnection();
            conn.setAutoCommit(true);
            //Make sure it doesn't already exist
            if(_jobs.containsKey(tid))
                return added;
            if (inCluster)
                locked = lock(tid, false);
            TXRmtJobMgr.debugLog("addJob entering sync block", job.getTid(), 0);
            synchronized(job) {
                TXRmtJobMgr.debugLog("addJob entered sync block", job.getTid(), 0);
                // retainLock is false, so updateJob already releases the cluster lock in its
                // finally block. The unlock below then finds nothing to delete.
                // bReverseupdateallowed is false as well.
                updateJob(job, false, false);
                added = true;
            }
        } catch (SQLException e) {
            JournalLogger.logError(EXCEPTION_CODE, 63, e);
            e.printStackTrace();
        } finally {
            if (inCluster && locked) {
                try {
                    unlock(tid);
                } catch (SQLException sqle1) {
                    JournalLogger.logError(EXCEPTION_CODE, 63, sqle1);
                }
            }
            try {
                if (conn != null)
                    _connPool.releaseConnection(conn);
            } catch (SQLException sqle2) { /* ignore */ }
        }
        return added;
    }
    
    /**
     * Returns the data of a job, reading it from the DB if it is
     * not loaded yet.
     * 
     * @param job the TXJob object whose data to get
     */
    public IData getJobData(TXJob job) throws TXJobException {
        IData data;
        if ((data = job.getData()) != null)
            return data;
        checkState();
        String tid = job.getTid();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT DATA_VALUE FROM ");
        sql.append(_tableName);
        sql.append(" WHERE TRANSACTION_ID=?");
        try {
            conn = _connPool.getConnection();
            conn.setAutoCommit(true);
            stmt = conn.prepareStatement(sql.toString());
            stmt.setString(1, tid);
            rs = stmt.executeQuery();
            if (rs.next()) {
                InputStream is = rs.getBinaryStream(1);
                if (is != null) {
                    IDataBinCoder coder = new IDataBinCoder();
                    data = coder.decode(is);
                }
            }
            job.setValue("data", data);
        } catch (Exception e) {
            JournalLogger.logError(EXCEPTION_CODE, 63, e);
            return null;
        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
                if (conn != null)
                    _connPool.releaseConnection(conn);
            } catch (SQLException e) { /* ignore */ }
        }
        return data;
    }
    
    /**
	 * Get the status of a job
	 * 
	 * @param job - TXJob object
	 * 
	 * @return - The status of job (NEW,PENDING,DONE)
	 * 
	 */
    public String getJobStatus(TXJob job) throws TXJobException {
        String status = "";
        String tid = job.getTid();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT TRANSACTION_STATUS FROM ");
        sql.append(_tableName);
        sql.append(" WHERE TRANSACTION_ID=?");
        try {
            conn = _connPool.getConnection();
            conn.setAutoCommit(true);
            stmt = conn.prepareStatement(sql.toString());
            stmt.setString(1, tid);
            rs = stmt.executeQuery();
            if (rs.next()) {
                status =rs.getString(1);
            }
        } catch (Exception e) {
            JournalLogger.logError(EXCEPTION_CODE, 63, e);
            return null;
        } finally {
            try {
                if (rs != null) {
                    rs.close();
                }
                if (stmt != null) {
                    stmt.close();
                }
                if (conn != null) {
                    _connPool.releaseConnection(conn);
                }
            } catch (SQLException e) { 
            	/* ignore */ 
            }
        }	
        return status;
    }

    /**
     * Check whether data exists for the job without retrieving the data.
     * 
     * @param job the job to check
     * 
     * @return returns true if there is data associated with the job
     */
    public boolean jobHasData(TXJob job) throws TXJobException
    {
        checkState();
        String tid = job.getTid();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        boolean result = false;
        //Data already loaded in memory
        if(job.getData() != null)
            return true;
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT COUNT(*) FROM ");
        sql.append(_tableName);
        sql.append(" WHERE TRANSACTION_ID=? AND DATA_VALUE IS NOT NULL");
        try {
            conn = _connPool.getConnection();
            conn.setAutoCommit(true);
            stmt = conn.prepareStatement(sql.toString());
            stmt.setString(1, tid);
            rs = stmt.executeQuery();
            if (rs.next()) {
                int count = rs.getInt(1);
                if (count > 0)
                    result = true;
            }
        } catch (SQLException e) {
            JournalLogger.logError(EXCEPTION_CODE, 63, e);
            throw new TXJobException(TXJobExceptionBundle.class,
                    TXJobExceptionBundle.TXJOB_TX_CHECK_DATA, "", e);
        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
                if (conn != null)
                    _connPool.releaseConnection(conn);
            } catch (SQLException e) { /* ignore */ }
        }
        return result;
    }

    /**
     * Updates a job in the DB.  Releases the lock held by this process
     * if any.
     * 
     * @param job the TXJob object to update
     */
    public void updateJob(TXJob job) throws TXJobException {
        updateJob(job, false, null,false);
    }
    
    /**
     * Updates a job in the DB.
     * 
     * @param job the TXJob object to update
     */
    public void updateJob(TXJob job,boolean bReverseupdateallowed) throws TXJobException {
        updateJob(job, false, null,bReverseupdateallowed);
    }

    /**
     * Updates a job in the DB.  If retainLock is false, releases
     * the lock held by this process
     * if any.
     * 
     * @param job the TXJob object to update
     * @param retainLock a booolean indicating whether we hold
     *  a lock on this job
     */
    public void updateJob(TXJob job, boolean retainLock,
          boolean bReverseupdateallowed) throws TXJobException {
      
      String statusindb =  getJobStatus(job) ;
      
      String statusofjob = job.getStatus();
      
      if (!bReverseupdateallowed)
      {
         if (( statusindb.equalsIgnoreCase("PENDING")) && (statusofjob.equalsIgnoreCase("NEW")) ) {
        	   return;
          }
      }
      if (( statusindb.equalsIgnoreCase("DONE")) && (statusofjob.equalsIgnoreCase("NEW")) ) {
    	      return;
      }
      else if (( statusindb.equalsIgnoreCase("DONE")) && (statusofjob.equalsIgnoreCase("PENDING")) ) {
    	      return;
      }
      // The same status rules are checked again in putJobIntoHashtable against the in-memory copy,
      // which can differ from the row just read.
      updateJob(job, retainLock, null,bReverseupdateallowed);
        
    }
    
    /**
     * Actual implementation of job updates for both clustered
     * and non-clustered environments.
     * @param job the TXJob object to update
     * @param retainLock a booolean indicating whether we hold
     *  a lock on this job
     * @param connection a db connection to use (can be null)
     */
    private void updateJob(TXJob job, boolean retainLock,
            Connection connection,boolean bReverseupdateallowed) throws TXJobException {
        TXRmtJobMgr.debugLog("entered updateJob ", job.getTid(), 0);
        checkState();
        StringBuffer updateWithData = new StringBuffer("UPDATE ");
        updateWithData.append(_tableName)
            .append(" SET TRANSACTION_TTL=?, TRANSACTION_STATUS=?, ")
            .append("DESTINATION_SERVER=?, DESTINATION_PORT=?, DATA_VALUE=?, ")
            .append("TRANSACTION_OWNER=?, REMOTE_JOB=?, REMOTE_TRAN_ID=?, ")
            .append("REMOTE_FOLLOW_ID=?, REMOTE_RETRY_LIMIT=?, REMOTE_RETRIES=?, REMOTE_INTERFACE=?, ")
            .append("REMOTE_SERVICE=?, REMOTE_ONE_WAY=?, REMOTE_CTX=?, CTRL_UPDATE_DT=? ")
            .append("WHERE TRANSACTION_ID=?");
        StringBuffer updateNoData = new StringBuffer("UPDATE ");
        updateNoData.append(_tableName)
            .append(" SET TRANSACTION_TTL=?, TRANSACTION_STATUS=?, ")
            .append("DESTINATION_SERVER=?, DESTINATION_PORT=?, TRANSACTION_OWNER=?, ")
            .append("REMOTE_JOB=?, REMOTE_TRAN_ID=?, REMOTE_FOLLOW_ID=?, ")
            .append("REMOTE_RETRY_LIMIT=?, REMOTE_RETRIES=?, REMOTE_INTERFACE=?, ")
            .append("REMOTE_SERVICE=?, REMOTE_ONE_WAY=?, REMOTE_CTX=?, CTRL_UPDATE_DT=? ")
            .append("WHERE TRANSACTION_ID=?");
        StringBuffer insert = new StringBuffer("INSERT INTO ");
        insert.append(_tableName)
            .append(" (TRANSACTION_ID, TRANSACTION_TTL, TRANSACTION_STATUS, ")
            .append("DESTINATION_SERVER, DESTINATION_PORT, TRANSACTION_OWNER, ")
            .append("DATA_VALUE, REMOTE_JOB, REMOTE_TRAN_ID, REMOTE_FOLLOW_ID, ")
            .append("REMOTE_RETRY_LIMIT, REMOTE_RETRIES, REMOTE_INTERFACE, REMOTE_SERVICE, ")
            .append("REMOTE_ONE_WAY, REMOTE_CTX, CTRL_INSERT_DT, CTRL_UPDATE_DT) ")
            .append("VALUES (?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?,?)");
        boolean jobHasData = job.getData() != null;
        boolean isRmtJob = job instanceof TXRmtJob;
        String tid = job.getTid();
        Connection conn = connection;
        PreparedStatement stmt = null;
        Codable ctx = null;
        InputStream ctx_is = null;
        InputStream data_is = null;
        try {
            if (conn == null) {
                conn = _connPool.getConnection();
                conn.setAutoCommit(true);
            }
            // Called with null, so the existence check always uses its own pooled connection, even
            // when the caller supplied one.
            if (jobExistsInDB(tid, null)) {
                //Entry exists.  Use update
                if (jobHasData) {
                	JournalLogger.log(DEBUG_MSG_CODE, 63, 
                			8, "TXDBJobStore.updateJob: updating with data. tid="+tid);
                    stmt = conn.prepareStatement(updateWithData.toString());
                    stmt.setLong(1, job.getTtl());
                    stmt.setString(2, job.getStatus());
                    stmt.setString(3, job.getInvokedServer());
                    stmt.setString(4, job.getInvokedPort());
                    data_is = iDataToStream(job.getData());
                    // available() on a ByteArrayInputStream is the full encoded length, which is
                    // the length Derby's setBinaryStream needs.
                    if (_usingDerby)
                        stmt.setBinaryStream(5, data_is, data_is.available());
                    else
                        stmt.setObject(5, data_is, Types.BLOB);
                    stmt.setString(6, job.getOwner());
                    if (isRmtJob) {
                    	JournalLogger.log(DEBUG_MSG_CODE, 63, 
                    			8, "TXDBJobStore.updateJob: remote job");
                        TXRmtJob rjob = (TXRmtJob)job;
                        stmt.setString(7, "Y");
                        stmt.setString(8, rjob.getRmtTid());
                        stmt.setString(9, rjob.getFollowTid());
                        stmt.setInt(10, rjob.getRetryLimit());
                        stmt.setInt(11, rjob.getRetries());
                        stmt.setString(12, rjob.getIfc());
                        stmt.setString(13, rjob.getSvc());
                        stmt.setString(14, rjob.isOneWay() ? "Y" : "N");
                        // As on the insert path, a null context is stored as NULL.
                        ctx = rjob.getContext();
                        if (ctx == null) {
                            stmt.setNull(15, Types.BLOB);
                        } else {
                            ctx_is = contextToStream(ctx);
                            if (_usingDerby)
                                stmt.setBinaryStream(15, ctx_is, ctx_is.available());
                            else
                                stmt.setObject(15, ctx_is, Types.BLOB);
                        }
                    } else {
                    	JournalLogger.log(DEBUG_MSG_CODE, 63, 
                    			8, "TXDBJobStore.updateJob: local job");
                        stmt.setString(7, "N");
                        stmt.setNull(8, Types.VARCHAR);
                        stmt.setNull(9, Types.VARCHAR);
                        stmt.setNull(10, Types.INTEGER);
                        stmt.setNull(11, Types.INTEGER);
                        stmt.setNull(12, Types.VARCHAR);
                        stmt.setNull(13, Types.VARCHAR);
                        stmt.setNull(14, Types.VARCHAR);
                        // Local jobs store "N" and NULL for every remote column. createJobFromRow
                        // reads only the common columns unless REMOTE_JOB is "Y".
                        stmt.setNull(15, Types.BLOB);
                    }
                    stmt.setTimestamp(16, new Timestamp(System.currentTimeMillis()));
                    stmt.setString(17, tid);
                } else { //No job data
                	JournalLogger.log(DEBUG_MSG_CODE, 63, 
                			8, "TXDBJobStore.updateJob: updating without data. tid="+tid);
                    stmt = conn.prepareStatement(updateNoData.toString());
                    stmt.setLong(1, job.getTtl());
                    stmt.setString(2, job.getStatus());
                    stmt.setString(3, job.getInvokedServer());
                    stmt.setString(4, job.getInvokedPort());
                    stmt.setString(5, job.getOwner());
                    if (isRmtJob) {
                    	JournalLogger.log(DEBUG_MSG_CODE, 63, 
                    			8, "TXDBJobStore.updateJob: remote job");
                        TXRmtJob rjob = (TXRmtJob)job;
                        stmt.setString(6, "Y");
                        stmt.setString(7, rjob.getRmtTid());
                        stmt.setString(8, rjob.getFollowTid());
                        stmt.setInt(9, rjob.getRetryLimit());
                        stmt.setInt(10, rjob.getRetries());
                        stmt.setString(11, rjob.getIfc());
                        stmt.setString(12, rjob.getSvc());
                        stmt.setString(13, rjob.isOneWay() ? "Y" : "N");
                        ctx = rjob.getContext();
                        if (ctx == null) {
                            stmt.setNull(14, Types.BLOB);
                        } else {
                            ctx_is = contextToStream(ctx);
                            if (_usingDerby)
                                stmt.setBinaryStream(14, ctx_is, ctx_is.available());
                            else
                                stmt.setObject(14, ctx_is, Types.BLOB);
                        }
                    } else {
                    	JournalLogger.log(DEBUG_MSG_CODE, 63, 
                    			8, "TXDBJobStore.updateJob: local job");
                        stmt.setString(6, "N");
                        stmt.setNull(7, Types.VARCHAR);
                        stmt.setNull(8, Types.VARCHAR);
                        stmt.setNull(9, Types.INTEGER);
                        stmt.setNull(10, Types.INTEGER);
                        stmt.setNull(11, Types.VARCHAR);
                        stmt.setNull(12, Types.VARCHAR);
                        stmt.setNull(13, Types.VARCHAR);
                        stmt.setNull(14, Types.BLOB);
                    }
                    stmt.setTimestamp(15, new Timestamp(System.currentTimeMillis()));
                    stmt.setString(16, tid);
                }
            } else {
                //No entry exists, use insert
            	JournalLogger.log(DEBUG_MSG_CODE, 63, 
            			8, "TXDBJobStore.updateJob: inserting. tid="+tid);
                stmt = conn.prepareStatement(insert.toString());
                stmt.setString(1, tid);
                stmt.setLong(2, job.getTtl());
                stmt.setString(3, job.getStatus());
                stmt.setString(4, job.getInvokedServer());
                stmt.setString(5, job.getInvokedPort());
                stmt.setString(6, job.getOwner());
                if (jobHasData) {
                    data_is = iDataToStream(job.getData());
                    if (_usingDerby)
                        stmt.setBinaryStream(7, data_is, data_is.available());
                    else
                        stmt.setObject(7, data_is, Types.BLOB);
                } else
                    stmt.setNull(7, Types.BLOB);
                if (isRmtJob) {
                	JournalLogger.log(DEBUG_MSG_CODE, 63, 
                			8, "TXDBJobStore.updateJob: remote job");
                    TXRmtJob rjob = (TXRmtJob)job;
                    stmt.setString(8, "Y");
                    stmt.setString(9, rjob.getRmtTid());
                    stmt.setString(10, rjob.getFollowTid());
                    stmt.setInt(11, rjob.getRetryLimit());
                    stmt.setInt(12, rjob.getRetries());
                    stmt.setString(13, rjob.getIfc());
                    stmt.setString(14, rjob.getSvc());
                    stmt.setString(15, rjob.isOneWay() ? "Y" : "N");
                    ctx = rjob.getContext();
                    if (ctx == null) {
                        stmt.setNull(16,Types.BLOB);
                    } else {
                        ctx_is = contextToStream(ctx);
                        if (_usingDerby)
                            stmt.setBinaryStream(16, ctx_is, ctx_is.available());
                        else
                            stmt.setObject(16, ctx_is, Types.BLOB);
                    }
                } else {
                	JournalLogger.log(DEBUG_MSG_CODE, 63, 
                			8, "TXDBJobStore.updateJob: local job");
                    stmt.setString(8, "N");
                    stmt.setNull(9, Types.VARCHAR);
                    stmt.setNull(10, Types.VARCHAR);
                    stmt.setNull(11, Types.INTEGER);
                    stmt.setNull(12, Types.INTEGER);
                    stmt.setNull(13, Types.VARCHAR);
                    stmt.setNull(14, Types.VARCHAR);
                    stmt.setNull(15, Types.VARCHAR);
                    stmt.setNull(16, Types.BLOB);
                }
                Timestamp now = new Timestamp(System.currentTimeMillis());
                stmt.setTimestamp(17, now);
                // A new row has CTRL_UPDATE_DT NULL. createJobFromRow then leaves timeUpdated
                // unset.
                stmt.setNull(18, Types.TIMESTAMP);
            }
            int rows = stmt.executeUpdate();
            JournalLogger.log(DEBUG_MSG_CODE, 63, 
            		8, "TXDBJobStore.updateJob: "+rows+" rows affected for job "+tid);
            //Before saving to the hash table blank the Data object so the next
            //call to getData() will get fresh data from the DB
            job.resetData();
            // This merges into the existing in-memory instance when there is one, so threads
            // waiting on or synchronized on that object stay attached to it.
            putJobIntoHashtable(job, bReverseupdateallowed);
        } catch (Exception e) {
            JournalLogger.logError(EXCEPTION_CODE, 63, e);
            if (e instanceof TXJobException)
                throw (TXJobException)e;
            throw new TXJobException(TXJobExceptionBundle.class,
                TXJobExceptionBundle.TXJOB_TXMGR_UPDATE, "", e);
        } finally {
        	TXRmtJobMgr.debugLog("updateJob finally ", tid, 7);
            if(ctx_is != null) {
                try { ctx_is.close(); } catch(IOException ioe1) {}
            }
            if(data_is != null) {
                try { data_is.close(); } catch(IOException ioe1) {}
            }
            try {
                if (stmt != null)
                    stmt.close();
                //Only release connection if it was created here
                if (connection == null && conn != null)
                    _connPool.releaseConnection(conn);
            } catch (SQLException e) { /* ignore */ }
            // The lock is released in finally, so it is dropped even when the write fails, unless
            // retainLock was requested.
            if (inCluster && !retainLock)
                releaseJob(tid);
        }
    }

    /**
     * Delete the job from memory and from the DB, together with its
     * lock when in a cluster.
     * 
     * @param tid the transaction ID to delete
     */
    public void removeJob(String tid) throws TXJobException {
        // The in-memory table decides. A TID only present in the database, for example on another
        // cluster node, is neither deleted nor unlocked.
        TXJob job = _jobs.remove(tid);
        //Ignore if the job is not in memory
        if (job == null)
            return;
        checkState();

        Connection conn = null;
        PreparedStatement stmt = null;
        try {
            conn = _connPool.getConnection();
            conn.setAutoCommit(true);
            StringBuffer sql = new StringBuffer("DELETE FROM ");
            sql.append(_tableName).append(" WHERE TRANSACTION_ID=?");
            stmt = conn.prepareStatement(sql.toString());
            stmt.setString(1, tid);
            stmt.executeUpdate();
            JournalLogger.log(DEBUG_MSG_CODE, 63, 
            		8, "TXDBJobStore.removeJob: deleted job "+tid);
            //Remove the lock on the job
            if(inCluster) {
                // Any lock row for the TID is deleted, whoever owns it.
                stmt.close();
                stmt = conn.prepareStatement("DELETE FROM IS_GD_LOCKS WHERE TRANSACTION_ID=?");
                stmt.setString(1, tid);
                stmt.executeUpdate();
                JournalLogger.log(DEBUG_MSG_CODE, 63,
                		8, "TXDBJobStore.removeJob: deleted lock "+tid);
            }
        } catch (SQLException e) {
            JournalLogger.logError(EXCEPTION_CODE, 63, e);
            throw new TXJobException(TXJobExceptionBundle.class,
                TXJobExceptionBundle.TXJOB_TXMGR_REMOVE_JOB, "", e);
        } finally {
            try {
                if (stmt != null)
                    stmt.close();
                if (conn != null)
                    _connPool.releaseConnection(conn);
            } catch (SQLException e) { /* ignore */ }
        }
    }

    /**
     * Return an enumeration of the job IDs for jobs pending
     * in the collection.
     * 
     * @return Enumeration of the job IDs stored in the job store
     */
    public Enumeration jobKeys() {
        return _jobs.keys();
    }

    /**
     * For clustered environments, indicates whether a sweeper
     * lock can be acquired for this host.  Non-clustered
     * environments always return true.
     * 
     * @return returns true if a sweeper lock is acquired
     */
    public boolean startSweep() throws TXJobException {
        if (!inCluster)
            return true;
        // The sweeper lock is an ordinary IS_GD_LOCKS row keyed by "Sweeper" with
        // SWEEPER_LOCK="Y". It waits and breaks exactly like a job lock.
        return lock(SWEEPER_LOCK, true);
    }

    /**
     * For clustered environments, release the sweeper lock
     * held by this host.  Non-clustered environments ignore this call.
     */
    public void endSweep() throws TXJobException {
        if (!inCluster)
            return;
        checkState();
        Connection conn = null;
        try {
            conn = _connPool.getConnection();
            conn.setAutoCommit(true);
            // The ownership check only logs. The sweeper lock is deleted whoever holds it. The
            // connection opened here is used only for this check's lifetime; unlock opens its own.
            if(!haveLock(SWEEPER_LOCK, null))
                TXRmtJobMgr.debugLog("endSweep, don't own lock", null, 4);
            unlock(SWEEPER_LOCK);
        } catch (Exception e) {
            JournalLogger.logError(EXCEPTION_CODE, 63, e);
            throw new TXJobException(e);
        } finally {
            try {
                if (conn != null)
                    _connPool.releaseConnection(conn);
            } catch (SQLException e) { /* ignore */ }
        }
    }
    
    public void cleanup(){
    	//do nothing as of now.
    }

    /**
     * Lock the transaction with the specified tid for this host and
     * instance.
     * 
     * @param tid the transaction ID to lock
     * @param sweeperLock boolean indicating whether this is a sweeper
     *  lock
     * @return returns true if a lock is created
     */
    private boolean lock(String tid, boolean sweeperLock) throws TXJobException {
        Connection conn = null;
        PreparedStatement stmt = null;
        //Default to unlocked.
        int unlockedcount = 0; 
        TXRmtJobMgr.debugLog("locking job", tid, 7);
        StringBuffer sql = new StringBuffer();
        sql.append("INSERT INTO IS_GD_LOCKS "); 
        sql.append("(TRANSACTION_ID,LOCK_OWNER_HOST,LOCK_OWNER_PORT,LOCK_OWNER_INSTANCE,"); 
        sql.append("SWEEPER_LOCK,CTRL_INSERT_DT) VALUES(?,?,?,?,?,?)");
        try {
            conn = _connPool.getConnection();
            conn.setAutoCommit(true);
            stmt = conn.prepareStatement(sql.toString());
            stmt.setString(1, tid);
            stmt.setString(2, ownerHost);
            stmt.setString(3, ownerPort);
            stmt.setString(4, ownerInstance);
            stmt.setString(5, sweeperLock ? "Y" : "N");
            long start = System.currentTimeMillis();
            //Don't wait more than lockBreakTime before computing that
            //someone else holds the lock.
            while (true) {
                if(System.currentTimeMillis() - start >= lockBreakTime)
                    break;
                try {
                    // The timestamp is refreshed on each attempt, so CTRL_INSERT_DT records when
                    // the lock was actually taken.
                    stmt.setTimestamp(6, new Timestamp(System.currentTimeMillis()));
                    stmt.execute();
                    TXRmtJobMgr.debugLog("locked job", tid, 7);
                    StringBuffer msg = new StringBuffer("TXDBJobStore.lock: created lock on ");
                    msg.append(tid).append(" for ").append(ownerHost).append(':').append(ownerPort);
                    JournalLogger.log(DEBUG_MSG_CODE, 63, 8, msg.toString());
                    unlockedcount = stmt.getUpdateCount();
                    //Lock succeeded if we were able to insert
                    return unlockedcount > 0;
                } catch (SQLException sqle2) {
                    //The lock is held elsewhere; wait before retrying the insert.
                    try {
                        Thread.sleep(lockTimeout);
                    } catch (InterruptedException intexc) { /*ignore*/ }
                }
            }
        } catch (SQLException sqle) {
            throw new TXJobException(sqle);
        } finally {
            // The connection and statement are only closed on success. After a timeout they stay
            // open, and the lock-breaking code below reuses them.
            if (unlockedcount > 0) {
                try {
                    if (stmt != null)
                        stmt.close();
                    if (conn != null)
                        _connPool.releaseConnection(conn);
                } catch (SQLException e) { }
            }
        }
        // If we've waited too long and the lock is still there, break the lock.
        // Re-use the same connection initialized above.
        try {
            // Breaking the lock deletes any row for the TID, including one held by a live server.
            // The WARN_BROKE_LOCK journal entry records it.
            unlock(tid, conn);
            TXRmtJobMgr.debugLog("took lock for job", tid, 7);
            stmt.setTimestamp(6, new Timestamp(System.currentTimeMillis()));
            stmt.execute();
            JournalLogger.log(WARN_BROKE_LOCK, 63, 4, getOwner(), tid);
            return stmt.getUpdateCount() > 0;
        } catch (SQLException sqle) {
            // If another server inserted between the delete and the insert, the whole wait starts
            // again. The resources above are closed by the finally block after this recursive call
            // returns.
            return lock(tid, sweeperLock);
        } finally {
            try {
                if (stmt != null)
                    stmt.close();
                if (conn != null)
                    _connPool.releaseConnection(conn);
            } catch (SQLException e) { }
        }
    }

    /**
     * Release the lock held by this host on the transaction with 
     * the specified TID.
     * 
     * @param tid the transaction ID to unlock
     */
    private boolean unlock(String tid) throws SQLException {
        return unlock(tid, null);
    }

    /**
     * Release the lock held by this host on the transaction with 
     * the specified TID
     * 
     * @param tid the transaction ID to unlock
     * @param outerConn a db connection to use, can be null.
     */
    private boolean unlock(String tid, Connection outerConn) throws SQLException {
        Connection conn = outerConn;
        PreparedStatement stmt = null;
        try {
            TXRmtJobMgr.debugLog("unlocking job", tid, 7);
            checkState();
            if (conn == null) {
                conn = _connPool.getConnection();
                conn.setAutoCommit(true);
            }
            stmt = conn.prepareStatement("DELETE FROM IS_GD_LOCKS WHERE TRANSACTION_ID=?");
            stmt.setString(1, tid);
            JournalLogger.log(DEBUG_MSG_CODE, 63, 
            		8, "TXDBJobStore.unlock: deleting lock on "+tid);
            return stmt.execute();
        } finally {
            if (stmt != null)
                stmt.close();
            if (outerConn == null && conn != null)
                _connPool.releaseConnection(conn);
        }
    }

    /**
     * Indicates whether data for the specified job exists
     * 
     * @param tid the TID to check
     * @param outerConn a db connection to use (optional)
     * 
     * @return returns true if data exists for the specified job
     */
    private boolean jobExistsInDB(String tid, Connection outerConn) throws SQLException {
        checkState();
        Connection conn = outerConn;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            if (conn == null) {
                conn = _connPool.getConnection();
                conn.setAutoCommit(true);
            }
            StringBuffer sql = new StringBuffer("SELECT COUNT(*) FROM ");
            sql.append(_tableName).append(" WHERE TRANSACTION_ID=?");
            stmt = conn.prepareStatement(sql.toString());
            stmt.setString(1, tid);
            rs = stmt.executeQuery();
            if (rs.next()) {
                int count = rs.getInt(1);
                if (count > 0)
                    return true;
            }
            return false;
        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
                // A connection is released only when this method opened it. A caller's connection
                // stays with the caller.
                if (outerConn == null && conn != null)
                    _connPool.releaseConnection(conn);
            } catch (SQLException e) { /* ignore */ }
        }
    } 

    /**
     * Returns a string of the format host:port which is the
     * current owner (server of records) for the job with the specified
     * TID
     * 
     * @param tid the TID to check
     * @return returns a string representing the current 
     *  owner of the specified job, or null if the job is not owned
     */
    private String getJobOwner(String tid, Connection conn) throws SQLException {
        Connection c = conn;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String owner = null;
        try {
            if (c == null) {
                checkState();
                c = _connPool.getConnection();
                c.setAutoCommit(true);
            }
            stmt = c.prepareStatement("SELECT LOCK_OWNER_HOST, LOCK_OWNER_PORT FROM IS_GD_LOCKS WHERE TRANSACTION_ID=?");
            stmt.setString(1, tid);
            rs = stmt.executeQuery();
            if (rs.next()) {
                String host = rs.getString(1);
                String port = rs.getString(2);
                // An empty host or port counts as no owner, so a malformed lock row reads as
                // unowned.
                if (host != null && host.length() > 0 &&
                        port != null && port.length() > 0) {
                    StringBuffer sb = new StringBuffer(host);
                    sb.append(':').append(port);
                    owner = sb.toString();
                }
            }
            return owner;
        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
                if (conn == null && c != null)
                    _connPool.releaseConnection(c);
            } catch (SQLException e) { /* ignore */ }
        }
    }

    /**
     * Indicates whether this host holds a lock on the job
     * with the specified TID
     * 
     * @param tid the TID to check
     * @return returns true if this host holds the lock on the job
     */
    private boolean haveLock(String tid, Connection outerConn) throws SQLException {
        Connection c = outerConn;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        int count = 0;
        try {
            if (c == null) {
                checkState();
                c = _connPool.getConnection();
                c.setAutoCommit(true);
            }
            StringBuffer sql = new StringBuffer();
            sql.append("SELECT COUNT(*) FROM IS_GD_LOCKS ");
            // Only host and port are matched, not the instance, so a lock left by an earlier run
            // of this server still counts as held.
            sql.append("WHERE TRANSACTION_ID=? AND LOCK_OWNER_HOST=? AND LOCK_OWNER_PORT=?");
            stmt = c.prepareStatement(sql.toString());
            stmt.setString(1, tid);
            stmt.setString(2, getOwnerHost());
            stmt.setString(3, getOwnerPort());
            rs = stmt.executeQuery();
            if (rs.next())
                count = rs.getInt(1);
            return count > 0;
        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
                if (outerConn == null && c != null)
                    _connPool.releaseConnection(c);
            } catch (SQLException e) { /* ignore */ }
        }
    }

    /**
     * Debug method to print the current content of the store.  All
     * content is assumed to be in memory only.
     * 
     * @param msg a message to include at the head of the dump
     */
    private void dumpStore(String msg) {
        System.out.print("DUMPING STORE (");
        System.out.print(msg);
        for (Enumeration keys = jobKeys(); keys.hasMoreElements();)
            System.out.println("*********Key=" + keys.nextElement());
    }
    
    /**
     * Encode an IData object as a byte stream
     * @param data the IData to encode
     */
    private InputStream iDataToStream(IData data) throws IOException {
        if (data == null)
            return null;
        IDataBinCoder coder = new IDataBinCoder();
        // 4096 is only the initial buffer size. The stream grows as needed.
        ByteArrayOutputStream os = new ByteArrayOutputStream(4096);  //Set buffer to 4k
        coder.encode(os, data);
        byte bytes[] = os.toByteArray();
        InputStream is = new ByteArrayInputStream(bytes);
        return is;
    }
    
    /**
     * Copy a TContext object into an IData, then encode the 
     * IData as a byte stream
     * 
     * @param tctx the TContext object to encode
     * @return returns a stream with the encoded TContext
     * object
     */
    private InputStream contextToStream(Codable tctx) throws IOException {
        // Only the keys reported by getValueKeys are stored. streamToContext rebuilds a TContext
        // from exactly these pairs.
        IData data = IDataFactory.create();
        IDataCursor cur = data.getCursor();
        String keys[] = tctx.getValueKeys();
        for(int i=0; i<keys.length; i++)
            cur.insertAfter(keys[i], tctx.getValue(keys[i]));
        cur.destroy();
        return iDataToStream(data);
    }
    
    /**
     * Convert a byte stream to a TContext object.
     * 
     * @param is the encoded TContext as a stream
     * 
     * @return returns the TContext object
     */
    private TContext streamToContext(InputStream is) throws IOException {
        // A null REMOTE_CTX column gives a null context instead of failing.
        if (is == null)
            return null;
        IDataBinCoder coder = new IDataBinCoder();
        IData data = coder.decode(is);
        IDataCursor cur = data.getCursor();
        TContext ctx = new TContext();
        while (cur.next())
            ctx.setValue(cur.getKey(), cur.getValue());
        cur.destroy();
        return ctx;
    }
    
    /**
     * Create a TXJob object from the current row of
     * the result set
     * @param rs the ResultSet to get job content from.
     * @throws SQLException
     * @throws IOException
     */
    private TXJob createJobFromRow(ResultSet rs) throws SQLException, IOException {
        IDataBinCoder coder = new IDataBinCoder();
        TXJob result;
        TXJob job = null;
        Object props[][] = null;
        Values vals = null;
        // Create the appropriate type TXJob object from the data.
        String tid = rs.getString(1);
        String remote = rs.getString(2);
        Long ttl = new Long(rs.getLong(3));
        //Figure out whether it is a real TXRmtJob
        if ("Y".equals(remote)) {
            result = new TXRmtJob();
            props = new Object[][] {
                {"tid", tid},
                {"ttl", ttl},
                {"status",rs.getString(4)},
                {"server", rs.getString(5)},
                {"port",Integer.toString(rs.getInt(6))},
                {"owner", rs.getString(7)}
            };
            vals = new Values(props);
            // Set dates
            Timestamp ts = rs.getTimestamp(8);
            if (ts != null)
                vals.put("timeCreated", new Long(ts.getTime()));
            ts = rs.getTimestamp(9);
            if (ts != null)
                vals.put("timeUpdated", new Long(ts.getTime()));
            //Get remote values
            vals.put("rmtTid",rs.getString(10));
            vals.put("followTid", rs.getString(11));
            vals.put("retryLimit", new Integer(rs.getInt(12)));
            vals.put("retries", new Integer(rs.getInt(13)));
            vals.put("ifc",rs.getString(14));
            vals.put("svc", rs.getString(15));
            // REMOTE_ONE_WAY "Y" maps to "true". Any other value, including NULL, maps to "false".
            vals.put("oneWay", "Y".equals(rs.getString(16)) ? "true" : "false");
            vals.put("context", streamToContext(rs.getBinaryStream(17)));
        } else {
            result = new TXJob();
            props = new Object[][] {
                {"tid", tid},
                {"ttl", ttl},
                {"status",rs.getString(4)},
                {"server", rs.getString(5)},
                {"port",Integer.toString(rs.getInt(6))},
                {"owner", rs.getString(7)}
            };
            vals = new Values(props);
            // Set dates
            Timestamp ts = rs.getTimestamp(8);
            if (ts != null)
                vals.put("timeCreated", new Long(ts.getTime()));
            ts = rs.getTimestamp(9);
            if (ts != null)
                vals.put("timeUpdated", new Long(ts.getTime()));
        }
        //Set values on the new object.
        result.setValues(vals);
        return result;
    }
    
    /**
     * Get a job from the data store and put it in the 
     * memory job store.
     * 
     * @param tid the transaction ID to retrieve
     * @return returns the TXJob object
     */
    private TXJob getTXJob(String tid) throws SQLException, IOException {
        checkState();
        TXJob job = null;
        StringBuffer sql = new StringBuffer();
        sql.append("SELECT TRANSACTION_ID, REMOTE_JOB, TRANSACTION_TTL, TRANSACTION_STATUS, ");
        sql.append("DESTINATION_SERVER, DESTINATION_PORT, TRANSACTION_OWNER, CTRL_INSERT_DT, ");
        sql.append("CTRL_UPDATE_DT, REMOTE_TRAN_ID, REMOTE_FOLLOW_ID, REMOTE_RETRY_LIMIT, ");
        sql.append("REMOTE_RETRIES, REMOTE_INTERFACE, REMOTE_SERVICE, REMOTE_ONE_WAY, ");
        sql.append("REMOTE_CTX FROM ");
        sql.append(_tableName);
        sql.append(" WHERE TRANSACTION_ID=?");
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        try {
            conn = _connPool.getConnection();
            conn.setAutoCommit(true);
            stmt = conn.prepareStatement(sql.toString());
            stmt.clearParameters();
            stmt.setString(1, tid);
            rs = stmt.executeQuery();
            if (rs.next()) {
                job = createJobFromRow(rs);
                putJobIntoHashtable(job, false);
            }
            //Return the instance held in the collection
            return _jobs.get(tid);
        } finally {
            try {
                if (rs != null)
                    rs.close();
                if (stmt != null)
                    stmt.close();
                if (conn != null)
                    _connPool.releaseConnection(conn);
            } catch (SQLException sqle2) { }
        }
    }
    /**
     * Keeps a single object per TID so that monitors and waiters stay valid. A newer row is copied
     * into the existing object, under that object's lock, instead of replacing it. Status rules:
     * DONE never reverts, and PENDING goes back to NEW only when bReverseupdateallowed is true. A
     * rejected change is dropped silently.
     */
    private TXJob putJobIntoHashtable(TXJob job, boolean bReverseupdateallowed)
    {
        boolean newJob = false;
        TXJob storedJob = _jobs.get(job.getTid());
        if (storedJob != null) {
            synchronized(storedJob) {
                // dont allow reverse in status
                // ( PENDING>>NEW ) unless allowed, ( DONE >> NEW ) and ( DONE>>PENDING ) never
                if (!bReverseupdateallowed)
                {
                 if ( (storedJob.getStatus().equalsIgnoreCase("PENDING")) && (job.getStatus().equalsIgnoreCase("NEW")) ) {
            	    return storedJob;
                  }
                }  
                if ( (storedJob.getStatus().equalsIgnoreCase("DONE")) && (job.getStatus().equalsIgnoreCase("NEW")) ) {
                    return storedJob;
                }
                else if ( (storedJob.getStatus().equalsIgnoreCase("DONE")) && (job.getStatus().equalsIgnoreCase("PENDING")) ) {
                   return storedJob;
                }
                
                storedJob.setValues(job.getValues());
                if (storedJob instanceof TXRmtJob)
                    ((TXRmtJob)storedJob).setObjectToSync(((TXRmtJob)job).getObjectToSync());

                TXRmtJobMgr.debugLog("existing job " + storedJob.hashCode(), job.getTid(), 7);
                return storedJob;
            }
        }  else {
            newJob = true;
            _jobs.put(job.getTid(), job);
            storedJob = job;
        }
        TXRmtJobMgr.debugLog("new job " + storedJob.hashCode(), job.getTid(), 7);
        return storedJob;
    }
    
    /**
     * Every database path calls this first, so that a missing pool fails with a localized
     * IllegalStateException instead of a NullPointerException.
     */
    private void checkState() {
        if (_connPool == null) {
            if (_msgBundle == null)
                _msgBundle = new B2BCoreMsgBundle();
            final String ERR_NOPOOL = "63.73";
            String msg = JournalLogger.getString(
            		_msgBundle, ERR_NOPOOL, (Object[])null);
            throw new IllegalStateException(msg);
        }
    }
}
