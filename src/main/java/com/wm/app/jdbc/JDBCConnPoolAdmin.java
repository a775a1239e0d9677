package com.wm.app.jdbc;

import com.wm.app.repov4.IRepoDirectory;
import com.wm.app.repov4.IRepository;
import com.wm.app.repov4.RepositoryException;
import com.wm.app.repov4.RepositoryNoEntryException;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.jdbc.IJDBCConnPoolAdmin;
import com.wm.jdbc.IJDBCConnPoolConfig;
import com.wm.jdbc.IJDBCDriverConfig;
import com.wm.jdbc.IJDBCFunctionConfig;
import com.wm.passman.PasswordManager;
import com.wm.util.BasisSQLException;

import java.sql.SQLException;
import java.util.Vector;

public class JDBCConnPoolAdmin implements IJDBCConnPoolAdmin {

    static final String BUNDLE = "com.wm.app.jdbc.resources.JDBCMgrExcpMsgs";

    //Repository path to the directory where the function alias tables are
    //kept.
    private static final String FUNC_CONFIG_DIR = "FunctionAliasConfig";

    //Repository path to the directory where the connection pool configuration
    //tables are kept.
    private static final String CONN_CONFIG_DIR = "JDBCConnConfig";

    //Repository path to the directory where the driver configuration
    //tables are kept.
    private static final String DRIVER_CONFIG_DIR = "JDBCDriverConfig";

    //Repository path to the directory where the connection and driver alias
    //tables are kept.
    private static final String CONN_DRIVER_XREF = "ConnectionDriverXRef";

    //Repository path to the directory where the function and connection alias
    //tables are kept.
    private static final String FUNC_CONN_XREF = "FunctionConnectionXRef";

    private IRepository _repo;
    private IRepoDirectory _funcCfgDir;
    private IRepoDirectory _connCfgDir;
    private IRepoDirectory _driverCfgDir;
    private IRepoDirectory _connDrvrXref;
    private IRepoDirectory _funcConnXref;
    private PasswordManager _pwMgr;

    /**
     * Each directory under jdbcRoot is created only when absent, so building this object against
     * an existing repository reuses its stored tables.
     */
    public JDBCConnPoolAdmin( IRepository repo, IRepoDirectory jdbcRoot ) throws SQLException {
        _repo = repo;
	    // Stays null until setPasswordManager is called; pool configs handed out before then carry
	    // a null manager.
	    _pwMgr = null;

	    try {
            if( ! jdbcRoot.containsKey( FUNC_CONFIG_DIR ) ) {
                _funcCfgDir = jdbcRoot.createDirectory( FUNC_CONFIG_DIR );
            } else {
                _funcCfgDir = jdbcRoot.getDirectory( FUNC_CONFIG_DIR );
            }

            if( ! jdbcRoot.containsKey( CONN_CONFIG_DIR ) ) {
                _connCfgDir = jdbcRoot.createDirectory( CONN_CONFIG_DIR );
            } else {
                _connCfgDir = jdbcRoot.getDirectory( CONN_CONFIG_DIR );
            }

            if( ! jdbcRoot.containsKey( DRIVER_CONFIG_DIR ) ) {
                _driverCfgDir = jdbcRoot.createDirectory( DRIVER_CONFIG_DIR );
            } else {
                _driverCfgDir = jdbcRoot.getDirectory( DRIVER_CONFIG_DIR );
            }

            if( ! jdbcRoot.containsKey( CONN_DRIVER_XREF ) ) {
                _connDrvrXref = jdbcRoot.createDirectory( CONN_DRIVER_XREF );
            } else {
                _connDrvrXref = jdbcRoot.getDirectory( CONN_DRIVER_XREF );
            }

            if( ! jdbcRoot.containsKey( FUNC_CONN_XREF ) ) {
                _funcConnXref = jdbcRoot.createDirectory( FUNC_CONN_XREF );
            } else {
                _funcConnXref = jdbcRoot.getDirectory( FUNC_CONN_XREF );
            }

            // The five directories are created or opened as one unit and committed together, so a
            // later method never finds only some of them.
            _repo.commit();

        } catch( RepositoryException e ) {
            // A failed rollback is swallowed so that the original repository error is the one
            // wrapped and thrown.
            try {
                _repo.rollback();
            } catch (Exception ee) {}
            throw new BasisSQLException( e );
        }
    }

