package com.wm.app.b2b.server.deployer.config;

import com.zallador.is.metadata.assets.Asset;
import com.zallador.is.metadata.assets.ns.BlazeRuleServiceAsset;
import com.zallador.is.metadata.assets.ns.CServiceAsset;
import com.zallador.is.metadata.assets.ns.FlowServiceAsset;
import com.zallador.is.metadata.assets.ns.JMSTriggerAsset;
import com.zallador.is.metadata.assets.ns.JavaServiceAsset;
import com.zallador.is.metadata.assets.ns.NSNodeAsset;
import com.zallador.is.metadata.assets.ns.NSRecordAsset;
import com.zallador.is.metadata.assets.ns.NSRecordRefAsset;
import com.zallador.is.metadata.assets.ns.NSSchemaAsset;
import com.zallador.is.metadata.assets.ns.NSServiceAsset;
import com.zallador.is.metadata.assets.ns.PackageAsset;
import com.zallador.is.metadata.assets.ns.SpecServiceAsset;
import com.zallador.is.metadata.assets.ns.TriggerAsset;
import com.zallador.is.metadata.assets.ns.WSConnectorServiceAsset;
import com.zallador.is.metadata.assets.ns.WSDAsset;
import com.zallador.is.metadata.assets.ns.WSDConsumerAsset;
import com.zallador.is.metadata.assets.ns.WSDOperationAsset;
import com.zallador.is.metadata.assets.ns.WSDProviderAsset;
import com.zallador.is.metadata.assets.ns.XSLTServiceAsset;
import com.zallador.is.metadata.types.AssetType;
import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.JavaService;
import com.wm.app.b2b.server.PackageManager;
import com.wm.app.b2b.server.Resources;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.handlers.AssetHandler;
import com.wm.app.b2b.server.deployer.handlers.AssetHandlerHolder;
import com.wm.app.b2b.server.deployer.handlers.AssetHandlerManager;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.app.b2b.server.ns.Namespace;
import com.wm.lang.ns.NSInterface;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSReference;
import com.wm.util.FileUtil;

import java.io.File;
import java.io.FilenameFilter;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.List;

public class ComponentConfigFactory {

	private static ComponentConfigFactory instance;

	/**
	 * Lazily creates a single shared instance on first call.
	 */
	public static ComponentConfigFactory instance() {
		if (instance == null) {
			instance = new ComponentConfigFactory();
		}
		return instance;
	}
	
	/**
	 * The component name is derived from the asset name, while the implementation namespace is the
	 * raw asset name.
	 */
	public static ComponentConfig createComponentConfig(String assetName, String assetType) {
		String name = DeployerUtils.formComponentName(assetName);
		ComponentConfig config = new ComponentConfig(name);
		ImplementationConfig implementationConfig = new ImplementationConfig(assetType, assetName);
		config.setImplementation(implementationConfig);
		return config;
	}

	/**
	 * Create ComponentConfig instance to handle NSNodeAsset-derived assets
	 * (such as FlowServiceAsset), and initialize it with name and
	 * implementation data.
	 * 
	 * @param asset
	 *            instance of NSNodeAsset for which the
	 *            {@link ComponentConfig} instance is being created
	 * @param type
	 *            implementation type
	 * @return new ComponentConfig instance with implementation data set.
	 */
	public static ComponentConfig initComponentConfig(NSNodeAsset asset, String type) {
		// The component name and the implementation namespace are derived separately from the same
		// NSName; the display name is the full dotted name.
		String name = DeployerUtils.formComponentName(asset.getNSName());
		ComponentConfig config = new ComponentConfig(name);

		NSName nsName = asset.getNSName();
		String namespace = DeployerUtils.formNamespaceName(nsName);
		ImplementationConfig implementationConfig = new ImplementationConfig(type, namespace);
		config.setImplementation(implementationConfig);
		config.setDisplayName(nsName.getFullName());
		return config;
	}

	/**
	 * Create instance of ComponentConfig for #link FlowServiceAsset with
	 * specified type.
	 * 
	 * @param flowServiceAsset
	 *            instance of {@link FlowServiceAsset}
	 * @param type
	 *            implementation type
	 * @return initialized ComponentConfig instance
	 */
	private ComponentConfig createComponentConfig(FlowServiceAsset flowServiceAsset, String type) {
		// Input, output and spec references are added first, then one reference per service the
		// flow uses.
		ComponentConfig componentConfig = createServiceComponentConfig(flowServiceAsset, type);
		// services used in branch etc.
		Collection<NSServiceAsset> services = flowServiceAsset.getServices();
		for (NSServiceAsset service : services) {
			componentConfig.addReference(service.getDisplayName(),DeployerUtils.formComponentName(service.getNSName()), service.getNSName().getFullName(), "design");
		}

		return componentConfig;
	}

