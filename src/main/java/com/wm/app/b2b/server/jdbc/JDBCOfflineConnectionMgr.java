package com.wm.app.b2b.server.jdbc;

import com.merant.datadirect.jdbc.extensions.ExtEmbeddedConnection;
import com.wm.util.io.Console;
import com.wm.util.security.WmSecureString;

import intersolv.jdbc.SlExtensionInterface;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.IOException;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Properties;

/**
 * A JDBCOfflineConnectionMgr object maintains the database parameters and opens connections
 * to the database for a database driver and RDB function in a JDBC adapter.  Each configured
 * JDBC RDB function has its own JDBCOfflineConnectionMgr object that is
 * used to access the database.
 *
 */
public class JDBCOfflineConnectionMgr {

    //////////////////////////////////////////////////////////////////////////////////
    // Static fields and methods.  Used to configure the environment
    //////////////////////////////////////////////////////////////////////////////////

    // URL of the embedded Derby database instance
    public static String EMBEDDED_URL = "jdbc:derby:embedded;create=true";

    // Name of the system property which sets the Derby DB directory.
    public static final String DERBY_HOME_PROP = "derby.system.home";

    // Name of the directory under SERVER_DIR which is used by Derby.
    public static final String DERBY_DIR = "db";

    // Name of the system property containing the Derby DB directory for test cases
    public static final String DERBY_TEST_HOME_PROP = "watt.server.test.dbDir";

    // String representing the oracle driver
    static final String ORACLE_DRIVER = "com.wm.dd.jdbc.oracle.OracleDriver";

    // String representing the SQL Server driver
    static final String SQLSVR_DRIVER = "com.wm.dd.jdbc.sqlserver.SQLServerDriver";

    // String representing the Sybase driver
    static final String SYBASE_DRIVER = "com.wm.dd.jdbc.sybase.SybaseDriver";

    // String representing the DB2 driver
    static final String DB2_DRIVER = "com.wm.dd.jdbc.db2.DB2Driver";

    // String representing the embedded derby driver
    static final String DERBY_DRIVER = "org.apache.derby.jdbc.EmbeddedDriver";

    // string representing the oem key
    static final String OEM_KEY = "webMethods";

    // Hashtable of JDBC adapter connection managers.
    private static Hashtable<String,JDBCOfflineConnectionMgr> _connMgrs = null;

    // A BufferedReader object to read input from the console.
    private static BufferedReader _input;

    // The Integration Server install directory
    private static String _serverDir;

    // indicates the server will run with embedded database only.
    private static boolean _embedded = false;

    // indicates if useSybase setting is enabled
    private static boolean _useSybase = false;

    // Embedded driver object.
    private static Driver _embeddedDriver = null;

    // Embedded derby connection
    private static Connection _embeddedConnection = null;

    /**
     * Initialize the JDBCOfflineConnectionMgr.
     *
     * @param serverDir  The name of the webMethods Integration Server install directory
     * @param embedded   flag indicating if server will run with embedded derby db only
     * @param input      A reader for reading user input
     */
    public static void init(String serverDir, boolean embedded, BufferedReader input) throws Exception
    {
        _serverDir = serverDir;
        _embedded = embedded;
        _input = input;

        // Boolean.getBoolean reads a system property, not a string, so the Sybase option appears
        // only when the JVM was started with watt.server.jdbc.useSybase=true.
        _useSybase = Boolean.getBoolean("watt.server.jdbc.useSybase");

        // If JDBC adapter has been enabled to run with in embedded mode
        // then Load Derby driver and set new embedded derby URL
        if(_embedded) {

          // Load and register the Derby driver only once.
          if(_embeddedDriver == null) {
		        // With serverDir "/opt/IS" this yields "/opt/IS/db" on Unix; Derby reads
		        // derby.system.home when the driver boots, so the property must be set before the
		        // driver class is loaded below.
		        String dbDirectory = _serverDir + File.separatorChar + DERBY_DIR;

            // Set the location of the derby database to <serverDir>/db
            System.setProperty(DERBY_HOME_PROP, dbDirectory);

            // Register the Derby JDBC driver with JDBC Driver Manager
            Class driverClass = Class.forName(DERBY_DRIVER);
	          _embeddedDriver = (Driver) driverClass.newInstance();
	          // Because _embeddedDriver is static and checked for null, a second init call reuses
	          // the registered driver instead of registering a duplicate with DriverManager.
	          DriverManager.registerDriver(_embeddedDriver);
          }


          // Save the embedded configuration.
          JDBCOfflineConfig.saveConfiguration(_serverDir,
                                             "ISInternal",
                                             DERBY_DRIVER,
                                             EMBEDDED_URL,
                                             null,
                                             null);
        }

        // Initialize reading and writing of the JDBC function properties
    JDBCOfflineConfig.init(new File(serverDir), false);

        // Functions must be loaded before enumerating them, otherwise _connMgrs starts empty and
        // every alias falls through to the prompting path.
        JDBCOfflineConfig.loadAllJDBCFunctions();

        // Instantiate each JDBCOfflineConnectionMgr object and add them to the hashtable _connMgrs.
        // A configuration is given, so no connection parameters are prompted for.
	_connMgrs = new Hashtable<String,JDBCOfflineConnectionMgr>();
        JDBCOfflineConfigData cfg;
        String alias;
        Enumeration functions = JDBCOfflineConfig.getJDBCFunctions();
        while(functions.hasMoreElements())
        {
            cfg = (JDBCOfflineConfigData)functions.nextElement();
            alias = cfg.getJDBCFunctionConfig().getName();
            // A later function with the same name replaces the earlier manager in the table, so
            // only one manager per alias survives.
            _connMgrs.put(alias, new JDBCOfflineConnectionMgr(alias, cfg, true));
        }
        
    }

