/*
 * Works out a package load order from manifests by building a requirement graph and sorting it
 * topologically, then loads the packages on a fixed-size thread pool. The order is split into a
 * system list, which also holds every user package that system packages require directly or
 * indirectly, headed by root then public, and a user list. Only the first getLoadOrder call
 * records the startup graph and the two lists that loading uses. Each enabled package that
 * requires others gets a CountDownLatch sized to its requirement count. The load task of each
 * required package counts it down, and the dispatcher waits on it before submitting that package.
 * The whole system list finishes before the user list starts.
 */
package com.wm.app.b2b.server.packageLoader;

import com.wm.app.b2b.server.ListenerAdmin;
import com.wm.app.b2b.server.Manifest;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.URLAliasAdmin;
import com.wm.util.JournalLogger;
import com.wm.util.Values;
import com.wm.util.pool.ThreadPool;

import java.util.Enumeration;
import java.util.HashSet;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CountDownLatch;

public class ParallelPackageLoader extends AbstractPackageLoader {

	/**
	 * Built on the first getLoadOrder call; the sort works on a separate graph, so this one keeps
	 * every requirement edge for latch sizing and counting.
	 */
	protected Hashtable<String,GraphNode> pkgGraphStartup;
	/**
	 * Both lists are filled only on the first getLoadOrder call and are emptied as
	 * loadPackagesList removes entries.
	 */
	protected LinkedList<String> systemPackages;
	protected LinkedList<String> userPackages;
	protected ConcurrentHashMap<String, CountDownLatch> packageLoadedStatusMap = new ConcurrentHashMap<String, CountDownLatch>();
	protected ThreadPool tp;
	
	public ParallelPackageLoader() {
		int tPoolSize = 1;
		try {	
			// The pool's minimum and maximum are both this size; an unparsable property value
			// falls back to the default.
			tPoolSize = Integer.parseInt(System.getProperty(PackageLoaderFactory.KEY_PACKAGE_PARALLEL_THREADS, PackageLoaderFactory.DEFAULT_VALUE_PARALLEL_PACKAGE_THREADS));
		} catch (Exception e) {
			tPoolSize = Integer.parseInt(PackageLoaderFactory.DEFAULT_VALUE_PARALLEL_PACKAGE_THREADS);
		}		
		tp = new ThreadPool(tPoolSize, tPoolSize, "Thread Pool for loading packages.");
	}	
	
