package com.wm.app.b2b.server.migrate;

import com.wm.app.b2b.server.migrate.util.DirectoryProvider;
import com.wm.data.IData;
import com.wm.util.StringSet;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

/**
 * Moves port access rules from config/port.cnf into each package's listeners.cnf in the
 * destination install.
 */
public class PortAccessMigrator extends MigrationBase {

    /* default constructor */
    public PortAccessMigrator() 
    {
        super();
    }   
    
    public void migrate(IData inputData) throws Exception {
        MigrationUtil.recordMessage("\n");
        try {
        	// Read contents of <destIsDir>/config/port.cnf.
        	String destDir = getDestinationDirectory();
        	Values /*Values<port, Values<access>>*/ ports = null;
        	try {        		
        		ports = readPortDotCnf(destDir);
        	}
        	catch(FileNotFoundException fnfe) {
        		// There's no port.cnf, thus, the migration for this is done.
        		return;
        	}
        	
        	// readFileValues gives null for an empty port.cnf, which also skips all work.
        	if(ports != null) {
            	// Get all listeners.cnf in <destIsDir>/packages/*/config/listeners.cnf.
            	ArrayList<File> packageConfigs = getAllListenerDotCnfs(destDir);
            	for(File packageConfig : packageConfigs) {
            		try {
                		// Update listeners.cnf with content of port.cnf and save it.
            			migratePortsToPackage(ports, packageConfig);
            		}
            		catch(IOException ioe) {
            			recordError(ioe, packageConfig);
            		}
            	}        		
        	}
        }
        catch(Throwable t){
        	recordError(t, null);
        }
    }
    
    /**
     * Reads and processes the listeners.cnf file for the given package.
     * 
     * @param ports
     * @param listenersDotCnf
     * @throws IOException
     */
	private void migratePortsToPackage(Values ports, File listenersDotCnf) throws IOException {
		MigrationUtil.recordMessage("portAccessMigrationPkg", listenersDotCnf.getAbsolutePath());

	    // cfgValues is null for an empty listeners.cnf, and a missing listeners section also gives
	    // null; either leaves nothing to migrate for this package.
	    Values cfgValues = readFileValues(listenersDotCnf);
	    Values listeners = cfgValues == null ? null : cfgValues.getValues("listeners");
	    if (listeners == null) {
	    	return;
	    }
	    String[] lKeys = listeners.getValueKeys();

	    for (String lKey : lKeys){
	    	Values listenerValues = null;
	    	// The type is read before any rename, so it still reflects the original listener
	    	// entry.
	    	String listenerType = ((Values)listeners.getValue(lKey)).getString("listenerType");
	        Values portAccess = ports.getValues(lKey);
	        if (portAccess != null) {
		         // Handle corner case.
				if(lKey!=null && lKey.startsWith("DiagnosticHTTPListener")) {
		        	 //change the key to an ordinary HTTPListener
					listenerValues = (Values)listeners.getValue(lKey);
		        	 String oldKey = lKey;
		        	 // E.g. "DiagnosticHTTPListener@9999" becomes "HTTPListener@9999"; the access
		        	 // entry and the listener row both use the new key.
		        	 lKey = lKey.replace("DiagnosticHTTPListener", "HTTPListener");
		        	 portAccess.put("key", lKey);
		        	 
	        	     migratePortAccessForListener(lKey, portAccess, cfgValues);
		        	 
		        	 // Update listeners.DiagnosticHTTPListener.
		        	 listenerValues.put("protocol","HTTP");
		        	 
		        	 //set the key of the row to an ordinary HTTPListener
		        	 listenerValues.put("key", lKey);
		        	 listenerValues.put("factoryKey","webMethods/HTTP");
		        	 listenerValues.put("configURL", "/WmRoot/configHTTP.dsp");
		        	 // The rename comes last; listenerValues already refers to the row, so the
		        	 // later Diagnostic check still works without a lookup by the new key.
		        	 listeners.renameKey(oldKey, lKey);
				}
				else {
	        	     migratePortAccessForListener(lKey, portAccess, cfgValues);
				}
	        }
	        if(listenerValues==null) {
	        	// Non-renamed listeners are looked up here by their unchanged key.
	        	listenerValues = (Values)listeners.getValue(lKey);
	        }
	        if(listenerType!=null && listenerType.trim().length()>0 && "Diagnostic".equals(listenerType)) {
	        	String packageName = listenerValues.getString("pkg");
	        	//make sure the Listener belongs to WmRoot
	        	if(packageName!=null && packageName.trim().length()>0 && "WmRoot".equals(packageName)) {
	        		String diagnosticPort = listenerValues.getString("port");
	        		//Migrate Diagnostic port into server.cnf
			        File serverCnfFile = new File(DirectoryProvider.getConfigDir(new File(PortAccessMigrator.getDestinationDirectory())), "server.cnf");
			        Properties props =  MigrationUtil.loadWattProperties(serverCnfFile);
			        props.put("watt.server.diagnostic.port", diagnosticPort);
			        //manage the deletion of the diagnostic port
		        	if(props.containsKey("watt.server.diagnosticPort")) {
			        	props.remove("watt.server.diagnosticPort");
			        	String threadPoolMax = (String) props.remove("watt.server.diagnosticPort.threadPoolMax");
			        	String threadPoolPriority = (String) props.remove("watt.server.diagnosticPort.threadPriority");
			        	if(threadPoolMax!=null) {
			        		listenerValues.put("maxThread",threadPoolMax);
			        	}
			        	if(threadPoolPriority!=null) {
			        		listenerValues.put("threadPriority",threadPoolPriority);
			        	}
		        	}
			        MigrationUtil.saveWattProperties(serverCnfFile, props); 
	        	}
	        }
	    }
	    // The file is written even when no listener matched a port.cnf entry.
	    saveFileValues(cfgValues, listenersDotCnf);
        recordSuccess(listenersDotCnf);
	}
    
