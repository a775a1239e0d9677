/*
 * Stores and looks up cross-references in the ATC_XREF table over JDBC: each one links an
 * application's native ID to a shared canonical key, and the same rows carry a latch flag. Each
 * public operation checks its arguments, borrows a connection for the Xref alias from
 * JDBCConnectionManager, gets a statement by handle name from the manager's cache or prepares a
 * new one, runs it, and hands the connection back. On success the connection is released for
 * reuse. On failure it is removed from the pool instead, and the error is logged and rethrown as
 * XRefException or, for latch operations, LatchException. The latch methods share one select query
 * and decide from its first row whether to insert, update or delete.
 */
package com.wm.app.b2b.server.util.xref;

import com.wm.app.b2b.server.JDBCConnectionManager;
import com.wm.app.b2b.server.resources.XrefExceptionBundle;
import com.wm.util.JournalLogger;
import com.wm.util.text.UUID;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.util.Hashtable;
import java.util.ResourceBundle;

public class XrefJDBCImpl implements IXrefAccess
{
	private static final String XREF_TABLE_NAME = "ATC_XREF";
	/**
	 * Passed to every JDBCConnectionManager call; it keys both the connection pool and the
	 * statement cache used here.
	 */
	private static final String XREF_ALIAS = "Xref";
	/**
	 * Handle names key both handleCache and the manager's statement cache, so each name used by a
	 * method must have an entry in the static block below.
	 */
	private static final String FIND_CANONICAL_ID_HANDLE = "XrefFindCanonicalIDHandle";
	private static final String FIND_NATIVE_ID_HANDLE = "XrefFindNativeIDHandle";
	private static final String INSERT_XREF_HANDLE = "XrefInsertXrefHandle";
	private static final String DELETE_XREF_HANDLE = "XrefDeleteXrefHandle";
	private static final String FIND_LATCH_RECORD_HANDLE = "XrefFindLatchHandle";
	private static final String UPDATE_LATCH_RECORD_HANDLE = "XrefUpdateLatchHandle";

	/*  Sql statement definitions for the handles in the Handle Cache.
	 * Each statement is prepared and cached the first time its handle is used.
	  */
	private static final String QUERY_FIND_CANONICAL_ID = "select canonical_id from " + XREF_TABLE_NAME + " where app_id = ? and obj_name = ? and native_id = ? "; 
	private static final String QUERY_FIND_NATIVE_ID = "select native_id from " + XREF_TABLE_NAME + " where app_id = ? and obj_name = ? and canonical_id = ? ";
	/**
	 * Column order is app_id, obj_name, native_id, canonical_id, latch_closed; callers bind objId
	 * second and the latch as "Y" or "N".
	 */
	private static final String UPDATE_INSERT_XREF = "insert into " + XREF_TABLE_NAME + " (app_id, obj_name, native_id, canonical_id, latch_closed) values (?, ?, ?, ?, ?)";
	/**
	 * Same filter as QUERY_FIND_NATIVE_ID, but also returns latch_closed as column 2, which the
	 * latch methods read.
	 */
	private static final String QUERY_FIND_LATCH_RECORD = "select native_id, latch_closed from " + XREF_TABLE_NAME + " where app_id = ? and obj_name = ? and canonical_id = ? "; 
	private static final String UPDATE_DELETE_XREF_RECORD = "delete from " + XREF_TABLE_NAME + " where app_id = ? and obj_name = ? and canonical_id = ? ";
	private static final String UPDATE_UPDATE_LATCH_RECORD = "update " + XREF_TABLE_NAME + " set latch_closed = ? where app_id = ? and obj_name = ? and canonical_id = ? ";
	/**
	 * Not registered in handleCache: deleteRecords appends a "?" placeholder and prepares it
	 * directly, outside the statement cache.
	 */
	private static final String UPDATE_DELETE_XREF = "delete from ATC_XREF where obj_name = ";

