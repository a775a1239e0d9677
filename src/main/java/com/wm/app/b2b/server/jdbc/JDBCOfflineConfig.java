/*
 * Loads JDBC settings without a running server by following a chain of XML files under
 * config/jdbc: a function file names a pool alias, the pool file names a driver alias, and the
 * driver file gives the driver class. init must run first, because it sets the directory, the
 * error mode, the XML coder and the shared cache, and it starts the scheduler and the outbound
 * password store. loadAllJDBCFunctions fills that cache, and the per-function getters read from
 * it. saveConfiguration works from a directory passed to it: it stores the password, writes a pool
 * file for the chosen driver and rewrites the function file to point at that pool.
 */
package com.wm.app.b2b.server.jdbc;

import com.wm.app.b2b.server.OutboundPasswordAdministrator;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.Scheduler;
import com.wm.app.jdbc.JDBCConnPoolConfig;
import com.wm.app.jdbc.JDBCDriverConfig;
import com.wm.app.jdbc.JDBCFunctionConfig;
import com.wm.data.IData;
import com.wm.jdbc.IJDBCConnPoolConfig;
import com.wm.jdbc.IJDBCDriverConfig;
import com.wm.jdbc.IJDBCFunctionConfig;
import com.wm.passman.PasswordManagerException;
import com.wm.util.Files;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.security.WmSecureString;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;

// reads and writes JDBC function, pool and driver configuration without a running server
public class JDBCOfflineConfig {

	// the server directory
    private static File serverDirectory;
    
    /**
     * Set by init to serverDirectory/config/jdbc, and every lookup in the loading path resolves
     * against it; saveConfiguration builds its own local directory of the same name from its
     * argument instead.
     */
    private static File jdbcDir;

    // when loading a configuration, should errors be thrown?
    private static boolean throwExceptions = true;

    // coder for serialized configuration
    private static IDataXMLCoder coder;
    
    /**
     * Keyed by function name without the ".xml" suffix, such as "OraCfg"; it stays null until init
     * runs, so loadAllJDBCFunctions and every getter rely on init having been called.
     */
    private static Hashtable<String, JDBCOfflineConfigData> configs = null;
    
    private static final String MISSINGARG = "{0} is null.";
    private static final String FILENOTFOUND = "Unable to locate database configuration information. File {0} does not exist.";
    /**
     * Both {0} placeholders take the same value, the function name exactly as passed to
     * getJDBCConfiguration, so it may read "OraCfg" or "OraCfg.xml".
     */
    private static final String BADCONFIG = "The {0} database pool is not configured properly. Make sure that a valid database pool is assigned to functional alias \"{0}\" and try again.";

    /**
     * sets up the environment by initializing the Scheduler and the
     * Password Manager
     *
     * @param serverDir the server directory
     * @param throwEx whether to throw an exception if a config file couldn't be found or read
     * 
     * @throws Exception
     */
    public static void init(File serverDir, boolean throwEx) throws Exception {
        // set up the environment
        JDBCOfflineConfig.serverDirectory = serverDir;
        // When false, a missing file, an unreadable file or an absent alias makes
        // getJDBCConfiguration return null instead of throwing.
        JDBCOfflineConfig.throwExceptions = throwEx;
        jdbcDir = new File(new File(serverDirectory, "config"), "jdbc");

        coder = new IDataXMLCoder();

        configs = new Hashtable<String,JDBCOfflineConfigData>();
        
        // init the scheduler
        System.out.print("Initializing Scheduler... ");
        Scheduler.init();
        System.out.println("done");
        
        // init Password manager
        System.out.print("Initializing Password Manager... ");
        // The outbound password store is rooted at serverDirectory/config; pool passwords that are
        // kept only as a handle are later looked up through it in retrievePassword.
        OutboundPasswordAdministrator.initWithAbsolutePathnames(new File(serverDirectory, "config"));
        System.out.println("done");
    }

