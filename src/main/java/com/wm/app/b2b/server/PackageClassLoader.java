package com.wm.app.b2b.server;

import com.wm.util.JournalLogger;

import java.io.File;
import java.net.URL;
import java.util.Enumeration;
import java.util.HashSet;
import java.util.Iterator;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

/**
 * Class loader for one package that can list the package's class directories, resource directories
 * and jar entries once and answer lookups from those caches.
 */
public class PackageClassLoader extends ServerClassLoader {
	
	/**
	 * Cache reference to all Resources files available in resdirs
	 */
	private HashSet resourcesCache = new HashSet();
	
	/**
	 * Cache reference to all Jars' entry names available in jars
	 */
	private HashSet jarsCache = new HashSet();
	
	/**
	 * Cache reference to all Class files available in cldirs
	 */
	private HashSet classesCache = new HashSet();
	
	/**
	 * Flag to indicate if we want to cache the available
	 * package files: classes, resources and jar entries
	 */
	private boolean cachePackageClasses = Boolean.valueOf(System.getProperty("watt.server.cacheAvailablePackageClasses", "true")).booleanValue();
	
	/**
	 * Flag to indicate if we fetched all available files for
	 * a package already
	 */
	private boolean cachePackageClassesDone = false;
	
	/** Message-bundle ID */
	private static final int PCKGES0055 = 55;

	
	public PackageClassLoader(String pkg) {
		super(pkg);
	}

	/* -- Class loading procedure: -- */
	protected Class loadClass(String name, boolean resolve, boolean recurse) throws ClassNotFoundException {
		// if server requesting java. class then load it directly
		// then it doesn't matter which class loader
		if (name.indexOf("java.") == 0) {
			// Classes whose name begins with "java." always go to the system loader, never the
			// package.
			return getSystemClassLoader().loadClass(name);
		}

		// First try loading class via the package loader
		try {
			// The package and its dependency chain are tried first; only then is the outside
			// loader asked.
			return loadClassInPackage(name, resolve);
		} catch (ClassNotFoundException cnfe) {
			Class c = null;
			try {
				// Try to load it using a class loader outside
				// of package - consider this like a parent or static class
				c = myLoader.loadClass(name);
				return c;
			} catch (Exception e) {
				// Any failure from the outside loader is reported as ClassNotFoundException with
				// its message.
				throw new ClassNotFoundException(e.getMessage());
			}

		}

	}

	/**
	 * Load a class from this package only. On first use the package's
	 * files are listed into the caches, if caching is enabled.
	 */
	public synchronized Class loadClassInPackage(String name, boolean resolve) throws ClassNotFoundException {
		// Returns an already defined class before touching the caches, so a class is defined only
		// once per loader.
		Class	loaded = findLoadedClass(name);

		if (loaded != null) {
			return loaded;
		}

		// The caches are built on the first load only; the flag is set even if caching failed and
		// turned itself off.
		if (cachePackageClasses && !cachePackageClassesDone){
			cachePackageClasses();
			cachePackageClassesDone = true;
		}
		
		loaded = findClass(name);
		
		if(resolve) {
			resolveClass(loaded);
		}
		
		return loaded;
	}

	/**
	 * Searches only enabled required packages in manifest order and returns the first hit; a
	 * loader with no package name searches all enabled packages except itself.
	 */
	protected Class findClassInDepChain(String name) throws ClassNotFoundException {

		if (pkg != null) {
			Package p = PackageManager.getPackage(pkg);
			Manifest m = p.getManifest();
			if (m == null)
				throw new ClassNotFoundException("ServerClassLoader.findClassInDepChain - Manifest for package " + pkg	+ " not found.");

			String[] depends = m.getRequiredPackageNames();
			if (depends != null) {
				for (int i = 0; i < depends.length; i++) {
					if (PackageManager.isEnabled(depends[i])) {
						ServerClassLoader loader = (ServerClassLoader) pkgs.get(depends[i]);		
						if (loader != null) {
							try {
								// A package class loader is searched within its package only;
								// any other loader is asked through loadClass
								if(loader instanceof PackageClassLoader){
									PackageClassLoader pcl = ((PackageClassLoader)loader);
									return pcl.loadClassInPackage(name, false);
								}else{
									return loader.loadClass(name);
								}
								
							} catch (ClassNotFoundException cnfe) {
							}							
						}
					}
				}
			} 
		} else {
			Enumeration en = pkgs.keys();
			while (en.hasMoreElements()) {
				String pkgName = (String) en.nextElement();
				if (PackageManager.isEnabled(pkgName)) {
					ServerClassLoader loader = (ServerClassLoader) pkgs.get(pkgName);
					if (loader != null && loader != this) {
						try {								
							// A package class loader is searched within its package only;
							// any other loader is asked through loadClass
							if(loader instanceof PackageClassLoader){
								PackageClassLoader pcl = ((PackageClassLoader)loader);
								return pcl.loadClassInPackage(name, false);
							}else{
								return loader.loadClass(name);
							}
						} catch (ClassNotFoundException cnfe) {}
					}
				}
			}
		}
		// Reached when no enabled package yields the class.
		ClassNotFoundException cnfe = new ClassNotFoundException(name);
		throw cnfe;
	}
	