    //Assign the password manager that stores encrypted passwords for our
    //connection pools.  This MUST be done before calling the get instructions.
    public void setPasswordManager (PasswordManager inPwMgr) {
        this._pwMgr = inPwMgr;
    }

    public PasswordManager getPasswordManager () {
        return _pwMgr;
    }

    //Validate aliases to ensure that they are not null or empty.
    private void checkAlias( String alias ) throws SQLException {
        if( alias != null ) {
            // Only a non-null, non-empty alias returns here; null or "" falls through to the
            // exception, so the inner null test never decides anything.
            if( alias == null || alias.length() != 0 ) {
                return;
            }
        }
        throw new BasisSQLException( "BAJ.0001.0006",BUNDLE, new String[] { alias } );

    }

    /**
     * Fetches all the function aliases in the Repository.
     * @return a list of function aliases
     */
    public String[] getAllFunctionAliases() throws SQLException {
        String[] s = null;
        try {
            s = _funcCfgDir.getAllEntryKeys();
        } catch (Exception e) {
            throw new BasisSQLException( e );
        }
        return s;
    }

    /**
     * Fetches all the driver aliases available in the Repository.
     */
    public String[] getAllDriverAliases() throws SQLException {
        String[] s = null;
        try {
            s = _driverCfgDir.getAllEntryKeys();
        } catch (Exception e) {
            throw new BasisSQLException( e );
        }
        return s;
    }

    /**
     * Fetches all the connection pool aliases available in the Repository.
     */
    public IData getAllConnPoolAliases() throws SQLException {
        String[] keys = null;
        IData alias = JDBCBasicData.create();
        IDataCursor cursor = alias.getCursor();
        try {
            // An empty directory yields an empty IData rather than null.
            keys = _connCfgDir.getAllEntryKeys();
            for ( int i = 0; i < keys.length; i++ ) {
                // The map serves as a set: the value is always Integer 1 and only the keys matter.
                cursor.insertAfter( keys[i], new Integer(1) );
            }
            cursor.destroy();
        } catch (Exception e) {
            throw new BasisSQLException( e );
        }

        return alias;
    }

    /**
     * Removes the connection pool name from the crossreference directory.
     * This is called when the connection pool is deleted from the Repository.
     * @param fconfig  the functionConfig that this pool is associated to.
     * @param pconfig  the connection pool configuration.
     */
    public void removeConnPoolAssociation(IJDBCFunctionConfig fconfig,
                                          IJDBCConnPoolConfig pconfig) throws SQLException {
        IData data = null;
        IDataCursor cursor = null;
        boolean found = false;

        try {
            // A missing function entry surfaces as a wrapped repository error; if get returns
            // null, the cursor call throws and is wrapped the same way.
            data = (IData) _funcConnXref.get( fconfig.getName() );

            cursor = data.getCursor();
            // The loop repeats because the entry may hold the pool name under more than one key,
            // and every one is removed.
            while( cursor.next( pconfig.getName() ) ) {
                cursor.delete();
                found = true;
            }
            cursor.destroy();
            // The entry is written back only when something was removed, so an absent pool name
            // leaves the repository untouched.
            if( found ) {
                _funcConnXref.update( fconfig.getName(), data );
            }
        } catch (Exception e) {
            if( cursor != null ) {
                cursor.destroy();
            }
            throw new BasisSQLException( e );
        }

    }

