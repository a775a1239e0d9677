/*
 * Finds class bytes and resources in per-package resource directories, jar and zip archives and
 * class directories, and defines classes from the class bytes. One global loader, which has no
 * package, works with a static table of per-package loaders. A package loader searches its own
 * locations and then the loaders of the packages its manifest requires. The global loader has no
 * locations of its own, so it asks the priority packages first and then every other enabled
 * package loader. Static add, delete and reset methods swap entries in the table, mark the
 * replaced loader defunct, and wrap each change in pre and post calls to registered listeners.
 */
package com.wm.app.b2b.server;

import com.wm.util.Config;
import com.wm.util.JournalLogger;
import com.wm.util.Streams;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.StringTokenizer;
import java.util.Vector;
import java.util.concurrent.ConcurrentHashMap;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class ServerClassLoader extends ClassLoader {
    /**
     * Read once when the class loads. When true, lookups, class definitions and listener calls
     * print to standard output, and caught failures print stack traces.
     */
    private static final boolean _debug    = Boolean.getBoolean("watt.server.serverclassloader.debug");    //$NON-NLS-1$
    /**
     * Caching is on unless the property holds something other than "true" (case ignored). When it
     * is off, the three-argument loadClass goes straight to ClassLoader.loadClass and
     * allLoadedClasses is never used.
     */
    private static final boolean cacheClasses = Boolean.valueOf(System.getProperty("watt.server.cacheClasses","true")); //$NON-NLS-1$ //$NON-NLS-2$

    /**
     * Message codes passed to JournalLogger: 26 is logged by lookupJarFile, 44 by getURLs, 48 by
     * the byte-reading and defining helpers, and 49 when a resource URL cannot be built.
     */
    public static final int PCKGES0022= 22;

    public static final int PCKGES0026= 26;

    public static final int PCKGES0027= 27;

    public static final int PCKGES0044= 44;

    public static final int PCKGES0048= 48;

    public static final int PCKGES0049= 49;

    // the global (base) ServerClassLoader
    static ServerClassLoader    gLoader;

    // table of all package ServerClassLoaders, indexed by package name
    static ConcurrentHashMap    pkgs = new ConcurrentHashMap(1);

    // hashtable of loaded classes
    protected ConcurrentHashMap loaded;

    /**
     * Cache used only when pkg is null, and only inside the synchronized block of the
     * three-argument loadClass. It holds only classes whose defining loader is a
     * ServerClassLoader.
     */
    protected HashMap<String, Class> allLoadedClasses = new HashMap(10000);

    // list of class directories
    protected Vector        cldirs;
    // list of resource directories
    protected Vector        resdirs;
    // list of jars
    protected Vector        jars;

    // package if we have one
    boolean             defunct;
    /**
     * A null pkg marks the global loader. That alone decides the branches taken in local lookup,
     * in the dependency search, in cache use and in getAllURLs.
     */
    String              pkg;

    // parent class loader
    protected ClassLoader       myLoader;

    /**
     * Filled only by the no-argument constructor and null when the property is unset or blank. A
     * LinkedHashSet keeps the configured order, which findClassInDepChain uses as its try order,
     * and drops duplicate names.
     */
    private LinkedHashSet priorityPkgList=null;
    
    /**
     * Shared by all loaders and walked by every notify method. Entries whose isDefunct returns
     * true are removed during those walks.
     */
    protected static Vector gLoaderListenerList;
    
    static {
    	// the server class loader may have been replaced...
        Config.setProperty("watt.server.serverclassloadername",ServerClassLoader.class.getName()); //$NON-NLS-1$
        // The registration with Config runs first, once, when the class loads, before any loader
        // exists.
        gLoaderListenerList = new Vector(1);
    }

    /**
     * Builds the global loader: pkg stays null and the parent is the loader that loaded this
     * class. Only this constructor reads the priority package list.
     */
    public ServerClassLoader() {
        super(ServerClassLoader.class.getClassLoader());
        loaded = new ConcurrentHashMap(101);
        cldirs = new Vector(1);
        resdirs = new Vector(1);
        jars = new Vector(1);
        defunct = false;
        this.myLoader = getClass().getClassLoader();
        
        //Check if the priority classloader is configured or not.
        String pkgList=Config.getProperty("watt.server.classloader.pkgpriority"); //$NON-NLS-1$
 		// Example: " a, ,b " splits into " a", " " and "b ", which trim to "a", "" and "b". The
 		// empty entry is dropped, leaving the ordered set {a, b}.
 		if(pkgList!=null && pkgList.trim().length()!=0){
 			priorityPkgList=new LinkedHashSet();        		
    		StringTokenizer t=new StringTokenizer(pkgList,","); //$NON-NLS-1$
    		while(t.hasMoreTokens()){
    			String token=t.nextToken().trim();
    			if(token.length()>0){
    				priorityPkgList.add(token);
    			}
    		} 
 		}  	
    }

    /**
     * Builds a package loader with empty location lists. Callers such as addPackage and reset add
     * the locations, and the list order becomes the search order.
     */
    public ServerClassLoader(String pkg) {
        super(ServerClassLoader.class.getClassLoader());
        loaded = new ConcurrentHashMap(101);
        cldirs = new Vector(1);
        resdirs = new Vector(1);
        jars = new Vector(1);
        this.pkg = pkg;
        this.myLoader = getClass().getClassLoader();
    }

    /**
     * Chooses the loader type from the manifest's "classloader" property. Only "package" (case
     * ignored) gives a PackageClassLoader. A missing manifest or any other value gives a plain
     * ServerClassLoader. The result is not registered in pkgs, and no locations are added here.
     */
    private static ServerClassLoader create(String pkg) {
        // deal w/ a new package
        Manifest    m = PackageManager.getManifest(pkg);
        if (m != null) {
            // the manifest may have a classloader property specifying the ServerClassLoader type
           String ctype = (String) m.getProperty("classloader"); //$NON-NLS-1$
            if (ctype != null) {
                if ("package".equalsIgnoreCase(ctype)) { //$NON-NLS-1$
                    return new PackageClassLoader(pkg);
                }
            }
        }
        return new ServerClassLoader(pkg);
    }

    // class name locator
    public static Class locateClass(String name) throws ClassNotFoundException {
        // Goes through gLoader without creating it, so getCurrent or reset must have run first.
        return gLoader.loadClass(name);
    }

    // lazily creates the global loader
    public static ServerClassLoader getCurrent() {
        // The first call builds the global loader. Later calls return that instance until reset
        // replaces it.
        if (gLoader == null) {
            gLoader = new ServerClassLoader();
        }
        return gLoader;
    }

    /**
     * Returns the registered loader, or registers a newly created one. A loader created here has
     * no locations added.
     */
    public static ServerClassLoader getPackageLoader(String pkg) {
        // return a specific package loader
        ServerClassLoader sc = (ServerClassLoader) pkgs.get(pkg);
        if (sc == null) {
            sc = create(pkg);

            // another thread may have cached a loader for this package first; use that one
            ServerClassLoader alreadyCached = null;
            // putIfAbsent means concurrent callers all end up with one registered loader. The
            // loader built by a losing thread is dropped.
            alreadyCached = (ServerClassLoader)pkgs.putIfAbsent(pkg, sc);
            if (alreadyCached != null){
                sc = alreadyCached;
            }
        }
        return sc;
    }

    /**
     * A null loader is ignored. Any existing entry is replaced without being marked defunct.
     */
    public static void setPackageLoader(String pkg, ServerClassLoader scl) {
        // set the ServerClassLoader for the specified package
    	if (scl != null){
    		pkgs.put(pkg, scl);
    	}
    }


    // removes the current ServerClassLoader from operation, and defines a new one to take over
    public static void reset() {
        // Marking the old loader defunct means the three-argument loadClass, as it checks cached
        // classes, discards any that this loader defined. The new global loader starts with an
        // empty cache and reads the priority list from Config again.
        gLoader.defunct = true;
        gLoader = new ServerClassLoader();
    }

    // remove the specified package's ServerClassLoader and replace it with a newly created one
    public static void reset(String pkg, boolean from_resetclasses) throws IOException, ZipException {
        // remove the package loader (should we attempt to clear it?)
        notifyPreReset(pkg, from_resetclasses);
    	// The loader is replaced only when from_resetclasses is true and one is registered.
    	// Listeners get both the pre and post calls either way.
    	if (from_resetclasses){
	        ServerClassLoader sc = (ServerClassLoader) pkgs.get(pkg);
	        if (sc != null) {
	            sc.defunct = true;
	            // create the replacement package loader
	            sc = create(pkg);
	            Resources res = Server.getResources();
	            sc.addJar(new File(res.getPackageCodeDir(pkg), "classes.zip")); //$NON-NLS-1$
	            sc.addJarDir(res.getPackageJarsDir(pkg));
	            sc.addClassDir(res.getPackageClassDir(pkg));
	            sc.addResourceDir(res.getPackageResourceDir(pkg));
	            // is there any point in clearing the old loader?
	            // do we need to do something like clear static variables in this package?
	            // insert the new loader
	            pkgs.put(pkg, sc);
	        }
    	} // if from_resetclasses
        notifyPostReset(pkg, from_resetclasses);
    }

    /**
     * Unlike the two-argument form, the loader created here gets no locations added before it is
     * registered.
     */
    public static void reset(String pkg) {
        // remove the package loader (should we attempt to clear it?)
        notifyPreReset(pkg);
        ServerClassLoader sc = (ServerClassLoader) pkgs.get(pkg);
        if (sc != null) {
            sc.defunct = true;
            // create the replacement package loader
            sc = create(pkg);
            // is there any point in clearing the old loader?
            // do we need to do something like clear static variables in this package?
            // insert the new loader
            pkgs.put(pkg, sc);
        }
        notifyPostReset(pkg);
    }

    /**
     * Locations are added in this order: classes.zip in the code directory, each .jar or .zip in
     * the jars directory, the class directory, the resource directory and the deprecated resource
     * directory. Missing files or directories are skipped by the add methods.
     */
    public static void addPackage(String pkgName) throws IOException, ZipException {
        // add package and associate a new loader
        notifyPreAddPackage(pkgName);
        Resources res = Server.getResources();
        ServerClassLoader scl = create(pkgName);
        scl.addJar(new File(res.getPackageCodeDir(pkgName), "classes.zip")); //$NON-NLS-1$
        scl.addJarDir(res.getPackageJarsDir(pkgName));
        scl.addClassDir(res.getPackageClassDir(pkgName));
        scl.addResourceDir(res.getPackageResourceDir(pkgName));
        scl.addResourceDir(res.getDeprecatedPackageResourceDir(pkgName));
        // insert the new loader
        pkgs.put(pkgName, scl);
        notifyPostAddPackage(pkgName);
    }


    /**
     * Does nothing, and notifies no one, when no loader is registered. Otherwise the loader is
     * marked defunct so the global cache drops its classes on the next lookup.
     */
    public static void delPackage(String pkgName) {
        // package is removed by deleting the associated loader
        ServerClassLoader scl = (ServerClassLoader) pkgs.get(pkgName);
        if (scl == null) {
            return;
        }
        notifyPreDeletePackage(pkgName);
        scl.defunct = true;
        pkgs.remove(pkgName);
        notifyPostDeletePackage(pkgName);
    }

    public boolean isDefunct() {
        return defunct;
    }

    public Class forName(String name) throws ClassNotFoundException {
        return loadClass(name, true);
    }

    // ---------------- Resource Loading code ------------------ //

    @Override
    protected URL findResource(String name) {
        // Called by ClassLoader.getResource after the parent finds nothing. It tries this loader's
        // own locations first, then other loaders.
        URL url = null;
        if (url == null) {
            url = findResourceLocally(name);
        }
        if (url == null) {
            url = findResourceInDepChain(name);
        }
        return url;
    }

    /**
     * Tries resource directories, then archives, then class directories, and the first hit wins.
     * If a URL cannot be built, the failure is logged and null is returned without trying later
     * locations.
     */
    protected URL findResourceLocally(String name) {

	if(pkg == null)
		return null;

        File rfile = lookupResourceFile(name);
        if (rfile != null) {
            try {
                return rfile.toURL();
            } catch (MalformedURLException mue) {
                JournalLogger.log(PCKGES0049, 28, name);
                AuditLogManager.errorLog(mue);
                return null;
            }
        }

        File jarfile = lookupJarFile(name);
        if (jarfile != null) {
            try {
                // Example: archive /p/a.jar and entry x/y.txt give "jar:file:/p/a.jar!/x/y.txt".
                return createJarFileUrl(jarfile, name);
            } catch (MalformedURLException mue) {
                JournalLogger.log(PCKGES0049, 28, name);
                AuditLogManager.errorLog(mue);
                return null;
            }
        }

        File cfile = lookupClassFile(name);
        if (cfile != null) {
            try {
                return cfile.toURL();
            } catch (MalformedURLException mue) {
                JournalLogger.log(PCKGES0049, 28, name);
                AuditLogManager.errorLog(mue);
                return null;
            }
        }

        return null;
    }

    /**
     * A package loader asks the loader of each enabled required package, in manifest order,
     * through findResource. That skips those loaders' parents but reaches their own dependency
     * chains. The global loader asks every other registered loader of an enabled package, in the
     * map's iteration order, and stops at the first URL.
     */
    protected URL findResourceInDepChain(String name) {
        URL url = null;
        if (pkg != null) {
            Package p = PackageManager.getPackage(pkg);
            Manifest m = p.getManifest();
            if (m == null)
                return null;
            String[] depends = m.getRequiredPackageNames();
            if (depends != null) {
                for (int i = 0; i < depends.length; i++ ) {
                    if (depends[i] == null)
                        continue;
                    if (!PackageManager.isEnabled(depends[i]))
                        continue;
                    ServerClassLoader loader = (ServerClassLoader) pkgs.get(depends[i]);
                    if (loader != null) {
                        url = loader.findResource(name);
                        if (url != null)
                            break;
                    }
                }
            }
        } else {
            // this is the global ServerClassLoader
            for (Enumeration en = pkgs.keys(); en.hasMoreElements();) {
                String pkgName = (String) en.nextElement();
                if (pkgName == null)
                    continue;
                if (!PackageManager.isEnabled(pkgName))
                    continue;
                ServerClassLoader loader = (ServerClassLoader) pkgs.get(pkgName);
                if (loader != null && loader != this) {
                    url = loader.findResource(name);
                    if (url != null)
                        break;
                }
            }
        }
        return url;
    }
    
    /**
     * Reached from ClassLoader.loadClass after the parent has failed. A local miss is swallowed so
     * the dependency chain runs next. A miss there is rethrown carrying only the class name.
     */
    @Override
    protected Class findClass(String name) throws ClassNotFoundException {
    	if (_debug) {
            System.out.println("ServerClassLoader (" + pkg + "): looking for class " + name);  //$NON-NLS-1$//$NON-NLS-2$
        }
        // look in the local jar, then in the dependant jars
        Class cl = null;
        try {
            cl = findClassLocally(name);
        } catch (ClassNotFoundException cnf) {
            // cl remains null
        }
        try{
        if (cl == null) {
            cl = findClassInDepChain(name);
        }
        }
        catch (ClassNotFoundException cnf) {
                 throw new ClassNotFoundException(name);
        }
        return cl;
    }

    // class loader/page code:
    protected Class findClassLocally(String name) throws ClassNotFoundException {
	// The global loader never defines classes itself; it only delegates to package loaders.
	if(pkg == null)
		throw new ClassNotFoundException(name);

        // gets the location of the class file, classes can't be resources (i.e. named foo.class)
        String clname = name.replace('.', '/').concat(".class"); //$NON-NLS-1$
        File rfile = lookupResourceFile(clname);
        if (rfile != null) {
            // class in the form of an extracted resource
            byte [] classBytes = bytesFromFile(rfile);
            // Once a file is found, a read failure ends the local search at that point: later
            // locations are not tried, and findClass moves on to the dependency chain.
            if(classBytes == null){
            	throw new ClassNotFoundException(name);
            }
            return classFromBytes(classBytes, name);
        }

        File jarfile = lookupJarFile(clname);
        if (jarfile != null) {
            // class in the form of a JAR file
            byte [] classBytes = bytesFromZip(jarfile,clname);
            if(classBytes == null){
            	throw new ClassNotFoundException(name);
            }
            return classFromBytes(classBytes, name);
        }

        File cfile = lookupClassFile(clname);
        
        if (cfile != null) {
            // class in the form of an extracted class file
            byte[] classBytes = bytesFromFile(cfile);
            if(classBytes == null){
            	throw new ClassNotFoundException(name);
            }
            return classFromBytes(classBytes, name);

        }
        throw new ClassNotFoundException(name);
    }

    /*
     * Load a Class file as an array of bytes
     */
    private byte[] bytesFromFile(File inFile) throws ClassNotFoundException {
        // Reads the whole file. Any failure is logged and turns into a null result rather than an
        // exception. The stream is closed in finally, and errors from close are ignored.
        InputStream strm = null;
        try {
            // try and read the class bytes
            strm = new FileInputStream(inFile);
            return Streams.readFully(strm);
        } catch (Throwable t) {
            if (_debug) {
                t.printStackTrace();
            }
            JournalLogger.log(PCKGES0048, 28, inFile.getName());
            AuditLogManager.errorLog(t);
            return null;
        } finally {
        	if (strm != null){
        		try{
                    strm.close();
        		}
        		catch (Throwable t){
        			// do nothing.
        		}
        	}
        }        
    }

    /*
     * Load a Class file from a zip entry as an array of bytes
     */
    private byte[] bytesFromZip(File inFile, String inName) throws ClassNotFoundException {
        // Reopens the archive that lookupJarFile found and closed. A failure to open it or to read
        // the entry is logged and turns into a null result.
        ZipFile zFile = null;
        InputStream strm = null;
        try {
            // try and read the class bytes
            zFile = new ZipFile(inFile);
            strm = zFile.getInputStream(zFile.getEntry(inName));
            return Streams.readFully(strm);
        } catch (Throwable t) {
            if (_debug) {
                t.printStackTrace();
            }
            JournalLogger.log(PCKGES0048, 28, inFile.getName());
            AuditLogManager.errorLog(t);
            return null;
        } finally {
        	// The entry stream is closed before the archive. A failure while closing is ignored.
        	if (zFile != null){
        		try{
        			if (strm != null){
        				strm.close();
        			}
                    zFile.close();
        		}
        		catch (Throwable t){
        			// do nothing
        		}
        	}
        }
                
    }

    /*
     * convert an array of bytes containing a Class to a Class object
     */
    private Class classFromBytes(byte[] inBytes, String inName) throws ClassNotFoundException {
        // convert the bytes to a Class
        try {
            if (_debug) {
                System.out.println("ServerClassLoader (" + pkg + "): defining class " + inName); 
            }
            // Example: "com.a.B" gives package name "com.a". If this loader does not yet know that
            // package, it is defined with all attributes null, so the class's getPackage is not
            // null. Names without a dot skip this step. The local pkg hides the field here.
            int pkgIndex = inName.lastIndexOf('.');
            if (pkgIndex != -1) {
                String pkgName = inName.substring(0, pkgIndex);
                java.lang.Package pkg = getPackage(pkgName);
                if (pkg == null) {
                    definePackage(pkgName, null, null, null, null, null, null, null);
                }
            }
            // Every class this loader defines is recorded in loaded. Any error here, such as bad
            // class bytes or defining the same name twice, is logged and rethrown as
            // ClassNotFoundException with the error as its cause.
            Class c = defineClass(inName, inBytes, 0, inBytes.length);
            loaded.put(inName, c);
            return c;
        } catch (Throwable t) {
            if (_debug) {
                t.printStackTrace();
            }
            JournalLogger.log(PCKGES0048, 28, new Object[] { inName });
            AuditLogManager.errorLog(t);
            throw new ClassNotFoundException(inName, t);
        }
    }

    /**
     * A package loader calls loadClass on each enabled dependency's loader, in manifest order.
     * That brings in their parent delegation, their own locations and their own dependencies, and
     * the first success is returned. A missing manifest throws at once with a message naming the
     * package.
     */
    protected Class findClassInDepChain(String name) throws ClassNotFoundException {
        if (pkg != null) {
            Package p = PackageManager.getPackage(pkg);
            Manifest m = p.getManifest();
            if (m == null)
                throw new ClassNotFoundException("ServerClassLoader.findClassInDepChain - Manifest for package " + pkg + " not found.");//$NON-NLS-1$//$NON-NLS-2$
            String[] depends = m.getRequiredPackageNames();
            if (depends != null) {
                for (int i = 0; i < depends.length; i++ ) {
                    if (PackageManager.isEnabled(depends[i])) {
                        ServerClassLoader loader = (ServerClassLoader) pkgs.get(depends[i]);
                        if (loader != null) {
                            try {
                                return loader.loadClass(name);
                            } catch (ClassNotFoundException cnf) {
                                // nothing found -- just continue
                            }
                        }
                    }
                }
            }
        } else {
        	if(_debug){
                System.out.println("Trying to lookup for " + name + " using all package class loaders."); //$NON-NLS-1$ //$NON-NLS-2$
        	}
            // start is set only in debug mode and serves only the timing messages.
            long start=0;        	
        	if(_debug){
        		start=System.currentTimeMillis();        		
        	}
            // this is the global ServerClassLoader
            
            if (priorityPkgList != null) {
            	// The global loader tries the priority packages first, in configured order,
            	// skipping disabled packages, unregistered ones and itself.
            	Iterator ite=priorityPkgList.iterator();
            	while (ite.hasNext()) {
            		String pkgName = (String)ite.next();
                    if (PackageManager.isEnabled(pkgName)){
                        ServerClassLoader loader = (ServerClassLoader) pkgs.get(pkgName);
                        if (loader != null && loader != this) {
                            try {
                            	Class clz=loader.loadClass(name);
                            	if (_debug) {
                            		System.out.println("Loaded " + name + " in " + (System.currentTimeMillis()- start) + " msec using " + pkgName + " priority classloaser"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                            	}
                                return clz;
                            } catch (ClassNotFoundException cnf) {
                                // nothing found -- just continue
                            }
                        }
                    }
            	}
            }
            
            if (_debug) {
            	System.out.println(name + "not found using priority package classloaders." + //$NON-NLS-1$
            			"Try lookup using other package classloaders"); //$NON-NLS-1$
            }
            
            for (Enumeration en = pkgs.keys(); en.hasMoreElements();) {
                String pkgName = (String) en.nextElement();                
                // Ignore the classloader if it is in the priority list as we have already done loading at the first place
                if (priorityPkgList != null && priorityPkgList.contains(pkgName)) {
                    continue;
                }
                if (PackageManager.isEnabled(pkgName)) {
                    ServerClassLoader loader = (ServerClassLoader) pkgs.get(pkgName);
                    if (loader != null && loader != this) {
                        try {                            
                            Class classz = loader.loadClass(name);
                            if (_debug) {
                            	System.out.println("Loaded " + name + " in " + (System.currentTimeMillis()- start) + " msec  using " +  pkgName + " normal classloaser"); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
                            }
                            return classz;
                        } catch (ClassNotFoundException cnf) {
                            // nothing found -- just continue
                        }
                    }
                }
            }
        }
        // Reached when no loader supplies the class, including when the manifest lists no required
        // packages.
        throw new ClassNotFoundException(name);
    }
    
    @Override
    public Class loadClass(String name) throws ClassNotFoundException {
        return loadClass(name, false, true);
    }

    @Override
    public Class loadClass(String name, boolean resolve) throws ClassNotFoundException {
        return loadClass(name, resolve, true);
    }

    /**
     * Only the global loader caches. The lock on this covers both the cache check and
     * super.loadClass, so loads through the global loader run one at a time. Example: a class
     * defined by package loader P is cached. After delPackage or reset marks P defunct, the next
     * lookup removes the entry and loads the class again through the loaders now registered.
     */
    protected Class loadClass(String name, boolean resolve, boolean recurse) throws ClassNotFoundException {
        if (!cacheClasses)
            return super.loadClass(name, resolve);
        // only cache at the global level
        if (pkg == null) {
        	synchronized (this){
        		Class loadedClass = allLoadedClasses.get(name);
        		if (loadedClass != null) {
        			// check to see if the loader is invalidating it's classes
        			ClassLoader loadedClassLoader = loadedClass.getClassLoader();
        			if (loadedClassLoader instanceof ServerClassLoader) {
        				if (((ServerClassLoader) loadedClassLoader).defunct){
        					allLoadedClasses.remove(name);
        					loadedClass = null;
        				}
        			}
        			if (loadedClass != null){
        				return loadedClass;
        			}
        		}
        		loadedClass = super.loadClass(name, resolve);
        		// Classes from the parent chain are not cached, because they are not defined by a
        		// ServerClassLoader.
        		if (loadedClass.getClassLoader() instanceof ServerClassLoader) {
        			allLoadedClasses.put(name, loadedClass);
        		}
        		return loadedClass;
        	}
    	}
        return super.loadClass(name, resolve);
    }

    // ----------- File and config code -------------- //
    protected URL createJarFileUrl(File jarfile, String entry) throws MalformedURLException {
        URL result = null;
        // uses the "jar" protocol
        result = new URL("jar:" + jarfile.toURL() + "!/" + entry); //$NON-NLS-1$
        return result;
    }

    

    /**
     * Null or non-directory arguments are ignored. Directories are searched in the order they were
     * added.
     */
    protected void addResourceDir(File dir) {
        if (dir == null || !dir.isDirectory())
            return;
        resdirs.addElement(dir);
    }

    /**
     * Null or non-directory arguments are ignored. The list order is the lookup order in
     * lookupClassFile.
     */
    protected void addClassDir(File dir) {
        if (dir == null || !dir.isDirectory())
            return;
        cldirs.addElement(dir);
    }

    /**
     * Adds only direct children whose names end in .jar or .zip, case ignored. "Lib.JAR" is
     * accepted and "a.jar.bak" is not. File.list returns names in no guaranteed order.
     */
    protected void addJarDir(File jardir) throws IOException, ZipException {
        if (jardir == null || !jardir.exists())
            return;
        String l[] = jardir.list();
        for (int i = 0; i < l.length; i++ ) {
            // accept anything with a .jar or .zip extension
            String low = l[i].toLowerCase();
            if (low.endsWith(".jar") || low.endsWith(".zip")) { //$NON-NLS-1$ //$NON-NLS-2$
                jars.addElement(new File(jardir, l[i]));
            }
        }
    }

    /**
     * Missing paths and directories are ignored. Only an existing plain file is added.
     */
    private void addJar(File jar) throws IOException, ZipException {
        if (jar == null || !jar.exists())
            return;
        if (!jar.isDirectory())
            jars.addElement(jar);
    }

    /**
     * Removes the first entry equal to the given File, which compares by path.
     */
    private void delJar(File jar) {
        jars.removeElement(jar);
    }

    private void delJarDir(File dir) {
        if (dir == null)
            return;
        if (!dir.isDirectory())
            return;
        String l[] = dir.list();
        for (int i = 0; i < l.length; i++ ) {
            String low = l[i].toLowerCase();
            if (!low.endsWith(".jar") && low.endsWith(".zip")) { //$NON-NLS-1$ //$NON-NLS-2$
            	
            }
        }
    }

    /**
     * Removes the first class directory equal to the given File.
     */
    private void delClassDir(File dir) {
        cldirs.removeElement(dir);
    }

    /**
     * Lists class directories first and then archives, as canonical file URLs. Resource
     * directories are not included. An entry whose canonical path cannot be resolved is logged as
     * a warning and left out.
     */
    public URL[] getURLs() {
        Vector urls = new Vector();
        File f = null;
        for (int i = 0; i < cldirs.size(); i++) {
            f = (File) cldirs.get(i);
            if (f == null)
                continue;
            try {
                urls.add(f.getCanonicalFile().toURL());
            } catch (IOException e) {
                if (_debug)
                    System.out.println("ServerClassLoader.getURLs : " + e); //$NON-NLS-1$
                JournalLogger.logWarning(PCKGES0044, 28, f);
            }
        }
        for (int i = 0; i < jars.size(); i++) {
            f = (File) jars.get(i);
            if (f == null)
                continue;
            try {
                urls.add(f.getCanonicalFile().toURL());
            } catch (IOException e) {
                if (_debug)
                    System.out.println("ServerClassLoader.getURLs : " + e); //$NON-NLS-1$
                JournalLogger.logWarning(PCKGES0044, 28, f);
            }
        }
        return (URL[]) urls.toArray(new URL[urls.size()]);
    }

    /**
     * visited collects package names so that cycles and shared dependencies are walked once. A
     * package already in it returns null. A package loader puts its dependencies' URLs first,
     * depth-first in manifest order, and its own URLs last. The global loader adds only each
     * registered loader's own URLs, not their dependencies.
     */
    public URL[] getAllURLs(Vector visited) {
        if (pkg != null) {
            if (visited.contains(pkg))
                return null;
            visited.add(pkg);
        }

        Vector allUrls = new Vector();
        if (pkg != null) {
            Package p = PackageManager.getPackage(pkg);
            Manifest manifest = (p != null) ? p.getManifest() : null;
            if (manifest != null) {
                String[] depends = manifest.getRequiredPackageNames();
                if (depends != null) {
                    for (int i = 0; i < depends.length; i++ ) {
                        // getPackageLoader registers a new loader with no locations when a
                        // dependency has none, so that dependency adds no URLs of its own.
                        ServerClassLoader scl = getPackageLoader(depends[i]);
                        if (scl != null) {
                            URL[] urls = scl.getAllURLs(visited);
                            if (urls != null && urls.length > 0)
                                allUrls.addAll(Arrays.asList(urls));
                        }
                    }
                }
            }
            allUrls.addAll(Arrays.asList(getURLs()));
        } else {
            for (Enumeration en = pkgs.keys(); en.hasMoreElements();) {
                ServerClassLoader scl = (ServerClassLoader) pkgs.get(en.nextElement());
                if (scl != null && scl != this) {
                    URL[] urls = scl.getURLs();
                    if (urls != null && urls.length > 0)
                        allUrls.addAll(Arrays.asList(urls));
                }
            }
        }
        return (URL[]) allUrls.toArray(new URL[allUrls.size()]);
    }

    @Override
    public String toString() {
        // Shows the package name (null for the global loader), the archive list and the class
        // directory list.
        StringBuffer sb = new StringBuffer();
        sb.append(super.toString());
        sb.append(" [Old]["); //$NON-NLS-1$
        sb.append(pkg).append("] jars:<"); //$NON-NLS-1$
        sb.append(jars).append("> classes dirs:<"); //$NON-NLS-1$
        sb.append(cldirs).append(">"); //$NON-NLS-1$
        return sb.toString();
    }

    /**
     * Returns the first resource directory holding a file at that relative path, or null.
     */
    protected File lookupResourceFile(String name) {
        for (int i = 0; i < resdirs.size(); i++ ) {
            File rfile = new File((File) resdirs.elementAt(i), name);
            if (rfile.exists())
                return rfile;
        }
        return null;
    }

    /**
     * Opens each archive in turn and returns the first that has the entry, closing it before
     * returning. An archive that cannot be opened is logged and skipped.
     */
    protected File lookupJarFile(String name) {
        for (int i = 0; i < jars.size(); i++ ) {
            ZipFile zfile = null;
            try {
                File jarfile = (File) jars.elementAt(i);
                zfile = new ZipFile(jarfile);
                if (zfile.getEntry(name) != null)
                    return jarfile;
            } catch (Exception e) {
                JournalLogger.log(PCKGES0026, 28, name);
            } finally {
                if (zfile != null)
                    try {
                        zfile.close();
                    } catch (Throwable t) {
                    } // swallow error from close

            }
        }
        return null;
    }

    /**
     * Returns the first class directory holding the relative path, or null.
     */
    protected File lookupClassFile(String name) {
        for (int i = 0; i < cldirs.size(); i++ ) {
            File cfile = new File((File) cldirs.elementAt(i), name);
            if (cfile.exists())
                return cfile;
        }
        return null;
    }
    
    /**
     * Register the server class loader listener.
     * 
     */
    public static void addLoaderListener(ServerClassLoaderListener l) {
    	// contains compares with equals, so registering the same listener twice leaves only one
    	// entry.
    	if (!gLoaderListenerList.contains(l)) {
	        if (_debug) {
	            System.out.println("ServerClassLoader.addLoaderListener added:" + l); //$NON-NLS-1$
	        }
	        gLoaderListenerList.add(l);
    	}
    	else {
	        if (_debug) {
	            System.out.println("ServerClassLoader.addLoaderListener dup call for:" + l); //$NON-NLS-1$
	        }
    	}
    }
    
    /**
     * unregister the server class loader listener.
     * 
     */
    public static void removeLoaderListener(ServerClassLoaderListener l) {
    	gLoaderListenerList.remove(l);
    }

    /**
     * Notify registered listeners before a package is reset.
     * Defunct listeners are removed.
     * 
     * @see com.wm.app.b2b.server.ServerClassLoaderListener#preReset
     */
    public static void notifyPreReset(String pkgName, boolean from_resetclasses) {
        // The same loop runs in every notify method. Defunct listeners are removed through the
        // iterator. A listener that throws is logged, and the loop goes on to the rest.
        if (_debug) {
            System.out.println("ServerClassLoader.notifyPreReset pkg:" + pkgName + " from_resetclasses:" + from_resetclasses); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        Iterator it = gLoaderListenerList.iterator();
        while (it.hasNext()){
        	ServerClassLoaderListener l = (ServerClassLoaderListener)(it.next());
        	try{
        		if (!l.isDefunct()){
        			l.preReset(pkgName, from_resetclasses);
        		}
        		else {
        			it.remove();
        		}
        	}
        	catch (Throwable tr){
        		tr.printStackTrace();
        		Server.logError(tr);
        	}
        }
    }
    
    /**
     * Notify registered listeners after a package is reset.
     * Defunct listeners are removed.
     * 
     * @see com.wm.app.b2b.server.ServerClassLoaderListener#postReset
     */
    public static void notifyPostReset(String pkgName, boolean from_resetclasses) {
        if (_debug) {
            System.out.println("ServerClassLoader.notifyPostReset pkg:" + pkgName + " from_resetclasses:" + from_resetclasses); //$NON-NLS-1$ //$NON-NLS-2$ //$NON-NLS-3$
        }
        Iterator it = gLoaderListenerList.iterator();
        while (it.hasNext()){
        	ServerClassLoaderListener l = (ServerClassLoaderListener)(it.next());
        	try{
        		if (!l.isDefunct()){
        			l.postReset(pkgName, from_resetclasses);
        		}
        		else {
        			it.remove();
        		}
        	}
        	catch (Throwable tr){
        		tr.printStackTrace();
        		Server.logError(tr);
        	}
        }
    }

    /**
     * Notify registered listeners before a package is reset.
     * Defunct listeners are removed.
     * 
     * @see com.wm.app.b2b.server.ServerClassLoaderListener#preReset
     */
    public static void notifyPreReset(String pkgName) {
        if (_debug) {
            System.out.println("ServerClassLoader.notifyPreReset pkg:" + pkgName); //$NON-NLS-1$
        }
        Iterator it = gLoaderListenerList.iterator();
        while (it.hasNext()){
        	ServerClassLoaderListener l = (ServerClassLoaderListener)(it.next());
        	try{
        		if (!l.isDefunct()){
        			l.preReset(pkgName);
        		}
        		else {
        			it.remove();
        		}
        	}
        	catch (Throwable tr){
        		tr.printStackTrace();
        		Server.logError(tr);
        	}
        }
    }
    
    /**
     * Notify registered listeners after a package is reset.
     * Defunct listeners are removed.
     * 
     * @see com.wm.app.b2b.server.ServerClassLoaderListener#postReset
     */
    public static void notifyPostReset(String pkgName) {
        if (_debug) {
            System.out.println("ServerClassLoader.notifyPostReset pkg:" + pkgName); //$NON-NLS-1$
        }
        Iterator it = gLoaderListenerList.iterator();
        while (it.hasNext()){
        	ServerClassLoaderListener l = (ServerClassLoaderListener)(it.next());
        	try{
        		if (!l.isDefunct()){
        			l.postReset(pkgName);
        		}
        		else {
        			it.remove();
        		}
        	}
        	catch (Throwable tr){
        		tr.printStackTrace();
        		Server.logError(tr);
        	}
        }
    }
    
    /**
     * Notify registered listeners before a package is added.
     * Defunct listeners are removed.
     * 
     * @see com.wm.app.b2b.server.ServerClassLoaderListener#preAddPackage
     */
    public static void notifyPreAddPackage(String pkgName) {
        if (_debug) {
            System.out.println("ServerClassLoader.notifyPreAddPackage pkg:" + pkgName); //$NON-NLS-1$
        }
        Iterator it = gLoaderListenerList.iterator();
        while (it.hasNext()){
        	ServerClassLoaderListener l = (ServerClassLoaderListener)(it.next());
        	try{
        		if (!l.isDefunct()){
        			l.preAddPackage(pkgName);
        		}
        		else {
        			it.remove();
        		}
        	}
        	catch (Throwable tr){
        		tr.printStackTrace();
        		Server.logError(tr);
        	}
        }
    }
    
    /**
     * Notify registered listeners after a package is added.
     * Defunct listeners are removed.
     * 
     * @see com.wm.app.b2b.server.ServerClassLoaderListener#postAddPackage
     */
    public static void notifyPostAddPackage(String pkgName) {
        if (_debug) {
            System.out.println("ServerClassLoader.notifyPostAddPackage pkg:" + pkgName); //$NON-NLS-1$
        }
        Iterator it = gLoaderListenerList.iterator();
        while (it.hasNext()){
        	ServerClassLoaderListener l = (ServerClassLoaderListener)(it.next());
        	try{
        		if (!l.isDefunct()){
        			l.postAddPackage(pkgName);
        		}
        		else {
        			it.remove();
        		}
        	}
        	catch (Throwable tr){
        		tr.printStackTrace();
        		Server.logError(tr);
        	}
        }
    }
    
    /**
     * Notify registered listeners before a package is deleted.
     * Defunct listeners are removed.
     * 
     * @see com.wm.app.b2b.server.ServerClassLoaderListener#preDeletePackage
     */
    public static void notifyPreDeletePackage(String pkgName) {
        if (_debug) {
            System.out.println("ServerClassLoader.notifyPreDeletPackage pkg:" + pkgName); //$NON-NLS-1$
        }
        Iterator it = gLoaderListenerList.iterator();
        while (it.hasNext()){
        	ServerClassLoaderListener l = (ServerClassLoaderListener)(it.next());
        	try{
        		if (!l.isDefunct()){
        			l.preDeletePackage(pkgName);
        		}
        		else {
        			it.remove();
        		}
        	}
        	catch (Throwable tr){
        		tr.printStackTrace();
        		Server.logError(tr);
        	}
        }
    }
    
    /**
     * Notify registered listeners after a package is deleted.
     * Defunct listeners are removed.
     * 
     * @see com.wm.app.b2b.server.ServerClassLoaderListener#postDeletePackage
     */
    public static void notifyPostDeletePackage(String pkgName) {
        if (_debug) {
            System.out.println("ServerClassLoader.notifyPostDeletPackage pkg:" + pkgName); //$NON-NLS-1$
        }
        Iterator it = gLoaderListenerList.iterator();
        while (it.hasNext()){
        	ServerClassLoaderListener l = (ServerClassLoaderListener)(it.next());
        	try{
        		if (!l.isDefunct()){
        			l.postDeletePackage(pkgName);
        		}
        		else {
        			it.remove();
        		}
        	}
        	catch (Throwable tr){
        		tr.printStackTrace();
        		Server.logError(tr);
        	}
        }
    }

    /**
     * Returns the classpath of the classloader.
     * @return the paths of the class directories and jars, each followed by the path separator
     */
    public String getClasspath() {
    	// Joins the URL paths from getURLs, each followed by the separator. Example on a system
    	// using ':': URLs for /p/classes/ and /p/a.jar give "/p/classes/:/p/a.jar:". With no
    	// locations the result is empty.
    	StringBuffer sb = new StringBuffer(4000);
    	String path = null;
    	String separator=System.getProperty("path.separator"); //$NON-NLS-1$
		URL[] urls = getURLs();
		for (int i = 0; i < urls.length; i ++) {
			path = urls[i].getPath();
			sb.append(path).append(separator);
		}
    	return sb.toString();
    }
    

}
