package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.util.Values;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.coder.RPCBinCoder2;

import java.io.IOException;
import java.util.Date;

/** 
* This class stores/represents all the published objects in a Session. 
*/
public class SessionValues {
	/* Dummy keys to store in session */
	protected final String SessionIDKey = "SessionIDKey123";
	protected final String NameKey      = "NameKey123";
	protected final String StartKey     = "StartKey123";
	protected final String UserKey      = "UserKey123";
	protected final String LastCallKey  = "LastCallKey123";
	protected final String TimeoutKey   = "TimeoutKey123";
	protected final String CallsKey     = "CallsKey123";
	protected final String EncodedKey   = "EncodedKey123";
	protected final String VersionKey   = "Version123";

	/* Other att */
	private String gSessionID;
	private String gName ;
	private long gStart ;
	private String gUser;
	private long gLastCall;
	private long gTimeout;
	private int gCalls ;
	private int gVersion;
	private long gClusterTimeout;
	private byte[] gEncoding ;
	private Values gVal;
	/** 
	* Constructor - given the session.
	* All values of the session are copied, and the session's
	* fields (including the ssnid) are stored under dummy keys.
	* @exception NullPointerException is thrown if the session is null
	*/
	public SessionValues(Session sess) throws NullPointerException {
		if (sess == null)
			throw new NullPointerException();

		/* Copy all the values from the session */
		gVal = new Values();
		// The session's values are copied first so that the dummy keys put below overwrite any
		// session entry that happens to use the same key.
		gVal.copyFrom(sess);

		/* Copy in keys related to variables */

		gVal.put(SessionIDKey, sess.getSessionID());
		setSessionID(sess.getSessionID());

		gVal.put(NameKey     , sess.getName());
		setName(sess.getName());

		// Start is optional. When it is absent, StartKey is not stored and gStart stays 0, so
		// getSession later restores a start of new Date(0).
		if (sess.getStart() != null) {
			gVal.put(StartKey    , new Long(sess.getStart().getTime()));
			setStart(sess.getStart().getTime());
		}

		// Only the user's name is kept, not the User object. getSession looks the user up again
		// through UserManager.
		if (sess.getUser()!=null) {
			gVal.put(UserKey     , sess.getUser().getName());
			setUser(sess.getUser().getName());
		}

		gVal.put(LastCallKey , new Long(sess.getLast()));
		setLastCall(sess.getLast());

		gVal.put(TimeoutKey  , new Long(sess.getTimeout()));
		setTimeout(sess.getTimeout());

		gVal.put(CallsKey    , new Integer(sess.getCalls()));
		setCalls(sess.getCalls());

		gVal.put(VersionKey, new Integer(sess.getVersion()));
		setVersion(sess.getVersion());

	}

	/** 
	* Constructor - given the byte encoding of a Session. 
	*/
	public SessionValues(byte enc[]) throws Exception
	{
		// A null array fails here with NullPointerException rather than the "Invalid argument"
		// Exception.
		if (enc.length==0)
			throw new Exception("SessionValues(byte[]): Invalid argument");

		try {
			RPCBinCoder2 rpc = new RPCBinCoder2(new ServerReferenceManager());
			rpc.setEncodeUnkAsString(false);
			// The decoded Values replace everything. The fields are then read back from the dummy
			// keys.
			gVal = rpc.decodeFromBytes(enc);

		} catch (Exception ex) {
			throw ex;
		}
		restoreFields();
	}

	public SessionValues(Values val) throws Exception
	{
		if ((val==null)||(val.isEmpty()))
			throw new Exception("SessionValues(Values): Invalid argument");

		/* Now get-back the IData corresponding to variables in users service*/
		if (val.containsKey(EncodedKey)) {
			// Any failure, including a value under EncodedKey that is not a byte[], falls back to
			// val unchanged.
			try {

				/* First, decode the 'encoded' value */
				byte encoded[] = (byte[]) val.get(EncodedKey);
				IDataBinCoder idbc = new IDataBinCoder();
				IData idt = idbc.decodeFromBytes(encoded);
				gVal = Values.use(idt);

			} catch (Throwable t ) {
				/*Set the gVal to original one */
				gVal = val;
			}
		} else {/* EncodedKey is not specified in val */
			gVal = val;
		}
		restoreFields(); 
	}
	/** 
	* Restore fields in this object from the values in Values 
	*/

	private void restoreFields()
	{
		/* Get values */
		setSessionID(gVal.getString(SessionIDKey));
		setName(gVal.getString(NameKey));

		// The casts expect the Long and Integer types the Session constructor stores. Any other
		// type under these keys throws ClassCastException. A missing key leaves the field at its
		// previous value.
		Long l = (Long) gVal.get(StartKey);
		if (l != null)
			setStart(l.longValue());

		// A missing user key sets the user to null.
		setUser(gVal.getString(UserKey));

		l = (Long) gVal.get(LastCallKey);
		if (l != null)
			setLastCall(l.longValue());

		l = (Long) gVal.get(TimeoutKey);
		if (l != null)
			setTimeout(l.longValue());

		Integer i = (Integer) gVal.get(CallsKey);
		if (i != null)
			setCalls(i.intValue());

		i = (Integer) gVal.get(VersionKey);
		if (i != null)
			setVersion(i.intValue());
	}

