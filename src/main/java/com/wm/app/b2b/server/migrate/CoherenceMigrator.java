/*
 * Moves the shared-cache operational override file (tangosol-coherence-override.xml) from a source
 * server installation to the destination and upgrades its settings. migrate resolves both server
 * directories, points the com.talrero.sc.config.configRoot system property at the destination's
 * config directory and fetches the configurator; migrateOverrideFile then copies the source file
 * over if the destination lacks one. It either backs up and upgrades the existing file or creates
 * a new one. The upgrade fills in multicast, member-identity and logging defaults on the
 * OperationalConfig from ClusterConfig, validates it and writes it back. Directories, the
 * configurator and the parsed source server.cnf live in static fields shared by the helpers, so
 * migrate must run before any of them. An exception thrown inside the try block is recorded as a
 * failed migration event instead of being rethrown.
 */
package com.wm.app.b2b.server.migrate;

import com.talrero.sc.caching.api.WmSharedCacheComponent;
import com.talrero.sc.caching.api.config.IMemberIdentityConfig;
import com.talrero.sc.caching.api.config.IMulticastConfig;
import com.talrero.sc.caching.api.config.ISocketAddressConfig;
import com.talrero.sc.caching.api.config.IWmOperationalOverrideConfigurator;
import com.talrero.sc.caching.config.MemberIdentityConfig;
import com.talrero.sc.caching.config.OperationalConfig;
import com.wm.app.b2b.server.cluster.ClusterConfig;
import com.wm.app.b2b.server.migrate.util.DOMUtil;
import com.wm.data.IData;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetAddress;
import java.net.UnknownHostException;
import java.util.Properties;