	/**
	 * Create instance of ComponentConfig for #link FlowServiceAsset.
	 * 
	 * @param flowServiceAsset
	 *            instance of {@link FlowServiceAsset}
	 * @return initialized ComponentConfig instrace
	 */
	private ComponentConfig createComponentConfig(FlowServiceAsset flowServiceAsset) {
		return createComponentConfig(flowServiceAsset, "isflowservice");
	}

	private void addFileAsDependsOn(ComponentConfig componentConfig, File parentDir, File childFile) {
		// Files that do not exist on disk are silently skipped, so a service without compiled
		// classes or sources still yields a config.
		if (childFile.exists()) {
			// The name is derived from the file's path relative to the packages directory, and the
			// same value is used for display name, component name and namespace.
			String name = DeployerUtils.formComponentName(parentDir, childFile);
			componentConfig.addReference(name, name, name, "design");
		}
	}

	/**
	 * Add Java service source and class files to the component config as
	 * dependent assets.
	 * 
	 * @param componentConfig
	 *            The component config to add the file dependencies to.
	 * @param nsServiceAsset
	 *            The service asset used to find java/class files
	 */
	private void addJavaFilesAsDependsOn(ComponentConfig componentConfig, NSServiceAsset nsServiceAsset) {
		String packageName = nsServiceAsset.getPackageName();
		File packagesDir = PackageManager.getPackageDir();
		
		Resources resources = Server.getResources();
		
		// Java sources and classes belong to the interface, not the single service, so the lookup
		// uses the interface name.
		NSName interfaceName = nsServiceAsset.getNSName().getInterfaceNSName();
		
		// Add java files as dependency
		File javaFile = resources.getNSNodeJavaSource(packageName, interfaceName, false);
		addFileAsDependsOn(componentConfig, packagesDir, javaFile);

		// Add java class files as dependency
		File classFile = resources.getNSNodeJavaClass(packageName, interfaceName, false);
		addFileAsDependsOn(componentConfig, packagesDir, classFile);
	}
	
	/**
	 * Add C source files to the component config as dependent assets.
	 * 
	 * @param componentConfig
	 *            The component config to add the file dependencies to.
	 * @param nsServiceAsset
	 *            The service asset used to find the C source files
	 */
	private void addCFilesAsDependsOn(ComponentConfig componentConfig, NSServiceAsset nsServiceAsset) {
		String packageName = nsServiceAsset.getPackageName();
		File packagesDir = PackageManager.getPackageDir();
		
		Resources resources = Server.getResources();
		
		// C sources are looked up by the service's own name, unlike the Java files, which use the
		// interface name.
		File[] cFiles = resources.getNSNodeCSource(packageName, nsServiceAsset.getNSName(), false);
		
		// Add c files as dependency
		if (cFiles != null) {
			for (File cFile : cFiles) {
				addFileAsDependsOn(componentConfig, packagesDir, cFile);
			}
		}
	}

	private void addJavaServicesOfInterface(ComponentConfig componentConfig, NSServiceAsset nsServiceAsset) {
		NSName nsName = nsServiceAsset.getNSName();
		
		// check java services of interface
		NSName ifcName = nsName.getInterfaceNSName();
		
		// The interface is looked up in the live namespace, so this depends on the node being
		// registered at the time the config is built.
		NSInterface parentNode = (NSInterface) Namespace.current().getNode(ifcName);
		// A null child array is tolerated below; an interface with no children adds no references.
		NSNode[] siblings = parentNode.getNodes();
		if (siblings != null) {
			for (NSNode child : siblings) {
				NSName service = child.getNSName();
				// Names are compared by full name so that the service itself is skipped and only
				// its sibling Java services become references.
				if (!service.getFullName().equals(nsName.getFullName())) {
					if (child instanceof JavaService) {
						JavaService javaService = (JavaService) child;
						if (javaService.getServiceType().isJavaService()) {
							// Only Java services whose subtype is not "c" are added, so C services
							// sharing the interface are not referenced from here.
							if (!javaService.getServiceType().getSubtype().equals("c")) {
								componentConfig.addReference(service.getFullName(), DeployerUtils.formComponentName(service),service.getFullName(), "design");
								
							}
						}
					} 
				}
			}
		}
	}
	
