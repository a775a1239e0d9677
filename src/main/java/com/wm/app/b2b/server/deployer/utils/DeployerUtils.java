package com.wm.app.b2b.server.deployer.utils;

import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.config.DeployerConfigConstants;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.lang.ns.NSName;
import com.wm.passman.PasswordManagerException;
import com.wm.util.security.WmSecureString;

import java.io.File;
import java.text.MessageFormat;
import java.util.List;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.UUID;

/**
 * Names, files and messages of the deployer.
 *
 * Component names: a namespace node is named by its full name ("a.b:svc"), a file by its path
 * relative to the packages directory with '/' ("Orders/code/source/a/b.java"), a server asset by
 * its kind and name ("User_Administrator"); a composite by the package or bundle name.
 */
public class DeployerUtils {

	public static final String MESSAGES = "com.wm.app.b2b.server.deployer.utils.DeployerMessages";

	public static String formatMessage(String key, Object[] args) {
		String pattern;
		try {
			// A missing bundle or key uses the key itself as the pattern, so the message still
			// names what failed.
			pattern = ResourceBundle.getBundle(MESSAGES).getString(key);
		} catch (MissingResourceException e) {
			pattern = key;
		}
		// Null args formats with none; placeholders then stay as written, such as "{0}".
		// MessageFormat drops single quotes unless they are doubled.
		return MessageFormat.format(pattern, (args == null) ? new Object[0] : args);
	}

	public static String formCompositeName(String name) {
		return name;
	}

	public static String formComponentName(String name) {
		return name;
	}

	public static String formComponentName(NSName nsName) {
		return (nsName == null) ? null : nsName.getFullName();
	}

	public static String formComponentName(File parentDir, File file) {
		return getRelativeFileName(parentDir, file).replace(File.separatorChar, '/');
	}

	public static String formRuntimeComponentName(String prefix, String name) {
		// ("User", "Administrator") gives "User_Administrator".
		return prefix + "_" + name;
	}

	/** The namespace name of a node ("a.b:svc"). */
	public static String formNamespaceName(NSName nsName) {
		return (nsName == null) ? null : nsName.getFullName();
	}

	/** The rule project files travel in the package: package/file. */
	public static String formBlazeDeploymentDescriptor(String packageName, String descriptor) {
		return packageName + "/" + descriptor;
	}

	public static String formBlazeCompiledProject(String packageName, String project) {
		return packageName + "/" + project;
	}

	/** The path of file below dir (file itself when it is not below it). */
	public static String getRelativeFileName(File dir, File file) {
		String dirPath = dir.getAbsolutePath();
		String filePath = file.getAbsolutePath();
		// The separator is appended so that dir /pkgs/A does not count /pkgs/AB/x as below it. For
		// example, /pkgs with /pkgs/A/b.java gives "A/b.java".
		if (filePath.startsWith(dirPath + File.separator)) {
			return filePath.substring(dirPath.length() + 1);
		}
		// A file not below dir keeps its path as given, which may be relative.
		return file.getPath();
	}

	public static String createBundleZipFileName(String bundleName) {
		return bundleName + ".zip";
	}

	public static String createBundleDescriptorFileName(String bundleName) {
		return bundleName + ".acdl";
	}

	/** A new, empty work directory below the system temporary directory. */
	public static File getWorkDir() {
		return getWorkDir(new File(System.getProperty("java.io.tmpdir"), "deployer"));
	}

	/** A new work directory below base. */
	public static File getWorkDir(File base) {
		// A random UUID gives each call its own directory name; nothing is created here.
		return new File(new File(base, "work"), UUID.randomUUID().toString());
	}

	/** Whether the implementation type is a namespace asset (its files are its node's). */
	public static boolean isNamespaceAsset(String implementationType) {
		return DeployerConfigConstants.NS_ASSETS.contains(implementationType);
	}

	/**
	 * The value of a deploy-time setting: the composite's value, unless it is missing or "none",
	 * then the component's.
	 */
	public static String resolveCompositeComponentProperty(String compositeProperty, String componentProperty,
			CompositeConfig compositeConfig, ComponentConfig component) {
		PropertyConfig prop = compositeConfig.getProperty(compositeProperty);
		String value = (prop == null) ? null : prop.getValue();
		// "none" on the composite counts as unset there, so the component's value applies. The
		// result is null when neither has the setting.
		if (value == null || PropertyConfig.VALUE_NONE.equals(value)) {
			PropertyConfig compProp = component.getProperty(componentProperty);
			value = (compProp == null) ? null : compProp.getValue();
		}
		return value;
	}

	/** The outbound password kept under the handle, or null. */
	public static String retrievePasswordFromHandle(String handle) throws PasswordManagerException {
		WmSecureString secure = OutboundPasswordManager.retrievePassword(handle);
		// The password leaves its secure wrapper here as a plain String.
		return (secure == null) ? null : secure.toString();
	}

	/**
	 * Copies the files of a namespace component from the package into the work directory: the
	 * node's own directory (ns/a/b/svc for "a.b:svc") and the folder description (node.idf) of each
	 * folder above it, each folder once (addedFolders lists those already copied).
	 */
	public static void addFiles(ComponentConfig component, FileHandler fileHandler, String packageName,
			List<String> addedFolders) throws DeployerException {
		String nsName = component.getImplementation().getNamespace();
		// Without a namespace, no node path can be built.
		if (nsName == null) {
			throw new DeployerException("component " + component.getName() + " names no node");
		}
		NSName name = NSName.create(nsName);
		String folderPath = "ns";
		// For "a.b:svc" the interface is "a.b", so the folders are ns/a and then ns/a/b.
		String ifc = (name.getInterfaceNSName() == null) ? null : name.getInterfaceNSName().getFullName();
		if (ifc != null && ifc.length() > 0) {
			for (String part : ifc.split("\\.")) {
				folderPath = folderPath + "/" + part;
				// addedFolders is updated here, so a folder shared by several nodes is copied once
				// only when the caller passes the same list for all of them.
				if (!addedFolders.contains(folderPath)) {
					// A folder without a node.idf is still marked done, so it is not checked
					// again.
					if (fileHandler.constructFileObjectFromRootDir(folderPath, "node.idf").exists()) {
						fileHandler.copyFile(folderPath, "node.idf");
					}
					addedFolders.add(folderPath);
				}
			}
		}
		// For "a.b:svc" this is ns/a/b/svc.
		String nodePath = folderPath + "/" + name.getNodeName();
		// A node with no directory in the package fails rather than deploying without files.
		if (!fileHandler.constructFileObjectFromRootDir(nodePath).exists()) {
			throw new DeployerException("no files for " + nsName + " in package " + packageName);
		}
		fileHandler.copyFolder(nodePath, true);
	}
}
