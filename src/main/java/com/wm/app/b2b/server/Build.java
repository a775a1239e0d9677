package com.wm.app.b2b.server;

/**
 * Holds version and build identifiers for the server.
 */
public class Build {
	
	/**
	 * Internal versions rise in this order, so newer releases compare greater.
	 */
	public static final int EUPHRATES_VERSION = 1;
	public static final int THREE_FIVE_ONE_VERSION = 2;
	public static final int YARRA_VERSION = 3;
	public static final int NILE_VERSION = 4;
	public static final int UPDATE401_VERSION = 5;
	public static final int UPDATE402_VERSION = 6;
	public static final int CONGO_VERSION = 7;
	public static final int DANUBE_VERSION = 8;
	public static final int DANUBE_GA_VERSION = 9;
	public static final int ELBE_VERSION = 10;
	public static final int FUSION_VERSION = 11;
	public static final int ION_VERSION = 13;
	public static final int JAEGERMEISTER_VERSION = 14;

	/**
	 * Should equal the newest constant above, here JAEGERMEISTER_VERSION (14).
	 */
	static final int internalVersion = 14; // Change versions here

	/**
	 * Returns the major version of the server being
	 * used.
	 *
	 * @return String The major version of the server being used.
	 */
	public static String getMajorVersion() {
		final String ver = getVersion();
		return ver.substring( 0, ver.indexOf('.'));
	}

  /**
	 * Returns the version of the server being
	 * used.
	 *
	 * @return String The version of the server being used
	 */
	public static String getVersion() {
		return "8.2.1.0";
	}

	/**
	 * Returns the build number of the server being used.
	 *
	 * @return String The build number of the server being used.
	 */
	public static String getBuild() {
		return "315";
	}
	
	/** get server's internal version 
	 */
	public static final int getInternalVersion() {
		return internalVersion;
	}

}