	private void addJavaServicesOfInterfaceWithAssets(ComponentConfig componentConfig, NSServiceAsset nsServiceAsset) {
		// Only members whose asset type is exactly JAVA_SERVICE are referenced.
		List<Asset> children = nsServiceAsset.getInterfaceAsset().getMembers();
		for (Asset child : children) {
			if (child instanceof NSServiceAsset) {
				NSServiceAsset service = (NSServiceAsset) child;
				if (service.getAssetType().equals(AssetType.JAVA_SERVICE)) {
					componentConfig.addReference(service.getDisplayName(), DeployerUtils.formComponentName(service.getNSName()), service.getNSName().getFullName(), "design");		
				}
			}
		}
	}
	
	/**
	 * Create instance of ComponentConfig for #link JavaServiceAsset.
	 * 
	 * @param javaServiceAsset
	 *            instance of {@link JavaServiceAsset}
	 * @return initialized ComponentConfig instrace
	 */
	private ComponentConfig createComponentConfig(JavaServiceAsset javaServiceAsset) {
		// add java source and class file dependencies
		ComponentConfig componentConfig = createServiceComponentConfig(javaServiceAsset, "isjavaservice");
		addJavaFilesAsDependsOn(componentConfig, javaServiceAsset);
		addJavaServicesOfInterface(componentConfig, javaServiceAsset);
		return componentConfig;
	}
	
	/**
	 * Create instance of ComponentConfig for #link CServiceAsset.
	 * 
	 * @param cServiceAsset
	 *            instance of {@link CServiceAsset}
	 * @return initialized ComponentConfig instrace
	 */
	private ComponentConfig createComponentConfig(CServiceAsset cServiceAsset) {
		// add java and c source and class file dependencies
		ComponentConfig componentConfig = createServiceComponentConfig(cServiceAsset, "iscservice");
		addJavaFilesAsDependsOn(componentConfig, cServiceAsset);
		addCFilesAsDependsOn(componentConfig, cServiceAsset);
		addJavaServicesOfInterface(componentConfig, cServiceAsset);
		return componentConfig;
	}

	/**
	 * Create instance of ComponentConfig for #link XSLTServiceAsset.
	 * 
	 * @param xsltServiceAsset
	 *            instance of {@link XSLTServiceAsset}
	 * @return initialized ComponentConfig instrace
	 */
	private ComponentConfig createComponentConfig(XSLTServiceAsset xsltServiceAsset) {
		return createServiceComponentConfig(xsltServiceAsset, "isxsltservice");
	}

	/**
	 * Create instance of ComponentConfig for #link SpecServiceAsset.
	 * 
	 * @param specServiceAsset
	 *            instance of {@link SpecServiceAsset}
	 * @return initialized ComponentConfig instrace
	 */
	private ComponentConfig createComponentConfig(SpecServiceAsset specServiceAsset) {
		return createServiceComponentConfig(specServiceAsset, "isspecification");
	}

	/**
	 * Create instance of ComponentConfig for #link WSConnectorServiceAsset.
	 * 
	 * @param wsConnectorServiceAsset
	 *            instance of {@link WSConnectorServiceAsset}
	 * @return initialized ComponentConfig instrace
	 */
	private ComponentConfig createComponentConfig(WSConnectorServiceAsset wsConnectorServiceAsset) {
		// This resolves to the FlowServiceAsset overload, so a connector also gets references to
		// every service it uses, plus its parent consumer below.
		ComponentConfig componentConfig = createComponentConfig(wsConnectorServiceAsset, "iswsconnector");
		// parent consumer
		componentConfig.addReference(DeployerUtils.formComponentName(wsConnectorServiceAsset.getParentConsumer()), DeployerUtils.formComponentName(wsConnectorServiceAsset.getParentConsumer()),wsConnectorServiceAsset.getParentConsumer(), "design");
		return componentConfig;
	}

