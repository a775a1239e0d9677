package com.wm.app.jdbc;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.jdbc.IJDBCConnPoolConfig;
import com.wm.passman.PasswordManager;
import com.wm.passman.PasswordManagerException;
import com.wm.util.codec.Base64;
import com.wm.util.security.WmSecureString;

public class JDBCConnPoolConfig
	implements IJDBCConnPoolConfig 
{
	private String _alias = null; 		   	// unique key across data source names 
	private int _minConns = 0; 		   		// min number of connections in pool 
	private int _maxConns = 10;		       	// max number of connections allowed in pool 
	private int _expireTime = 60000;       	// time in milliseconds when to check for idle connections 
	private String _dbURL = null;		   	// DB URL 
	private String _userid = null;		   	// DB userid 
	private String _pswd = null;			// DB password 
	private String _pswdHandle = null;		// DB password handled by PasswordManager 
	private String _driverAlias = null; 	// associated JDBC driver alias 
	private String _description = null; 	// associated connection pool description 

	private boolean _silent = false;

	private transient PasswordManager _pwMgr = null;


	// Constants used to code/decode the IData this object contains
	private static final String ALIAS = "alias";
	private static final String MINCONNS = "minConns";
	private static final String MAXCONNS = "maxConns";
	private static final String EXPIRETIME = "expireTime";
	private static final String DBURL = "dbURL";
	private static final String USERID = "userid";
	private static final String PSWD = "pswd";
	private static final String PSWD_HANDLE = "pswdHandle";
	private static final String DRIVERALIAS = "driverAlias";
	private static final String DESCRIPTION = "description";

	private static final String LOCAL_HANDLE_INFIX = ".jdbc.";

	public JDBCConnPoolConfig(boolean silent) {
		this();
		this._silent = silent;
	}

	// Create an empty data source configuration object
	public JDBCConnPoolConfig() {
	}

	public void setPasswordManager(PasswordManager pwMgr) {
		this._pwMgr = pwMgr;
	}

	public PasswordManager getPasswordManager() {
		return (this._pwMgr);
	}

	public void setFromData(IData data)
	{
		IDataCursor cursor = data.getCursor();

		while ( cursor.next() )
		{
			String key = cursor.getKey();

			// Values are cast directly, so a key present with the wrong type throws
			// ClassCastException and a null Integer throws NullPointerException, leaving earlier
			// fields already overwritten.
			if (key.equals(ALIAS))
				_alias = (String)cursor.getValue();
			else if (key.equals(MINCONNS))
				_minConns = ((Integer)cursor.getValue()).intValue();
			else if (key.equals(MAXCONNS))
				_maxConns = ((Integer)cursor.getValue()).intValue();
			else if (key.equals(EXPIRETIME))
				_expireTime = ((Integer)cursor.getValue()).intValue();
			else if (key.equals(DBURL))
			{
				_dbURL = (String)cursor.getValue();
				if (_dbURL != null)
					_dbURL = _dbURL.trim();
			}
			else if (key.equals(USERID))
				_userid = (String)cursor.getValue();
			else if (key.equals(PSWD_HANDLE))
			{
				_pswdHandle = (String)cursor.getValue();
				// A handle the manager does not know resolves to the handle string itself, not
				// null; with no manager, or on a manager error, the password becomes null.
				_pswd = resolvePasswordHandle(_pswdHandle);
			}
			else if (key.equals(PSWD))
			{
				// A zero-length byte array yields an empty password, not null; a null value here
				// would throw on b.length.
				_pswd = "";
				byte[] b = (byte[])cursor.getValue();
				if (b.length > 0)
					_pswd = new String(Base64.decode(b));
			}
			else if (key.equals(DRIVERALIAS))
				_driverAlias = (String)cursor.getValue();
			else if (key.equals(DESCRIPTION))
				_description = (String)cursor.getValue();
		}

		//destroy cursor to save the server memory 
		cursor.destroy();

		// Backup plan in case password manager is null or pw handle is not found 
		if (_pswdHandle == null && _pswd != null ) {
			// No handle arrived, but a password did (from the legacy "pswd" key or none at all),
			// so mint a handle from the alias and try to store the password under it; if there is
			// no password manager the password stays only in memory.
			_pswdHandle = createHandle(_alias);
			savePassword(_pswdHandle, _pswd);
		}
	}


	// Convert the data source configuration object into a IData
	public IData getAsData() 
	{
		IData data = JDBCBasicData.create();
		IDataCursor cursor = data.getCursor();

		// Trimming here also changes the stored field, not just the output.
		if (_dbURL != null)
			_dbURL = _dbURL.trim();

		cursor.insertAfter(ALIAS, _alias);
		cursor.insertAfter(MINCONNS, new Integer(_minConns));
		cursor.insertAfter(MAXCONNS, new Integer(_maxConns));
		cursor.insertAfter(EXPIRETIME, new Integer(_expireTime));
		cursor.insertAfter(DBURL, _dbURL);
		cursor.insertAfter(USERID, _userid);
		// Only the handle is written out, never the plain or Base64 password, so a round trip
		// through getAsData and setFromData depends on the password manager holding the entry.
		cursor.insertAfter(PSWD_HANDLE, _pswdHandle);
		cursor.insertAfter(DRIVERALIAS, _driverAlias);
		cursor.insertAfter(DESCRIPTION, _description);

		//destroy cursor to save the server memory 
		cursor.destroy();

		return ( data );
	}

	// Get the data source configuration name
	public String getName()
	{
		return ( _alias );
	}

	// Set the data source configuration name
	public void setName(String name)
	{
		_alias = name;
	}


	// Get the DB URL string
	public String getURL()
	{
		return ( _dbURL );
	}

	// Set the DB URL string
	public void setURL(String url)
	{
		_dbURL = url;
	}

	// Get the userid used to logon to DB.
	public String getUserid()
	{
		return ( _userid );
	}

	// Set the userid used to logon to DB
	public void setUserid(String name)
	{
		_userid = name;
	}


	public String getPasswordHandle() {
		return ( _pswdHandle );
	}

	// Get the password used to logon to DB
	public String getPassword()
	{
		if (_pswd == null) {
			// Resolved lazily and cached, so a later change in the password manager is not seen
			// once a value is held; a null result is retried on every call.
			_pswd = resolvePasswordHandle(_pswdHandle);
		}

		return ( _pswd );
	}

	// Set the password used to logon to DB
	public void setPassword(String pswd)
	{
		_pswd = pswd;

		if (_pswdHandle == null) {
			// The handle is built from the alias at first set, so setName must run before
			// setPassword or the handle ends with "null"; renaming later does not move the handle.
			_pswdHandle = createHandle(_alias);
		}

		// A null password is not stored and leaves any earlier stored value in place.
		savePassword(_pswdHandle, _pswd);
	}

	// Get the min number of connections
	public int getMinConn()
	{
		return ( _minConns );
	}

	// Set the min number of connections
	public void setMinConn(int min)
	{
		_minConns = min;
	}

	// Get the max number of connections
	public int getMaxConn()
	{
		return ( _maxConns );
	}

	// Set the max number of connections
	public void setMaxConn(int max)
	{
		_maxConns = max;
	}

	// Get the idle timeout, the one that removed idle connections
	public int getIdleTimeout()
	{
		return ( _expireTime );
	}

	// Set the idle timeout, the one that removed idle connections
	public void setIdleTimeout(int ms)
	{
		_expireTime = ms;
	}

	// Get the driver alias associated with the connection pool
	public String getDriverAlias()
	{
		return ( _driverAlias );
	}

	// Set the driver alias associated with the connection pool
	public void setDriverAlias(String alias)
	{
		_driverAlias = alias;
	}

	// Get the description associated with the connection pool
	public String getDescription()
	{
		return ( _description );
	}

	// Set the description associated with the connection pool
	public void setDescription(String desc)
	{
		_description = desc;
	}

	// Clean up when removing connection pool
	public void cleanup() {
		// Removes the stored password even if this config never saved one; a null handle is passed
		// to the manager as is.
		removePassword(_pswdHandle);
	}


	//--------------------------------------------------------------------------
	//	Private methods
	//--------------------------------------------------------------------------

	private String resolvePasswordHandle(String inHandle) {
		String returnPass = null;

		if (_pwMgr == null) {
			// Do nothing and return 'null' if we don't have a pw mgr
			if (_silent != true) {
			}
			returnPass = null;
		} else {
			try {
				WmSecureString secPw = _pwMgr.retrievePassword(inHandle);
				// A null result is taken to mean the handle is itself a literal password rather
				// than a reference.
				returnPass = secPw == null ? inHandle : secPw.toString();
			} catch (PasswordManagerException pme) {
				returnPass = null;
			}
		}

		return (returnPass);
	}

	// Save a password in a handle's place
	private void savePassword(String inHandle, String inPw) {
		// nothing to save if its null
		if (inPw == null)
			return;

		if (_pwMgr == null) {
			// Do nothing if we don't have a pw mgr
			if (_silent != true) {
				System.err.println("savePassword(" + inHandle + ") - found a NULL pw mgr");
			}
		} else {
			WmSecureString secPw = new WmSecureString(inPw);

			try {
				_pwMgr.storePassword(inHandle, secPw);
			} catch (PasswordManagerException pme) {
				// Ignore the error and return
			}
		}

	}

	// Remove the password stored under a handle
	private void removePassword(String inHandle) {

		if (_pwMgr == null) {
			// Do nothing if we don't have a pw mgr
			if (_silent != true) {
				System.err.println("removePassword(" + inHandle +") - found a NULL pw mgr");
			}
		} else {
			try {
				_pwMgr.removePassword(inHandle);
			} catch (PasswordManagerException pme) {
				// Ignore the error
			}
		}
	}


	private String createHandle(String inAlias) {
		String localPrefix = null;
		String localInfix = LOCAL_HANDLE_INFIX;
		String localSuffix = inAlias;

		//
		// build a new handle
		// 
		if (_pwMgr != null) {
			// Without a manager the prefix stays null and string concatenation yields "null"
			// followed by the alias, e.g. alias "db1" gives "nulldb1"; with one, prefix + ".jdbc."
			// + "db1".
			localPrefix = _pwMgr.adminHandlePrefix() + localInfix;
		}

		String localHandle = localPrefix + localSuffix;

		return (localHandle);
	}

}