	public void setVersion(int vers) { gVersion = vers; }
	public int getVersion() { return gVersion; }

	/** Return a session for this SessionValue object */
	public Session getSession()
	{
		Session sess = null;
		/* First, get dummy fields from gVal. In particular : get user */
		try {
			// Any exception from here on, including one from the user lookup, makes this method
			// return null rather than throw.
			sess = new Session(getSessionID(), getTimeout(), getName());

			/* Copy fields from gVal into session */
			try {
				// The dummy keys are removed so they do not show up as user values in the restored
				// session. Failures while copying are ignored and the session is still built.
				sess.copyFrom(gVal);
				sess.remove(SessionIDKey);
				sess.remove(NameKey);
				sess.remove(StartKey);
				sess.remove(UserKey);
				sess.remove(LastCallKey);
				sess.remove(TimeoutKey);
				sess.remove(CallsKey);
				sess.remove(VersionKey);
			} catch (Exception e) {
			}

			/* Set Calls, User, LastCall, Timeout */
			sess.setUser(UserManager.getUser(getUser()));
			sess.setStart(new java.util.Date(getStart()));
			sess.setLast(getLastCall());
			sess.setCalls(getCalls());
			sess.setVersion(getVersion());
			sess.gDirty = false; /* The restored session is not dirty */
		} catch (Exception e) {
			sess = null; 
		}

		return sess;
	}

	/** returns true if the session is timed out. Else returns false */
	public boolean hasTimedOut()
	{
		if (System.currentTimeMillis() > getLastCall() + getClusterSessionTimeout())
			return true;
		else
			return false;
	}

	/** The cluster session timeout (watt.server.cluster.SessTimeout, minutes) in milliseconds. */
	private static long getClusterSessionTimeout()
	{
		long pTimeout = Long.getLong("watt.server.cluster.SessTimeout", 60L);
		return pTimeout * 60L * 1000L;
	}

	/** Get/Set methods */
	public String getSessionID() { return gSessionID ;}
	public String getID() { return getSessionID();}
	public void setSessionID(String val) { gSessionID =val;}

	public String getName() { return gName ;}
	public void setName(String val) { gName =val;}

	public long getStart() { return gStart ;}
	public void setStart(long val) { gStart =val;}

	public String getUser() { return gUser ;}
	public void setUser(String val) { gUser =val;}

	public long getLastCall() { return gLastCall ;}
	public void setLastCall(long val) { gLastCall =val;}

	public long getTimeout() { return gTimeout ;}
	public void setTimeout(long val) { gTimeout =val;}

	public int getCalls() { return gCalls ;}
	public void setCalls(int val) { gCalls =val;}

	public byte[] getEncoding() { return gEncoding ;}
	public void setEncoding(byte[] val) { gEncoding =val;}

	public Values getValues()
	{
		return gVal ;
	}

	/**
	 * Builds the form used by SessionValues(Values): the dummy keys are stored plainly, and if
	 * there is any other entry, the whole IData, dummy keys included, goes as bytes under
	 * EncodedKey. If there are no other entries, no EncodedKey is written.
	 */
	protected Values getValuesPreCoded()
	{
		boolean hasUserData = false;
		Values v = new Values();
		IData idata = gVal.getIData();
		IDataCursor idc = idata.getCursor();
		while(idc.next()) {
			if (SessionIDKey.equals(idc.getKey())) {
				v.put(SessionIDKey, idc.getValue());
			} else if (NameKey.equals(idc.getKey())) {
				v.put(NameKey, idc.getValue());
			} else if (StartKey.equals(idc.getKey())) {
				v.put(StartKey, idc.getValue());
			} else if (UserKey.equals(idc.getKey())) {
				v.put(UserKey, idc.getValue());
			} else if (LastCallKey.equals(idc.getKey())) {
				v.put(LastCallKey, idc.getValue());
			} else if (TimeoutKey.equals(idc.getKey())) {
				v.put(TimeoutKey, idc.getValue());
			} else if (CallsKey.equals(idc.getKey())) {
				v.put(CallsKey, idc.getValue());
			} else if (VersionKey.equals(idc.getKey())) {
				v.put(VersionKey, idc.getValue());
			} else {
				hasUserData = true;
			}
		}

		/* If user objects are available, encode them */
		if (hasUserData) {
			try {
				IDataBinCoder codec = new IDataBinCoder();
				// If encoding fails, the user data is dropped and only the dummy keys are
				// returned.
				byte[] encoding = codec.encodeToBytes(idata);
				v.put(EncodedKey, encoding);
			} catch (IOException ioe) {
			}
		}

		return v;
	}

}
