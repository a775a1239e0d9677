package com.wm.app.b2b.server.migrate;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * This class is used as a basis for upgrading data from an older release of
 * webMethods to a newer one.
 * 
 * The class is designed to minimize the effort required to upgrade from one
 * version to another.
 * 
 * The <code>driver</code> contains a list of all <code>MigratorContainer</code>
 * objects that are interested in migrating data from an older version to a version.  The
 * driver simply defines the order in which each component will perform its migration. It is
 * up to the component to define the actual migration details.
 * 
 * 
 */
public abstract class MigrationDriverLite implements UserFeedbackProvider{
	/**
	 *  This field identifies the source directory
	 */
	protected String srcDir;
	
	/**
	 *  This field identifies the destination directory
	 */
	protected String destDir;
	
	/**
	 *  This field identifies the original version
	 */
	protected String srcVersion;
	
	/**
	 *  This field identifies the destination version
	 */
	protected String destVersion;
	
	/**
	 * This field identifies whether this is an over-install rather than a
	 * side-by-side install.
	 */
	protected boolean isOverInstall;
	 
	
	/**
	 * List of <code>MigratorContainer</code> objects.  This list contains all of the 
	 * migration components that must be executed according to the version identified
	 * of <code>this</code> Migration Driver Lite.
	 */
	protected List<MigratorContainer> migratorContainers = new ArrayList<MigratorContainer>();;
	
	protected MigrationDriverLite() {
		// Registers this driver as the application's feedback provider before anything else, so
		// messages recorded during construction and update can reach it.
		MigrationApp.setUserFeedbackProvider( this );
 	}
	
	protected MigrationDriverLite( String srcDir
					  			,  String srcVersion
										   , String destDir
					  			,  String destVersion
					  			,  boolean isOverInstall ) throws MigrationException {
		// Delegates to the no-argument constructor so registration with MigrationApp happens
		// first.
		this();
		
		// set some fields
		this.srcDir          = srcDir;
		this.srcVersion      = srcVersion;
		this.destDir    	 = destDir;
		this.destVersion     = destVersion;
		this.isOverInstall   = isOverInstall;	
		
		// record the data supplied for this ..
		MigrationUtil.recordMessage("\n");
		MigrationUtil.recordMessage("-----------------------------------------------------------");
		MigrationUtil.recordMessage("migrationDriverInstallationDataMsg");
		MigrationUtil.recordMessage("-----------------------------------------------------------");
		
		MigrationUtil.recordMessage("migrationDriverInstallationDataSrcDirMsg",     srcDir); 
		MigrationUtil.recordMessage("migrationDriverInstallationDataSrcVersionMsg", srcVersion);
		MigrationUtil.recordMessage("migrationDriverInstallationDataDestDirMsg",    destDir);
		MigrationUtil.recordMessage("migrationDriverInstallationDataDestVersionMsg",destVersion);
		
		String installType = null;
		if (isOverInstall){
		   installType = MigrationUtil.formatMessage("migrationDriverInstallationTypeOverinstall");
		}else{
		   installType = MigrationUtil.formatMessage("migrationDriverInstallationTypeSideBySide");
		}
		
	    MigrationUtil.recordMessage("migrationDriverInstallationTypeMsg",   installType);
		
		// once the source and destination information are provided to this
		// object .. you need to set up the migration container objects ..
		// these objects simply support the execution of all of the 
		// migrateable modules ..
		//
		update();
	}
	
	/**
	 * Is over install this migration ??
	 * 
	 * @return
	 */
	public boolean isOverInstall(){
	   return isOverInstall;
	}
	
	/**
	 * Set isOverInstall based on the supplied boolean value.
	 * 
	 * @param isOverInstall
	 */
	public void setOverInstall(boolean isOverInstall){
	   this.isOverInstall = isOverInstall;
	}
	
	/**
	 * Returns the source directory for <code>this</code> instance.
	 * 
	 * @return
	 */
	public String getSrcDir(){
	   return this.srcDir;
	}
	
	/**
	 * Set the source directory.
	 * 
	 * @param srcDir
	 */
	public void setSrcDir(String srcDir){
	   this.srcDir = srcDir;
	}
	

	/**
	 * Returns the destination directory for <code>this</code> instance.
	 * 
	 * @return
	 */
	public String getDestDir(){
	   return this.destDir;
	}
	
	/**
	 * Set the dest directory.
	 * 
	 * @param destDir
	 */
	public void setDestDir(String destDir){
	   this.destDir = destDir;
	}
	
	
	/**
	 * Returns the source version for <code>this</code> instance.
	 * 
	 * @return
	 */
	public String getSrcVersion(){
	   return this.srcVersion;
	}
	
	/**
	 * Set the source version.
	 * 
	 * @param srcVersion
	 */
	public void setSrcVersion(String srcVersion){
	   this.srcVersion = srcVersion;
	}
	
	
	/**
	 * Returns the destination version for <code>this</code> instance.
	 * 
	 * @return
	 */
	public String getDestVersion(){
	   return this.destVersion;
	}
	
