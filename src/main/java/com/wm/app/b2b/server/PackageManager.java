package com.wm.app.b2b.server;

import com.wm.app.b2b.server.dispatcher.trigger.TriggerUtil;
import com.wm.app.b2b.server.lic.PackageLicenseManager;
import com.wm.app.b2b.server.ns.HasPersistedFiles;
import com.wm.app.b2b.server.ns.Interface;
import com.wm.app.b2b.server.ns.NSDependencyManager;
import com.wm.app.b2b.server.ns.NSLockManager;
import com.wm.app.b2b.server.ns.NSPlugin;
import com.wm.app.b2b.server.ns.NSPluginNodeFactory;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.server.packageLoader.AbstractPackageLoader;
import com.wm.app.b2b.server.packageLoader.GraphNode;
import com.wm.app.b2b.server.packageLoader.PackageLoaderFactory;
import com.wm.app.b2b.server.resources.ServiceSetupExceptionBundle;
import com.wm.app.b2b.server.wss.WSStackDeploymentUtils;
import com.wm.app.b2b.server.wss.WSStackUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataSharedCursor;
import com.wm.data.IDataUtil;
import com.wm.lang.flow.FlowRoot;
import com.wm.lang.ns.EventTypeRegistry;
import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSSchema;
import com.wm.lang.ns.NSService;
import com.wm.lang.ns.NSServiceType;
import com.wm.lang.ns.NSTrigger;
import com.wm.lang.ns.NSType;
import com.wm.lang.ns.NSWSDescriptor;
import com.wm.util.EncUtil;
import com.wm.util.FileUtil;
import com.wm.util.JournalLogger;
import com.wm.util.Name;
import com.wm.util.ServerException;
import com.wm.util.Strings;
import com.wm.util.Values;
import com.wm.util.VersionComparator;
import com.wm.util.codec.BinaryCodec;
import com.wm.util.codec.CodecObjectInputStream;
import com.wm.util.coder.Coder;
import com.wm.util.coder.IDataBinCoder;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.coder.InvalidDatatypeException;
import com.wm.util.coder.XMLCoder;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Properties;
import java.util.StringTokenizer;
import java.util.Vector;

import javax.mail.internet.MimeUtility;

public class PackageManager 
{
	private static final boolean debug = false;
	private static final String secEventType = "Packages";
	private static final String SUCCESS = "SUCCESS";
	private static final String FAILURE = "FAILURE";
	public static final int PCKGES0023 = 23;
	public static final int PCKGES0024 = 24;
	public static final int PCKGES0025 = 25;
	
	static final String	TEMPLATES_CNF = "templates.cnf";

	public static final String MANIFEST_V3_INIT = "manifest.v3";
	public static final String MANIFEST_V3_BACK = "manifest.bak";
	
	public static final String PACKAGES_KEY = "packages";
	public static final String MANIFEST_REL = "manifest.rel";
	public static final String MANIFEST_SVC = "manifest.svc";

	private static final String SERVICE_MANIFEST = "Service Manifest";
	
	public static final String DEFAULT_PKGNAME = "Default";
	public static String ROOT_PKGNAME = "WmRoot";
	public static String PUBLIC_PKGNAME = "WmPublic";

	static File			gPackDir; // packages directory
	static boolean		gRunning; // going yet?

	static Hashtable<String, Manifest>	gManifests;	//Manifests from package folder
	
	static Resources	gResources; // map of package resources

	static boolean		gBackup; // backup configuration-files before saving?
	static FileUtil		gFileUtil; // file access

	static Vector<String> gPackagesLocked; //tracks locked packages

	static Vector<PackageListener> gPackageListenerList;

	static {
		gPackageListenerList = new Vector<PackageListener>();
	}

	static boolean isSafeBoot = false;
	static boolean gGenerateServiceManifest = false;
	static boolean gUseServiceManifest = false;
	
	static boolean gOffline = false;
	public static String KEY_PACKAGE_PARALLEL_LOAD = "watt.server.package.parallel.load";
	public static AbstractPackageLoader packageLoader = null;
	
	public static void init(boolean offline) {		
		gOffline = offline;
		init();
	}
	
	public static boolean isOffline() {
		return gOffline;
	}
	
	public static void init() 
	{
		
		// init runs once; calls after a successful start return straight away.
		if(gRunning){
			return;
		}		
		
		isSafeBoot = Server.isSafeBoot();

		gPackagesLocked = new Vector<String>();
		gFileUtil = new FileUtil();

		NodeMaster.registerFactory("java", new JavaServiceFactory());
		NodeMaster.registerFactory("flow", new FlowServiceFactory());
		NodeMaster.registerFactory("spec", new SpecServiceFactory());
		NodeMaster.registerFactory(NSRecord.TYPE.getValue(), new NSRecordFactory());
		NodeMaster.registerFactory(NSSchema.TYPE.getValue(), new NSSchemaFactory());
		NodeMaster.registerFactory(NSTrigger.TYPE.getValue(), new TriggerFactory());
		//WS Stack Integration
		NodeMaster.registerFactory(NSWSDescriptor.TYPE.getValue(), new NSWSDescriptorFactory());

		if(isOffline()) {
			registerPluginConfig();
		}
		
		// The offline IS.useRootDir property makes the home directory itself the packages
		// directory.
		if(isOffline() && Boolean.getBoolean("IS.useRootDir")) {
			gPackDir = Server.getHomeDir();
		} else {
			gPackDir = new File(Server.getHomeDir(), "packages");
		}
			

		File defaultDir = new File(gPackDir, DEFAULT_PKGNAME);

		// defaultDir is never null; this block recreates the Default package whenever its
		// directory is missing, online only.
		if (!isOffline() && (defaultDir == null || !defaultDir.isDirectory()))
        {
			if (!defaultDir.isDirectory())
				defaultDir.renameTo(new File(gPackDir, "Default-ShouldNotBeHere"));
			defaultDir.mkdir();
			
			String [] subdirs = { "pub", "code", "templates", "ns", "web" };

			for (int i=0; i<subdirs.length; i++)
            {
				File subdir = new File(defaultDir, subdirs[i]);
				subdir.mkdir();
				//the code folder also gets classes and source folders
				if(subdirs[i].equals("code"))
				{
					File cls = new File(subdir, "classes");
					cls.mkdir();
					File src = new File(subdir, "source");
					src.mkdir();
				}
			}//for
			
			Manifest man = new Manifest(new Values());
			man.setVersion("1.0");
			man.setEnabled(true);
			
			File manfile = new File(defaultDir, PackageManager.MANIFEST_V3_INIT);
			
			Coder coder = new XMLCoder(true);
			
			try 
			{
				coder.writeToFile(manfile, man.getValues());
			}
			catch (Exception e) 
			{
				JournalLogger.logError(11, 28, e.getMessage() + " (creating Default package)");
			}
		}

		FlowManager.init();
		
		JournalLogger.logInfo(2, 25);
		
		PackageReplicator.init();
		PackageReleaseManager.init();

        // ensure we set gRunning true before we load the packages
        gRunning = true;
        
		// the backup flag is taken from the system property
		gBackup = System.getProperty("watt.server.ns.backupNodes", "false").equals("true");

		gGenerateServiceManifest = System.getProperty("watt.server.ns.generateServiceManifest", "false").equals("true");
		gUseServiceManifest = System.getProperty("watt.server.ns.useServiceManifest", "false").equals("true");

		gResources = new Resources(Server.getResources());

		packageLoader = PackageLoaderFactory.createPackageLoader();

		loadPackages();
        
        //make sure anything which may have been set (like an IClassLoader instance) before
        //the server's main ClassLoader became available is now reverted to use it!
        ClassLoader serverClassLoader = ServerClassLoader.getCurrent();
        IDataBinCoder.setClassLoader(serverClassLoader);
        IDataXMLCoder.setClassLoader(serverClassLoader);
        CodecObjectInputStream.setClassLoader(serverClassLoader);
        BinaryCodec.setClassLoader(serverClassLoader);
    }
	
	/**
	 * @return the load order computed by the PackageLoader
	 */
	public static String[] getLoadOrder() {
		return packageLoader.getLoadOrder(gManifests); 
	}
	
	public static File getPackageDir()
	{
		return gPackDir;
	}

	public static Package getPackage(String name)
	{
		return (Package) Namespace.current().getPackage(name);
	}
	
	public static Package getPackageIgnoreCase(String name) 
	{
		Package[] pkgs = getAllPackages();
		
		for(int i=0;i<pkgs.length;i++){
			String current = pkgs[i].getName();
			if(name.equalsIgnoreCase(current)){
				return pkgs[i];
			}
		}
		return null;
	}

	public static Package [] getAllPackages()
	{
		return (Package [])Namespace.current().getAllPackages();
	}

	public static void loadPackages()
	{
		JournalLogger.logInfo(1, 28); // "loading packages"

		if (gPackDir.exists() && gPackDir.isDirectory())
        {
			// getAllManifests returns null when there is no package list; gManifests is then null
			// and later lookups on it would fail.
			gManifests = getAllManifests();

			packageLoader.loadPackages(gManifests, isSafeBoot, gOffline);
		}
		else
		{
			JournalLogger.logWarning(2, 28); // "no packages"
		}
	}


	////////////////////////////////////////////////////////////////////
	//
	// package control
	//
	////////////////////////////////////////////////////////////////////

	public static boolean loadPackage(String name) 
	{ 
		return loadPackage(name, false); 
	}

	public static boolean loadPackage(String name, boolean refresh) 
	{ 
		return loadPackage(name, refresh, true); 
	}
	
	/**
	 * This method loads a Package
	 * @param name Package name
	 * @param refresh Refresh flag - package is loaded and saved fresh from disk
	 * @param loadPredecessors Should we load predecessors
	 * @return false if the package could not be licensed or locked
	 */
	public static boolean loadPackage(String name, boolean refresh, boolean loadPredecessors)
	{		
		return loadPackage(name, refresh, loadPredecessors, true);
	}
	
	private static void logError(Throwable t) {
		if(!gOffline) {
			Server.logError(t);
		} else {
			t.printStackTrace();
		}
	}
	
	private static void registerPluginConfig() {								
		String pluginsDir = System.getProperty("watt.server.packages.nsplugins.dir");
		
		if(pluginsDir != null) {						
			File dir = new File(pluginsDir);			
			File[] children = dir.listFiles();

			if(children != null) {						
				for (File child : children) {
					if(child.isDirectory())								
						registerPluginConfig(child.getName());		
				}
			}
		}	}
	
	private static void registerPluginConfig(String name) {
		Vector v = getPluginConfig(name);

		if (v != null)
			for (int i = 0; i < v.size(); i++)			
			{
				NSPlugin np = (NSPlugin) v.elementAt(i);

				NSPluginNodeFactory nf = createInstance(name, np.getFactoryClass());
				if (nf != null)
				{
					// Online, a plugin whose node type already has a factory is logged and
					// skipped. Offline, the later registration wins.
					if (NodeMaster.isFactoryRegistered(nf.getNSType()) && !isOffline()) {																	
						JournalLogger.logError(27, 28, name, name);
					}			
					else {										
						NodeMaster.registerFactory(nf.getNSType(), nf, name);
					}		
				}
			}	
	}

