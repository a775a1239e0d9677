package com.wm.app.b2b.server;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.util.coder.IDataCodable;

import java.util.Date;

/**
 * Class which holds the information about an entry in the fix manifest. 
 */

public class ReleaseEntryInfo implements IDataCodable
{
	//name of fix.
	public static final String NAME_KEY = "name";
	
	//version of fix (as displayed in Product Version)
	public static final String RELEASE_VERSION_KEY = "version";
	
	//source package of fix
	public static final String SOURCE_PKG_NAME_KEY = "source_pkg_name";

	//source package version of fix
	public static final String SOURCE_PKG_VER_KEY = "source_pkg_version";

	//timestamp of when fix was installed
	public static final String TIMESTAMP_KEY = "time";
	
	//upgrade description
	public static final String DESCRIPTION_KEY = "description";
	
	//server version of fix
	public static final String B2B_SERVER_VERSION = "source_server_version";

	//BUILD for this fix
	public static final String BUILD_KEY = "build";	
		
	//patchnums for this fix
	public static final String PATCH_NUMS_KEY = "patch_nums";
	
	//version of the JVM the uninstaller should be run with
	public static final String JVM_VERSION_KEY = "jvm_version";


	//target pkg version of fix (as displayed in Product Version);
	//not read or written by this class
	public static final String TARGET_PKG_VERSION = "target_pkg_version";

	//target server version of fix (as displayed in Product Version);
	//not read or written by this class
	public static final String TARGET_SERVER_VERSION = "target_server_version";

	/**
	 * Any field may be null. Neither constructor checks its arguments, and setIData leaves unset
	 * keys alone.
	 */
	String releaseName;
	String releaseVersion;
	String buildNum;
	String patchNums;	
	String sourcePkgName;
	String sourcePkgVersion;
	String timeStamp;
	String JVMVersion;
	String description;
	String serverVersion;
	

	
	/** PATCHUTIL: Constructor for ReleaseEntryInfo */
	public ReleaseEntryInfo( String releaseName, String releaseVersion,
				 		String buildNum, String patchNums, String sourcePkgName, String sourcePkgVersion,
				 		String timeStamp, String JVMVersion, String description, String serverVersion )
	{
		this.releaseName = releaseName;
		this.releaseVersion = releaseVersion;
		this.buildNum = buildNum;
		this.patchNums = patchNums;
		this.sourcePkgName = sourcePkgName;
		this.sourcePkgVersion = sourcePkgVersion;
		this.timeStamp = timeStamp;
		this.JVMVersion = JVMVersion;
		this.description = description;
		this.serverVersion = serverVersion;
	}

	/** PATCHUTIL: Constructor for ReleaseEntryInfo 
	*   receives and IData which contains this info */
	public ReleaseEntryInfo(IData entry)
	{
		setIData(entry);
	}

	/** PATCHUTIL: Return the release name */
	public String getReleaseName(){ return releaseName; }

	/** PATCHUTIL: Return the release version */
	public String getReleaseVersion(){ return releaseVersion; }

	/** PATCHUTIL: Return the build number of the server that was patched */
	public String getBuildNumber(){ return buildNum; }

	/** PATCHUTIL: Return the patches that are included in this release */
	public String getPatchNumbers(){ return patchNums; }

	/** PATCHUTIL: Return the name of the source package for this patch */
	public String getSourcePkgName(){ return sourcePkgName; }

	/** PATCHUTIL: Return the version of the source package for this patch */
	public String getSourcePkgVersion(){ return sourcePkgVersion; }

	/** PATCHUTIL: Return the time and date the patch was installed */
	public String getTimeStamp(){ return timeStamp; }

	/** PATCHUTIL: Return the JVM version */
	public String getJVMVersion(){ return this.JVMVersion; }

	/** LICENSE MANAGER: Return the description (optional) that specifies what the upgrade was about */
	public String getDescription(){ return this.description; }

	/** PATCHUTIL: Return the server version that generated this info */
	public String getServerVersion(){ return this.serverVersion; }


	/** PATCHUTIL: Set the release name */
	public void setReleaseName(String releaseName){ this.releaseName = releaseName; }