    /**
     * Gets the configuration for all functions in the appropriate config file directory
     * 
     * <code>
     * serverDirectory/config/jdbc/function
     * </code>
     *
     * @throws Exception
     */
    public static void loadAllJDBCFunctions() throws Exception {
        // get the list of files under the function directory
    	File fnDir = new File(jdbcDir, "function");
    	String[] functions = fnDir.list();
    	for (int i = 0; i < functions.length; i++) {
    		// Only names ending in ".xml" are loaded, and a function whose chain resolves to null,
    		// which can happen only when throwExceptions is false, is left out of the cache.
    		if (functions[i].endsWith(".xml")) {
	    		JDBCOfflineConfigData cfg = getJDBCConfiguration(functions[i]);
	    		if (cfg != null) {
	    			// Strips the four-character suffix, so "OraCfg.xml" (length 10) becomes
	    			// "OraCfg"; loading the same name again replaces the earlier entry.
	    			String key = functions[i].substring(0, functions[i].length() - 4);
	    			configs.put(key, cfg);
	    		}
    		}
    	}
    }

    /**
     * gets the configuration information for a particular function
     *
     * @param function the name of the configuration file (e.g. OraCfg.xml)
     *                 or the name of the function config to be displayed (e.g. OraCfg)
     *
     * @throws Exception
     */
    public static JDBCOfflineConfigData getJDBCConfiguration(String function)
        throws Exception {

        // if the function is null, then throw an exception
        if (function == null || function.length() == 0) {
            // An empty string is rejected along with null.
            String msg = MessageFormat.format(MISSINGARG, function);
            throw new IllegalArgumentException(msg);
        }

        IJDBCFunctionConfig fc = null;
        IJDBCConnPoolConfig pc = null;
        IJDBCDriverConfig dc = null;
        
        String driverName = null;
        String url = null;
        String user = null;
        String password = null;
        
        // get the file that contains the config info
        String fcFileNm = null;
        // Both "OraCfg" and "OraCfg.xml" resolve to function/OraCfg.xml.
        if (function.endsWith(".xml")) {
        	fcFileNm = function;
        }
        else {
        	fcFileNm = function + ".xml";
        }
        byte[] configBytes = null;
        
        // load the function config
        File fcFile = new File(new File(jdbcDir, "function"), fcFileNm);
        if(!fcFile.exists()) {
        	if (throwExceptions) {
                String msg = MessageFormat.format(FILENOTFOUND, fcFile.getAbsolutePath());
                throw new Exception(msg);
            }
            else {
            	fc = null;
            }        	
        }
        else {
        	try {
        		// Only IOException is governed by throwExceptions here; any other exception raised
        		// while decoding propagates whatever the flag says.
        		fc = loadFnConfig(fcFile);
            }
        	catch (IOException e) {
	            // if throwExceptions, then throw an exception
	            if (throwExceptions) {
	                throw(e);
	            }
	            else {
	            	fc = null;
	            }
        	}
        }
        // Each stage returns early once its result is null, so a non-null result always has both
        // the function and the pool config set.
        if (fc == null) {
        	return null;
        }
        
        // load the pool config
        String pcAlias = fc.getConnPoolAlias();
        if (pcAlias != null) {
	        // The pool file is named after the alias stored in the function file, so alias "Oracle
	        // Pool" resolves to pool/Oracle Pool.xml.
	        File pcFile = new File(new File(jdbcDir, "pool"), pcAlias + ".xml");
	        if(!pcFile.exists()) {
	        	if (throwExceptions) {
	                String msg = MessageFormat.format(FILENOTFOUND, pcFile.getAbsolutePath());
	                throw new Exception(msg);
	            }
	            else {
	            	pc = null;
	            }        	
	        }
	        else {
	        	try {
	        		pc = loadPoolConfig(pcFile);
	            }
	        	catch (IOException e) {
		            // if throwExceptions, then throw an exception
		            if (throwExceptions) {
		                throw(e);
		            }
		            else {
		            	pc = null;
		            }
	        	}
	        }
        }
        else {
        	if (throwExceptions) {
                String msg = MessageFormat.format(BADCONFIG, function);
                throw new Exception(msg);
            }
            else {
            	pc = null;
            }
        }
        if (pc == null) {
        	return null;
        }
        
        // load the driver config
        String drvAlias = pc.getDriverAlias();
        // A failed driver stage does not stop the method the way a failed pool stage does: with
        // throwExceptions false, a missing driver alias or file still yields a result whose driver
        // config and driver name are null.
        if (drvAlias != null) {
	        File dcFile = new File(new File(jdbcDir, "driver"), drvAlias + ".xml");
	        if(!dcFile.exists()) {
	        	if (throwExceptions) {
	                String msg = MessageFormat.format(FILENOTFOUND, dcFile.getAbsolutePath());
	                throw new Exception(msg);
	            }
	            else {
	            	dc = null;
	            }        	
	        }
	        else {
	        	try {
	        		dc = loadDriverConfig(dcFile);
	            }
	        	catch (IOException e) {
		            // if throwExceptions, then throw an exception
		            if (throwExceptions) {
		                throw(e);
		            }
		            else {
		            	dc = null;
		            }
	        	}
	        }
        }
        else {
        	if (throwExceptions) {
                String msg = MessageFormat.format(BADCONFIG, function);
                throw new Exception(msg);
            }
            else {
            	dc = null;
            }
        }
        if (dc != null) {
        	driverName = dc.getDriverClass();
        }
        if (pc != null) {
        	url = pc.getURL();
        	user = pc.getUserid();
        	password = pc.getPassword();
	        // A pool that holds no plain password is resolved through its stored handle, so the
	        // value cached and returned by getPassword is clear text. The cast holds because
	        // loadPoolConfig always builds a JDBCConnPoolConfig.
	        if (password == null) {
	        	String handle = ((JDBCConnPoolConfig)pc).getPasswordHandle();
	        	password = retrievePassword(handle);
	        }
        }
        
        JDBCOfflineConfigData cfg = new JDBCOfflineConfigData();
        cfg.setJDBCFunctionConfig(fc);
        cfg.setJDBCPoolConfig(pc);
        cfg.setJDBCDriverConfig(dc);
        cfg.setDriverName(driverName);
        cfg.setURL(url);
        cfg.setUser(user);
        cfg.setPassword(password);
        
        return cfg;
    }