	static boolean loadPackage(String name, boolean refresh, boolean loadPredecessors, boolean lockPackage)
	{
		Package pkg = null;
		PackageState pkgstate = null;

		Vector<String> allPreds = new Vector<String>();
				
		//Checking license first, before any lock is acquired on the
		//predecessor packages, so that only the license check is performed.
		if(!PackageLicenseManager.loadPackage(name)){
			return false;
		}		
		//lock packages required for parallel loading
		if(lockPackage){
			//lock predecessors also during a refresh load
			if(refresh &&  loadPredecessors){
				// allPreds includes name itself, so on a refresh the lock set covers the package
				// and every package that depends on it, directly or indirectly.
				getAllPredecessors(name,allPreds);
			}		
			//check for successful locking of all the required packages
			if(!lockPackages(name,allPreds)){
				return false;
			}
		}

		try{
			runPackageListenersPreload(name);

			if(refresh){
				// The signal is set for the whole refresh and cleared in the finally block, so
				// every exit path resets it.
				TriggerUtil.setRemoveSubscriptionSignal();
			}
			if(refresh && loadPredecessors){
				String[] order = getLoadOrder();
				// Dependents are flushed in reverse load order so each package is unloaded before
				// the packages it relies on.
				for(int i = order.length-1; i>=0 ;i--){	
					//dependent package would have been unloaded
					//thus we check if the predecessor is still enabled and dependent
					//package is listed as its predecessor.
					if( allPreds.contains(order[i]) && getPackage(order[i]).getState().isEnabled() ){						
						runShutdownServices(getPackage(order[i]));											
						flushPackage(getPackage(order[i]), false);
						getManifest(order[i],true);
					}			
				}
			}

            // create the package
            try
            {
                pkg = new Package(name);

                pkgstate = new PackageState(pkg);
                //the PackageState is also handed to the PackageLicenseManager
                PackageLicenseManager.setPackageState(name,pkgstate);
                pkg.setState(pkgstate);
                
                // tag the package if it has a libs folder; the ClassLoader
                // looks at this when it gets created/updated.
                if (gResources.getPackageLibsDir(name).exists())
                	pkg.setPackageType(2);
            
                Namespace.current().addPackage(pkg);

                //register the plugins for respective namespace node
                registerPluginConfig(name);
                
                // get any saved configuration
                Manifest manifest = gManifests.get(name);
                if(refresh){
                	manifest = getManifest(name, true);
                }
                
                else if(manifest == null){
                	manifest = getManifest(name, true);
                }
                
                if (manifest != null)
                {
                	// The return value is not used.
                	packageLoader.getLoadOrder(gManifests);
                    //process the package - load services and related files
                    processPackageManifest(pkg, manifest);
                }
                else
                {
                    manifest = new Manifest(new Values());
                    manifest.setVersion("1.0");
                    
                    pkg.setManifest(manifest);
                    
                    // A package with no manifest is enabled and marked changed, so a fresh
                    // manifest.v3 is written below.
                    pkgstate.setEnabled(true);
                    pkg.setChanged(true);
                }

                if(refresh){
                	runStartupServices(pkg);
                }

                if (pkg.isChanged()){                	
                	savePackageConfiguration(pkg);
                }
            } catch (Throwable tr) {
            	logError(tr);
            }

            // We need to register the packages pub directory as being part of it
            // so that contained nodes will be attached correctly
		
			((NSDependencyManager)NSDependencyManager.current()).
			register(gResources.getPackagePubDir(name));

			// write out a message
			if (pkgstate.isEnabled())
			{
				if (!refresh) {										
					JournalLogger.logDebugPlus(1, 32, 28, name);
				}
				else {										
					JournalLogger.logDebugPlus(1, 33, 28, name);
				}
			}

			// load each predecessor again after a refresh
			if(refresh && loadPredecessors){
				String[] order = getLoadOrder();	
				// Dependents are reloaded in forward load order so each one finds its required
				// packages already registered again.
				for(int i =0; i < order.length ;i++){
					if(allPreds.contains(order[i]) && 
							//skip the package itself to avoid infinite recursion
							//when predecessors are getting constructed again
							!order[i].equals(name)){
						// lockPackage is false because the whole set in allPreds is already held
						// by this call; locking again would fail against our own entries.
						loadPackage(order[i], true, false, false);
					}
				}
			}			
		}finally{	
			if(lockPackage){
				unlockPackages(name,allPreds);				
			}
			if(refresh){
				TriggerUtil.resetRemoveSubscriptionSignal();
			}
		}		
		return true;
	}
	
	/**
	 * This method Locks all the packages, can be one or in the set of predecessors
	 * @param name
	 * @param allPreds
	 * @return false; if any of the package is already under load
	 */
	private static boolean lockPackages(String name, Vector<String> allPreds){
		// The check and the add run under one monitor, so two threads cannot both see a package as
		// free and both lock it.
		synchronized (gPackagesLocked) {
			//check if there are any predecessors
			if(allPreds != null && allPreds.size() >0 ){
				for(int i=0;i<allPreds.size();i++){
					if(gPackagesLocked.contains(allPreds.elementAt(i))){
						return false;
					}
				}
				//no package is already locked, thus locking all of them
				for(int i=0;i<allPreds.size();i++){
					gPackagesLocked.addElement(allPreds.elementAt(i));
				}
				return true;	
			}//if ends
			else{
				if(gPackagesLocked.contains(name)){
					return false;
				}
				else{
					gPackagesLocked.addElement(name);
					return true;
				}	
			}
		}//sync
	}
	/**
	 * Unlocks all the packages, can be one or a set of predecessors
	 * @param name
	 * @param allPreds
	 */
	private static void unlockPackages(String name, Vector<String> allPreds){
		// Must be called with the same name and allPreds that were passed to lockPackages, or
		// entries are left behind and later loads of those packages keep failing.
		synchronized (gPackagesLocked) {
			//check if there are any predecessors
			if(allPreds != null && allPreds.size() >0 ){
				for(int i=0;i<allPreds.size();i++){					
					gPackagesLocked.removeElement(allPreds.elementAt(i));					
				}
			}//if ends
			else{				
				gPackagesLocked.removeElement(name);
			}
		}//sync
	}
	
	/**
	 * Adds name and, recursively, every package that lists it as a predecessor. The contains
	 * checks stop cycles and duplicates; for A <- B <- C, calling with A gives [A, B, C].
	 */
	public static void getAllPredecessors(String name, Vector<String> allPreds){
		
		if(!allPreds.contains(name)){
			allPreds.add(name);
		}
		//get direct predecessor
		String[] preds = getPredecessors(name);
		if(preds != null){
			for(int i=0;i<preds.length;i++){
				//get indirect predecessors
				if(!allPreds.contains(preds[i])){
					getAllPredecessors(preds[i],allPreds);					
				}
			}
		}		
	}
	
	//process Manifest of the given Package
	static void processPackageManifest(Package pkg, Manifest aManifest)
	{
		if (aManifest == null)
		{
			return;
		}

		Manifest manifest = aManifest;
		PackageState pkgstate = pkg.getState();
        
		if (pkg.getManifest() == null){
			pkg.setManifest(manifest);
		}
		//set enabled field from manifest.v3
		pkgstate.setEnabled(manifest.isEnabled());

		// Offline, services are loaded even for disabled packages.
		if (manifest.isEnabled() || isOffline())
		{
			loadServices(pkg);

			readAccessEntries(pkg);
		}

        // files that couldn't be loaded get added to the manifest by NS
        // which we need to grab for display
        Hashtable errs = aManifest.getErrors();
        if (errs!=null)
        {
        	// Errors are reported once: each is copied into the package state and removed from the
        	// manifest.
        	Enumeration en = errs.keys();
        	while (en.hasMoreElements()){
        		String key = (String) en.nextElement();
           		pkgstate.setNotLoaded(key, (String) errs.get(key));
            	// remove elements (so they don't show up the next time around)
            	errs.remove(key);
        	}
        }
	}

	// activate all the services of the package, in the order given by orderNodes
	public static void loadServices(Package pkg)
	{
        loadFolders(pkg);
   
        // If the service manifest option is on, then we load nodes from the service manifest
        Vector nodes = null;
        
        if (gUseServiceManifest)
        {
            nodes = getServiceManifestNodes(pkg);
            orderNodes(nodes);
        }
        
        // Otherwise, we load nodes from the file system
        if (nodes==null)
        {
            nodes = getFileSystemNodes(pkg);                

            if (nodes == null){
            	return;
            }

            orderNodes(nodes);

            if (gGenerateServiceManifest)
            {
                generateServiceManifest(pkg, nodes);
            }
        }

        loadNodes(pkg, nodes);
    }

	private static Vector<NSNode> getServiceManifestNodes(Package pkg)
    {
        Vector<NSNode> newNodeList = new Vector<NSNode>();        	
        
    	PackageStore store = pkg.getStore();
        File configDir = store.getPackageDir();
        File manifestFile = new File(configDir, MANIFEST_SVC);
        
        Properties properties = new Properties();
         try
        {
            properties.load(new FileInputStream(manifestFile));
    		Enumeration names = properties.propertyNames();
       		// Each property maps a full node name to a node.ndf path relative to the package's ns
       		// directory, the same format generateServiceManifest writes.
       		while (names.hasMoreElements())
    		{
    			String   name = (String)names.nextElement();
    			String   fileName = properties.getProperty(name);
    			File file = new File(store.nsDir, fileName);
    			NSName nsName = NSName.create(name);
    			
                NSNode newnode = getNode(file, pkg, store, nsName);
                if (newnode != null)
                {
                    newNodeList.add(newnode);
                }
    		}
       		return newNodeList;
        }
        catch (FileNotFoundException exNoFile)
        {
            // no service manifest; the caller falls back to the file system
            return null;
        }
        catch (IOException exIO)
        {
            // if we can't read the file, we can't generate the list
            // remove the corrupt manifest
            if (manifestFile.exists())
                manifestFile.delete();
            return null;
        } catch (ServiceSetupException ex) {
        	logError(ex);
		}
        // A ServiceSetupException for one node ends the read early and returns the nodes collected
        // so far, not null, so the caller does not fall back to the file system.
        return newNodeList;
    }
     
    private static void generateServiceManifest(Package pkg, Vector<NSNode> nodeList)
    {
    	PackageStore store = pkg.getStore();
        File configDir = store.getPackageDir();
        File manifestFile = new File(configDir, MANIFEST_SVC);
        
        Properties properties = new Properties();

        try
        {
        	for (int i=0; i<nodeList.size(); i++)
        	{
        		NSNode node = nodeList.get(i);
        		NSName nsName = node.getNSName();
        		File file = store.getNodePath(nsName);
        		
        		String   path = getRelativePath(store.getNSDir(), file);
        		
        		properties.setProperty(nsName.toString(), path);
        	}
            
        	properties.store(new FileOutputStream(manifestFile), SERVICE_MANIFEST);
        }
        catch (FileNotFoundException exNoFile)
        {
            // if we can't write the file, we can't generate the list
        }
        catch (IOException exIO)
        {
            // stream exception; remove the incomplete file, if any
            if (manifestFile.exists())
                manifestFile.delete();
        }
    }
    
