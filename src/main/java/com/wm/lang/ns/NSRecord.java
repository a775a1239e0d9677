/*
 * Keeps a record's child fields in a Vector guarded by the record's lock, along with its
 * record-level flags, and converts both to and from a Values definition. createRecord builds an
 * NSRecordRef when the definition's field type is "recref" and an NSRecord otherwise, then hands
 * the definition to setValues. setValues rebuilds the child list through NSField.create and
 * addField, so each child gets this record as its parent. getValues writes the children back as a
 * Values array under rec_fields and adds the optional keys only when they are set, and deepClone
 * copies a record by running this round trip. register and unregister tie a publishable record's
 * event type name to its namespace name in EventTypeRegistry.
 */
package com.wm.lang.ns;

import com.wm.util.Values;

import java.util.Vector;

/**
 * A record: a field holding other fields. As a namespace node it is a document type; inside a
 * signature or another record it is a record field. A record that carries an event description is
 * publishable.
 */
public class NSRecord extends NSField
{
    public static final NSType TYPE = NSType.create("record");

    /** Content models, for schema-derived records. */
    public static final int MODEL_UNORDERED = 0;
    public static final int MODEL_SEQUENCE = 1;
    public static final int MODEL_CHOICE = 2;
    public static final int MODEL_ALL = 3;
    /**
     * Indexed by the MODEL_ codes; modelTypeName reads it and falls back to "unordered" for any
     * code outside 0..3.
     */
    static final String[] MODEL_NAMES = {"unordered", "sequence", "choice", "all"};

    static final String KEY_FIELDS = "rec_fields";
    static final String KEY_CLOSED = "rec_closed";
    static final String KEY_MODEL = "modelType";
    static final String KEY_DOMAIN = "schema_domain";
    static final String KEY_EVENT = "event_description";
    static final String KEY_CLIENT_VALIDATION = "client_validation";
    static final String KEY_PRESERVE_TEXT = "preserve_text";
    static final String KEY_ENHANCED = "enhanced";

    /**
     * Guarded by this record's lock: every field accessor below is synchronized, and setValues
     * rebuilds the list inside a synchronized block.
     */
    protected Vector<NSField> fields = new Vector<NSField>();
    protected boolean closed;
    protected int modelType = MODEL_UNORDERED;
    protected String schemaDomain;
    protected EventDescription eventDescription;
    protected boolean clientValidation;
    protected boolean preserveText;
    protected boolean enhanced;

    public NSRecord(Namespace ns)
    {
        super(ns);
        // The one-argument NSField constructor takes no field type, so it is set here; the other
        // constructor passes FIELD_RECORD to super directly.
        type = FIELD_RECORD;
    }

    public NSRecord(Namespace ns, String name, int dimensions)
    {
        super(ns, name, FIELD_RECORD, dimensions);
    }

    /** The record a definition describes. */
    public static NSRecord createRecord(Namespace ns, Values v)
    {
        if (v == null)
            return null;
        // A definition whose field type is "recref" becomes an NSRecordRef, so that class's
        // setValues also reads the reference name.
        NSRecord r = "recref".equals(v.getString(KEY_FIELD_TYPE)) ? new NSRecordRef(ns) : new NSRecord(ns);
        r.setValues(v);
        return r;
    }

    public NSType getNodeTypeObj()
    {
        return TYPE;
    }

    //-----------------------------------------------------------------
    // fields

    public synchronized void addField(NSField f)
    {
        if (f == null)
            return;
        // Null is ignored; any other field gets this record as its parent before it joins the
        // list.
        f.setParent(this);
        fields.addElement(f);
    }

    public synchronized void insertFieldAt(NSField f, int index)
    {
        // No null check here; the index must lie between 0 and the field count, or Vector throws
        // ArrayIndexOutOfBoundsException.
        f.setParent(this);
        fields.insertElementAt(f, index);
    }

    public synchronized void removeField(NSField f)
    {
        // removeElement drops the first element equal to f, and the parent is cleared only when
        // something was removed.
        if (fields.removeElement(f))
            f.setParent(null);
    }

    public synchronized void removeField(int index)
    {
        // elementAt throws for a bad index before anything changes; the removed field then loses
        // its parent.
        NSField f = fields.elementAt(index);
        fields.removeElementAt(index);
        f.setParent(null);
    }

    public synchronized int getFieldCount()
    {
        return fields.size();
    }

    public synchronized NSField getField(int index)
    {
        return fields.elementAt(index);
    }

    /** The first field with the name, or null. */
    public synchronized NSField getFieldByName(String name)
    {
        for (int i = 0; i < fields.size(); i++)
        {
            NSField f = fields.elementAt(i);
            // A null name matches a field whose name is null, so equals is never called on null.
            if (name == null ? f.getName() == null : name.equals(f.getName()))
                return f;
        }
        return null;
    }

    public synchronized NSField[] getFields()
    {
        // A snapshot array: changing it does not change the record.
        NSField[] a = new NSField[fields.size()];
        fields.copyInto(a);
        return a;
    }

    public NSField[] getFieldNodes()
    {
        return getFields();
    }

    //-----------------------------------------------------------------
    // properties

    /** A closed record allows no fields beyond the ones it names. */
    public boolean isClosed()
    {
        return closed;
    }

    public void setClosed(boolean closed)
    {
        this.closed = closed;
    }

    public int modelType()
    {
        return modelType;
    }

