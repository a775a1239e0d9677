/*
 * Tree node that offers a preference panel, a display name and the PreferenceModel that the panel
 * edits.
 */
package com.talrero.caffeine.pref;

import com.talrero.caffeine.panel.PreferencePanel;
import com.talrero.caffeine.tree.CaffeineTreeNode;

public interface PreferenceTreeNode extends CaffeineTreeNode {
	PreferencePanel createView();
	String getName();
	PreferenceModel getModel();
	void setModel( PreferenceModel model );
}
