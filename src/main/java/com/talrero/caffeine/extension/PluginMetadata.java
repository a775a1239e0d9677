package com.talrero.caffeine.extension;

import com.talrero.caffeine.obsolete.DefaultPlugInMeta;
import com.wm.data.IData;

/**
 * This models the metadata that is associated with a plugin object. If at a later 
 * stage we want to modify this, we just have to modify this class.
 */
class PluginMetadata 
extends DefaultPlugInMeta{

	/**
	 * next constructor simply calls the constructor of super class.
	 */
	public PluginMetadata(IData someDeploymentData)
	{
		// All behaviour comes from DefaultPlugInMeta; this class adds nothing of its own.
		super(someDeploymentData);
	}
}