	/**
	 * Create instance of ComponentConfig for #link BlazeRuleServiceAsset.
	 * 
	 * @param blazeRuleServiceAsset
	 *            instance of {@link BlazeRuleServiceAsset}
	 * @return initialized ComponentConfig instrace
	 */
	private ComponentConfig createComponentConfig(BlazeRuleServiceAsset blazeRuleServiceAsset) {
		ComponentConfig componentConfig = createServiceComponentConfig(blazeRuleServiceAsset, "blazeruleservice");
		// The descriptor and compiled project paths are resolved against the owning package and
		// each is used as its own component name.
		String blazeDescriptor = DeployerUtils.formBlazeDeploymentDescriptor(blazeRuleServiceAsset.getPackageName(), blazeRuleServiceAsset.getDeploymentDescriptor());
		String compiledProject = DeployerUtils.formBlazeCompiledProject(blazeRuleServiceAsset.getPackageName(), blazeRuleServiceAsset.getCompiledProject());
		componentConfig.addReference(blazeDescriptor, blazeDescriptor, blazeDescriptor,"design");
		componentConfig.addReference(compiledProject, compiledProject, compiledProject,"design");
		return componentConfig;
	}

	/**
	 * Create instance of ComponentConfig for #link NSRecordAsset.
	 * 
	 * @param docTypeAsset
	 *            instance of {@link NSRecordAsset}
	 * @return initialized ComponentConfig instrace
	 */
	private ComponentConfig createComponentConfig(NSRecordAsset docTypeAsset) {
		ComponentConfig config = initComponentConfig(docTypeAsset, "isdocumenttype");
		// The package name is passed as both source and target for the top-level record.
		addReferences(docTypeAsset.getPackageName(), docTypeAsset.getPackageName(), config, docTypeAsset);
		return config;
	}

	/**
	 * Adds references of a NSRecordAsset to the ComponentConfig of a
	 * NSRecordAsset or of a NSRecordRefAsset.
	 * 
	 * @param sourcePackageName
	 *            Name of the package of the document type from which the
	 *            references will be added.
	 * @param targetPackageName
	 *            Name of the target package to which the references will be
	 *            added
	 * @param config
	 *            The componentConfig of the interface/doc type from which the
	 *            references will be added.
	 * @param recordAsset
	 *            The recordasset from which the references will be added
	 */
	private void addReferences(String sourcePackageName, String targetPackageName, ComponentConfig config, NSRecordAsset recordAsset) {

		// Recursion descends through nested document fields; only record references produce
		// entries, while inline records are walked for the references they contain.
		for (NSNodeAsset field : recordAsset.getFields()) {
			if (field instanceof NSRecordRefAsset) {
				// The reference branch must be tested first, so a field matching both types is
				// treated as a reference.
				addReferences(sourcePackageName, field.getPackageName(), config, (NSRecordRefAsset) field);
			} else if (field instanceof NSRecordAsset) {
				addReferences(sourcePackageName, field.getPackageName(), config, (NSRecordAsset) field);
			}
		}
	}

	/**
	 * Adds references of a NSRecordRefAsset to the ComponentConfig of a
	 * NSRecordAsset or of a NSRecordRefAsset.
	 * 
	 * @param sourcePackageName
	 *            Name of the package of the document type from which the
	 *            references will be added.
	 * @param targetPackageName
	 *            Name of the target package to which the references will be
	 *            added
	 * @param config
	 *            The componentConfig of the interface/doc type from which the
	 *            references will be added.
	 * @param refAsset
	 *            The RecordRefAsset from which the references will be added
	 */
	private void addReferences(String sourcePackageName, String targetPackageName, ComponentConfig config, NSRecordRefAsset refAsset) {
		// The visible reference name is the bare node name, while the component name and namespace
		// come from the full target name; two targets with the same node name in different folders
		// share a display name but stay distinct components.
		String recordName = refAsset.getRecordRef().getTargetName().getNodeName().toString();
		config.addReference(recordName, DeployerUtils.formComponentName(refAsset.getRecordRef().getTargetName()),refAsset.getRecordRef().getTargetName().getFullName(), "design");
	}

