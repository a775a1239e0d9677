/*
 * Runs as a standalone command that exports design-time packages and/or runtime configuration into
 * a deployment repository, without a running server. main calls init, which reads flags for
 * source-directory layouts and rewrites system properties such as the package list and home
 * directory. It then calls export, which builds Resources from those properties, loads users and
 * ACLs offline once, and runs the design and/or runtime export chosen by
 * watt.server.deployer.exportType. Each package is turned into an ACDL stream and a zip of its
 * directory, and the two are written together. Report messages from every step are collected and
 * printed.
 */
package com.wm.app.b2b.server.deployer;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.PackageReleaseManager;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.UserManager;
import com.wm.app.b2b.server.deployer.processors.DeployerProcessor;
import com.wm.app.b2b.server.deployer.processors.DesignTimeAssetsDeployerImpl;
import com.wm.app.b2b.server.deployer.repository.DeploymentRepositoryProvider;
import com.wm.app.b2b.server.deployer.repository.DeploymentRepositoryWriter;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.util.FileUtil;
import com.wm.util.Values;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.StringTokenizer;

public class SolutionAssembler {
	
	/**
	 * One map shared by every package export and the runtime extract. DeployerDataGenerator adds
	 * MinimumTargetRuntimeVersion and BuildTimestamp to it, so later packages see entries written
	 * by earlier ones.
	 */
	private Map<String, String> commonProperties = DeployerDataGenerator.getCommonProperties();	
	private DeploymentRepositoryWriter writer = DeploymentRepositoryProvider.getDeploymentRepositoryWriter();
	
	/**
	 * Cleared by init when the source layout has no config directory; exportRuntimeAssets then
	 * does nothing.
	 */
	private static boolean generateRuntimeAssets = true;
	/**
	 * Static, so offline user and ACL loading happens at most once per JVM, even if export is
	 * called again.
	 */
	private static boolean isInitialized = false;
	
	private SolutionAssembler()
	{
	}
	
    /**
     * Reads the comma-separated package names from watt.server.deployer.packages. If that property
     * is unset, it returns an empty list without reporting anything.
     */
    private List<AcdlReportMessage> exportDesignTimeAssets()
    {
    	List<AcdlReportMessage> messages = new ArrayList<AcdlReportMessage>();
    	
    	PackageManager.init(true);
    	
    	String packages = System.getProperty("watt.server.deployer.packages");
    	String deployVersion = commonProperties.get("BuildVersion");

    	if (packages != null) {
    		
    		// StringTokenizer skips empty tokens, so the trailing commas left by init yield no
    		// empty package names.
    		StringTokenizer tokens = new StringTokenizer(packages, ",");
    		FileUtil fileUtil = new FileUtil();
    		

    		// Log message: start processing of packages listed in the filter packages
    		messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.MESSAGE,
    						  DeployerUtils.formatMessage("startReadPackages", new Object[]{packages}),
    						  "ispackage", "ispackage"));
    		
