/*
 * Drives the XA branches of one transaction through end, prepare, commit and rollback, keeping
 * each branch's XAResource, Xid, prepare vote, commit flag and last error in a ResourceHolder
 * inside the shared resources set. The phase methods report progress through status, using
 * javax.transaction.Status codes. commitResources also uses internalStatus to tell a failure
 * before any commit apart from one after some branches already committed. Each XA call runs with
 * the instance lock flag released and retaken afterwards, and most failures are stored on the
 * holder rather than thrown. Global outcomes go to the XARecoveryStore, and the error queries read
 * the stored holder errors once a phase is over.
 */
package com.wm.app.b2b.server.jca.transactions;

import com.wm.app.b2b.server.jca.transactions.recovery.XARecoveryException;
import com.wm.app.b2b.server.jca.transactions.recovery.store.XARecoveryStore;
import com.wm.app.b2b.server.jms.JMSResourceResolver;
import com.wm.app.log.JournalLogProducer;

import java.util.HashSet;
import java.util.Iterator;
import java.util.ResourceBundle;
import java.util.Set;

import javax.transaction.HeuristicMixedException;
import javax.transaction.Status;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

class TranBase {
    /**
     * Loaded when the class initializes; ResourceBundle.getBundle throws MissingResourceException
     * if the bundle cannot be found, which makes class initialization fail.
     */
    static ResourceBundle bundle =  ResourceBundle.getBundle("com.wm.app.b2b.server.jca.transactions.resources.TranBundle");
    static final String logbundle = "com.wm.app.b2b.server.jca.transactions.resources.TranLogBundle";
    static final String   PROD_ID              = "SCC";
    /**
     * Holds the same bundle name as logbundle; the methods shown pass logbundle to the logger.
     */
    static final String   LOGBUNDLE            = "com.wm.app.b2b.server.jca.transactions.resources.TranLogBundle";
	
	/**
	 * Values for internalStatus: commitResources sets MIXED after any successful commit, and
	 * ROLLBACK only when a branch fails while the value is still OK.
	 */
	static final int HEURISTIC_OK = 0;
	static final int HEURISTIC_MIXED   = 1;
	static final int HEURISTIC_ROLLBACK = 2;
	
	/**
	 * Raw set of ResourceHolder; HashSet does not define iteration order, so the order in which
	 * branches are ended, prepared and committed is unspecified, except that commitResources
	 * handles the local resource first.
	 */
	Set 		resources = new HashSet();

	int			status = Status.STATUS_ACTIVE;
	int			internalStatus = HEURISTIC_OK;
	WmXid		xid = null;
	boolean		debuglogging = false;
	boolean		errorlogging = false;
	boolean		infologging = false;
	boolean		criticallogging = false;
	//Flag denotes whether to Issue XA state transition(for XA transaction).
	protected boolean isLoggingRequired = true;
	//Flag to disable XA state transition logging.
	protected boolean disableLogging = false;

    /**
     * Guarded by this object's monitor through lock and unlock.
     */
    private boolean locked = false;
	JournalLogProducer logger = null;
	protected	XARecoveryStore recoveryStore;
	protected static final boolean _debug=false;

	/**
	 * Each instance gets a fresh WmXid. A failure to obtain the recovery store is caught, so
	 * construction still completes with recoveryStore left null.
	 */
	TranBase(JournalLogProducer logger) {
		xid = new WmXid();
		this.logger = logger;
		try {
			recoveryStore = XARecoveryStore.getInstance();	
		}	catch(XARecoveryException xae){
			if(criticallogging) {
				logger.logEntry(logbundle, PROD_ID,
				121, 114, 
				0, "", new Object[] { xae } );	
			}
		}	
		// Called after the store lookup, so the logging flags are still false while that lookup's
		// failure is handled.
		initLogging();
	}
	
	/**
	 * Clears the enlisted branches for reuse; status, internalStatus and xid are not reset here.
	 */
	void init() {
		resources.clear();
		initLogging();
	}

	/**
	 * With a logger present, only error and critical logging are switched on; debug and info stay
	 * false. Without a logger every flag keeps its current value.
	 */
	void initLogging() {
		if (logger != null) {
			debuglogging = false;
			errorlogging = true;
			infologging = false;
			criticallogging = true;
		}
	}