    protected File lookupResourceFile(String name) {
    	// With caching on, a resource not listed when the cache was built is reported as absent,
    	// even if it was added to disk later.
    	if (cachePackageClasses && cachePackageClassesDone){
    		for (Iterator iter = resdirs.iterator(); iter.hasNext();) {
    			File rfile = new File((File) iter.next(), name);
    			if (resourcesCache.contains(rfile)){
    				return super.lookupResourceFile(name);
    			}
    		}
    		return null;
    	}
    	
    	return super.lookupResourceFile(name);
    }
    
    protected File lookupJarFile(String name) {
    	// Jar lookups are keyed by entry name, so the name must match the jar entry path exactly.
    	if (cachePackageClasses && cachePackageClassesDone && !jarsCache.contains(name)){
    		return null;
    	}
    	
    	return super.lookupJarFile(name);
    }
    
    protected File lookupClassFile(String name) {
    	if (cachePackageClasses){
    		for (Iterator iter = cldirs.iterator(); iter.hasNext();) {
    			File cfile = new File((File) iter.next(), name);
    			if (classesCache.contains(cfile)){
    				return super.lookupClassFile(name);
    			}
    		}
    		return null;
    	}
    	
    	return super.lookupClassFile(name);
    }
	
    /**
     * Any failure turns caching off for good, so lookups fall back to the parent's disk search.
     */
    private void cachePackageClasses(){
    	try {
    		//Get the reference for all resources available inside packages
    		cacheResourceFiles();
    		
    		//Get the reference for all entries of the package's jars
    		cacheJarFiles();
    		
    		//Get the reference for all class files available in the package
    		cacheClassFiles();
    	}catch (Throwable t){
    		//Any failure while caching disables the cache
    		cachePackageClasses = false;
    	}
    }
    
    private void cacheResourceFiles() throws Throwable{
    	for (Iterator iter = resdirs.iterator(); iter.hasNext();) {
    		File resDir = (File) iter.next();
    		cacheResourceDir(resDir);
			
    	}
    }
    	
    private void cacheResourceDir(File dir) throws Throwable{
    	try {
			if(dir.isDirectory()){
				File[] resourceFiles = dir.listFiles();
				// If listing a directory fails, listFiles returns null and the loop throws; the
				// error is logged and rethrown, which disables caching.
				for (int i = 0; i < resourceFiles.length; i++) {
					File resourceFile = resourceFiles[i];
					if(resourceFile.isDirectory()){
						cacheResourceDir(resourceFile);
					}else{
						// Stored as the parent directory joined with the file name so it equals
						// the File built in lookupResourceFile.
						resourcesCache.add(new File(dir, resourceFile.getName()));
					}
				}
			}
		} catch (Throwable t) {
			JournalLogger.logWarning(PackageClassLoader.PCKGES0055, 28, dir, t.getMessage());
			throw t;
		}
    }
    	
    private void cacheClassFiles() throws Throwable{
    	for(int i = 0; i < cldirs.size(); i++) {
    		File resDir = (File) cldirs.elementAt(i);
    		cacheClassDir(resDir);
    	}
    }
    	
    private void cacheClassDir(File dir) throws Throwable{
    	try {
			if(dir.isDirectory()){
				File[] classFiles = dir.listFiles();
				for (int i = 0; i < classFiles.length; i++) {
					File classFile = classFiles[i];
					if(classFile.isDirectory()){
						cacheClassDir(classFile);
					}else{
						classesCache.add(new File(dir, classFile.getName()));
					}
				}
			}
		} catch (Throwable t) {
			JournalLogger.logWarning(PackageClassLoader.PCKGES0055, 28, dir, t.getMessage());
			throw t;
		}
    }
    	
    private void cacheJarFiles() throws Throwable{
    	for (Iterator iter = jars.iterator(); iter.hasNext();) {
    		File jarDir = (File) iter.next();
    		cacheJarFile(jarDir);
    	}
    }
    	
    private void cacheJarFile(File jarDir) throws Throwable{
    	ZipFile zFile = null;
    	try {
    		zFile = new ZipFile(jarDir);
    		
    		Enumeration zipEntry = zFile.entries();
    		while (zipEntry.hasMoreElements()) {
    			ZipEntry entry = (ZipEntry) zipEntry.nextElement();
    			// Directory entries are skipped; only file entry names are kept.
    			if (!entry.isDirectory()) {
    				jarsCache.add(entry.getName());
    			}
    		}
    	}
    	catch (Throwable t) {
    		//Log problems reading the jar file and rethrow
    		JournalLogger.logWarning(PackageClassLoader.PCKGES0055, 28, jarDir, t.getMessage());
    		throw t;
    	}
    	finally{
    		try{
    			// Close failures are ignored so they cannot hide the original error.
    			if(zFile!=null)zFile.close();
    		} catch(Throwable t){}
    	}
    }
	
    /**
     * Resources found by this loader are returned before the parent's, reversing the usual
     * parent-first order.
     */
    public URL getResource(String name) {
    	URL url = findResource(name);
    	if (url == null) {
    		url = super.getResource(name);
    	}
    	return url;
    }
}