    /**
     * Get the JDBCOfflineConnecitonMgr for a specified alias.
     *
     * @param alias
     *            The alias name of the JDBC RDB adapter connection definition.
     * @return A JDBCOfflineConnectionMgr object.
     */
    public static JDBCOfflineConnectionMgr getConnectionMgr(String alias) throws Exception
    {
	return getConnectionMgr(alias, true);
    }

    /**
     * Get the JDBCOfflineConnecitonMgr for a specified alias.
     *
     * @param alias
     *            The alias name of the JDBC RDB adapter connection definition.
     * @param prompt flag indicating whether to prompt for properties
     * @return A JDBCOfflineConnectionMgr object.
     */
    public static JDBCOfflineConnectionMgr getConnectionMgr(String alias, boolean prompt) throws Exception
    {
	// _connMgrs is only created by init; calling this before init throws NullPointerException.
	JDBCOfflineConnectionMgr mgr = _connMgrs.get(alias);
	if (mgr == null)
	    mgr = new JDBCOfflineConnectionMgr(alias, null, prompt);
	// An alias that is missing is constructed once and cached, so later calls never prompt again
	// for it.
	_connMgrs.put(alias, mgr);
	return mgr;

    }

    //////////////////////////////////////////////////////////////////////////////////
    // Instance variables and methods.  Used to obtain an open database connection
    //////////////////////////////////////////////////////////////////////////////////

    // Connection parameters for this alias
    private JDBCOfflineConfigData _cfg = null;
    private String _alias = null;
    private String _url = null;
    private String _user = null;
    private String _password = null;
    private String _drvName = null;
    private Driver _driver = null;


    /**
     * Private constructor.  Use static getConnectionMgr() to get connection manager for
     * a given JDBC connection alias
     */
    private JDBCOfflineConnectionMgr(String alias, JDBCOfflineConfigData cfg, boolean prompt) throws Exception
    {
        // Save the alias
        _alias = alias;

        // If server is running with embedded database then
        // use the embedded driver directly.
        if(_embedded == true) {
          // In embedded mode every alias shares the single Derby driver and the constructor skips
          // configuration and prompting, so _drvName is set to the Derby driver name.
          _driver = _embeddedDriver;
          _drvName = DERBY_DRIVER;
          return;
        }

        // A null cfg with prompt false leaves _drvName and _url null (Class.forName(null) then
        // throws, the catch sets _driver to null and getConnection later reports "Not
        // initialized"), except for the server's own functions, which have no pool of their own
        // when they use the embedded database, as the server does then, with its tables.
        if (cfg == null)
        {
	    if (prompt)
            {
		promptForParameters(alias);
		// Save the new values to the configuration
		JDBCOfflineConfig.saveConfiguration(_serverDir, alias, _drvName, _url, _user, _password);
	    }
	    else if ("ISInternal".equals(alias) || "Xref".equals(alias))
	    {
		_drvName = DERBY_DRIVER;
		_url = EMBEDDED_URL;
		EmbeddedDBCreator.initializeEmbeddedDatabase(_serverDir);
	    }

        }
        else
        {
            _cfg = cfg;
            _url = cfg.getURL();
            _user = cfg.getUser();
            _password = cfg.getPassword();
            _drvName = cfg.getDriverName();
        }


	try {
	    // Register the JDBC driver with JDBC Driver Manager
	    Class.forName(_drvName);
	    // Class.forName lets the driver register itself; getDriver then picks whichever registered
	    // driver accepts _url, which may not be the class just named.
	    _driver = DriverManager.getDriver(_url);
	}
	catch(Exception e)
        {
	    _driver = null;
      e.printStackTrace();
	}
    }