    public static void deleteServiceManifest(Package pkg)
    {
    	if (pkg==null)
    	{
    		return;
    	}
    	PackageStore store = pkg.getStore();
        File configDir = store.getPackageDir();
        File manifestFile = new File(configDir, MANIFEST_SVC);
        if (manifestFile.exists())
        {
        	manifestFile.delete();
        }
    }
    

    /**
     * The node path is taken relative to the ns directory by cutting off the length of nsDir's
     * string form, so file must lie under nsDir. For ns = /p/ns and file = /p/ns/a/b, the result
     * is "./a/b/node.ndf".
     */
    private static String getRelativePath(File nsDir, File ndfFile)
    {
        int len = nsDir.toString().length();
        
        String path = ndfFile.toString().substring(len); // node folder relative to the ns directory
        
        // The backslash is turned into '/' on the next line, so the stored path uses '/' on every
        // platform.
        path = "." + path + "\\" + "node.ndf"; // ./public/absolute/folder/Wrapper/node.ndf
        
        path = path.replace('\\', '/'); // always use Unix separators on disk
        
        return path;
    }
    
	public static Vector<NSNode> getNodes(Package pkg) 
	{
		
		Vector<NSNode> newNodeList = getServiceManifestNodes(pkg);
		
		if (newNodeList == null)
		{
			newNodeList = getFileSystemNodes(pkg);
		}
		
		return newNodeList;
	}
	
	private static void orderNodes(Vector nodes) 
	{
		if (nodes == null) {
			return;
		}
		
		final String[] LOAD_ORDER = new String[] {
				"com.wm.pkg.art.ns.ConnectionDataNode", "com.wm.pkg.art.ns.ListenerNode", "com.wm.pkg.art.ns.NotificationNode",
				"com.wm.pkg.art.ns.AdapterServiceNode"
		};
		
		Comparator comp = new Comparator() {
				protected int getScore(Object obj) { 
					String className = obj.getClass().getName();
					for (int loi = 0; loi < LOAD_ORDER.length; loi++) {
						if (className.equals(LOAD_ORDER[loi])) {
							return loi;
						}
					}
					if (obj instanceof BaseService || 
						obj instanceof NSRecord || 
						obj instanceof NSSchema) {
						return -1;
					} else if (obj instanceof NSTrigger) {
						return LOAD_ORDER.length;
					} else {
						return LOAD_ORDER.length + 1;
					}
				}
	
				public int compare(Object o1, Object o2) 
				{
					int s1 = getScore(o1);
					int s2 = getScore(o2);
					
					// Scores stay small (from -1 to LOAD_ORDER.length + 1), so the subtraction
					// cannot overflow. Services, records and schemas sort first, then the listed
					// adapter node classes in array order, then triggers, then everything else.
					int cmp = s1 - s2;

					return cmp;
				}
			};
		
		// Collections.sort is stable, so nodes with equal scores keep the order they were read
		// from the file system or service manifest.
		Collections.sort(nodes, comp);
		
		return;
    }

	
	
	private static void loadNodes(Package pkg, Vector nodes)
	{
		JournalLogger.logInfo(5, 28, pkg.getName()); // "loading services"
        PackageState pkgstate = pkg.getState();

        NSNode newnode;
        Enumeration enumvar = nodes.elements();
        while (enumvar.hasMoreElements())
        {
        	newnode = (NSNode)enumvar.nextElement();
            try
            {
                if (newnode instanceof BaseService)
                {
                    registerBaseService(pkg, (BaseService)newnode);
                }
                else if (newnode instanceof NSRecord)
                {
                    registerRecord(pkg, (NSRecord)newnode);
                }
                else if (newnode instanceof NSSchema)
                {
                    registerSchema(pkg, (NSSchema)newnode);
                }
                else
                {
                    //WS Stack Integration
                    if (newnode instanceof NSWSDescriptor && !gOffline) {
                    	try{
                    		WSStackDeploymentUtils.registerWSDProviderWithAxis((NSWSDescriptor)newnode);
                    	}
                    	catch(Exception ex)
                    	{
                    		JournalLogger.logError(9998,141,ex.getMessage());
                    		logError(ex);
                    	}
                    	//Check for policies in the WSD
                    	try{
                    		WSStackUtils.validatePoliciesForConsumer((NSWSDescriptor)newnode);
                    	}catch(Exception ex)
                    	{
                    		JournalLogger.logError(9998,141,ex.getMessage());
                    		logError(ex);
                    	}
                    }

                    NSNode loadedNode  = Namespace.current().getNode(newnode.getNSName());
                    Package pkg2 = null;
                    if(loadedNode!= null){
                    	 pkg2 = getPackage(loadedNode.getPackage().getName());
                    }
                    
                    // A node with this name already owned by another package is left in place;
                    // this package records it as not loaded.
                    if (loadedNode != null && !((Object) pkg).equals(pkg2))
                    {      	
                		//node is already there, set the not loaded reason
                		Object[] args = new Object[] {pkg2.getName()};
                		ServiceSetupException sse = new ServiceSetupException(ServiceSetupExceptionBundle.class, ServiceSetupExceptionBundle.SVC_ALREADY_REGISTERED, "", args);

                		pkgstate.setRecordSchemaNotLoaded(newnode.getNSName(), sse.getMessage());
						JournalLogger.logError(41, 28, newnode.getNSName(), sse.getLocalizedMessage());
                    }
                    else{
                        Namespace.current().putNode(newnode, false, pkg);

                        pkgstate.setLoaded(newnode.getNSName());
                    }
                }
            }
            catch (ServiceSetupException e)
            {
            	logError(e);
            }
        }
	}
	
	private static Vector<NSNode> getFileSystemNodes(Package pkg)
	{
        Vector<NSNode> newNodeList = new Vector<NSNode>();        	
        
        PackageStore store = pkg.getStore();
        File ns = store.getNSDir();

        Hashtable h = gFileUtil.getDirectoryContents(ns);
        if (h == null){
        	return newNodeList;
        }
        
        Enumeration enumvar = h.keys();
        while (enumvar.hasMoreElements())
        {
        	String  dir = (String)enumvar.nextElement();

            String  ifc;
            String  node;
        	String  nam = dir;

        	// A directory key like "a/b/c" gives interface "a.b" and node "c". A key with no '/'
        	// after its first character gets an empty interface name.
        	int x = nam.lastIndexOf("/");
            if (x > 0)
            {
                ifc = nam.substring(0, x);
                ifc = ifc.replace('/', '.');
                node = nam.substring(x + 1);
            }
            else
            {
                ifc = "";
                node = nam;
            }

            NSName  sn;
        	File[] fils = (File[])h.get(dir);
            if (fils != null)
            {
                for (int i=0; i<fils.length; i++)
                {
                    String  fname = fils[i].getName();
                    
                    try
                    {
	                    // No legacy format support
                    	if (fname.equals("node.ndf"))
                        {
                    		sn = NSName.create(ifc, node);
                    		NSNode newNode = getNode(fils[i], pkg, store, sn);
                            if (newNode != null)
                            {
                                newNodeList.add(newNode);
                            }
                        }
                    }
                    catch (ServiceSetupException e)
                    {
                    	logError(e);
                    }
                }
            }
        }
        
		return newNodeList;
    }
	private static NSNode getNode(File file, Package pkg, PackageStore store, NSName nsName) throws ServiceSetupException {
		Values nodeVals = Values.use(store.getDescription(nsName));
		NSNode newnode = createNode(pkg, nsName, nodeVals);
		if(newnode == null){
			return null;
		} 
		//Figure out whether the node is going to be
		//ReadOnly.
		boolean hasReadOnly = false;
        boolean isFileReadOnly = false;
        
		// A node is read-only if its node.ndf file, or any of its persisted files that exists,
		// cannot be written. Read-only nodes get a system lock; writable ones have any such lock
		// cleared.
		isFileReadOnly = !file.canWrite();
		hasReadOnly = isFileReadOnly;
   
        if (!hasReadOnly && newnode instanceof HasPersistedFiles){
            HasPersistedFiles	pers = (HasPersistedFiles)newnode;
            List 				persistedFiles = pers.getPersistedFiles();
            if (persistedFiles == null){
            	isFileReadOnly = false;
            }
            else{
                File			pfile;
                Iterator it = persistedFiles.iterator();
                
                while (!hasReadOnly && it.hasNext())
                {
                	pfile = (File) it.next();
                	isFileReadOnly = (pfile.exists() && !pfile.canWrite());
                	hasReadOnly = isFileReadOnly;
                }        
            }
        }
        else{
        	hasReadOnly = isFileReadOnly;
        }
        
        if (hasReadOnly){
        	NSLockManager.lock(newnode.getNSName().getFullName(), "WM_NS_SYSTEM_USER", ServerAPI.getServerName());
        }else{
        	NSLockManager.systemUnLock(newnode.getNSName().getFullName(), false);
        }

		// Nodes that the factory created without a package are dropped.
		if(newnode != null && newnode.getPackage() != null){
			return newnode;
		}
		return null;
	}

	// create and register interface for all subdirectories of the \ns dir
    private static void loadFolders(Package pkg)
    {
        PackageStore store = pkg.getStore();
        File ns = store.getNSDir();
        
        Hashtable h = gFileUtil.getDirectoryContents(ns);
        if (h == null){
        	return;
        }
        
        Enumeration enumvar = h.keys();
        while (enumvar.hasMoreElements())
        {
        	String  dir = (String)enumvar.nextElement();

            String  ifc;
            String  node;
        	String  nam = dir;
        	int x = nam.lastIndexOf("/");
            if (x > 0)
            {
                ifc = nam.substring(0, x);
                ifc = ifc.replace('/', '.');
                node = nam.substring(x + 1);
            }
            else
            {
                ifc = "";
                node = nam;
            }

        	File[] fils = (File[])h.get(dir);
            if (fils != null)
            {
                for (int i=0; i<fils.length; i++)
                {
                    String  fname = fils[i].getName();
                    
                    // No legacy format support
                    if (fname.equals("node.idf"))
                    {
                        NSName sn;
                        if (ifc.length() == 0) {
                        	sn = NSName.create(node);
                        } else {
                        	sn = NSName.create(Strings.cat(ifc, ".", node));
                        }
                        
                        try
                        {
                            Interface newIfc = new Interface(sn);
                            // A folder already in the namespace, for example one shared with a
                            // package loaded earlier, is not replaced, so it keeps its first
                            // owner.
                            if (! Namespace.current().nodeExists(sn))
                            {
                                Namespace.current().putNode(newIfc, false, pkg);
                            }
                        }
                        catch (Exception e)
                        {
                        	logError(e);
                        }
                    }
                }
            }
        }
    }

