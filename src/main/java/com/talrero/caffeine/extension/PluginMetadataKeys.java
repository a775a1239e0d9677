package com.talrero.caffeine.extension;

/** 
 * Keys that have predefined meanings in the IData returned by getDeploymentData
 * of stateful plugins.
 */
public class PluginMetadataKeys
{
	/**
	 * Only constants are held, yet a single shared instance is still handed out and the
	 * constructor is private.
	 */
	private static PluginMetadataKeys _this=new PluginMetadataKeys();
	
	public static final String CLASSNAME="className";
	/**
	 * This is a file name, unlike the other constants, which are IData keys.
	 */
	public static final String META_CNF_FILE_NAME="meta.cnf";
	public static final String PLUGIN_DEPLOYMENT_REC="pluginDeploymentRec";
	public static final String PLUGIN_DEPLOYMENT="pluginDeployment";
	public static final String DEFAULT_I18N_JARNAME = "default_i18n_jarName";
	public static final String HELP_JARNAME = "help_jarName";

	private PluginMetadataKeys(){}

	public static PluginMetadataKeys getInstance()
	{
		return _this;
	}
}