	/**
	 * Ends each branch that was enlisted and not yet delisted with TMSUCCESS. A failure marks the
	 * whole transaction for rollback and keeps the error on the holder with reason 3. The finally
	 * block sets delisted on success and failure alike, so a later call skips that branch.
	 */
	void endResources() {
		Iterator iter = resources.iterator();
		for (; iter.hasNext(); ) {
			ResourceHolder holder = (ResourceHolder)iter.next();
			if ((holder.enlisted == true) &&
				(holder.delisted == false)) {
				try {
					// The flag is released only for the XA call and retaken on both the success
					// path and each catch path.
					unlock();
					if (debuglogging) {
						logger.logEntry(logbundle, PROD_ID,
								121, 18, 
								8, "",
								new Object[] { new String(xid.getGlobalTransactionId()), holder.xid } );
					}
					holder.resource.end(holder.xid, XAResource.TMSUCCESS);
					if (debuglogging) {
						logger.logEntry(logbundle, PROD_ID,
								121, 19, 
								8, "",
								new Object[] { new String(xid.getGlobalTransactionId()), holder.xid } );
					}
					lock();
				}
				catch (XAException xax) {
					if (errorlogging) {
						logger.logEntry(logbundle, PROD_ID,
								121, 20, 
								1, "",
								new Object[] { xax, new String(xid.getGlobalTransactionId()), holder.xid } );
					}
					lock();
					holder.error = xax;
					status = Status.STATUS_MARKED_ROLLBACK;
					holder.reason = 3;
				} catch (Throwable thr) {
					if (criticallogging) {
						logger.logEntry(logbundle, PROD_ID,
								121, 20, 
								0, "",
								new Object[] { thr, new String(xid.getGlobalTransactionId()), holder.xid } );
					}
					lock();
					holder.error = thr;
					status = Status.STATUS_MARKED_ROLLBACK;
					holder.reason = 3;
				} finally {
					holder.delisted = true;
				}
			}
		}
	}

	/**
	 * STATUS_PREPARING becomes STATUS_PREPARED only if every branch votes XA_OK or XA_RDONLY. Any
	 * other vote or exception sets STATUS_MARKED_ROLLBACK, and the next loop pass returns, so later
	 * branches are left unprepared.
	 */
	void prepareResources() {
		status = Status.STATUS_PREPARING;

		logger.logEntry(logbundle, PROD_ID,
				121, 54, 
				6, "",new Object[] { xid.getGlobalTransactionIdAsString() } );	
		
		Instrumentation.label("2");

		Iterator iter = resources.iterator();
		for (; iter.hasNext(); ) {
			// Example: branch A votes XA_OK and branch B throws XAException; status becomes
			// STATUS_MARKED_ROLLBACK, so on the next pass this check returns before a third branch
			// is prepared.
			if (status != Status.STATUS_PREPARING) {
				return;
			}
			ResourceHolder holder = (ResourceHolder)iter.next();
			try {
				unlock();
				if (debuglogging) {
					logger.logEntry(logbundle, PROD_ID,
							121, 11, 
							8, "",
							new Object[] { xid.getGlobalTransactionIdAsString(), holder.xrid});
				}
				boolean resourceStoreStatus = false;
				if(holder.resource.getClass() != WmLocalXAResource.class)
				{
					resourceStoreStatus = true;
				} else {
					resourceStoreStatus = true;
				}

				if(!resourceStoreStatus && XARecoveryStore.rollbackOnWriteFailure())
				{
					status = Status.STATUS_MARKED_ROLLBACK;
					return;
				}

				// The vote is kept on the holder because readOnly uses it to skip XA_RDONLY
				// branches in commit and rollback.
				holder.vote = holder.resource.prepare(holder.xid);

				if (infologging) {
					logger.logEntry(logbundle, PROD_ID,
							121, 12, 
							8, "", new Object[] { new String(xid.getGlobalTransactionId()), holder.xid, StatusMessage.getVoteString(holder.vote) });	
				}

				if (holder.vote != javax.transaction.xa.XAResource.XA_OK && holder.vote != javax.transaction.xa.XAResource.XA_RDONLY ) {

					if (errorlogging) {
						logger.logEntry(logbundle, PROD_ID,
								121, 13, 
								1, "", new Object[] { "", new String(xid.getGlobalTransactionId()), holder.xid, StatusMessage.getVoteString(holder.vote) });	
					}
					
					lock();
					status = Status.STATUS_MARKED_ROLLBACK;
					
					// After this continue, the check at the loop head, or the one after the loop
					// if this was the last branch, returns with STATUS_MARKED_ROLLBACK.
					continue;
				}
				Instrumentation.label("3");
				lock();
			}
			catch (XAException xax) {
				if (errorlogging) {
					logger.logEntry(logbundle, PROD_ID,
							121, 13, 
							1, "", new Object[] { xax, new String(xid.getGlobalTransactionId()), holder.xid, StatusMessage.getVoteString(holder.vote) });	

				}

				lock();
				holder.error = xax;
				status = Status.STATUS_MARKED_ROLLBACK;
			} catch (Throwable thr) {
				if (criticallogging) {
					logger.logEntry(logbundle, PROD_ID,
							121, 13, 
							0, "", new Object[] { thr, new String(xid.getGlobalTransactionId()), holder.xid, StatusMessage.getVoteString(holder.vote) });	
				}
				lock();
				holder.error = thr;
				status = Status.STATUS_MARKED_ROLLBACK;
			}
		}
		// Reaching the end with STATUS_PREPARING means every branch voted XA_OK or XA_RDONLY; an
		// empty set also ends as STATUS_PREPARED.
		if (status != Status.STATUS_PREPARING) {
			return;
		}
		status = Status.STATUS_PREPARED;
		Instrumentation.label("4");
	}