    /**
     * Remove the driver name from the crossreference directory.
     * This is called when the driver configuration is deleted from the
     * Repository.
     * @param pconfig  the connection pool configuration.
     * @param dconfig  the driver configuration.
     */
    public void removeDriverAssociation(IJDBCConnPoolConfig pconfig,
                                        IJDBCDriverConfig dconfig) throws SQLException {
        IData data = null;
        IDataCursor cursor = null;
        boolean found = false;
        try {
            data = (IData) _connDrvrXref.get( dconfig.getName() );

            cursor = data.getCursor();
            // Every key equal to the pool name is removed, not just the first.
            while( cursor.next( pconfig.getName() ) ) {
                cursor.delete();
                found = true;
            }
            cursor.destroy();
            // Nothing is written when the pool was not listed under this driver.
            if( found ) {
                _connDrvrXref.update( dconfig.getName(), data );
            }
        } catch (Exception e) {
            if( cursor != null ) {
                cursor.destroy(); 
            }
            throw new BasisSQLException( e );
        }
    }

    /**
     * Retrieves the function alias that associated to a connection pool.
     * @param pconfig  the connection pool configuration we are retrieving from.
     * @return a list of functions associated to this pool.
     */
    public String[] getAssocFunctionAliases(IJDBCConnPoolConfig pconfig)  throws SQLException {
        String[] keys = null;
        IData data = null;
        IDataCursor cursor = null;
        String[] s = null;
        Vector alias = new Vector();

        try {
            // Every function entry is scanned, so the cost grows with the number of functions in
            // the cross-reference directory.
            keys = _funcConnXref.getAllEntryKeys();
            for( int i = 0; i < keys.length; i++ ) {
                data = (IData) _funcConnXref.get( keys[i] );
                cursor = data.getCursor();
                // A function whose entry holds the pool name under several keys is added once per
                // key, so the result can contain the same alias more than once.
                while( cursor.next( pconfig.getName() ) ) {
                    alias.addElement( keys[i] );
                }
                cursor.destroy();
                // Reset so the catch block does not destroy a cursor that was already destroyed.
                cursor = null;
            }
            s = new String[ alias.size() ];
            alias.copyInto( s );
            alias.removeAllElements();
        } catch (Exception e) {
            if( cursor != null ) {
                cursor.destroy();
            }
            throw new BasisSQLException( e );
        }

        return s;
    }

    /**
     * Retrieves the connection pool name that has associated to this driver.
     * @param dconfig  the driver configuration that we're retrieving from
     * @return  the connection pools assigned to this driver.
     */
    public IData getAssocConnPoolAliases(IJDBCDriverConfig dconfig) throws SQLException {
        IData data = null;
        IDataCursor cursor = null;
        IData alias = JDBCBasicData.create();
        IDataCursor acursor = alias.getCursor();

        try {
            // The keys of the returned IData are the pool names stored for this driver; values are
            // copied as stored, normally Integer 1.
            data = ( IData ) _connDrvrXref.get( dconfig.getName() );
            cursor = data.getCursor();
            // The copy is a new IData, so changes to the result do not alter the stored entry.
            while( cursor.next() ) {
                acursor.insertAfter( cursor.getKey(), cursor.getValue() );
            }
            cursor.destroy();
            acursor.destroy();
        } catch (Exception e) {
            if( cursor != null ) {
                cursor.destroy();
            }
            if( acursor != null ) {
                acursor.destroy();
            }
            throw new BasisSQLException( e );
        }
        return alias;
    }

    /**
     * Checks to see whether or not any function is associated to a
     * connection pool.
     * @param pconfig  the connection pool configuration.
     * @return true if a function uses this connection pool.
     */
    public boolean hasFunctionAssociated(IJDBCConnPoolConfig pconfig)  throws SQLException {
        boolean rc = false;

        try {
            // The length test works even when the same function appears twice; only zero matters
            // here.
            String[] s = getAssocFunctionAliases(pconfig);
            rc = (s.length > 0);
        } catch (BasisSQLException e) {
            Throwable ex2 = e.getWrappedException();
            if(ex2 != null) {
                // A missing cross-reference entry means nothing is associated, so this reports
                // false instead of failing.
                if((ex2 instanceof RepositoryNoEntryException)) {
                    return false;
                }
            }
            throw e;
        } catch (Exception e) {
            throw new BasisSQLException( e );
        }
        return rc;
    }