	private ComponentConfig createServiceComponentConfig(NSServiceAsset serviceAsset, String type) {
		ComponentConfig config = initComponentConfig(serviceAsset, type);

		// all interfaces and doctypes used by the service
		String sourcePackageName = serviceAsset.getPackageName();

		// input record ref

		NSNodeAsset input = serviceAsset.getInput();
		// As with fields, the reference check comes first; an input of any other type, including
		// null, adds nothing.
		if (input instanceof NSRecordRefAsset) {
			addReferences(sourcePackageName, input.getPackageName(), config, (NSRecordRefAsset) input);
		} else if (input instanceof NSRecordAsset) {
			addReferences(sourcePackageName, input.getPackageName(), config, (NSRecordAsset) input);
		}

		// output record ref
		NSNodeAsset output = serviceAsset.getOutput();
		if (output instanceof NSRecordRefAsset) {
			addReferences(sourcePackageName, output.getPackageName(), config, (NSRecordRefAsset) output);
		} else if (output instanceof NSRecordAsset) {
			addReferences(sourcePackageName, output.getPackageName(), config, (NSRecordAsset) output);
		}

		// ... and specs
		SpecServiceAsset spec = serviceAsset.getSpecification();
		// A specification is optional; without one no spec reference is added.
		if (spec != null) {
			config.addReference(spec.getDisplayName(), DeployerUtils.formComponentName(spec.getNSName()), spec.getNSName().getFullName(), "design");
		}

		return config;
	}

	/**
	 * Create instance of ComponentConfig for #link PackageAsset.
	 * 
	 * @param packageAsset
	 *            instance of {@link PackageAsset}
	 * @return initialized ComponentConfig instance
	 */
	private ComponentConfig createComponentConfig(PackageAsset packageAsset) {
		// The display name is turned into a component name and then wrapped as a runtime component
		// of kind ISPackage, while the implementation keeps the raw package name.
		String name = DeployerUtils.formComponentName(packageAsset.getDisplayName());
		ComponentConfig config = new ComponentConfig(DeployerUtils.formRuntimeComponentName("ISPackage", name));

		String type = "ispackage";
		String namespace = packageAsset.getName();
		ImplementationConfig implementationConfig = new ImplementationConfig(type, namespace);
		config.setImplementation(implementationConfig);
		return config;
	}

	/**
	 * Add all references of the web service descriptor asset to the
	 * component config.
	 * 
	 * @param config
	 * @param wsdAsset
	 */
	private void addWSDReferences(ComponentConfig config, WSDAsset wsdAsset) {
		// Each web service descriptor reference becomes a design reference named after the
		// referenced node.
		NSReference[] references = wsdAsset.getWSDReferences();
		for (NSReference reference : references) {
			config.addReference(reference.getReference().toString(), DeployerUtils.formComponentName(reference.getReference()), reference.getReference().getFullName(), "design");
		}
	}

	/**
	 * Create instance of ComponentConfig for #link WSDConsumerAsset.
	 * 
	 * @param wsdAsset
	 *            instance of {@link WSDConsumerAsset}
	 * @return initialized ComponentConfig instance
	 */
	private ComponentConfig createComponentConfig(WSDConsumerAsset wsdAsset) {
		ComponentConfig config = initComponentConfig(wsdAsset, "iswsdconsumer");
		addWSDReferences(config, wsdAsset);
		return config;
	}

	/**
	 * Create instance of ComponentConfig for #link WSDProviderAsset.
	 * 
	 * @param wsdProviderAsset
	 *            instance of {@link WSDProviderAsset}
	 * @return initialized ComponentConfig instance
	 */
	private ComponentConfig createComponentConfig(WSDProviderAsset wsdProviderAsset) {
		ComponentConfig config = initComponentConfig(wsdProviderAsset, "iswsdprovider");
		// Each operation contributes a reference to the service that implements it, before the
		// descriptor's own references are added.
		List<WSDOperationAsset> operations = wsdProviderAsset.getOperations();
		for (WSDOperationAsset operation : operations) {
			NSName serviceName = operation.getService();
			config.addReference(serviceName.getNodeName().toString(), DeployerUtils.formComponentName(serviceName),serviceName.getFullName(), "design");
		}
		addWSDReferences(config, wsdProviderAsset);
		return config;
	}

	/**
	 * Create instance of ComponentConfig for #link JMSTriggerAsset.
	 * 
	 * @param jmsTriggerAsset
	 *            instance of {@link JMSTriggerAsset}
	 * @return initialized ComponentConfig instance
	 */
	private ComponentConfig createComponentConfig(JMSTriggerAsset jmsTriggerAsset) {
		ComponentConfig config = initComponentConfig(jmsTriggerAsset, "isjmstrigger");

		// Services.
		ArrayList<NSServiceAsset> services = jmsTriggerAsset.getServices();
		for (NSServiceAsset svc : services) {
			NSName serviceName = svc.getNSName();
			config.addReference(serviceName.getNodeName().toString(), DeployerUtils.formComponentName(serviceName),serviceName.getFullName(), "design");
		}

		return config;
	}