	/**
	 * Commits the WmLocalXAResource branch first, then every other branch that did not vote
	 * read-only, writing global status 1 to the recovery store once, after the first commit that
	 * succeeds. Finding a second local resource sets STATUS_MARKED_ROLLBACK and throws
	 * IllegalStateException before anything is committed.
	 */
	void commitResources()
	throws HeuristicMixedException {

		status = Status.STATUS_COMMITTING;
		ResourceHolder ltHolder = null;
		boolean globalStateLogged = false;

		Instrumentation.label("5");
		Iterator iter2 = resources.iterator();
		for (; iter2.hasNext(); ) {
			ResourceHolder h2 = (ResourceHolder)iter2.next();
			// An exact class comparison, so a subclass of WmLocalXAResource is handled as an
			// ordinary branch.
			if (h2.resource.getClass() == WmLocalXAResource.class) {
				if (ltHolder != null) {
					status= Status.STATUS_MARKED_ROLLBACK;
					if (errorlogging) {
						logger.logEntry(logbundle, PROD_ID,
								121, 34, 1, "",
								new Object[] { new String(xid.getGlobalTransactionId()), h2.xid } );
					}
					String statusMsg = StatusMessage.getString( 15 );
					throw new IllegalStateException(statusMsg);

				}
				ltHolder = h2;
			}
		}
		// The local branch is committed with the transaction's own xid rather than ltHolder.xid.
		// ranCommit is set before the call, so rollbackResources skips this branch even when its
		// commit fails.
		if ((status == Status.STATUS_COMMITTING) &&
			(ltHolder != null) &&
			(ltHolder.readOnly() == false)) {
			try {
				ltHolder.ranCommit = true;
				unlock();
				if (debuglogging) {
					logger.logEntry(logbundle, PROD_ID,
							121, 8, 8, "",
							new Object[] { xid.getGlobalTransactionIdAsString(), ltHolder.xid, ltHolder.xrid} );	
				}
				ltHolder.resource.commit(xid, false);
				if(!globalStateLogged) {
					storeStatusInStore(xid.getGlobalTransactionIdAsString(), 1);
					globalStateLogged = true;
				}
				if (infologging) {
					logger.logEntry(logbundle, PROD_ID,
							121, 9, 
							8, "",
							new Object[] { xid.getGlobalTransactionIdAsString(), ltHolder.xid, ltHolder.xrid} );	
				}
				lock();
				// Once any branch has committed, a later failure can no longer be a clean rollback
				// and is reported as heuristic mixed.
				internalStatus = HEURISTIC_MIXED;
				Instrumentation.label("6");
			}
			catch (XAException xax) {
				if (errorlogging) {
					logger.logEntry(logbundle, PROD_ID,
							121, 10, 
							1, "",new Object[] { xax, xid.getGlobalTransactionIdAsString(), ltHolder.xrid} );	
				}
				lock();
				status = Status.STATUS_MARKED_ROLLBACK;
				ltHolder.error = xax;
			} catch (Throwable thr) {
				if (criticallogging) {
					logger.logEntry(logbundle, PROD_ID,
							121, 10, 
							0, "",new Object[] { thr, xid.getGlobalTransactionIdAsString(), ltHolder.xrid} );	
				}
				lock();
				ltHolder.error = thr;
				status = Status.STATUS_MARKED_ROLLBACK;
			}
		}
		// Snapshot the current resources and commit every non-local, non read-only branch
		ResourceHolder[] holders = new ResourceHolder[resources.size()];
		holders = (ResourceHolder[])resources.toArray(holders);
		for (int ind = 0; ind < holders.length; ind++) {
			// Before any commit, the first failure stops the loop on the next pass; after one,
			// every remaining branch is still tried. Example: A commits (MIXED), B fails
			// (STATUS_MARKED_ROLLBACK), C is still committed, then WmTxHeuristicMixedException is
			// thrown. If the local branch failed, internalStatus stays OK and this returns at
			// once.
			if ((status != Status.STATUS_COMMITTING) && 
			(internalStatus != HEURISTIC_MIXED)) {
				return;
			}
			ResourceHolder holder = holders[ind];
			if ((holder.resource.getClass() != WmLocalXAResource.class) && 
					(holder.readOnly() == false)) {
				try {
					unlock();
					if (debuglogging) {
						logger.logEntry(logbundle, PROD_ID,
								121, 8, 
								8, "", new Object[] { xid.getGlobalTransactionIdAsString(), holder.xid, holder.xrid} );	
					}
					
					holder.resource.commit(holder.xid, false);

					if(!globalStateLogged) {
						storeStatusInStore(xid.getGlobalTransactionIdAsString(), 1);
						globalStateLogged = true;
					}
					holder.ranCommit = true;
					if (infologging) {
						logger.logEntry(logbundle, PROD_ID,
								121, 9, 
								8, "", new Object[] { xid.getGlobalTransactionIdAsString(), holder.xid, holder.xrid} );	
					}
					lock();
					internalStatus = HEURISTIC_MIXED;
					Instrumentation.label("6");
				}
				catch (XAException xax) {
					if (errorlogging) {
						logger.logEntry(logbundle, PROD_ID,
								121, 10, 
								1, "", new Object[] { xax, xid.getGlobalTransactionIdAsString(), holder.xrid} );	
					}
					lock();
					status = Status.STATUS_MARKED_ROLLBACK;
					// Only a failure before any commit records HEURISTIC_ROLLBACK; an existing
					// MIXED is never downgraded.
					if (internalStatus == HEURISTIC_OK) {
						internalStatus = HEURISTIC_ROLLBACK;
					}
					holder.error = xax;
				}
				catch (Throwable thr) {
					if (criticallogging) {
						logger.logEntry(logbundle, PROD_ID,
								121, 10, 
								0, "", new Object[] { thr, xid.getGlobalTransactionIdAsString(), holder.xrid} );	
					}
					lock();
					status = Status.STATUS_MARKED_ROLLBACK;
					if (internalStatus == HEURISTIC_OK) {
						internalStatus = HEURISTIC_ROLLBACK;
					}
					holder.error = thr;
				}
			}
		}
		// If nothing committed, the method returns quietly with STATUS_MARKED_ROLLBACK and the caller
		// is expected to roll back. If some branches committed and later ones failed, it throws
		// heuristic mixed.
		if ((status != Status.STATUS_COMMITTING) && 
				(internalStatus == HEURISTIC_ROLLBACK)) {
			return;
		}
		if ((status != Status.STATUS_COMMITTING) && 
				(internalStatus == HEURISTIC_MIXED)) {
			WmTxHeuristicMixedException hme = new WmTxHeuristicMixedException();
			// Set before throwing, so a caller that reads status after catching sees
			// STATUS_COMMITTED.
			status = Status.STATUS_COMMITTED;
			throw hme;
		}
		// Also reached when nothing needed committing, such as all branches voting XA_RDONLY or an
		// empty set; in that case nothing is written to the recovery store.
		status = Status.STATUS_COMMITTED;
		Instrumentation.label("7");
	}

