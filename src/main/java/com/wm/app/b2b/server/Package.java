package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSPackage;
import com.wm.lang.ns.NSService;
import com.wm.util.Debug2;
import com.wm.util.Files;
import com.wm.util.Name;
import com.wm.util.Strings;
import com.wm.util.Values;
import com.wm.util.coder.Coder;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.IOException;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

/**
 * A package of namespace nodes and resources, with its manifest,
 * state, store and class loader.
 */

public class Package extends NSPackage {

	/**
	 * May stay null when built with the one-argument constructor; isEnabled and getLoaded then
	 * fail until setState is called.
	 */
	PackageState gState;

	/**
	 * Store for the local package files; created in init and replaceable through setStore, and
	 * every DF and directory lookup uses it.
	 */
	PackageStore gLocalStore;

	PackageStore gRepoStore;

	/** Name of package **/
	String gName;

	/** Cache of services **/
	IData gServiceEntries = null;

	/** Indicator if manifest changed */
	boolean gManifestHasChanged = false;

	/** Manifest for this package */
	Manifest gManifest = null;

	/**
	 * Created lazily by addPublicACLFile or getPublicACLMapping, so it is null until either runs.
	 */
	Hashtable gAccessEntries = null;

	/************************************************************************
	 * Package metadata
	 */
	public static final String JAV_FILE = "java.frag";

	public static final String FLW_FILE = "flow.xml";

	public static final String NDF_FILE = "node.ndf";

	public static final String IDF_NAME = "_interface";

	public static final String IDF_FILE = "node.idf";

	public static final String _BAK = ".bak";

	public static final String _VERSION = "version";

	public static final String JAVA_SUFFIX = ".java";

	public static final String CLASS_SUFFIX = ".class";

	public static final String TEMPLATES_DIR = "templates";

	/************************************************************************/

	/** Messages-bundle IDs */

	public static final int PCKGES0018 = 18;

	public static final int PCKGES0019 = 19;

	public static final int PCKGES0020 = 20;

	public static final int PCKGES0021 = 21;

	public Package(String name) {
		super(name);
		init(name);
	}

	public Package(String name, PackageState state) {
		super(name);
		gState = state;
		init(name);
	}

	/**
	 * Class-loader registration failures are only logged, so the package object is still built and
	 * usable without its loader.
	 */
	private void init(String name) {
		try {
			// create a class loader for this package
			ServerClassLoader.addPackage(name);
		} catch (Exception e) {
			Server.logError(e);
		}
		/** Name of package **/
		gName = name;
		gServiceEntries = IDataFactory.create();
		// The local store is always file-system based here; callers wanting another store must
		// call setStore afterwards.
		gLocalStore = new PackageFS(name);
	}

	/**
	 * Validate a package name to ensure it has legal characters that
	 * are not interpreted by name-service as delimiters.
	 */
	public static boolean validatePackageName(String pkgName) {
		// An empty or null name is rejected before any character checks.
		int nameLength = (pkgName == null) ? 0 : pkgName.length();
		// check the name for nullness
		if (pkgName == null || nameLength < 1)
			return false;
		// check the name for delimiters or other "illegal" characters
		char[] illegalChars = NSName.ILLEGAL_CHARS;
		for (int i = 0; i < illegalChars.length; i++)
			if (pkgName.indexOf(illegalChars[i]) >= 0)
				return false;
		// check the name for characters above 0xff
		for (int i = 0; i < nameLength; i++) {
			char ch = pkgName.charAt(i);
			// Rejects any char above 0xff, so names are limited to the Latin-1 range; for example
			// "paket" passes and a name with a CJK character fails.
			if (ch > 0xff){
				return false;
			}
		}
		return true;
	}

	public void setState(PackageState state) {
		gState = state;
	}

	public PackageState getState() {
		return gState;
	}

	public void setStore(PackageStore pstore) {
		this.gLocalStore = pstore;
	}

	public PackageStore getStore() {
		return this.gLocalStore;
	}

	/**
	 * Reset this package's class loader, clearing its class cache.
	 */
	public void resetClasses() {
		 try {
		 	ServerClassLoader.reset(getName(), true);
		 } catch (Exception e) {
		 	Server.logError(e);
		 }
	}

