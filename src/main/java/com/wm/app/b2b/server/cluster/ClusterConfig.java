/*
 * Moves cluster settings between an admin pipeline and the caching library's operational
 * configuration. The extract methods read string fields from an IData pipeline into instance
 * fields and two static fields (cluster name and join timeout). When they reject input they add a
 * localized "message" entry and return false. saveSettings then merges those values into the
 * configuration read through CacheConfigurator and writes it back. getClusterSettings goes the
 * other way, filling a pipeline from the stored configuration with host-based defaults, while
 * static helpers create a default override XML file and build length-limited names; the extract
 * methods must run before saveSettings, which writes whatever the fields hold.
 */
package com.wm.app.b2b.server.cluster;

import com.talrero.sc.caching.api.config.CachingConfigException;
import com.talrero.sc.caching.api.config.IMemberIdentityConfig;
import com.talrero.sc.caching.api.config.ISocketAddressConfig;
import com.talrero.sc.caching.config.CacheConfigException;
import com.talrero.sc.caching.config.CacheConfigurator;
import com.talrero.sc.caching.config.MemberIdentityConfig;
import com.talrero.sc.caching.config.MulticastConfig;
import com.talrero.sc.caching.config.OperationalConfig;
import com.talrero.sc.caching.config.SocketAddressConfig;
import com.talrero.sc.caching.config.UnicastConfig;
import com.wm.app.b2b.server.AuditLogManager;
import com.wm.app.b2b.server.InvokeState;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.Session;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.Config;
import com.wm.util.FacilityInfo;
import com.wm.util.JournalLogger;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.Writer;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.Locale;
import java.util.ResourceBundle;

/**
 * Holds one round of form values per instance, but the cluster name and join timeout are static,
 * so they are shared by every instance and by the static readers below.
 */
public class ClusterConfig 
{
    /**
     * Pipeline key under which every validation or save error text is inserted.
     */
    private static final String MESSAGE = "message";
    /**
     * The unicast (data) listener address and port, set by extractUnicastSettings and written by
     * saveSettings.
     */
    private int _dataPort;
    private String _dataAddress;

    /**
     * The multicast discovery address, port and time-to-live, set by extractMulticastSettings; a
     * port of 0 means none was given.
     */
    private int _discoveryPort;
    private String _discoveryAddress;
    private int _ttl;
    /**
     * Well-known member addresses in pipeline order; a blank member leaves a null slot at its
     * index.
     */
    private HostPort[] _wellKnownAddrs;
    /**
     * Set by extractMemberIdSettings in formatted form or lazily by getClusterName, and read by
     * saveSettings.
     */
    private static String _clusterName;
    /**
     * Milliseconds; written by extractMulticastSettings and by getClusterSettings, which
     * substitutes DFLT_JOINTIMEOUT for a negative value.
     */
    private static int _joinTimeout;

    /**
     * Defaults used when the configuration has no value: data port, multicast time-to-live and
     * join timeout in milliseconds.
     */
    public static final int DFLT_DATA_PORT = 24547;
    public static final int DFLT_TTL = 1;
    public static final int DFLT_JOINTIMEOUT = 6000;

    // facility 33
    
    public static final int BAD_MULTICAST = 100;
    /**
     * Message numbers in facility 33, passed with the bundle to JournalLogger.getString to build
     * localized texts.
     */
    public static final int SET_SETTINGS = 107;
    public static final int NOT_SET_SETTINGS = 128;
    public static final int RESET_INBOUND_QUEUING = 142;
    public static final int RESTART_SERVER = 143;
    public static final int VAR_REQD = 144;
    public static final int BAD_INTEGER = 149;
    public static final int BAD_WKA = 150;
    public static final int BAD_CLUSTERNAME = 162;
    public static final int BAD_CONFIG = 163;
    public static final int EMBEDDED_DB = 164;

    /**
     * Bundle keys for field labels, substituted into messages by addMessageToPipeline.
     */
    public static final String FLD_CLUSTERNAME = "33.157";
    public static final String FLD_LOCALADDRESS = "33.124";
    public static final String FLD_LOCALPORT = "33.126";
    public static final String FLD_DISCOPORT = "33.129";
    public static final String FLD_TTL = "33.142";
    
    /**
     * Loaded once at class initialisation for the session locale current at that moment, so it is
     * null when no session or locale was set then.
     */
    private static final ResourceBundle _bundle = getBundle("com.wm.resources.B2BServMsgBundle");