	/**
	 * For more than one branch, global status 4 is written before the loop and 5 after it. A
	 * single-branch or empty transaction writes nothing to the store.
	 */
	void rollbackResources() {

		status = Status.STATUS_ROLLING_BACK;
		logger.logEntry(logbundle, PROD_ID,
				121, 53, 
				6 , "", new Object[] { xid.getGlobalTransactionIdAsString() });
		Instrumentation.label("9");

		if(resources.size() > 1) storeStatusInStore(xid.getGlobalTransactionIdAsString(), 4);

		ResourceHolder[] holders = new ResourceHolder[resources.size()];
		holders = (ResourceHolder[])resources.toArray(holders);
		for (int ind = 0; ind < holders.length; ind++) {
			ResourceHolder holder = holders[ind];
			// Branches that voted read-only or have already committed are skipped. Rollback errors
			// are kept on the holder and never stop the loop, and status always ends as
			// STATUS_ROLLEDBACK.
			if ((holder.readOnly() == false) && (holder.ranCommit == false)) {
				try {
					unlock();
					logger.logEntry(logbundle, PROD_ID,
							121, 15, 
							8, "",new Object[] { xid.getGlobalTransactionIdAsString(), holder.xrid} );	

					holder.resource.rollback(holder.xid);

					if (infologging) {
						logger.logEntry(logbundle, PROD_ID,
								121, 16, 
								8, "",new Object[] { xid.getGlobalTransactionIdAsString(), holder.xrid} );	
					}
					lock();
					Instrumentation.label("11");
				}
				catch (XAException xax) {
					if (errorlogging) {
						logger.logEntry(logbundle, PROD_ID,
								121, 17, 
								1, "",new Object[] { xax, xid.getGlobalTransactionIdAsString(), holder.xrid} );	
					}
					lock();
					holder.error = xax;
				}
				catch (Throwable thr) {
					if (criticallogging) {
						logger.logEntry(logbundle, PROD_ID,
								121, 17, 
								0, "",new Object[] { thr, xid.getGlobalTransactionIdAsString(), holder.xrid} );	
					}
					lock();
					holder.error = thr;
				}
			}
		}
		status = Status.STATUS_ROLLEDBACK;
		Instrumentation.label("12");

		if(resources.size() > 1) storeStatusInStore(xid.getGlobalTransactionIdAsString(), 5);	
	}

