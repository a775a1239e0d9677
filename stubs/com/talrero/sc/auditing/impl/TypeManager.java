/* Stand-in for the auditing component of the maker's shared-services library: a small working version. */
package com.talrero.sc.auditing.impl;

import com.talrero.sc.auditing.api.IWmAuditField;
import com.talrero.sc.auditing.api.IWmAuditFieldType;
import com.talrero.sc.auditing.api.IWmAuditRecord;
import com.talrero.sc.auditing.api.IWmAuditRecordType;
import com.talrero.sc.auditing.api.IWmAuditTypeManager;

import java.util.concurrent.ConcurrentHashMap;

/** Record and field types are made once from their class names (public no-argument constructors). */
class TypeManager implements IWmAuditTypeManager
{
    private final ConcurrentHashMap<String, IWmAuditRecordType> recordTypes = new ConcurrentHashMap<String, IWmAuditRecordType>();
    private final ConcurrentHashMap<String, IWmAuditFieldType> fieldTypes = new ConcurrentHashMap<String, IWmAuditFieldType>();

    public IWmAuditRecordType getAuditRecordType(String className)
    {
        IWmAuditRecordType t = recordTypes.get(className);
        if (t == null)
        {
            t = (IWmAuditRecordType) make(className);
            if (t != null)
                recordTypes.put(className, t);
        }
        return t;
    }

    public IWmAuditFieldType getAuditFieldType(String className)
    {
        IWmAuditFieldType t = fieldTypes.get(className);
        if (t == null)
        {
            t = (IWmAuditFieldType) make(className);
            if (t != null)
                fieldTypes.put(className, t);
        }
        return t;
    }

    public IWmAuditRecord createAuditRecord(String recordTypeClassName)
    {
        IWmAuditRecordType t = getAuditRecordType(recordTypeClassName);
        return t == null ? null : new Record(t);
    }

    private static Object make(String className)
    {
        try
        {
            return Class.forName(className, true, Thread.currentThread().getContextClassLoader() != null
                    ? Thread.currentThread().getContextClassLoader() : TypeManager.class.getClassLoader()).newInstance();
        }
        catch (Exception e)
        {
            return null;
        }
        catch (LinkageError e)
        {
            return null;
        }
    }

    static class Record implements IWmAuditRecord
    {
        private final IWmAuditRecordType type;
        private final IWmAuditField[] fields;
        final long created = System.currentTimeMillis();

        Record(IWmAuditRecordType type)
        {
            this.type = type;
            IWmAuditFieldType[] ft = type.getFieldTypes();
            fields = new IWmAuditField[ft == null ? 0 : ft.length];
            for (int i = 0; i < fields.length; i++)
                fields[i] = new Field(ft[i]);
        }

        public IWmAuditRecordType getRecordType()
        {
            return type;
        }

        public IWmAuditField[] getAuditFields()
        {
            return fields;
        }
    }

    static class Field implements IWmAuditField
    {
        private final IWmAuditFieldType type;
        private Object value;

        Field(IWmAuditFieldType type)
        {
            this.type = type;
        }

        public IWmAuditFieldType getFieldType()
        {
            return type;
        }

        public Object getValue()
        {
            return value;
        }

        public void setValue(Object value)
        {
            this.value = value;
        }

        public boolean validate()
        {
            return type == null || type.validate(value);
        }
    }
}
