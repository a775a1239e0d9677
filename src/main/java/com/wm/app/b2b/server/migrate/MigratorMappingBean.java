/*
 * Describes one migration route (a source version, a destination version and an over-install flag)
 * together with the migrator beans that run on that route. Instances are built directly or decoded
 * from IData. getIData and setIData convert in both directions using the keys srcVersion,
 * destVersion, isOverInstall and migrators, so a bean that is written out can be read back.
 * Equality and hashing use only the three route fields, which lets a caller find a stored bean by
 * building a probe with an empty migrator list.
 */
package com.wm.app.b2b.server.migrate;

import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.data.IDataCursor;
import com.wm.util.coder.IDataCodable;
import com.wm.util.coder.IDataXMLCoder;

import java.io.File;
import java.io.IOException;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

/**
 * A bean that holds all specific migrator beans when migrating from srcVersion to destVersion
 * for isOverInstall choice 
 */
public class MigratorMappingBean implements IDataCodable, Serializable {
	/**
	 * This is the UID. We want it to be constant. Static is essential.
	 */
	private static final long serialVersionUID = 1L;
	
    private String srcVersion;
    private String destVersion;
    private boolean isOverInstall;
    /**
     * Starts empty so that beans decoded from IData, which never pass through the public
     * constructor, can add migrators straight away.
     */
    private List<MigratorBean> migratorBeans = new ArrayList<MigratorBean>();
	
    public MigratorMappingBean(String srcVersion, String destVersion, boolean isOverInstall, List<MigratorBean> migratorBeans) {
		super();
		this.srcVersion = srcVersion;
		this.destVersion = destVersion;
		this.isOverInstall = isOverInstall;
		// The caller's list is stored as is, not copied, so later changes to that list show in
		// this bean.
		this.migratorBeans = migratorBeans;
	}
	

	/**
	 * Used by load and getMigratorMappingBeans; fields whose keys are absent from the data stay
	 * null or false.
	 */
	private MigratorMappingBean(IData data) {
		setIData(data);
	}
	
	
	public String getSrcVersion() {
		return srcVersion;
	}


	public void setSrcVersion(String srcVersion) {
		this.srcVersion = srcVersion;
	}


	public String getDestVersion() {
		return destVersion;
	}


	public void setDestVersion(String destVersion) {
		this.destVersion = destVersion;
	}


	public boolean isOverInstall() {
		return isOverInstall;
	}


	public void setOverInstall(boolean isOverInstall) {
		this.isOverInstall = isOverInstall;
	}


	public List<MigratorBean> getMigratorBeans() {
		return migratorBeans;
	}


	public void setMigratorBeans(List<MigratorBean> migratorBeans) {
		this.migratorBeans = migratorBeans;
	}

	
	/**
	 * Adds to the current list rather than replacing it; each entry's key becomes the bean name
	 * and its value becomes that bean's own IData.
	 */
	public void setMigratorBeans(IData migratorBeans) {
		IDataCursor cursor = migratorBeans.getCursor();
		while(cursor.next()) {
			String name = cursor.getKey();
			MigratorBean bean = new MigratorBean(name, (IData) cursor.getValue());
			addMigratorBean(bean);
		}
	}
	
	public void addMigratorBean(MigratorBean bean) {
		// Duplicates, as judged by MigratorBean's equals, are dropped, so the list keeps the first
		// bean of each kind.
		if(!(this.migratorBeans.contains(bean))) {
			this.migratorBeans.add(bean);
		}		
	}

	public boolean removeMigratorBean(MigratorBean bean) {
		return this.migratorBeans.remove(bean);
	}
	
	@Override
	public int hashCode() {
		return (srcVersion + destVersion + isOverInstall).hashCode();
	}
	
	@Override
	public boolean equals(Object obj) {
		if(obj instanceof MigratorMappingBean) {
			MigratorMappingBean bean = (MigratorMappingBean) obj;
			// The migrator lists are ignored, so two beans for the same route are equal whatever
			// migrators they hold.
			return (this.srcVersion.equals(bean.srcVersion) &&
					this.destVersion.equals(bean.destVersion) &&
					this.isOverInstall == bean.isOverInstall);
		}
		return false;
	}
	
