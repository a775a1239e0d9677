/*
 * Asset kinds; URIFactory lowercases each into a ".name" URI path segment.
 */
package com.zallador.is.metadata.types;

public enum AssetCategoryType
{
    PACKAGE,
    FOLDER,
    SERVICE,
    SPEC,
    DOCTYPE,
    PROFILE,
    REST,
    WSD,
    WSDL,
    OTHER
}
