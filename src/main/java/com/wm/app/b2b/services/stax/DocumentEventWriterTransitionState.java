package com.wm.app.b2b.services.stax;

import com.wm.app.b2b.server.ns.Namespace;
import com.wm.app.b2b.services.CValues;
import com.wm.data.IDataCursor;
import com.wm.lang.ns.NSField;
import com.wm.lang.ns.NSName;
import com.wm.lang.ns.NSNode;
import com.wm.lang.ns.NSRecord;

import java.util.ArrayList;
import java.util.List;

import javax.xml.stream.events.Characters;
import javax.xml.stream.events.XMLEvent;

/**
 * This class contains the necessary information between different events within an XML document.
 * 
 */
class DocumentEventWriterTransitionState {

    protected XMLEvent startXMLEvent;

    protected List<Characters> charactersEvents = new ArrayList<Characters>();

    // DataCursor to navigate the IData
    protected IDataCursor dataCursor;

    // Document field in the ns
    private NSField field;

    // data from the pipeline
    protected CValues data;

    // derived doctype name, if present in the pipeline
    protected NSName derivedDocTypeName;

    // derived type, if present in the pipeline
    protected NSField derivedType;

    /**
     * The cursor opens here only when data is non-null. Otherwise it stays null until
     * getDataCursor finds data to open it from.
     */
    public DocumentEventWriterTransitionState(XMLEvent startXMLEvent, NSField field, CValues data) {
        this.startXMLEvent = startXMLEvent;
        this.field = field;
        this.data = data;
        if (this.data != null) {
            this.dataCursor = this.data.getCursor();
        }
    }

    /**
     * Returns null while data is null. Otherwise a new cursor is opened only when the field is
     * null.
     */
    public IDataCursor getDataCursor() {
        // Check for potential request where DataCursor has been destroyed and needs to be recreated.
        if (dataCursor == null && data != null) {
            dataCursor = data.getCursor();
        }
        return dataCursor;
    }

    /**
     * Does nothing if no cursor was ever opened. The field still holds its reference after
     * destroy.
     */
    public void clear() {
        if (dataCursor != null)
            dataCursor.destroy();
    }

    public NSField getField() {
        return this.field;
    }
    
    /**
     * Get the fields from derived type or current state field if it's an appropriate type
     * 
     * @return field of the type NSRecord, null if none are found
     */
    public NSField[] getFields() {
        NSField[] fields = null;
        
        // A derived type takes precedence over the declared field. The derived type is matched by
        // node type and the field by instanceof. Returns null when neither is a record.
        if(derivedType != null && derivedType.getNodeTypeObj().equals(NSRecord.TYPE)) 
            fields = ((NSRecord) derivedType).getFields();
        else if (field != null && field instanceof NSRecord)
            fields = ((NSRecord) field).getFields();
            
        return fields;
    }

    /**
     * Modify the xsi:type
     * 
     * @param derivedTypeName
     *            {@link NSName}
     */
    public void setXsiType(NSName derivedTypeName) {

        // A null name, or one that does not resolve to a record node in the current namespace,
        // leaves all state unchanged.
        if (derivedTypeName != null) {
            Namespace ns = Namespace.current();
            NSNode node = ns.getNode(derivedTypeName);
            if (node != null) {
                // we need the type of the node
                if (node.getNodeTypeObj().equals(NSRecord.TYPE)) {
                    derivedType = (NSField) node;
                    derivedDocTypeName = derivedTypeName;
                    // On a match, data is marked as having a body, and a "*doctype" entry holding
                    // the name's string form is inserted after the cursor's current position.
                    data.setHasBody(true);
                    dataCursor.insertAfter("*doctype", derivedDocTypeName.toString());
                }

            }

        }
    }
}