    public ClusterConfig() 
    {

    }
    
    /**
     * Extract the multicast settings from the pipeline and keep them in this instance.
     * On a bad value an error message is added to the pipeline when aware is set.
     * @param pipeline
     * @return false if a setting was invalid
     */
    public boolean extractMulticastSettings(IData pipeline, boolean aware)
    {
        // Every field is read as a String cast from the pipeline value.
        IDataCursor cur = pipeline.getCursor();

        // Reset first so a value from an earlier call never survives when the key is absent.
        _discoveryAddress = null;
        if(cur.first("discoveryAddress"))
            _discoveryAddress = (String) cur.getValue();
        
        // An absent or empty port leaves 0, which saveSettings treats as "keep the configured
        // port" because only values above 1024 are written.
        _discoveryPort = 0;
        String sDiscoveryPort = null;
        if(cur.first("discoveryPort"))
            sDiscoveryPort = (String) cur.getValue();
        
        if(sDiscoveryPort != null && sDiscoveryPort.length() > 0)
        {
            try 
            {
                _discoveryPort = Integer.parseInt(sDiscoveryPort);
            }
            catch(NumberFormatException e) 
            {
                // With aware false a malformed value is ignored and the port stays 0.
                if(aware)
                {
                    addMessageToPipeline(FLD_DISCOPORT, BAD_INTEGER, cur);
                    return false;
                }
            }
        }

        // Time-to-live and join timeout are read only when a discovery address was given;
        // otherwise the TTL is 1 and the static join timeout keeps its previous value.
        _ttl = DFLT_TTL;
        String sTtl = null;
        // When aware is false and parsing fails, the TTL stays at its default of 1.
        if (_discoveryAddress != null && _discoveryAddress.length() > 0 && cur.first("timeToLive")) {
            sTtl = (String) cur.getValue();
            try 
            {
                _ttl = Integer.parseInt(sTtl);
            }
            catch(NumberFormatException e) 
            {
                if(aware)
                {
                    addMessageToPipeline(FLD_TTL, BAD_INTEGER, cur);
                    return false;
                }
            }
        }
        
        // A failed parse leaves _joinTimeout unchanged; its message uses the literal field name
        // rather than a bundle label.
        String sJto = null;
        if(_discoveryAddress != null && _discoveryAddress.length() > 0 && cur.first("joinTimeout")) {
            sJto = (String) cur.getValue();
            try
            {
                _joinTimeout = Integer.parseInt(sJto);
            } 
            catch(NumberFormatException nfe) 
            {
                if(aware)
                {
                    String message = JournalLogger.getString(_bundle, 33, BAD_INTEGER, new Object[] {"joinTimeout"});
                    cur.insertAfter(MESSAGE, message);
                    return false;
                }
            }
        }
        
        return true;
    }

    
    /**
     * Extract the unicast settings and well-known addresses from the pipeline and keep
     * them in this instance.
     * @param pipeline
     * @return false if a setting was missing or invalid
     */
    public boolean extractUnicastSettings(IData pipeline, boolean aware)
    {
        // Unlike the multicast method, _dataAddress is not reset, so an absent key keeps the value
        // from an earlier call.
        IDataCursor cur = pipeline.getCursor();

        if(cur.first("dataAddress"))
            _dataAddress = (String) cur.getValue();
        
        // With aware set, address and port are required; the first missing one produces the only
        // message and stops the method.
        if (aware && (_dataAddress == null || _dataAddress.length() == 0))
        {
            addMessageToPipeline(FLD_LOCALADDRESS, VAR_REQD, cur);
            return false;
        }
        
        // Reset to 0 before parsing so a failed, non-aware parse leaves 0 rather than an old port.
        _dataPort = 0;
        String sDataPort = null;
        if (cur.first("dataPort")) {
            sDataPort = (String) cur.getValue();
        }
        if (aware && (sDataPort == null || sDataPort.length() == 0)) 
        {
            addMessageToPipeline(FLD_LOCALPORT, VAR_REQD, cur);
            return false;
        }

        // With aware false a null or empty port reaches parseInt, which throws
        // NumberFormatException; the catch then lets the method go on with port 0.
        try 
        {
            _dataPort = Integer.parseInt(sDataPort);
        }
        catch(NumberFormatException e) 
        {
            if(aware)
            {
                addMessageToPipeline(FLD_LOCALPORT, BAD_INTEGER, cur);
                return false;
            }
        }
        
        // Members are checked whatever aware is, so a malformed member always fails the call.
        IData[] members = null;
        if (cur.first("members"))
        {
            members = (IData[]) cur.getValue();
            if (members.length > 0)
            {
                // A new array replaces any earlier one only when the list is non-empty; an empty
                // or absent list keeps the previous array.
                _wellKnownAddrs = new HostPort[members.length];
                for(int i=0; i<members.length; i++)
                {
                    IDataCursor mcur = members[i].getCursor();
                    String host = null;
                    String sPort = null;
                    int port = 0;
                    if (mcur.first("host"))
                        host = (String) mcur.getValue();
                    if (mcur.first("port"))
                        sPort = (String) mcur.getValue();
                    // A member with neither host nor port is skipped, leaving a null entry that
                    // saveSettings drops.
                    if ( (sPort==null || sPort.length()==0) && (host==null || host.length()==0) )
                        continue;
                    // Exactly one of host and port given is rejected with both values in the
                    // message, e.g. host "a" with port "" fails here.
                    if (((host==null || host.length()==0) && (sPort != null && sPort.length()>0))
                      || (host != null && host.length()>0) && (sPort == null || sPort.length() == 0))
                    {
                        String message = JournalLogger.getString(_bundle, 33, BAD_WKA, new Object[] {host, sPort});
                        cur.insertAfter(MESSAGE, message);
                        return false;
                    }
                    // Both parts present; a non-numeric port such as "80x" fails with BAD_INTEGER.
                    try
                    {
                        port = Integer.parseInt(sPort);
                    }
                    catch(NumberFormatException nfe)
                    {
                        String message = JournalLogger.getString(_bundle, 33, BAD_INTEGER, new Object[] {"port"});
                        cur.insertAfter(MESSAGE, message);
                        return false;
                    }
                    _wellKnownAddrs[i] = new HostPort(host, port);
                    mcur.destroy();
                }
            }
        }
        return true;
    }
    
