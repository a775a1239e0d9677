/*
 * Audit column definition that also keeps the source key its value is read from. Without a column
 * name, the upper-cased key becomes the column name.
 */
package com.wm.app.audit.impl;

import com.talrero.sc.auditing.api.WmAuditFieldType;

public class AuditFieldType extends WmAuditFieldType
{
	private String sourceKey;
	
	public AuditFieldType(String sourceKey, String colName, int type, boolean nullOk, int len)
	{
		super(colName, type, nullOk, len);
		this.sourceKey = sourceKey;
	}
	
	public AuditFieldType(String sourceKey, int type, boolean nullOk, int len)
	{
		// For example, key "userId" gives column "USERID". A null key throws NullPointerException
		// here.
		super(sourceKey.toUpperCase(), type, nullOk, len);
		this.sourceKey = sourceKey;
	}
	
	public String getSourceKey()
	{
		return sourceKey;
	}
}
