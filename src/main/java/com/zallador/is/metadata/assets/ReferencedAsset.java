package com.zallador.is.metadata.assets;

import com.zallador.is.metadata.util.APConfiguration;
import com.zallador.is.metadata.util.URIFactory;

import java.net.URI;

/** 
 * <p>An asset which was not selected</p>
 */
public class ReferencedAsset implements IAsset {

    /**
     * @param classification Asset classification
     * @param physicalURI location
     * @param assetType Asset type name
     * @param nsName Node name
     * @param assetName Displayed name
     * @return ReferencedAsset
     */
    @Deprecated
    public static ReferencedAsset create(
            String classification, 
            String physicalURI, 
            String assetType, 
            String nsName,
            String assetName) {
        // Builds the URI from the configured server identifier, so the same name maps to the same
        // URI per server.
        URI uriId = URIFactory.createURI(physicalURI, assetType, nsName, APConfiguration.getInstance().getIdentifier());
        return new ReferencedAsset(classification, uriId, nsName, assetName);
    }

    /**
     * 
     * @param classification
     * @param uriId
     * @param nsName
     * @param assetName
     */
    public ReferencedAsset(String classification, URI uriId, String nsName, String assetName) {
        // Values are stored as given; none is checked for null.
        this._classification = classification;
        this._refUri = uriId;
        // The node name is the name, while assetName is only shown for display.
        this._name = nsName;
        this._displayName = assetName;
    }

    public String getClassification() {
        return this._classification;
    }

    public URI getURI() {
        return this._refUri;
    }


    public String getName() {
        return this._name;
    }


    public String getDisplayName() {
        return this._displayName;
    }




    private final String _classification;
    private final URI _refUri;
    private final String _name;
    private final String _displayName;

}