	//
	// handle cache is used to hold the registered JDBC handles and sql text
	//
	private static Hashtable<String, String> handleCache = new Hashtable<>(6);
	   //
	   // registered sql statements
	   //
	   static{  	
		 // Six handle-to-SQL pairs, matching the initial capacity; getPreparedStatement reads this
		 // map only when no cached statement exists yet for the connection in hand.
		 handleCache.put(FIND_CANONICAL_ID_HANDLE, QUERY_FIND_CANONICAL_ID); 
	     handleCache.put(FIND_NATIVE_ID_HANDLE, QUERY_FIND_NATIVE_ID);
	     handleCache.put(INSERT_XREF_HANDLE, UPDATE_INSERT_XREF);
	     handleCache.put(DELETE_XREF_HANDLE, UPDATE_DELETE_XREF_RECORD);
	     handleCache.put(FIND_LATCH_RECORD_HANDLE, QUERY_FIND_LATCH_RECORD);
	     handleCache.put(UPDATE_LATCH_RECORD_HANDLE, UPDATE_UPDATE_LATCH_RECORD);
	   }

	private static ResourceBundle bundle;
	static{
		// Loaded once at class initialization; getFullMessage reads its ERR_MSG, ERR_CODE and
		// ERR_STATE labels. If the bundle cannot be found, getBundle throws
		// MissingResourceException and the class fails to initialize.
		bundle = ResourceBundle.getBundle("com.wm.app.b2b.server.resources.XrefExceptionBundle");
	}

	/********************************************************************************
	* Supporting methods
	********************************************************************************/
	private Connection getConnection() throws XRefException{
		Connection conn = null;
		try{
			// The connection returned here must later go back through releaseConnection or
			// removeConnection with the same alias.
			conn = JDBCConnectionManager.getConnection(this.XREF_ALIAS);
		}
		catch(SQLException sqle){
			JournalLogger.logError(9, 105, getFullMessage(sqle));
			throw new XRefException(XrefExceptionBundle.class,
				XrefExceptionBundle.SQL_ERR_MESSAGE,
				"",getFullErrorMessage(sqle));
		}
		catch(Exception ex){
			// A SQL failure above carries message, error code and state into the exception; any
			// other failure is reported only as NO_CONNECTION.
			JournalLogger.logError(10, 105);
			throw new XRefException(XrefExceptionBundle.class,
				XrefExceptionBundle.NO_CONNECTION,
				"");
		}
		return conn;
	}

	private void releaseConnection(java.sql.ResultSet rset, Connection conn) throws XRefException{
		try{
			if(null != rset){
				// The result set is closed before the connection returns to the pool; statements
				// are not closed here because they belong to the manager's statement cache.
				rset.close();
			}
			JDBCConnectionManager.releaseConnection(this.XREF_ALIAS, conn);
		}
		catch(SQLException sqle){
			JournalLogger.logError(11, 105, getFullMessage(sqle));
			// Unlike the other error paths, this wraps only the formatted message text, not a
			// bundle key.
			throw new XRefException(getFullMessage(sqle));
		}
	}

   private void removeConnection(java.sql.ResultSet rset, Connection conn) {
      try
      {
         // Used on failure paths: errors while closing the result set or removing the connection
         // are swallowed, so the caller's own exception is the one that propagates.
         if (null != rset) try { rset.close(); } catch (Exception e2) { /* ignored */ }
         // Removing rather than releasing keeps a connection that hit an error out of the pool; a
         // null conn, as when getConnection itself failed, is skipped.
         if (null != conn) JDBCConnectionManager.removeConnection(this.XREF_ALIAS, conn);
      }
      catch (SQLException e3)
      {
         //ignore
      }
   }

   private PreparedStatement getPreparedStatement(String handle, Connection conn) throws XRefException{
	PreparedStatement pstmt = null;
	try{
			// Statements are cached per alias, handle and connection. The first call on each
			// pooled connection prepares the SQL from handleCache and registers it, and later
			// calls on that connection reuse it, so callers leave the returned statement open.
			pstmt = (PreparedStatement)JDBCConnectionManager.getCacheStatement(this.XREF_ALIAS, handle, conn);
			if(null == pstmt){
				pstmt = conn.prepareStatement(handleCache.get(handle));
				JDBCConnectionManager.addCacheStatement(this.XREF_ALIAS, handle, conn, pstmt);
			}
	}
	catch(SQLException sqle){
		JournalLogger.logError(12, 105, getFullMessage(sqle));
		throw new XRefException(XrefExceptionBundle.class,
				XrefExceptionBundle.SQL_ERR_MESSAGE,
				"",getFullErrorMessage(sqle));
	}
	return pstmt;
}


