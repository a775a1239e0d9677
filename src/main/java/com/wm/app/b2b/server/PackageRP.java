/*
 * Stores and reads package node data in a remote repository instead of local files: descriptions
 * (node.ndf, or node.idf for interface names) and other named entries. Each public operation opens
 * its own session. It builds a RepoClient from the properties loaded at construction, logs on to
 * host:port, and turns the node's local path into a slash-separated repository path relative to
 * the server root. It then walks to that directory, acts on it and commits. The finally blocks
 * destroy the directory handles and log off, swallowing their errors, so no session outlives a
 * call; only the directory fields, properties, host and port are shared.
 */
package com.wm.app.b2b.server;

import com.wm.app.b2b.server.resources.ServerExceptionBundle;
import com.wm.app.repov4.IRepoDirectory;
import com.wm.app.repov4.IRepository;
import com.wm.app.repov4.ISecurityCredentials;
import com.wm.app.repov4.RepoClient;
import com.wm.app.repov4.RepositoryException;
import com.wm.data.IData;
import com.wm.lang.ns.NSName;
import com.wm.util.JournalLogger;
import com.wm.util.LocalizedIOException;
import com.wm.util.Name;
import com.wm.util.Strings;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Package store implementation that keeps node files in a repository.
 *
 */
public class 
PackageRP extends PackageStore 
{
    /**
     * Message numbers passed to JournalLogger.logError with component 28: 18 when a description
     * write fails, 20 when a description read fails and 21 when addToNode fails. Each of these is
     * followed by 19, which carries the exception message.
     */
    public static final int PCKGES0018 = 18; 
    public static final int PCKGES0019 = 19; 
    public static final int PCKGES0020 = 20; 
    public static final int PCKGES0021 = 21;
    
    /**
     * Client settings loaded from repo-client.ini in the config directory; stays null when that
     * file is missing, because init only catches the IOException.
     */
    private Properties  gRepoClientProps = null;
    /**
     * Host and port come from outprochostname and outprocport, with the port defaulting to 7777
     * when the key is absent; logon joins them as "host:port".
     */
    private String      gRepoHost        = "";
    private int         gRepoPort;
    
    /**
     * Resolves directories from the server-wide Resources; otherwise the same as the two-argument
     * constructor.
     */
    public
    PackageRP(String name) 
    {
    	super();
        gName = name;	
        Resources res = Server.getResources();
        init(name, res);
    }
    
    public
    PackageRP(String name, Resources res) 
    {
    	super();
        gName = name;		
        init(name, res);
    }

    /**
     * Initialize
     * @param name
     * @param res
     */
    private void
    init(String name, Resources res) 
    {
    	// All directories come from Resources. rootDir is the prefix getRepoPath strips, and
    	// cfgDir must be set before getPropertiesFromFile runs below, since the file is looked up
    	// there.
    	rootDir     = res.getRootDir();
        pkgDir      = res.getPackageDir(name);
        nsDir       = res.getPackageNSDir(name);
        codeDir     = res.getPackageCodeDir(name);
        classDir    = res.getPackageClassDir(name);
        srcDir      = res.getPackageSourceDir(name);
        cfgDir      = res.getConfigDir();   
        
        // A missing repo-client.ini is reported on standard output and leaves the repository
        // fields at their defaults; the object is still constructed.
        try 
        {
            // Get properties for repository.
            gRepoClientProps  = getPropertiesFromFile("repo-client.ini");  
            gRepoHost         = gRepoClientProps.getProperty("outprochostname").trim();
            gRepoPort         = new Integer(gRepoClientProps.getProperty("outprocport", "7777").trim()).intValue();
        }
        catch (IOException iex)
        {
            System.out.println(">> IOException: " + iex.getMessage());
        }                    
    }
    
	@Override
	public String getName() {
		return gName;
	}

	/**
	 * Nothing to release here, because each operation opens and closes its own repository session.
	 */
	@Override
	public void shutdown() {
	}
	
	
	/**
	 * Writes definition as node.idf for an interface name or node.ndf otherwise, creating the
	 * node's repository directory path when it is missing. Failures are journaled as messages 18
	 * and 19 and written to the server log, but not thrown, so the caller sees no difference
	 * between a failed and a successful save.
	 */
	@Override
	public void
	updateDescription(NSName name, IData  definition) 
	{
	    
	    boolean connected    = false;
	    File subdir          = null;
	    IRepoDirectory rootdir  = null;
	    IRepoDirectory nsdir    = null;
        IRepoDirectory nodedir  = null;
	    RepoClient client = null;
	    IRepository repo     = null;
		
        try {
        	client = new RepoClient(gRepoClientProps);
        	repo = client.create();
            // logon returns the repository's root directory, and every node path below is resolved
            // relative to it.
            rootdir = logon(repo, gRepoHost, gRepoPort, null);
            connected = true;
            // getNodePath returns null when the namespace lookup gives no path; then nothing is
            // written and nothing is committed.
            subdir  = getNodePath(name);
            if (null != subdir)
            {
                String path = getRepoPath(subdir);
                // The create flag builds any missing path segments; that helper commits the new
                // directories itself, before the insert and its own commit below.
                nodedir     = getRepoDirectory(repo, rootdir, path, true);
                if (null != nodedir)
                {                
                    name.getNodeName(); 
                    if (name.isInterface()) {
                    	nodedir.insert("node.idf", definition);
                    } else { 
                    	nodedir.insert("node.ndf", definition);
                    }
                    repo.commit();
                } 
            }
        }
        
        catch (Exception ex) 
        {
        	JournalLogger.logError(PCKGES0018, 28);
        	JournalLogger.logError(PCKGES0019, 28, ex.getMessage());
            Server.logError(ex);
            return;
        } 
        finally 
        {
            // Each cleanup step has its own try, so a failing destroy skips neither the others nor
            // the logoff. connected is set only after logon returned, so logoff is not tried when
            // building the client or repository threw.
            try { if (null != rootdir) rootdir.destroy(); } catch (Exception ex2) {;}
            try { if (null != nodedir) nodedir.destroy(); } catch (Exception ex2) {;}
            try { if (connected)   logoff(repo);          } catch (Exception ex2) {;}
            nodedir = null;
            rootdir = null;
            subdir  = null;
        }
		
	}
	
	
	/**
	 * Removes the node's own description file. If PackageManager.backupNodes() is true, the file
	 * is renamed to its name plus ".bak", replacing any earlier backup. Otherwise it is deleted,
	 * and the node directory is removed too when it is then empty and did not hold the other
	 * description kind. Errors are only logged.
	 */
	@Override
	public void
	deleteDescription(NSName name) 
	{
	    boolean connected    = false;
	    File subdir          = null;
	    IRepoDirectory rootdir = null;
	    IRepoDirectory nsdir   = null;
        IRepoDirectory nodedir = null;
        RepoClient client     = null;
	    IRepository repo      = null;

        boolean canDeleteSubDirectory;
        String fil, fil2, bkp;

        try {
        	client = new RepoClient(gRepoClientProps);
        	repo = client.create();
            rootdir = logon(repo, gRepoHost, gRepoPort, null);
            connected = true;
            subdir  = getNodePath(name);
            if (null != subdir)
            {
                String path = getRepoPath(subdir);                
                name.getNodeName(); 
            	canDeleteSubDirectory = true;
            	// Example: for a non-interface node, fil is node.ndf, fil2 is node.idf and bkp is
            	// node.ndf.bak; for an interface the roles swap and bkp becomes node.idf.bak.
            	fil  = "node.ndf";
            	fil2 = "node.idf";
            	bkp = Strings.cat(fil, ".bak");
                if (name.isInterface()) 
                {
                	fil  = "node.idf";
                	fil2 = "node.ndf";
                	bkp = Strings.cat(fil, ".bak");
                }
                nodedir = getRepoDirectory(repo, rootdir, path);
                if (null != nodedir)
                {
                  	// When the directory also holds the other description kind it is still in use,
                  	// so the directory removal below is blocked.
                  	if (nodedir.containsKey(fil2))
                    {
                    	canDeleteSubDirectory = false;
                    }                   	
                	// An existing backup is deleted first so that the rename below has a free
                	// target name.
                	if (nodedir.containsKey(bkp))
                	{
                		nodedir.delete(bkp);
                	}
                	if (PackageManager.backupNodes())
                	{
                		nodedir.rename(fil, bkp);
                	}
                	else
                	{
                		nodedir.delete(fil);
                        // The directory is removed by its full path from the root directory, and
                        // only when the delete above left it with no elements.
                        if (canDeleteSubDirectory && 
                            !nodedir.elements().hasMoreElements()) 
                        {
                          	rootdir.delete(path);
                        }
                	}                    	
                    repo.commit();
                }                
            }
        }
        
        catch (Exception ex) 
        {
            Server.logError(ex);
            return;
        } 
        finally 
        {
            try { if (null != rootdir) rootdir.destroy(); } catch (Exception ex2) {;}
            try { if (null != nsdir  ) nsdir.destroy();   } catch (Exception ex2) {;}
            try { if (null != nodedir) nodedir.destroy(); } catch (Exception ex2) {;}
            try { if (connected)   logoff(repo);          } catch (Exception ex2) {;}
            nodedir = null;
            nsdir   = null;
            rootdir = null;
            subdir  = null;
        }	
	}
	
	
	/**
	 * True when the node's repository directory exists, whatever it contains. False when the name
	 * has no namespace path, when the directory is missing, or on any error, which is logged.
	 */
	@Override
	public boolean
	descriptionPathExists(NSName name) 
	{
	    boolean exists       = false;
	    boolean connected    = false;
	    File subdir          = null;
	    IRepoDirectory rootdir = null;
	    IRepoDirectory nsdir   = null;
		IRepoDirectory nodedir = null;
		RepoClient client     = null;
	    IRepository repo      = null;

		try {
			client = new RepoClient(gRepoClientProps);
        	repo = client.create();
            rootdir = logon(repo, gRepoHost, gRepoPort, null);
            connected = true;
            subdir  = getNodePath(name);
            if (null != subdir)
            {
                String path = getRepoPath(subdir);                
	            // Without the create flag, getRepoDirectory returns null when the root has no key
	            // for the full path, which leaves exists false.
	            nodedir = getRepoDirectory(repo, rootdir, path);                
                if (null != nodedir) {
                    exists = true;
                }       
            }
        }
        
        catch (Exception ex) 
        {
            Server.logError(ex);
            return exists;
        } 
        finally 
        {
            try { if (null != rootdir) rootdir.destroy(); } catch (Exception ex2) {;}
            try { if (null != nsdir  ) nsdir.destroy();   } catch (Exception ex2) {;}
            try { if (null != nodedir) nodedir.destroy(); } catch (Exception ex2) {;}
            try { if (connected)   logoff(repo);          } catch (Exception ex2) {;}
            nodedir = null;
            nsdir   = null;
            rootdir = null;
            subdir  = null;
        }
		return exists;		
	}

	
	/**
	 * Unlike descriptionPathExists, also requires the directory to hold node.idf for an interface
	 * name or node.ndf for any other name.
	 */
	@Override
	public boolean
	descriptionExists(NSName name) 
	{
	    boolean exists       = false;
	    boolean connected    = false;
	    File subdir          = null;
	    IRepoDirectory rootdir = null;
	    IRepoDirectory nsdir   = null;
		IRepoDirectory nodedir = null;
		RepoClient client     = null;
	    IRepository repo      = null;

		try {
			client = new RepoClient(gRepoClientProps);
        	repo = client.create();
            rootdir = logon(repo, gRepoHost, gRepoPort, null);
            connected = true;
            subdir  = getNodePath(name);
            if (null != subdir)
            {
                String path = getRepoPath(subdir);                
	            nodedir = getRepoDirectory(repo, rootdir, path);                
                if (null != nodedir) {
                	name.getNodeName();
                	String key;
                    if (name.isInterface()) {
                    	key = "node.idf"; 
                    } else {
                    	key = "node.ndf"; 
                    }
                    if (nodedir.containsKey(key)) {
                        exists = true;
                    }
                }                
            }
        }
        
        catch (Exception ex) 
        {
            Server.logError(ex);
            return exists;
        } 
        finally 
        {
            try { if (null != rootdir) rootdir.destroy(); } catch (Exception ex2) {;}
            try { if (null != nsdir  ) nsdir.destroy();   } catch (Exception ex2) {;}
            try { if (null != nodedir) nodedir.destroy(); } catch (Exception ex2) {;}
            try { if (connected)   logoff(repo);          } catch (Exception ex2) {;}
            nodedir = null;
            nsdir   = null;
            rootdir = null;
            subdir  = null;
        }
		return exists;		
	}

	/**
	 * Returns the stored description record cast to IData. The result is null when the path,
	 * directory or key is missing; on any error messages 20 and 19 are journaled, the server log
	 * is written and null is returned.
	 */
	@Override
	public IData
	getDescription(NSName name) 
	{
	    IData returnIData    = null;
	    boolean connected    = false;
	    File subdir          = null;
	    IRepoDirectory rootdir = null;
	    IRepoDirectory nsdir   = null;
		IRepoDirectory nodedir = null;
		RepoClient client     = null;
	    IRepository repo      = null;

		try {
	        client = new RepoClient(gRepoClientProps);
	        repo = client.create();
	        rootdir = logon(repo, gRepoHost, gRepoPort, null);
	        connected = true;
	        subdir  = getNodePath(name);
	        if (null != subdir)
	        {
	            String path = getRepoPath(subdir);                
		        nodedir = getRepoDirectory(repo, rootdir, path);                
	            if (null != nodedir)
	            {      
		        	name.getNodeName();
		        	String key;
		        	if (name.isInterface()) {
		            	key = "node.idf"; 
		            } else {
		            	key = "node.ndf"; 
		            }
		            if (nodedir.containsKey(key)) {
		                // The stored value is cast to IData, so an entry of another type under
		                // this key raises ClassCastException, which the catch below treats as a
		                // read failure.
		                returnIData = (IData) nodedir.get(key); 
		            }
	            }
	        }       
	    }
	    
	    catch (Exception ex) 
	    {
	    	JournalLogger.logError(PCKGES0020, 28);
	    	JournalLogger.logError(PCKGES0019, 28, ex.getMessage());
	        Server.logError(ex);
	        // The finally block still runs before this return completes, so the session is closed
	        // on the error path as well.
	        return returnIData;
	    } 
	    finally 
	    {
	        try { if (null != rootdir) rootdir.destroy(); } catch (Exception ex2) {;}
	        try { if (null != nsdir  ) nsdir.destroy();   } catch (Exception ex2) {;}
	        try { if (null != nodedir) nodedir.destroy(); } catch (Exception ex2) {;}
	        try { if (connected)   logoff(repo);          } catch (Exception ex2) {;}
	        nodedir = null;
	        nsdir   = null;
	        rootdir = null;
	        subdir  = null;
	    }
		return returnIData;
	}


	/**
	 * Stores data under an arbitrary entry name fname in the node's directory, creating the
	 * directory path when needed. Unlike the other writers it reports failure: any error is
	 * journaled as messages 21 and 19 and rethrown as a LocalizedIOException naming fname.
	 */
	@Override
	public void
	addToNode(NSName name, String fname, IData data) throws IOException 
	{
	    boolean connected    = false;
	    File subdir          = null;
	    IRepoDirectory rootdir = null;
	    IRepoDirectory nsdir   = null;
		IRepoDirectory nodedir = null;
		RepoClient client     = null;
	    IRepository repo      = null;

		try {
			client = new RepoClient(gRepoClientProps);
		    repo   = client.create();
	        rootdir = logon(repo, gRepoHost, gRepoPort, null);
	        connected = true;
	        subdir  = getNodePath(name);
	        // When the name has no namespace path, nothing is stored and no exception is raised.
	        if (null != subdir)
	        {
	            String path = getRepoPath(subdir);                
		        nodedir = getRepoDirectory(repo, rootdir, path, true); 
		        // With create set, a missing path is built segment by segment before this insert.
		        nodedir.insert(fname, data);
		        repo.commit();
            }       
	    }
	    
	    catch (Exception ex) 
	    {
	    	JournalLogger.logError(PCKGES0021, 28);
	    	JournalLogger.logError(PCKGES0019, 28, ex.getMessage());
	        throw new LocalizedIOException(ServerExceptionBundle.class, ServerExceptionBundle.UNABLE_SAVE_FILE, "", fname);
	    } 
	    finally 
	    {
	        try { if (null != rootdir) rootdir.destroy(); } catch (Exception ex2) {;}
	        try { if (null != nsdir  ) nsdir.destroy();   } catch (Exception ex2) {;}
	        try { if (null != nodedir) nodedir.destroy(); } catch (Exception ex2) {;}
	        try { if (connected)   logoff(repo);          } catch (Exception ex2) {;}
	        nodedir = null;
	        nsdir   = null;
	        rootdir = null;
	        subdir  = null;
	    }
		
	}
	
	/**
	 * Does not remove fname outright; it renames it to fname plus ".bak", deleting any earlier
	 * backup of that name first. Errors are logged and not thrown.
	 */
	@Override
	public void
	deleteFromNode(NSName name, String fname) 
	{
	    boolean connected    = false;
	    File subdir          = null;
	    IRepoDirectory rootdir = null;
	    IRepoDirectory nsdir   = null;
		IRepoDirectory nodedir = null;
		RepoClient client     = null;
	    IRepository repo      = null;

		try {
			client = new RepoClient(gRepoClientProps);
		    repo   = client.create();
	        rootdir = logon(repo, gRepoHost, gRepoPort, null);
	        connected = true;
	        subdir  = getNodePath(name);
	        if (null != subdir)
	        {
	            String path = getRepoPath(subdir);                
		        nodedir = getRepoDirectory(repo, rootdir, path);                
	            // Example: the entry "flow.xml" becomes "flow.xml.bak".
	            String newname = Strings.cat(fname, ".bak");
	            if (null != nodedir) 
	            {      
	                if (nodedir.containsKey(newname))
	                    nodedir.delete(newname);
	                nodedir.rename(fname, newname);
	                repo.commit();
                }                
	        }       
	    }
	    
	    catch (Exception ex) 
	    {
	        Server.logError(ex);
	        return;
	    } 
	    finally 
	    {
	        try { if (null != rootdir) rootdir.destroy(); } catch (Exception ex2) {;}
	        try { if (null != nsdir  ) nsdir.destroy();   } catch (Exception ex2) {;}
	        try { if (null != nodedir) nodedir.destroy(); } catch (Exception ex2) {;}
	        try { if (connected)   logoff(repo);          } catch (Exception ex2) {;}
	        nodedir = null;
	        nsdir   = null;
	        rootdir = null;
	        subdir  = null;
	    }
		
	}
	
	
	/**
	 * Reads the entry stored under fname in the node's directory. Returns null when the path or
	 * directory is missing or on any error; errors are not logged here.
	 */
	@Override
	public IData
	getFromNode(NSName name, String fname) 
	{
	    IData returnIData    = null;
	    boolean connected    = false;
	    File subdir          = null;
	    IRepoDirectory rootdir = null;
	    IRepoDirectory nsdir   = null;
		IRepoDirectory nodedir = null;
		RepoClient client     = null;
	    IRepository repo      = null;

		try {
			client = new RepoClient(gRepoClientProps);
		    repo   = client.create();
	        rootdir = logon(repo, gRepoHost, gRepoPort, null);
	        connected = true;
	        subdir  = getNodePath(name);
	        if (null != subdir)
	        {
	            String path = getRepoPath(subdir);                
		        nodedir = getRepoDirectory(repo, rootdir, path);                
	            if (null != nodedir)
	            { 
	                returnIData = (IData) nodedir.get(fname); 
	            }                
	        }       
	    }
	    
	    catch (Exception ex) 
	    {
	        returnIData = null;
	        return returnIData;
	    } 
	    finally 
	    {
	        try { if (null != rootdir) rootdir.destroy(); } catch (Exception ex2) {;}
	        try { if (null != nsdir  ) nsdir.destroy();   } catch (Exception ex2) {;}
	        try { if (null != nodedir) nodedir.destroy(); } catch (Exception ex2) {;}
	        try { if (connected)   logoff(repo);          } catch (Exception ex2) {;}
	        nodedir = null;
	        nsdir   = null;
	        rootdir = null;
	        subdir  = null;
	    }
		return returnIData;
	}


	/**
	 * Maps a name to its local directory under the package namespace directory. For an interface
	 * name, the namespace path itself is the directory; for any other name, the node name is
	 * appended as a subdirectory. Example: if getNSPath gives ".../ns/a/b" for node "svc", the
	 * result is ".../ns/a/b/svc". The result is null when getNSPath returns null.
	 */
	@Override
	public File
	getNodePath(NSName name) 
	{
		File subdir = null;
        File f = PackageManager.getNSPath(getNSDir(), name);
        if (f != null) 
        {
        	Name node = name.getNodeName();
            if (name.isInterface()) {
                 subdir  = f;
            } else {
            	subdir = new File(f, node.toString());
            }
        }
		return subdir;
	}

    
    private String
    getRepoPath(File fil) 
    {
        // Every repository path in this class is built here, so repository keys follow the
        // server's directory layout relative to rootDir.
        String root = rootDir.getPath();            
        String wrk = fil.getPath();                

        // remove root path from directory path.
        int len = root.length();
        // Assumes fil lies under rootDir, so root plus one separator is stripped. For root
        // "/srv/is" and file "/srv/is/packages/P/ns/a" this gives "packages/P/ns/a". The platform
        // separator in the result is replaced by "/", which getRepoDirectory splits paths on.
        String path = wrk.substring(len+1).replace(File.separatorChar, '/');    
        
        return path;
    }
    
    
    /**
     * Locate specified directory.
     */
    private IRepoDirectory 
    getRepoDirectory(IRepository repo, IRepoDirectory root, String path) 
    throws RepositoryException
    {
        // Lookup only, so this overload never creates directories and never commits.
        return getRepoDirectory(repo, root, path, false);
    }
    
    
    /**
     * Return requested directory. If create option is true,
     * the directory will be created if it does not exist.
     **/
    private IRepoDirectory
    getRepoDirectory(IRepository repo, IRepoDirectory root, 
                        String path, boolean create)
    throws RepositoryException
    {
        IRepoDirectory nodedir = null;
        IRepoDirectory parent = root;

        // The full path is first tried as a single key of the root. Only when that fails and
        // create is set is it walked segment by segment: "packages/P/ns/a" enters or creates
        // packages, then P, then ns, then a, and returns the last. Without create, a missing path
        // gives null.
        if (root.containsKey(path)) 
        {
            nodedir = root.getDirectory(path);
        } 
        else if (create) 
        {
          StringTokenizer st = new StringTokenizer(path, "/");  
          while (st.hasMoreTokens()) 
          {
            String dir = st.nextToken();
            if (parent.containsKey(dir))
            {
                parent = parent.getDirectory(dir);
            }                
            else 
            {
                parent = parent.createDirectory(dir);
            }
          }
          nodedir = parent;
          // Commits the newly created directories on their own, separately from any commit by the
          // caller.
          repo.commit();
        } 
        return nodedir;        
    }

	/**
	 * Deletes the node's generated source entry (node name plus ".java") under the source
	 * directory and its class entry (node name plus ".class") under the class directory. Each sits
	 * in a subdirectory taken from the interface name with dots turned into slashes. Example:
	 * interface "a.b" and node "svc" give svc.java under the source path plus "/a/b". Any error
	 * ends the method silently, without logging.
	 */
	@Override
	public void
    cleanupFiles(NSName name)
    {
        boolean connected    = false;
        File subdir          = null;
	    IRepoDirectory rootdir = null;
	    IRepoDirectory nsdir   = null;
        IRepoDirectory nodedir = null;
		RepoClient client     = null;
	    IRepository repo      = null;
        
        try {
	    	client = new RepoClient(gRepoClientProps);
	        repo   = client.create();
            rootdir = logon(repo, gRepoHost, gRepoPort, null);
            connected = true;

            String ifc = name.getInterfaceName().toString();
            ifc = ifc.replace('.', '/');  // replace for relative paths
            
            String fname = name.getNodeName().toString();
            String path = getRepoPath(srcDir) + "/" + ifc;
            nodedir = getRepoDirectory(repo, rootdir, path);
            String key = Strings.cat(fname, ".java");
            if (null != nodedir) 
            {      
                if (nodedir.containsKey(key))
                    nodedir.delete(key);
                // The source directory handle is released here because the same variable is reused
                // for the class directory below.
                nodedir.destroy();
            } 
            
            path = getRepoPath(classDir) + "/" + ifc;
            nodedir = getRepoDirectory(repo, rootdir, path);
            key = Strings.cat(fname, ".class");
            if (null != nodedir) 
            {      
                if (nodedir.containsKey(key))
                    nodedir.delete(key);
                nodedir.destroy();
            }                
            // One commit covers both deletions.
            repo.commit();
        } catch (Exception ex) { 
            return;
        } finally {
            try { if (null != rootdir) rootdir.destroy(); } catch (Exception ex2) {;}
            try { if (null != nsdir  ) nsdir.destroy();   } catch (Exception ex2) {;}
            try { if (null != nodedir) nodedir.destroy(); } catch (Exception ex2) {;}
            try { if (connected)   logoff(repo);          } catch (Exception ex2) {;}
            nodedir = null;
            nsdir   = null;
            rootdir = null;
            subdir  = null;
        }
    }


	/**
	 * Loads propname from cfgDir. A missing file raises IOException, which init catches and
	 * reports.
	 */
	private Properties 
	getPropertiesFromFile(String propname) throws IOException
	{
		Properties prop = new Properties();
		File pfile = new File(cfgDir, propname);
		if (pfile.exists())
		{
	        FileInputStream fis = new FileInputStream(pfile);
	        prop.load(fis);
	        fis.close();
	        return prop;
		}
        throw new IOException("Missing " + propname + " properties file");
	}
	
	
    /**
     * Logs on to "host:port" with an empty ISecurityCredentials implementation. Returns the
     * repository root directory, or null after printing the RepositoryException message.
     */
    private IRepoDirectory  
    logon(IRepository repo, String host, int port, ISecurityCredentials sec) 
    {
        IRepoDirectory dir = null;
        try {
        	dir = repo.logon(host+":"+port, new ISecurityCredentials() {});
        } catch (RepositoryException rex) {
          System.out.println(">> RepoException: "+rex.getMessage());
        }        
        return dir;
    }
	
    /**
     * A RepositoryException from logoff is ignored, so the callers' finally blocks always run to
     * their end.
     */
    private void
    logoff(IRepository repo) 
    {
        try {
          repo.logoff();
        } catch (RepositoryException rex) {
        }
    }
}
