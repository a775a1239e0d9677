/*
 * Publishes this server's CMServerStatus into a distributed cache shared by cluster members and
 * reads every member's entry back as host lists. create hands out one shared instance. Its
 * constructor derives the local name, address and port, then openClusterStore creates the cache,
 * registers a MemberListener and writes the local entry keyed by address:port. updateServerStats
 * rewrites that entry, the host-list methods scan every cached entry, and close removes the local
 * entry and releases the cache. The cache and the instance are both static and are cleared
 * together by close, so create can build a new store afterwards.
 */
package com.wm.app.b2b.server.cluster;

import com.talrero.sc.caching.CachingException;
import com.talrero.sc.caching.IWmCache;
import com.talrero.sc.caching.IWmCacheMember;
import com.talrero.sc.caching.IWmCacheMemberEvent;
import com.talrero.sc.caching.IWmCacheMemberListener;
import com.talrero.sc.caching.WmCacheFactory;
import com.talrero.sc.caching.WmCacheType;
import com.wm.data.IData;
import com.wm.data.IDataUtil;
import com.wm.util.JournalLogger;
import com.wm.util.Strings;
import com.wm.util.Values;

import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Iterator;

public class CMStore {
    /**
     * Name of the application to supply to the caching module.
     */
    private static final String APP_NAME = "webMethods Integration Server";

    /**
     * Reference to cache used to track cluster membership.
     */
    private static IWmCache _cache;

    /**
     * Local identity computed once by the constructor: canonical host plus primary port, then the
     * address or host name, then the port.
     */
    String gThisServerName;
    String gThisIpAddress;
    String gThisPrimaryPort;

    /**
     * This server's status record, whose address:port string is the key of its cache entry.
     */
    CMServerStatus gServerClusterInfo;

    /**
     * Journal message codes for cache creation, cache failure, and members joining or leaving.
     */
    private static final int NEW_CLUSTERCACHE = 160;
    private static final int ERR_NOCLUSTERCACHE = 161; // error creating cluster
														// cache
    private static final int CLSTRMEMBER_JOINED = 165; // server that joined the
														// cluster
	private static final int CLSTRMEMBER_LEFT = 166; // server that left the cluster

    /**
     * Shared instance handed out by create; it is assigned only after the constructor succeeds and
     * is cleared by close.
     */
    private static CMStore gInstance = null;

	/**
	 * Returns the existing instance when there is one, ignoring logicalServerName in that case;
	 * otherwise it constructs one, and on CMException leaves gInstance null so the next call tries
	 * again.
	 */
	public static CMStore create(String logicalServerName) throws CMException {
		try {
			if (gInstance == null) {
				gInstance = new CMStore(logicalServerName);
				return gInstance;
			} else {
				return gInstance;
			}
		} catch (CMException e) {
			// required to enable reentry
			gInstance = null;
			throw e;
		}
    }      

    private CMStore(String logicalServerName) throws CMException {

    	try {
	        InetAddress local = InetAddress.getLocalHost();
	
	        // The primary port comes from the watt.server.port system property and defaults to
	        // 5555; for example, canonical host "hostA" with no property set gives server name
	        // "hostA:5555".
	        gThisPrimaryPort = System.getProperty("watt.server.port", "5555");
	        StringBuffer sb = new StringBuffer(local.getCanonicalHostName());
	        sb.append(':');
	        sb.append(gThisPrimaryPort);
	        gThisServerName = sb.toString();
	
                // For a loopback address the host name is stored instead of the numeric address,
                // and that string becomes part of the cache key through getHostAddressAndPort.
                if (local.isLoopbackAddress())
		    gThisIpAddress = local.getHostName(); 
	        else
		    gThisIpAddress = local.getHostAddress();
	
	        // A null or empty logical name selects the three-argument constructor, which takes the
	        // logical name from the host part of the server name.
	        if (Strings.isEmpty(logicalServerName)) {
		            gServerClusterInfo = new CMServerStatus(gThisServerName, gThisIpAddress, gThisPrimaryPort);
	        } else {
		            gServerClusterInfo = new CMServerStatus(gThisServerName, gThisIpAddress, gThisPrimaryPort, logicalServerName);
	        }
	
	        // Must come last, because openClusterStore ends by publishing gServerClusterInfo,
	        // which therefore has to be built first.
	        openClusterStore();
	
			} catch (Exception e) {
	        // Any other exception, such as a failed local host lookup, is wrapped so that callers
	        // only ever see CMException.
	        if (e instanceof CMException) {
	        	throw (CMException)e;
	        } else {
	        	throw new CMException(e);
	        }
        }
    } 

