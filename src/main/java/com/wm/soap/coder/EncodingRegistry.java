/*
 * Builds the coder table of the SOAP 1.1 encoding and looks coders up in it: by Java class when a
 * value is written, and by schema type when one is read. Simple coders turn a value to and from
 * element text. They trim the text before parsing and turn parse failures into
 * SoapCoderRuntimeException. The document coder hands back the document itself as its parts.
 * createSoapEncodingRegistry fills a registry, and getTypeCoder and getSchemaType then answer
 * queries against it.
 */
package com.wm.soap.coder;

import com.wm.data.IData;
import com.wm.soap.encoding.ISO8601DateTimeCoder;
import com.wm.soap.coder.resources.SoapCoderRuntimeExceptionBundle;
import com.wm.util.Base64;
import com.wm.util.QName;

import java.math.BigDecimal;
import java.math.BigInteger;
import java.util.HashMap;
import java.util.Map;

/**
 * The type coders of an encoding style, by Java class and by schema type: the XML Schema
 * built-in types (string, boolean, the numbers, dateTime, base64Binary) and documents (IData,
 * written as the SOAP encoding's Struct).
 */
public class EncodingRegistry
{
    /**
     * Each class maps to one coder, and a later register call for the same class replaces it.
     */
    private final Map<Class, ITypeCoder> byClass = new HashMap<Class, ITypeCoder>();
    /**
     * Several schema names can share one coder, but register only adds the first coder for a name,
     * so the aliases at the end of createSoapEncodingRegistry must be put here directly.
     */
    private final Map<QName, ITypeCoder> byType = new HashMap<QName, ITypeCoder>();

    /** The registry of the SOAP 1.1 encoding. */
    public static EncodingRegistry createSoapEncodingRegistry()
    {
        EncodingRegistry r = new EncodingRegistry();
        String xsd = SoapConstants.SCHEMA_10_NS.toString();
        r.register(String.class, new Simple(xsd, "string") {
            public Object decode(String s) { return s; }
        });
        r.register(Boolean.class, new Simple(xsd, "boolean") {
            public Object decode(String s) {
                String t = s.trim();
                // Matching is exact after trimming: " 1 " gives true, while "TRUE" or "yes" is
                // rejected.
                if (t.equals("true") || t.equals("1"))
                    return Boolean.TRUE;
                if (t.equals("false") || t.equals("0"))
                    return Boolean.FALSE;
                throw bad(s);
            }
        });
        r.register(Integer.class, new Simple(xsd, "int") {
            // The error carries the untrimmed text. For example, " 42 " reads as 42, but "4.5" or
            // "3000000000" fails as an int.
            public Object decode(String s) { try { return Integer.valueOf(s.trim()); } catch (NumberFormatException e) { throw bad(s); } }
        });
        r.register(Long.class, new Simple(xsd, "long") {
            public Object decode(String s) { try { return Long.valueOf(s.trim()); } catch (NumberFormatException e) { throw bad(s); } }
        });
        r.register(Short.class, new Simple(xsd, "short") {
            public Object decode(String s) { try { return Short.valueOf(s.trim()); } catch (NumberFormatException e) { throw bad(s); } }
        });
        r.register(Byte.class, new Simple(xsd, "byte") {
            public Object decode(String s) { try { return Byte.valueOf(s.trim()); } catch (NumberFormatException e) { throw bad(s); } }
        });
        r.register(Double.class, new Simple(xsd, "double") {
            public Object decode(String s) { try { return Double.valueOf(s.trim()); } catch (NumberFormatException e) { throw bad(s); } }
        });
        r.register(Float.class, new Simple(xsd, "float") {
            public Object decode(String s) { try { return Float.valueOf(s.trim()); } catch (NumberFormatException e) { throw bad(s); } }
        });
        r.register(BigDecimal.class, new Simple(xsd, "decimal") {
            public Object decode(String s) { try { return new BigDecimal(s.trim()); } catch (NumberFormatException e) { throw bad(s); } }
        });
        r.register(BigInteger.class, new Simple(xsd, "integer") {
            public Object decode(String s) { try { return new BigInteger(s.trim()); } catch (NumberFormatException e) { throw bad(s); } }
        });
        r.register(byte[].class, new Simple(xsd, "base64Binary") {
            // Encoding writes the bytes as Base64 text, and decoding trims the text first, so
            // whitespace around it is dropped.
            public String encode(Object v) { return new String(Base64.encode((byte[]) v)); }
            public Object decode(String s) { return Base64.decode(s.trim().getBytes()); }
        });
        r.register(java.util.Date.class, new ISO8601DateTimeCoder());
        r.register(IData.class, new IDataCoder());
        // other names of the same values
        r.byType.put(QName.create(xsd, "integer"), r.byClass.get(BigInteger.class));
        // anyType values are read back as plain text through the string coder.
        r.byType.put(QName.create(xsd, "anyType"), r.byClass.get(String.class));
        r.byType.put(QName.create(SoapConstants.SOAP_ENCODING_11_NS.toString(), "string"), r.byClass.get(String.class));
        r.byType.put(QName.create(SoapConstants.SOAP_ENCODING_11_NS.toString(), "base64"), r.byClass.get(byte[].class));
        // IDataCoder has no schema type, so register never maps a name to it, and only this line
        // lets decoding find the document coder.
        r.byType.put(SoapConstants.DEFAULT_COMPLEX_CODER_PRIMITIVE_TYPE, r.byClass.get(IData.class));
        return r;
    }