    /**
     * Checks to see whether a connection pool has been associated to a
     * driver.
     * @param dconfig  the driver configuration.
     * @return true if a connection pool uses this driver.
     */
    public boolean hasConnPoolAssociated(IJDBCDriverConfig dconfig)  throws SQLException {
        boolean rc = false;
        IDataCursor cursor = null;

        try {
            IData s = getAssocConnPoolAliases(dconfig);
            cursor = s.getCursor();
            // True when the driver's entry holds at least one pool key; an entry that exists but
            // is empty gives false.
            rc = cursor.next();
            cursor.destroy();
        } catch (BasisSQLException e) {
            Throwable ex2 = e.getWrappedException();
            // As above, a driver never associated has no entry, and that counts as no pools rather
            // than an error.
            if (ex2 != null && (ex2 instanceof RepositoryNoEntryException)) {
                if( cursor != null ) {
                    cursor.destroy();
                }
                return false;
            }
            if( cursor != null ) {
                cursor.destroy();
            }
            throw e;
        } catch (Exception e) {
            if( cursor != null ) {
                cursor.destroy();
            }
            throw new BasisSQLException( e );
        }
        return rc;
    }

    /**
     * Instantiates a new IJDBCFunctionConfig object.
     * Use this method to construct a new IJDBCFunctionConfig if you want
     * to store it in the Repository with
     * IJDBCConnPoolAdmin.addFunctionConfig.
     * @return a new IJDBCFunctionConfig.
     */
    public IJDBCFunctionConfig createFunctionConfig() {
        return ( IJDBCFunctionConfig) new JDBCFunctionConfig();
    }

    /**
     * Stores the IJDBCFunctionConfig in the Repository.
     * @param config  the functionConfig object we're storing in the Repository
     */
    public void addFunctionConfig( IJDBCFunctionConfig config) throws SQLException {
        try {
            // Names must be unique within the function directory; a second add with the same name
            // fails with BAJ.0001.0003.
            if( _funcCfgDir.containsKey( config.getName() ) ) {
                throw new BasisSQLException( "BAJ.0001.0003",BUNDLE, new String[] { "Function", config.getName() } );
            }
            // Not committed here; the caller must call commit.
            _funcCfgDir.insert( config.getName(), config );
        } catch (RepositoryException e) {
            throw new BasisSQLException( e );
        }
    }

    /**
     * Deletes entire IJDBCFunctionConfig information in the Repository.
     * @param config  the functionConfig object we're deleting from the Repository
     */
    public void deleteFunctionConfig( IJDBCFunctionConfig config) throws SQLException {
        try {
            // Deleting a name that is absent fails with BAJ.0001.0004 instead of passing silently.
            if( !_funcCfgDir.containsKey( config.getName() ) ) {
                throw new BasisSQLException( "BAJ.0001.0004",BUNDLE, new String[] { "Function", config.getName() } );
            }
            // Only the function config is removed; its cross-reference entry is left for
            // removeConnPoolAssociation.
            _funcCfgDir.delete( config.getName() );
        } catch (RepositoryException e) {
            throw new BasisSQLException( e );
        }
    }

    /**
     * Updates the IJDBCFunctionConfig stored in the Repository.
     * @param config  thefunctionConfig object we want to use to update the
     *                functionConfig object we have in the Repository.  The
     * Repository and this method will find a functionConfig on name.
     * <P>
     * <b>Note:</b> This method does not validate whether or not the
     * connection pool name actually exists.
     */
    public void updateFunctionConfig( IJDBCFunctionConfig config) throws SQLException {
        try {
            // Update needs an existing entry; use addFunctionConfig for a new name.
            if( !_funcCfgDir.containsKey( config.getName() ) ) {
                throw new BasisSQLException( "BAJ.0001.0004",BUNDLE, new String[] { "Function", config.getName() } );
            }
            _funcCfgDir.update( config.getName(), config );
        } catch (RepositoryException e) {
            throw new BasisSQLException( e );
        }
    }