	/**
	 * Get the package load order. 
	 * @param gManifests	Manifests of all the packages on the server (all versions).
	 *
	 * @return Package names in the order they should be loaded.
	 */
	@Override
	public String[] getLoadOrder(Hashtable<String,Manifest> gManifests) {

		List<GraphNode> gNodesWithNoDeps = new LinkedList<GraphNode>();
		Values gLoadable = new Values(gManifests.size());
		
		if(pkgGraphStartup == null){
			pkgGraphStartup = makeGraph(gManifests, gNodesWithNoDeps );
		}
		// A fresh graph for this call, since sortTopologically removes edges from it.
		Hashtable<String,GraphNode> gHasPrereqs = makeGraph(gManifests, gNodesWithNoDeps );
		
		//---------------------------------------
		sortTopologically( gHasPrereqs, gManifests, gLoadable, gNodesWithNoDeps);
		//---------------------------------------
		
		// Finally disable packages that are still not loadable
		for (Enumeration<String> e = gHasPrereqs.keys(); e.hasMoreElements(); ) {
			String key = e.nextElement();
			Manifest man = gManifests.get(key);
			GraphNode n = gHasPrereqs.get(key);
			String [] successors = PackageManager.getSuccessors(gHasPrereqs,n.getName());
			if (successors == null )
				continue;
			else if( successors.length == 0 )
				continue;	

			if (man != null && man.isEnabled()) {
				JournalLogger.logCritical(6, 28, key);
	
				Vector v = man.getRequires();
				PackageManager.getPackage(key);
				if (v != null) {
					for (int i=0; i<v.size(); i++) {
						Manifest.Requires mr = (Manifest.Requires)v.elementAt(i);
						String reqPackageName = mr.getPackage();
						Manifest reqPkgManifest = gManifests.get(reqPackageName);
						// Each requirement that is not properly met by a loaded, enabled package
						// is logged and recorded as the manifest's error.
						if(!properRequiredManifest(mr,reqPkgManifest)){
							JournalLogger.logInfo(7, 28, reqPackageName, mr.getVersion().trim());
							man.setError("Entire package is not loaded", "Requires "+reqPackageName+" (Version "+mr.getVersion().trim()+") which is not loaded or enabled");
						}
					}
				}
			}

			man.setEnabled(false);
			gLoadable.put(key, man.getVersion());
			gManifests.put(key, man);
		}
		
		String [] packagesInOrder = gLoadable.getValueKeys();
		gLoadable=null;
		gHasPrereqs = null;
		gNodesWithNoDeps = null;
		LinkedList<String> s = new LinkedList<String>();
		LinkedList<String> u = new LinkedList<String>();
		// User packages that system packages require, directly or not, are loaded with the system packages.
		HashSet<String> neededBySystem = new HashSet<String>();
		// Walks the order backward so dependents come before what they require, which carries the
		// marking through chains: if system S requires U1 and U1 requires U2, the order U2, U1, S
		// marks U1 at S, then U2 at U1.
		for (int i = packagesInOrder.length - 1; i >= 0; i--) {
			Manifest manifest = gManifests.get(packagesInOrder[i]);
			if (manifest.isSystemPkg() || neededBySystem.contains(packagesInOrder[i])) {
				Vector req = manifest.getRequires();
				if (req != null) {
					for (int j = 0; j < req.size(); j++) {
						neededBySystem.add(((Manifest.Requires)req.elementAt(j)).getPackage());
					}
				}
			}
		}
		// A stable split: each list keeps the relative order of the sorted result.
		for (String pkgName : packagesInOrder) {
			Manifest manifest = gManifests.get(pkgName);
			if(manifest.isSystemPkg() || neededBySystem.contains(pkgName)){
				s.add(pkgName);
			}else{
				u.add(pkgName);
			}
		}
		
		// Root and public are removed and then put back at the head, root first and public second.
		s.remove(PackageManager.ROOT_PKGNAME);
		s.remove(PackageManager.PUBLIC_PKGNAME);
		
		s.addFirst(PackageManager.PUBLIC_PKGNAME);
		s.addFirst(PackageManager.ROOT_PKGNAME);
		if(systemPackages == null){
			systemPackages = new LinkedList<String>();
			systemPackages.addAll(s);	
		}
		if(userPackages == null){
			userPackages = new LinkedList<String>();
			userPackages.addAll(u);	
		}
		// System packages, and the user packages they require, come before all other user packages.
		s.addAll(u);
		String [] loadOrder = s.toArray(new String[0]);
		return loadOrder;
	}

	/**
	 * Given a Hashtable<String(pkg name),Manifest> make a graph were each manifets is a node.
	 * 
	 * @param gManifests	Hashtable<String,Manifest>
	 * @param gNodesWithNoDeps
	 * @return hasPrereqs Hashtable<String, GraphNode>
	 */
	@Override
	public Hashtable<String,GraphNode> makeGraph(Hashtable<String,Manifest> gManifests, List<GraphNode> gNodesWithNoDeps ) {
		// Edges point from a package to what it requires (successor) and back (predecessor); a
		// required name without a manifest still gets a node with version "1.0".
		Hashtable<String,GraphNode> hasPrereqs = new Hashtable<String,GraphNode>(gManifests.size());
		
		Enumeration<String> en = gManifests.keys();
		
		while (en.hasMoreElements()) {
			String key = en.nextElement();
			Manifest manifest = gManifests.get(key);
			Vector pr = manifest.getRequires();
			int noOfSucessors = (pr == null? 0 : pr.size());						
			// The node may already exist because an earlier package required it; reusing it lets
			// edges build up on one object.
			GraphNode current = hasPrereqs.get(key);
			
			if (current == null) {
				current = new GraphNode(key,manifest.getVersion());
				hasPrereqs.put(key, current);
			}
				
			// Only names with a manifest reach this check, so a required package without a
			// manifest never seeds the sort and its dependents stay unresolved.
			if (noOfSucessors == 0)
				gNodesWithNoDeps.add(current);
			
			if(pr != null){
				for (int j=0; j<noOfSucessors; j++) {
					Manifest.Requires mr = (Manifest.Requires)pr.elementAt(j);
					
					String pkg = mr.getPackage();
					String version = "1.0";						
					if (gManifests.containsKey(pkg) == true) {
						version = gManifests.get(pkg).getVersion();
					}

					GraphNode n = hasPrereqs.get(pkg);
					if (n == null) {
						n = new GraphNode(pkg,version);
						hasPrereqs.put(pkg, n);
					}
					n.addPreDecessor(current.getName());
					current.addSuccessor(n.getName());
				
				}	
			}
		}	

		return hasPrereqs;

	}
	
