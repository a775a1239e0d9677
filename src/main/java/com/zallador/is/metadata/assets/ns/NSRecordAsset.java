/*
 * Wraps a document node as a type definition asset, either a named document type or an internal
 * document nested inside another document or a service signature. The static factory picks an
 * eForm asset when the node's hints carry eForm metadata, and a plain record asset otherwise.
 * getFields walks the node's fields and builds child assets whose names extend this asset's name
 * and whose parent is this asset. getType classifies the node by its internal flag, event
 * description and publishable flag. setBean fills the type definition bean through the base class
 * and then adds the field names.
 */
package com.zallador.is.metadata.assets.ns;

import com.zallador.is.metadata.beans.IS_Type_Definition;
import com.zallador.is.metadata.extraction.BeanExtraction;
import com.zallador.is.metadata.lang.BeanExtractionException;
import com.zallador.is.metadata.types.AssetType;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSRecord;
import com.wm.lang.ns.NSRecordRef;
import com.wm.util.Values;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * (JAXR - ESBDocumentTypeAsset) A document type, or a document held inside another (a service
 * signature, a document field); those are internal (anonymous) documents.
 */
public class NSRecordAsset extends TypeDefAsset {

    /**
     * Hint key read by create; only whether its value is non-null matters, not what the value
     * holds.
     */
    public static final String HINT_EFORM_METADATA = "eFormMetadata";

    /**
     * The asset for a document type node: an eForm when its hints carry eForm metadata.
     */
    public static NSRecordAsset create(NSRecord rec, com.wm.app.b2b.server.Package pkg) {
        Values hints = rec.getHints();
        // Null hints, or no value under the key, fall through to a plain record asset; the eForm
        // is built with the same null parent, name and display name that the two-argument
        // constructor passes.
        if (hints != null && hints.get(HINT_EFORM_METADATA) != null) {
            return new EFormAsset(null, rec, pkg, null, null, false);
        }
        return new NSRecordAsset(rec, pkg);
    }

    /**
     * Null for top-level document types and for signature parts built by NSServiceAsset; getFields
     * sets it to the enclosing record asset.
     */
    private final NSRecordAsset _parent;
    private final boolean _isInternal;

    public NSRecordAsset(NSRecord rec, com.wm.app.b2b.server.Package pkg) {
        this(null, rec, pkg, null, null, false);
    }

    public NSRecordAsset(NSRecordAsset parentAsset, NSRecord rec, com.wm.app.b2b.server.Package pkg,
            String name, String displayName, boolean isInternal) {
        // A null record gives a null namespace name; name and displayName go to the base unchanged
        // and may also be null.
        super(rec, (rec == null) ? null : rec.getNSName(), pkg, name, displayName);
        _parent = parentAsset;
        _isInternal = isInternal;
    }

    public NSRecord getRecord() {
        return (NSRecord) getNode();
    }

    public NSRecordAsset getParentAsset() {
        return _parent;
    }

    public boolean isInternal() {
        return _isInternal;
    }

    /**
     * The document fields of the record, as assets named after this one: references to document
     * types and embedded documents. Other fields are no assets.
     */
    public List<NSNodeAsset> getFields() {
        List<NSNodeAsset> fields = new ArrayList<NSNodeAsset>();
        NSRecord rec = getRecord();
        NSField[] recFields = (rec == null) ? null : rec.getFields();
        if (recFields != null) {
            for (NSField field : recFields) {
                // For an asset named "a.b:doc" and a field "item" this gives "a.b:doc/item", while
                // the display name stays "item"; it is computed for every field but used only by
                // the two document branches.
                String fieldName = getName() + '/' + field.getName();
                // NSRecordRef is passed where an NSRecord is expected, so a reference is also an
                // NSRecord; testing for the reference first keeps it out of the embedded-document
                // branch.
                if (field instanceof NSRecordRef) {
                    fields.add(new NSRecordRefAsset(this, (NSRecordRef) field, getPackage(), fieldName, field.getName()));
                } else if (field instanceof NSRecord) {
                    // Embedded documents are created internal, so their getType reports an
                    // anonymous document.
                    fields.add(new NSRecordAsset(this, (NSRecord) field, getPackage(), fieldName, field.getName(), true));
                }
            }
        }
        return fields;
    }

    /** The names of the record's fields. */
    public Collection<String> getElementNames() {
        // Unlike getFields, every field counts here, whatever its kind; the list is empty when
        // there is no record or it has no fields.
        Collection<String> names = new ArrayList<String>();
        NSRecord rec = getRecord();
        NSField[] recFields = (rec == null) ? null : rec.getFields();
        if (recFields != null) {
            for (NSField field : recFields) {
                names.add(field.getName());
            }
        }
        return names;
    }

    @Override
    public AssetType getType() {
        NSRecord rec = getRecord();
        // Internal assets, which include every reference field, are anonymous before anything else
        // is checked; a node with an event description is a runtime notification even when
        // publishable.
        if (_isInternal || rec == null) {
            return AssetType.ANONYMOUS_DOCUMENT_ASSET;
        }
        if (rec.getEventDescription() != null) {
            return AssetType.RUNTIME_NOTIFICATION_DOCUMENT_TYPE_ASSET;
        }
        return rec.isPublishable() ? AssetType.PUBLISHABLE_DOCUMENT_TYPE_ASSET
                : AssetType.NON_PUBLISHABLE_DOCUMENT_TYPE_ASSET;
    }

    @Override
    public void setBean(BeanExtraction beanExtr, IS_Type_Definition docBean) throws BeanExtractionException {
        super.setBean(beanExtr, docBean);
        // The base setBean runs first so that the common properties and the type concept are in
        // place before the element names are added.
        docBean.setIs_element(getElementNames());
    }
}
