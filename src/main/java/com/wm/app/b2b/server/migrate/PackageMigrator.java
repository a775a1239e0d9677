/*
 * Copies Integration Server packages from the source installation's package directory to the
 * destination's package directory. migrate reads the choice under migratePackages: none does
 * nothing, an over-install only logs a message, all lists packages through getListOfPackages, and
 * individual takes the package names from the keys of the packages IData. When listing all
 * packages, names starting with Wm are kept only if they appear under exceptionPackages in the
 * destination's migrate/packages.cnf, which is read once and cached. Each copy logs messages and
 * adds a MigrationEvent, and a failure may stop the remaining copies, depending on
 * continueOnError.
 */
package com.wm.app.b2b.server.migrate;

import com.wm.app.b2b.server.migrate.util.DirectoryProvider;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.util.FileUtil;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class PackageMigrator extends MigrationBase{
		
	public static final String MIGRATE_PACKAGES_PARAM = "migratePackages";
	public static final String PACKAGES_PARAM = "packages";
	/**
	 * Static cache shared by every instance; it stays null until getExceptionPackages first runs.
	 */
	private static List<String> exceptionPackages = null;
	
	/**
	 * Returns a list of WmXXX package names that should be copied over when
	 * migrating packages, read once from the given packages file.
	 */
	private static List<String> getExceptionPackages(File packagesFile) {	
		
		// Only the first call reads a file; later calls return the cached list even when passed a
		// different file.
		if(exceptionPackages == null) {
			IDataXMLCoder coder = new IDataXMLCoder();
			coder.setUseOIDs(false);
			IData data = null;
			try {
				data = coder.readFromFile(packagesFile);
			} catch(IOException ex) {
            	if (MigrationApp.getUserFeedbackProvider() != null) {
            		MigrationUtil.recordError("pkgMigrationErrInReadingPackagesFile", new Object[]{packagesFile.getAbsolutePath(), ex.getLocalizedMessage()}, ex);
            	}
            	else {
            		ex.printStackTrace();
            	}
			}
			// Created even when reading failed, so a bad or missing file caches an empty list and
			// is not read again.
			exceptionPackages = new ArrayList<String>();
			if(data != null) {
				// Only the keys of the exceptionPackages record are used as package names; their
				// values are ignored.
				IData dataExceptionPackages = IDataUtil.getIData(data.getCursor(), "exceptionPackages");
				if(dataExceptionPackages != null) {
					IDataCursor cursor = dataExceptionPackages.getCursor();
					while(cursor.next()) {
						String key = cursor.getKey();
						exceptionPackages.add(key);
					}
				}
			}
		}
		return exceptionPackages;
	}
	
	
    /**
     * Provides a list of packages that will be migrated.
     * Wm packages are only included when listed in the packages.cnf exception file.
     * @param isDir
     * @return
     */
	public static List<File> getListOfPackages(File isDir) {
		File packageDir = DirectoryProvider.getPackageDir(isDir);
		

		List<File> packages = MigrationUtil.getFiles(packageDir, new FilenameFilter() {
			public boolean accept(File d, String name) {
			       File newPackage = new File(d, name);			    			       
			       // Directories not starting with Wm are always taken; other entries not starting
			       // with Wm, such as plain files, are rejected.
			       if(newPackage.isDirectory() && !name.startsWith("Wm")) return true;
			       if(name.startsWith("Wm")) {
						// Requires a user feedback provider with installation data, because the
						// packages.cnf location comes from the destination directory, not from the
						// source directory being listed.
						InstallationData installationData = MigrationApp.getUserFeedbackProvider().getInstallationData();
						
						String destIsDir = installationData.getDestDir();
						File migrateDir = DirectoryProvider.getMigrateDir(new File(destIsDir));
						//migrate/packages.cnf lists the WmXXX packages that are migrated as well
						File exceptionPackagesFile = new File(migrateDir, "packages.cnf");
						
					   List<String> exceptionPackages = getExceptionPackages(exceptionPackagesFile);
					   // Uses an exact, case-sensitive name match: a package named WmFoo is taken
					   // only if WmFoo is a key in that file.
					   if(exceptionPackages.contains(name)) {
						   return true;
					   }
					   return false;
				   }
				   return false;
			   }
		});
		
		return packages;
	}
	

	public void migrate(IData inputData) throws MigrationException {
		InstallationData installationData = MigrationApp.getUserFeedbackProvider().getInstallationData();
		String choice = IDataUtil.getString(inputData.getCursor(), MIGRATE_PACKAGES_PARAM);
		// With none, this returns before the over-install check, so not even the over-install
		// message is recorded.
		if(MigrationUtil.isNone(choice)) {
			return;
		}

		// An over-install leaves packages in place, so nothing is copied and only a message is
		// recorded.
		if(installationData.isOverInstall()) {
			MigrationUtil.recordMessage("pkgMigrationNoPackageMigrationForOverInstall");
		}
		else {
				String srcIsDir = installationData.getSrcDir();
				String destIsDir = installationData.getDestDir();
				File srcDirF = new File(srcIsDir);
				File destDirF = new File(destIsDir);
			    File srcPackageDir = DirectoryProvider.getPackageDir(srcDirF);
			    File destPackageDir = DirectoryProvider.getPackageDir(destDirF);
			    
			    List<File> packages = new ArrayList<File>();
		    	// When the choice is neither all nor individual, packages stays empty and nothing is
		    	// copied.
		    	if(MigrationUtil.isAll(choice)) {
		    		MigrationUtil.recordMessage("pkgMigrationAllSelected");
		    		packages = getListOfPackages(srcDirF);
		    	}
		    	else if(MigrationUtil.isIndividual(choice)) {
					MigrationUtil.recordMessage("pkgMigrationIndividualSelected");
					IData packagesIData = IDataUtil.getIData(inputData.getCursor(), PACKAGES_PARAM);
					packages = new ArrayList<File>();
					IDataCursor cursor = packagesIData.getCursor();
					while(cursor.next()) {
						String packageName = cursor.getKey();
						// Each key names a directory under the source package directory; the
						// values of the packages record are not read, and no Wm filtering applies
						// on this path.
						packages.add(new File(srcPackageDir, packageName));
						
					}
				}
			
		    	File destPackage = null;
		    	String migratorName = this.migratorBean.getName();
		    	if (packages.size() == 0) {
					MigrationUtil.recordMessage("pkgMigrationNoPackagesToMigrate");		    		
		    	}
		    	else {
		    		for(File srcPackage : packages) {
		    			// The destination keeps the source package's name, placed under the
		    			// destination package directory.
		    			destPackage = new File(destPackageDir, srcPackage.getName());
						try {
							MigrationUtil.recordMessage("\n");
							MigrationUtil.recordMessage("pkgMigrationStart", srcPackage.getName());
		    				FileUtil.copyTo(srcPackage, destPackage);
		    				MigrationUtil.recordMessage("pkgMigrationSuccessful", srcPackage.getName());
							MigrationEvent event = new MigrationEvent(migratorName, srcPackage.getName(), MigrationUtil.formatMessage("pkgMigrationSuccessful", srcPackage.getName()));						
							MigrationApp.addMigrationEvent(event);
		    			}
		    			catch(Throwable ex) {
							MigrationEvent event = new MigrationEvent(migratorName, srcPackage.getName(), 
									MigrationUtil.formatMessage("pkgMigrationErrDuringPkgMigration", new Object[] {srcPackage.getName(), ex.getLocalizedMessage()}), false, ex.getLocalizedMessage(), ex);
							MigrationApp.addMigrationEvent(event);		    				
							MigrationUtil.recordError("pkgMigrationErrDuringPkgMigration",new Object[] {srcPackage.getName(), ex.getLocalizedMessage()}, ex);
		    				boolean continueOnError = MigrationUtil.continueOnError(ex.getLocalizedMessage());
		    				// Returning here skips all later packages, while those already copied
		    				// stay in place.
		    				if(!continueOnError) return;
		    			}
		    		}		    		
		    	}
		}
	}
	
	/**
	 * For testing only
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {			
		File f = new File("c:\\temp");
		new File(f, "jdbc/driver");
		File packagesFile = new File("c:\\temp\\packagesExceptions.cnf");
		List<String> packages = getExceptionPackages(packagesFile);
		System.out.println("*** Packages... " + packages);		
	}
	
}