	/** 
	 * 
	 * @param gHasPrereqs
	 * @param gManifests
	 * @param gLoadable
	 * @param gNodesWithNoDeps
	 */
	private void sortTopologically(Hashtable<String,GraphNode> gHasPrereqs, Hashtable<String,Manifest> gManifests, Values gLoadable, List<GraphNode> gNodesWithNoDeps){
		//--------topological sort
		LinkedList<String> sorted = new LinkedList<String>();
		// Queue seeded with the packages that require nothing; a name is taken from the front and
		// appended to sorted.
		Vector<String> S = new Vector<String>();
		String[] pre = null;
		String nodeName = null;
		for(int i=0;i<gNodesWithNoDeps.size();i++){
			GraphNode graphNode = gNodesWithNoDeps.get(i); 
			S.addElement(graphNode.getName());
		}
		
		while (!S.isEmpty()) {
			nodeName = S.remove(0);
			sorted.addLast(nodeName);
			pre = PackageManager.getPredecessors(gHasPrereqs, nodeName);
			if (pre==null)
				continue;
			for (String pr : pre) {
				GraphNode n = gHasPrereqs.get(pr);
		
				// Predecessor edges are added only from manifest entries, so each dependent here
				// has a manifest.
				Manifest manifest = gManifests.get(pr);
				Vector requires = manifest.getRequires();
				int noOfSucessors = (requires == null? 0 : requires.size());
				Manifest.Requires mr = null;
				String reqVersion = null;
				if(requires!=null){
					for (int j=0; j<noOfSucessors; j++) {
						mr = (Manifest.Requires)requires.elementAt(j);						
						if(nodeName.equals(mr.getPackage())){
							reqVersion = mr.getVersion();
							break;
						}
					}
				}
				// The edge is removed only if the required package is enabled and its version
				// passes the dependent's version check; otherwise the dependent keeps a successor
				// and never gets queued.
				if(gManifests.get(nodeName)!=null && gManifests.get(nodeName).isEnabled() && PackageManager.checkDependencyVersion(reqVersion,((gManifests.get(nodeName)).getVersion()))){
					n.removeSuccessor(nodeName);
					n = gHasPrereqs.get(nodeName);
					n.removePredecessor(pr);
				}
				String [] succ = PackageManager.getSuccessors(gHasPrereqs, pr);
				// A dependent is queued once its last requirement is removed, and the contains
				// check keeps it from being queued twice.
				if (succ == null || succ.length == 0) {
					if (!S.contains(pr))
						S.addElement(pr);
				}		
			}			
		}
		
		// Sorted names go into gLoadable with their graph versions, in output order.
		Iterator<String> iter = sorted.iterator();
		while (iter.hasNext()) {
			nodeName = iter.next();
			GraphNode node = gHasPrereqs.get(nodeName);
			gLoadable.put(nodeName, node.getVersion());
		}		
		//--------
	}
		
