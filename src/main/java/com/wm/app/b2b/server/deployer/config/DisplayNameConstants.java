/*
 * Defines the string keys used for deployment configuration properties and maps each key to a
 * human-readable label. A static initializer fills one shared map when the class loads, and
 * getDisplayName looks a key up in that map. When no non-blank label exists, getDisplayName
 * returns the key itself. Several constants in different groups hold the same string, so they
 * share a single map entry and the label put last wins.
 */
package com.wm.app.b2b.server.deployer.config;

import java.util.HashMap;
import java.util.Map;

public class DisplayNameConstants {

	/**
	 * Keys for port settings. HOST_ACCESS_MODE_PROP and HOST_LIST_PROP are labelled as the IP
	 * access type and its list of hosts.
	 */
	public static final String PORT_PROP = "port";
	public static final String PKG_PROP = "pkg";
	public static final String BIND_ADDRESS_PROP = "bindAddress";
	public static final String ENABLE_PROP = "enable";
	public static final String HOST_ACCESS_MODE_PROP = "hostAccessMode";
	public static final String HOST_LIST_PROP = "hostList";
	/**
	 * Some constants lack the _PROP suffix but are used as map keys in exactly the same way.
	 */
	public static final String ENABLE_PORTS_AFTER_DEPLOY = "enablePortsAfterDeploy";
	/**
	 * The key is all lowercase, and HashMap lookups are case-sensitive, so a caller passing
	 * "secureClients" would not find this label and would get the raw key back.
	 */
	public static final String SECURE_CLIENTS_PROP = "secureclients";
	public static final String RUN_AS_USER_PROP = "runAsUser";
	public static final String TARGET_PROP = "target";
	public static final String SUSPEND_DURING_DEPLOY = "suspendDuringDeploy";
	public static final String ACTIVATE_AFTER_DEPLOY = "activateAfterDeploy";
	public static final String SUSPEND_TASKS_DURING_DEPLOY = "suspendTasksDuringDeploy";
	public static final String ACTIVATE_TASKS_AFTER_DEPLOY = "activateTasksAfterDeploy";
	/**
	 * Keys for file polling settings, labelled together in the static block.
	 */
	public static final String MONITOR_DIR_PROP = "monitorDir";
	public static final String WORK_DIR_PROP = "workDir";
	public static final String COMPLETION_DIR_PROP = "completionDir";
	public static final String ERROR_DIR_PROP = "errorDir";
	public static final String CLUSTER_ENABLED_PROP = "clusterEnabled";
	public static final String RUN_USER_PROP = "runUser";
	public static final String NFS_DIRECTORIES_PROP = "NFSDirectories";
	/**
	 * Email keys use bare names such as "host", so any caller looking up "host" gets "Host Name",
	 * whatever kind of property it belongs to.
	 */
	public static final String EMAIL_HOST_PROP = "host";
	public static final String EMAIL_SERVER_PORT_PROP = "server_port";
	
	// user name
	public static final String EMAIL_USER_PROP = "user";
	/**
	 * Holds the same string as JMS_PASSWORD_PROP, so both constants resolve to one map entry.
	 */
	public static final String EMAIL_PASSWORD_PROP = "password";
	/**
	 * Differs from RUN_USER_PROP only by letter case, so the two get separate entries, even though
	 * both carry the same label.
	 */
	public static final String EMAIL_RUN_USER_PROP = "runuser";
	
	
	/**
	 * Keys for JNDI and JMS connection settings.
	 */
	public static final String PROVIDER_URL_PROP = "providerURL";
	public static final String URL_FAILOVER_LIST_PROP = "providerURLFailoverList";
	public static final String SEC_PRINCIPAL_PROP = "securityPrincipal";
	public static final String SEC_CREDENTIAL_PROP = "securityCredentials";
	public static final String CONNECTION_CLIENTID_PROP = "clientID";
	
	// user name
	public static final String JMS_USER_PROP = "user";
	public static final String JMS_PASSWORD_PROP = "password";
	
