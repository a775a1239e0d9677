package com.wm.app.b2b.server.deployer.processors.helpers;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.ACLManager;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.processors.ACLsDeployerImpl;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.util.Values;
import com.wm.util.coder.XMLCoder;
import com.zallador.is.metadata.assets.Asset;
import com.zallador.is.metadata.assets.ns.NSNodeAsset;

import java.io.File;
import java.io.IOException;
import java.util.List;

/**
 * Collects the ACLs assigned to a package's nodes while its assets are described: each ACL becomes
 * a dependency of the node's component, and the node-to-ACL maps (execute, list, read, write) are
 * stored in the package's config folder (aclmap_pkg.cnf, browsemap_pkg.cnf, readmap_pkg.cnf,
 * writemap_pkg.cnf) so that they travel with the package.
 */
public class AclHandler {

	private final List<AcdlReportMessage> messages;
	private final String packageName;
	/**
	 * Maps a node's full name to its ACL name, one map per access kind. A node appears only in the
	 * maps where an ACL is set on it.
	 */
	private final Values aclMap = new Values();
	private final Values browseMap = new Values();
	private final Values readMap = new Values();
	private final Values writeMap = new Values();

	public AclHandler(List<AcdlReportMessage> messages, String packageName) {
		this.messages = messages;
		this.packageName = packageName;
	}

	/** Records the ACLs set on the asset's node (inherited ones travel with the folders). */
	public void generateAcls(Asset asset, ComponentConfig component) {
		// Only namespace nodes that have a name carry ACLs; other assets are skipped.
		if (!(asset instanceof NSNodeAsset) || ((NSNodeAsset) asset).getNSName() == null) {
			return;
		}
		String name = ((NSNodeAsset) asset).getNSName().getFullName();
		add(aclMap, name, ACLManager.getAuthAclGroup(name), component);
		add(browseMap, name, ACLManager.getBrowseAuthAclGroup(name), component);
		add(readMap, name, ACLManager.getReadAuthAclGroup(name), component);
		add(writeMap, name, ACLManager.getWriteAuthAclGroup(name), component);
	}

	private void add(Values map, String name, String acl, ComponentConfig component) {
		// A null or empty ACL means none is set for that access, so the node gets neither an entry
		// nor a dependency.
		if (acl != null && acl.length() > 0) {
			map.put(name, acl);
			ACLsDeployerImpl.addAclReference(component, acl);
		}
	}

	/** Writes the maps that hold entries; a failure is reported, not thrown. */
	public void storeAcls() {
		// Written to packages/<packageName>/config, next to the package's other config files.
		File configDir = new File(new File(PackageManager.getPackageDir(), packageName), "config");
		store(new File(configDir, "aclmap_pkg.cnf"), aclMap);
		store(new File(configDir, "browsemap_pkg.cnf"), browseMap);
		store(new File(configDir, "readmap_pkg.cnf"), readMap);
		store(new File(configDir, "writemap_pkg.cnf"), writeMap);
	}

	private void store(File file, Values map) {
		// An empty map writes no file, and any file already there is left as it is.
		if (map.size() == 0) {
			return;
		}
		try {
			// Creates the config folder if the package has none yet.
			file.getParentFile().mkdirs();
			new XMLCoder(true).writeToFile(file, map);
		} catch (IOException e) {
			// Reported rather than thrown, so the remaining maps are still written.
			messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.ERROR,
					DeployerUtils.formatMessage("deployerExportErr", new Object[] { packageName, e }),
					packageName, "isacl", e));
		}
	}
}