	/**
	 * Every argument check happens before anything is written, so an unknown driver, a bad
	 * directory or a missing function file leaves all files untouched. After that the order is
	 * fixed: password first, then the pool file that names the handle, then the function file that
	 * names the pool. I/O errors are printed rather than thrown.
	 */
	public static void saveConfiguration(String serverDir, String fn, String driver, String url, String uid, String pw) {
		// determine pool name based on driver
		String poolCfg = null;
		String drvAlias = null;
		if (driver == null || driver.length() == 0) {
			throw new IllegalArgumentException("driver is required");
		}
		// The match is exact and case-sensitive on the class name, and each class maps to one
		// fixed pool name and driver alias.
		if (driver.equals("com.wm.dd.jdbc.oracle.OracleDriver")) {
			poolCfg = "Oracle Pool";
			drvAlias = "DataDirect Connect JDBC Oracle Driver";
		}
		else if (driver.equals("com.wm.dd.jdbc.sqlserver.SQLServerDriver")) {
			poolCfg = "SQL Server Pool";
			drvAlias = "DataDirect Connect JDBC SQL Server Driver";
		}
		else if (driver.equals("com.wm.dd.jdbc.db2.DB2Driver")) {
			poolCfg = "DB2 Pool";
			drvAlias = "DataDirect Connect JDBC DB2 Driver";
		}
		else if (driver.equals("com.wm.dd.jdbc.sybase.SybaseDriver")) {
			poolCfg = "Sybase Pool";
			drvAlias = "DataDirect Connect JDBC Sybase Driver";
		}
		else if (driver.equals("org.apache.derby.jdbc.EmbeddedDriver")) {
			poolCfg = "Embedded Database Pool";
			drvAlias = "Embedded Database Driver";
		}
		else {
			throw new IllegalArgumentException("unrecognized driver: " + driver);
		}
		
		// verify parameters
		File sDir = new File(serverDir);
		if (!sDir.exists() || !sDir.isDirectory()) {
			throw new IllegalArgumentException("serverDir is not a valid directory: " + serverDir);
		}
		File cfgDir = new File(sDir, "config");
		File jdbcDir = new File(cfgDir, "jdbc");
		File funcDir = new File(jdbcDir, "function");
		File fFile = new File(funcDir, fn + ".xml");
		if (!fFile.exists()) {
			throw new IllegalArgumentException("invalid function. no function config file found: " + fn);
		}
		
		// save password (if provided)
		String pwHandle = null;
		if (pw != null && pw.length() > 0) {
			// The handle comes from the function name, so fn "OraCfg" stores under
			// "wm.is.admin.jdbc.OraCfg". If the store reports failure, the handle is cleared and
			// the pool file records a null pswdHandle. A null or empty pw skips this step.
			pwHandle = "wm.is.admin.jdbc." + fn;
			WmSecureString secPw = new WmSecureString(pw);
			try {
				if (!OutboundPasswordManager.storePassword(pwHandle, secPw)) {
					pwHandle = null;
				}
			} catch (PasswordManagerException pme) {
				pme.printStackTrace();
			}
		}
		
		// create pool configuration file (or overwrite existing)
		File poolDir = new File(jdbcDir, "pool");
		// Creates the pool directory and any missing parents if they are absent.
		poolDir.mkdirs();
		try {
			// The pool file name depends only on the driver. Two functions saved with the same
			// driver therefore share and overwrite one pool file, and the later call's URL, user
			// and handle win.
			File pFile = new File(poolDir, poolCfg + ".xml");
			pFile.createNewFile();
			FileWriter fw = new FileWriter(pFile);
			PrintWriter out = new PrintWriter(fw);
			out.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
			out.println();
			out.println("<IDataXMLCoder version=\"1.0\">");
			out.println("  <record javaclass=\"com.wm.app.jdbc.JDBCBasicData\">");
			out.println("    <value name=\"alias\">" + poolCfg + "</value>");
			// The pool limits are fixed for every driver: minimum 0, maximum 10 and an expire time
			// of 60000.
			out.println("    <number name=\"minConns\" type=\"java.lang.Integer\">0</number>");
			out.println("    <number name=\"maxConns\" type=\"java.lang.Integer\">10</number>");
			out.println("    <number name=\"expireTime\" type=\"java.lang.Integer\">60000</number>");
			// The URL, user and handle are escaped because they come from the caller; the pool
			// name and driver alias come from the fixed table above.
			out.println("    <value name=\"dbURL\">" + escapeXml(url) + "</value>");
			if (uid != null && uid.length() != 0) {
				out.println("    <value name=\"userid\">" + escapeXml(uid) + "</value>");
			}
			else {
				// A null or empty user is written as an explicit null element rather than an empty
				// value.
				out.println("    <null name=\"userid\"/>");
			}
			if (pwHandle != null && pwHandle.length() != 0) {
				out.println("    <value name=\"pswdHandle\">" + escapeXml(pwHandle) + "</value>");
			}
			else {
				out.println("    <null name=\"pswdHandle\"/>");
			}
			out.println("    <value name=\"driverAlias\">" + drvAlias + "</value>");
			out.println("    <null name=\"description\"/>");
			out.println("  </record>");
			out.println("</IDataXMLCoder>");
			fw.flush();
			out.close();
		} catch (IOException e) {
			e.printStackTrace();
		}
		
		// point the function config at the new pool
		ArrayList<String> lines = new ArrayList<String>();
		try {
			// The whole file is read into memory first because opening a FileWriter on the same
			// file truncates it.
			BufferedReader in = new BufferedReader(new FileReader(fFile));
			String str;
			while ((str = in.readLine()) != null) {
				// Any line that contains "connPoolAlias" anywhere is replaced whole, without its
				// indentation, and every other line is copied unchanged.
				if (str.indexOf("connPoolAlias") > -1) {
					str = "<value name=\"connPoolAlias\">" + poolCfg + "</value>";
				}
			    lines.add(str);
			}
			in.close();
			FileWriter fw = new FileWriter(fFile);
			PrintWriter out = new PrintWriter(fw);
			Iterator iter = lines.iterator();
			while (iter.hasNext()) {
				out.println(iter.next());
			}
			out.flush();
			out.close();
		}
		catch (IOException e) {
			e.printStackTrace();
		}
	}

