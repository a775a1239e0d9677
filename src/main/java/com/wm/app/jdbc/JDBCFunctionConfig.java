package com.wm.app.jdbc;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.jdbc.IJDBCFunctionConfig;

/** 
 * JDBCFunctionConfig
 */

public class JDBCFunctionConfig implements IJDBCFunctionConfig {
	// internal datastructure
	private String _alias = null;
	private String _connPoolAlias = null;
	private	boolean	_autoCommit = false;
	private	boolean	_cache = false;
	/**
	 * -1 until a level is set or loaded.
	 */
	private	int		_isolationLevel = -1;
	private String _description = null;

	// IData keys
	private static final String ALIAS = "alias";
	private static final String CONNPOOLALIAS = "connPoolAlias";
	private static final String AUTOCOMMIT = "autoCommit";
	private static final String CACHE = "cache";
	private static final String ISOLATIONLEVEL = "isolationLevel";
	private static final String DESCRIPTION = "description";


	/**
	 * sets this JDBCFunctionConfig object using the data provided in i_data.
	 * @param i_data the IData object containing the data for the JDBCFunctionConfig
	 * @return void
	 */
	public void setFromData(IData i_data) {
		// The caller's IData is read only; keys not listed above are skipped and fields with no
		// matching key keep their current values.
		IDataCursor pCursor = i_data.getCursor();
		String key;

		while(pCursor.next()) {
			key = pCursor.getKey();

			// name
			if (key.equals(ALIAS))
				_alias = (String)pCursor.getValue();

			if (key.equals(CONNPOOLALIAS))
				_connPoolAlias = (String)pCursor.getValue();

			// autocommit enabled
			if (key.equals(AUTOCOMMIT))
				_autoCommit = (new Boolean((String)pCursor.getValue())).booleanValue();

			// statement cache enabled
			if (key.equals(CACHE))
				_cache = (new Boolean((String)pCursor.getValue())).booleanValue();

			// isolation level
			if (key.equals(ISOLATIONLEVEL))
				_isolationLevel = ((Integer)pCursor.getValue()).intValue();

			// description
			if (key.equals(DESCRIPTION))
				_description = (String)pCursor.getValue();
		}

		pCursor.destroy();
	}

	/**
	 * returns this JDBCFunctionConfig as an IData object.
	 * @return the IData object holding the data from this JDBCFunctionConfig object
	 */
	public IData getAsData() {
		// Every key is inserted even when its value is null, so a round trip through setFromData
		// restores nulls too.
		IData pData = JDBCBasicData.create();
		IDataCursor pCursor = pData.getCursor();

		pCursor.insertAfter(ALIAS, _alias);
		pCursor.insertAfter(CONNPOOLALIAS, _connPoolAlias);
        // Flags are written as "true"/"false" strings so that setFromData can parse them back.
        pCursor.insertAfter(AUTOCOMMIT, (new Boolean(_autoCommit)).toString());
		pCursor.insertAfter(CACHE, (new Boolean(_cache)).toString());
		// Stored as an Integer to match the cast in setFromData.
		pCursor.insertAfter(ISOLATIONLEVEL, new Integer(_isolationLevel));
		pCursor.insertAfter(DESCRIPTION, _description);
		
		pCursor.destroy();

		return pData;
	}

	/**
	 * Compare two configs to see if they are equal.  This method does 
	 * not check to see if the passed object is the SAME instance of
	 * this object.
	 *
	 * @param o  Object check.
	 * @return boolean value if they are equal.
	 */
    @Override
    public boolean equals(Object o) {
        // Each check only clears the flag, so all fields are compared; _connPoolAlias is not one
        // of them.
        boolean equals = true;

        // Also rejects null, since instanceof is false for null.
        if (!(o instanceof JDBCFunctionConfig))
            return false;
        
        JDBCFunctionConfig _ref = (JDBCFunctionConfig) o;

		// Two null aliases count as equal; one null and one set do not.
		if (_alias != null && _ref._alias == null) equals = false;
		if (_alias == null && _ref._alias != null) equals = false;
		if (_alias != null && _ref._alias != null) {
			if (!_alias.equals(_ref._alias)) equals = false;
		}

		if (_autoCommit != _ref._autoCommit) equals = false;
		if (_cache != _ref._cache) equals = false;
		if (_isolationLevel != _ref._isolationLevel) equals = false;

		if (_description != null && _ref._description == null) equals = false;
		if (_description == null && _ref._description != null) equals = false;
		if (_description != null && _ref._description != null) {
			if (!_description.equals(_ref._description)) equals = false;
		}

        return equals;
    }

    /**
     ** Copies the values from the specified object into this one
     ** @param fc the config to copy from
     ** @return void
     **
     **/
    public void copy(IJDBCFunctionConfig fc) { 
        // The connection pool alias is not copied and keeps this object's value.
        this._alias = fc.getName();
        this._description = fc.getDescription();
        this._autoCommit = fc.isAutoCommit();
        this._cache = fc.isStmtCacheEnabled();
        this._isolationLevel = fc.getIsolationLevel();
    }

	// IJDBCFunctionConfig implementations

	/** 
	 * returns name of JDBCFunctionConfig.
	 * @return the name of this JDBCFunctionConfig
	 */
	public String getName() {
		return _alias;
	}

	/** 
	 * sets name of JDBCFunctionConfig.
	 * @param alias the name of this JDBCFunctionConfig
	 * @return void
	 */
	public void setName(String alias) {
		_alias = alias;
	}

	/** 
	 * returns the associated connection pool alias.
	 * @return the name of the connection pool alias
	 */
	public String getConnPoolAlias() {
		return _connPoolAlias;
	}

	/** 
	 * sets the associated connection pool alias.
	 * @param alias the name of the connection pool alias
	 * @return void
	 */
	public void setConnPoolAlias(String alias) {
		_connPoolAlias = alias;
	}

	/** 
	 * sets the autocommit var for this JDBCFunctionConfig.
	 * @param flag true/false as a boolean value
	 * @return void
	 */
	public void setAutoCommit(boolean flag) {
		_autoCommit = flag;
	}

    /** 
     * returns the autocommit var for this JDBCFunctionConfig.
     * @return true if enabled, false if disabled as a boolean value
     */
	public boolean isAutoCommit() {
		return _autoCommit;
	}

	/** 
	 * sets the statement cache var for this JDBCFunctionConfig.
	 * @param flag true/false as a boolean value
	 * @return void
	 */
	public void setStmtCache(boolean flag) {
		_cache = flag;
	}

    /** 
     * returns the statement cache var for this JDBCFunctionConfig.
     * @return true if enabled, false if disabled as a boolean value
     */
	public boolean isStmtCacheEnabled() {
		return _cache;
	}

	/** 
	 * returns the isolation level for this JDBCFunctionConfig.
	 * @return one of the static constants defined for isolation levels
	 */
	public int getIsolationLevel() {
		return _isolationLevel;
	}

	/** 
	 * sets the isolation level for this JDBCFunctionConfig.
	 * @param level one of the static constants defined for isolation levels
	 * @return void
	 */
	public void setIsolationLevel(int level) {
		_isolationLevel = level;
	}

	/** 
	 * returns description of JDBCFunctionConfig.
	 * @return the description of this JDBCFunctionConfig
	 */
	public String getDescription() {
		return _description;
	}

	/** 
	 * sets description of JDBCFunctionConfig.
	 * @param desc the description for this JDBCFunctionConfig
	 * @return void
	 */
	public void setDescription(String desc) {
		_description = desc;
	}
}
