/* Stand-in for the auditing component of the maker's shared-services library: a small working version. */
package com.talrero.sc.auditing.api;

import java.sql.Types;

/** A field type given by its column name, JDBC type, nullability and length. */
public class WmAuditFieldType implements IWmAuditFieldType
{
    private String columnName;
    private int jdbcType;
    private boolean nullable;
    private int length;

    public WmAuditFieldType(String columnName, int jdbcType, boolean nullable, int length)
    {
        this.columnName = columnName;
        this.jdbcType = jdbcType;
        this.nullable = nullable;
        this.length = length;
    }

    public String getColumnName()
    {
        return columnName;
    }

    public int getJdbcType()
    {
        return jdbcType;
    }

    public int getLength()
    {
        return length;
    }

    public boolean isNullable()
    {
        return nullable;
    }

    public boolean validate(Object value)
    {
        if (value == null)
            return nullable;
        if ((jdbcType == Types.VARCHAR || jdbcType == Types.CHAR) && length > 0)
            return value.toString().length() <= length;
        if (jdbcType == Types.BLOB && length > 0 && value instanceof byte[])
            return ((byte[]) value).length <= length;
        return true;
    }
}