	/********************************************************************************
	* Interface implementations
	********************************************************************************/
	public void shutdown()  throws XRefException{
		//JDBCConnectionManager manages the connection and nothing else has been initialized for this class; so nothing needs to be done here
	}

	public String getCanonicalKey(String appId, String nativeId, String objId) throws XRefException {	

		XrefAssert.nonNullAndEmpty(appId, "appId");
		XrefAssert.nonNullAndEmpty(nativeId, "nativeId");
		XrefAssert.nonNullAndEmpty(objId, "objId");

		Connection conn = null;
		java.sql.ResultSet rset = null;
		// The result is an empty string when no row matches; if several rows match, only the first
		// one returned is used.
		String canonicalKey = "";
		try{
		   conn = getConnection();
		   PreparedStatement stmtFindCanonicalIdQuery = getPreparedStatement(this.FIND_CANONICAL_ID_HANDLE, conn);
		   // Bind order follows the SQL (app_id, obj_name, native_id), so objId goes second even
		   // though it is the last method argument.
		   stmtFindCanonicalIdQuery.setString(1, appId);
		   stmtFindCanonicalIdQuery.setString(2, objId);
		   stmtFindCanonicalIdQuery.setString(3, nativeId);
			rset = stmtFindCanonicalIdQuery.executeQuery();
			if (rset.next()) {
				canonicalKey = rset.getString(1);
				// Trimmed so that surrounding blanks in the stored value never reach the caller.
				canonicalKey = canonicalKey.trim();
			}
			Object[] params = new Object[] {appId, nativeId, objId, canonicalKey};
			JournalLogger.logDebugPlus(2, 15, 105, params);
		   releaseConnection(rset, conn);
		}
		catch(SQLException sqle){
		   // The failure path removes the connection rather than releasing it, and closes the
		   // result set if the query got that far.
		   removeConnection(rset,conn);
		   JournalLogger.logError(3, 105, getFullMessage(sqle));
		   throw new XRefException(XrefExceptionBundle.class,
					XrefExceptionBundle.SQL_ERR_MESSAGE,
					"",getFullErrorMessage(sqle));					
		}
		catch(Exception e){
		   removeConnection(rset,conn);
		   JournalLogger.logError(3, 105, e.toString());
		   throw new XRefException(e);
		}	 
		return canonicalKey;
	}	

	public String createXReference(String appId, String nativeId, String canonicalKey, String objId) throws XRefException {

		XrefAssert.nonNullAndEmpty(appId, "appId");
		XrefAssert.nonNullAndEmpty(nativeId, "nativeId");
		XrefAssert.nonNullAndEmpty(objId, "objId");

		Connection conn = null;
		try{
			conn = getConnection();
			PreparedStatement stmtInsertXRefUpdate = getPreparedStatement(this.INSERT_XREF_HANDLE, conn);
			// A null or blank key is replaced by a generated one: objId "Order" yields "Order-"
			// followed by the output of UUID.generate(). That generated key is what the method
			// returns and what the error log reports.
			if (canonicalKey == null || canonicalKey.trim().equals("")) {
				canonicalKey = objId + "-" + UUID.generate();
			}
			stmtInsertXRefUpdate.setString(1, appId);
			stmtInsertXRefUpdate.setString(2, objId);
			stmtInsertXRefUpdate.setString(3, nativeId);
			stmtInsertXRefUpdate.setString(4, canonicalKey);
			// New mappings start with the latch open ("N").
			stmtInsertXRefUpdate.setString(5, "N");
			stmtInsertXRefUpdate.executeUpdate();
			Object[] params = new Object[] {appId, nativeId, canonicalKey, objId};
			JournalLogger.logDebugPlus(2, 16, 105, params);
			releaseConnection(null, conn);
		}
		catch(SQLException sqle){
		   removeConnection(null,conn);
		   Object[] params = new Object[] {appId, nativeId, canonicalKey, objId, getFullMessage(sqle)};
		   JournalLogger.logError(5, 105, params);
		   throw new XRefException(XrefExceptionBundle.class,
					XrefExceptionBundle.SQL_ERR_MESSAGE,
					"",getFullErrorMessage(sqle));					
		}
		catch(Exception e){
		   removeConnection(null,conn);
		   Object[] params = new Object[] {appId, nativeId, canonicalKey, objId, e.toString()};
		   JournalLogger.logError(5, 105, params);
		   throw new XRefException(e);
		}	 
		return canonicalKey;
	}	
	