	/**
	 * Set the destination version.
	 * 
	 * @param destVersion
	 */
	public void setDestVersion(String destVersion){
	   this.destVersion = destVersion;
	}
	
	
	/**
	 * Obtain an <code>InstallationData</code> object 
	 * @return
	 */
	public InstallationData getInstallationData(){
	   // Builds a new snapshot each call, so later setter calls do not change an object already
	   // returned.
	   return new InstallationData(srcDir, destDir, srcVersion, destVersion, isOverInstall);
	}
	

	
	/**
	 * Rebuilds the list of migrator containers for the current source and
	 * destination versions, reusing containers already present in the list.
	 */
	protected void update() throws MigrationException{
		
		MigratorProvider migratorProvider  = MigratorProvider.instance();
		MigratorMappingBean mappingBean    = migratorProvider.getMigratorMappingBean(srcVersion,destVersion,isOverInstall) ;
		List<MigratorBean>  beans = mappingBean.getMigratorBeans();
		List<MigratorContainer> tempContainers = new ArrayList<MigratorContainer> ();
		// now we need to check each bean agains the current list ..
		MigratorContainer container = null;
		// The order of the mapping bean's list becomes the execution order of migrators; a bean
		// with no existing container gets a new one.
		for (MigratorBean bean: beans){
			container = null;
			// contains and indexOf are called with a MigratorBean on a list of MigratorContainer,
			// so reuse depends on how MigratorContainer.equals treats a bean; if that equality
			// never matches, a fresh container is built for every bean each time.
			if ( migratorContainers.contains(bean) ){
				container = migratorContainers.get(migratorContainers.indexOf(bean));
			}else{
				// make the container
				container =  new MigratorContainer(bean);
			}
			tempContainers.add(container);
		}

		// Clears the old list before swapping in the new one, so any caller still holding the list
		// from getMigratorContainers sees it empty rather than seeing the rebuilt list.
		migratorContainers.clear();
		migratorContainers = tempContainers;
	}
	/**
	 * A list of the <code>MigratorContainer</code> objects for all components
	 * that should be assisting with the upgrade.
	 * 
	 * @return List
	 */
	protected List<MigratorContainer> getMigratorContainers(){
		return migratorContainers;
	}	
	
	/**
	 * Exports the configuration held by the given exporter.
	 * 
	 * The data is stored in the file specified by the <code>f</code>
	 * parameter.
	 * 
	 * @param exporter the exporter that writes the configuration
	 * @param f location to store the exported data
	 * @exception MigrationException raised on all migration-related errors
	 */
	static protected void export(IMigrationExporter exporter, File f) throws MigrationException {
		 // Logs the absolute target path before exporting, so the path is recorded even when the
		 // export fails.
		 MigrationUtil.recordMessage("migrationDriverExportDataToFile",f.getAbsolutePath());
	  	 exporter.exportConfiguration(f);
	}
	
	/**
	 * Summarize the migration and exit from the migration tool.
	 * 
	 */
	protected void exitTheMigration(){
		summarizeMigration();
		// Always exits the JVM with status 1, even when the summary reports no failures; code
		// after a call to this method never runs.
		System.exit(1);
	}
	
	protected abstract IMigratorClient getMigratorClient(MigratorContainer container);
	/**
	 * Pass each initialized Migrator Client the <code>IData</code> stored
	 * under its migrator name in <code>inputData</code>.
 	 * 
	 * @param inputData The <code>IData</code> holding the data for all migrators.
	 */
	protected void setMigrationData(IData inputData ){
		for (MigratorContainer container: migratorContainers){
			// Uninitialized containers are skipped here and in every later phase, so they never
			// receive data, confirm, or migrate.
			if ( !container.isInitialized() ){
				continue;
			}

			IMigratorClient migratorClient = getMigratorClient(container);
			// get the data stored under the migrator name ..
 			IData dataInput = IDataUtil.getIData(inputData.getCursor(), container.getMigratorBean().getName());
   			// if no Data was provided for the component then use an empty one ..
			if ( dataInput == null ){
				dataInput = IDataFactory.create();
			}
			migratorClient.setIData(dataInput);
		} 
	}
	
	/**
	 * Gather data from the Migrator Clients.
	 */
	protected void gatherMigrationData(){
		for (MigratorContainer container: migratorContainers){
			if ( !container.isInitialized() ){
				continue;
			}
			
			IMigratorClient migratorClient = getMigratorClient(container);
			// A MigrationException from one client is logged and recorded as a failed event;
			// continueOnError decides whether the migration goes on.
			try {
				// request data from the Migrator Client ..
				migratorClient.gatherData();
			} catch (MigrationException mex) {
				recordFailure(container, mex);
			}
		}
	}
	
