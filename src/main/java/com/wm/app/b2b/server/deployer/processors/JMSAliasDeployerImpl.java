/*
 * Moves JMS connection aliases between servers through "jms" data files and "isjmsalias" component
 * configs. `extract` reads the alias list from the server root, skips two named aliases, and
 * attaches the password handle. It then records references (a JNDI alias or a package) and turns
 * connection fields into substitutable properties, removing most of them from the stored data.
 * `deploy` first lists the aliases already on the target, then reads each file and writes the
 * component's property values back into it. It calls updateConnectionAlias for known names and
 * createConnectionAlias for new ones. Per-alias failures are counted and reported in a closing
 * summary.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.OutboundPasswordAdministrator;
import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.Server;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.ComponentConfigFactory;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.config.DisplayNameConstants;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.app.b2b.server.jms.ConnectionAlias;
import com.wm.app.b2b.server.jms.JMSSubsystem;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.passman.PasswordManagerException;
import com.wm.util.security.WmSecureString;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class JMSAliasDeployerImpl extends AbstractDeployerImpl{
    /**
     * the association type key name in the alias data
     */
    private static final String KEY_ASSOCIATION_TYPE = "associationType";

    public String getAssetImplementationType() {
        return "isjmsalias";
    }

    public List<ComponentConfig> extract(FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
        List<ComponentConfig> jmsCfgs = new ArrayList<ComponentConfig>();
        File rootDir = fileHandler.getResources().getRootDir();

        IData[] aliases = JMSSubsystem.getAliasesData(rootDir);
        
        int successCount = 0;
        int failCount = 0;

        // With a null alias array nothing is extracted and the summary reports zero successes and
        // zero failures.
        if (aliases != null) {
            for (IData aliasData : aliases) {
                IDataCursor cursor = aliasData.getCursor();
                String aliasName = IDataUtil.getString(cursor, "aliasName");
                // These two aliases are left out entirely and counted neither as success nor as
                // failure.
                if (aliasName.equals("DEFAULT_IS_JMS_CONNECTION") || aliasName.equals("PE_NONTRANSACTIONAL_ALIAS"))
                {
                	/* We need to ignore both */
                	continue;	
                }

                // Created before the try so the error handler always has the component to name in
                // its message.
                ComponentConfig componentCfg = createComponentConfigForJMSAlias(aliasName);
                try {
                	/* explicitly add the password handle to the alias data */
                	IDataUtil.put(cursor, "passwordHandle", ConnectionAlias.constructPasswordHandle(aliasName));

                    
                    // Order matters. The handle must be put first because
                    // `addSubstitutableParameters` reads and then removes it. `addDependency` must
                    // run before it too, since jndi_jndiAliasName is removed there.
                    addDependency(aliasData, componentCfg);
                    addSubstitutableParameters(aliasName, aliasData, componentCfg);
                    // Written after the field removals, so the file holds only what is left. The
                    // removed values live on as the component's properties.
                    addJMSAliasDataToZipFile(aliasData, componentCfg.getName(), fileHandler);

                    jmsCfgs.add(componentCfg);
                    
                    successCount++;
                }
                catch (Exception ex) {
                    handleErrorOnExtract(messages, ex, componentCfg);
                    failCount++;
                }

            }
        }
        handleSummaryOnExtract(messages, successCount, failCount);

        return jmsCfgs;
    }

    @Override
    public void createPartialContribution(List<String> assetNames, CompositeConfig inCompositeConfig, CompositeConfig outCompositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages) throws  DeployerException {
        String dirName = "jms"; 
        super.createPartialContribution(assetNames, inCompositeConfig, outCompositeConfig, fileHandler, messages, dirName);
 
    }

    public void deploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
        List<ComponentConfig> components = compositeConfig.getComponents(getAssetImplementationType());
        String dirNm = "jms";
        int successCount = 0;
        int failCount = 0;

        // Fetched once before the loop; the names collected here decide create versus update for
        // every component.
        IData[] serverJMSAiases = getServerJMSAliases();
        List<String> aliasList = new ArrayList<String>();
        if(serverJMSAiases != null){
        	for (int i = 0; i < serverJMSAiases.length; i++) {
				IData jmsAlias = serverJMSAiases[i];
				String aliasName = IDataUtil.getString(jmsAlias.getCursor(), "aliasName");
				aliasList.add(aliasName);
			}
        }
        
        String serviceName = null; 
        String newJMSAliasName;
        IData newJMSAliasData;
        for (ComponentConfig component : components) {
            try {
            	newJMSAliasData = getJMSDetailsFromComponent(component, fileHandler, dirNm);
            	IDataCursor ccCursor = newJMSAliasData.getCursor();
            	newJMSAliasName = IDataUtil.getString(ccCursor, "aliasName");
            	// If the target already has alias "A", a component for "A" calls
            	// updateConnectionAlias and a component for "B" calls createConnectionAlias.
            	if(aliasList.contains(newJMSAliasName)){
            		serviceName = "updateConnectionAlias"; 
            	}else{
            		serviceName = "createConnectionAlias";
            	}
            	
            	//To substitute with the substitutable properties
            	List<PropertyConfig> properties = component.getProperties();
            	// Puts each property back into the alias data, restoring the fields stripped
            	// during extract with their possibly substituted values. For example, property
            	// user="svc" sets "user" to "svc", and the password goes in as plain text.
            	for(PropertyConfig propertyConfig : properties){
            		IDataUtil.put(ccCursor, propertyConfig.getName(), propertyConfig.getValue());
            	}
            	// The cursor is released before the data is passed to the service.
            	ccCursor.destroy();
	
				executeService("wm.server.jms", serviceName, newJMSAliasData);
				
                successCount++;

            } catch (Exception ex) {
                handleErrorOnDeploy(messages, ex, component);
                failCount++;
            }
        }

        handleSummaryOnDeploy(messages, successCount, failCount);
    }

    /**
     * JNDI aliases get a "run" reference to their JNDIAlias component. Native aliases get a
     * "design" reference to the ISPackage named by classLoader, unless classLoader is
     * INTEGRATION_SERVER. For example, type "1" with classLoader "MyPkg" references
     * `formRuntimeComponentName("ISPackage","MyPkg")`.
     */
    private void addDependency(IData aliasData, ComponentConfig componentConfig) {
        IDataCursor cur = aliasData.getCursor();

        // A missing or non-numeric value throws NumberFormatException, which `extract` catches and
        // counts as a failed alias.
        int associationType = Integer.valueOf(IDataUtil.getString(cur, KEY_ASSOCIATION_TYPE)).intValue();
        
        if (associationType == 0) { // JNDI
            String jndiAlias = IDataUtil.getString(cur, "jndi_jndiAliasName");
            componentConfig.addReference(jndiAlias, DeployerUtils.formRuntimeComponentName("JNDIAlias", jndiAlias), jndiAlias, "run");  
        } else if (associationType == 1) { // Native
            String classLoader = IDataUtil.getString(cur, "classLoader");
            if (!classLoader.equals("INTEGRATION_SERVER")) {
                componentConfig.addReference(classLoader, DeployerUtils.formRuntimeComponentName("ISPackage", classLoader), classLoader, "design");
            }
        }

    }

    /**
     * Each property takes the alias field's value, or "" when the field is absent. Only the fields
     * for the alias's association type are added beyond the common ones.
     */
    private void addSubstitutableParameters(String aliasName, IData aliasData, ComponentConfig componentConfig) throws  PasswordManagerException{
    	IDataCursor cur = aliasData.getCursor();

        String propValue = IDataUtil.getString(cur, "clientID");
        componentConfig.addProperty(new PropertyConfig("clientID", propValue != null ? propValue : "", DisplayNameConstants.getDisplayName("clientID")));

        propValue = IDataUtil.getString(cur, "user");
        componentConfig.addProperty(new PropertyConfig("user", propValue != null ? propValue : "", DisplayNameConstants.getDisplayName("user")));
      
        // The password is resolved through the handle put in by `extract`. The handle is then
        // removed so it is not stored, and the property is marked secure.
        propValue = retrieveSecurityCredential(IDataUtil.getString(cur, "passwordHandle"));
        IDataUtil.remove(cur, "passwordHandle");
        PropertyConfig property = new PropertyConfig("password", propValue != null ? propValue : "", DisplayNameConstants.getDisplayName("password"));
        property.setSecure(true);
        componentConfig.addProperty(property);

        propValue = IDataUtil.getString(cur, "csqSize");
        componentConfig.addProperty(new PropertyConfig("csqSize", propValue != null ? propValue : "", DisplayNameConstants.getDisplayName("csqSize")));

        propValue = IDataUtil.getString(cur, "csqDrainInOrder");
        componentConfig.addProperty(new PropertyConfig("csqDrainInOrder", propValue != null ? propValue : "", DisplayNameConstants.getDisplayName("csqDrainInOrder")));

        propValue = IDataUtil.getString(cur, "optTempQueueCreate");
        componentConfig.addProperty(new PropertyConfig("optTempQueueCreate", propValue != null ? propValue : "", DisplayNameConstants.getDisplayName("optTempQueueCreate")));

        propValue = IDataUtil.getString(cur, "manageDestinations");
        componentConfig.addProperty(new PropertyConfig("manageDestinations", propValue != null ? propValue : "", DisplayNameConstants.getDisplayName("manageDestinations")));

        propValue = IDataUtil.getString(cur, "allowNewConnectionPerTrigger");
        componentConfig.addProperty(new PropertyConfig("allowNewConnectionPerTrigger", propValue != null ? propValue : "", DisplayNameConstants.getDisplayName("allowNewConnectionPerTrigger")));

        int associationType = Integer.valueOf(IDataUtil.getString(cur, KEY_ASSOCIATION_TYPE)).intValue();

        if (associationType == 0) { // JNDI
            propValue = IDataUtil.getString(cur, "jndi_jndiAliasName");
            componentConfig.addProperty(new PropertyConfig("jndi_jndiAliasName", propValue != null ? propValue : "", DisplayNameConstants.getDisplayName("jndi_jndiAliasName")));

            propValue = IDataUtil.getString(cur, "jndi_connectionFactoryLookupName");
            componentConfig.addProperty(new PropertyConfig("jndi_connectionFactoryLookupName", propValue != null ? propValue : "", DisplayNameConstants.getDisplayName("jndi_connectionFactoryLookupName")));

        } else if (associationType == 1) { // Native
            propValue = IDataUtil.getString(cur, "nwm_brokerHost");
            componentConfig.addProperty(new PropertyConfig("nwm_brokerHost", propValue != null ? propValue : "", DisplayNameConstants.getDisplayName("nwm_brokerHost")));

            propValue = IDataUtil.getString(cur, "nwm_brokerName");
            componentConfig.addProperty(new PropertyConfig("nwm_brokerName", propValue != null ? propValue : "", DisplayNameConstants.getDisplayName("nwm_brokerName")));

            propValue = IDataUtil.getString(cur, "nwm_clientGroup");
            componentConfig.addProperty(new PropertyConfig("nwm_clientGroup", propValue != null ? propValue : "", DisplayNameConstants.getDisplayName("nwm_clientGroup")));

            propValue = IDataUtil.getString(cur, "nwm_brokerList");
            componentConfig.addProperty(new PropertyConfig("nwm_brokerList", propValue != null ? propValue : "", DisplayNameConstants.getDisplayName("nwm_brokerList")));

            propValue = IDataUtil.getString(cur, "nwm_keystore");
            componentConfig.addProperty(new PropertyConfig("nwm_keystore", propValue != null ? propValue : "", DisplayNameConstants.getDisplayName("nwm_keystore")));

            propValue = IDataUtil.getString(cur, "nwm_keystoreType");
            componentConfig.addProperty(new PropertyConfig("nwm_keystoreType", propValue != null ? propValue : "", DisplayNameConstants.getDisplayName("nwm_keystoreType")));

            propValue = IDataUtil.getString(cur, "nwm_truststore");
            componentConfig.addProperty(new PropertyConfig("nwm_truststore", propValue != null ? propValue : "", DisplayNameConstants.getDisplayName("nwm_truststore")));
        }

        //we do not want these in the final IData
        IDataUtil.remove(cur, "clientID");
        IDataUtil.remove(cur, "user");
        IDataUtil.remove(cur, "password");
        // The removals mirror the type-specific properties above. csqSize, csqDrainInOrder,
        // optTempQueueCreate, manageDestinations and allowNewConnectionPerTrigger stay in the
        // data, and deploy overwrites them with their property values.
        if (associationType == 0) { // JNDI
            IDataUtil.remove(cur, "jndi_jndiAliasName");
            IDataUtil.remove(cur, "jndi_connectionFactoryLookupName");
        } else if (associationType == 1) { // Native
            IDataUtil.remove(cur, "nwm_brokerHost");
            IDataUtil.remove(cur, "nwm_brokerName");
            IDataUtil.remove(cur, "nwm_clientGroup");
            IDataUtil.remove(cur, "nwm_brokerList");
            IDataUtil.remove(cur, "nwm_keystore");
            IDataUtil.remove(cur, "nwm_keystoreType");
            IDataUtil.remove(cur, "nwm_truststore");
        }
        cur.destroy();
    }
    
    /**
     * method to get the entry for given handle from the password-manager
     * @param handle
     * @return
     * @throws PasswordManagerException
     */
    private String retrieveSecurityCredential(String handle) throws PasswordManagerException {
        // Starts the outbound password manager from the server config directory when none exists
        // yet. Returns null when no entry is found, which the caller turns into "".
        String plainStr = null;
        if (OutboundPasswordManager.getPasswordManager() == null) {
            OutboundPasswordAdministrator.initWithAbsolutePathnames(Server.getConfDir());
        }
        WmSecureString secPw = OutboundPasswordManager.retrievePassword(handle);
        if (secPw != null) {
            plainStr = secPw.toString();
        }
        return plainStr;
    }
    
    
    /**
     * The component name comes from `formRuntimeComponentName("JMSAlias", aliasName)`, while the
     * display name keeps the raw alias name.
     */
    private ComponentConfig createComponentConfigForJMSAlias(String aliasName) {
        ComponentConfig componentCfg = ComponentConfigFactory.createComponentConfig(DeployerUtils.formRuntimeComponentName("JMSAlias", aliasName), getAssetImplementationType());
        componentCfg.setDisplayName(aliasName);
        return componentCfg;
    }

    /**
     * The "jms" directory must match the one used by `deploy` and `createPartialContribution`.
     */
    private void addJMSAliasDataToZipFile(IData data, String name, FileHandler fileHandler) throws Exception {
    	String fileName = fileHandler.getDataFileName(name);
        fileHandler.addFile("jms", fileName, data);
    }

    /*
     * Calls wm.server.jms:getConnectionAliasReport on the server and gets all the 
     * JMS Aliases present on the target server.
     */
    private IData[] getServerJMSAliases() throws DeployerException {
    	// Stays null when the report has no aliasDataList. `deploy` then finds no existing names
    	// and creates every alias.
    	IData[] jmsAliases = null;
    	IData pipeline = executeService("wm.server.jms", "getConnectionAliasReport", IDataFactory.create());
    	IDataCursor cursor = pipeline.getCursor();
		if (cursor.first("aliasDataList")) {
			jmsAliases = (IData[]) cursor.getValue();	
    	} 
    	
    	return jmsAliases;
	}
	
    private IData getJMSDetailsFromComponent(ComponentConfig component, FileHandler fileHandler, String dirNm) throws DeployerException, IOException {
    	// Recomputes the file name with the same `getDataFileName` call `extract` used, so the
    	// lookup finds the stored alias data.
    	String fileNm = fileHandler.getDataFileName(component.getName());
    	return fileHandler.getFileAsIData(dirNm, fileNm);
	}

 
}