	@Override
	public void loadPackages(Hashtable<String, Manifest> manifests,	boolean isSafeBoot, boolean offline) {
		
		long start = System.currentTimeMillis();
		String[] loadOrder = getLoadOrder(manifests);
		
		for(String pkg:loadOrder){
			String [] successors = PackageManager.getSuccessors(pkgGraphStartup,pkg);
			// Disabled packages and packages with no requirements get no latch, so the dispatcher
			// submits them without waiting; an existing latch is kept.
			if(manifests.get(pkg)!=null && manifests.get(pkg).isEnabled() && !(successors ==null || successors.length<=0)){
				if(packageLoadedStatusMap.get(pkg) == null){
					packageLoadedStatusMap.put(pkg, new CountDownLatch(successors.length));	
				}				
			}
		}
		
		// Safe boot loads only the root package.
		if(isSafeBoot){			
				PackageManager.loadPackage(PackageManager.ROOT_PKGNAME, false, false);			
		}else{	
			 loadPackagesParallely();
		}
		
		long until = System.currentTimeMillis();
	
		// Offline loading stops here, skipping startup services, listeners and URL aliases.
		if (offline == true )
			return;
		/*  
		 *  Call the listener registration and URL alias processing for each package, in order,
		 *  so services are automatically started when the pkg is loaded.
		 */		
		PackageManager.runStartupServices();				
		
		// Listeners and URL aliases are processed one package at a time in load order, after the
		// startup services.
		for(int i=0;i<loadOrder.length;i++) {
			ListenerAdmin.processPackage(loadOrder[i]);
		    URLAliasAdmin.processPackage(loadOrder[i]);
		}
	}
	
	/**
	 * to paralelly load packages
	 */
	private void loadPackagesParallely(){
		
		//System packages
		systemPackages.remove(PackageManager.ROOT_PKGNAME);
		// Root and public are loaded on the calling thread and removed from the list so they are
		// not submitted again; counting them down first lets their dependents' latches reach zero.
		PackageManager.loadPackage(PackageManager.ROOT_PKGNAME, false, false);	
		countDown(PackageManager.ROOT_PKGNAME);
		systemPackages.remove(PackageManager.PUBLIC_PKGNAME);
		PackageManager.loadPackage(PackageManager.PUBLIC_PKGNAME, false, false);	
		countDown(PackageManager.PUBLIC_PKGNAME);
		loadPackagesList(systemPackages);		
		
		// Every system package task must finish before any user package is dispatched.
		tp.waitIdle(); 
		
		//User packages
		loadPackagesList(userPackages);	
		
		// The user package tasks finish before the pool is released: startup services, listeners
		// and URL aliases come next, and offline callers read the packages straight away.
		tp.waitIdle();
		tp.releaseAll();

	}
	
	/**
	 * to count down the predecessors of this package
	 * @param pkgName
	 */
	private void countDown(String pkgName){
		
		// Counts down the latch of each package that requires pkgName; if A requires B and C, A's
		// latch starts at 2, and B's and C's tasks each take one off.
		CountDownLatch latch = null;
		String [] predecessors = PackageManager.getPredecessors(pkgGraphStartup,pkgName);
		if(!(predecessors ==null || predecessors.length<=0)){
			for(String predecessor:predecessors){
				latch = packageLoadedStatusMap.get(predecessor);
				if(latch!=null){
					latch.countDown();
				}				
			}
		}
	
	}
	
	/**
	 *  to get a package from predecessor list. Looped over this list till it becomes empty.
	 *  
	 * @param pkgsToLoad
	 */
	private void loadPackagesList(LinkedList<String> pkgsToLoad){
		
		// Runs on the calling thread, taking packages in list order; waiting on one package's
		// latch also holds back every package after it in the list.
		Runnable task = null;
		CountDownLatch latch = null;
		while(!pkgsToLoad.isEmpty()){
			final String pkg = pkgsToLoad.removeFirst();
			String[] successors = PackageManager.getSuccessors(pkgGraphStartup, pkg);			
			if(!(successors ==null || successors.length==0)){
				latch = packageLoadedStatusMap.get(pkg);
				if(latch!=null){
					while(true){
						try {
							// An interrupt does not end the wait; the loop waits again until the
							// latch reaches zero.
							latch.await();
							break;
						} catch (InterruptedException e) {	
							//keep waiting till it don't get complete.
						}
					}
				}				
				// Both branches submit the same task; only packages with requirements may wait
				// first.
				task = createTask(pkg);
				tp.getThread().runTarget(task);
			}else{
				task = createTask(pkg);
				tp.getThread().runTarget(task);
			}
		}
	}
	
	/**
	 * creating the task to load each package
	 * @param packageName
	 * @return
	 */
	private Runnable createTask(final String packageName){
		
		// countDown runs on the pool thread after loadPackage returns, so dependents are released
		// only once this package has loaded.
		return new Runnable(){
			public void run(){
				PackageManager.loadPackage(packageName,false, false);	
				countDown(packageName);
			}
		};
	}
}
