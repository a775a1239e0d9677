/*
 * Builds ACDL XML as an in-memory stream for either a single package or a configuration made of
 * components the caller supplies. Both public entry points go through createCompositeConfig, which
 * names the composite, sets its implementation type and copies every entry of the caller's
 * property map into build properties, first adding defaults and a timestamp to that same map. For
 * a package, a component is created for the package and for each of its assets, ACLs are gathered
 * per asset and then stored, file and folder components are added, and fixed deployment properties
 * are appended before serialization. getCommonProperties supplies the usual starting property map.
 */
package com.wm.app.b2b.server.deployer;

import com.zallador.is.metadata.assets.Asset;
import com.zallador.is.metadata.assets.ns.PackageAsset;
import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.Build;
import com.wm.app.b2b.server.deployer.config.BuildPropertyConfig;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.ComponentConfigFactory;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.config.DisplayNameConstants;
import com.wm.app.b2b.server.deployer.config.ImplementationConfig;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.processors.ACLsDeployerImpl;
import com.wm.app.b2b.server.deployer.processors.helpers.AclHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.util.Values;

import java.io.ByteArrayOutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Uses CompositeConfig and ComponentConfig instances to generate XML (ACDL)
 * for a package or configuration.
 */

public class DeployerDataGenerator
{

    /**
     * Wraps the given component list in a composite of the given implementation type;
     * createPackageCompositeConfig adds its components to the list only after this returns.
     */
    private static CompositeConfig createCompositeConfig(String name, String impTypeId,
                                                       List<ComponentConfig> components,
                                                       Map<String, String> fProperties)
    {
        // The composite name is derived from the package or configuration name by
        // DeployerUtils.formCompositeName, not used verbatim.
        CompositeConfig compositeConfig = new CompositeConfig(DeployerUtils.formCompositeName(name), components);
        ImplementationConfig implementationConfig = new ImplementationConfig(impTypeId);

        compositeConfig.setImplementation(implementationConfig);
        // This writes into fProperties, so the caller's map gains MinimumTargetRuntimeVersion and
        // BuildTimestamp entries.
        addCommonCompositeProperties(compositeConfig, fProperties);

        return compositeConfig;
    }

    /**
     * The messages list collects per-asset errors, so a package with failing assets still yields a
     * composite; only exceptions thrown outside the asset loop abort the export.
     */
    private static CompositeConfig createPackageCompositeConfig(String packageName, Map<String, String> fProperties,
                                                              List<AcdlReportMessage> messages, Values manifestEntries)
        throws DeployerException
    {
        PackageAsset pkg = new PackageAsset(PackageAsset.getPackageForName(packageName));
        ComponentConfigFactory componentConfigFactory = ComponentConfigFactory.instance();
        AclHandler aclHandler = new AclHandler(messages, packageName);

        List<Asset> assets = pkg.getAllAssets();

        // Collection to store the components of the composite
        List<ComponentConfig> components = new ArrayList<ComponentConfig>();
        CompositeConfig compositeConfig = createCompositeConfig(packageName, "ispackage", components, fProperties);

        // create a component for the package itself
        ComponentConfig packageComponent = componentConfigFactory.createComponentConfig(pkg, messages);
        // When the factory yields no component for the package itself, no package-level ACL
        // reference is added, but its assets are still processed.
        if (packageComponent != null) {
            components.add(packageComponent);

            // get the package shared ACL, and add its reference to package asset
            String aclName = (manifestEntries != null) ? manifestEntries.getString("listACL") : null;
            ACLsDeployerImpl.addAclReference(packageComponent, aclName);
        }

        // Generate component config for each of the 'package' assets
        for (Asset asset: assets) {
            // A DeployerException for one asset becomes an ERROR message naming the asset, package
            // and cause, and the loop continues with the next asset.
            try {
                ComponentConfig component = componentConfigFactory.createComponentConfig(asset, messages);
                if (component != null) {
                    components.add(component);

                    // aclHandler always exists
                    aclHandler.generateAcls(asset, component);
                }
            } catch (DeployerException ex) {
                messages.add(new AcdlReportMessage(AcdlReportMessage.MessageType.ERROR, //$NON-NLS-1$
                                                   DeployerUtils.formatMessage("assetCreateErr", //$NON-NLS-1$
                                                                               new Object[] { asset.getName(),
                                                                                              packageName,
                                                                                              ex.getMessage() }),
                                                   asset.getName(),
                                                   componentConfigFactory.getDeployerAssetType(asset),
                                                   ex));
            }
        }

        // process and store all ACL maps
        aclHandler.storeAcls();

        // create a set of components for standard files and directories
        componentConfigFactory.createComponentForPackageFilesAndFolders(packageName, compositeConfig);

        // add deployment properties, like activatePkgOnInstall, etc.
        addSubVars(compositeConfig);

        // Returns a composite whose ACLs have been stored and whose standard files, folders and
        // deployment properties have been added.
        return compositeConfig;
    }