	// escapes characters that are special in XML element content
	private static String escapeXml(String s) {
		// Null passes through. The ampersand is replaced first so that entities added by the later
		// replacements are not escaped again: "a<b" becomes "a&lt;b", whereas replacing & last
		// would turn it into "a&amp;lt;b".
		if (s == null) {
			return null;
		}
		return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
				.replace("\"", "&quot;").replace("'", "&apos;");
	}

    /**
     * Like each getter below, this takes the cache key without ".xml" and returns null both for an
     * unknown name and for a field that was never set. Only loadAllJDBCFunctions fills the cache,
     * because getJDBCConfiguration does not add to it.
     */
    public static IJDBCFunctionConfig getFunctionConfig(String fn) {
    	JDBCOfflineConfigData cfg = configs.get(fn);
    	if (cfg != null) {
    		return cfg.getJDBCFunctionConfig();
    	}
    	else {
    		return null;
    	}
    }
    
    public static IJDBCConnPoolConfig getConnPoolConfig(String fn) {
    	JDBCOfflineConfigData cfg = configs.get(fn);
    	if (cfg != null) {
    		return cfg.getJDBCPoolConfig();
    	}
    	else {
    		return null;
    	}
    }
    
    public static IJDBCDriverConfig getDriverConfig(String fn) {
    	JDBCOfflineConfigData cfg = configs.get(fn);
    	if (cfg != null) {
    		return cfg.getJDBCDriverConfig();
    	}
    	else {
    		return null;
    	}
    }
    
