/*
 * Takes part only in building partial contributions for package composites; extraction yields
 * nothing and deploy does nothing. When the incoming composite's implementation type is
 * "ispackage", it writes a release manifest into the work directory, copies the files of each
 * requested namespace, folder or file asset, adds those components to the outgoing composite,
 * copies the package-level ACL map files, and then passes the same inputs to every registered
 * asset handler. Manifest values are resolved in layers: composite properties override the
 * existing manifest, which overrides built-in defaults.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.Build;
import com.wm.app.b2b.server.PackageReleaseManager;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.handlers.AssetHandler;
import com.wm.app.b2b.server.deployer.handlers.AssetHandlerHolder;
import com.wm.app.b2b.server.deployer.handlers.AssetHandlerManager;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.util.Config;
import com.wm.util.EncUtil;
import com.wm.util.Trace;
import com.wm.util.Values;
import com.wm.util.coder.Coder;
import com.wm.util.coder.XMLCoder;
import com.wm.util.io.Files;
import com.wm.util.xform.DateTimeDT;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

/**
 * Deployer implementation for the design-time assets of a package; it only
 * takes part in creating partial contributions.
 */
public class DesignTimeAssetsDeployerImpl extends AbstractDeployerImpl {

   /** {@inheritDoc} */
   @Override
   public boolean canExtractAssets(FileHandler fileHandler) {
      // Returning false keeps DeployerProcessor.extract from ever calling extract on this
      // deployer, so package assets never enter the configuration ACDL built there.
      return false;
   }

   /** {@inheritDoc} */
   public List<ComponentConfig> extract(FileHandler fileHandler,
                                        List<AcdlReportMessage> messages) throws DeployerException {
      return new ArrayList<ComponentConfig>();
   }

   /** {@inheritDoc} */
   public void deploy(CompositeConfig compositeConfig, FileHandler fileHandler,
                      List<AcdlReportMessage> messages) throws DeployerException {
   }

   /**
    * A missing property and a property with a null value both fall back. For example, with no
    * "Version" property and a manifest version of "2.1", the result is "2.1".
    */
   private static String getValue(PropertyConfig prop, String defaultValue) {
      if (prop != null)
         return (prop.getValue() != null) ? prop.getValue() : defaultValue;
      return defaultValue;
   }

   /**
    * Passes a null patch id, so patch numbers come from the "Previous Patches Included" property,
    * or else from the manifest.
    */
   public static Values createManifestEntries(String packageName, String packageType,
         File manifestFile, File backupManifestFile, 
         Map<String, PropertyConfig> properties) throws DeployerException {
      return createManifestEntries(packageName,
         packageType, manifestFile, backupManifestFile, properties, null);
   }

   /**
    * Uses the first of manifestFile and backupManifestFile that exists. It returns null when
    * neither exists, and wraps a read failure in DeployerException.
    */
   public static Values readManifest(File manifestFile, File backupManifestFile)
         throws DeployerException {
      boolean foundManifest = true;
      if (!manifestFile.exists()) {
         manifestFile = backupManifestFile;
         if (!manifestFile.exists()) {
            foundManifest = false;
         }
      }
      Values manifestValues = null;
      if (foundManifest) {
         // The manifest is decoded from XML into a Values map.
         Coder coder = new XMLCoder(true);
         try {
            manifestValues = coder.readFromFile(manifestFile);
         } catch (IOException ex) {
            throw new DeployerException(ex);
         }
      }
      return manifestValues;
   }