    /**
     * MinimumTargetRuntimeVersion defaults to the running server's build version only when absent,
     * so a value set by getCommonProperties wins. BuildTimestamp is overwritten on every call
     * because the map may be reused across several packages.
     */
    private static void addCommonCompositeProperties(CompositeConfig compositeConfig, Map<String, String> fProperties) {

        if (!fProperties.containsKey("MinimumTargetRuntimeVersion")) {
            fProperties.put("MinimumTargetRuntimeVersion", Build.getVersion());
        }

        // The pattern gives local time to the second with a literal T and no zone offset. A new
        // formatter is made on each call because SimpleDateFormat is not thread-safe.
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss");

        fProperties.put("BuildTimestamp", df.format(new Date()));

        // Each map entry becomes one BuildPropertyConfig. With a HashMap, as getCommonProperties
        // returns, the order of the properties is unspecified.
        Iterator<String> keys = fProperties.keySet().iterator();
        while(keys.hasNext()) {
            String key = keys.next();
            String value = fProperties.get(key);
            compositeConfig.addProperty(new BuildPropertyConfig(key, value));
        }
    }

    /**
     * Adds four deployment options with fixed defaults: activate, archive and compile are on, and
     * trigger suspension is off. Each has a display name looked up by the same key.
     */
    private static void addSubVars(CompositeConfig compositeConfig) {
        compositeConfig.addProperty(new PropertyConfig("activatePkgOnInstall", "true", DisplayNameConstants.getDisplayName("activatePkgOnInstall"))); //$NON-NLS-1$
        compositeConfig.addProperty(new PropertyConfig("archivePkgOnInstall", "true", DisplayNameConstants.getDisplayName("archivePkgOnInstall"))); //$NON-NLS-1$
        compositeConfig.addProperty(new PropertyConfig("compilePackage", "true", DisplayNameConstants.getDisplayName("compilePackage"))); //$NON-NLS-1$
        compositeConfig.addProperty(new PropertyConfig("suspendTriggersDuringDeploy", "false", DisplayNameConstants.getDisplayName("suspendTriggersDuringDeploy"))); //$NON-NLS-1$
    }

    /**
     * Entry point for package export: builds the package composite and serializes it. fProperties
     * is modified as described for addCommonCompositeProperties.
     */
    public static ByteArrayOutputStream createPackageACDLAsStream(String packageName, Map<String, String> fProperties,
                                                                  List<AcdlReportMessage> messages, Values manifestEntries)
        throws DeployerException
    {
        CompositeConfig compositeConfig = createPackageCompositeConfig(packageName, fProperties, messages, manifestEntries);

        return compositeConfig.getXMLAsStream();
    }

    /**
     * Entry point for configuration export: the caller supplies the components, so no ACL
     * handling, package files or deployment properties are added.
     */
    public static ByteArrayOutputStream createConfigurationACDLAsStream(String name, List<ComponentConfig> components,
                                                                     Map<String, String> fProperties)
        throws DeployerException
    {
        CompositeConfig compositeConfig = createCompositeConfig(name, "isconfiguration", components, fProperties);

        return compositeConfig.getXMLAsStream();
    }

    /**
     * Returns a new mutable map on each call. BuildVersion comes from
     * watt.server.deployer.versionTag, or "Default" if that is unset. MinimumTargetRuntimeVersion
     * is set only when watt.server.deployer.targetVersion contains non-whitespace; the stored
     * value is untrimmed.
     */
    public static Map<String, String> getCommonProperties() {
        Map<String, String> properties = new HashMap<String, String>();

        String deployVersion = System.getProperty("watt.server.deployer.versionTag", "Default");
        String minTargetVersion = System.getProperty("watt.server.deployer.targetVersion");

        properties.put("BuildVersion", deployVersion);

        if (minTargetVersion != null && minTargetVersion.trim().length() > 0) {
            properties.put("MinimumTargetRuntimeVersion", minTargetVersion);
        }
        return properties;
    }

}
