package com.zallador.is.metadata.assets;

import java.net.URI;

/**
 * What an extraction needs of an asset it refers to: its URI, names and JAXR classification.
 */
public interface IAsset {

    String getClassification();

    /**
     * Reference statements point at individuals by URI.
     */
    URI getURI();

    String getName();

    String getDisplayName();
}