	/**
	 * Set the manifest for this package.
	 * @param manifest - Java object representation of manifest
	 */
	public void setManifest(Manifest manifest) {
		this.gManifest = manifest;
	}
	
	/**
	 * Get Manifest information for package
	 */
	public Manifest getManifest() {
		return gManifest;
	}

	/**
	 * Set the version of the package
	 *
	 * @param id
	 *            The string for the package version
	 */
	public void setVersion(String id) {
		// Set the version in the manifest
		gManifest.setVersion(id);
	}

	/**
	 * Return the version of the package.
	 * 
	 * @return The string for the package version
	 */
	public String getVersion() {
		return gManifest.getVersion();
	}

	/**
	 * Return the name of the package
	 *
	 * @return The string containing the package name
	 */
	public String getName() {
		return gName;
	}

	/**
	 * Synchronized because it may create the manifest and then persists the whole package
	 * configuration on every call.
	 */
	public synchronized void setProperty(String key, Object value) {
		// Lazily creates the manifest so properties can be set before one is loaded; the startup,
		// shutdown and replication methods have no such guard and need a manifest.
		if (gManifest == null)
			gManifest = new Manifest();
		gManifest.setProperty(key, value);
		this.setChanged(true);
		// Saves on each set, so many property changes mean many writes.
		PackageManager.savePackageConfiguration(this);
	}

	public Object getProperty(String key) {
		// Null-safe, unlike getProperties, which needs a manifest to be present.
		return (gManifest == null) ? null : gManifest.getProperty(key);
	}

	public IData getProperties() {
		return gManifest.getProperties();
	}

	/**
	 * Map a public file path to its ACL.
	 * @param filePath : path of the public file.
	 * @param acl : ACL for the file.
	 */
	public void addPublicACLFile(String filePath, String acl) {
		if (gAccessEntries == null)
			gAccessEntries = new Hashtable();
		gAccessEntries.put(filePath, acl);
	}

	/**
	 * Return the mapping of public file paths to ACLs, creating it if needed.
	 */
	public Hashtable getPublicACLMapping() {
		if (gAccessEntries == null)
			gAccessEntries = new Hashtable();
		return gAccessEntries;
	}

	/**
	 * Determine if the manifest of this package has been changed.
	 *
	 * @return true if changed, false if is not.
	 */
	public boolean isChanged() {
		return gManifestHasChanged;
	}

	/**
	 * Set the changed state of this object
	 *
	 * @param b
	 *            - boolean value
	 */
	public void setChanged(boolean b) {
		gManifestHasChanged = b;
	}

	public void addStartupService(String name) {
		addStartupService(NSName.create(name));
	}

	public void addStartupService(NSName name) {
		gManifest.addStartupService(name);
		// Each change to a service group is persisted at once under the package name.
		PackageManager.savePackageConfiguration(gName);
	}

	public void removeStartupService(String name) {
		removeStartupService(NSName.create(name));
	}

	public void removeStartupService(NSName name) {
		gManifest.removeStartupService(name);
		PackageManager.savePackageConfiguration(gName);
	}

	public Vector getStartupServices() {
		return gManifest.getStartupServices();
	}

	/**
	 * Add a new shutdown service to the package
	 *
	 */
	public void addShutdownService(String name) {
		addShutdownService(NSName.create(name));
	}

	/**
	 * Add a new shutdown service to the package
	 *
	 * @param name
	 *            - Service to add to shutdown group
	 */
	public void addShutdownService(NSName name) {
		gManifest.addShutdownService(name);
		PackageManager.savePackageConfiguration(gName);
	}

	public void removeShutdownService(String name) {
		removeShutdownService(NSName.create(name));
	}

	public void removeShutdownService(NSName name) {
		gManifest.removeShutdownService(name);
		PackageManager.savePackageConfiguration(gName);
	}

	public Vector getShutdownServices() {
		return gManifest.getShutdownServices();
	}

	/**
	 * Add a new replication service to the package
	 * 
	 *
	 */
	public void addReplicationService(String name) {
		addReplicationService(NSName.create(name));
	}

	/**
	 * Add a new replication service to the package
	 * 
	 * @param name
	 *            - Service to add to replication group
	 */
	public void addReplicationService(NSName name) {
		gManifest.addReplicationService(name);
		PackageManager.savePackageConfiguration(gName);
	}