    /**
     * Opens the distributed cluster store.
     * @exception CMException	Thrown if an error occurs creating the cache.
     */
    protected void openClusterStore() throws CMException {
        // Because _cache is static, this refuses a second open while another store's cache is
        // still held.
        if (_cache != null)
            throw new IllegalStateException("Cluster Member cache has already been created.  Cannot recreate.");

        final String cacheName = "Cluster Members";

        try {
            _cache = WmCacheFactory.createDistributedCache(APP_NAME, cacheName);
            JournalLogger.log( NEW_CLUSTERCACHE, 33, 6, cacheName);
            // The listener is registered only once the cache exists, and it only logs other
            // members joining and leaving.
            _cache.addCacheMemberListener(new MemberListener());
        } catch (CachingException e) {
            // On failure a local cache is briefly assigned and clustering is switched off; it is
            // then released and _cache cleared before the rethrow, so a later create can open again.
            _cache = WmCacheFactory.createLocalCache(APP_NAME, cacheName);
            ClusterManager.setClusterAware(false);
            ClusterManager.setClusterError(true);
            // Keeps the system property in step with the cluster-aware flag just cleared.
            System.setProperty("watt.server.cluster.aware", "false");
            JournalLogger.log( ERR_NOCLUSTERCACHE, 33, 1, cacheName);
            try {
                // A failure to release the temporary local cache is swallowed, so the original
                // CachingException is the one rethrown.
                _cache.release();
            } catch (Exception ignore) {
            }
            _cache = null;
            throw new CMException(e);
        }
        
        // Reached only on success, and publishes this server's entry so that other members can
        // read it.
        saveServerStats();
    }

    /**
     * Replaces the local statistics and republishes the whole entry under the same address:port
     * key, overwriting the previous entry.
     */
    public void updateServerStats(Values values) throws CMException {
        gServerClusterInfo.setStats(values);
        saveServerStats();
    }

    /**
     * Saves the current server stats into cached data source.
     * @exception CMException Thrown if an error occurs during processing.
     */
    private void saveServerStats() throws CMException {
        if (_cache == null)
            throw new IllegalStateException("CMStore has not been initialized.");
        // The entry is keyed by address:port, so two servers sharing both values would overwrite
        // each other's entries.
        _cache.put(gServerClusterInfo.getHostAddressAndPort(), gServerClusterInfo.getIData());
    }

    private void removeFromCluster() throws CMException {
        _cache.remove(gServerClusterInfo.getHostAddressAndPort());
    }

    /**
     * The local entry is removed while the cache is still open, then the cache is released and
     * both static references are cleared so create can start over. Any failure, including a null
     * _cache, surfaces as CMException and leaves the static references as they were.
     */
    public void close() throws CMException {
        try {
            removeFromCluster();
            _cache.release();
            _cache = null;
            gInstance = null;
        } catch (Exception e) {
            throw new CMException(e);
        }
    }

    /**
     * Returns whether or not this server is currently part of a cluster.
     */
    public boolean isClustered() {
        // False before the cache is opened, and also when the factory returned a local rather than
        // a distributed cache.
        return (_cache != null && _cache.getType() != WmCacheType.Local);
    }

    /**
     * Returns the LogicalServerName of each cached entry, this server's own entry included, in the
     * cache's iteration order.
     */
    public String[] getClusterHostNames() {           
        Collection nodes = _cache.getValues();
   	    Iterator iter = nodes.iterator();
   	    ArrayList<String> outList = new ArrayList<String>(); 
   		   	    
   	    while (iter.hasNext()) {
   	        IData data = (IData)iter.next();
   	        
   	        String hostName = IDataUtil.getString(data.getCursor(), "LogicalServerName"); 
            outList.add(hostName);
   			 
   	    }  	
   	    return outList.toArray(new String[outList.size()]);	    
   	   
    }

    public Values getOldHostList() {
   	    Collection nodes = _cache.getValues();
   	    Iterator iter = nodes.iterator();
   	    ArrayList<Values> outList = new ArrayList<Values>();   	    
   	    
        while (iter.hasNext()) {
   	        IData data = (IData)iter.next();
   	        
   	        String hostName = IDataUtil.getString(data.getCursor(), "HostName");
            String name = IDataUtil.getString(data.getCursor(), "ServerName");
            String strPort = IDataUtil.getString(data.getCursor(), "Port");
            Integer port = 0;
            
            // An absent or empty Port leaves port at 0, while a non-numeric string makes
            // Integer.parseInt throw NumberFormatException.
            if (strPort != null && !"".equalsIgnoreCase(strPort)) {
            	port = Integer.parseInt(strPort);
            }
            
	        String hostaddress = "";
	        try {
	        	// HostName is resolved again here; a name that cannot be resolved gives an empty
	        	// hostAddress instead of failing the whole list.
	        	hostaddress = InetAddress.getByName(hostName).getHostAddress();
	        } catch (Exception exc) {
	        	hostaddress = "";
	        }
            
   	        // For example, an entry with ServerName "hostA:5555", HostName "hostA" and Port "5555"
   	        // yields hostExternal "hostA:5555", the resolved address of hostA, port 5555, and
   	        // sport set to 0 as it is for every entry.
   	        Object[][] o = { { "hostExternal", name }, {"hostAddress", hostaddress },{"port", port}, {"sport",0} };
            Values v = new Values(o);
            	outList.add(v);
   			 
   	    }  	      

        // convert outList to Values[]
        Values[] h = new Values[outList.size()];
   	    // Copies the list into a typed array so the result holds a Values[] under the single key
   	    // hosts.
   	    Object[] hosts = new Object[outList.size()];   	  
   	    
   	    hosts = outList.toArray();
   	     
   	    for(int i=0;i<=hosts.length-1;i++) {
   		 h[i] = (Values)hosts[i];
   	    }
   	 
   	    Object[][] o = { { "hosts", h } };

   	    return new Values(o);
    }
    