    public void register(Class clazz, ITypeCoder coder)
    {
        byClass.put(clazz, coder);
        // A coder with a null schema type, such as IDataCoder, can be reached by class only.
        if (coder.getSchemaType() != null && !byType.containsKey(coder.getSchemaType()))
            byType.put(coder.getSchemaType(), coder);
    }

    /** The coder of a class, or of its nearest registered superclass or interface; null for none. */
    public ITypeCoder getTypeCoder(Class clazz)
    {
        // Walks up the superclass chain, checking the class and then only its directly declared
        // interfaces at each level. For example, java.sql.Timestamp finds the Date coder at its
        // superclass. An interface passed in has no superclass, so only it and its direct
        // superinterfaces are checked.
        for (Class c = clazz; c != null; c = c.getSuperclass())
        {
            ITypeCoder coder = byClass.get(c);
            if (coder != null)
                return coder;
            Class[] ifs = c.getInterfaces();
            for (int i = 0; i < ifs.length; i++)
            {
                if (byClass.get(ifs[i]) != null)
                    return byClass.get(ifs[i]);
            }
        }
        return null;
    }

    public ITypeCoder getTypeCoder(QName schemaType)
    {
        return schemaType == null ? null : byType.get(schemaType);
    }

    /** The schema type a class is written with; null for none. */
    public QName getSchemaType(Class clazz)
    {
        // Documents resolve to IDataCoder, whose schema type is null, so IData gives null here and
        // ArrayTypeParser falls back to anyType.
        ITypeCoder coder = getTypeCoder(clazz);
        return coder == null ? null : coder.getSchemaType();
    }

    abstract static class Simple implements ISimpleTypeCoder
    {
        private final QName type;

        Simple(String ns, String local)
        {
            type = QName.create(ns, local);
        }

        public boolean isSimpleTypeCoder()
        {
            return true;
        }

        public boolean isComplexTypeCoder()
        {
            return false;
        }

        public QName getSchemaType()
        {
            return type;
        }

        public String encode(Object value)
        {
            return String.valueOf(value);
        }

        /**
         * Returned rather than thrown, so each decode writes throw bad(s). The message arguments
         * are the rejected text and the type's local name, such as int.
         */
        SoapCoderRuntimeException bad(String s)
        {
            return new SoapCoderRuntimeException(SoapCoderRuntimeExceptionBundle.class,
                    SoapCoderRuntimeExceptionBundle.BAD_VALUE, "", new Object[] {s, type.getNCName()});
        }
    }

    /** Documents: written as their entries, with no type of their own. */
    static class IDataCoder implements IComplexTypeCoder
    {
        public boolean isSimpleTypeCoder()
        {
            return false;
        }

        public boolean isComplexTypeCoder()
        {
            return true;
        }

        public QName getSchemaType()
        {
            return null;
        }

        /**
         * A value that is not an IData fails here with ClassCastException.
         */
        public IData breakup(Object value)
        {
            return (IData) value;
        }
    }
}
