/* Stand-in for the auditing component of the maker's shared-services library: a small working version. */
package com.talrero.sc.auditing.api;

/** A field of one audit record: its type and the value set on it. */
public interface IWmAuditField
{
    public IWmAuditFieldType getFieldType();

    public Object getValue();

    public void setValue(Object value);

    public boolean validate();
}
