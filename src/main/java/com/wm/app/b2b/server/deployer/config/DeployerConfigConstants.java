/*
 * Gathers the string constants the config classes share: the element and attribute names that
 * CompositeConfig and ComponentConfig write in getXML and read in fromXML, and the implementation
 * type codes for assets. It also holds the namespaces stamped on the documents, the export types
 * that ComponentConfig.addReference tests, and property labels. Every member is static, and
 * NS_ASSETS is filled in the static block when the class loads.
 */
package com.wm.app.b2b.server.deployer.config;

import com.talrero.deployer.common.acdl.AcdlConstants;

import java.util.ArrayList;
import java.util.List;

/**
 * This class stores various constants for use by the package deployer
 */

public class DeployerConfigConstants {
	
	// XML tags
	public static final String COMPOSITE_TAG =                         "asset_composite";

	/**
	 * Each component is written and read as an asset element in the ACDL namespace.
	 */
	public static final String COMPONENT_TAG =                         "asset";
	public static final String COMPONENTS_TAG =                        "components";

	public static final String SERVICE_TAG =                           "service";
	public static final String SERVICES_TAG =                          "services";

	/**
	 * Used as an attribute name, not an element, on both the composite and the asset elements.
	 */
	public static final String NAME_TAG =                              "name";
	/**
	 * Written only when a component's display name is non-blank.
	 */
	public static final String DISPLAY_NAME_TAG =                      "displayName";

	public static final String VALUE_TAG =                             "value";

	/**
	 * Attribute that CompositeConfig.getXML sets, with ESB_NS as its value.
	 */
	public static final String TARGET_NAMESPACE_TAG =                  "targetNamespace";

	public static final String IS_SECURE_TAG =                         "isSecure";

	/**
	 * Child element read by fromXML on both composites and components.
	 */
	public static final String IMPLEMENTATION_TAG =                    "implementation.generic";

	public static final String TYPE_TAG =                              "type";

	public static final String NAMESPACE_TAG =                         "namespace";

	/**
	 * A component's references appear as dependsOn children.
	 */
	public static final String REFERENCE_TAG =                         "dependsOn";
	public static final String REFERENCES_TAG =                        "references";

	public static final String PROPERTY_TAG =                          "property";
	public static final String PROPERTIES_TAG =                        "properties";

	/**
	 * Composite children with this name are parsed as BuildPropertyConfig and merged into the
	 * properties list.
	 */
	public static final String BUILD_PROPERTY_TAG =						"buildInfo";
	
	public static final String TARGET_TAG =                            "target";

	// Implementation types
	public static final String IMPL_TYPE_ESBPACKAGE =                  "ispackage";
	/**
	 * Type code for configuration assets; like the package code, it is not put into NS_ASSETS.
	 */
	public static final String IMPL_TYPE_ESBCONFIGURATION =            "isconfiguration";
 
	// List Publish Assets
	public static final String IMPL_TYPE_ESBSERVICE =                  "isservice";
	public static final String IMPL_TYPE_FLOW_SERVICE =               "isflowservice";
	public static final String IMPL_TYPE_JAVA_SERVICE =               "isjavaservice";
	public static final String IMPL_TYPE_C_SERVICE =                   "iscservice";
	public static final String IMPL_TYPE_XSLT_SERVICE =               "isxsltservice";
	public static final String IMPL_TYPE_DOC_TYPE =                   "isdocumenttype";
	public static final String IMPL_TYPE_SPECIFICATION =               "isspecification";
	public static final String IMPL_TYPE_SCHEMA =                      "isschema";
	public static final String IMPL_TYPE_TRIGGER =                     "istrigger";
	public static final String IMPL_TYPE_JMSTRIGGER =                  "isjmstrigger";
	public static final String IMPL_TYPE_WSCONNECTOR =                 "iswsconnector";
	public static final String IMPL_TYPE_WSD_PROVIDER =                "iswsdprovider";
	public static final String IMPL_TYPE_WSD_CONSUMER =                "iswsdconsumer";
	/**
	 * The folder and file codes are declared among the publish types but are not added to
	 * NS_ASSETS.
	 */
	public static final String IMPL_TYPE_ESB_FOLDER =                  "isfolder";
	public static final String IMPL_TYPE_ESB_FILE =                    "isfile";	
	public static final String IMPL_TYPE_BLAZE_RULE_SERVICE =         "blazeruleservice";

	
	// Public list
	public static final List<String> NS_ASSETS =                        new ArrayList<String>();
	static {
		// Fills the list with fourteen codes: the service variants, document type, specification,
		// schema, both trigger kinds, the connector and provider/consumer codes, and the rule
		// service code.
		NS_ASSETS.add(IMPL_TYPE_ESBSERVICE);
		NS_ASSETS.add(IMPL_TYPE_FLOW_SERVICE);
		NS_ASSETS.add(IMPL_TYPE_JAVA_SERVICE);
		NS_ASSETS.add(IMPL_TYPE_C_SERVICE);
		NS_ASSETS.add(IMPL_TYPE_XSLT_SERVICE);
		NS_ASSETS.add(IMPL_TYPE_DOC_TYPE);
		NS_ASSETS.add(IMPL_TYPE_SPECIFICATION);
		NS_ASSETS.add(IMPL_TYPE_SCHEMA);
		NS_ASSETS.add(IMPL_TYPE_TRIGGER);
		NS_ASSETS.add(IMPL_TYPE_JMSTRIGGER);
		NS_ASSETS.add(IMPL_TYPE_WSCONNECTOR);
		NS_ASSETS.add(IMPL_TYPE_WSD_PROVIDER);
		NS_ASSETS.add(IMPL_TYPE_WSD_CONSUMER);
		NS_ASSETS.add(IMPL_TYPE_BLAZE_RULE_SERVICE);
	}
		