    /**
     * Registers a NSRecord node with the server
     * @param pkg The package
     * @param newnode The NSRecord node we want to register
     * @throws ServiceSetupException 
     */
    public static void registerRecord(Package pkg, NSRecord newnode) throws ServiceSetupException
    {
    	PackageState pkgstate = pkg.getState();
    	// We need to check if an event registered under a different name with an identical definition exists
		NSName sn = newnode.getNSName();
		// A publishable record whose event type name already resolves to an existing node is
		// refused, so two records cannot claim one event type.
		if (isDuplicateEventTypeDef(newnode))
		{
			Name n = newnode.getEventDescription().getBrokerEventTypeName();
			NSName testnsname = EventTypeRegistry.current().resolve(n);
			// The args for the warning
			Object[] args = new Object[]{sn, n, testnsname};
			ServiceSetupException sse = new ServiceSetupException(ServiceSetupExceptionBundle.class, ServiceSetupExceptionBundle.DUPE_EVENT_TYPE_NAME, "", args);
    		
    		pkgstate.setRecordSchemaNotLoaded(sn, sse.getMessage());
    		
    		// Log the warning
			JournalLogger.logError(36, 28, args);
			return;
		}
		
		// if the record exists and it is part of a different package, don't put it	            		
		NSNode loadedNode  = Namespace.current().getNode(sn);
		if (loadedNode!=null && !loadedNode.getPackage().getName().equals(pkg.getName()))
		{
			Object[] args = new Object[]{loadedNode.getPackage().getName()};
    		ServiceSetupException sse = new ServiceSetupException(ServiceSetupExceptionBundle.class, ServiceSetupExceptionBundle.SVC_ALREADY_REGISTERED, "", args);
        	pkgstate.setRecordSchemaNotLoaded(sn, sse.getMessage());
        	JournalLogger.logError(39, 28, sn, sse.getLocalizedMessage());
			return;			
		}

		// put the node
		try
		{
			Namespace.current().putNode(newnode, false, pkg);
            pkgstate.setRecordSchemaLoaded(sn);
		}
		catch (Exception e)
		{
			pkgstate.setRecordSchemaNotLoaded(sn, e.getLocalizedMessage());
            logError(e);
            throw new ServiceSetupException(e);
		}
    }

    
    /**
     * Registers a NSSchema node with the server, unless a node of that name
     * is already registered by a different package.
     *
     * @param pkg The package
     * @param newnode The NSSchema node we want to register
     * @throws ServiceSetupException 
     */
    
    public static void registerSchema(Package pkg, NSSchema newnode) throws ServiceSetupException
    {
        PackageState pkgstate = pkg.getState();
        NSName sn = newnode.getNSName();
        
        // if the record/schema exists and it is part of a different package, don't put it
        NSNode loadedNode  = Namespace.current().getNode(sn);
        Package pkg2 = null;
        if(loadedNode!= null){
        	 pkg2 = getPackage(loadedNode.getPackage().getName());
        }
        if (loadedNode!=null &&
        	!((Object) pkg).equals(pkg2)) {
        	Object[] args = new Object[]{pkg2.getName()};
        	ServiceSetupException sse = new ServiceSetupException(ServiceSetupExceptionBundle.class, ServiceSetupExceptionBundle.SVC_ALREADY_REGISTERED, "", args);
        	pkgstate.setRecordSchemaNotLoaded(newnode.getNSName(), sse.getMessage());
        	JournalLogger.logError(40, 28, sn, sse.getLocalizedMessage());
        	return;
        }
        
        // put the node
        Namespace.current().putNode(newnode, false, pkg);
        pkgstate.setRecordSchemaLoaded(sn);
    }

    
    /**
     * Checks if an NSRecord node represents an event type definition that has already
     * been defined under a different name
     * @param nsrec The node we are testing
     * @return Whether this is a duplicate definition of an already registered event type or not
     */
    private static boolean isDuplicateEventTypeDef(NSRecord nsrec)
    {
    	// Duplicate event types are an issue if the record is publishable only
    	if (!nsrec.isPublishable()) {
    		return false;
    	}
    	
    	// Resolve this event by its event type name
		Name n = nsrec.getEventDescription().getBrokerEventTypeName();
		NSName testnsname = EventTypeRegistry.current().resolve(n);
		
		// If we didn't resolve by its name, there is no identical duplicate
		if (testnsname == null) {
			return false;
		}
		
		// We have a conflict if we registered an event type with the same event type name
		if (Namespace.current().nodeExists(testnsname)) {
			return true;
		} else {
			return false;
		}
    }
	/**
	 * This method gets the access control entries from .access files if
	 * present. It creates full path name of the original service file and
	 * populates access control data in the PackageState.
	 * 
	 * @param pkg
	 */
	static void readAccessEntries(Package pkg) {
		File pubDir = pkg.getStore().getPubDir();
		
		readAccessEntry(pkg, pubDir);
	}

	/**
	 * This method traverses recursively to any level of depth and searches for
	 * .access files to process access entries.
	 * Assumes that pkg is not null.
	 * 
	 * @param pkg
	 * @param dir
	 */
	static void readAccessEntry(Package pkg, File dir) {
		//assumes dir is not null
		if (dir != null && dir.isDirectory()) {
			String[] files = dir.list();
			// dir.list() can return null for a directory that cannot be read, which would fail at
			// .length.
			if (files.length > 0) {
				for (int i = 0; i < files.length; i++) {
					File dirFile = new File(dir, files[i]);
					readAccessEntry(pkg, dirFile);
				}
			}
		}
		else if(dir.isFile()) {
			if(".access".equalsIgnoreCase(dir.getName())) {
				
				BufferedReader r;
				try {
				    
				    String parent = dir.getParent();
				    File parentFile = new File(parent);
				    parent = parentFile.getCanonicalPath();
					
					String charset = EncUtil.detectEncoding(dir);
					String fileEncoding = MimeUtility.javaCharset(charset);
					
					InputStreamReader isr = new InputStreamReader(new FileInputStream(dir), fileEncoding);
					r = new BufferedReader(isr);
					String line;

					while ((line = r.readLine()) != null) {
						StringTokenizer st = new StringTokenizer(line);
						if (st.countTokens() < 1)
							continue;
						String file = null;
						if (FileUtil.isFileSystemCaseSensitive) {
							file = Strings.cat(parent, File.separator, st.nextToken());
						} else {
							// On a case-insensitive file system the path key is upper-cased, so
							// lookups must upper-case their paths the same way.
							file = Strings.cat(parent, File.separator, st.nextToken()).toUpperCase();
						}
						
						// Each line is read as "filename acl". A line with only one token makes
						// nextToken throw, and the method catches only IOException.
						pkg.addPublicACLFile(file, st.nextToken());
					}
					// The reader is closed only on success; after an IOException the stream stays
					// open.
					r.close();
					r = null;
					parentFile = null;
					dir = null;
				} catch (IOException ioe) {
					//not able to read file, hence leaving it.
				}
			}
		}		
	}
	
    //////////////////////////////////////////////////////////////////
    //
    // unload packages
    //
	//////////////////////////////////////////////////////////////////

    /**
     * flush (unregister/dispose) a package from the system, perhaps
     * temporarily, perhaps not.  it will *not* write its state to disk
     * at this point.
     *
     * @param pkg the package to get flushed.
     */
    public static synchronized void flushPackage(Package pkg)
    {
        Vector pkgnodes =  Namespace.current().getNodes(pkg);
        
        flushPackage(pkg, false, false, pkgnodes);
    }
    
    /**
     * Flush (unregister/dispose) a package from the system.
     *
     * @param pkg the package to get flushed.
     * @param remove Whether to also remove the package and its manifest
     */
    public static void flushPackage(Package pkg, boolean remove)
    {
        Vector pkgnodes =  Namespace.current().getNodes(pkg);
        
        flushPackage(pkg, remove, false, pkgnodes);
    }
    

    // flush a package
    public static synchronized void flushPackage(Package pkg, boolean remove, boolean removeLocks, Vector pkgnodes)
    {
		JournalLogger.logInfo(42, 28, pkg==null?"null":pkg.getName()); // "flushing package %s from the system"

        if (pkg == null)
            return;

		runPackageListenersPreunload(pkg.getName());
		//get all the nodes of the package again
		pkgnodes =  Namespace.current().getNodes(pkg);

        // get rid of the listeners
        ListenerAdmin.removePackage(pkg);
        URLAliasAdmin.removePackage(pkg);

        PackageState pkgstate = pkg.getState();

		ServerClassLoader.delPackage(pkg.getName());
		ServerClassLoader.reset(pkg.getName());

        // order the services for removal
        orderNodes(pkgnodes);

        if (pkgnodes != null)
        {
            NSNode node;
            NSName  nsname;

            // Nodes are removed in reverse of the load order, so triggers and adapter nodes go
            // before the services and records they may use.
            for (int i=pkgnodes.size() - 1; i>=0; i--)
            {
            	node = (NSNode) pkgnodes.elementAt(i);
            	if (node != null)
            	{
            		nsname = node.getNSName();
            		
            		NSNode loadedNode  = Namespace.current().getNode(nsname);
		            // A node with this name may now belong to another package, whose copy must
		            // stay registered.
		            if (loadedNode!=null && !loadedNode.getPackage().getName().equals(pkg.getName()))
		            {
		            	continue;
		            }
            		
            		// check lock if removal is true.
            		if(!(remove || removeLocks))
            			NSLockManager.systemUnLock(nsname.getFullName(), false);
            		else{
            			//system unlock while deleting the lock file
            			NSLockManager.systemUnLock(nsname.getFullName(), true);
            		}
            		if(pkgstate.isLoaded(nsname)){
            			pkgstate.removeLoaded(nsname);
            		}
            		if(pkgstate.isNotLoaded(nsname)){
            			pkgstate.removeNotLoaded(nsname);
            		}
            		//WS Stack Integration
            		if(node.getNodeTypeObj().equals(NSWSDescriptor.TYPE)){
            			//Deregister the WSD with the Axis Engine.
            			try {
							WSStackDeploymentUtils.deregisterWSDProviderWithAxis((NSWSDescriptor)node);
						} catch (ServiceException e) {
							logError(e);
						}
            		}
            		// delete service, but don't delete persisted data
                    deleteService(nsname, false);
            	}
            }
        }

        // Removes plugin node factories registered under this package's name by
        // registerPluginConfig.
        NodeMaster.unregisterFactory(pkg.getName());

        if (remove)
        {
            // delete the package
            Namespace.current().deletePackage(pkg);

            // get rid of manifest
            gManifests.remove(pkg.getName());
        }
        
        runPackageListenersPostunload(pkg.getName());
    }