import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class CoherenceMigrator extends MigrationBase {
	
	/**
	 * The same name serves both as the file to look for on disk and as the subject of every
	 * migration event this class records.
	 */
	private final static String OVERRIDE_FILE = "tangosol-coherence-override.xml";
	
	private final static String CLUSTERCFG_TAG =  "cluster-config";
	
	private final static String LOGCFG_TAG = "logging-config";
	private final static String MEMCFG_TAG = "member-identity";
	
	/**
	 * Static state set by migrate and read by the private helpers; _props is loaded lazily by
	 * getSrcServerProperties and is not cleared by a later migrate call.
	 */
	private static String _srcDir;
	private static String _destDir;
	private static Properties _props;
	private static IWmOperationalOverrideConfigurator _configurator;
	
	public CoherenceMigrator() {
	}
	
	public void migrate(IData input) throws Exception {
		_srcDir = getSourceDirectory();
		// On an over-install this equals _srcDir, so the source and destination override files are
		// the same file.
		_destDir = getDestinationDirectory(_srcDir);
		// the cluster settings read and written below are the destination server's
		System.setProperty("com.talrero.sc.config.configRoot", _destDir + File.separator + "config");
		
		// Used by the multicast helpers and by the final write in updateConfiguration.
		_configurator = WmSharedCacheComponent.getWmOperationalOverrideConfigurator();
		
		try {
			
			// For a server dir of /opt/IS this resolves to
			// /opt/IS/config/Caching/tangosol-coherence-override.xml.
			File sourceFile = getOverrideFile(_srcDir);
			File destinationFile = getOverrideFile(_destDir);
			
			migrateOverrideFile(sourceFile,destinationFile);
			
		} catch (Exception e) {
			// Errors are recorded and migration continues rather than propagating to the caller.
			recordError(e);
			
		}
	}
	
	private File getOverrideFile(String serverDir) throws IOException {
		File file = new File( serverDir
				+ File.separator + "config"
				+ File.separator + "Caching"
				+ File.separator + CoherenceMigrator.OVERRIDE_FILE);
		return file;
	}
	
	private void migrateOverrideFile(File sourceFile, File destinationFile) throws Exception {
		
		// The copy runs first so that a source file carried over is then treated as existing and
		// upgraded; a fresh file is created only when neither side has one.
		copySourceFileIfNeeded(sourceFile, destinationFile);
		
		// the file exists, so back it up and upgrade it
		if (destinationFile.exists()) {
			MigrationUtil.backup(destinationFile);
			// Takes no file argument: it edits whatever ClusterConfig.getClusterConfiguration
			// returns, which is why migrate sets the configRoot property before this point.
			updateConfiguration();
			
		} else {
			createConfigFile(destinationFile);
		}
	}
	
	private void copySourceFileIfNeeded(File sourceFile, File destinationFile) throws IOException {
		// An existing destination file is never overwritten by the source; nothing is copied when
		// the source is absent.
		if (destinationFile.exists() == false && sourceFile.exists()) {

			MigrationUtil.backup(sourceFile, destinationFile);
		}
	}
	
	/**
	 * The three helpers only add missing pieces to opCfg; validation runs after all of them and
	 * before the write, so an invalid result throws and no success event is added.
	 */
	private void updateConfiguration() throws Exception {
			OperationalConfig opCfg = ClusterConfig.getClusterConfiguration();
			
			createOrUpdateMulticastConfig(opCfg);
			createMemberIdentityConfig(opCfg);
			createLoggingConfig(opCfg);
			
			opCfg.validateConfig();
			_configurator.writeOperationalConfig(opCfg,null);
			
			String taskDesc = MigrationUtil.formatMessage("coherenceMigratorUpgrade");
			MigrationEvent event = new MigrationEvent("CoherenceMigrator",
					CoherenceMigrator.OVERRIDE_FILE, taskDesc, true);
			MigrationApp.addMigrationEvent(event);
	}
	
	private void createConfigFile(File overrideFile) throws IOException {
		/* Create the 'config/Caching' directory if it doesn't exist */
		File cacheCfgDir = new File(overrideFile.getParent());
		// mkdir creates only the last directory level, so if the parent config directory is also
		// missing this throws.
		if (cacheCfgDir.exists() == false && cacheCfgDir.mkdir() == false) {
			throw new IOException(MigrationUtil
					.formatMessage("coherenceMigratorNoDir"));
		}
		ClusterConfig.createOverrideFile(overrideFile);

		String taskDesc = MigrationUtil.formatMessage("coherenceMigratorCreate");
		MigrationEvent event = new MigrationEvent("CoherenceMigrator",
				CoherenceMigrator.OVERRIDE_FILE, taskDesc, true);
		MigrationApp.addMigrationEvent(event);
	}
		
	/**
	 * When no multicast section exists, one is built with time-to-live 1 and join timeout 6000;
	 * otherwise the existing section is patched in place.
	 */
	private void createOrUpdateMulticastConfig(OperationalConfig opCfg) {
		 
		IMulticastConfig multiCfg = opCfg.getMulticastConfig();
		if (multiCfg == null) {
			ISocketAddressConfig addr = _configurator.createDefaultSocketAddressConfig(opCfg, "1", null, true);
			multiCfg =  _configurator.createMulticastConfig(opCfg, addr, 1, 6000);
		}
		else {
		  updateMulticastConfig(opCfg, multiCfg);
		}
		
		// Set in both branches; in the update branch this stores back the same object that was
		// edited.
		opCfg.setMulticastConfig(multiCfg);
	}		
	
	private void updateMulticastConfig(OperationalConfig opCfg, IMulticastConfig multiCfg) {
		
		ISocketAddressConfig addr = multiCfg.getMulticastSocketAddress();
		
		if (addr == null) {
			addr =  _configurator.createDefaultSocketAddressConfig(opCfg, "1", null, true);
			multiCfg.setMulticastSocketAddress(addr);
		}
		
		// -1 marks an unset value, so only unset fields get the defaults and explicit values are
		// kept.
		if (multiCfg.getTimeToLive() == -1 ) {
			multiCfg.setTimeToLive(1);
		}
		
		
		if (multiCfg.getJoinTimeout() == -1) {
			multiCfg.setJoinTimeout(6000);
		}
	}
	
	/**
	 * Does nothing when a member identity is already configured; otherwise creates one named from
	 * ClusterConfig.getSafeClusterName and adds a member-name such as myhost:5555 under the
	 * member-identity element of cluster-config.
	 */
	private void createMemberIdentityConfig(OperationalConfig opCfg) throws Exception {
		IMemberIdentityConfig idCfg =  opCfg.getMemberIdentityConfig();
		
		if (idCfg == null) {
			// Throws if the document has no cluster-config element, which fails the whole upgrade.
			Element clusterCfgElmt = getClusterCfgElement(opCfg);
			idCfg = new MemberIdentityConfig(clusterCfgElmt.getOwnerDocument(), ClusterConfig.getSafeClusterName());
			opCfg.setMemberIdentityConfig(idCfg);
		
			Element idCfgElmt = DOMUtil.getFirstElementByTagName(clusterCfgElmt, MEMCFG_TAG);
			 
			DOMUtil.appendNewChild(idCfgElmt, "member-name", (String[][])null, getMemberName());
			
		}
	}
	
	/**
	 * Adds a logging-config under the document root only when none is found, sending output to
	 * log4j at severity level 3; each value carries a system-property attribute naming the
	 * property that can override it at runtime.
	 */
	private void createLoggingConfig(OperationalConfig opCfg) throws Exception {
		Element coherence = getCoherenceElement(opCfg);
		Element logCfg = DOMUtil.getFirstElementByTagName(coherence, LOGCFG_TAG);
		if (logCfg == null) {
			logCfg = coherence.getOwnerDocument().createElement(LOGCFG_TAG);
			DOMUtil.appendNewChild(logCfg, "destination", new String[][] { {"system-property", "tangosol.coherence.log" } }, "log4j");
			DOMUtil.appendNewChild(logCfg, "severity-level", new String[][] {{ "system-property", "tangosol.coherence.log.level"}}, "3");
			opCfg.getDocument().getDocumentElement().appendChild(logCfg);
		}
	}
	
	private String getSourceDirectory() {
		InstallationData installationData = MigrationApp.getUserFeedbackProvider().getInstallationData();
		return installationData.getSrcDir();
	}
	
	private String getDestinationDirectory(String srcDir) {
		InstallationData installationData = MigrationApp.getUserFeedbackProvider().getInstallationData();
		String destDir =  null;
		if (installationData.isOverInstall()) {
			destDir =srcDir;
		}
		else {
			destDir = installationData.getDestDir();
		}
		
		return destDir;
	}
	
	/**
	 * Parses the source server.cnf once and caches it; returns null when that file does not exist,
	 * leaving _props null so a later call tries again.
	 */
	private Properties getSrcServerProperties() throws IOException {
		
		if (_props == null) {
			File serverCnfFile = new File(_srcDir + File.separator + "config" + File.separator + "server.cnf");
			if (serverCnfFile.exists()) {
				try (FileInputStream fis   = new FileInputStream(serverCnfFile)) {
					_props = new Properties();
					_props.load(fis);
				}
			}	
		}
		
		return _props;
	}
	
	private Element getCoherenceElement(OperationalConfig opCfg) throws Exception {
		Document doc = opCfg.getDocument();
		Element coherence = doc.getDocumentElement();
		if (coherence == null) {
			throw new Exception(MigrationUtil.formatMessage("coherenceMigratorNoRoot"));		
		}
		
		return coherence;
	}
	
	
	private Element getClusterCfgElement(OperationalConfig opCfg) throws Exception {
		 Document doc =    opCfg.getDocument();
		 Element clusterCfg  = DOMUtil.getFirstElementByTagName(doc.getDocumentElement(), CLUSTERCFG_TAG);
		 
		if (clusterCfg == null) {
			throw new Exception(MigrationUtil.formatMessage("coherenceMigratorNoElement",CLUSTERCFG_TAG));		 
		}
		return clusterCfg;
	}
	
	private String getMemberName() throws UnknownHostException, IOException {
		// The member name is the canonical local host name, a colon and the source server's port.
		StringBuffer sb = new StringBuffer(InetAddress.getLocalHost().getCanonicalHostName());
		sb.append(':');
		
		Properties props = getSrcServerProperties();
		
		if (props == null) {
			// Port 5555 is used both when server.cnf is missing and when it has no
			// watt.server.port entry.
			sb.append("5555");
		}
		else {
			sb.append(getSrcServerProperties().getProperty("watt.server.port", "5555"));
		}
		return sb.toString();
	}
	
	/**
	 * Logs the error and records a failed event carrying the exception; the continueOnError answer
	 * is not used here.
	 */
	private static void recordError(Exception e) {
		MigrationUtil.recordError("coherenceMigratorError", null, e);
		MigrationUtil.continueOnError(MigrationUtil.formatMessage("coherenceMigratorError"));

		String taskDesc = MigrationUtil.formatMessage("coherenceMigratorTask");
		MigrationEvent event = new MigrationEvent("CoherenceMigrator",
				CoherenceMigrator.OVERRIDE_FILE, taskDesc, false,
				e.getLocalizedMessage(), e);
		MigrationApp.addMigrationEvent(event);
	}
}
