/*
 * Refers to a document type by its namespace name and answers every field query from the record
 * that name resolves to. getNSRecord looks the name up in the namespace on each call and falls
 * back to the record given at construction. Because of this, the fields follow later changes to
 * the target, and the definition stores only the name.
 */
package com.wm.lang.ns;

import com.wm.util.Values;

/**
 * A field that takes its fields from a document type named elsewhere in the namespace.
 */
public class NSRecordRef extends NSRecord
{
    static final String KEY_REF = "rec_ref";

    protected NSName targetName;
    /** The record given when the reference was made, used while the name does not resolve. */
    protected NSRecord target;

    public NSRecordRef(Namespace ns)
    {
        super(ns);
        type = FIELD_RECREF;
    }

    public NSRecordRef(Namespace ns, String name, NSRecord target, int dimensions)
    {
        super(ns, name, dimensions);
        type = FIELD_RECREF;
        this.target = target;
        if (target != null)
            targetName = target.getNSName();
    }

    public NSName getTargetName()
    {
        return targetName;
    }

    public void setTargetName(NSName name)
    {
        targetName = name;
        // Drops the given record when the new name differs from its name, so getNSRecord cannot
        // fall back to a record with another name.
        if (target != null && name != null && !name.equals(target.getNSName()))
            target = null;
    }

    /** The referenced document type: found by name in the namespace, else the record given. */
    public NSRecord getNSRecord()
    {
        Namespace ns = getNamespace();
        // The lookup runs on every call, so field queries follow the current namespace node; a
        // node that is not an NSRecord is passed over.
        if (ns != null && targetName != null)
        {
            NSNode n = ns.getNode(targetName);
            if (n instanceof NSRecord)
                return (NSRecord) n;
        }
        return target;
    }

    public synchronized NSField[] getFields()
    {
        NSRecord r = getNSRecord();
        return r == null ? new NSField[0] : r.getFields();
    }

    public synchronized int getFieldCount()
    {
        NSRecord r = getNSRecord();
        return r == null ? 0 : r.getFieldCount();
    }

    public synchronized NSField getField(int index)
    {
        return getNSRecord().getField(index);
    }

    public synchronized NSField getFieldByName(String name)
    {
        NSRecord r = getNSRecord();
        return r == null ? null : r.getFieldByName(name);
    }

    public boolean isClosed()
    {
        NSRecord r = getNSRecord();
        return r == null ? closed : r.isClosed();
    }

    public Values getValues()
    {
        Values v = super.getValues();
        // The fields belong to the target, so the definition holds only the target's name under
        // rec_ref.
        v.remove(KEY_FIELDS);
        if (targetName != null)
            v.put(KEY_REF, targetName.getFullName());
        return v;
    }

    public void setValues(Values v)
    {
        if (v == null)
            return;
        super.setValues(v);
        // Set again after super.setValues, which may assign another type first.
        type = FIELD_RECREF;
        targetName = NSName.create(v.getString(KEY_REF));
    }
}