    /**
     * Extract the cluster name from the pipeline and keep it for this class.
     * @param pipeline
     * @return false if the cluster name was missing
     */
    public boolean extractMemberIdSettings(IData pipeline, boolean aware)
    {
        // With aware false nothing is validated or stored and the result is always true.
        boolean retVal = true;
        String clusterName = null;

        IDataCursor cur = pipeline.getCursor();
        
        if (cur.first("clusterName"))
            clusterName = (String) cur.getValue();
        
        if(aware)
        {
	        if (clusterName == null || clusterName.length() == 0)
	        {
	            addMessageToPipeline(FLD_CLUSTERNAME, VAR_REQD, cur);
	            retVal = false;
	        }
	        else
	            // remove all invalid "." & spaces with "_"
	            _clusterName = formatter(clusterName);        	
        }
        	
        return retVal;
    }
    
    /**
     * Replace all invalid characters "." & spaces with "_" 
     * @param name
     * @return the formatted name
     */
    public static String formatter(String name){
    	
    	// Each pass replaces one character throughout the name, so "my cluster.one" becomes
    	// "my_cluster_one" after both passes.
    	char[] invalidChar = {' ', '.'};
    	String clsName = name;
    	char replaceWith = '_';
    	// The reassignment of name carries the first pass's result into the second; without it
    	// only the last character would be replaced.
    	for (char sChar : invalidChar) {
    		clsName = name.replace(sChar, replaceWith);
    		name = clsName;
		}
    	return clsName;
    }
    