	/**
	 * Writes the status with state "ACTIVE" only when isLoggingRequired is set, and returns true
	 * without writing otherwise. A store failure is logged, with a second message when
	 * rollbackOnWriteFailure is set, and gives false. The calls in this class ignore the result.
	 */
	protected boolean storeStatusInStore(String xid, int status) {
		boolean stored = false;
		try 
		{
			if(isLoggingRequired) {
				recoveryStore.storeGlobalTXStatus(xid, status, "ACTIVE");
				stored=true;
			} else {
				return true;
			}
		} catch(Exception e){
			logger.logEntry(logbundle, PROD_ID,
					121, 52, 
							 0, "", new Object[] { xid, e.toString() });  

			if(XARecoveryStore.rollbackOnWriteFailure()) {
				logger.logEntry(logbundle, PROD_ID,
						121, 110, 
								 0, "", new Object[] { xid, e.toString() });  	
			}
		}
		return stored;

	}

	/**
	 * Non-static inner class, so each holder keeps a reference to its enclosing transaction.
	 */
	class ResourceHolder {
		XAResource 	resource = null;
		Xid		 	xid = null;
		/**
		 * Stays -1 until prepare stores a vote, so readOnly is false for branches that were never
		 * prepared.
		 */
		int			vote = -1;
		boolean		enlisted = false;
		boolean		delisted = false;
		int			reason = -1;
		boolean		ranCommit = false;
		Throwable	error = null;
		/**
		 * Resource id; its connection alias decides whether XA logging is required.
		 */
		  String xrid;
		boolean readOnly() {
			return (vote == javax.transaction.xa.XAResource.XA_RDONLY);
		}

	}