    /**
     * Instantiates a new ConnPoolConfig object.
     * Use this method to construct a new ConnPoolConfig if you want
     * to store it in the Repository with
     * IJDBCConnPoolAdmin.addConnPoolConfig.
     * @return a new connPoolConfig.
     */
    public IJDBCConnPoolConfig createConnPoolConfig() {
        JDBCConnPoolConfig returnCfg = new JDBCConnPoolConfig();

        // The new config is given the current password manager, which is null if
        // setPasswordManager has not run.
        returnCfg.setPasswordManager( _pwMgr );
        return returnCfg;
    }

    /**
     * Stores the IJDBCConnPoolConfig in the Repository.
     * @param config  the ConnPoolConfig object we're storing in the Repository
     */
    public void addConnPoolConfig( IJDBCConnPoolConfig config) throws SQLException {
        try {
            // Pool names must be unique; a duplicate fails with BAJ.0001.0003.
            if( _connCfgDir.containsKey( config.getName() ) ) {
                throw new BasisSQLException( "BAJ.0001.0003",BUNDLE, new String[] { "Connection Pool", config.getName() } );
            }
            _connCfgDir.insert( config.getName(), config );
        } catch (RepositoryException e) {
            throw new BasisSQLException( e );
        }
    }

    /**
     * Deletes the oldest version of the connection pool configuration from
     * the Repository version history.
     * @param config  the IJDBCConnPoolConfig object we're deleting from
     * the Repository.
     */
    public void deleteConnPoolConfigVersion( IJDBCConnPoolConfig config) throws SQLException {
        try {
            if( !_connCfgDir.containsKey( config.getName() ) ) {
                throw new BasisSQLException( "BAJ.0001.0004",BUNDLE, new String[] { "Connection Pool", config.getName() } );
            }
            // Only the oldest stored version is removed; the pool entry itself remains.
            _connCfgDir.deleteOldestVersion( config.getName() );
        } catch (RepositoryException e) {
            throw new BasisSQLException( e );
        }
    }

    /**
     * Deletes entire IJDBCConnPoolConfig information in the Repository.
     * @param config  the IJDBCConnPoolConfig object we're deleting from the Repository
     */
    public void deleteConnPoolConfig( IJDBCConnPoolConfig config) throws SQLException {
        try {
            if( !_connCfgDir.containsKey( config.getName() ) ) {
                throw new BasisSQLException( "BAJ.0001.0004",BUNDLE, new String[] { "Connection Pool", config.getName() } );
            }
            // Removes the pool and all its versions; cross-reference entries are not touched here.
            _connCfgDir.delete( config.getName() );
        } catch (RepositoryException e) {
            throw new BasisSQLException( e );
        }
    }

    /**
     * Updates the IJDBCConnPoolConfig stored in the Repository.
     * @param config  the connection pool configuration we want to use to
     *                update the one we have in the Repository.  The
     * Repository and this method will find a connection pool configuration
     * on name.
     */
    public void updateConnPoolConfig( IJDBCConnPoolConfig config) throws SQLException {
        try {
            if( !_connCfgDir.containsKey( config.getName() ) ) {
                throw new BasisSQLException( "BAJ.0001.0004",BUNDLE, new String[] { "Connection Pool", config.getName() } );
            }
            _connCfgDir.update( config.getName(), config );
        } catch (RepositoryException e) {
            throw new BasisSQLException( e );
        }

    }

