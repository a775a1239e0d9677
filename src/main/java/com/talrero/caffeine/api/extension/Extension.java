/*
 * Contract every extension meets: initialization from plug-in metadata, an attached resource
 * manager, a resource locale and a display name.
 */
package com.talrero.caffeine.api.extension;

import java.util.Locale;

public interface Extension {

    public void init(PlugInMeta metaData) throws ExtensionException;

    public void setResourceFactory(ResourceManager aResourceManager);

    public ResourceManager getResourceFactory();

    public Locale getResourceLocale();

    public String getDisplayName();

}