	/**
	 * Remove a replication service from the package
	 * 
	 *
	 */
	public void removeReplicationService(String name) {
		removeReplicationService(NSName.create(name));
	}

	/**
	 * Remove a replication service from the package
	 * 
	 * @param name
	 *            - Service to remove from replication group
	 */
	public void removeReplicationService(NSName name) {
		gManifest.removeReplicationService(name);
		PackageManager.savePackageConfiguration(gName);
	}

	/**
	 * Return all replication services for this package
	 * 
	 * @return Vector of items in group
	 */
	public Vector getReplicationServices() {
		return gManifest.getReplicationServices();
	}

	/**
	 * Return the service object for the specified service
	 * 
	 * @param name
	 *            - Name of service to retrieve
	 */
	public NSService getServiceInfo(String name) {
		return getServiceInfo(NSName.create(name));
	}

	/**
	 * Return the service object for the specified service
	 * 
	 * @param name
	 *            - Name of service to retrieve
	 */
	public NSService getServiceInfo(NSName name) {
		NSService ns = null;
		// The cache is keyed by the service's full name; null is returned when there is no entry.
		IDataCursor ptr = gServiceEntries.getCursor();
		if (ptr.first(name.getFullName())) {
			ns = (NSService) ptr.getValue();
		}
		ptr.destroy();
		return ns;
	}

	/**
	 * set a service's data.description information
	 * 
	 * @param name
	 *            the name of the service to set description info for
	 * @param ns
	 *            the service object used in the description
	 */
	public void setServiceInfo(String name, BaseService ns) {
		setServiceInfo(NSName.create(name), ns);
	}

	/**
	 * set a service's data.description information; a null service
	 * removes the entry and its description
	 * 
	 * @param name
	 *            the name of the service to set description info for
	 * @param ns
	 *            the service object used in the description
	 */
	public void setServiceInfo(NSName name, BaseService ns) {
		if (gServiceEntries == null || name == null)
			return;
		IDataCursor ptr = gServiceEntries.getCursor();
		if (ns != null) {
			// Inserts a new entry next to the cursor position rather than replacing by key, and
			// then writes the node values to the store's description.
			ptr.insertAfter(name.getFullName(), ns);
			getStore().updateDescription(name, ns.getNodeValues());
		} else {
			// A null service removes both the cached entry and the stored description.
			if (ptr.first(name.getFullName())) {
				ptr.delete();
			}
			getStore().deleteDescription(name);
		}
		ptr.destroy();
	}

	public boolean canWrite(NSName name) {
		return getStore().canWrite(name);
	}

	public void addToNode(NSName name, String fname, Values data)
		throws IOException {
		gLocalStore.addToNode(name, fname, data);
	}

	public boolean existsDF(NSName name) {
		return gLocalStore.descriptionExists(name);
	}

	public File getPackageDir() {
		return gLocalStore.getPackageDir();
	}

	public boolean isEnabled() {
		return this.gState.isEnabled();
	}

	public Enumeration getLoaded() {
		return this.gState.getLoaded();
	}

	/**
	 * Coder used to read and write node definition files.
	 */

	static Coder gDFCoder = new XMLCoder(true);

	public File getPubDir() {
		return gLocalStore.getPubDir();
	}

	public File getTemplateDir() {
		return gLocalStore.getTemplateDir(null);
	}

	/**
	 * Return the directory holding the definition file of the given node;
	 * interfaces use their namespace directory itself.
	 */
	public File getNodeSubDir(NSName name) {
		File subdir = null;
		// Null when the namespace path cannot be resolved; every DF method then does nothing or
		// returns null or false.
		File f = PackageManager.getNSPath(gLocalStore.getNSDir(), name);
		if (f != null) {
			Name node = name.getNodeName();
			// Interface definitions live in the namespace directory itself, while other nodes get
			// a subdirectory named after the node.
			if (name.isInterface()) {
				subdir = f;
			} else {
				subdir = new File(f, node.toString());
			}
		}

		return subdir;
	}