	public static final String CLASSLOADER_TYPE_PROP = "classLoader";
	/**
	 * Prefixed keys such as "jndi_" and "nwm_" keep these settings apart from the bare email and
	 * JMS names.
	 */
	public static final String JNDI_ALIAS_PROP = "jndi_jndiAliasName";
	public static final String JNDI_CONNFACTORY_LOOKUP_PROP = "jndi_connectionFactoryLookupName";
	
	public static final String NWM_BROKER_HOST_PROP = "nwm_brokerHost";
	public static final String NWM_BROKER_NAME_PROP = "nwm_brokerName";
	public static final String NWM_CLIENT_GROUP_PROP = "nwm_clientGroup";
	public static final String NWM_BROKER_LIST_PROP = "nwm_brokerList";
	public static final String NWM_KEYSTORE_PROP = "nwm_keystore";
	public static final String NWM_KEYSTORE_TYPE_PROP = "nwm_keystoreType";
	public static final String NWM_TRUSTSTORE_PROP = "nwm_truststore";
	
	/**
	 * Keys for the CSQ size and drain order and for JMS destination and connection options.
	 */
	public static final String MAXIMUM_CSQ_SIZE = "csqSize";
	public static final String DRAIN_CSQ_IN_ORDER = "csqDrainInOrder";
	public static final String CREATE_TEMPORARY_QUEUE = "optTempQueueCreate";
	public static final String MANAGE_DESTINATIONS = "manageDestinations";
	public static final String CREATE_NEW_CONNECTION_PER_TRIGGER = "allowNewConnectionPerTrigger";
	
	/**
	 * Keys for package install behaviour and trigger suspension.
	 */
	public static final String ACTIVATE_PKG_ON_INSTALL_PROP = "activatePkgOnInstall";
	public static final String ARCHIVE_PKG_ON_INSTALL_PROP = "archivePkgOnInstall";
	public static final String COMPILE_PACKAGE = "compilePackage";
	public static final String SUSPEND_TRIGGERS_DURING_DEPLOY = "suspendTriggersDuringDeploy";
	/**
	 * This map is read by getDisplayName. It is public and mutable, so any put made by other code
	 * changes the label that every caller sees.
	 */
	public static Map<String, String> propertyToDisplayName = new HashMap<String, String>();
	
	