    /**
     * Unregister the given node type and all of its instances in the given package
     * @param nst The node type to unregister
     * @param pkg The package
     */
    private static void unregisterNodes(NSType nst, Package pkg) 
    {
    	Interface inf = Namespace.getInterface(null);
    	if (inf != null){
	    	NSNode nodes[] = inf.getNodes();
	        for(int j=0; nodes != null && j < nodes.length; j++) {
	        	if (isPkgNode(nodes[j], pkg)) {
	        		unregisterNodes((Interface)nodes[j], pkg, nst);
	        	}
	        }
    	}
	}

	private static void unregisterNodes(Interface inf, Package pkg, NSType nst) 
	{
		if (inf != null)
        {
			if (nst != null)
	        {
	    		NSType[] nsType = {nst};
	    		NSNode nodes[] = inf.getNodesByType(nsType);
	    		unregisterNodes(nodes, pkg, nst);
	        }
	        else
	        {
	        	NSNode nodes[] = inf.getNodes();
	        	unregisterNodes(nodes, pkg, nst);
	        }
        }
	}

	private static void unregisterNodes(NSNode[] nodes, Package pkg, NSType nst) 
	{
		for(int j=0; nodes != null && j < nodes.length; j++) {
        	if (isPkgNode(nodes[j], pkg)) {
        		if(nodes[j].getNodeTypeObj().equals(NSInterface.TYPE)){
        			unregisterNodes((Interface)nodes[j], pkg, nst);
        		}
        		else{
			        // delete service, but don't delete persisted data
			        deleteService(nodes[j].getNSName(), false);
		        }
	        }
        }    
	}
    
	private static boolean isPkgNode(NSNode node, Package pkg)
	{
    	// belongs to the package being unloaded/disabled
    	if (node == null)
    	{
    		return false;
    	}
		if (node.getNodeTypeObj().equals(NSInterface.TYPE))
        {
        	return pkg.getStore().descriptionPathExists(node.getNSName());
        }
        else
        {
        	return pkg == (Package)node.getPackage();
        }		
	}

	/**
	 * Checks the required version against the actual version.
	 * Returns true if the required version is not higher than the actual version.
	 * @param reqVersion The version to compare with.
	 * @param actualVersion The actual version in existence.
	 * @return boolean satisfied true if conditions met, false otherwise.
	 */
	public static boolean checkDependencyVersion(String reqVersion, String actualVersion){
		int cmp = new VersionComparator().compare(reqVersion, actualVersion);
		// Satisfied when the required version is lower than or equal to the actual one, for
		// example required "1.0" with actual "2.1".
		return cmp <= 0? true: false;
	}
	
	/**
	 * Return the package names which may be affected by a change in 'name'.
	 * 
	 * @param name The package name that has changed.
	 * @return The dependent packages.
	 */
	public static String[] getPredecessors(String name)
	{
		String[] predecessors = null;
		List<GraphNode> gNodesWithNoDeps = new LinkedList<GraphNode>();
		Hashtable<String, GraphNode> graph = packageLoader.makeGraph(gManifests, gNodesWithNoDeps);
		GraphNode g = graph.get(name);
		List<String> l = null;
		
		if((g != null) && ((l = g.getPredecessorList() )!= null)) {
			predecessors = new String[l.size()];
            for(int i = 0 ; i < l.size(); i++){
				predecessors[i] = l.get(i);				
			}
		}
		return predecessors;
	}

	public static String[] getPredecessors(Hashtable<String, GraphNode> graph,String name)	{
		String[] predecessors = null;
		GraphNode g = graph.get(name);
		List<String> l = null;
		
		if((g != null) && ((l = g.getPredecessorList() )!= null)) {
			predecessors = new String[l.size()];
            for(int i = 0 ; i < l.size(); i++){
				predecessors[i] = l.get(i);				
			}
		}
		return predecessors;
	}

	public static  String[] getSuccessors(Hashtable<String, GraphNode> graph, String name)	{
		String[] successors = null;
		GraphNode g = graph.get(name);
		List<String> l = null;
		if((g != null) && ((l = g.getSuccessorList() )!= null)) {
			successors = new String[l.size()];
            for(int i = 0 ; i < l.size(); i++){
            	successors[i] = l.get(i);				
			}
		}
		return successors;
	}
	
	////////////////////////////////////////////////////////////////////
	//
	// configuration management
	//
	////////////////////////////////////////////////////////////////////

	public static Hashtable<String, Manifest> getAllManifests()
	{
		Resources resources = Server.getResources();

		String packageNames[] = resources.getPackageList();

		if (packageNames == null){
			return null;
		}

		Hashtable<String, Manifest> manifests = new Hashtable<String, Manifest>(packageNames.length);

		for ( int i = 0 ; i < packageNames.length ; i++ ) 
		{
			if(ROOT_PKGNAME.equalsIgnoreCase(packageNames[i])){
				// The stored root name takes the case found on disk, so later exact-match lookups
				// by ROOT_PKGNAME find the package.
				ROOT_PKGNAME = packageNames[i];
			}
			Manifest manifest = getManifest(packageNames[i]);
			if(manifest != null)
				manifests.put(packageNames[i], manifest);
		}
		return manifests;
	}

	public static Manifest getManifest(String name)
	{
		return getManifest(name,false);
	}
	
	public static Manifest getManifest(String name, boolean update)
	{
		File	pkgdir;
		File	manifestFile;
		Coder	coder;
		boolean hasManifest = false;
		Manifest manifest = null;
		
		pkgdir = new File(gPackDir, name);

		manifestFile = new File(pkgdir, MANIFEST_V3_INIT);
		if ( manifestFile.exists() ) 
		{
			hasManifest = true;
		} 
		else 
		{
			// manifest.bak is the copy savePackageConfiguration makes just before writing
			// manifest.v3, so it lets a package load if a save was interrupted.
			manifestFile = new File(pkgdir, MANIFEST_V3_BACK);
			if ( manifestFile.exists() )
			{
				JournalLogger.logInfo(8, 28);//"manifest.v3 file not found using manifest backup to load package"
				hasManifest = true;
			}
		}
		if ( hasManifest ) 
		{
			coder = new XMLCoder(true);
			Values manvals;
			
			try 
			{
				manvals = coder.readFromFile(manifestFile);
				manifest = new Manifest(manvals);			
				if(update){
					// With update set, the global manifest table is replaced, which is how a
					// refresh picks up edits made on disk.
					gManifests.put(name,manifest);				
				}
						
			}
			catch (IOException e) 
			{
				JournalLogger.logError(9, 28, name);  // "Error reading manifest file for package %s", ...
			}
			catch(InvalidDatatypeException ide){
				JournalLogger.logError(9, 28, name);  // "Error reading manifest file for package %s", ...
			}
		}
		else{
			// With no manifest file, an empty Manifest is returned rather than null. A file that
			// exists but cannot be read returns null.
			manifest =  new Manifest();
		}
		return manifest;
	}

	/**
	 * Creates an instance of a NSPluginNodeFactory class from the package ClassLoader.
	 * 
	 * @param pkg The package whose ClassLoader is used.
	 * @param className The name of the class to be instantiated.
	 * @return an instance of the class if it exists and is of type
	 * NSPluginNodeFactory, null otherwise.
	 */
	private static NSPluginNodeFactory createInstance(String pkg, String className){					
		
		try
		{						
			ServerClassLoader sc = ServerClassLoader.getPackageLoader(pkg);				 
			if (sc != null)
			{
				// Only the package's own class loader is used. A package with none logs "could not
				// be loaded" with no exception name.
				Class c = sc.forName(className);				
				if (c != null)
				{
					Object o = c.newInstance();
					if (o instanceof NSPluginNodeFactory)
					{
						return (NSPluginNodeFactory)o;
					}
					JournalLogger.logError(29, 28, className, pkg); 
					// class not of type NSPluginNodeFactory
					return null;
				}
			}
			JournalLogger.logError(28, 28, new String[]
			{
					className, pkg, null
			}); // class \"%s\" specified in \"%s\" could not be loaded
		}
		catch (Throwable t)
		{
			JournalLogger.logError(28, 28, new String[]{
					className,pkg,t.getClass().getName()}); // class \"%s\" specified in \"%s\" threw a %s		
		
		}
		return null;
	}
	/**
	 * This method returns vector of NSPlugin if plugins are
	 * present in the particular package else null.
	 * @param pkgName
	 * @return the configured plugins, or null
	 */
	public static Vector getPluginConfig(String pkgName)
	{	
		File config = null;
		if(isOffline()) {
			String pluginsDir = System.getProperty("watt.server.packages.nsplugins.dir");					
			// Offline, plugin configs come from the directory named by the system property, one
			// subdirectory per package; getProperty returns null when it is unset.
			config = new File(new File(pluginsDir, pkgName), "nsplugins.cnf");
		} else {
			config = new File(Server.getResources().getPackageConfigDir(pkgName), "nsplugins.cnf");
		}
		if (config.exists())
		{			
			// open it, read the values and return them							
			IDataXMLCoder coder = new IDataXMLCoder();
			
			Vector plugins = null;
			IData data;
			
			try
			{
				data = coder.decode(new FileInputStream(config));
				IDataSharedCursor c = data.getSharedCursor();
				
				c.first("nsplugins");
				plugins = (Vector)c.getValue();
				c.destroy();				
			}
			catch(Throwable t ){
				JournalLogger.logError(26, 28, pkgName);
			}			
			return plugins;
		}
		return null;
	}

	public static IData getPluginInfo(String typeName, Locale locale)
	{
		if (typeName == null)
		{
			return null;
		}
		NodeFactory nf = NodeMaster.getFactory(typeName);
		if ((nf == null) || !(nf instanceof NSPluginNodeFactory))
		{
			return null;
		}
		NSPluginNodeFactory pnf = (NSPluginNodeFactory)nf;
		IData pluginData = IDataFactory.create();
		IDataCursor idc = pluginData.getCursor();
		IDataUtil.put(idc,"plugin_display_name", pnf.getDisplayName(locale));
		IDataUtil.put(idc,"plugin_display_info", pnf.getDisplayInfo(locale));
		idc.destroy();
		return pluginData;
	}
		
	
	
	public static File getNSPath(File root, NSName node)
	{
		return getNSPath(root, node, false);
	}
	
	public static File getNSPath(File root, NSName node, boolean create)
	{
		String rpath = node.getInterfaceName().toString().replace('.', File.separatorChar);
		File dir = new File(root, rpath);
		if (!dir.exists() && create){
			dir.mkdirs();
		}
		return dir;
	}

	public static boolean backupNodes()
	{
		return gBackup;
	}