    /**
     * Instantiates a new JDBCDriverConfig object.
     * Use this method to construct a new JDBCDriverConfig if you want
     * to store it in the Repository with
     * IJDBCConnPoolAdmin.addDriverConfig.
     * @return a new IJDBCDriverConfig.
     */
    public IJDBCDriverConfig createDriverConfig() {
        return (IJDBCDriverConfig)(new JDBCDriverConfig());
    }

    /**
     * Stores the IJDBCDriverConfig in the Repository.
     * @param config  the DriverConfig object we're storing in the Repository
     */
    public void addDriverConfig( IJDBCDriverConfig config) throws SQLException {
        try {
            // Driver names must be unique; a duplicate fails with BAJ.0001.0003.
            if( _driverCfgDir.containsKey( config.getName() ) ) {
                throw new BasisSQLException( "BAJ.0001.0003",BUNDLE, new String[] { "Driver", config.getName() } );
            }
            _driverCfgDir.insert( config.getName(), config );
        } catch (RepositoryException e) {
            throw new BasisSQLException( e );
        }
    }

    /**
     * Deletes entire IJDBCDriverConfig information in the Repository.
     * @param config  the IJDBCDriverConfig object we're deleting from
     * the Repository.
     */
    public void deleteDriverConfig( IJDBCDriverConfig config) throws SQLException {
        try {
            if( !_driverCfgDir.containsKey( config.getName() ) ) {
                throw new BasisSQLException( "BAJ.0001.0004",BUNDLE, new String[] { "Driver", config.getName() } );
            }
            // Cross-reference entries for this driver are not removed here.
            _driverCfgDir.delete( config.getName() );
        } catch (RepositoryException e) {
            throw new BasisSQLException( e );
        }
    }

    /**
     * Updates the IJDBCDriverConfig stored in the Repository.
     * @param config  the driver configuration we want to use to update the
     *                one we have in the Repository.  The
     * Repository and this method will find a driver configuration on name.
     */
    public void updateDriverConfig( IJDBCDriverConfig config) throws SQLException {
        try {
            if( !_driverCfgDir.containsKey( config.getName() ) ) {
                throw new BasisSQLException( "BAJ.0001.0004",BUNDLE, new String[] { "Driver", config.getName() } );
            }
            _driverCfgDir.update( config.getName(), config );
        } catch (RepositoryException e) {
            throw new BasisSQLException( e );
        }
    }

    /**
     * Associates an alias with a connection pool configuration. As a result,
     * this will call fcfg.setConnPoolAlias() to associate the pool alias to
     * the IJDBCFunctionConfig pass in.
     * @param fcfg  IJDBCFunctionConfig object to associate.
     * @param config  the connection pool configuration we're using
     */
    public void associateFunction( IJDBCFunctionConfig fcfg,
                                   IJDBCConnPoolConfig config) throws SQLException {
        IData data = null;
        IDataCursor cursor = null;

        try {
            // First association for this function: a new one-key table is built and inserted,
            // since update would fail on a missing key.
            if( !_funcConnXref.containsKey( fcfg.getName() ) ) {
                data = JDBCBasicData.create();
                cursor = data.getCursor();
                cursor.insertAfter( config.getName(), new Integer(1) );
                cursor.destroy();
                // The function config is updated before the cross-reference is written, and both
                // depend on the caller's commit or rollback to stay in step.
                fcfg.setConnPoolAlias( config.getName() );
                // update requires the function to be already stored in its directory, so
                // addFunctionConfig must come first.
                _funcCfgDir.update( fcfg.getName(), fcfg );
                _funcConnXref.insert( fcfg.getName(), data );
            } else {
                data = ( IData ) _funcConnXref.get( fcfg.getName() );
                cursor = data.getCursor();

                // A pool already listed for this function is rejected with BAJ.0001.0005, so the
                // same pair is never stored twice.
                if( cursor.first( config.getName() ) ) {
                    cursor.destroy();
                    throw new BasisSQLException( "BAJ.0001.0005",BUNDLE,
                        new String[] {
                            "Function", fcfg.getName(),
                            "Connection Pool", config.getName()
                        }
                    );
                }
                // The new pool name is added beside any names already stored, so one function
                // entry can list several pools.
                cursor.insertAfter( config.getName(), new Integer(1) );
                cursor.destroy();
                fcfg.setConnPoolAlias( config.getName() );
                _funcCfgDir.update( fcfg.getName(), fcfg );
                _funcConnXref.update( fcfg.getName(), data );
            }
        } catch (Exception e) {
            throw new BasisSQLException( e );
        }
    }