	public void deleteXReference(String appId, String canonicalKey, String objId) throws XRefException {

		XrefAssert.nonNullAndEmpty(appId, "appId");
		XrefAssert.nonNullAndEmpty(canonicalKey, "canonicalKey");
		XrefAssert.nonNullAndEmpty(objId, "objId");

		Connection conn = null;
		try{
			conn = getConnection();
			// Deletes every row for this app, object and canonical key, including a latch-only row
			// written by closeLatch; deleting nothing is not an error.
			PreparedStatement stmtDeleteLatchRecordUpdate = getPreparedStatement(this.DELETE_XREF_HANDLE, conn);
			stmtDeleteLatchRecordUpdate.setString(1, appId);
			stmtDeleteLatchRecordUpdate.setString(2, objId);
			stmtDeleteLatchRecordUpdate.setString(3, canonicalKey);
			stmtDeleteLatchRecordUpdate.executeUpdate();
			Object[] params = new Object[] {appId, canonicalKey, objId};
			JournalLogger.logDebugPlus(2, 20, 105, params);
			releaseConnection(null, conn);
		}
		catch(SQLException sqle){
		   removeConnection(null,conn);
		   Object[] params = new Object[] {appId, canonicalKey, objId, getFullMessage(sqle)};
		   JournalLogger.logError(24, 105, params);
		   throw new XRefException(XrefExceptionBundle.class,
					XrefExceptionBundle.SQL_ERR_MESSAGE,
					"",getFullErrorMessage(sqle));					
		}
		catch(Exception e){
		   // Non-SQL failures are wrapped without a log entry, unlike the SQL path.
		   removeConnection(null,conn);
		   throw new XRefException(e);
		}	 
		return;
	}	

	public String getNativeId(String appId, String canonicalKey, String objId) throws XRefException {

		XrefAssert.nonNullAndEmpty(appId, "appId");
		XrefAssert.nonNullAndEmpty(canonicalKey, "canonicalKey");
		XrefAssert.nonNullAndEmpty(objId, "objId");


		java.sql.ResultSet rset = null;
		// The result is an empty string when no row matches. A latch-only row from closeLatch
		// stores a single blank native ID, which the trim below also turns into an empty string.
		String nativeId = "";
		Connection conn = null;
		try{
			conn = getConnection();
			PreparedStatement stmtFindNativeIdQuery = getPreparedStatement(this.FIND_NATIVE_ID_HANDLE, conn);
			stmtFindNativeIdQuery.setString(1, appId);
			stmtFindNativeIdQuery.setString(2, objId);
			stmtFindNativeIdQuery.setString(3, canonicalKey);
			rset = stmtFindNativeIdQuery.executeQuery();
			if (rset.next()) {
				nativeId = rset.getString(1);
				nativeId = nativeId.trim();
			}
			Object[] params = new Object[] {appId, canonicalKey, objId, nativeId};
			JournalLogger.logDebugPlus(2, 21, 105, params);
			releaseConnection(rset, conn);
		}
		catch(SQLException sqle){
		   removeConnection(rset,conn);
		   JournalLogger.logError(8, 105, getFullMessage(sqle));
		   throw new XRefException(XrefExceptionBundle.class,
					XrefExceptionBundle.SQL_ERR_MESSAGE,
					"",getFullErrorMessage(sqle));
		}
		catch(Exception e){
		   removeConnection(rset,conn);
			throw new XRefException(e);
		}	 
		return nativeId;
	}	