   /**
    * Each field starts from a default, is replaced by the manifest value when a manifest exists,
    * and is replaced again by the matching composite property. For example, defaults "1.0",
    * manifest version "3.2" and a "Version" property of "4.0" give version "4.0"; without the
    * property the result is "3.2".
    */
   public static Values createManifestEntries(String packageName, String packageType,
         File manifestFile, File backupManifestFile, 
         Map<String, PropertyConfig> properties, String patchId) throws DeployerException {
      boolean foundManifest = true;
      // These defaults apply only when neither manifest file exists. The default build and patch
      // numbers and the description are empty.
      String defaultVersion = "1.0";
      String defaultBuildNum = "";
      String defaultPatchNum = "";
      String defaultDescription = "";
      String defaultTargetPkgVersion = "1.0";
      // The JVM version always comes from the running JVM; no composite property overrides it.
      String defaultJvmVersion = System.getProperties().getProperty("java.version");
      // The target server version defaults to the source server version, which is the running
      // server's build version.
      String defaultSrcServerVersion = Build.getVersion();
      String defaultTargetServerVersion = defaultSrcServerVersion;
      // The time stamp is the current time, formatted with the server's date-stamp format setting.
      String defaultTime =
         DateTimeDT.convertDate(new Date(), Config.getProperty(Trace.DEFAULT_DATE_FORMAT,
                                                               "watt.server.dateStampFmt"), null);
      String publisher = ServerAPI.getServerName();

      // The backup manifest is consulted only when manifest.v3 is absent.
      if (!manifestFile.exists()) {
         manifestFile = backupManifestFile;
         if (!manifestFile.exists()) {
            foundManifest = false;
         }
      }
      if (foundManifest) {
         Coder coder = new XMLCoder(true);
         Values manifestValues;
         try {
            manifestValues = coder.readFromFile(manifestFile);
         } catch (IOException ex) {
            throw new DeployerException(ex);
         }
         // Only version, build and patch numbers are read from the manifest; the description keeps
         // its empty default. The target package version follows the manifest version, so a new
         // package keeps the existing asset's version unless a property overrides it.
         defaultVersion = manifestValues.getString("version");
         defaultBuildNum = manifestValues.getString("build");
         defaultPatchNum = manifestValues.getString("patch_nums");

         // For new package/bundle creation from user assets,
         // target package version is same as existing asset version in most cases
         defaultTargetPkgVersion = defaultVersion;
      }

      // Fetch properties from the CSQ data
      // Some of them would be picked up from the existing manifest value if the
      // corresponding property in deployer config xml is not present.
      String name = packageName;
      String version = getValue(properties.get("Version"), defaultVersion);
      String buildNum = getValue(properties.get("Build Number"), defaultBuildNum);
      // An explicit patchId wins; the "Previous Patches Included" property and the manifest are
      // consulted only when it is null.
      String patchNum = patchId;
      if (patchNum == null) {
         patchNum = getValue(properties.get("Previous Patches Included"), defaultPatchNum);
      }
      
      String description = getValue(properties.get("Description"), defaultDescription);
      String targetPkgVersion = getValue(properties.get("Version of Target Package"), 
            defaultTargetPkgVersion);
      String srcServerVersion = 
            getValue(properties.get("Version of Source Integration Server"), 
                  defaultSrcServerVersion);
      String targetServerVersion = 
            getValue(properties.get("Version of Target Integration Server"), 
                  defaultTargetServerVersion);
      
      // Version-like fields pass through EncUtil.normalize, while name, description, time, type
      // and publisher are stored as given. The target package name always equals the package name.
      Values values = new Values();
      values.put("name", name);
      values.put("version", EncUtil.normalize(version));
      values.put("build", EncUtil.normalize(buildNum));
      values.put("patch_nums", EncUtil.normalize(patchNum));
      values.put("description", description);
      values.put("target_pkg_version", EncUtil.normalize(targetPkgVersion));
      values.put("jvm_version", EncUtil.normalize(defaultJvmVersion));
      values.put("source_server_version", EncUtil.normalize(srcServerVersion));
      values.put("target_server_version", EncUtil.normalize(targetServerVersion));
      values.put("time", defaultTime);
      values.put("type", packageType);
      values.put("target_pkg_name", name);
      values.put("publisher", publisher);
      return values;
   }

   /**
    * Writes the release manifest into the work directory. For a full package it is also copied
    * there as manifest.v3. Copy failures are wrapped in DeployerException.
    */
   private void createManifestReleaseFile(String packageName,
                                          CompositeConfig compositeConfig,
                                          FileHandler fileHandler) throws DeployerException {
      File manifestFile = fileHandler.constructFileObjectFromRootDir("manifest.v3");
      File backupManifestFile = fileHandler.constructFileObjectFromRootDir("manifest.bak");
      // The package type is "partial" when the composite describes a partial package manifest, and
      // "full" otherwise.
      boolean isPartialPackage = compositeConfig.isPartialPackageManifest();
      String packageType = "full";
      if (isPartialPackage) {
         packageType = "partial";
      }
      Values values =
         createManifestEntries(packageName, packageType, manifestFile, backupManifestFile,
                               compositeConfig.getPropertiesAsMap(),
                               compositeConfig.getPartialPackagePatchId());
      File releaseManifestFile =
         PackageReleaseManager.createReleaseManifest(values, packageName, fileHandler.getWorkDir());
      // Only full packages get a manifest.v3 in the work directory; partial packages keep just the
      // release manifest.
      if (!isPartialPackage) {
         File manifestV3File = new File(fileHandler.getWorkDir(), "manifest.v3");
         try {
            Files.copy(releaseManifestFile, manifestV3File);
         } catch (IOException ex) {
            throw new DeployerException(ex);
         }
      }
   }