    /**
     * Migrates the specified port access item into the access section of the
     * specified package configuration, in the form the listener's manager reads
     * back: the default access ("type" in port.cnf) under "default" and the
     * nodes as a StringSet.
     * 
     * @param listenerKey
     * @param portAccess  
     * @param cfgValues
     */
    private void migratePortAccessForListener(String listenerKey, Values portAccess, Values cfgValues) {
        Values accessSection = getOrCreateAccessSection(cfgValues);
        StringSet nodes = new StringSet();
        String[] oldNodes = portAccess.getStringArray("nodes");
        for (int i = 0; oldNodes != null && i < oldNodes.length; i++) {
            nodes.add(oldNodes[i]);
        }
        Values access = new Values();
        access.put("key", listenerKey);
        access.put("default", portAccess.getString("type"));
        access.put("nodes", nodes);
        // A later entry with the same listener key replaces an earlier one.
        accessSection.put(listenerKey, access);
    }
    
    /**
     * Gets an existing access section from the specified values; otherwise
     * creates a new one and adds it.
     * 
     * @param config
     * @return the access section, or null if config is null
     */
    private Values getOrCreateAccessSection(Values config) {
        Values access = null;
        if(config != null) {
            access = config.getValues("access");
            if(access == null) {
                access = new Values();
                config.put("access", access);
            }
        }
        return access;
    }
    