	/**
	 * Waits on this monitor while the flag is held, then takes it. InterruptedException is
	 * swallowed and the wait loop repeats, so an interrupt does not end the wait.
	 */
	synchronized void lock() {
		if (locked) {
			while (locked) try {
				wait();
			} catch (InterruptedException ex) { }
		}
		locked = true;
	}

	/**
	 * Clears the flag and wakes one waiting thread; returns whether the flag was held, which the
	 * callers shown ignore.
	 */
	synchronized boolean unlock() {
		boolean ret = locked;
		locked = false;
		notify();
		return ret;
	}

	/**
	 * Matches the holder by reference identity, not equals, and returns the error of the first
	 * match, or null when no holder matches.
	 */
	Throwable getLastError(XAResource resource) {
		Iterator iter = resources.iterator();
		for (; iter.hasNext(); ) {
			ResourceHolder h = (ResourceHolder)iter.next();
			if (h.resource == resource) {
				return h.error;
			}
		}
		return null;
	}

	/**
	 * Returns the first non-null error in HashSet iteration order, so with several failed branches
	 * which error comes back is unspecified.
	 */
	Throwable getFirstError() {
		Iterator iter = resources.iterator();
		for (; iter.hasNext(); ) {
			ResourceHolder h = (ResourceHolder)iter.next();
			if (h.error != null) {
				return h.error;
			}
		}
		return null;
	}

	/**
	 * The loop never returns true early, so the result is true only when no holder ran commit and
	 * at least one holder has an error. Any committed holder gives false, whatever errors the
	 * others carry.
	 */
	boolean runTimeError() {
		boolean error = false;
		Iterator iter = resources.iterator();
		for (; iter.hasNext(); ) {
			ResourceHolder h = (ResourceHolder)iter.next();
			if (h.ranCommit) {
				return false;
			}
			else {
				if (h.error != null) {
					error = true;
				}
			}
		}
		return error;
	}

	/**
	 * Checks every holder, so a timeout on any branch counts, even if other branches failed
	 * differently.
	 */
	boolean timeoutError() {
		Iterator iter = resources.iterator();
		for (; iter.hasNext(); ) {
			ResourceHolder h = (ResourceHolder)iter.next();
			if ((h.error != null) && 
					(h.error instanceof TimeoutException)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Returns true if XA logging is required. It returns false, only if
	 * XA logging is disabled and all the resources add as part of the transaction,
	 * are from the same source endpoint.
	 * 
	 */
	protected boolean isXALoggingRequired(){
		boolean loggingRequired = true;
		
		if (disableLogging){
			Iterator resourcesIter = resources.iterator();
			boolean fromSameSource = true;
			String source = null;
			
			// Compares each holder's connection alias with the one before it and stops at the
			// first mismatch. Example: aliases a, a give false; a, b give true. An empty set
			// counts as one source, so with logging disabled it gives false.
			while ( resourcesIter.hasNext()){ 
				ResourceHolder holder = (ResourceHolder)resourcesIter.next();
				String xrid = holder.xrid;
				if (source == null){
					source = JMSResourceResolver.parseConnectionAlias(xrid);
				}else{
					String oldSource = source;
					source = JMSResourceResolver.parseConnectionAlias(xrid);
					if (!oldSource.equals(source)){
						fromSameSource = false;
						break;
					}
				}
			}
			
			if (fromSameSource){
				loggingRequired = false;
			}
			
		}else{
			loggingRequired = true;
		}
		
		return loggingRequired;
		
	}
	
	/**
	 * Disables XA state transition logging for this transaction.
	 *
	 */
	public void disableXALogging(){
		disableLogging = true;
	}
	
	
}