	/**
	 * Logs a component's failure, adds it to the migration events and lets continueOnError decide
	 * whether the migration goes on.
	 */
	private void recordFailure(MigratorContainer container, Exception ex) {
		// log the failure of the component
		MigrationUtil.recordError("migrationDriverErrorMsg", null, ex);
		// add the failure to the list of migration events
		MigrationEvent event = new  MigrationEvent( container.getMigratorBean().getName()
												  , container.getMigratorBean().getName()
												  , MigrationUtil.formatMessage("migrationDriverDetailErrorMsg", new Object [] { container.getMigratorBean().getName(),ex.getLocalizedMessage()})
												  , false
												  , ex.getLocalizedMessage()
												  , ex);
		// The failure event uses the migrator name as both the migrator and
		// resource name, so the summary line reads "description : name".
		MigrationApp.addMigrationEvent(event);
		// now determine if to continue or stop ..
		MigrationUtil.continueOnError(ex.getLocalizedMessage());
	}

	/**
	 * Allow the confirmation of data for all of the initialized
	 * Migrator Clients.
	 */
	protected void confirmMigrationData(){
		MigrationUtil.recordMessage("\n\n");
		MigrationUtil.recordMessage("cmdMigrationDriverSummaryOfData");
 		for (MigratorContainer container : migratorContainers){
			if ( !container.isInitialized() ){
				continue;
			}
			IMigratorClient migratorClient = getMigratorClient(container);
			migratorClient.confirmData();
		}
	}
	
    protected void performMigration(){
    	
        MigrationUtil.recordMessage("cmdMigrationDriverContinueMigrationConfirm");
    	
    	for (MigratorContainer container: migratorContainers){
 			if ( !container.isInitialized() ){
				continue;
			}
 
 			// Checked before each initialized migrator, so an exit request stops the run between
 			// components, never during one; the summary is still written first.
 			if (MigrationApp.shouldExit()){
				exitTheMigration();
			}
 			
 			IMigratorClient migratorClient = getMigratorClient(container);
 			IData migratorData = migratorClient.getIData();
    		IMigrator migrator = container.getMigrator();
 			// An initialized but unselected migrator is skipped without recording any event.
 			boolean isSelected = migratorClient.isSelected();

 			if ( isSelected ){
 				
	    			// Any Exception from one migrator is caught so the remaining migrators can
	    			// still run, unless continueOnError decides otherwise.
	    			try {
	    				// actually perform the migration ..
						migrator.migrate(migratorData );
					} catch (Exception ex) {
						recordFailure(container, ex);
					}
 			}
	    }
    }
			
	/**
	 * Get the description for a migrator
	 * 
	 * @param migratorName name of the migrator
	 * @return String migrator description
	 */
	private String getDescription(String migratorName){
	    String descr = null;
			for (MigratorContainer container:migratorContainers ){
				if ( container.getMigratorBean().getName().equals(migratorName) ){
					descr = MigrationUtil.formatMessage(container.getMigratorBean().getDescr());
					break;
				}
			}
		return descr;
	}
	
	/**
	 *  Summarize the upgrades that were
     * success ful as well as the upgrades that failed so that the user can
     * address these issues individually.  Resource names will be included
     * in the summary information ..
     */
    protected void summarizeMigration(){
    	// get a summary representation ..
    	List<MigrationEvent> events = MigrationApp.getMigrationEvents();
    	
		MigrationUtil.recordMessage("\n\n");
		MigrationUtil.recordMessage("-----------------------------------------------------------");
		MigrationUtil.recordMessage("cmdMigrationDriverSummary");
		MigrationUtil.recordMessage("-----------------------------------------------------------");

    	MigrationUtil.recordMessage("\n");
    	MigrationUtil.recordMessage("cmdMigrationDriverSummarySuccess");

		// First, summarize items that were migrated successfully ..
    	int cnt = 0;
    	for (MigrationEvent event : events){
    		if (event.isSuccessful()){	
    			MigrationUtil.recordMessage(getDescription(event.getMigratorName()) + " : " + event.getResourceName());
    			cnt++;
    		}
    	}
    	
    	if (cnt ==0){
    		MigrationUtil.recordMessage("cmdMigrationDriverSummaryNone");
    	}
    	
    	// Second, summarize items that were failed to migrate successfully ..
    	
    	cnt =0;
    	MigrationUtil.recordMessage("\n\n");
    	MigrationUtil.recordMessage("cmdMigrationDriverSummaryFailed");
    	for (MigrationEvent event : events){
    		if (!event.isSuccessful()){	
    			MigrationUtil.recordMessage(getDescription(event.getMigratorName()) + " : " + event.getResourceName());
    			cnt++;
    		}
    	}
    	
    	if (cnt ==0){
    		MigrationUtil.recordMessage("cmdMigrationDriverSummaryNone");
    		MigrationUtil.recordMessage("cmdMigrationDriverExitSuccessfully");
    	}else{
    		MigrationUtil.recordMessage("cmdMigrationDriverExitUnsuccessfully");
    	}
		
    	MigrationUtil.recordMessage("cmdMigrationDriverEndMsg");
    }	
}