    /**
     * Associates a connection pool with a driver configuration. As a result,
     * this will call pcfg.setDriverAlias() to associate the driver alias to
     * the IJDBCConnPoolConfig pass in.
     * @param pcfg  IJDBCConnPoolConfig object to associate.
     * @param config  the driver configuration we're using.
     */
    public void associateConnPool( IJDBCConnPoolConfig pcfg,
                                   IJDBCDriverConfig config) throws SQLException {
        IData data = null;
        IDataCursor cursor = null;

        try {
            // The cross-reference is keyed by driver name, unlike the function table which is
            // keyed by function name.
            if( !_connDrvrXref.containsKey( config.getName() ) ) {
                data = JDBCBasicData.create();
                cursor = data.getCursor();
                cursor.insertAfter( pcfg.getName(), new Integer(1) );
                cursor.destroy();
                pcfg.setDriverAlias( config.getName() );
                // update requires the pool to be already stored, so addConnPoolConfig must come
                // first.
                _connCfgDir.update( pcfg.getName(), pcfg );
                _connDrvrXref.insert( config.getName(), data );
            } else {
                data = ( IData ) _connDrvrXref.get( config.getName() );
                cursor = data.getCursor();

                // The same pool listed twice for one driver is rejected with BAJ.0001.0005.
                if( cursor.first( pcfg.getName() ) ) {
                    cursor.destroy();
                    throw new BasisSQLException( "BAJ.0001.0005",BUNDLE,
                        new String[] {
                            "Connection Pool", pcfg.getName(),
                            "Driver", config.getName()
                        }
                    );
                }
                // Other pools already tied to this driver are kept; this key is appended to them.
                cursor.insertAfter( pcfg.getName(), new Integer(1) );
                cursor.destroy();
                pcfg.setDriverAlias( config.getName() );
                _connCfgDir.update( pcfg.getName(), pcfg );
                _connDrvrXref.update( config.getName(), data );
            }
        } catch (Exception e) {
            throw new BasisSQLException( e );
        }
    }

    /**
     * Add, delete, update and associate methods do not commit; their changes persist only after
     * this is called.
     */
    public void commit() throws SQLException {
        try {
            _repo.commit();
        } catch( RepositoryException e ) {
            throw new BasisSQLException( e );
        }
    }

    /**
     * Discards every uncommitted change made through the shared repository, not just those of one
     * method.
     */
    public void rollback() throws SQLException {
        try {
            _repo.rollback();
        } catch( RepositoryException e ) {
            throw new BasisSQLException( e );
        }
    }

    /**
     * Fetches the function configuration associated to an alias from
     * the Repository.
     * @param alias  the alias the function uses.
     * @return the function configuration for the alias.
     */
    public IJDBCFunctionConfig getFunctionConfig(String alias) throws SQLException {
        IJDBCFunctionConfig funcCfg = null;

        checkAlias( alias );

        try {
            // The cast fails with ClassCastException if the stored object is not a function
            // config; only RepositoryException is wrapped here.
            funcCfg = (IJDBCFunctionConfig) _funcCfgDir.get( alias );
        } catch( RepositoryException e ) {
            throw new BasisSQLException( e );
        }
        return funcCfg;
    }