	/** PATCHUTIL: Set the release version */
	public void setReleaseVersion(String releaseVersion){ this.releaseVersion = releaseVersion; }

	/** PATCHUTIL: Set the build number of the server that was patched */
	public void setBuildNumber(String buildNum){ this.buildNum = buildNum; }

	/** PATCHUTIL: Set the patches that are included in this release */
	public void setPatchNums(String patchNums){ this.patchNums = patchNums; }

	/** PATCHUTIL: Set the name of the source package for this patch */
	public void setSourcePkgName(String sourcePkgName){ this.sourcePkgName = sourcePkgName; }

	/** PATCHUTIL: Set the version of the source package for this patch */
	public void setSourcePkgVersion(String sourcePkgVersion){ this.sourcePkgVersion = sourcePkgVersion; }

	/** LICENSE MANAGER: Set the description (optional) that specifies what the upgrade was about */
	public void setDescription(String description){ this.description = description; }

	/** PATCHUTIL: Set the time and date the patch was installed */
	public void setTimeStamp(){ this.timeStamp = new Date().toString(); }

	/** PATCHUTIL: Set the server version that generated this info */
	public void setServerVersion(String serverVersion){ this.serverVersion = serverVersion; }

	/** PATCHUTIL: Set the JVM version */
	public void setJVMVersion(String JVMVersion){ this.JVMVersion = JVMVersion; }


	/** LICENSE MANAGER: Sets the Strings from the IData which contains this info. */
	public void setIData(IData entryInfo)
	{
		// create an IDataCursor
		IDataCursor idc = entryInfo.getCursor();

		// Keys not listed below are ignored. A value that is not a String fails the cast with
		// ClassCastException.
		while(idc.next())
		{
			// The chain of ifs all compare one key, so at most one field changes per entry.
			String key = idc.getKey();;

			if(key.equals(NAME_KEY))
				this.releaseName = (String) idc.getValue();
			
			if(key.equals(RELEASE_VERSION_KEY))
				this.releaseVersion = (String) idc.getValue();

			if(key.equals(BUILD_KEY))
				this.buildNum = (String) idc.getValue();

			if(key.equals(PATCH_NUMS_KEY))
				this.patchNums = (String) idc.getValue();

			if(key.equals(SOURCE_PKG_NAME_KEY))
				this.sourcePkgName = (String) idc.getValue();

			if(key.equals(SOURCE_PKG_VER_KEY))
				this.sourcePkgVersion = (String) idc.getValue();

			if(key.equals(TIMESTAMP_KEY))
				this.timeStamp = (String) idc.getValue();

			if(key.equals(JVM_VERSION_KEY))
				this.JVMVersion = (String) idc.getValue();

			if(key.equals(DESCRIPTION_KEY))
				this.description = (String) idc.getValue();

			if(key.equals(B2B_SERVER_VERSION))
				this.serverVersion = (String) idc.getValue();
		}

		//dispose of the cursor.
		idc.destroy();
	}

	/** LICENSE MANAGER: Returns the IData which contains this info. */
	public IData getIData()
	{
		IData entryInfo = IDataFactory.create();

		IDataCursor idc = entryInfo.getCursor();
		
		// Every key is written even when its value is null, so getIData always yields all ten
		// keys.
		idc.insertAfter(NAME_KEY, this.releaseName);
		idc.insertAfter(RELEASE_VERSION_KEY, this.releaseVersion);
		idc.insertAfter(BUILD_KEY, this.buildNum);
		idc.insertAfter(PATCH_NUMS_KEY, 	this.patchNums);
		idc.insertAfter(SOURCE_PKG_NAME_KEY, this.sourcePkgName);
		idc.insertAfter(SOURCE_PKG_VER_KEY, this.sourcePkgVersion);
		idc.insertAfter(TIMESTAMP_KEY, this.timeStamp);
		idc.insertAfter(JVM_VERSION_KEY, this.JVMVersion);
		idc.insertAfter(DESCRIPTION_KEY, this.description);
		idc.insertAfter(B2B_SERVER_VERSION, this.serverVersion);
		

		// The cursor is released, but the entries stay in the returned IData.
		idc.destroy();

		return entryInfo;
	}

}