	public void printString() {
		System.out.println("*********************************************");
		System.out.println("MigratorMappingBean ");
		System.out.println("Src Version: " + srcVersion);
		System.out.println("Dest Version: " + destVersion);
		System.out.println("Is Overinstall: " + isOverInstall);
		for(MigratorBean bean : this.migratorBeans) {
			bean.printString();
		}
		System.out.println("*********************************************");
	}
		
	
	public void setIData(IData data) {
		IDataCursor cursor = data.getCursor();
		while(cursor.next()) {
			String key = cursor.getKey();
			// Keys other than these four are skipped, and a missing key leaves its field
			// unchanged.
			if(key.equals("srcVersion")) {
				String value = cursor.getValue().toString();
				this.setSrcVersion(value);
			}
			else if(key.equals("destVersion")) {
				String value = cursor.getValue().toString();
				this.setDestVersion(value);				
			}
			else if(key.equals("isOverInstall")) {
				String value = cursor.getValue().toString();
				// Boolean.parseBoolean gives true only for "true" in any letter case; any other
				// text gives false.
				this.setOverInstall(Boolean.parseBoolean(value));
			}
			else if(key.equals("migrators")) {
				IData migratorBeans = (IData) cursor.getValue();
				// This merges into the existing list, so calling setIData twice keeps the
				// migrators from both calls.
				this.setMigratorBeans(migratorBeans);
			}
		}
		cursor.destroy();
	}
	
	public IData getIData() {
		IData data = IDataFactory.create();
		IDataCursor cursor = data.getCursor();
		cursor.insertAfter("srcVersion", this.srcVersion);
		cursor.insertAfter("destVersion", this.destVersion);
		// Stored as text so it reads back through the toString and parseBoolean path in setIData.
		cursor.insertAfter("isOverInstall", new Boolean(this.isOverInstall).toString());

		IData migratorHolderData = IDataFactory.create();
		IDataCursor holderCursor = migratorHolderData.getCursor();
		for(MigratorBean bean : this.migratorBeans) {
			// Each migrator is keyed by its name, and insertAfter keeps the list order.
			holderCursor.insertAfter(bean.getName(), bean.getIData());
		}
		holderCursor.destroy();
		cursor.insertAfter("migrators", migratorHolderData);
		
		
		cursor.destroy();
		return data;
	}
	
	
	/**
	 * Each top-level value must be an IData holding one mapping; the keys are not read, and the
	 * result keeps the input order.
	 */
	public static List<MigratorMappingBean> getMigratorMappingBeans(IData data){
		List<MigratorMappingBean> mappingBeans = new ArrayList<MigratorMappingBean>();
		IDataCursor cursor = data.getCursor();
		while(cursor.next()) {
			IData mappingBeanData = (IData) cursor.getValue();
			mappingBeans.add(new MigratorMappingBean(mappingBeanData));
		}
		cursor.destroy();
		return mappingBeans;
	}
	
	private void save(File f) throws IOException {
		IData data = this.getIData();
		IDataXMLCoder coder = new IDataXMLCoder();
		coder.setUseOIDs(false);
		coder.writeToFile(f, data);
	}
	
	private static MigratorMappingBean load(File f) throws IOException {
		IDataXMLCoder coder = new IDataXMLCoder();
		coder.setUseOIDs(false);
		IData data = coder.readFromFile(f);
		MigratorMappingBean bean = new MigratorMappingBean(data);
		return bean;
	}
	
	/**
	 * For testing purposes only 
	 * @param args
	 * @throws Exception
	 */
	public static void main(String[] args) throws Exception {
		MigratorBean bean1 = new MigratorBean("name1", "migratorClass1", "cmdClass1", "uiClass1");
		MigratorBean bean2 = new MigratorBean("aname2", "migratorClass2", "cmdClass2", "uiClass2");
		MigratorBean bean3 = new MigratorBean("zname3", "migratorClass3", "cmdClass3", "uiClass3");
		String srcVersion = "7.1.1";
		String destVersion = "8.0";
		boolean isOverInstall = false;
		List<MigratorBean> migratorBeans = new ArrayList<MigratorBean>();
		migratorBeans.add(bean1);
		migratorBeans.add(bean2);
		migratorBeans.add(bean3);
		MigratorMappingBean bean = new MigratorMappingBean(srcVersion, destVersion, isOverInstall, migratorBeans);
		// Saves, reloads and saves again, so the two files can be compared to check that getIData
		// and setIData round-trip.
		File f = new File("c:\\temp\\testMigratorMappingBean.dat");
		bean.save(f);
		MigratorMappingBean newBean = MigratorMappingBean.load(f);
		f = new File("c:\\temp\\testMigratorMappingBeanNew.dat");
		newBean.save(f);
	}	
		

}
