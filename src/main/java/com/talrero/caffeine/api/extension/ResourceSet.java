/*
 * Group of resources registered under one unique id. It resolves icons, file paths, localized
 * values and raw resources by name, and is declared to throw MissingResourceException for each.
 * ResourceManager gives it the application directory when it is registered.
 */
package com.talrero.caffeine.api.extension;

import java.util.MissingResourceException;

import javax.swing.ImageIcon;

public interface ResourceSet {

    public ImageIcon getIconResource(String iconName) throws MissingResourceException;

    public String getResourceFullPath(String resourceName) throws MissingResourceException;

    public Object getLocalizedResource(String resourceName, String resourceBundleClassName)
            throws MissingResourceException;

    public Object getResource(String resourceName) throws MissingResourceException;

    public String getUniqueId();

    public void setApplicationDir(String applicationDir);

    public String getApplicationDir();

}
