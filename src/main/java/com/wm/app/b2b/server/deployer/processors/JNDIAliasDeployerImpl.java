/*
 * Turns the server's JNDI aliases into deployment components and later writes them back through
 * server services. extract reads every alias name from JNDIConfigurationManager and builds one
 * component per alias. The provider URL, failover list, principal and stored credential become
 * editable properties, and the rest of the alias data is written to the "jndi" directory through
 * the FileHandler. deploy first records which aliases the server already holds and caches their
 * credentials in passwdMap, then rebuilds each component's alias data from its file and properties
 * and sends it to setJNDIAliasData. A failure for one alias is reported in messages and counted,
 * and the loop goes on.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.ComponentConfigFactory;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.config.DisplayNameConstants;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.app.b2b.server.jndi.JNDIConfigurationManager;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.passman.PasswordManagerException;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class JNDIAliasDeployerImpl extends AbstractDeployerImpl {

	/**
	 * deploy selects components by this type and createComponentConfigForJNDIAlias stamps it on
	 * new ones, so the three must stay equal.
	 */
	public String getAssetImplementationType() {
		return "isjndialias";
	}

	public List<ComponentConfig> extract(
			FileHandler fileHandler, List<AcdlReportMessage> messages) 
			throws DeployerException {

		ArrayList<ComponentConfig> jndiCfgs = new ArrayList<ComponentConfig>();
		File rootDir = fileHandler.getResources().getRootDir();
		JNDIConfigurationManager jndiMgr = JNDIConfigurationManager.getInstance(rootDir);
		String[] jndiAliasNames = jndiMgr.getJNDIAliasNames();
		int successCount = 0;
		int failCount = 0;
		for (int i=0; i< jndiAliasNames.length; i++) {
			// Declared outside the try so the error handler gets the component; it is still null
			// if the failure came before createComponentConfigForJNDIAlias returned.
			ComponentConfig config = null;
			try {
				String jndiAliasName = jndiAliasNames[i];
				IData jndiAliasData = jndiMgr.getAsData(jndiAliasName);
				config = createComponentConfigForJNDIAlias(jndiAliasName);
				// Must run before the file is written: it removes the four connection keys from
				// jndiAliasData, so the stored file lacks them and only the properties carry them.
				addSubstitutableParameters(jndiAliasName, jndiAliasData, config);
				addJNDIAliasDataToZipFile(jndiAliasData, config.getName(), fileHandler);
				jndiCfgs.add(config);
				successCount++;
			} catch (Exception ex) {
				handleErrorOnExtract(messages, ex, config);
				failCount++;
			}
		}
		handleSummaryOnExtract(messages, successCount, failCount);
		return jndiCfgs;
	}

	public void createPartialContribution(
			List<String> assetNames, 
			CompositeConfig inCompositeConfig, 
			CompositeConfig outCompositeConfig, 
			FileHandler fileHandler,
			List<AcdlReportMessage> messages) 
	throws DeployerException {
		// Must match the directory that addJNDIAliasDataToZipFile writes and that deploy reads.
		String dirName = "jndi";
		super.createPartialContribution(assetNames, 
				inCompositeConfig, 
				outCompositeConfig, 
				fileHandler, 
				messages,
				dirName);
	}
	
	public void deploy(CompositeConfig compositeConfig, FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
        List<ComponentConfig> components = compositeConfig.getComponents(getAssetImplementationType());
        String dirNm = "jndi";
		int successCount = 0;
		int failCount = 0;
		// This is null when the service result lacks aliasDataAry; aliasList then stays empty and
		// every component is marked new.
		IData [] serverJNDIAliases = getServerJNDIAliases();
		List<String> aliasList = new ArrayList<String>();
			if(serverJNDIAliases != null){
				for (int i = 0; i < serverJNDIAliases.length; i++) {
				IData jndiAlias = serverJNDIAliases[i];
				IDataCursor idc = jndiAlias.getCursor();
				String aliasName=IDataUtil.getString(idc, "aliasName");
				aliasList.add(aliasName);
				try {
					// A failed credential lookup is only printed, so the alias stays in aliasList
					// but has no passwdMap entry.
					passwdMap.put(aliasName, retrieveSecurityCredential(aliasName));
				} catch (Exception e) {
					e.printStackTrace();
				}
				idc.destroy();
			}		
		}
      
        for (ComponentConfig component : components) {
                try {
                       IData newJNDIAliasData = getJNDIDetailsFromComponent(component, fileHandler, dirNm);
                       IDataCursor ccCursor = newJNDIAliasData.getCursor();
                       String newJNDIAliasName = IDataUtil.getString(ccCursor, "aliasName");
                      // isNew is "false" only when the server already has an alias with exactly
                      // this name.
                      if(aliasList.contains(newJNDIAliasName)){
                    	  IDataUtil.put(ccCursor, "isNew", "false");
                    }else{
                     IDataUtil.put(ccCursor, "isNew", "true");
                    }
                     // The data file keys the name as aliasName, while setJNDIAliasData receives
                     // it as jndiAliasName.
                     IDataUtil.remove(ccCursor, "aliasName");
                     IDataUtil.put(ccCursor, "jndiAliasName", newJNDIAliasName);
                       List<PropertyConfig> properties = component.getProperties();
                       for(PropertyConfig propertyConfig : properties){
                         // flag the credential as changed when it differs from the one stored on the server
                         if(propertyConfig.getName().equals("securityCredentials")){
                           String newPasswd=propertyConfig.getValue();
                           // A null passwdMap entry (alias new on the server, or its credential
                           // lookup failed) never equals a non-null value, so passwordChanged is set; a
                           // null value counts as changed only when the server holds a credential.
                           if(newPasswd == null ? passwdMap.get(newJNDIAliasName) != null : !newPasswd.equals(passwdMap.get(newJNDIAliasName))){
                                  IDataUtil.put(ccCursor, "passwordChanged", "true");
                           }
                         }
                         // Every property, the credential included, is put into the pipeline. This
                         // restores the connection keys that extraction removed from the file and
                         // replaces any value of the same key.
                         IDataUtil.put(ccCursor, propertyConfig.getName(), propertyConfig.getValue());
 
                       }
                       ccCursor.destroy();
                       // An exception here marks only this component as failed; the remaining
                       // components are still deployed.
                       executeService("wm.server.jndi", "setJNDIAliasData", newJNDIAliasData);
                      successCount++;
                } catch (Exception ex){
                       handleErrorOnDeploy(messages, ex, component);
                       failCount++;
                }
        }  
        handleSummaryOnDeploy(messages, successCount, failCount);
 }
	
	// credentials of the aliases already on the server, keyed by alias name
	Map<String, String> passwdMap= new HashMap<String, String>();
	/**
	 * Missing URL, failover or principal values become empty strings, but the credential is stored
	 * as retrieved, even if null, and marked secure. The removals change the caller's IData, which
	 * extract then writes to the file.
	 */
	private void addSubstitutableParameters(
			String aliasName,
			IData aliasData,
			ComponentConfig config) 
	throws PasswordManagerException {
		IDataCursor cur = aliasData.getCursor();
		String providerURL = IDataUtil.getString(cur, "providerURL");
		String failOverURLList = IDataUtil.getString(cur, "providerURLFailoverList");
		String secPrincipal = IDataUtil.getString(cur, "securityPrincipal");
		String secCredintial = retrieveSecurityCredential(aliasName);
		
		config.addProperty(new PropertyConfig(
				"providerURL", providerURL != null ? providerURL : "",
				DisplayNameConstants.getDisplayName("providerURL")));
		
		config.addProperty(new PropertyConfig(
				"providerURLFailoverList", failOverURLList != null ? failOverURLList : "",
				DisplayNameConstants.getDisplayName("providerURLFailoverList")));
		
		config.addProperty(new PropertyConfig(
				"securityPrincipal", secPrincipal != null ? secPrincipal : "",
				DisplayNameConstants.getDisplayName("securityPrincipal")));
		
		PropertyConfig propConfig = new PropertyConfig("securityCredentials", 
				secCredintial, 
				DisplayNameConstants.getDisplayName("securityCredentials"));
		propConfig.setSecure(true);
		config.addProperty(propConfig);
		IDataUtil.remove(cur, "providerURL");
		IDataUtil.remove(cur, "providerURLFailoverList");
		IDataUtil.remove(cur, "securityPrincipal");
		IDataUtil.remove(cur, "securityCredentials");
		cur.destroy();
	}
	
	private String retrieveSecurityCredential(String jndiAliasName) 
	throws PasswordManagerException {
		// For example, alias "orders" gives the handle "jndi_orders_credsHandle". extract and
		// deploy both go through this method, so they read the same stored credential.
		String handle = new StringBuffer("jndi_").append(jndiAliasName).append("_credsHandle").toString();
		return DeployerUtils.retrievePasswordFromHandle(handle);
	}
	
	/**
	 * The component name comes from formRuntimeComponentName, while the display name stays the
	 * bare alias name.
	 */
	private  ComponentConfig createComponentConfigForJNDIAlias(String jndiAliasName) {
		ComponentConfig componentCfg =
			ComponentConfigFactory.createComponentConfig(DeployerUtils.formRuntimeComponentName("JNDIAlias", jndiAliasName)
					, getAssetImplementationType());
		componentCfg.setDisplayName(jndiAliasName);
		return componentCfg;
	}
	
	private void addJNDIAliasDataToZipFile(IData data, String name, FileHandler fileHandler) throws Exception{
		// The file name is derived from the component name, as getJNDIDetailsFromComponent does on
		// deploy, so both sides find the same file.
		String fileName = fileHandler.getDataFileName(name);
		fileHandler.addFile("jndi", fileName, data);
	}
	
	private IData[] getServerJNDIAliases() 
	throws DeployerException {
		IData [] jndiAliases = null;
		// The service is called with an empty input pipeline and is expected to list every alias
		// on the server.
		IData pipeline = executeService("wm.server.jndi", "getJNDIAliasData", IDataFactory.create());
		IDataCursor cursor = pipeline.getCursor();
		if(cursor.first("aliasDataAry")){
			jndiAliases = (IData[])cursor.getValue();
		}
		return jndiAliases;	

	}
	
	   private IData getJNDIDetailsFromComponent(ComponentConfig component, FileHandler fileHandler, String dirNm)
	    throws DeployerException, IOException {
		   // Reverses addJNDIAliasDataToZipFile: the same name derivation and directory locate the
		   // alias data stored during extraction.
		   String fileNm = fileHandler.getDataFileName(component.getName());
	       return fileHandler.getFileAsIData(dirNm, fileNm);                                                        
	 }


}