	public void insertXReference(String appId, String canonicalKey, String nativeId, String objId) throws XRefException {

		XrefAssert.nonNullAndEmpty(appId, "appId");
		// Unlike createXReference, the canonical key is required and never generated; the row is
		// inserted with the latch open.
		XrefAssert.nonNullAndEmpty(canonicalKey, "canonicalKey");
		XrefAssert.nonNullAndEmpty(nativeId, "nativeId");
		XrefAssert.nonNullAndEmpty(objId, "objId");

		Connection conn = null;
		try{
			conn = getConnection();
			PreparedStatement stmtInsertXRefUpdate = getPreparedStatement(this.INSERT_XREF_HANDLE, conn);
			stmtInsertXRefUpdate.setString(1, appId);
			stmtInsertXRefUpdate.setString(2, objId);
			stmtInsertXRefUpdate.setString(3, nativeId);
			stmtInsertXRefUpdate.setString(4, canonicalKey);
			stmtInsertXRefUpdate.setString(5, "N");
			stmtInsertXRefUpdate.executeUpdate();
			Object[] params = new Object[] {appId, nativeId, canonicalKey, objId};
			JournalLogger.logDebugPlus(2, 17, 105, params);
			releaseConnection(null, conn);
		}
		catch(SQLException sqle){
		   removeConnection(null,conn);
		   Object[] params = new Object[] {appId, nativeId, canonicalKey, objId, getFullMessage(sqle)};
		   JournalLogger.logError(5, 105, params);
		   throw new XRefException(XrefExceptionBundle.class,
					XrefExceptionBundle.SQL_ERR_MESSAGE,
					"",getFullErrorMessage(sqle));					
		}
		catch(Exception e){
		   removeConnection(null,conn);
		   throw new XRefException(e);
		}	 
		return;
	}	