	/**
	 * Write a node's DF to the appropriate file.
	 * 
	 * @param name
	 *            the namespace name associated with this node.
	 * @param definition
	 *            the node or interface definition
	 */
	public void updateDF(NSName name, Values definition) {
		File subdir = getNodeSubDir(name);
		// Creates the directory tree on first write so the coder can create the file.
		if (subdir == null) {
			return;
		}
		if (!subdir.exists()) {
			subdir.mkdirs();
		}
		name.getNodeName();
		File df;
		if (name.isInterface()) {
			// node is an interface
			df = new File(subdir, IDF_FILE);
		} else {
			// node is 'normal'
			df = new File(subdir, NDF_FILE);
		}
		// Write failures are logged and not thrown, so callers cannot tell whether the file was
		// written.
		try {
			gDFCoder.writeToFile(df, definition);
		} catch (Exception e) {
			Debug2.log(PCKGES0018, 28);
			Debug2.log(PCKGES0019, 28, e.getMessage());
			Server.logError(e);
		}
		df = null;
		subdir = null;
	}

	/**
	 * delete the definition file associated with the given NSName
	 * 
	 * @param name
	 *            the namespace name associated with the node
	 */
	public void deleteDF(NSName name) {
		File subdir = getNodeSubDir(name);
		if (subdir != null) {
			name.getNodeName();
			File df, nf;
			boolean canDeleteSubdir = true;

			// An interface and a node can share one directory; the sibling definition file decides
			// whether the whole directory may be removed.
			if (name.isInterface()) {
				// node is an interface
				df = new File(subdir, IDF_FILE);
				nf = new File(subdir, Strings.cat(IDF_FILE, _BAK));
				File test = new File(subdir, NDF_FILE);
				if (test.exists()) {
					canDeleteSubdir = false;
				}
			} else {
				// node is 'normal'
				df = new File(subdir, NDF_FILE);
				nf = new File(subdir, Strings.cat(NDF_FILE, _BAK));
				File test = new File(subdir, IDF_FILE);
				if (test.exists()) {
					canDeleteSubdir = false;
				}
			}
			// Only one backup is kept; an older ".bak" is removed so the rename can succeed.
			if (nf.exists()) {
				// delete old backup
				nf.delete();
			}
			// With backups on, the definition is renamed to ".bak" and the directory is kept.
			if (PackageManager.backupNodes()) {
				// keep the definition as backup
				df.renameTo(nf);
			} else {
				// simply delete
				if (canDeleteSubdir) {
					// Removes the node directory recursively, including any other files in it.
					Files.rmrf(subdir);
				} else {
					df.delete();
				}
			}
		}
		File df = null;
		File nf = null;
	}

	/**
	 * Determine if a directory exists for the given node.
	 * 
	 * @param name
	 *            the name of the node in question
	 * @return true if directory exists and path ends as node name;false if not
	 *         or subdir value is null, also returns false when error occurs.
	 */
	public boolean existsDFDir(NSName name) {
		boolean exists = false;
		File subdir = getNodeSubDir(name);
		if (subdir!=null) {
			try{
				// Compares the canonical path against the interface path with dots turned into
				// separators; for example "a.b" must end in "a/b" on Unix.
				String rpath = ((name.getInterfaceName()).toString()).replace('.',File.separatorChar);
				// Non-interface nodes live in a subdirectory named after the node.
				if (!name.isInterface()) {
					rpath = rpath + File.separatorChar + name.getNodeName().toString();
				}
				String cpath = subdir.getCanonicalPath();
				exists = subdir.exists() && cpath.endsWith(rpath);
			} catch (Exception e) {
				// Any failure, such as an I/O error from canonicalization, counts as not existing.
				exists = false;
			}
		}
		subdir = null;
		return exists;
	}

	/**
	 * @param name
	 *            The service definition to retrieve
	 * @return Values Object
	 */
	public Values getDF(NSName name) {
		Values rvals = null;
		File subdir = getNodeSubDir(name);
		if (subdir != null) {
			name.getNodeName();
			File df;
			if (name.isInterface()) {
				// node is an interface
				df = new File(subdir, IDF_FILE);
			} else {
				// node is 'normal'
				df = new File(subdir, NDF_FILE);
			}
			// A missing file yields null, not an exception; read errors are logged and also give
			// null.
			if (df.exists()) {
				try {
					rvals = gDFCoder.readFromFile(df);
				} catch (Exception e) {
					Debug2.log(PCKGES0020, 28);
					Debug2.log(PCKGES0019, 28, e.getMessage());
					Server.logError(e);
				}
			}
		}
		File df = null;
		subdir = null;
		return rvals;
	}

}
