package com.talrero.caffeine.extension;

import com.talrero.caffeine.api.extension.Extension;
import com.talrero.caffeine.model.CaffeineModel;
import com.talrero.caffeine.tree.CaffeineTreeNode;

/**
 * A tree node plug-in that is at once an extension, a tree node and a model.
 */
public interface TreeNodeExtension 
extends Extension, CaffeineTreeNode, CaffeineModel {
	/** This key is specified since the plugin maker has to specify this
	 *  in the constructor call to the super class from the extended class ...
	 */
	public static final String USEROBJECT_CLASSNAME="USEROBJECT_CLASSNAME";
	/**
	 * A key name whose value is the string itself, like USEROBJECT_CLASSNAME.
	 */
	public static final String NODE_TYPE="NODE_TYPE";

	/** Node type is a string that can be displayed in the UI if needed. Return some indicative
	 * descriptive string describing the type of this node.
	 */
	public String nodeTypeString();
}