	public void openLatch(String appId, String canonicalKey, String objId) throws LatchException{

		XrefAssert.nonNullAndEmptyLatch(appId, "appId");
		XrefAssert.nonNullAndEmptyLatch(canonicalKey, "canonicalKey");
		XrefAssert.nonNullAndEmptyLatch(objId, "objId");

		java.sql.ResultSet rset = null;
		Connection conn = null;

		try{
			conn = getConnection();
			PreparedStatement stmtFindLatchRecordQuery = getPreparedStatement(this.FIND_LATCH_RECORD_HANDLE, conn);
			stmtFindLatchRecordQuery.setString(1, appId);
			stmtFindLatchRecordQuery.setString(2, objId);
			stmtFindLatchRecordQuery.setString(3, canonicalKey);
			rset = stmtFindLatchRecordQuery.executeQuery();
			if (rset.next()) {
				String nativeId = rset.getString(1);
				// A native ID that trims to empty marks a latch-only row inserted by closeLatch;
				// opening such a latch deletes the row outright rather than changing its flag.
				nativeId = nativeId.trim();				
				String strLatchClosed = rset.getString(2);
				strLatchClosed = strLatchClosed.trim();
				boolean latchClosed = false;
				// Only an exact "Y" after trimming counts as closed; any other value is treated as
				// open.
				if (strLatchClosed.equals("Y"))
					latchClosed = true;
				if (nativeId.equals("")) {
					PreparedStatement stmtDeleteLatchRecordUpdate = getPreparedStatement(this.DELETE_XREF_HANDLE, conn);
					stmtDeleteLatchRecordUpdate.setString(1, appId);
					stmtDeleteLatchRecordUpdate.setString(2, objId);
					stmtDeleteLatchRecordUpdate.setString(3, canonicalKey);
					stmtDeleteLatchRecordUpdate.executeUpdate();
				} 
				else 
					if (latchClosed) {
						PreparedStatement stmtUpdateLatchRecordUpdate = getPreparedStatement(this.UPDATE_LATCH_RECORD_HANDLE, conn);
						stmtUpdateLatchRecordUpdate.setString(1, "N");
						stmtUpdateLatchRecordUpdate.setString(2, appId);
						stmtUpdateLatchRecordUpdate.setString(3, objId);
						stmtUpdateLatchRecordUpdate.setString(4, canonicalKey);
						stmtUpdateLatchRecordUpdate.executeUpdate();						
					}
			}
			// With no matching row the latch already counts as open and nothing is written; the
			// debug entry is logged either way.
			Object[] params = new Object[] {appId, canonicalKey, objId};
			JournalLogger.logDebugPlus(2, 23, 105, params);
			releaseConnection(rset, conn);
		}
		catch(SQLException sqle){
		   removeConnection(rset,conn);
		   JournalLogger.logError(7, 105, getFullMessage(sqle));
		   throw new LatchException(XrefExceptionBundle.class,
					XrefExceptionBundle.SQL_ERR_MESSAGE,
					"",getFullErrorMessage(sqle));
		}
		catch(Exception e){
		   removeConnection(rset,conn);
			throw new LatchException(e);
		}	 
		return; 
	}	
	public void closeLatch(String appId, String canonicalKey, String objId) throws LatchException{

		XrefAssert.nonNullAndEmptyLatch(appId, "appId");
		XrefAssert.nonNullAndEmptyLatch(canonicalKey, "canonicalKey");
		XrefAssert.nonNullAndEmptyLatch(objId, "objId");

		java.sql.ResultSet rset = null;
		Connection conn = null;
		try{
			conn = getConnection();
			PreparedStatement stmtFindLatchRecordQuery = getPreparedStatement(this.FIND_LATCH_RECORD_HANDLE, conn);
			stmtFindLatchRecordQuery.setString(1, appId);
			stmtFindLatchRecordQuery.setString(2, objId);
			stmtFindLatchRecordQuery.setString(3, canonicalKey);
			rset = stmtFindLatchRecordQuery.executeQuery();
			if (rset.next()) {
				String strLatchClosed = rset.getString(2);
				strLatchClosed = strLatchClosed.trim();
				boolean latchClosed = false;
				if (strLatchClosed.equals("Y"))
					latchClosed = true;
				// An existing row that is open is changed to "Y"; one already closed is left
				// alone.
				if (!latchClosed) {
					PreparedStatement stmtUpdateLatchRecordUpdate = getPreparedStatement(this.UPDATE_LATCH_RECORD_HANDLE, conn);
					stmtUpdateLatchRecordUpdate.setString(1, "Y");
					stmtUpdateLatchRecordUpdate.setString(2, appId);
					stmtUpdateLatchRecordUpdate.setString(3, objId);
					stmtUpdateLatchRecordUpdate.setString(4, canonicalKey);
					stmtUpdateLatchRecordUpdate.executeUpdate();	
				}
			}
			else {
				// With no row at all, a row is inserted so that the closed state is recorded
				// before any mapping exists; openLatch later recognises it by its blank native ID.
				PreparedStatement stmtInsertXRefUpdate = getPreparedStatement(this.INSERT_XREF_HANDLE, conn);
				stmtInsertXRefUpdate.setString(1, appId);
				stmtInsertXRefUpdate.setString(2, objId);
				// placeholder native id for a latch-only record
				stmtInsertXRefUpdate.setString(3, " ");
				stmtInsertXRefUpdate.setString(4, canonicalKey);
				stmtInsertXRefUpdate.setString(5, "Y");
				stmtInsertXRefUpdate.executeUpdate();
			}
			Object[] params = new Object[] {appId, canonicalKey, objId};
			JournalLogger.logDebugPlus(2, 18, 105, params);
			releaseConnection(rset, conn);
		}
		catch(SQLException sqle){
		   removeConnection(rset,conn);
		   JournalLogger.logError(6, 105, getFullMessage(sqle));
		   throw new LatchException(XrefExceptionBundle.class,
					XrefExceptionBundle.SQL_ERR_MESSAGE,
					"",getFullErrorMessage(sqle));
		}
		catch(Exception e){
		   removeConnection(rset,conn);
			throw new LatchException(e);
		}	 
		return;
	}	

	public void setLatch(String appId, String canonicalKey, String objId, boolean latchClosed) throws LatchException{

		// The argument checks happen in the delegated method, so a LatchException for a bad
		// argument comes from there.
		if(latchClosed){
			closeLatch(appId, canonicalKey, objId);
		}
		else  {
			openLatch(appId, canonicalKey, objId);
		}
	} 