	// Native assets
	public static final String IMPL_TYPE_SCHEDULED_TASK =              "istask";
	/**
	 * These native codes, and the JMS alias code below, are kept outside NS_ASSETS.
	 */
	public static final String IMPL_TYPE_PORT =                        "isport";
	public static final String IMPL_TYPE_USER =                        "isuser";
	public static final String IMPL_TYPE_JNDI_ALIAS =                  "isjndialias";
	public static final String IMPL_TYPE_GROUP =                       "isgroup";
	public static final String IMPL_TYPE_ACL =                         "isacl";
	public static final String IMPL_TYPE_EXTENDED_SETTING =            "isproperty";

	
	public static final String IMPL_TYPE_JMS_ALIAS =                	"isjmsalias";

	public static final String USER_NAME_PREFIX =                      "User";
	public static final String JNDI_ALIAS_NAME_PREFIX =                "JNDIAlias";
	public static final String JMS_ALIAS_NAME_PREFIX =                 "JMSAlias";
	public static final String PORT_NAME_PREFIX =                      "Port";
	public static final String ACL_NAME_PREFIX =                       "Acl";
	public static final String GROUP_NAME_PREFIX =                     "Group";
	public static final String SCHEDULED_TASK_NAME_PREFIX =            "Task";
	public static final String EXTENDED_SETTINGS_NAME_PREFIX =         "ISProperty";
	public static final String PACKAGE_NAME_PREFIX =                   "ISPackage";

	public static final String MINIMUM_TARGET_VERSION_PROP_NAME =      "MinimumTargetRuntimeVersion";

	public static final String BUILD_TIMESTAMP_PROP_NAME =             "BuildTimestamp";
	public static final String BUILD_VERSION_PROP_NAME =               "BuildVersion";
	/**
	 * Attribute on the composite root, whose value getXML takes from Build.getVersion at write
	 * time.
	 */
	public static final String RUNTIME_VERSION_ATTRIB_NAME =           "runtimeVersion";

	/**
	 * Every element the config classes build or look up uses this namespace. A document whose
	 * elements sit in another namespace therefore yields no properties or assets when parsed.
	 */
	public static final String ACDL_NS =                      		   "http://namespaces.zallador.com/acdl/1.0";
	/**
	 * Taken from the AcdlConstants value IS and written as the composite's targetNamespace.
	 */
	public static final String ESB_NS =                            	AcdlConstants.SAGApplicationNs.IS.getFullNs();
	/**
	 * This and REPOSITORY_FOLDER both take the name of the same IS value, so they are equal
	 * strings.
	 */
	public static final String ESB_NAME =                          	AcdlConstants.SAGApplicationNs.IS.name();
	public static final String REPOSITORY_FOLDER =                 	AcdlConstants.SAGApplicationNs.IS.name();

	// Export types
	public static final String DESIGN_ASSETS =                         "design";
	/**
	 * Besides design, these are the other export types. With either of them
	 * ComponentConfig.addReference keeps every reference, native targets included.
	 */
	public static final String RUN_ASSETS =                            "run";
	public static final String ALL_ASSETS =                            "all";

	// Package Properties
	public static final String PACKAGE_PROP_VERSION =                   "Version";
	/**
	 * These package property labels contain spaces, so they cannot serve as XML element or
	 * attribute names.
	 */
	public static final String PACKAGE_PROP_DESCR =                     "Description";
	public static final String PACKAGE_PROP_BUILD_NUM =                 "Build Number";
	public static final String PACKAGE_PROP_PATCH_NUM =  				"Previous Patches Included";
	
	public static final String PACKAGE_PROP_JVM_VERSION =               "Minimum Version of JVM";
	public static final String PACKAGE_PROP_TARGET_PACKAGE_VERSION =    "Version of Target Package";
	public static final String PACKAGE_PROP_SRC_SERVER_VERSION =        "Version of Source Integration Server";
	public static final String PACKAGE_PROP_TARGET_SERVER_VERSION =     "Version of Target Integration Server";

	
}
