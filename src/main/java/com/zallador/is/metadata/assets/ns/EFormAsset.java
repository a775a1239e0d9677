/*
 * Describes a BPM e-form as a document type asset whose details come from the eFormMetadata hint
 * on its record. The constructor reads everything once: the document's namespace name and display
 * name from the docAsset map, the IS display name from isAsset, plus source path and description.
 * doExtraction adds a Uses reference to the document type and a DeployedOn reference to the IS
 * instance, along with source path and description literals. getOriginURIs builds an eform URI
 * from the same source path, and setBean copies the description onto the bean.
 */
package com.zallador.is.metadata.assets.ns;

import com.zallador.is.metadata.assets.ReferencedAsset;
import com.zallador.is.metadata.beans.IS_Type_Definition;
import com.zallador.is.metadata.extraction.BeanExtraction;
import com.zallador.is.metadata.extraction.IExtraction;
import com.zallador.is.metadata.lang.APException;
import com.zallador.is.metadata.lang.BeanExtractionException;
import com.zallador.is.metadata.types.AssetType;
import com.zallador.is.metadata.types.ProductType;
import com.zallador.util.IDataMap;
import com.wm.data.IData;
import com.wm.lang.ns.NSRecord;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.List;

public class EFormAsset extends NSRecordAsset {

    private final String _sourcePath;
    private final String _description;
    private final String _docNSName;
    private final String _docDisplayName;

    private final String _isDisplayName;

    public EFormAsset(NSRecordAsset parentAsset, NSRecord rec,
        com.wm.app.b2b.server.Package pkg, String name, String displayName, boolean isInternal) {

        super(null, rec, pkg, name, displayName, isInternal);

        Values hints = rec.getHints();
        // The namespace name and source path are read with the braced metadata namespace prefix on
        // their keys; the names and description use plain keys.
        IDataMap eFormMetadata = new IDataMap((IData)hints.get("eFormMetadata"));
        IDataMap docAsset = new IDataMap(eFormMetadata.getAsIData("docAsset"));
        String nsNameKey = "{http://namespaces.zallador.com/webMethods/metadata}nsName";
        _docNSName = docAsset.getAsString(nsNameKey);
        _docDisplayName = docAsset.getAsString("name");
        IDataMap isAsset = new IDataMap(eFormMetadata.getAsIData("isAsset"));
        _isDisplayName = isAsset.getAsString("name");
        _sourcePath =
            eFormMetadata.getAsString(
                "{http://namespaces.zallador.com/webMethods/metadata}sourcePath");

        _description = eFormMetadata.getAsString("description");
    }

    public String getSourcePath() {
        return _sourcePath;
    }

    @Override
    public String getDescription() {
        return _description;
    }

    public String getDocNSName() {
        return _docNSName;
    }

    public String getDocDisplayName() {
        return _docDisplayName;
    }

    public String getISDisplayName() {
        return _isDisplayName;
    }

    @Override
    public void doExtraction(IExtraction extraction) throws APException {
        super.doExtraction(extraction);
        // The null checks below skip any reference that create does not produce.
        ReferencedAsset docUses =
            ReferencedAsset.create("ESBDocumentTypeAsset",
                "ns", ".doctype", getDocNSName(), getDocDisplayName());
        ReferencedAsset isDeployedOn =
            ReferencedAsset.create("ESBInstanceAsset",
                null, ".is", null, getISDisplayName());

        if (docUses != null) {
            extraction.addReference(this, "Uses", docUses, false);
        }
        if (isDeployedOn != null) {
            extraction.addReference(this, "DeployedOn", isDeployedOn, false);
        }
        // Each literal is written only when its value is present; source path goes through
        // setLiteral and description through addLiteral.
        if (getSourcePath() != null) {
            extraction.setLiteral(this, "{http://namespaces.zallador.com/webMethods/metadata}sourcePath", getSourcePath());
        }
        if (getDescription() != null) {
            extraction.addLiteral(this, "description", getDescription());
        }
    }

    @Override
    public String getJAXRClassification() {
        return "BPMEFormAsset";
    }

    @Override
    public List<String> getOriginURIs() {
        List<String> originURIs = new ArrayList<String>();
        StringBuilder sb = new StringBuilder();
        sb.append("eform://");
        sb.append(_sourcePath);
        String eformURI = sb.toString();
        originURIs.add(eformURI);
        return originURIs;
    }
    
    @Override
    public AssetType getType() {
        return AssetType.BPME_FORM;
    }
    
    @Override
    public void setBean(BeanExtraction beanExtr, IS_Type_Definition docBean)
        throws BeanExtractionException {
        // After the parent fills the bean, its description is overwritten with the e-form
        // description, even when that is null.
        super.setBean(beanExtr, docBean);
        docBean.setDescription(_description);
    }
    
    @Override
    public ProductType getProductType() {
        return ProductType.WEBMETHODS_BPM;
    }

}