    /**
     * Open a connection using the database parameters for this driver and return it to the caller.
     *
     * @return Connection A JDBC connection object.
     * @exception SQLException
     *                If an error occurs while getting the connection
     */
     public Connection getConnection() throws SQLException
     {
       if (_driver == null) {
	throw new IllegalStateException("Not initialized.  Must first call JDBCOfflineConnectionMgr.init.");
       }

       // The test is on the static embedded driver, so once init has loaded Derby every manager
       // returns the shared embedded connection regardless of its own URL.
       if(_embeddedDriver != null) {
        return getEmbeddedConnection();
       }


	Connection c = DriverManager.getConnection(_url, _user, _password);

	// Unlock the driver connection with the OEM id, using whichever
	// extension interface the connection supports.
	boolean unlocked = false;
	try {
	    // Extension interfaces are tried in order and the second is used only if the first did not
	    // unlock the connection; NoClassDefFoundError is caught because either interface may be
	    // absent at runtime.
	    if (c instanceof ExtEmbeddedConnection) {
		((ExtEmbeddedConnection) c).unlock(OEM_KEY);
		unlocked = true;
	    }
	} catch (NoClassDefFoundError ignore) {
	    // The extension classes are not available
	}

	try {
	    if (!unlocked && c instanceof SlExtensionInterface) {
		((SlExtensionInterface) c).setOemId(OEM_KEY);
	    }
	} catch (NoClassDefFoundError ignore) {
	    // The extension classes are not available
	}

	return c;
     }

     /**
      * Open a connection using the embedded database parameters for this driver and return it to the caller.
      *
      * @return Connection A JDBC connection object.
      * @exception SQLException
      *                If an error occurs while getting the connection
      */
      public Connection getEmbeddedConnection() throws SQLException
      {
        if (_driver == null) {
 	       throw new IllegalStateException("Not initialized.  Must first call JDBCOfflineConnectionMgr.init.");
        }

        // If we are connecting to embedded JDBC Adapter db then
        // make sure the embedded driver was loaded.
        if(_embeddedDriver == null)
          return null;

          // If we don't have an embedded connection then create a new one
          if(_embeddedConnection == null) {

            // Check to see if the name of the embedded database has been overridden for tests.
            String testDBDir = System.getProperty(DERBY_TEST_HOME_PROP);
            // An empty or unset test directory keeps the default URL; the override rewrites the
            // static EMBEDDED_URL, so toString and later callers see the test URL too.
            if (testDBDir != null && testDBDir.length() > 0) {
              EMBEDDED_URL = "jdbc:derby:" + testDBDir + ";create=true";
            }

	    // The connection is created once and cached statically, so all callers share one Derby
	    // connection and closing it affects every user of this class.
	    _embeddedConnection = DriverManager.getConnection(EMBEDDED_URL,new Properties());
          }

	  return _embeddedConnection;
      }


    /**
     * Get the database vendor for this driver.  The values the JDBCOfflineConnectionMgr
     * recognizes are listed below.
     * <ul>
     * <li>Derby = 0</li>
     * <li>Oracle = 1</li>
     * <li>SQL Server = 2</li>
     * <li>DB2 = 3</li>
     * <li>Sybase = 4</li>
     * <li>Unknown = -1</li>
     * </ul>
     *
     * @return int The vendor code for the database type.
     * @exception IllegalStateException
     *                If this driver is uninitialized
     */
    public int getDBVendor()
    {
        int dbVendor = -1; // unknown

        if (_drvName == null)
            throw new IllegalStateException();

	// Matching is by exact driver class name; any other name, including a custom driver, yields
	// -1.
	if (_drvName.equals(ORACLE_DRIVER))
            dbVendor = 1; // Oracle
        else if (_drvName.equals(SQLSVR_DRIVER))
            dbVendor = 2; // SQL Server
        else if(_drvName.equals(SYBASE_DRIVER))
            dbVendor = 4; // Sybase
        else if(_drvName.equals(DB2_DRIVER))
            dbVendor = 3; // DB2
	else if (_drvName.equals(DERBY_DRIVER))
	    // special vendor code used for derby
            dbVendor = 0;

        return dbVendor;
    }


