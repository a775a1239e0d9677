package com.wm.app.b2b.server.migrate;

/**
 * Class to store data about an installation, data includes source directory
 * path, destination directory path, version of the source installation, version
 * of the destination installation, and whether this install is an over-install
 * on the directory path pointed by destDir.
 */
public class InstallationData {

	private String srcDir;

	private String destDir;

	private String srcVersion;

	private String destVersion;

	/**
	 * True when the destination is installed over the existing directory given by destDir.
	 */
	private boolean isOverInstall;

	public InstallationData(String srcDir, String destDir, String srcVersion,
			String destVersion, boolean isOverInstall) {
		this.srcDir = srcDir;
		this.destDir = destDir;
		this.srcVersion = srcVersion;
		this.destVersion = destVersion;
		this.isOverInstall = isOverInstall;
	}

	public boolean isOverInstall() {
		return isOverInstall;
	}

	public void setOverInstall(boolean isOverInstall) {
		this.isOverInstall = isOverInstall;
	}

	public String getSrcDir() {
		return srcDir;
	}

	public void setSrcDir(String srcDir) {
		this.srcDir = srcDir;
	}

	public String getDestDir() {
		return destDir;
	}

	public void setDestDir(String destDir) {
		this.destDir = destDir;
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

}