    		while(tokens.hasMoreTokens()) {
    			
    			String packageName = tokens.nextToken();

        		// Log message: start exporting a specific package 
        		messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.MESSAGE,
						  DeployerUtils.formatMessage("startReadPackage", new Object[]{packageName}),
						  "ispackage", "ispackage"));
	    		
    			// A name with no installed package is reported as a MESSAGE, not an ERROR, and the
    			// loop continues.
    			com.wm.app.b2b.server.Package pkgobj = PackageManager.getPackage(packageName);
	    			
	    		if (pkgobj != null) {
	       			
	    			File pkgdir = pkgobj.getStore().getPackageDir();

	    			try {
		    			File manifestFile = new File(pkgdir, "manifest.v3");
		    			File backupManifestFile = new File(pkgdir, "manifest.bak");
		    			// The release manifest is built from fresh "full" manifest entries. Then
		    			// manifest.v3 is read again, falling back to manifest.bak, and its listACL
		    			// entry becomes the package ACL reference.
		    			Values values = DesignTimeAssetsDeployerImpl.createManifestEntries(packageName, 
		    																			"full", 
		    																			manifestFile, 
		    																			backupManifestFile, 
		    																			new HashMap());	
		    			File relManifestFile = PackageReleaseManager.createReleaseManifest(values, packageName, pkgdir);
		    			Values manifestEntries = DesignTimeAssetsDeployerImpl.readManifest(manifestFile,
																								backupManifestFile);
		    			
		    			
		    			ByteArrayOutputStream scaStream = DeployerDataGenerator.createPackageACDLAsStream(packageName, 
		    																									commonProperties,
																												messages, 
																												manifestEntries);
		    			
		    			// Zips the whole package directory. This runs after the ACDL is generated,
		    			// so files written during ACDL generation are included.
		    			ByteArrayOutputStream zipStream = fileUtil.createZipStream(pkgdir, 
		    					                                                       null,
		    					                                                       null,
		    					                                                       null);
		    			
		    			// The zip and ACDL are stored together under the package name and the
		    			// BuildVersion tag.
		    			writer.write(zipStream, 
        						     scaStream,
        						     deployVersion,
        						     packageName);
		    			
		    			// The release manifest and the four per-package ACL map files are removed
		    			// only after a successful write.
		    			relManifestFile.delete();
		    			deleteAclMapFiles(pkgdir);
		    			
        	    		// Log message: completion of exporting of a specific package
        	    		messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.MESSAGE,
        						  DeployerUtils.formatMessage("completeWritePackage", new Object[]{packageName}),
        						  "ispackage", "ispackage"));
		    			
	    			} catch(Exception ex) {
	    				
	    				// Any exception during this package's export becomes an ERROR message, and
	    				// the next package is still processed.
	    				messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.ERROR, //$NON-NLS-1$
	    						   						   DeployerUtils.formatMessage("deployerExportErr", new Object[]{packageName, ex}), //$NON-NLS-1$
	    						   						   packageName,
	    						   						   "ispackage",
	    						   						   ex));
	    			}
	    			
	    		} else {
	    			
	    			messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.MESSAGE, //$NON-NLS-1$
		   				 						   DeployerUtils.formatMessage("notAPackage", new Object[]{packageName}), //$NON-NLS-1$
		   				 						   "ispackage", "ispackage"));
	    		} 
	       	}
    		
    		// Log message: completion of exporting of packages listed in the filter packages
    		messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.MESSAGE,
						  DeployerUtils.formatMessage("doneWithPackages", new Object[]{}),
						  "ispackage", "ispackage"));

    	}
    	return messages;
    }
    
    /**
     * Runs only when the home directory has a config directory and init has not disabled runtime
     * export; otherwise it returns an empty list.
     */
    private List<AcdlReportMessage> exportRuntimeAssets() 
    {
    	List<AcdlReportMessage> messages = new ArrayList<AcdlReportMessage>();
    	File serverDir = Server.getHomeDir();
    	File configDir = new File(serverDir, "config");
    	
    	
    	//Set derby home before extracting the runtime assets
        if ( configDir.exists() && generateRuntimeAssets) {
        	
            // Example: with home /opt/is and no IS.derby.system.home set, derby.system.home
            // becomes /opt/is/db.
            String dbRoot = (serverDir.getAbsolutePath() + File.separatorChar) + "db";
            System.setProperty("derby.system.home", System.getProperty("IS.derby.system.home", dbRoot));
            
            DeployerProcessor processor = new DeployerProcessor();
            File workDir = DeployerUtils.getWorkDir(Server.getPkgDeployerDir());
 
            try {
               // On success, the list returned by extract replaces the local list. On failure, the
               // empty initial list receives a single ERROR.
               messages = processor.extract(serverDir.getAbsolutePath(), workDir.getAbsolutePath(), commonProperties);
            } catch (DeployerException ex) {
                messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.ERROR,
                                                   DeployerUtils.formatMessage("deployerExportErr", new Object[]{"isconfiguration", ex }),
                                                   "isconfiguration",
                                                   "isconfiguration",
                                                   ex));
            }
        }
        
        return messages;
    }
	
	
	/**
	 * These system properties are set before Resources is constructed and checked, so the server
	 * settings they control are already in place. An existing parallel-thread setting is kept;
	 * otherwise it defaults to 1.
	 */
	public static List<AcdlReportMessage> export() 
    {
        String isHomeDir = System.getProperty("watt.server.homeDir", ".");
        System.setProperty("watt.server.ns.lockingMode", "none");
        System.setProperty("watt.server.service.lazyEval", "true");
        System.setProperty("watt.server.package.parallel.threads", System.getProperty("watt.server.package.parallel.threads", "1"));
        Resources res = new Resources(isHomeDir, false);
        Server.setResources(res);
        Server.checkProperties();                

        String exportType = System.getProperty("watt.server.deployer.exportType", "all"); 
                
		System.setProperty("IS.useRootDir", System.getProperty("IS.useRootDir", "true"));

		List<AcdlReportMessage> messages = null;
		
		final SolutionAssembler assembler = new SolutionAssembler();
		   
        File configDir = new File(res.getRootDir(), "config");
        // A Throwable from loading users is only printed; ACL loading and the export continue.
        if ( configDir.exists() && !isInitialized ) {
            // load users and ACLs offline so they can be resolved
            try {
                UserManager.initOffline(new File(configDir, "users.cnf"));
            } catch ( Throwable t ) {
                t.printStackTrace();
            }
            ACLManager.init(true);
            isInitialized = true;
       }
        
		// exportType selects design, run or all (the default). Any other value leaves messages
		// null.
		if ( "design".equals(exportType) ) {
			 messages = assembler.exportDesignTimeAssets();
		}
		else if ( "run".equals(exportType)) {
			messages =  assembler.exportRuntimeAssets();
		}
		else if ( "all".equals(exportType)) {
			messages =  assembler.exportDesignTimeAssets();
			// Appending works because exportDesignTimeAssets always returns a new ArrayList.
			// Design messages come before runtime messages.
			messages.addAll(assembler.exportRuntimeAssets());
		}
		return messages;
	}
	
	/**
	 	Get all the directories under the passed rootDir.
	 	
	 	@param rootDir
	 	@return File array containing directories in rootDir
	*/  	
	private static File[] getDirs(File rootDir)
	{
    	// File.listFiles returns null when rootDir is not a readable directory. Callers receive
    	// that null as is.
    	File[] dirs =
			rootDir.listFiles
			( new FilenameFilter()
			    { public boolean accept(File dir, String name)
				  { File newFile = new File(dir, name);
					if (newFile.isDirectory())
					    return true;
					else
  				        return false;
				  }
				}
			);
    	
    	return dirs;
	}
	
	
	/**
	 * Must run before export, because it may rewrite watt.server.homeDir, the package list and
	 * IS.useRootDir. Boolean.getBoolean is true only when the named property equals "true",
	 * ignoring case.
	 */
	private static void init()
	{
		String packageFilter = null;
		String passedHomeDir = System.getProperty("watt.server.homeDir", ".");
		
		File f = new File(passedHomeDir);
	    if (Boolean.getBoolean("watt.server.from.source.dir")) {
	    	
	    	File[] dirs = getDirs(f);
	    	
	    	StringBuffer buffer = new StringBuffer();
	    	boolean foundConfig = false;
	    	if (dirs != null) {
	    		for (int i = 0; i < dirs.length; i++) {
	    		     
	    			String packageName = dirs[i].getName();
	    			
	    			// Each top-level directory is taken as a package name unless its name starts
	    			// with Wm or it is "packages". Example: with directories A then WmRoot, A is
	    			// appended with a comma and WmRoot is skipped, giving "A,".
	    			if (!packageName.startsWith("Wm") && !"packages".equals(packageName)) {
	    				buffer.append(dirs[i].getName());
		    			if ((i+1) < dirs.length) {
		    				buffer.append(",");
		    			}
	    			} 
	    			else if ("packages".equals(packageName)) {
						// A packages directory switches off root-directory mode, and each non-Wm
						// subdirectory inside it is treated as a package.
						System.setProperty("IS.useRootDir", "false");
	    				File packageDir = dirs[i];
	    				File[] packages = getDirs(packageDir);
	    				for (File packageFile : packages) {
	    					String name = packageFile.getName();
	    					if (!name.startsWith("Wm")) {
	    						buffer.append(packageFile.getName());
					    		// empty entries are skipped when the list is tokenized
					    		buffer.append(",");
	    					}
	    				}
	    			}
	       			// A config directory marks runtime configuration as present. When none is
	       			// found, runtime export is turned off.
	       			if ("config".equals(packageName)) {
	       				foundConfig = true;
	       			}
		    	}
	       	}
	    	
    		packageFilter = buffer.toString();
	    	
	    	if (!foundConfig) {
    			generateRuntimeAssets = false;
    		}
    		
    		System.setProperty("watt.server.deployer.packages", packageFilter);
	    } 
    	else if  (Boolean.getBoolean("watt.server.from.source.project.dir")) {
    		
    		// The home directory is itself one package, and home moves to its parent. Example:
    		// /src/MyPkg gives package list "MyPkg" and home /src. If there is no parent, home is
    		// left unchanged.
    		packageFilter = f.getName();
    		String newHomeDir = f.getParentFile() != null ? f.getParentFile().getAbsolutePath() : passedHomeDir;
    		System.setProperty("watt.server.homeDir", newHomeDir);
    		System.setProperty("watt.server.deployer.packages", packageFilter);
    		
    		// Runtime assets are exported only when the directory itself is named config.
    		if (! "config".equals(packageFilter)) {
    			generateRuntimeAssets = false;
    		}
    	}
	}
	
	/**
	 * Public so that callers can also remove the generated package-level ACL map files; nothing
	 * happens when the package has no config directory.
	 */
	public static void deleteAclMapFiles(File pkgdir) {
	    File confDir = new File(pkgdir, "config");	    
	    if(confDir.exists()) {
    	    deleteFile(new File(confDir, "aclmap_pkg.cnf"));
    	    deleteFile(new File(confDir, "browsemap_pkg.cnf"));
    	    deleteFile(new File(confDir, "readmap_pkg.cnf"));
    	    deleteFile(new File(confDir, "writemap_pkg.cnf"));
	    }
	}
	
	private static void deleteFile(File file) {
	    if(file.exists()) {
	        // The result of delete is ignored, so a file that cannot be deleted is left in place
	        // silently.
	        file.delete();
	    }
	}
	
	public static void main(String[ ] args)
	{
		init();
		List<AcdlReportMessage> messages = export();
		for(AcdlReportMessage message: messages) {
			System.out.println(message.toString());
		}
		
		// Exits with status 0 even when ERROR messages were reported.
		System.exit(0);
	}
	
}
