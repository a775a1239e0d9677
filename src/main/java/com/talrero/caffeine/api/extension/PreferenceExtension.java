/*
 * Extension shown in the preference editor: it supplies a name, an icon, a view panel or tree
 * node, the context it needs, and a listener that saves its settings.
 */
package com.talrero.caffeine.api.extension;

import com.talrero.caffeine.obsolete.ApplicationPlugIn;
import com.talrero.caffeine.panel.PreferencePanel;
import com.talrero.caffeine.pref.PreferenceTreeNode;

import java.awt.event.ActionListener;

import javax.swing.Icon;

public interface PreferenceExtension extends ApplicationPlugIn {

    public abstract String getName();

    public abstract Icon getIcon();

    public PreferencePanel getView();

    public PreferenceTreeNode getPreferenceTreeNode();

    public ExtensionContext getRequiredContext();

    public ActionListener getSaveAction();

}
