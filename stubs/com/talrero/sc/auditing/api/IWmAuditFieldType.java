/* Stand-in for the auditing component of the maker's shared-services library: a small working version. */
package com.talrero.sc.auditing.api;

/** One column of an audit record: its name, JDBC type, length and whether it may be null. */
public interface IWmAuditFieldType
{
    public String getColumnName();

    public int getJdbcType();

    public int getLength();

    public boolean isNullable();

    /** True when the value fits the column: not null unless nullable, and not longer than the length. */
    public boolean validate(Object value);
}
