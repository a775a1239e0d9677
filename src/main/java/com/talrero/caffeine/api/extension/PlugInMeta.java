/*
 * Plug-in metadata held as IData and read by key through get; KEYS holds the shared metadata key
 * set.
 */
package com.talrero.caffeine.api.extension;

import com.talrero.caffeine.extension.PluginMetadataKeys;
import com.wm.data.IData;

public interface PlugInMeta extends IData {

    public static final PluginMetadataKeys KEYS = PluginMetadataKeys.getInstance();

    public Object get(String key);

}