	/** 
	* Creates a namespace node from its node definition, using the factory registered for its type.
	*/
	public static NSNode createNode(Package pkg, NSName name, Values nodeDef) throws ServiceSetupException
	{
		if (name == null) {
			throw new ServiceSetupException(ServiceSetupExceptionBundle.class, ServiceSetupExceptionBundle.SVC_NAME_MISSING, "");
		}
		
		NodeFactory factory = null;

		// Check to see if we have been passed null values. If so, log a warning and return null
		if (nodeDef == null) {
			JournalLogger.logError(10, 28, "unknown", name.toString());
			return null;
		}
		
		// The factory is chosen in this order: svc_type, then a record field, then a schema field,
		// then node_type.
		String sType = nodeDef.getString("svc_type");
		String nType = nodeDef.getString("node_type");
		if (sType != null)
		{
			factory = NodeMaster.getFactory(sType);
		} else if (nodeDef.getString("record") != null) { 
			// If the node definition has a record field allocated, then it is a NSRecord
			factory = NodeMaster.getFactory("record");
		} else if (nodeDef.getString("schema") != null) {
			// If the node definition has a schema field allocated, then it is a NSSchema
			factory = NodeMaster.getFactory("schema");
		} else if (nType != null) {
            factory = NodeMaster.getFactory(nType);
        }

		// special cases: ignore a specfic subtype, and don't log anything
		if (sType != null && sType.startsWith("java")) {
			// Java services with the webtap subtype are skipped with only a debug message, and no
			// node is returned.
			if ("webtap".equals(nodeDef.getString("svc_subtype"))) {
				Object[] o = new Object[] {nodeDef.getString("svc_subtype"), name.toString(), pkg.getName()};
				JournalLogger.logDebug(30, 28, o);
				return null;
			}
		}

		if (factory != null) {
			return factory.createFromNodeDef(pkg, name, nodeDef);
		} else {
			// Unknown widl service types are logged at debug level; other missing factories are
			// logged as errors.
			if (sType != null && sType.startsWith("widl")) {
				Object[] o = new Object[] {sType, name.toString(), pkg.getName()};
				JournalLogger.logDebug(30, 28, o);
			} else {
		  		JournalLogger.logError(10, 28, sType, name.toString());
			}
			return null;
		}

	}

	
	public static void registerBaseService(Package pkg, BaseService svc) throws ServiceSetupException
	{
		registerBaseService(pkg, svc, false, true);
	}

	public static void registerBaseService(Package pkg, BaseService svc, boolean commitToDisk) throws ServiceSetupException
	{
		registerBaseService(pkg, svc, commitToDisk, true);
	}

	
	public static synchronized void registerBaseService(Package pkg, BaseService svc, boolean commitToDisk, boolean validate) throws ServiceSetupException
	{
		boolean	floatup = false;
		
        PackageState pkgstate = pkg.getState();

        JournalLogger.logDebugPlus(1, 1, 26, svc.getNSName().toString());

        // cache enabled? Flag it.
        if (!gOffline && svc.isCacheEnabled()) {
			svc.enableCache();
		}

		if (svc.isPrefetchEnabled()) {
			svc.enablePrefetch();
		}
	
		svc.setPackageName(pkg.getName());

		// The backup flag is read again from the system property on every registration, so changes
		// to it made at run time take effect.
		gBackup = System.getProperty("watt.server.ns.backupNodes", "false").equals("true");
		
		svc.setSystemService(pkg.getManifest().isSystemPkg());

		BaseService bs = Namespace.getService(svc.getNSName());
		
		try
        {
			// if the service exists and it is part of a different package, don't put it
			NSNode loadedNode  = Namespace.current().getNode(svc.getNSName());
			Package pkg2 = null;
			if (loadedNode != null)
			{
				pkg2 = (Package)loadedNode.getPackage();
				
				if (!pkg.getName().equals(pkg2.getName()))
				{
					// floatup marks conflicts with other packages or service types; only these are
					// rethrown to the caller. Other setup errors are only recorded in the package
					// state.
					floatup = true;
					throw new ServiceSetupException(ServiceSetupExceptionBundle.class, ServiceSetupExceptionBundle.SVC_ALREADY_REGISTERED, "", pkg2.getName());
				}
				if (bs != null)
	            {
	                if (!svc.getServiceType().equals(bs.getServiceType()))
	                {
	                	floatup = true;
						Object args[] = new Object[]{svc, pkg2.getName()};
						throw new ServiceSetupException(ServiceSetupExceptionBundle.class, ServiceSetupExceptionBundle.SVC_NAME_ALREADY_USED, "", args);
	                }
	                else
	                {
	                	// the baseservice node in the namespace is a underlying implementation. It needs to be deleted
	                	// before we can add the new one.
	    				try {
							// A service with the same name and type in the same package is
							// replaced: the old node is deleted before the new one is put.
							Namespace.current().deleteNode(bs.getNSName());
						} catch (Exception e) {
							throw new ServiceSetupException(e);
						}
	                }
	            }
			}

			try {
				Namespace.current().putNode(svc, false, pkg);
			} catch (Exception e) {
				throw new ServiceSetupException(e);
			}

			if (commitToDisk)
			{
				pkg.setServiceInfo(svc.getNSName(), svc);
			}

			if (svc.getServiceType().isJavaService())
			{
				// In lazy-evaluation mode Java services skip validation and only initialise their
				// ACL.
				if (! Server.isLazyEval() && validate) {
					// check and reset signatures
					((JavaService)svc).validate();
				} else if (Server.isLazyEval()) {
					svc.initAcl();
				}
			}
			else if (svc.getServiceType().isFlowService())
			{
				// save the FlowService to the file system
				if(commitToDisk)
				{
					FlowManager.saveFlow(svc);
				}
				
				//re-parse internal refs if required
				if (validate)
				{
					((FlowSvcImpl)svc).validate();
				}
			}
			
			pkgstate.setLoaded(svc.getNSName());
        }
		catch (java.lang.Error err)
		{
			String msg = err.getMessage();
			if (msg==null)
			{
			msg = err.toString();
			}
			String locMsg = err.getLocalizedMessage();
			if (locMsg==null)
			{
				//use default message
				locMsg = msg;
			}
			JournalLogger.logError(2, 26, svc.getNSName().toString(), locMsg);
			svc.setAvailable(false);
			svc.setLoadErr(locMsg);

			pkgstate.setNotLoaded(svc.getNSName(), locMsg);
		}
		catch (ServiceSetupException sse)
		{
			JournalLogger.logError(2, 26, svc.getNSName().toString(), sse.getLocalizedMessage());
			svc.setAvailable(false);
			svc.setLoadErr(sse.getMessage());			
			
			pkgstate.setNotLoaded(svc.getNSName(), sse);
			if ( floatup ) {
				throw new ServiceSetupException(sse);
			}
		}
	}

	public static void removeService(Package pkg, NSName sn) throws ServerException
    {
		PackageState pkgstate = pkg.getState();
		pkg.setServiceInfo(sn, null);
		pkgstate.removeLoaded(sn);
		pkgstate.removeNotLoaded(sn);

		deleteService(sn);
	}

	
	public static void deleteService(NSName name)
	{
		deleteService(name,true);
	}
	
	/**
	 * Removes the service from the Namespace
	 * (which does not remove it from the package config file).
	 * If <code>permanent</code> is true (public nodes, not locks), will
	 * also remove the data from the file system.
	 * 
	 * @param name  the NSname of the service
	 * @param permanent if true (public nodes, not locks), will also remove the data from the file system
	 */
	public static void deleteService(NSName name, boolean permanent)
    {
		try
		{
			// A failed delete is logged only at debug level and otherwise ignored.
			Namespace.current().deleteNode(name, permanent);
			if ( permanent )
				JournalLogger.logInfo(54, 28, name.toString());
		}
		catch (Exception e){JournalLogger.logDebugPlus(1, 23, 28, e);}

		return;
	}

	public static NSService registerService(String pkgname, NSName name, boolean validate, NSServiceType impltype, String parm1, String parm2) throws ServiceSetupException
    {
		return registerService(pkgname, name, validate, impltype, parm1, parm2, null);
	}
	
	public static NSService registerService(String pkgname, NSName name, boolean validate, NSServiceType impltype, String parm1, String parm2, Values vals) throws ServiceSetupException
    {
		Values nodeVals = null;
		Package pkg = getPackage(pkgname);
		PackageState pkgstate = pkg.getState();
		PackageStore store = pkg.getStore();
		boolean create = true;

		if (vals == null) {
           nodeVals = new Values();
        }
		else {
		   nodeVals = vals;
		}

		if (impltype.isSpecService()) {
			 nodeVals.put("svc_type", "spec");
		}
		if (impltype.isJavaService()) {
			 if (parm1 != null) {
					 Values implvals = new Values();
					 implvals.put("class", parm1);
					 implvals.put("method", parm2);
					 nodeVals.put("java_data",implvals);
			 }
			 nodeVals.put("svc_type", "java");
		}
		else if (impltype.isFlowService())
		{
			File flowDir = store.getNodePath(name);
			File flow = new File(flowDir, "flow.xml");
			// A flow service with no flow.xml is created by writing an empty flow; in that case no
			// node is built or returned here and the method returns null.
			if (!flow.exists())
	       {
				FlowRoot fr = new FlowRoot(new Values());
				FlowManager.saveFlow(pkg, fr, name);
				create = false;

				JournalLogger.logInfo(53, 28, name.toString());

			}
		}

		if (create)
		{
			// nodeVals may be the caller's vals, which now also holds svc_type and possibly
			// java_data.
			NSNode node = createNode(pkg, name, nodeVals);

			if (node != null && node instanceof BaseService)
			{
				if (pkgstate.isEnabled())
				{
					registerBaseService(pkg, (BaseService) node, true, validate);
					JournalLogger.logInfo(53, 28, name.toString());
					return (BaseService) node;
				}
				else
				{
					// couldn't register because the package was not enabled
					throw new ServiceSetupException(ServiceSetupExceptionBundle.class, ServiceSetupExceptionBundle.UNABLE_TO_REG_SVC, "", pkgname);
				}
			}
		}
		return null;
	}

	////////////////////////////////////////////////////////////////////
	//
	// writing config data to disk
	//
	////////////////////////////////////////////////////////////////////

	public static synchronized void savePackageConfiguration(String pkgname)
	{
		savePackageConfiguration(getPackage(pkgname));
	}

	/**
	 * save the configuration data for the package specified.
	 *
	 */
	public static synchronized void savePackageConfiguration(Package pkg)
	{
		if (pkg == null)
			return;

		Manifest manifest = pkg.getManifest();
		PackageStore store = pkg.getStore();

		if (manifest == null) {
			 manifest = new Manifest(new Values());
			 manifest.setVersion("1.0");
		}
		
		if (manifest.getVersion() == null) {
			 manifest.setVersion("1.0");
		}

		Coder coder = new XMLCoder(true);

		// Rename the current manifest to manifest.bak right before we write out manifest.v3
		File backfile = new File(store.getPackageDir(), "manifest.bak");
		File savefile = new File(store.getPackageDir(), "manifest.v3");
		// The old manifest becomes manifest.bak before the new write, so a failed write still
		// leaves a backup for getManifest to load.
		if (savefile.exists()) {
			 // then rename to backup
			 backfile.delete();
			 savefile.renameTo(backfile);
		}

		try {
			coder.writeToFile(savefile, manifest.getValues());
			// The changed flag is cleared only after a successful write, so a failed save is tried
			// again on the next change check.
			pkg.setChanged(false);
		} catch (Exception e) {
			JournalLogger.logError(11, 28, e.getMessage());
		}
	}

	
	////////////////////////////////////////////////////////////////////
	//
	// enabling and disabling packages
	//
	////////////////////////////////////////////////////////////////////

