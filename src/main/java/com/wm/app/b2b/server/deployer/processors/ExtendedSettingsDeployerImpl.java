/*
 * Handles the extended settings, the server.cnf properties that the server lists as visible.
 * Extraction turns each listed key that has a value into one component holding one property, and
 * writes all of them to a single data file. Deployment gathers every property of the "isproperty"
 * components into one input, applies them through the admin settings service, and then marks them
 * visible together with the names already listed. Partial contribution copies the requested
 * components and, if any match, that data file.
 */
package com.wm.app.b2b.server.deployer.processors;

import com.talrero.deployer.common.acdl.AcdlReportMessage;
import com.wm.app.b2b.server.deployer.DeployerException;
import com.wm.app.b2b.server.deployer.config.ComponentConfig;
import com.wm.app.b2b.server.deployer.config.ComponentConfigFactory;
import com.wm.app.b2b.server.deployer.config.CompositeConfig;
import com.wm.app.b2b.server.deployer.config.PropertyConfig;
import com.wm.app.b2b.server.deployer.repository.FileHandler;
import com.wm.app.b2b.server.deployer.utils.DeployerUtils;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataFactory;
import com.wm.data.IDataUtil;
import com.wm.util.Values;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Properties;
import java.util.StringTokenizer;

/**
 * Deployer implementation for Extended Settings. Extended settings are set of server.cnf properties
 * This will be extracted from and deployed to the server
 */
public class ExtendedSettingsDeployerImpl extends AbstractDeployerImpl {
	private final String CONFIG_FILE = "server.cnf";

	/**
	 * The server.cnf file is resolved through the FileHandler's resources rather than through a
	 * fixed path.
	 */
	@Override
	protected File getConfigFile(FileHandler fileHandler) {
		return fileHandler.getResources().getConfigFile((CONFIG_FILE));
	}

	/**
	 * This method returns extended settings marked visible
	 * 
	 * @param serverCnf
	 * @return
	 */
	private Properties getExtendedSettingsVisible(Properties serverCnf) {
		// The list is semicolon-separated, and keys missing from server.cnf are dropped. For
		// example, "a;b" with only a set in server.cnf yields just {a}.
		Properties extendedSettingsVisible = new Properties();

		String value = serverCnf.getProperty("watt.server.extendedSettingsList");
		if (value != null) {
			StringTokenizer st = new StringTokenizer(value, ";");
			while (st.hasMoreTokens()) {
				String visiblePropertyKey = st.nextToken();
				String visiblePropertyValue = serverCnf.getProperty(visiblePropertyKey);
				if (visiblePropertyKey != null && visiblePropertyValue != null) {
					extendedSettingsVisible.put(visiblePropertyKey, visiblePropertyValue);
				}
			}
		}
		return extendedSettingsVisible;
	}

	/** {@inheritDoc} */
	public List<ComponentConfig> extract(FileHandler fileHandler,
			List<AcdlReportMessage> messages) throws DeployerException {
		List<ComponentConfig> components = new ArrayList<ComponentConfig>();
		Properties serverCnf = null;
		try {
			// A failure to read server.cnf aborts extraction of all settings.
			serverCnf = loadServerCnf(fileHandler);
		} catch (IOException ex) {
			throw new DeployerException(ex);
		}

		Properties extendedProperties = getExtendedSettingsVisible(serverCnf);
		Iterator iter = extendedProperties.keySet().iterator();
		int successCount = 0;
		int failCount = 0;
		while (iter.hasNext()) {
			String key = (String) iter.next();
			// The component name is built from "ISProperty" and the key, while the display name is
			// the bare key.
			ComponentConfig componentConfig = ComponentConfigFactory
					.createComponentConfig(DeployerUtils.formRuntimeComponentName(
							"ISProperty", key), getAssetImplementationType());
			componentConfig.setDisplayName(key);
			components.add(componentConfig);
			String value = (String) extendedProperties.get(key);
			PropertyConfig propConfig = new PropertyConfig(key, value);
			componentConfig.addProperty(propConfig);
			successCount++;
		}
		// One data file holds every extracted visible setting, stored under the root because the
		// folder argument is null.
		String fileName = fileHandler
				.getDataFileName(getAssetImplementationType());
		fileHandler.addFile(null, fileName, extendedProperties);
		handleSummaryOnExtract(messages, successCount, failCount);
		return components;

	}

	/** {@inheritDoc} */
	public void deploy(CompositeConfig compositeConfig,
			FileHandler fileHandler, List<AcdlReportMessage> messages)
			throws DeployerException {
		List<ComponentConfig> components = compositeConfig
				.getComponents(getAssetImplementationType());
		IData input = IDataFactory.create();
		IDataCursor cursor = input.getCursor();
		int successCount = 0;
		int failCount = 0;
		Values visibleProperties = new Values();
		// All properties from all components go into one input, so a single setSettings call
		// applies every setting.
		for (ComponentConfig component : components) {
			List<PropertyConfig> properties = component.getProperties();
			for (PropertyConfig propertyConfig : properties) {
				IDataUtil.put(cursor, propertyConfig.getName(),
						propertyConfig.getValue());
				successCount++;
				// Every deployed name is also marked "on" so that it becomes visible.
				visibleProperties.put(propertyConfig.getName(), "on");
			}
		}
		// The admin services are called only if at least one property was found; an empty
		// composite produces just the summary.
		if (successCount > 0) {
			executeService("wm.server.admin", "setSettings", input);
			// The already-visible names come from the JVM system property, not from server.cnf.
			// They are re-marked so that they stay visible alongside the newly deployed ones.
			String visibleProps=System.getProperty("watt.server.extendedSettingsList");
			if(visibleProps!=null){
				StringTokenizer st = new StringTokenizer(visibleProps, ";");
				while (st.hasMoreTokens()) {
					String visiblePropertyKey = st.nextToken();
					if (visiblePropertyKey != null) {
						visibleProperties.put(visiblePropertyKey, "on");
					}
				}
			}
			executeService("wm.server.admin", "setExtendedSettingsVisible",
					visibleProperties);
		}

		handleSummaryOnDeploy(messages, successCount, failCount);
	}

	/** {@inheritDoc} */
	public void createPartialContribution(List<String> assetNames,
			CompositeConfig inCompositeConfig, CompositeConfig outCompositeConfig,
			FileHandler fileHandler, List<AcdlReportMessage> messages) throws DeployerException {
		boolean found = false;
		
		List<ComponentConfig> components = inCompositeConfig
				.getComponents(getAssetImplementationType());
		for (ComponentConfig component : components) {
			String componentName = component.getName();
			// Components are matched on their component name, such as the one formed at
			// extraction, not on their display name.
			if ( assetNames.contains(componentName) ) {
				outCompositeConfig.addComponent(component);
				found = true; 
			}
		}
		// The data file is copied once, as it stands, however many settings matched; nothing is
		// copied when none match.
		if(found){
			String fileName = fileHandler
			.getDataFileName(getAssetImplementationType());
	        fileHandler.copyFile(null,fileName);
		}
	}
	
    /** {@inheritDoc} */
    protected String getAssetName() {
       return "ISProperty";
    }
    
   /** {@inheritDoc} */
   public String getAssetImplementationType() {
      return "isproperty";
   }
}