	/**
	 * Create instance of ComponentConfig for #link TriggerAsset.
	 * 
	 * @param brokerLocalTriggerAsset
	 *            instance of {@link TriggerAsset}
	 * @return initialized ComponentConfig instance
	 */
	private ComponentConfig createComponentConfig(TriggerAsset brokerLocalTriggerAsset) {
		ComponentConfig config = initComponentConfig(brokerLocalTriggerAsset, "istrigger");
		
		// services
		ArrayList<NSServiceAsset> services = brokerLocalTriggerAsset.getServices();
		for (NSServiceAsset svc : services) {
			NSName serviceName = svc.getNSName();
			config.addReference(serviceName.getNodeName().toString(), DeployerUtils.formComponentName(serviceName),serviceName.getFullName(), "design");
		}
		// doctypes
		ArrayList<NSRecordAsset> docTypes = brokerLocalTriggerAsset.getDocumentTypes();
		for (NSRecordAsset docType : docTypes) {
			NSName docTypeName = docType.getNSName();
			config.addReference(docTypeName.getNodeName().toString(), DeployerUtils.formComponentName(docTypeName), docTypeName.getFullName(), "design");
		}

		return config;
	}

	/**
	 * Create instance of ComponentConfig for #link NSSchemaAsset.
	 * 
	 * @param nsSchemaAsset
	 *            instance of {@link NSSchemaAsset}
	 * @return initialized ComponentConfig instance
	 */
	private ComponentConfig createComponentConfig(NSSchemaAsset nsSchemaAsset) {
		return initComponentConfig(nsSchemaAsset, "isschema");
	}

	private ComponentConfig createComponentConfig(File packageDir, File file, String implementationType) {
		String relativeFileName = DeployerUtils.getRelativeFileName(packageDir, file);
		// The relative path becomes a dotted name for the component and a slash-separated name for
		// display; for example "code/source/a.java" becomes "code.source.a.java" and is prefixed
		// with the package directory name.
		String name = relativeFileName.replace(File.separatorChar, '.');
		String displayName = relativeFileName.replace(File.separatorChar, '/');

		ComponentConfig compConfig = createComponentConfig(packageDir.getName() + "." + name, implementationType);
		compConfig.setDisplayName(displayName);
		return compConfig;
	}

	/**
	 * This functions returns list of all files that recursively exist in the
	 * directory and its subdirs
	 * 
	 * @param dir
	 * @return
	 */
	private List<File> getFiles(File dir) {
		List<File> listOfFiles = new ArrayList<File>();
		// A non-directory argument yields an empty list; files are returned flattened, with
		// subdirectories expanded in place but not listed themselves.
		if (dir.isDirectory()) {
			File[] files = dir.listFiles();
			for (File file : files) {
				if (file.isDirectory()) {
					listOfFiles.addAll(getFiles(file));
				} else {
					listOfFiles.add(file);
				}
			}
		}
		return listOfFiles;
	}

