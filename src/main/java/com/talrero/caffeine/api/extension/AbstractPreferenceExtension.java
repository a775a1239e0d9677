/*
 * Gives preference extensions default behaviour: no tree node, view, save action, icon or
 * resources, the application's locale, and the general preference editor context. Subclasses
 * override what they supply.
 */
package com.talrero.caffeine.api.extension;

import com.talrero.caffeine.ApplicationMediator;
import com.talrero.caffeine.panel.PreferencePanel;
import com.talrero.caffeine.pref.PreferenceTreeNode;

import java.awt.event.ActionListener;
import java.util.Locale;
import java.util.Map;

import javax.swing.Icon;

public abstract class AbstractPreferenceExtension extends AbstractExtension
        implements
            PreferenceExtension {

    /**
     * Builds a new panel from the tree node on each call; with the default null node the result is
     * null.
     */
    public PreferencePanel getView() {
        if (this.getPreferenceTreeNode() != null) {
            return this.getPreferenceTreeNode().createView();
        } else {
            return null;
        }
    }

    public PreferenceTreeNode getPreferenceTreeNode() {
        return null;
    }

    public ActionListener getSaveAction() {
        return null;
    }

    public Object editActionPerformed() {
        return null;
    }

    public void updateState(Map stateData) {
    }

    /**
     * An empty array lets init register nothing yet still mark the extension initialized once a
     * resource manager is set.
     */
    public ResourceSet[] getResources() {
        return new com.talrero.caffeine.api.extension.ResourceSet[0];
    }

    public Locale getResourceLocale() {
        return ApplicationMediator.getInstance().getLocale();
    }

    /**
     * Without an override the display name is the object's toString, and getName reuses it.
     */
    public String getDisplayName() {
        return this.toString();
    }

    public String getName() {
        return this.getDisplayName();
    }

    public Icon getIcon() {
        return null;
    }

    public ExtensionContext getRequiredContext() {
        return ContextRegistrar.PREF_EDITOR_CONTEXT;
    }

}