	public static boolean enablePackage(String pkgName)
	{

		Package pkg = getPackage(pkgName);
		if (pkg == null)
		{
			if (AuditLogManager.isSecurityLogEnabled())
			{
				AuditLogManager.securityLog(secEventType,
			    						"117",
			    						FAILURE,
			    						new Object[]{pkgName});
			}
		    return false;
		}
		// if the versioned package dependency is broken,
		// don't even bother doing the rest of the computation.
		boolean valid = packageIsValid(pkg);
		if(!valid){
			if (AuditLogManager.isSecurityLogEnabled())
			{
				AuditLogManager.securityLog(secEventType,
			    						"116",
			    						FAILURE,
			    						new Object[]{pkgName});
			}
		    return false;
		}		
		Manifest man = pkg.getManifest();
		PackageState pkgstate = pkg.getState();
		man.setEnabled(true);
		savePackageConfiguration(pkg);
		// to make it enable, now we recreated it again.
		loadPackage(pkgName);
		// loadPackage registers a new Package object, so the package is fetched again instead of
		// using the old pkg.
		pkg = getPackage(pkgName);
		pkgstate = pkg.getState();
		
		//hand the state of the newly loaded package to the PackageLicenseManager
		PackageLicenseManager.setPackageState(pkgName, pkgstate);
				
		if (!isEnabled(pkgName)){
		   return false;
		}

		runStartupServices(pkg);
		if (AuditLogManager.isSecurityLogEnabled())
		{
			AuditLogManager.securityLog(secEventType,
			    						"118",
			    						SUCCESS,
			    						new Object[]{pkgName});
		}	
		return true;
	}
	
	public static boolean packageIsValid(Package pkg)
	{	
		Manifest man = pkg.getManifest();
		String pkgName = pkg.getName();
		//if license is invalid then just return false before getting into 
		//dependency check
		boolean valid = PackageLicenseManager.loadPackage(pkgName);

		//License File not found
		if(!valid){
			// A package that fails the license check is disabled together with its dependents.
			disablePackage(pkgName, true);
			return false;
		}	
		Vector reqList = man.getRequires();
		if (reqList != null)
		{
			for (int i = 0; i < reqList.size(); i++)
			{		
				Manifest.Requires req = (Manifest.Requires) reqList.elementAt(i);
				Package reqPkg = getPackage(req.getPackage());
				//required package is not loaded
				if (reqPkg == null)
				{	
					JournalLogger.logCritical(6, 28,pkgName);
					JournalLogger.logInfo(7, 28,req.getPackage(), req.getVersion().trim());
				    // A missing, disabled or too-old required package blocks enabling; the same
				    // two log entries are written for all three cases.
				    return false;
				}
				PackageState reqPkgstate = reqPkg.getState();
				//required package is not enabled, then
				//return without enabling current pkg.
				if (!reqPkgstate.isEnabled())
				{
					JournalLogger.logCritical(6, 28,pkgName);
					JournalLogger.logInfo(7, 28,req.getPackage(), req.getVersion().trim());
				    return false;
				}

				//match the dependency version
				boolean match = checkDependencyVersion(req.getVersion(), reqPkg.getVersion());
				//don't allow enabling a package that requires a higher
				//version than the one available.
				if (!match)
				{
					JournalLogger.logCritical(6, 28,pkgName);
					JournalLogger.logInfo(7, 28,req.getPackage(), req.getVersion().trim());
				    return false;
				}
			}
					
		}
		return true;		
	}

	public static boolean disablePackage(String pkgName)
	{
		return disablePackage(pkgName, false);
	}
	
	public static boolean isDependantFor(String pkgName, String operation) {
		
		boolean dpndantExst = false;
		//Get dependants of the package
		String[] dependants = PackageManager.getPredecessors(pkgName);
		Package targetPkg = PackageManager.getPackage(pkgName);
		Manifest targetManifest;
		// "1.0" is used when the target package or its manifest is missing.
		String targetVersion = "1.0";
		//Get targetPkg Version required by the predecessor.
		if (targetPkg != null)
		{
			targetManifest = targetPkg.getManifest();
			if (targetManifest != null)
			{
				targetVersion = targetManifest.getVersion();
			}
		}
		if (dependants != null)
		{
			int dSize = dependants.length;
			Package pkg;
			List<String> pkgList = new ArrayList<String>();
			// dependentVersion is not reset between dependents, so a dependent whose requires list
			// does not name pkgName is checked against the previous dependent's version.
			String dependentVersion = "1.0";
			for(int index = 0; index < dSize; index++){
				pkg = PackageManager.getPackage(dependants[index]);
				if(pkg != null)
				{
					//find the version number required by that predecessor.
					Manifest manifest = pkg.getManifest();
					if (manifest != null)
					{
						Vector requires = manifest.getRequires();	
						Manifest.Requires mr = null;
				
						if(requires != null && requires.size() > 0)
						{
							for(int i = 0; i < requires.size(); i++){
								mr = (Manifest.Requires) requires.get(i);
					
								if(mr == null || pkgName == null){
									continue;
								}
						
								if(pkgName.equals(mr.getPackage())){
									dependentVersion = mr.getVersion();
									break;
								}
							}
						}
						//Get dependants Version required by the package to be disabled.
						if(manifest.isEnabled() && PackageManager.checkDependencyVersion(dependentVersion, targetVersion)){
							pkgList.add(pkg.getName());
							dpndantExst = true;
						}					
					}
				}
			}
		
			if (dpndantExst)
			{
				String pattern = "Cannot {0} {1}. Enabled packages {2} depend on {1}";
				Object[] args = new Object[] {operation.toLowerCase(),pkgName, pkgList.toString()};
				String message = MessageFormat.format(pattern, args);
				JournalLogger.logInfo(9999, 28, message);
			}
			    		    
		}
		return dpndantExst;
	}

	/**
	 * This method disables a package if no predecessor
	 * are present. Else it recursively locks all predecessors
	 * and then one by one unload them. Finally locks are unlocked
	 * after successful unloading.
	 * 
	 * @param pkgName
	 * @param disableDependents
	 * @return false if the packages could not be locked
	 */
	public static boolean disablePackage(String pkgName, boolean disableDependents)
	{
		Vector<String> allPreds = new Vector<String>();
				
		if(disableDependents){
			//Get dependants of the package
			getAllPredecessors(pkgName,allPreds);			
		}	
		//check for successful locking of all the required packages
		if(!lockPackages(pkgName,allPreds)){
			if (AuditLogManager.isSecurityLogEnabled())
			{
				AuditLogManager.securityLog(secEventType,
			    						"119",
			    						FAILURE,
			    						new Object[]{pkgName});
			}
			return false;
		}

		try
		{
			if(disableDependents){
				String[] order = getLoadOrder();	
				for(int i = order.length-1; i>=0 ;i--){					
					//dependent package would have been unloaded
					//thus we check if the predecessor is still enabled and dependent
					//package is listed as its predecessor.
					if( allPreds.contains(order[i]) && getPackage(order[i]).getState().isEnabled()){						
						disablePackage(order[i]);						
					}			
				}
			}//end of if() 
			else{			
				JournalLogger.logDebugPlus(0, 34, 28, pkgName);

				Package pkg = getPackage(pkgName);
		
				PackageState pkgstate = pkg.getState();

				runShutdownServices(pkg);

				flushPackage(pkg, false);	
				
				// pkg was already dereferenced above, so this check cannot catch a missing
				// package.
				if(pkg != null){
					pkgstate.setEnabled(false);
					PackageLicenseManager.setPackageState(pkgName, pkgstate);		
				}
				Manifest man = pkg.getManifest();
				man.setEnabled(false);

				savePackageConfiguration(pkg);
			}
		}finally{
			unlockPackages(pkgName, allPreds);
		}
		// The success entry is written after both branches, including the dependents branch,
		// whatever the nested calls returned.
		if (AuditLogManager.isSecurityLogEnabled())
		{
			AuditLogManager.securityLog(secEventType,
		    						"120",
		    						SUCCESS,
		    						new Object[]{pkgName});
		}		
		return true;
	}

	public static void resumePackage(String pkgName)
	{
		Package pkg = getPackage(pkgName);
		if (pkg != null)
		{
			PackageState pkgstate = pkg.getState();
			pkgstate.setQuiesced(false);
		}
		if (AuditLogManager.isSecurityLogEnabled())
		{
			AuditLogManager.securityLog(secEventType,
		    						"121",
		    						SUCCESS,
		    						new Object[]{pkgName});
		}			
	}

	public static void quiescePackage(String pkgName)
	{
		Package pkg = getPackage(pkgName);
		if (pkg != null)
		{
			PackageState pkgstate = pkg.getState();
			pkgstate.setQuiesced(true);
		}
		if (AuditLogManager.isSecurityLogEnabled())
		{
			AuditLogManager.securityLog(secEventType,
		    						"122",
		    						SUCCESS,
		    						new Object[]{pkgName});
		}				
	}

	public static void resumeAllPackages(Values exclusions)
	{
		Package pkgs[] = getAllPackages();
		String pkg;
		for (int i=0; i<pkgs.length; i++)
		{
			pkg = pkgs[i].getName();
			// Never suspend WmRoot.
			if (pkg.equalsIgnoreCase("wmroot")){continue;}
			
			if (exclusions == null || ! exclusions.containsKey(pkg)){
				resumePackage(pkg);
			}
		}
	}

	public static void quiesceAllPackages(Values exclusions)
	{
		Package pkgs[] = getAllPackages();
		String pkg;
		for (int i=0; i<pkgs.length; i++)
		{
			pkg = pkgs[i].getName();
			// Never suspend WmRoot.
			if (pkg.equalsIgnoreCase("wmroot")){continue;}
			
			if (exclusions == null || ! exclusions.containsKey(pkg)){
				quiescePackage(pkg);
			}
		}
	}
	
	public static boolean isEnabled(String pkgName)
	{
		Package pkg = getPackage(pkgName);
		return pkg != null && pkg.getState().isEnabled();
	}

	/**
	 * Returns the template encoding of the file as it is currently saved on disk,
	 * or null if unknown. 
	 * This encoding is a Java Charset name.
	 * 
	 * @param filename The filename of the template
	 * @return The name of the (Java) encoding for this template, null if unknown
	 */
	public static String	getTemplateEncoding(String pkgname, String filename) {		
		Package pkg = getPackage(pkgname);
		if (pkg == null){
			return null;
		}
		
		File configDir = Server.getResources().getPackageConfigDir(pkg.getName());
		File config = new File(configDir, TEMPLATES_CNF);
		Values vals;
		try	{
			vals = load_template_enc(config);
		} catch (IOException ioe) {
			return null;
		}
		
		String encoding;
		Values templates;
		if (vals==null) {
			return null;
		}
		templates = vals.getValues("templates");
		if (templates==null) {
			return null;
		}
		
		if (templates.containsKey(filename)) {
			Values v = (Values)templates.getValue(filename);
			encoding = (String)v.getValue("encoding");
			return encoding;
		}
		
		return null;
	}
	
