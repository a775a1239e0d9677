/*
 * Base for extensions that stores the plug-in metadata, an optional resource manager and an
 * initialized flag. init registers the subclass's resource sets through ResourceManager's static
 * registry and then marks the extension initialized.
 */
package com.talrero.caffeine.api.extension;

import java.util.Map;

public abstract class AbstractExtension implements Extension {

    private ResourceManager _resourceFactory;

    private PlugInMeta _plugInMetadata;

    private boolean _isInitialized;

    public AbstractExtension() {
    }

    public abstract void updateState(Map stateData);

    public abstract ResourceSet[] getResources();

    /**
     * setResourceFactory must come first: with no manager or no resource array, init keeps the
     * metadata but returns before registering and leaves isInitialized false. A set whose id is
     * already taken is skipped, and an exception from one set is printed so the remaining sets are
     * still tried.
     */
    public void init(PlugInMeta metaData) throws ExtensionException {
        this._plugInMetadata = metaData;
        ResourceSet[] resources = this.getResources();
        ResourceManager factory = getResourceFactory();
        if (factory == null || (resources == null)) {
            return;
        }

        for (int i = 0; i < resources.length; i++) {
            try {
                if (ResourceManager.canRegister(resources[i])) {
                    ResourceManager.registerResourceSet(resources[i]);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
        setInitialized(true);
    }

    public boolean isInitialized() {
        return _isInitialized;
    }

    public void setInitialized(boolean isInitialized) {
        _isInitialized = isInitialized;
    }

    public void setResourceFactory(ResourceManager aResourceManager) {
        this._resourceFactory = aResourceManager;
    }

    public ResourceManager getResourceFactory() {
        return _resourceFactory;
    }

    public PlugInMeta getMeta() {
        return _plugInMetadata;
    }

}