    /**
     * Write the extracted settings into the Caching configuration. A validation failure
     * adds a message to the pipeline and returns false.
     */
    public boolean saveSettings(IData pipeline) throws UnknownHostException
    {
        // The cursor is used only to add an error message when validation or the write fails.
        IDataCursor cur = pipeline.getCursor();
        boolean result = true;
        
        // get the existing configurator
        CacheConfigurator configurator = new CacheConfigurator();
        OperationalConfig opCfg = null;

        MulticastConfig multiCfg = null;
        UnicastConfig uniCfg = null;
        IMemberIdentityConfig idCfg = null;
        
        try
        {
            // Any failure while reading, including a missing file, is reported as the same
            // IllegalStateException, losing the cause.
            opCfg = configurator.readOperationalConfig("");
            multiCfg = opCfg.getMulticastConfiguration();
            uniCfg = opCfg.getUnicastConfiguration();
            idCfg = opCfg.getMemberIdentityConfig();
        }
        catch(Exception ioe)
        {
            throw new IllegalStateException("Cluster Configuration Error: No configuration defined in config/Caching.");
        }
        
        // Each of the three sections must already exist; the method edits them in place and never
        // creates one.
        if(uniCfg == null)
            throw new IllegalStateException("Cluster Configuration Error: No unicast configuration defined in config/Caching.");
        if(multiCfg == null)
            throw new IllegalStateException("Cluster Configuration Error: No multicast configuration defined in config/Caching.");
        if(idCfg == null)
            throw new IllegalStateException("Cluster Configuration Error: No member identity configuration defined in config/Caching.");
        
        // set the values
        SocketAddressConfig dataAddr = uniCfg.getDataAddress();
        // The data address and port are written unconditionally, so a port of 0 from a failed
        // parse is written as given.
        dataAddr.setAddress(_dataAddress);
        dataAddr.setPort(_dataPort);
        uniCfg.setDataAddress(dataAddr);
        // Without a members list the configured well-known addresses stay. The members skipped as
        // blank are the gaps in _wellKnownAddrs and are not written.
        if (_wellKnownAddrs != null)
        {
            ArrayList<SocketAddressConfig> wkaList = new ArrayList<SocketAddressConfig>();
            for (HostPort wka : _wellKnownAddrs)
            {
                if (wka != null)
                    wkaList.add(new SocketAddressConfig(wka.getHost(), wka.getPort()));
            }
            uniCfg.setWellKnownAddresses(wkaList.toArray(new SocketAddressConfig[wkaList.size()]));
        }
        opCfg.setUnicastConfiguration(uniCfg);

        // The multicast address and port are updated selectively, keeping configured values when
        // the form left them blank or low.
        SocketAddressConfig discoAddr = multiCfg.getMulticastAddress();
        if (_discoveryAddress != null && _discoveryAddress.length()>0)
            discoAddr.setAddress(_discoveryAddress);
        // Ports of 1024 or below, including the 0 that means none was given, keep the configured
        // multicast port.
        if (_discoveryPort>1024)
            discoAddr.setPort(_discoveryPort);
        multiCfg.setMulticastAddress(discoAddr);
        // TTL and join timeout are always written; TTL is 1 unless parsed, and the join timeout is
        // the shared static value.
        multiCfg.setTimeToLive(_ttl);
        multiCfg.setJoinTimeout(_joinTimeout);

        opCfg.setMulticastConfiguration(multiCfg);
        
        // Uses the static name, so a name set by another instance or by getClusterName is written
        // here too.
        idCfg.setClusterName(_clusterName);
        
        // An identity that fails validation throws IllegalArgumentException with the
        // BAD_CLUSTERNAME text instead of adding a pipeline message, and nothing is written.
        try
        {
            ((MemberIdentityConfig) idCfg).validateConfig();
        }
        catch(CachingConfigException cce)
        {
            String message = JournalLogger.getString(_bundle, 33, BAD_CLUSTERNAME, null);
            throw new IllegalArgumentException(message);
        }
        opCfg.setMemberIdentityConfig(idCfg);
        
        // Validation runs on the whole merged configuration before the write, so an invalid
        // configuration is never saved.
        try
        {
            opCfg.validate();
            configurator.writeOperationalConfig(opCfg, null);
        }
        catch(CacheConfigException cce)
        {
            // The library's localized reason is embedded in the message and the exception also
            // goes to the audit log.
            String message = JournalLogger.getString(_bundle, 33, BAD_CONFIG, new Object[] {cce.getLocalizedMessage()});
            cur.insertAfter(MESSAGE, message);
            AuditLogManager.errorLog(cce);
            result = false;
        }
        return result;
    }
    
    /**
     * Return the settings from the Caching configuration xml.  A read failure is
     * rethrown as an IllegalStateException.
     * @return the operational configuration
     * @throws CacheConfigException
     */
    public static OperationalConfig getClusterConfiguration() throws CacheConfigException
    {
        // get the current configuration
        CacheConfigurator configurator = new CacheConfigurator();
        // The empty string is passed as the argument to readOperationalConfig, the same as in
        // every other read here.
        try
        {
            OperationalConfig opCfg = configurator.readOperationalConfig("");
            return opCfg;
        }
        catch(CacheConfigException cce)
        {
            // The stack trace is copied so the log still points at the original read failure.
            IllegalStateException ise = new IllegalStateException(cce.getLocalizedMessage());
            ise.setStackTrace(cce.getStackTrace());
            throw ise;
        }
    }
    
