/*
 * Loads the list of migration routes from XML-coded IData, read from either a file or a stream,
 * and turns each top-level entry into a MigratorMappingBean. It then answers lookups by route and
 * queries on the source versions. On its first call, instance builds one shared provider from the
 * migrators.cnf resource on the class path, and it returns that same object on later calls.
 * Lookups rely on MigratorMappingBean.equals, which compares only the two versions and the
 * over-install flag.
 */
package com.wm.app.b2b.server.migrate;

import com.wm.data.IData;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.List;

/**
 * Singleton Provider for all MigratorMappingBeans retrieved from migrators.cnf file
 *
 */
public class MigratorProvider {
	
    private List<MigratorMappingBean> mappingBeans = new ArrayList<MigratorMappingBean>();
    /**
     * Set on the first call to instance and reused on every later call.
     */
    private static MigratorProvider migratorProvider;
    
    public static MigratorProvider instance() throws MigrationException {
    	if(migratorProvider == null) {
        	InputStream inStream = MigratorProvider.class.getResourceAsStream("/com/wm/app/b2b/server/migrate/migrators.cnf");    		
        	migratorProvider = new MigratorProvider(inStream);
    	}
    	return migratorProvider;
    }
    
	public MigratorProvider(File f) throws MigrationException {
		super();
		IDataXMLCoder coder = new IDataXMLCoder();
		coder.setUseOIDs(false);
		IData data = null;
		try {
			data = coder.readFromFile(f);
		}
		catch(IOException ex) {
			// Read errors are wrapped so callers deal only with MigrationException.
			throw new MigrationException(ex);
		}
		this.mappingBeans = MigratorMappingBean.getMigratorMappingBeans(data);
	}
	
	
	public MigratorProvider(InputStream inStream) throws MigrationException {
		super();
		IDataXMLCoder coder = new IDataXMLCoder();
		coder.setUseOIDs(false);
		IData data = null;
		try {
			data = coder.decode(inStream);
		}
		catch(IOException ex) {
			throw new MigrationException(ex);
		}
		this.mappingBeans = MigratorMappingBean.getMigratorMappingBeans(data);
	}
	
	public MigratorMappingBean getMigratorMappingBean(String srcVersion, String destVersion, boolean overInstall) throws MigrationException {
		MigratorMappingBean bean = new MigratorMappingBean(srcVersion, destVersion, overInstall, new ArrayList<MigratorBean>());
		// The probe's empty migrator list does not matter, because equals ignores migrators;
		// indexOf returns the first stored bean for the route, so a route listed twice always
		// resolves to its first entry.
		int idx = this.mappingBeans.indexOf(bean);
		if(idx != -1) {
			return this.mappingBeans.get(idx);
		}
	
		// Throws rather than returning null; the message arguments are the two versions and the
		// flag, for example 7.1.2, 8.0 and false.
		throw new MigrationException(MigrationUtil.formatMessage("migratorProviderNoMigratorFoundMsg", new Object[]{srcVersion, destVersion, Boolean.valueOf(overInstall)}));
	}
	
	public static void main(String[] args) throws Exception {
		
		MigratorProvider provider = MigratorProvider.instance();
		System.out.println("**** LIST of MigratorMappingBean");
		List<MigratorMappingBean> mappingBeans = provider.mappingBeans;
		for(MigratorMappingBean mappingBean : mappingBeans) {
			mappingBean.printString();
		}
		String srcVersion = "7.1.2";
		String destVersion = "8.0";
		boolean overInstall = false;
		System.out.println("**** Result of MigratorMappingBean search ");
		MigratorMappingBean mappingBean = provider.getMigratorMappingBean(srcVersion, destVersion, overInstall);
		mappingBean.printString();
	}
	
	public boolean isValidSrcVersion(String srcVersion) {
		for(MigratorMappingBean bean : this.mappingBeans) {
			// Matches ignoring letter case, and a null version is never valid.
			if((srcVersion != null) && (srcVersion.equalsIgnoreCase(bean.getSrcVersion()))) return true;
		}
		return false;
	}
	
	public List<String> getSrcVersions() {
		List<String> srcVersions = new ArrayList<String>();
		for(MigratorMappingBean bean : this.mappingBeans) {
			// Exact string comparison keeps the first occurrence, so each source version appears
			// once, in file order; versions that differ only in letter case both appear.
			if(!srcVersions.contains(bean.getSrcVersion()))
				srcVersions.add(bean.getSrcVersion());
		}
		return srcVersions;
	}
	
	public static void mainOld(String[] args) throws Exception {
		File f = new File("c:\\temp\\testMigratorMappingBeanNew.dat");
		MigratorProvider provider = new MigratorProvider(f);
		System.out.println("**** LIST of MigratorMappingBean");
		List<MigratorMappingBean> mappingBeans = provider.mappingBeans;
		for(MigratorMappingBean mappingBean : mappingBeans) {
			mappingBean.printString();
		}
		String srcVersion = "7.1.2";
		String destVersion = "8.0";
		boolean overInstall = false;
		System.out.println("**** Result of MigratorMappingBean search ");
		MigratorMappingBean mappingBean = provider.getMigratorMappingBean(srcVersion, destVersion, overInstall);
		mappingBean.printString();
		
	}
	
	
}