   /** {@inheritDoc} */
   public void createPartialContribution(List<String> assetNames,
         CompositeConfig inCompositeConfig, 
         CompositeConfig outCompositeConfig, FileHandler fileHandler, 
         List<AcdlReportMessage> messages) throws DeployerException {
      // The same list is passed to every DeployerUtils.addFiles call in this run, so whatever it
      // gathers carries over from one asset to the next.
      List<String> addedFolders = new ArrayList<String>();

      // For any other composite type this method does nothing, and the asset handlers are not
      // called either.
      if ("ispackage".equals(inCompositeConfig.getImplementation().getType())) {
         String packageName = inCompositeConfig.getName();

         // Add manifest.v3 information to the root workdir
         createManifestReleaseFile(packageName, inCompositeConfig, fileHandler);

         for (String assetName : assetNames) {
            // Requested names that are not components of the incoming composite are skipped
            // without a message.
            ComponentConfig component = inCompositeConfig.getComponent(assetName);
            if (component != null) {
               String implementationType = component.getImplementation().getType();
               // Only namespace, folder and file assets are handled here; other requested
               // components are not added to the outgoing composite by this loop.
               if (DeployerUtils.isNamespaceAsset(implementationType)) {
                  // A copy failure is recorded as an error message, but the component is still
                  // added to the outgoing composite and the loop continues.
                  try {
                     DeployerUtils.addFiles(component, fileHandler, packageName, addedFolders);
                  } catch (DeployerException ex) {
                     AcdlReportMessage message =
                        new AcdlReportMessage(AcdlReportMessage.MessageType.ERROR, ex.getMessage(),
                           component.getName(), component.getImplementationType(), ex);
                     messages.add(message);
                  }
                  outCompositeConfig.addComponent(component);
               } else if ("isfolder".equals(implementationType)) {
                  try {
                     // Folders and files are located by the component's display name, not its
                     // component name.
                     fileHandler.copyFolder(component.getDisplayName(), true);
                  } catch (DeployerException ex) {
                     AcdlReportMessage message =
                        new AcdlReportMessage(AcdlReportMessage.MessageType.ERROR, ex.getMessage(),
                           component.getName(), component.getImplementationType(), ex);
                     messages.add(message);
                  }
                  outCompositeConfig.addComponent(component);
               } else if ("isfile".equals(implementationType)) {
                  try {
                     fileHandler.copyFile(component.getDisplayName());
                  } catch (DeployerException ex) {
                     AcdlReportMessage message =
                        new AcdlReportMessage(AcdlReportMessage.MessageType.ERROR, ex.getMessage(),
                           component.getName(), component.getImplementationType(), ex);
                     messages.add(message);
                  }
                  outCompositeConfig.addComponent(component);
               }
            }
         }
         
         /* Add the package-level ACL files */         
         copyAclFiles(fileHandler);
            
         // Handlers run after the built-in copies, receiving the full asset list and both
         // composites, so they can add their own components and files.
         List<AssetHandlerHolder> assetHandlerHolders = AssetHandlerManager.instance()
                                                                           .getAssetHandlerHolders();
         for (AssetHandlerHolder holder : assetHandlerHolders) {
            AssetHandler handler = holder.getAssetHandler();
            handler.createPartialContribution(assetNames, inCompositeConfig, outCompositeConfig, 
                  fileHandler, messages);
         }
      }
   }

   /** {@inheritDoc} */
   public String getAssetImplementationType() {
      // DeployerProcessor also uses this value to tag error messages from this deployer.
      return "ispackage";
   }

	/**
	 * Copies any of the four package-level map files that exist in the root config directory into
	 * the same relative location; absent files are skipped, and the first copy failure propagates.
	 */
	private void copyAclFiles(FileHandler fileHandler)
			throws DeployerException {
		File configDir = new File(fileHandler.getRootDir(), "config");

		if (new File(configDir, "aclmap_pkg.cnf").exists())
			fileHandler.copyFile("config", "aclmap_pkg.cnf");
		if (new File(configDir, "browsemap_pkg.cnf").exists())
			fileHandler.copyFile("config", "browsemap_pkg.cnf");
		if (new File(configDir, "readmap_pkg.cnf").exists())
			fileHandler.copyFile("config", "readmap_pkg.cnf");
		if (new File(configDir, "writemap_pkg.cnf").exists())
			fileHandler.copyFile("config", "writemap_pkg.cnf");
	}

}