    /**
     * Put the settings from the Caching configuration xml into the pipeline, using
     * default values where settings are missing.
     */
    public static void getClusterSettings(IDataCursor cur)
    {
        // Reads the configuration and inserts pipeline entries in order, each insertAfter placing
        // the next key after the previous one.
        OperationalConfig opCfg = getClusterConfiguration();
        
        MulticastConfig multiCfg = opCfg.getMulticastConfiguration();
        UnicastConfig uniCfg = opCfg.getUnicastConfiguration();
        IMemberIdentityConfig idCfg = opCfg.getMemberIdentityConfig();

        // load settings into pipeline
        if(idCfg == null)
        	cur.insertAfter("clusterName", getSafeClusterName());
        else
        	cur.insertAfter("clusterName", idCfg.getClusterName());
        
        // Stays null when the multicast section or its address is absent, which later triggers a
        // generated default address.
        SocketAddressConfig multiAddr = null;
        if(multiCfg != null)
        {
	        multiAddr = multiCfg.getMulticastAddress();
	        if(multiAddr != null)
	        {
		        cur.insertAfter("discoveryAddress", multiAddr.getAddress());
		        cur.insertAfter("discoveryPort", Integer.toString(multiAddr.getPort()));
	        }
	        // The static join timeout is overwritten from the configuration here, so a later
	        // saveSettings reuses it.
	        cur.insertAfter("timeToLive", Integer.toString(multiCfg.getTimeToLive()));
	        _joinTimeout = multiCfg.getJoinTimeout();
        }

        // If there is no multicast section the previous static value (initially 0) is used; only a
        // negative value becomes 6000.
        if(_joinTimeout < 0)
        	_joinTimeout = DFLT_JOINTIMEOUT;
        		
        cur.insertAfter("joinTimeout", Integer.toString(_joinTimeout));
        
        SocketAddressConfig uniAddr = null;
        String localAddr = null;
        String localPort = null;
        IData[] members = null;
        // When a unicast section exists its data address is read without a null check, and its
        // port is always turned into text.
        if(uniCfg != null)
        {
        	uniAddr = uniCfg.getDataAddress();
        	localAddr = uniAddr.getAddress();
        	localPort = Integer.toString(uniAddr.getPort());
        	SocketAddressConfig[] addrs = uniCfg.getWellKnownAddresses();
        	// Each well-known address becomes a host/port IData, the same shape
        	// extractUnicastSettings reads back.
        	if(addrs != null && addrs.length > 0)
        	{
        		ArrayList<IData> memList = new ArrayList<IData>();
        		for(SocketAddressConfig address : addrs)
                {
                    IData d = IDataFactory.create();
                    IDataCursor dc = d.getCursor();
                    dc.insertAfter("host", address.getAddress());
                    dc.insertAfter("port", Integer.toString(address.getPort()));
                    memList.add(d);
                    dc.destroy();
                }
            	members = memList.toArray(new IData[memList.size()]);
               	cur.insertAfter("members", members);
        	}
        }
        
        // A blank address falls back to the local host name; if that lookup fails, localAddr stays
        // as it was and is inserted anyway.
        if(localAddr == null || localAddr.length() == 0)
        {
        	try
        	{
        		localAddr = InetAddress.getLocalHost().getHostName();
        	}
        	catch(UnknownHostException uhe)
        	{ }
        }
        cur.insertAfter("dataAddress", localAddr);
        // localPort is empty only when there is no unicast section, e.g. then "24547" is inserted.
        if(localPort == null || localPort.length() == 0)
        	localPort = Integer.toString(DFLT_DATA_PORT);
        cur.insertAfter("dataPort", localPort);
        
        
        // With neither well-known members nor a multicast address, a default multicast address is
        // generated so the form shows a usable discovery setting.
        if(members == null && multiAddr == null)
        {
            CacheConfigurator configurator = new CacheConfigurator();
            ISocketAddressConfig randomAddr = configurator.createDefaultSocketAddressConfig(opCfg, "1", null, true);
	        String discoAddr = randomAddr.getSocketAddress();
	        int discoPort = randomAddr.getSocketPort();
	        cur.insertAfter("discoveryAddress", discoAddr);
	        cur.insertAfter("discoveryPort", Integer.toString(discoPort));
	        cur.insertAfter("timeToLive", Integer.toString(DFLT_TTL));
        }
        
        // Tells the form whether unicast options may be offered, as reported by ClusterManager.
        cur.insertAfter("unicastAvailable", Boolean.toString(ClusterManager.isUnicastEnabled()));
    }
    