	// Creates component configs for the files and folders of the package.
	public void createComponentForPackageFilesAndFolders(String packageName, CompositeConfig compositeConfig) throws DeployerException {
		File packagesDir = PackageManager.getPackageDir();
		File packageDir = new File(packagesDir, packageName);
		// Only the "code" and "config" folders are descended into; every other top-level folder
		// becomes a folder component only.
		final List<String> traverse = new ArrayList<String>();
		traverse.add("code");
		traverse.add("config");
		FileUtil util = new FileUtil();
		FilenameFilter filter = new FilenameFilter() {
			public boolean accept(File d, String name) {
				File f = new File(d, name);
				// Only directories pass this filter, and the "ns" and ".svn" folders are always
				// excluded.
				if (f.isDirectory() && !"ns".equals(name) && !".svn".equals(name))
					return true;
				return false;
			}
		};

		FilenameFilter filterNoListeners = new FilenameFilter() {
			public boolean accept(File d, String name) {
				// Excludes the "listeners.cnf" file and ".svn" entries from the config folder
				// contents.
				if (!"listeners.cnf".equals(name) && !".svn".equals(name))
					return true;
				return false;
			}
		};
		String[] files = packageDir.list(filter);
		for (String file : files) {
			File newDir = new File(packageDir, file);
			// Every accepted top-level folder gets its own folder component before any descent.
			compositeConfig.addComponent(createComponentConfig(packageDir, newDir, "isfolder"));
			if (traverse.contains(file)) {
				if ("code".equals(file)) {
					String[] codeDirs = newDir.list(filter);
					for (String codeDir : codeDirs) {
						compositeConfig.addComponent(createComponentConfig(packageDir, new File(newDir, codeDir), "isfolder"));
						// Only the "source" and "classes" subfolders of "code" have their files
						// listed, recursively; other code subfolders appear only as folders.
						if ("source".equals(codeDir) || "classes".equals(codeDir)) {
							File sourceDir = new File(newDir, codeDir);
							List<File> listOfFiles = getFiles(sourceDir);
							for (File sourceFile : listOfFiles) {
								compositeConfig.addComponent(createComponentConfig(packageDir, sourceFile, "isfile"));
							}
						}
					}
				} else if ("config".equals(file)) {
					// get all files/dirs/subdirectories under folder
					Hashtable<String, File[]> configs = util.getDirectoryContents(null, null, filterNoListeners, newDir, true);
					if (configs != null) {
						Iterator<String> iter = configs.keySet().iterator();
						while (iter.hasNext()) {
							String key = iter.next();
							// A blank key stands for the config folder itself, which already has a
							// component, so it is not added twice.
							if (key.trim().length() > 0)
								compositeConfig.addComponent(createComponentConfig(packageDir, new File(newDir, key), "isfolder"));

							File[] arrOfFiles = configs.get(key);
							if (arrOfFiles != null) {
								for (int i = 0; i < arrOfFiles.length; i++) {
									// Entries are classified per item, so subfolders become folder
									// components and everything else becomes file components.
									if (arrOfFiles[i].isDirectory()) {
										compositeConfig.addComponent(createComponentConfig(packageDir, arrOfFiles[i], "isfolder"));
									} else {
										compositeConfig.addComponent(createComponentConfig(packageDir, arrOfFiles[i], "isfile"));
									}
								}
							}
						}
					}
				}
			}
		}
	}

	/**
	 * Creates and returns a ComponentConfig for the asset based on its asset
	 * type.
	 * 
	 * @param asset
	 * 
	 * @return
	 * @throws DeployerException 
	 */
	public ComponentConfig createComponentConfig(Asset asset, List<AcdlReportMessage> messages) throws DeployerException {
		ComponentConfig componentConfig = null;

		AssetType assetType = asset.getType();
		if (assetType != null) {
			// The cast in each branch relies on the asset type matching the concrete asset class.
			switch (assetType) {
			// Create Component for the Flow Service asset
			case FLOW_SERVICE:
			case PROCESS_STEP_WRAPPER_SERVICE:
				componentConfig = createComponentConfig((FlowServiceAsset) asset);
				break;

			// Create Component for the C Service asset
			case C_SERVICE:
				componentConfig = createComponentConfig((CServiceAsset) asset);
				break;
				
			// Create Component for the Java asset
			case JAVA_SERVICE:
				componentConfig = createComponentConfig((JavaServiceAsset) asset);
				break;

			// Create Component for the XSLT asset
			case XSLT_SERVICE:
				componentConfig = createComponentConfig((XSLTServiceAsset) asset);
				break;

			// Create Component for the Specification asset
			case SPECIFICATION:
				componentConfig = createComponentConfig((SpecServiceAsset) asset);
				break;

			// Create Component for the WS Connector asset
			case WS_CONNECTOR_SERVICE:
				componentConfig = createComponentConfig((WSConnectorServiceAsset) asset);
				break;

			// Create Component for the Rule Service asset
			case RULE_SERVICE:
				componentConfig = createComponentConfig((BlazeRuleServiceAsset) asset);
				break;

			// Create Component for the Document Type asset
			case ANONYMOUS_DOCUMENT_ASSET:
			case RUNTIME_NOTIFICATION_DOCUMENT_TYPE_ASSET:
			case PUBLISHABLE_DOCUMENT_TYPE_ASSET:
			case NON_PUBLISHABLE_DOCUMENT_TYPE_ASSET:
				componentConfig = createComponentConfig((NSRecordAsset) asset);
				break;

			// Create Component for the Schema asset
			case SCHEMA:
				componentConfig = createComponentConfig((NSSchemaAsset) asset);
				break;

			// Create Component for the Web Service Descriptor asset
			case WEB_SERVICE_DESCRIPTOR:
				// A descriptor that is neither a consumer nor a provider leaves the config null
				// here and so falls through to the registered handlers below.
				if (asset instanceof WSDConsumerAsset)
					componentConfig = createComponentConfig((WSDConsumerAsset) asset);
				else if (asset instanceof WSDProviderAsset)
					componentConfig = createComponentConfig((WSDProviderAsset) asset);
				break;

			// Create Component for the JMS Trigger asset
			case JMS_TRIGGER:
				componentConfig = createComponentConfig((JMSTriggerAsset) asset);
				break;

			// Create Component for the Broker Trigger asset
			case BROKER_TRIGGER:
				componentConfig = createComponentConfig((TriggerAsset) asset);
				break;

			// Create Component for the Package asset
			case PACKAGE:
				componentConfig = createComponentConfig((PackageAsset) asset);
				break;
				
			default:
				break;
			}
		}

		// See if the registered AssetHandler handlers can create a ComponentConfig
		// for this asset
		if ((componentConfig == null) && ((assetType == null) || (!AssetType.INTERFACE.equals(assetType)))) {
			List<AssetHandlerHolder> assetHandlerHolders = AssetHandlerManager.instance().getAssetHandlerHolders();
			Iterator<AssetHandlerHolder> iterator = assetHandlerHolders.iterator();
			while (iterator.hasNext()) {
				AssetHandlerHolder holder = iterator.next();
				AssetHandler handler = holder.getAssetHandler();
				// The first handler to return a non-null config wins, so the order of the holder
				// list from AssetHandlerManager decides which handler claims an asset that several
				// could handle.
				componentConfig = handler.extract(asset, messages);
				if (componentConfig != null) {
					break;
				}
			}
		}

		// Null is returned when neither a built-in branch nor any registered handler recognises
		// the asset; callers must expect that.
		return componentConfig;
	}