    /**
     * Gets all the package listeners.cnf files inside destIsDir/packages/. 
     * 
     * @param destDir
     * @return
     * @throws IOException 
     */
    public static ArrayList<File> getAllListenerDotCnfs(String destDir) throws IOException {
        File pkgRoot = new File(destDir, "packages");
        if(pkgRoot.exists() && pkgRoot.isDirectory()){
        	ArrayList<File> cfgFiles = new ArrayList<File>();
        
        	// listFiles returns null when the directory cannot be read, which makes the loop
        	// throw.
        	File pkgs[] = pkgRoot.listFiles();
            for(File pkg : pkgs) {
                if(pkg.isDirectory()){
        	        File cfgDir = new File(pkg, "config");
        	        if(cfgDir.exists() && cfgDir.isDirectory()) {
        	            File listenersDotCnf = new File(cfgDir, "listeners.cnf");
        	            if(listenersDotCnf.exists())
        	                cfgFiles.add(listenersDotCnf);
        	        }
        		}
        	}
        	return cfgFiles;
        }
        // Callers see a missing packages directory as FileNotFoundException.
        throw new FileNotFoundException("Directory " + pkgRoot.getAbsolutePath() + " not found");
    }
    
    /**
     * Reads in the port.cnf file into a Values object.
     * 
     * @param configDirectory
     *            - The Integration Server instance directory root to migrate
     *            the port access to.
     * @return
     * @throws FileNotFoundException
     *             When the directory doesn't contain a config/port.cnf file.
     * @throws IOException
     */
    public static Values readPortDotCnf(String configDirectory)
            throws FileNotFoundException, IOException {
        File portDotCnf = getPortDotCnf(configDirectory);
        Values values = readFileValues(portDotCnf);
        return values;
    }
    
    /**
     * Returns the <configDirectory>/config/port.cnf file.
     * 
     * @param configDirectory
     * @return
     * @throws FileNotFoundException
     *             When the port.cnf doesn't exist.
     */
    public static File getPortDotCnf(String configDirectory) throws FileNotFoundException {
        String cfgDir = configDirectory + java.io.File.separatorChar + "config";
        File f = new File(cfgDir, "port.cnf");
        if(!f.exists())
        	throw new FileNotFoundException(f.getAbsolutePath());

    	return f;
    }
    
    /**
     * Loads the specified file and returns it as Values object.
     * 
     * @param file
     * @return the values, or null if the file is missing or empty
     */
    public static Values readFileValues(File file) throws IOException {
        Values values = null;
        // Missing, non-file or zero-length files give null instead of an exception.
        if(file.exists() && file.isFile() && file.length() > 0L){
        	XMLCoder coder = new XMLCoder(true);
	        coder.setUseOIDs(false);
	        values = coder.readFromFile(file);
        }
        return values;
    }
    
    public static void saveFileValues(Values config, File file) throws IOException {
        XMLCoder coder = new XMLCoder(true);
        coder.setUseOIDs(false);
        coder.writeToFile(file, config);
    }
    
    public static String getDestinationDirectory(){
        InstallationData installationData = MigrationApp.getUserFeedbackProvider().getInstallationData();
        return installationData.getDestDir();
    }
    
    private void recordError(Throwable t, File cfgFile) {
        String exMsg = t.getClass().getName() + ": " + t.getLocalizedMessage(); 
        
        // The return value is ignored, so this migrator always carries on after an error
        // regardless of the answer.
        MigrationUtil.continueOnError(exMsg);
        String msg = MigrationUtil.formatMessage("portAccessMigrationError", exMsg);
        MigrationEvent event = new MigrationEvent(migratorBean.getName(), cfgFile == null ? "port.cnf" : cfgFile.getAbsolutePath(), msg, false, t.getLocalizedMessage(), t);
        MigrationApp.addMigrationEvent(event);        
    }
    
    private void recordSuccess(File file) {
        String taskDesc = MigrationUtil.formatMessage("portAccessMigrationOK");
        MigrationEvent event = new MigrationEvent(migratorBean.getName(), extractRelativePath(file), taskDesc);
        MigrationApp.addMigrationEvent(event);        
    }
    
    private String extractRelativePath(File file) {
        String aPath = file.getAbsolutePath();
        // Assumes the path holds "packages"; if not, indexOf gives -1 and substring throws.
        int idx = aPath.indexOf("packages");
        return aPath.substring(idx);
    }
}