    public Values getClusterHosts() {
   	    Collection nodes = _cache.getValues();
   	    Iterator iter = nodes.iterator();
   	    ArrayList<Values> outList = new ArrayList<Values>();   	    
   	    
        while (iter.hasNext()) {
   	        IData data = (IData)iter.next();
   	        // setIData replaces the local statistics snapshot taken by the default constructor
   	        // with this entry's own Stats.
   	        CMServerStatus node = new CMServerStatus();
   	        node.setIData(data);
   	        Values v = new Values();
   			v.put("host", node.getHostName());
   			v.put("server", node.getName());
   			v.put("logicalServerName",node.getLogicalServerName());        			
   			v.put("hostAddress", node.getHostAddressAndPort());
   			
   			Values stats = node.getStats();
   			
			// Only this fixed set of statistic names is copied: other keys in the entry's Stats
			// are dropped, and a listed name that is absent is copied as whatever stats.get
			// returns.
			v.put("startTime", stats.get("startTime"));
			v.put("uptime", stats.get("uptime"));
			v.put("totalMem", stats.get("totalMem"));
			v.put("freeMem", stats.get("freeMem"));
			v.put("usedMem", stats.get("usedMem"));
			v.put("freeMemPer", stats.get("freeMemPer"));
			v.put("usedMemPer", stats.get("usedMemPer"));
			v.put("svrT", stats.get("svrT"));
			v.put("svrTMax", stats.get("svrTMax"));
			v.put("sysT", stats.get("sysT"));
			v.put("sysTMax", stats.get("sysTMax"));
			v.put("conn", stats.get("conn"));
			v.put("connMax", stats.get("connMax"));
			v.put("reqTotal", stats.get("reqTotal"));
			v.put("reqAvg", stats.get("reqAvg"));
			v.put("newReqPM", stats.get("newReqPM"));
			v.put("endReqPM", stats.get("endReqPM"));
			v.put("errSvc", stats.get("errSvc"));
			v.put("errSys", stats.get("errSys"));
			v.put("svcRate", stats.get("svcRate"));
			
			v.put("connStatefulSessionsCurrent", stats.get("connStatefulSessionsCurrent"));
    			v.put("connStatefulSessionsPeak", stats.get("connStatefulSessionsPeak"));
			v.put("connStatefulSessionsLimit", stats.get("connStatefulSessionsLimit"));
    			
   			outList.add(v);
   			
   	    }  	
   	   
        Values returnVals = new Values();
        // The result holds one key, hosts, whose value is a Values array with one element per
        // cached entry.
        returnVals.put("hosts", outList.toArray(new Values[outList.size()]));
   		return returnVals;
    }


    public String getServerName() {
    	return gThisServerName;
    }
    
    /**
     * Membership callbacks that only write debug journal entries; events for the local member, or
     * events without a member or an address, are skipped.
     */
    class MemberListener implements IWmCacheMemberListener {

        public void memberJoined(IWmCacheMemberEvent evt) {
            if (evt.isLocal())
                return;
            
            final IWmCacheMember member = evt.getMember();
            if (member == null)
                return;
    
            final InetAddress addr = member.getMemberAddress();
            if (addr == null)
                return;
            
            // Join messages carry host:port, such as "hostA:5555", while leave messages carry only
            // the host name.
            final String port = Integer.toString(member.getMemberPort());
            
            JournalLogger.logDebug(CLSTRMEMBER_JOINED, 33, 
                                   new Object[] { addr.getHostName() + ':' + port });
        }

        public void memberLeaving(IWmCacheMemberEvent evt) {
            // ignored
        }

        public void memberLeft(IWmCacheMemberEvent evt) {
            if (evt.isLocal())
                return;
            
            final IWmCacheMember member = evt.getMember();
            if (member == null)
                return;
    
            final InetAddress addr = member.getMemberAddress();
            if (addr == null)
                return;
            
            JournalLogger.logDebug(CLSTRMEMBER_LEFT, 33, 
                                   new Object[] { addr.getHostName() });
        }
    }
}