    /**
     * Prompts the user for database parameters for the connection.
     *
     * @exception IOException
     *                If an I/O error occurs.
     */
    private void promptForParameters(String alias) throws IOException
    {
	System.out.println("\nSpecify database connection paramaters for the " + alias + " function.\n");

	// use interactive mode to prompt for parameters
	if (_drvName != null) {

	    System.out.println("Use this database driver?: " + _drvName);
	    System.out.println("[Y]Yes or [N]No..............................: ");
	    String answer = null;
	    // Only Y or N (any case) ends the loop, and Y leaves the current value in place; end of
	    // input ends the prompting.
	    while (answer == null) {
		answer = readInputLine();
		if ("Y".equalsIgnoreCase(answer))
		    continue;
		else if ("N".equalsIgnoreCase(answer))
		    _drvName = null;
		else
		    answer = null;
	    }
	}

	String dbAbbrev = null;
	// prompt the user for a database type until a valid abbreviation is given.
	while (_drvName == null) {
	    System.out.println("\nEnter database vendor");
	    if (_useSybase)
		System.out.print("[O]Oracle, [S]SQL Server, [Y]Sybase or [D]DB2: ");
	    else
		System.out.print("[O]Oracle, [S]SQL Server or [D]DB2...........: ");

	    dbAbbrev = readInputLine();
	    if ("O".equalsIgnoreCase(dbAbbrev))
		_drvName = ORACLE_DRIVER;
	    else if ("S".equalsIgnoreCase(dbAbbrev))
		_drvName = SQLSVR_DRIVER;
	    else if ("Y".equalsIgnoreCase(dbAbbrev))
		_drvName = SYBASE_DRIVER;
	    else if ("D".equalsIgnoreCase(dbAbbrev))
		_drvName = DB2_DRIVER;
	    else
		dbAbbrev = null;
	}

	if (_url != null) {
	    System.out.println("Use this database URL?: " + _url);
	    System.out.println("[Y]Yes or [N]No..............................: ");
	    String answer = null;
	    while (answer == null) {
		answer = readInputLine();
		if ("Y".equalsIgnoreCase(answer))
		    continue;
		else if ("N".equalsIgnoreCase(answer))
		    _url = null;
		else
		    answer = null;
	    }
	}

	// An empty line is accepted as the URL; the same holds for the user name.
	while (_url == null) {
	    System.out.print("Enter URL to connect to database.............: ");
	    _url = readInputLine();
	}

	if (_user != null) {
	    System.out.println("Use this database user name?: " + _user);
	    System.out.println("[Y]Yes or [N]No..............................: ");
	    String answer = null;
	    while (answer == null) {
		answer = readInputLine();
		if ("Y".equalsIgnoreCase(answer))
		    continue;
		else if ("N".equalsIgnoreCase(answer))
		    _user = null;
		else
		    answer = null;
	    }
	}

	while (_user == null) {
	    System.out.print("Enter user name to connect to database.......: ");
	    _user = readInputLine();
	}

	if (_password != null) {
	    System.out.println("Use the configured database password? ");
	    System.out.println("[Y]Yes or [N]No..............................: ");
	    String answer = null;
	    while (answer == null) {
		answer = readInputLine();
		if ("Y".equalsIgnoreCase(answer))
		    continue;
		else if ("N".equalsIgnoreCase(answer))
		    _password = null;
		else
		    answer = null;
	    }
	}

	while (_password == null) {
	    String title = "";
	    String prompt = "Enter password to connect to database........: ";
	    try {
		// The password is read without echo; an IOException is ignored and the loop asks again, so
		// it repeats until a password is read.
		Console con = Console.get(Console.NO_ECHO);
		WmSecureString ss = con.readLine(prompt, title);
		_password = ss.toString();
	    } catch (IOException ignore) {
	    }
	}

	System.out.print("\n");
    }


    /**
     * Reads a line of user input; end of input throws instead of being asked again forever.
     */
    private static String readInputLine() throws IOException
    {
	String line = _input.readLine();
	if (line == null)
	    throw new EOFException();
	return line;
    }


    /**
     * Get a display-friendly string of the properties defined on this JDBC adapter connection
     * manager.
     */
    @Override
    public String toString() {

      StringBuffer buf = new StringBuffer("JDBCOfflineConnectionManager: ");

      if(_embedded) {
        buf.append("Embedded Database, ");
        buf.append("Alias=").append(_alias);
        buf.append(", URL=").append(EMBEDDED_URL);
        buf.append(", Driver=").append(DERBY_DRIVER);
        // This prints the server directory, not the db subdirectory that init actually assigns to
        // derby.system.home.
        buf.append(", ").append(DERBY_HOME_PROP).append("=").append(_serverDir);
      } else {
        buf.append("Alias=").append(_alias);
        buf.append(", URL=").append(_url);
        buf.append(", User=").append(_user);
        // The password is masked in the string.
        buf.append(", Password=").append(_password == null ? null : "********");
        buf.append(", Driver=").append(_drvName);
      }

      return buf.toString();
    }
}