	/**
	 * Return deployer asset type for a given asset
	 * 
	 * @param asset
	 * @return
	 */
	public String getDeployerAssetType(Asset asset) {
		// The empty string, not null, marks an asset type with no deployer mapping; these strings
		// must stay in step with the implementation types passed in the createComponentConfig
		// overloads.
		String deployerAssetType = "";

		AssetType assetType = asset.getType();

		if (assetType != null) {
			switch (assetType) {
			// Flow Service asset
			case FLOW_SERVICE:
			case PROCESS_STEP_WRAPPER_SERVICE:
				deployerAssetType = "isflowservice";
				break;

			// C Service asset
			case C_SERVICE:
				deployerAssetType = "iscservice";
				break;
				
			// Java asset
			case JAVA_SERVICE:
				deployerAssetType = "isjavaservice";
				break;

			// XSLT asset
			case XSLT_SERVICE:
				deployerAssetType = "isxsltservice";
				break;

			// Specification asset
			case SPECIFICATION:
				deployerAssetType = "isspecification";
				break;

			// WS Connector asset
			case WS_CONNECTOR_SERVICE:
				deployerAssetType = "iswsconnector";
				break;

			// Rule Service asset
			case RULE_SERVICE:
				deployerAssetType = "blazeruleservice";
				break;

			// Document Type asset
			case ANONYMOUS_DOCUMENT_ASSET:
			case RUNTIME_NOTIFICATION_DOCUMENT_TYPE_ASSET:
			case PUBLISHABLE_DOCUMENT_TYPE_ASSET:
			case NON_PUBLISHABLE_DOCUMENT_TYPE_ASSET:
				deployerAssetType = "isdocumenttype";
				break;

			// Schema asset
			case SCHEMA:
				deployerAssetType = "isschema";
				break;

			// Web Service Descriptor asset
			case WEB_SERVICE_DESCRIPTOR:
				// A descriptor that is neither a consumer nor a provider keeps the empty-string
				// default.
				if (asset instanceof WSDConsumerAsset)
					deployerAssetType = "iswsdconsumer";
				else if (asset instanceof WSDProviderAsset)
					deployerAssetType = "iswsdprovider";
				break;

			// JMS Trigger asset
			case JMS_TRIGGER:
				deployerAssetType = "isjmstrigger";
				break;

			// Broker Trigger asset
			case BROKER_TRIGGER:
				deployerAssetType = "istrigger";
				break;

			// Package asset
			case PACKAGE:
				deployerAssetType = "ispackage";
				break;
			default:
				break;
			}
		}
		return deployerAssetType;
	}
}