	/**
	 * Sets the encoding for the template that is associated with this filename. Encodings
	 * are persisted in the templates configuration file for the package.
	 * 
	 * @param filename The filename of the template
	 * @param encoding The Java Charset name of the encoding of the given filename
	 */
	public static void	setTemplateEncoding(String pkgname, String filename, String encoding) {
		Package pkg = getPackage(pkgname);
		if (pkg == null) {
			return;
		}
		File configDir = Server.getResources().getPackageConfigDir(pkg.getName());
		File config = new File(configDir, TEMPLATES_CNF);
		Values vals;
		try	{
			vals = load_template_enc(config);
		} catch (IOException ioe) {
			return;
		}
		
		if (vals==null)
		{
			vals = new Values();
		}
		Values templates = vals.getValues("templates");
		if (templates==null)
		{
			templates = new Values();
		}
		
		if (templates.containsKey(filename))
		{
			Values v = (Values)templates.getValue(filename);
			v.setValue("encoding",encoding);
		}
		else
		{
			Values v = new Values();
			v.setValue("encoding", encoding);
			templates.setValue(filename,v);
			// The templates map is stored back only when a new entry is added. Changing an
			// existing entry edits the map already held by vals.
			vals.setValue("templates",templates);
		}
		
		try
		{
			_save_template_enc(config, vals);
		}
		catch (IOException ioe) {}
	}
	
	/**
	 * Removes template encoding data for a given file
	 * from the templates configuration file.
	 * 
	 * @param filename Filename to remove encoding for
	 */
	public static void	removeTemplateEncoding(String pkgname, String filename) {
		Package pkg = getPackage(pkgname);
		if (pkg == null) {
			return;
		}
		
		File configDir = Server.getResources().getPackageConfigDir(pkg.getName());
		File config = new File(configDir, TEMPLATES_CNF);
		Values vals;
		try	{
			vals = load_template_enc(config);
		} catch (IOException ioe) {
			return;
		}
		
		if (vals==null) {
			return;
		}
		Values templates = vals.getValues("templates");
		if (templates==null) {
			return;
		}
		
		if (templates.containsKey(filename)) {
			templates.remove(filename);
		}
		
		try	{
			_save_template_enc(config, vals);
		} catch (IOException ioe) {}
	}
	
	
	private static Values load_template_enc(File file) throws IOException
	{
		// A missing, non-file or empty templates file counts as no settings, not as an error.
		if (!file.exists() || !file.isFile() || file.length()==0)
			return null;
		// open it, read the values and return them
		XMLCoder coder = new XMLCoder(true);
		coder.setUseOIDs(false);
		Values vals = coder.readFromFile(file);
		return vals;
	}
	
	protected static void _save_template_enc(File file, Values vals) throws IOException
	{
		// open it, write the values and flush
		XMLCoder coder = new XMLCoder(true);
		coder.setUseOIDs(false);
		coder.writeToFile(file, vals);
	}
	
	
	/////////////////////////////////////////////////////////////////////
	//
	// listeners
	//
	/////////////////////////////////////////////////////////////////////

	/**
	 * Adds a PackageListener to the list that gets notified for each package load/flush.
	 * 
	 * @param pl The PackageListener to add
	 */
	public static void	addPackageListener(PackageListener pl) {
		// The same listener is never added twice; calls on it run in the order listeners were
		// added.
		if (!gPackageListenerList.contains(pl)) {
			gPackageListenerList.add(pl);
		}
	}

	/**
	 * Removes a PackageListener from the list that gets notified for each package load/flush.
	 * 
	 * @param pl The PackageListener to remove
	 */
	public static void	removePackageListener(PackageListener pl) {
		gPackageListenerList.remove(pl);
	}
	
	// Called before we start loading services
	public static void	runPackageListenersPreload(String pkgName) {
		PackageListener pl;
		Iterator it = gPackageListenerList.iterator();
		while (it.hasNext())
		{
			pl = (PackageListener)it.next();
			try
			{
				// Run the listener
				pl.preload(pkgName);
			}
			catch (Throwable tr)
			{
				tr.printStackTrace();
                logError(tr);
			}
		}
	}
	
	// Called after we finish loading services
	public static void	runPackageListenersPostload(String pkgName) {
		PackageListener pl;
		Iterator it = gPackageListenerList.iterator();
		while (it.hasNext())
		{
			pl = (PackageListener)it.next();
			try
			{
				// Run the listener
				pl.postload(pkgName);
			}
			catch (Throwable tr)
			{
				tr.printStackTrace();
                // Postload errors always go to the server log, even offline, unlike the other
                // listener hooks.
                Server.logError(tr);
			}
		}
	}
	
	// Called before unloading services
	public static void	runPackageListenersPreunload(String pkgName) {
		PackageListener pl;
		Iterator it = gPackageListenerList.iterator();
		while (it.hasNext())
		{
			pl = (PackageListener)it.next();
			try
			{
				// Run the listener
				pl.preunload(pkgName);
			}
			catch (Throwable tr)
			{
				tr.printStackTrace();
                logError(tr);
			}
		}
	}
	
	// Called after the services have been unloaded
	public static void	runPackageListenersPostunload(String pkgName) {
		PackageListener pl;
		Iterator it = gPackageListenerList.iterator();
		while (it.hasNext())
		{
			pl = (PackageListener)it.next();
			try
			{
				// Run the listener
				pl.postunload(pkgName);
			}
			catch (Throwable tr)
			{
				tr.printStackTrace();
                logError(tr);
			}
		}
	}
	
	////////////////////////////////////////////////////////////////////
	//
	// initializers
	//
	////////////////////////////////////////////////////////////////////
	// Run when the server boots, runs StartupServices for all 
	// enabled packages in dependency order (only WmRoot on safe boot)
	public static void runStartupServices()
	{

		String[] pkgs = getLoadOrder();
		Package p;
		
		// On safe boot only the root package's startup services run.
		if (isSafeBoot) {
 			p = getPackage(ROOT_PKGNAME);
 			// false skips starting listeners and URL aliases here.
 			runStartupServices(p, false);
		} else {
			for(int i = 0 ; i < pkgs.length; i++){
				p = getPackage(pkgs[i]);
				if(p != null && p.getState().isEnabled()){
					runStartupServices(p,false);
				}
			}
		}
	}

	public static void runStartupServices(Package pkg)
	{
		runStartupServices(pkg, true);
	}
	
	public static void runStartupServices(Package pkg, boolean startListenersAndAliases)
	{
		if (pkg == null){
			return;
		}
		
		Vector initializers = pkg.getStartupServices();
		
		//TODO: decide if system user will have access to all services?
		Session	ssn = new Session("startup", 0, "Administrator");
		
		// Startup and shutdown services run in a session as the admin user.
		ssn.setUser(UserManager.adminUser);

		if (initializers != null)
		{
			for ( int i = 0 ; i < initializers.size() ; i++ ) 
			{
				String sn = (String) initializers.elementAt(i);
				BaseService se = Namespace.getService(NSName.create(sn));
				
				if ( se != null ) 
				{
					JournalLogger.logInfo(12, 28, pkg.getName(), sn);
					 invokeService(se, ssn, 13);
				}
				else 
				{
					JournalLogger.logError(14, 28, pkg.getName(), sn);
				}
			}//for
		}
		
		runPackageListenersPostload(pkg.getName());
		
		if (startListenersAndAliases)
		{
			// start listener(s)
			ListenerAdmin.processPackage(pkg);
			URLAliasAdmin.processPackage(pkg);
		}
	}

	/**
	 * This is a standard execution method for the invocation of a {@link BaseService BaseService}. 
	 * 
	 * @param inSvc
	 * @param inSession
	 * @param inErrMsgId the message id logged on error
	 */
	private static void invokeService(BaseService inSvc, Session inSession, int inErrMsgId) {
		try {
			String err = inSession.invoke(UserManager.adminUser, inSvc.getNSName(), null).getString("$error");
			if (err != null)
				JournalLogger.logError(inErrMsgId, 28, err);

		} catch (Exception e) {
			JournalLogger.logError(inErrMsgId, 28, e.toString());
		}
	}		

	// Run FinalServices when the server shuts down, in reverse load order
	public static void runShutdownServices()
	{
		String[] pkgs = getLoadOrder();
		Package p;
		// Shutdown runs in reverse load order, so dependents stop before the packages they rely
		// on.
		for(int i = pkgs.length-1 ; i >= 0; i--){			
			p= getPackage(pkgs[i]);
			if(p != null && p.getState().isEnabled()){
				runShutdownServices(p);
				unregisterPackageNodes(p);
			}
		}
	}

	static void unregisterPackageNodes(Package pkg){
		Vector nodes;
		Package p = pkg;
		NSNode node;
		
		//for root package nodes will be unregistered implicitly
		if(p.getName().equals("WmRoot")){
			return; 
		}
		if(p.getName().equals("WmPublic")){
			return; 
		}
		
		// don't unregister anything in a disabled package
		if (p != null && p.getState().isEnabled())
		{ 
			nodes =  Namespace.current().getNodes(p);
			if(nodes == null){
				return;
			}
			orderNodes(nodes);
						
			//nodes are ordered here, in reverse order thus we can unregister them
			for(int j =  nodes.size()-1; j >= 0; j--){
				node = (NSNode) nodes.elementAt(j);					
				if(node != null && 
					node.getPackage() != null && 
					node.getPackage().getName() != null &&
					p.getName().equals(node.getPackage().getName())) {	
					try{
						node.unregister();
					}catch(Exception ex){
						JournalLogger.logError(43, 28, node, ex.getLocalizedMessage());
					}
				}
			}
		}
	}
	
	// Run the shutdown services of the given package
	public static void runShutdownServices(Package pkg)
	{
		if (pkg == null){
			return;
		}
		
		//TODO: decide if system user will have access to all services?
		Session	ssn = new Session("startup", 0, "Administrator");
		
		ssn.setUser(UserManager.adminUser);
		
		Vector finalizers;

		finalizers = pkg.getShutdownServices();
		if (finalizers != null)
		{
			for (int i=0; i < finalizers.size(); i++)
			{
				String sn = (String) finalizers.elementAt(i);
				BaseService se = Namespace.getService(NSName.create(sn));
				if (se != null)
				{
					JournalLogger.logInfo(15, 28, pkg.getName(), sn);

					try
					{
						// The $error value is not checked here, so a shutdown service that returns
						// an error is not logged, unlike startup services.
						ssn.invoke(UserManager.adminUser, se.getNSName(), null).getString("$error");
					}
					catch (Exception ex)
					{
						logError(ex);
						JournalLogger.logError(16, 28, ex.toString());
					}
				}
				else {
					JournalLogger.logError(17, 28, pkg.getName(), sn);
				}
			}
		}
	}

}