    /**
     * Ensures the Caching directory under the server config directory and its override file exist,
     * creating the file with defaults only when absent.
     */
    public static void ensureOverrideFileExists() throws IOException
    {
    	// mkdir creates a single level, so the config directory itself must already exist.
    	File cacheCfgDir = new File(Server.getConfDir(), "Caching");
    	if(!cacheCfgDir.exists())
    	{
	        // make a new default one
    		if(!cacheCfgDir.mkdir())
    			throw new IOException("Could not create Caching directory");
    	}
    	// An existing file is never overwritten, so edits made through saveSettings survive.
    	File overrideFile = new File(cacheCfgDir, "tangosol-coherence-override.xml");
    	if(!overrideFile.exists())
    	{
    		// create it
    		createOverrideFile(overrideFile);
    	}
    }

    /**
     * Builds "canonicalHost:port" from the local canonical host name and the value
     * Config.getProperty returns for watt.server.port, capped at 32 characters.
     */
    public static String getMemberName() throws UnknownHostException
    {
    	StringBuffer sb = new StringBuffer(InetAddress.getLocalHost().getCanonicalHostName());
    	sb.append(':');
        sb.append(Config.getProperty("5555", "watt.server.port"));
        return limitStringLength(sb.toString(), 32);
    }
    
    /**
     * Shortens a string longer than limit by keeping its first 20 characters and appending its
     * hashCode in decimal.
     */
    private static String limitStringLength(String str, int limit)
    {
    	if(str.length() > limit)
    	{
    		// The hash adds at most 11 characters (sign included), so with limit 32 the result is
    		// at most 31 and the second cut does not apply.
    		str = str.substring(0, 20) + Integer.toString(str.hashCode());
    		// Applies only for limits below 31, which can cut into the hash digits.
    		if(str.length() > limit)
    			str = str.substring(0, limit);
    	}
    	return str;
    }
    
    /**
     * Writes a complete default override file: a safe cluster name, a member name, a generated
     * multicast address with the default TTL and join timeout, and the host name with the default
     * data port.
     */
    public static void createOverrideFile(File file) throws IOException
    {
    	CacheConfigurator configurator = new CacheConfigurator();
        OperationalConfig opCfg = configurator.createOperationalConfig();
        // The same default-address call as in getClusterSettings, used here for the multicast
        // listener address and port.
        ISocketAddressConfig addrCfg = configurator.createDefaultSocketAddressConfig(opCfg, "1", null, true);
        // FileWriter uses the platform default charset even though the XML header declares UTF-8.
        Writer writer = new FileWriter(file);
        PrintWriter pw = new PrintWriter(writer);
        pw.println("<?xml version=\"1.0\" encoding=\"UTF-8\"?>");
        pw.println();
        pw.println("<coherence>");
        pw.println();
        pw.println("\t<cluster-config>");
        pw.println("\t\t<member-identity>");
        pw.println("\t\t\t<cluster-name>" + getSafeClusterName() + "</cluster-name>");
        pw.println("\t\t\t<member-name>" + getMemberName() + "</member-name>");
        pw.println("\t\t</member-identity>");
        pw.println("\t\t<multicast-listener>");
        pw.println("\t\t\t<address>" + addrCfg.getSocketAddress() + "</address>");
        pw.println("\t\t\t<port>" + addrCfg.getSocketPort() + "</port>");
        pw.println("\t\t\t<time-to-live>" + Integer.toString(DFLT_TTL) + "</time-to-live>");
        pw.println("\t\t\t<join-timeout-milliseconds>" + Integer.toString(DFLT_JOINTIMEOUT) + "</join-timeout-milliseconds>");
        pw.println("\t\t</multicast-listener>");
        pw.println("\t\t<unicast-listener>");
        pw.println("\t\t\t<address>" + InetAddress.getLocalHost().getHostName() + "</address>");
        pw.println("\t\t\t<port>" + DFLT_DATA_PORT + "</port>");
        pw.println("\t\t\t<well-known-addresses/>");
        pw.println("\t\t</unicast-listener>");
        pw.println("\t</cluster-config>");
        pw.println();
        pw.println("\t<logging-config>");
        pw.println("\t    <destination system-property=\"tangosol.coherence.log\">log4j</destination>");
        pw.println("\t    <severity-level system-property=\"tangosol.coherence.log.level\">3</severity-level>");
        pw.println("\t</logging-config>");
        pw.println();
        pw.println("</coherence>");
        
        // Closing the PrintWriter also flushes and closes the underlying FileWriter.
        pw.close();
    }
    