    public void setModelType(int model)
    {
        modelType = model;
    }

    public String modelTypeName()
    {
        // For example, a modelType of 2 gives "choice" and 7 gives "unordered".
        return modelType >= 0 && modelType < MODEL_NAMES.length ? MODEL_NAMES[modelType] : MODEL_NAMES[0];
    }

    public String getSchemaDomain()
    {
        return schemaDomain;
    }

    public void setSchemaDomain(String domain)
    {
        schemaDomain = domain;
    }

    /** Whether the record was made from a schema registered in a schema domain. */
    public boolean isSchemaRegistered()
    {
        return schemaDomain != null;
    }

    public boolean isPreserveText()
    {
        return preserveText;
    }

    public void setPreserveText(boolean b)
    {
        preserveText = b;
    }

    public boolean isEnhanced()
    {
        return enhanced;
    }

    public void setEnhanced(boolean b)
    {
        enhanced = b;
    }

    /** Whether text is kept before the first element: in the mixed content of a preserving record. */
    public boolean isLeadingText()
    {
        return preserveText && getFieldByName("*body") != null;
    }

    /** Whether text between elements is kept under names: in an enhanced, text-preserving record. */
    public boolean isNamedText()
    {
        return preserveText && enhanced;
    }

    public boolean isClientValidation()
    {
        return clientValidation;
    }

    public void setClientValidation(boolean b)
    {
        clientValidation = b;
    }

    public EventDescription getEventDescription()
    {
        return eventDescription;
    }

    public void setEventDescription(EventDescription ed)
    {
        eventDescription = ed;
    }

    /** A record with an event description can be published. */
    public boolean isPublishable()
    {
        return eventDescription != null;
    }

    /** A publishable record registers its event type name. */
    public boolean register()
    {
        // Registration is skipped when the record has no namespace name or its event description
        // has no event type name; EventTypeRegistry.current() maps that type name to this record's
        // name.
        if (isPublishable() && getNSName() != null && eventDescription.getBrokerEventTypeName() != null)
            EventTypeRegistry.current().register(eventDescription.getBrokerEventTypeName(), getNSName());
        return true;
    }

    public boolean unregister()
    {
        if (isPublishable() && eventDescription.getBrokerEventTypeName() != null)
            EventTypeRegistry.current().unregister(eventDescription.getBrokerEventTypeName(), getNSName());
        return true;
    }

    /** A copy of the record and all its fields. */
    public NSRecord deepClone()
    {
        // Copies by writing the definition and reading it back through createRecord, which
        // rebuilds every child field; the name and package are then set from this record.
        NSRecord r = createRecord(getNamespace(), getValues());
        r.setNSName(getNSName());
        r.setPackage(getPackage());
        return r;
    }

    /** A copy of the record and all its fields, as deepClone. */
    public Object clone()
    {
        return deepClone();
    }

    //-----------------------------------------------------------------
    // definition

    public Values getValues()
    {
        Values v = super.getValues();
        NSField[] f = getFields();
        Values[] fv = new Values[f.length];
        for (int i = 0; i < f.length; i++)
            fv[i] = f[i].getValues();
        v.put(KEY_FIELDS, fv);
        // closed is always written; the model, the domain, the event description and the three
        // flags are written only when set, so a default record writes none of those keys.
        v.put(KEY_CLOSED, closed ? "true" : "false");
        if (modelType != MODEL_UNORDERED)
            v.put(KEY_MODEL, Integer.toString(modelType));
        if (schemaDomain != null)
            v.put(KEY_DOMAIN, schemaDomain);
        if (eventDescription != null)
            v.put(KEY_EVENT, eventDescription.getValues());
        if (clientValidation)
            v.put(KEY_CLIENT_VALIDATION, "true");
        if (preserveText)
            v.put(KEY_PRESERVE_TEXT, "true");
        if (enhanced)
            v.put(KEY_ENHANCED, "true");
        return v;
    }

    public void setValues(Values v)
    {
        if (v == null)
            return;
        super.setValues(v);
        // super.setValues may set the type from the definition; a reference keeps FIELD_RECREF,
        // and anything else becomes FIELD_RECORD.
        if (type != FIELD_RECREF)
            type = FIELD_RECORD;
        synchronized (this)
        {
            // The old children are cleared and the list rebuilt under the lock; addField takes the
            // same lock again, which Java allows because monitors are reentrant.
            fields.removeAllElements();
            Values[] fv = v.getValuesArray(KEY_FIELDS);
            if (fv != null)
                for (int i = 0; i < fv.length; i++)
                    addField(NSField.create(getNamespace(), fv[i]));
        }
        // Only the exact string "true" sets each flag; an absent key or any other value gives
        // false.
        closed = "true".equals(v.getString(KEY_CLOSED));
        modelType = v.getInt(KEY_MODEL, MODEL_UNORDERED);
        schemaDomain = v.getString(KEY_DOMAIN);
        Values ed = v.getValues(KEY_EVENT);
        // With no event description the record is no longer publishable, so register and
        // unregister then do nothing.
        eventDescription = ed == null ? null : EventDescription.create(ed);
        clientValidation = "true".equals(v.getString(KEY_CLIENT_VALIDATION));
        preserveText = "true".equals(v.getString(KEY_PRESERVE_TEXT));
        enhanced = "true".equals(v.getString(KEY_ENHANCED));
    }
}
