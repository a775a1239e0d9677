/*
 * Holds one cluster member's identity (a server name in host:port form, host, IP address, port and
 * logical name) plus a statistics Values, and converts it to and from Values or IData through the
 * IDataCodable key methods. getValueKeys lists the six keys. getValues and getIData read each key
 * through getValue, while setValues, setIData and the Values constructor push each key through
 * setValue in that key order. Because ServerName is applied before HostName, the host parsed from
 * the server name is overwritten when the source also carries a HostName string. A new instance
 * starts out holding the statistics that Statistics.getStatValues returns when the object is
 * built.
 */
package com.wm.app.b2b.server.cluster;

import com.wm.app.b2b.server.stats.Statistics;
import com.wm.data.IData;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.coder.IDataCodable;

public class CMServerStatus implements IDataCodable {

    private String serverName;
    private String hostName;
    private String ipAddress;
    private String port;

    /**
     * Status of statistics update operations. 
     */
	
	public static final int STATS_UPDATED = 113; // statistics updated on a
													// reporting server
	public static final int STATS_NOT_UPDATED = 114; // statistics could not be
														// updated on a
														// reporting server

	private Values gStats = Statistics.getStatValues();
	private String gLogicalServerName;
	
	/**
	 * Key names used in the encoded Values and IData form; CMStore reads cache entries by the same
	 * literal strings, so renaming one breaks those lookups.
	 */
	public static final String SERVERNAME = "ServerName";
	public static final String HOSTNAME = "HostName";
	public static final String LOGICALSERVERNAME = "LogicalServerName";
	public static final String ADDRESS = "IpAddress";
	public static final String PORT = "Port";
	public static final String STATS = "Stats";
    

    /**
     * Without an explicit logical name, the logical name defaults to the host part parsed by
     * setName; for example, name "hostA:5555" gives logical name "hostA".
     */
    public CMServerStatus(String name, String ipAddress, String port) {
        this();
        setName(name);
        this.ipAddress = ipAddress;
        this.port = port;
        // Must follow setName, which is what fills hostName.
        this.gLogicalServerName = this.hostName;
    }
    
    public CMServerStatus(String name, String ipAddress, String port, String logicalServerName) {
        this();
        setName(name);
        this.ipAddress = ipAddress;
        this.port = port;
        this.gLogicalServerName = logicalServerName;
    }

    /**
     * Default constructor.
     */
    public CMServerStatus() {
    }

    /**
     * Constructor.
     *
     * @param   val     Values to populate state.
     */
    public CMServerStatus(Values val) {
        this();
        initializeFromValues(val);
    }

    /**
     * Returns the name of the server.
     */
    public String getName() {
        return serverName;
    }

    public String getLogicalServerName() {
    	return this.gLogicalServerName;
    }
    
    public void setLogicalServerName(String val) {
    	this.gLogicalServerName = val;
    }
    
    public String getHostName() {
        return hostName;
    }

    /**
     * Returns the IP address of the server.
     */
    public String getHostAddress() {
        return ipAddress;
    }

    /**
     * Returns the port number of the server.
     */
    public String getPort() {
        return port;
    }

    /**
     * Returns a string in the format host:port.
     */
    public String getHostAddressAndPort() {
        // CMStore uses this string as the cache key; for example, address "hostA" and port "5555"
        // give "hostA:5555".
        return ipAddress + ':' + port;
    }

    public Values getStats() {
        return gStats;
    }

    public Values getValues() {
        Values    val = new Values();
        String[]  keys = getValueKeys();

        // Keys are added in getValueKeys order, and a field that was never set is put as null.
        for (int i = 0; i < keys.length; i++)
            val.put(keys[i], getValue(keys[i]));

        return val;
    } 

    /**
     * Sets the name of this server, must be in format host:port.
     */
    private void setName(String val) {
        this.serverName = val;
        // Everything before the first ':' becomes the host, so "hostA:5555" gives "hostA". A value
        // without ':' makes indexOf return -1 and substring throw StringIndexOutOfBoundsException,
        // and a null value throws NullPointerException.
        hostName = serverName.substring(0, serverName.indexOf(':'));
    }