	static {
		// Order matters in this block: when two constants share a string, the later put overwrites
		// the earlier label.
		propertyToDisplayName.put(PORT_PROP, "Port");
		propertyToDisplayName.put(PKG_PROP, "Package Name");
		propertyToDisplayName.put(BIND_ADDRESS_PROP, "Bind Address");
		propertyToDisplayName.put(ENABLE_PROP, "Enable");
		propertyToDisplayName.put(HOST_ACCESS_MODE_PROP, "IP Access Type");
		propertyToDisplayName.put(HOST_LIST_PROP, "Hosts");
		propertyToDisplayName.put(ENABLE_PORTS_AFTER_DEPLOY,"Enable Ports After Deployment");
		propertyToDisplayName.put(SECURE_CLIENTS_PROP, "Secure Clients Only");
		propertyToDisplayName.put(RUN_AS_USER_PROP, "Run As User");
		propertyToDisplayName.put(TARGET_PROP, "Cluster Target Node");

		// File polling Display names.
		propertyToDisplayName.put(MONITOR_DIR_PROP, "Monitoring Directory");
		propertyToDisplayName.put(WORK_DIR_PROP, "Working Directory (optional)");
		propertyToDisplayName.put(COMPLETION_DIR_PROP, "Completion Directory (optional)");
		propertyToDisplayName.put(ERROR_DIR_PROP, "Error Directory (optional)");
		propertyToDisplayName.put(CLUSTER_ENABLED_PROP,"Enable Clustering");
		propertyToDisplayName.put(RUN_USER_PROP, "Run services as user");
		propertyToDisplayName.put(NFS_DIRECTORIES_PROP, "Directories are NFS mounted file system");

		// Email Server Display names.
		propertyToDisplayName.put(EMAIL_HOST_PROP, "Host Name");
		propertyToDisplayName.put(EMAIL_SERVER_PORT_PROP,"Port (optional)");
		// This "User Name" label for "user" is replaced when the JMS user label is put further
		// down, so lookups never return it.
		propertyToDisplayName.put(EMAIL_USER_PROP, "User Name");
		// The JMS password put later uses the same "Password" label, so the overwrite does not
		// change the result.
		propertyToDisplayName.put(EMAIL_PASSWORD_PROP, "Password");
		propertyToDisplayName.put(EMAIL_RUN_USER_PROP, "Run services as user");

		propertyToDisplayName.put(SUSPEND_DURING_DEPLOY, "Suspend During Deployment");
		propertyToDisplayName.put(ACTIVATE_AFTER_DEPLOY,"Activate After Deployment");
		
		propertyToDisplayName.put(SUSPEND_TASKS_DURING_DEPLOY,"Suspend Tasks During Deployment");
		propertyToDisplayName.put(ACTIVATE_TASKS_AFTER_DEPLOY,"Activate Tasks After Deployment");
			
		
		propertyToDisplayName.put(PROVIDER_URL_PROP, "Provider URL");
		propertyToDisplayName.put(URL_FAILOVER_LIST_PROP,"Provider URL Failover List");
		propertyToDisplayName.put(SEC_PRINCIPAL_PROP, "Security Principal");
		propertyToDisplayName.put(SEC_CREDENTIAL_PROP, "Security Credentials");
		propertyToDisplayName.put(CONNECTION_CLIENTID_PROP,"Connection Client ID");
		// This put replaces the email "User Name" label for the shared "user" key.
		propertyToDisplayName.put(JMS_USER_PROP, "User");
		propertyToDisplayName.put(JMS_PASSWORD_PROP, "Password");
		
		propertyToDisplayName.put(CLASSLOADER_TYPE_PROP, "Class Loader");
		propertyToDisplayName.put(JNDI_ALIAS_PROP,"JNDI Provider Alias Name");
		propertyToDisplayName.put(JNDI_CONNFACTORY_LOOKUP_PROP,"Connection Factory Lookup Name");
		
		// NWM broker Display names
		propertyToDisplayName.put(NWM_BROKER_HOST_PROP, "Broker Host");
		propertyToDisplayName.put(NWM_BROKER_NAME_PROP, "Broker Name");
		propertyToDisplayName.put(NWM_CLIENT_GROUP_PROP, "Client Group");
		propertyToDisplayName.put(NWM_BROKER_LIST_PROP, "Broker List");
		propertyToDisplayName.put(NWM_KEYSTORE_PROP, "Keystore");
		propertyToDisplayName.put(NWM_KEYSTORE_TYPE_PROP, "Keystore Type");
		propertyToDisplayName.put(NWM_TRUSTSTORE_PROP, "Truststore");
		
		// JMS connection properties.
		propertyToDisplayName.put(MAXIMUM_CSQ_SIZE, "Maximum CSQ Size (messages)");
		propertyToDisplayName.put(DRAIN_CSQ_IN_ORDER, "Drain CSQ In Order");
		propertyToDisplayName.put(CREATE_TEMPORARY_QUEUE, "Create Temporary Queue");
		propertyToDisplayName.put(MANAGE_DESTINATIONS, "Manage Destinations (webMethods JMS provider only)");
		propertyToDisplayName.put(CREATE_NEW_CONNECTION_PER_TRIGGER, "Create New Connection per Trigger (webMethods JMS provider only)");
		
		propertyToDisplayName.put(ACTIVATE_PKG_ON_INSTALL_PROP, "Activate Package On Install");
		propertyToDisplayName.put(ARCHIVE_PKG_ON_INSTALL_PROP, "Archive Package On Install");
		propertyToDisplayName.put(COMPILE_PACKAGE, "Compile Package On Install");
		propertyToDisplayName.put(SUSPEND_TRIGGERS_DURING_DEPLOY, "Suspend Triggers During Deployment");
	}

	/**
	 * Example: "port" returns "Port", and an unmapped key such as "foo" returns "foo". A null
	 * argument is allowed by HashMap.get, finds no entry and is returned as null.
	 */
	public static String getDisplayName(String propertyName){
		String val = propertyToDisplayName.get(propertyName);
		// The check trims the label, so a label made only of spaces counts as missing and the key
		// is returned in its place.
		if (val == null || val.trim().length() == 0){
			val = propertyName;
		}
		return val;
	}
}