    /**
     * Fetches all the function configurations information in the Repository.
     * @return a list of function configuration information.
     */
    public IJDBCFunctionConfig[] getAllFunctionConfig() throws SQLException {
        IJDBCFunctionConfig[] funcs;
        Vector tempfuncs = new Vector();

        try {
            IJDBCFunctionConfig c;
            // Elements are cast one by one, so a stored object of another type fails the whole
            // call with a wrapped exception.
            Object[] elements = _funcCfgDir.getAllEntryElements();
            for ( int i = 0; i < elements.length; i++ ) {
                c = ( IJDBCFunctionConfig ) elements[i];
                tempfuncs.addElement( c );
            }

            funcs = new IJDBCFunctionConfig[ tempfuncs.size() ];
            tempfuncs.copyInto( (Object[]) funcs );
            tempfuncs.removeAllElements();
        } catch( Exception e ) {
            throw new BasisSQLException( e );
        }

        return(funcs);
    }

    /**
     * Fetches the connection pool configuration from the Repository for
     * a particular name.
     * @param alias  the connection pool alias name.
     * @return the connection pool configuration assigned to the alias.
     */
    public IJDBCConnPoolConfig getConnPoolConfig(String alias) throws SQLException {
        IJDBCConnPoolConfig poolCfg = null;

        checkAlias( alias );

        try {
            // The manager must be attached on every fetch because it is not assumed to be kept
            // with the stored config.
            poolCfg = (IJDBCConnPoolConfig) _connCfgDir.get( alias );
            //poolCfg is maybe NULL when connection pool is not found in Reposi.
            if (poolCfg != null)
                poolCfg.setPasswordManager( _pwMgr );
        } catch (RepositoryException e) {
            throw new BasisSQLException( e );
        }
        return poolCfg;
    }

    /**
     * Fetches all the connection pool configurations from the Repository.
     * @return a list of connection pool configuration information.
     */
    public IJDBCConnPoolConfig[] getAllConnPoolConfig() throws SQLException {
        IJDBCConnPoolConfig[] conns;
        Vector tempconns = new Vector();
        try {
            IJDBCConnPoolConfig c;
            Object[] elements = _connCfgDir.getAllEntryElements();

            for (int i = 0; i < elements.length; i++) {
                c = (IJDBCConnPoolConfig) elements[i];
                tempconns.addElement( c );
                // Null elements are kept in the result array but are not given the manager.
                if( c != null ) {
                    c.setPasswordManager(_pwMgr);
                }
            }

            conns = new IJDBCConnPoolConfig[ tempconns.size() ];
            tempconns.copyInto((Object[])conns);
            tempconns.removeAllElements();
        } catch (Exception e) {
            throw new BasisSQLException( e );
        }

        return conns;
    }


    /**
     * Fetches the driver configuration information from the Repository.
     */
    public IJDBCDriverConfig getDriverConfig(String alias) throws SQLException {
        IJDBCDriverConfig driverCfg = null;

        checkAlias( alias );
        try {
          // Only RepositoryException is wrapped; a cast failure propagates as is.
          driverCfg = (IJDBCDriverConfig) _driverCfgDir.get(alias);
        } catch (RepositoryException e) {
          throw new BasisSQLException( e );
        }
        return driverCfg;

    }

    /**
     * Fetches all the driver configuration information from the Repository.
     * @return a list of driver configuration information.
     */
    public IJDBCDriverConfig[] getAllDriverConfig() throws SQLException {
        IJDBCDriverConfig[] drivers;
        Vector tempdrivers = new Vector();
        try {
            IJDBCDriverConfig c;
            // An empty directory gives a zero-length array, not null.
            Object[] elements = _driverCfgDir.getAllEntryElements();

            for ( int i = 0; i < elements.length; i++ ) {
                c = (IJDBCDriverConfig) elements[i];
                tempdrivers.addElement(c);
            }

            drivers = new IJDBCDriverConfig[tempdrivers.size()];
            tempdrivers.copyInto((Object[])drivers);
            tempdrivers.removeAllElements();
       } catch (Exception e) {
           throw new BasisSQLException( e );
       }

       return drivers;
    }

}