    /**
     * Sets the stats field for this server.
     */
	public void setStats(Values val) {
		gStats = val;
	}

	/**
	 * Replaces the statistics and logs STATS_UPDATED; if anything inside the try throws, its
	 * message is logged under STATS_NOT_UPDATED instead of propagating.
	 */
	public void updateStats(Values vals) {
		try {
			setStats(vals);
			JournalLogger.logDebugPlus(4, STATS_UPDATED, 33);
		} catch (Exception e) {
			JournalLogger.logDebugPlus(4, STATS_NOT_UPDATED, 33, e.getMessage());
		}
	}

    public void setValues(Values values) {
        initializeFromValues(values);
    }

    private void initializeFromValues(Values values) {
        String[]  keys = getValueKeys();

        // Every key is applied, even one the source lacks, so setValue receives whatever
        // values.get returns for that key.
        for (int i = 0; i < keys.length; i++)
            setValue(keys[i], values.get(keys[i]));
    }

    /**
     *
     * @see com.wm.util.coder.IDataCodable#getValueKeys()
     */
    public String[] getValueKeys() {
    	// A new array is built on each call, so callers can change it without affecting later
    	// encodes.
    	String[] keyArray = { SERVERNAME, // ServerName
				 HOSTNAME, // HostName
				 ADDRESS, // IpAddress
				 PORT, // Port
				 STATS, // Stats
				 LOGICALSERVERNAME
				  };
    	return keyArray;
    }

    /**
     *
     * @see com.wm.util.coder.IDataCodable#getValue(String)
     */
    public Object getValue(String key) {
        // Keys match case-insensitively, and an unknown key yields null rather than an error.
        if (key.equalsIgnoreCase(SERVERNAME)) {
            return getName();
        } else if (key.equalsIgnoreCase(HOSTNAME)) {
            return getHostName();
        } else if (key.equalsIgnoreCase(LOGICALSERVERNAME)) {
            return getLogicalServerName();
        } else if (key.equalsIgnoreCase(ADDRESS)) {
            return getHostAddress();
        } else if (key.equalsIgnoreCase(PORT)) {
            return getPort();
        } else if (key.equalsIgnoreCase(STATS)) {
            return getStats();
        } else {
        	return null;
        }
    }
    
    public void setValue(String key, Object value) {
        if (key.equalsIgnoreCase(SERVERNAME)) {
            // A non-String value for any of the four identity keys is ignored and the field keeps
            // its value; a ServerName string also resets hostName through setName.
            if (value instanceof String) {
                setName((String)value);
            }
        } else if (key.equalsIgnoreCase(HOSTNAME)) {
            if (value instanceof String) {
                this.hostName = (String)value; 
            }
        } else if (key.equalsIgnoreCase(ADDRESS)) {
            if (value instanceof String) {
                this.ipAddress = (String)value;
            }
        } else if (key.equalsIgnoreCase(PORT)) {
            if (value instanceof String) {
                this.port = (String)value;
            }
    	} else if (key.equalsIgnoreCase(STATS)) {
    		// Stats and LogicalServerName are cast without a type check, so a value of another
    		// type raises ClassCastException.
    		setStats((Values)value);
    	} else if (key.equalsIgnoreCase(LOGICALSERVERNAME)) {
    		setLogicalServerName((String)value);
    	}
    }

    /**
     *
     * @see com.wm.util.coder.IDataCodable#getIData()
     */
    public IData getIData() {
        // Encodes a fresh Values built from all six keys.
        return getValues().getIData();
    }

    /**
     * Sets internal state from the specified IData object.
     */
    public void setIData(IData idata) {
        // Values.use wraps the IData so decoding follows the same key-by-key path as the Values
        // constructor.
        setValues(Values.use(idata));
    }

}
