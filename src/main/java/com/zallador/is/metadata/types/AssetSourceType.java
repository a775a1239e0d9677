package com.zallador.is.metadata.types;

/**
 * Where an asset comes from; the lower-cased name is the host part of the asset URIs (uri://is/...).
 */
public enum AssetSourceType
{
    /**
     * Renaming a value changes the host part of every asset URI of that source.
     */
    IS,
    TN
}
