/*
 * Asset locations; URIFactory lowercases each as the first URI path segment.
 */
package com.zallador.is.metadata.types;

public enum AssetLocationType
{
    NS,
    TN
}