    public static String getDriverClassName(String fn) {
    	JDBCOfflineConfigData cfg = configs.get(fn);
    	if (cfg != null) {
    		return cfg.getDriverName();
    	}
    	else {
    		return null;
    	}
    }
    
    public static String getUrl(String fn) {
    	JDBCOfflineConfigData cfg = configs.get(fn);
    	if (cfg != null) {
    		return cfg.getURL();
    	}
    	else {
    		return null;
    	}
    }
    
    public static String getUser(String fn) {
    	JDBCOfflineConfigData cfg = configs.get(fn);
    	if (cfg != null) {
    		return cfg.getUser();
    	}
    	else {
    		return null;
    	}
    }
    
    /**
     * Returns the clear-text password, either read from the pool file or resolved from its handle.
     */
    public static String getPassword(String fn) {
    	JDBCOfflineConfigData cfg = configs.get(fn);
    	if (cfg != null) {
    		return cfg.getPassword();
    	}
    	else {
    		return null;
    	}
    }
    
    public static Enumeration getJDBCFunctions() {
    	// Enumerates only the cached values, so the function names that key them are not available
    	// here.
    	return configs.elements();
    }
    
    /**
     * A null handle gives null, and so does a null result from the password store.
     */
    private static String retrievePassword(String inHandle) throws PasswordManagerException {
    	String returnPw = null;
        WmSecureString secPw = null;
        // now get the password
        if (inHandle != null) {
            // if the handle is not null, then get the password
            secPw = OutboundPasswordManager.retrievePassword(inHandle);
        }
        // if we got a secure string back, then convert it to a clear string
        if (secPw != null) {
            returnPw = secPw.toString();
        }
        return returnPw;
    }

    // loads the function configuration from the given file
    private static IJDBCFunctionConfig loadFnConfig(File f) throws IOException {
    	JDBCFunctionConfig fc = new JDBCFunctionConfig();
    	fc.setFromData(getIDataFromXML(f));

        return fc;
    }

    private static IJDBCConnPoolConfig loadPoolConfig(File f) throws IOException {
    	JDBCConnPoolConfig pc = new JDBCConnPoolConfig(true);
    	pc.setFromData(getIDataFromXML(f));

        return pc;
    }

    private static IJDBCDriverConfig loadDriverConfig(File f) throws IOException {
    	JDBCDriverConfig dc = new JDBCDriverConfig();
    	dc.setFromData(getIDataFromXML(f));

        return dc;
    }

    // gets the iData object that corresponds to the contents of the file
    private static IData getIDataFromXML(File f) throws IOException {

        // Reads the whole file and decodes it with the coder created in init; the function, pool
        // and driver loaders all share this step.
        byte[] bytes = Files.readFully(f);
        return coder.decodeFromBytes(bytes);
    }
}