    /**
     * Returns the local host name with dots replaced by underscores and capped at 32 characters,
     * or "localhost" when the lookup fails.
     */
    public static String getSafeLocalHostName()
    {
    	String name;
    	try
    	{
    		name = InetAddress.getLocalHost().getHostName();
    		name = name.replace('.', '_');
    		name = limitStringLength(name, 32);
    	}
    	catch(UnknownHostException uhe)
    	{
    		name = "localhost";
    	}
    	return name;
    }
    
    /**
     * Builds "host:port" with dots in the host replaced by underscores, e.g. "srv.example" with
     * port 5555 becomes "srv_example:5555".
     */
    public static String getSafeClusterName()
    {
    	StringBuffer sb = new StringBuffer();
    	String name;
    	try
    	{
    		name = InetAddress.getLocalHost().getHostName();
    		name = name.replace('.', '_');
    		sb.append(name);
    		sb.append(':');
    		// The port comes from a system property here, unlike getMemberName, which reads it
    		// through Config.
    		sb.append(System.getProperty("watt.server.port", "5555"));
    		name = limitStringLength(sb.toString(), 32);
    	}
    	catch(UnknownHostException uhe)
    	{
    		// The fallback name is not passed through limitStringLength, so a long port value can
    		// exceed 32 characters.
    		sb.append("localhost:");
    		sb.append(System.getProperty("watt.server.port", "5555"));
    		name = sb.toString();
    	}
    	return name;
    }

    /**
     * Resolves a facility number to its bundle name through FacilityInfo, then loads it for the
     * current session's locale.
     */
    public static ResourceBundle getBundle(int facility)
    {
        FacilityInfo fi = FacilityInfo.lookup(facility);
        String bundleNm = fi.getBundleName();
        
        return getBundle(bundleNm);
    }
    
    public static ResourceBundle getBundle(String bundle)
    {
        // Get the session.
        Session session = InvokeState.getCurrentSession();
        // With no current session or locale, the result is null. The static _bundle is loaded at
        // class initialisation, so it can be null, and the messages then show their keys.
        if (session == null)
            return null;

        // Get the locale for the session.
        Locale locale = session.getLocale();
        if (locale == null)
            return null;

        // Get the bundle.
        return ResourceBundle.getBundle(bundle, locale);
    }
    
    private static void addMessageToPipeline(String fldKey, int msgKey, IDataCursor cur)
    {
        // fldKey names a field label in the bundle, and that label is substituted into the
        // message; without a bundle the key itself is.
        String fldName = (_bundle != null) ? _bundle.getString(fldKey) : fldKey;
        // The 33 here is the facility number that matches the message constants above.
        String message = JournalLogger.getString(_bundle, 33, msgKey, new Object[] {fldName});
        cur.insertAfter(MESSAGE, message);
    }
    
    /**
     * Returns the shared cluster name, reading it from the caching configuration once and caching
     * it in the static field.
     */
    public static String getClusterName()
    {
    	// Once set, by this read or by extractMemberIdSettings, the value is returned without
    	// re-reading the configuration.
    	if(_clusterName == null)
    	{
            // get the existing configurator
            CacheConfigurator configurator = new CacheConfigurator();
            OperationalConfig opCfg = null;

            IMemberIdentityConfig idCfg = null;
            
            try
            {
                opCfg = configurator.readOperationalConfig("");
                idCfg = opCfg.getMemberIdentityConfig();
            }
            catch(Exception ioe)
            {
            }

            // A read failure is swallowed above, leaving idCfg null when it reaches this line.
            _clusterName = idCfg.getClusterName();
    	}
    	return _clusterName;
    }
}