	public String isLatchClosed(String appId, String canonicalKey, String objId) throws LatchException {

		XrefAssert.nonNullAndEmptyLatch(appId, "appId");
		XrefAssert.nonNullAndEmptyLatch(canonicalKey, "canonicalKey");
		XrefAssert.nonNullAndEmptyLatch(objId, "objId");

		java.sql.ResultSet rset = null;
		// Returns the stored flag text trimmed, and this class writes only "Y" or "N"; with no
		// matching row the default "N" reports the latch as open.
		String latchClosed = "N";
		Connection conn = null;		
		try{
			conn = getConnection();
			PreparedStatement stmtFindLatchRecordQuery = getPreparedStatement(this.FIND_LATCH_RECORD_HANDLE, conn);
			stmtFindLatchRecordQuery.setString(1, appId);
			stmtFindLatchRecordQuery.setString(2, objId);
			stmtFindLatchRecordQuery.setString(3, canonicalKey);
			rset = stmtFindLatchRecordQuery.executeQuery();
			if (rset.next()) {
				latchClosed = rset.getString(2);
				latchClosed = latchClosed.trim(); 
			}
			Object[] params = new Object[] {appId, canonicalKey, objId, latchClosed};
			JournalLogger.logDebugPlus(2, 22, 105, params);
			releaseConnection(rset, conn);

		}
		catch(SQLException sqle){
		   removeConnection(rset,conn);
		   JournalLogger.logError(13, 105, getFullMessage(sqle));
		   throw new LatchException(XrefExceptionBundle.class,
					XrefExceptionBundle.SQL_ERR_MESSAGE,
					"",getFullErrorMessage(sqle));
		}
		catch(Exception e){
		   removeConnection(rset,conn);
			throw new LatchException(e);
		}	 
		return latchClosed; 				
	}

	public void deleteRecords(	String objId) throws XRefException {

		XrefAssert.nonNullAndEmpty(objId, "objId");

		int numUpdated = 0;
		Connection conn = null;
		try{
			// Builds "delete from ATC_XREF where obj_name = ?", so objId is still bound as a
			// parameter; every row for that object is removed, across all apps.
			String sqlDeleteXref = this.UPDATE_DELETE_XREF + "?";
			conn = getConnection();
			// Guards against a null from the manager, which getConnection passes through
			// unchanged.
			if(conn == null)
			{
				throw new XRefException(XrefExceptionBundle.class,
					XrefExceptionBundle.NO_CONNECTION,
					"","");					
			}
			// Prepared directly rather than through the handle cache, so this method closes the
			// statement itself before releasing the connection.
			PreparedStatement stmDeleteXref = conn.prepareStatement(sqlDeleteXref);
			stmDeleteXref.setString(1, objId);
			numUpdated = stmDeleteXref.executeUpdate();
			JournalLogger.logDebugPlus(2, 19, 105, objId);
			stmDeleteXref.close();
			releaseConnection(null, conn);
		}
		catch(SQLException sqle){
		   removeConnection(null,conn);
		   Object[] params = new Object[] {objId, getFullMessage(sqle)};
		   JournalLogger.logError(14, 105, params);
		   throw new XRefException(XrefExceptionBundle.class,
					XrefExceptionBundle.SQL_ERR_MESSAGE,
					"",getFullErrorMessage(sqle));					
		}
		catch(Exception e){
		   removeConnection(null,conn);
		   throw new XRefException(e);
		}	 
		return;
	}	


	/********************************************************************************
	* utility methods
	********************************************************************************/
	private String getFullMessage(SQLException sqle){
		StringBuffer message = new StringBuffer();
		// Produces one log line: each bundle label followed by its value, in this order: message,
		// vendor error code, SQL state.
		message.append(bundle.getString("ERR_MSG"));
		message.append(sqle.getMessage());
		message.append(bundle.getString("ERR_CODE"));
		message.append(sqle.getErrorCode());
		message.append(bundle.getString("ERR_STATE")+sqle.getSQLState());
		return message.toString();
	}

	private Object[] getFullErrorMessage(SQLException sqle){
		// The same three values as getFullMessage, as separate parameters for the exception's
		// message pattern, with the error code turned into a string.
		Object[] params = new Object[]{sqle.getMessage(), String.valueOf(sqle.getErrorCode()), sqle.getSQLState()};
		return params;
	}

}
