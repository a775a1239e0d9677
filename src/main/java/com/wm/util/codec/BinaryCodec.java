/*
 * Encoding and decoding both recurse: encode and decode are the entry points, and _encode and
 * _decode call themselves for each key, value, array element and nested IData. The IObjectReferer
 * is the only state the two sides share. The encoder registers each IData or array before writing
 * its contents, and the decoder registers each one before reading its contents, so the reference
 * numbers on both sides match. The static class loader is shared by every instance. It is used
 * when decoding names a class for an array component, an IData or an IDataPortable.
 */
package com.wm.util.codec;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataPortable;
import com.wm.io.codec.CodecException;
import com.wm.io.codec.IDecodeContainer;
import com.wm.io.codec.IObjectReferer;
import com.wm.util.data.MemData;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.io.Serializable;
import java.lang.reflect.Array;
import java.util.Date;

/**
 * Writes objects to a byte stream and reads them back. Every element starts with a header: its
 * type tag and the coder version. Strings, the boxed primitives, dates and byte arrays have tags of
 * their own; IData is written as its class and its elements, IDataPortable objects as their class
 * and their IData, object arrays as their component class and elements, and any other
 * Serializable object by Java serialization. An IData or array met twice is written once and then
 * referred to. Subclasses take the types this coder does not know through unknownEncodeType and
 * unknownDecodeType.
 */
public class BinaryCodec
{
    private static final String BUNDLE = "com.wm.util.codec.resources.CodecExcpMsgs";

    /**
     * Written as the second header byte; _decode reads it and discards it, so it does not change
     * how the rest of an element is read.
     */
    public static final int VERSION = 1;

    /**
     * Each tag goes into the stream as one byte and is matched by the switch in _decode; any tag
     * not listed there reaches unknownDecodeType.
     */
    protected static final int DT_NULL = 0;
    protected static final int DT_STRING = 1;
    protected static final int DT_INTEGER = 2;
    protected static final int DT_LONG = 3;
    protected static final int DT_SHORT = 4;
    protected static final int DT_BYTE = 5;
    protected static final int DT_BOOLEAN = 6;
    protected static final int DT_FLOAT = 7;
    protected static final int DT_DOUBLE = 8;
    protected static final int DT_CHAR = 9;
    protected static final int DT_BYTES = 10;
    protected static final int DT_ARRAY = 11;
    protected static final int DT_IDATA = 12;
    protected static final int DT_PORTABLE = 13;
    protected static final int DT_SERIAL = 14;
    protected static final int DT_REF = 15;
    protected static final int DT_DATE = 16;

    /**
     * Shared by all coders; while it is null, loadClass falls back to the thread's context loader
     * and then to this class's own loader.
     */
    private static ClassLoader loader;

    public static void setClassLoader(ClassLoader cl)
    {
        loader = cl;
    }

    public BinaryCodec()
    {
    }

    /**
     * Writes the object, and everything it holds, to the stream.
     */
    public void encode(Object o, OutputStream os, IObjectReferer referer) throws IOException, CodecException
    {
        // Nested calls write straight to the stream, so one flush after the whole object tree is
        // enough.
        _encode(os, o, referer);
        os.flush();
    }

    /**
     * Reads one object from the stream.
     */
    public Object decode(InputStream is, IObjectReferer referer) throws IOException, CodecException
    {
        return _decode(is, referer);
    }

    protected void writeHeader(OutputStream os, int version, int dtype) throws IOException
    {
        // Tag first, then version; _decode reads them in this order.
        os.write(dtype);
        os.write(version);
    }

    protected void _encode(OutputStream os, Object o, IObjectReferer referer) throws IOException, CodecException
    {
        // DataOutputStream does not buffer, so bytes written through out and through
        // writeHeader(os) reach the stream in call order.
        DataOutputStream out = new DataOutputStream(os);
        if (o == null)
            writeHeader(os, VERSION, DT_NULL);
        else if (o instanceof String)
        {
            writeHeader(os, VERSION, DT_STRING);
            writeString(out, (String) o);
        }
        else if (o instanceof Integer)
        {
            writeHeader(os, VERSION, DT_INTEGER);
            out.writeInt(((Integer) o).intValue());
        }
        else if (o instanceof Long)
        {
            writeHeader(os, VERSION, DT_LONG);
            out.writeLong(((Long) o).longValue());
        }
        else if (o instanceof Short)
        {
            writeHeader(os, VERSION, DT_SHORT);
            out.writeShort(((Short) o).shortValue());
        }
        else if (o instanceof Byte)
        {
            writeHeader(os, VERSION, DT_BYTE);
            out.writeByte(((Byte) o).byteValue());
        }
        else if (o instanceof Boolean)
        {
            writeHeader(os, VERSION, DT_BOOLEAN);
            out.writeBoolean(((Boolean) o).booleanValue());
        }
        else if (o instanceof Float)
        {
            writeHeader(os, VERSION, DT_FLOAT);
            out.writeFloat(((Float) o).floatValue());
        }
        else if (o instanceof Double)
        {
            writeHeader(os, VERSION, DT_DOUBLE);
            out.writeDouble(((Double) o).doubleValue());
        }
        else if (o instanceof Character)
        {
            writeHeader(os, VERSION, DT_CHAR);
            out.writeChar(((Character) o).charValue());
        }
        else if (o instanceof byte[])
        {
            // Length as a 4-byte int, then the raw bytes: {1, 2} becomes 0A 01 00 00 00 02 01 02.
            writeHeader(os, VERSION, DT_BYTES);
            byte[] b = (byte[]) o;
            out.writeInt(b.length);
            out.write(b);
        }
        else if (o.getClass() == Date.class)
        {
            writeHeader(os, VERSION, DT_DATE);
            out.writeLong(((Date) o).getTime());
        }
        else if (o instanceof IDataPortable)
        {
            // The IData from getAsData is encoded as a nested element, so it passes through the
            // referer like any other IData.
            writeHeader(os, VERSION, DT_PORTABLE);
            writeString(out, o.getClass().getName());
            _encode(os, ((IDataPortable) o).getAsData(), referer);
        }
        else if (o instanceof Object[])
        {
            // An array already met produces only a DT_REF element. A new array is registered
            // before its elements are written, so an element that leads back to the array becomes
            // a reference.
            if (writeRef(os, out, o, referer))
                return;
            writeHeader(os, VERSION, DT_ARRAY);
            Object[] a = (Object[]) o;
            // The component class name lets decoding rebuild the array's type; a String[] writes
            // "java.lang.String".
            writeString(out, o.getClass().getComponentType().getName());
            out.writeInt(a.length);
            for (int i = 0; i < a.length; i++)
                _encode(os, a[i], referer);
        }
        else if (o instanceof IData && isPlainData((IData) o))
        {
            if (writeRef(os, out, o, referer))
                return;
            writeHeader(os, VERSION, DT_IDATA);
            writeString(out, o.getClass().getName());
            IDataCursor c = ((IData) o).getCursor();
            try
            {
                while (c.next())
                {
                    // Each element is preceded by true and the list ends with false. The key is a
                    // full element, so a null key is written as DT_NULL.
                    out.writeBoolean(true);
                    _encode(os, c.getKey(), referer);
                    _encode(os, c.getValue(), referer);
                }
            }
            finally
            {
                c.destroy();
            }
            out.writeBoolean(false);
        }
        else if (o instanceof Serializable)
        {
            writeHeader(os, VERSION, DT_SERIAL);
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            // The object is serialized into a buffer first, so its length can be written before
            // the bytes and the decoder reads exactly that many.
            ObjectOutputStream oos = new ObjectOutputStream(bos);
            try
            {
                oos.writeObject(o);
                oos.close();
            }
            catch (IOException e)
            {
                // Serialization failures, including a field that cannot be serialized, are
                // reported as a CodecException naming the object's class.
                throw new CodecException("BAC.0005.0001", BUNDLE, new String[] { o.getClass().getName() },
                        e.toString());
            }
            byte[] b = bos.toByteArray();
            out.writeInt(b.length);
            out.write(b);
        }
        else
            unknownEncodeType(os, o, referer);
    }

    /**
     * Whether an IData is written by its elements here; subclasses that write some IData of their
     * own kind answer false for those.
     */
    protected boolean isPlainData(IData d)
    {
        return true;
    }

    /**
     * Returns true when a reference was written in place of the object. Without a referer, every
     * occurrence is written in full.
     */
    private boolean writeRef(OutputStream os, DataOutputStream out, Object o, IObjectReferer referer)
            throws IOException
    {
        if (referer == null)
            return false;
        int r = referer.getReference(o);
        if (r >= 0)
        {
            writeHeader(os, VERSION, DT_REF);
            out.writeInt(r);
            return true;
        }
        referer.addReference(o);
        return false;
    }

    protected Object _decode(InputStream is, IObjectReferer referer) throws IOException, CodecException
    {
        DataInputStream in = new DataInputStream(is);
        // The tag is read from the raw stream. End of stream yields EOFException, so a caller
        // reading objects in a loop can tell where the data ends.
        int dtype = is.read();
        if (dtype < 0)
            throw new EOFException();
        in.readUnsignedByte(); // coder version
        switch (dtype)
        {
            case DT_NULL:
                return null;
            case DT_STRING:
                return readString(in);
            case DT_INTEGER:
                return new Integer(in.readInt());
            case DT_LONG:
                return new Long(in.readLong());
            case DT_SHORT:
                return new Short(in.readShort());
            case DT_BYTE:
                return new Byte(in.readByte());
            case DT_BOOLEAN:
                return in.readBoolean() ? Boolean.TRUE : Boolean.FALSE;
            case DT_FLOAT:
                return new Float(in.readFloat());
            case DT_DOUBLE:
                return new Double(in.readDouble());
            case DT_CHAR:
                return new Character(in.readChar());
            case DT_DATE:
                return new Date(in.readLong());
            case DT_BYTES:
            {
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                return b;
            }
            // The index is resolved through the referer; without a referer the element decodes as
            // null.
            case DT_REF:
            {
                int r = in.readInt();
                return referer != null ? referer.getObject(r) : null;
            }
            // The nested IData is decoded first and the class is instantiated afterwards. If the
            // class cannot be made or is not portable, the plain IData is returned.
            case DT_PORTABLE:
            {
                String cname = readString(in);
                IData d = (IData) _decode(is, referer);
                Object o = newInstance(cname);
                if (o instanceof IDataPortable)
                {
                    ((IDataPortable) o).setFromData(d);
                    return o;
                }
                return d;
            }
            case DT_ARRAY:
            {
                String cname = readString(in);
                int n = in.readInt();
                Class comp;
                try
                {
                    // An unknown component class falls back to Object[], so the elements are still
                    // read and the stream stays in step.
                    comp = loadClass(cname);
                }
                catch (ClassNotFoundException e)
                {
                    comp = Object.class;
                }
                Object[] a = (Object[]) Array.newInstance(comp, n);
                // Registered before the elements, at the same point where the encoder registers
                // the array, so the reference numbers line up.
                if (referer != null)
                    referer.addReference(a);
                for (int i = 0; i < n; i++)
                {
                    Object v = _decode(is, referer);
                    // An element that is not an instance of the component type is left as null,
                    // which avoids an ArrayStoreException.
                    if (v == null || comp.isInstance(v))
                        a[i] = v;
                }
                return a;
            }
            case DT_IDATA:
            {
                String cname = readString(in);
                Object o = newInstance(cname);
                // A missing class, or one that is not an IData, is replaced by a MemData.
                IData d = o instanceof IData ? (IData) o : new MemData();
                if (referer != null)
                    referer.addReference(d);
                IDataCursor c = d.getCursor();
                // elements the new IData already holds (a schema) take the decoded ones in order
                boolean fill = true;
                while (in.readBoolean())
                {
                    String key = (String) _decode(is, referer);
                    Object value = _decode(is, referer);
                    // For example, if the new instance holds two elements and the stream has
                    // three, the first two are overwritten and the third is inserted after the
                    // second. If the stream has fewer, the leftover elements of the instance stay.
                    if (fill && c.next())
                    {
                        c.setKey(key);
                        c.setValue(value);
                    }
                    else
                    {
                        fill = false;
                        c.insertAfter(key, value);
                    }
                }
                c.destroy();
                return d;
            }
            case DT_SERIAL:
            {
                // The length-prefixed bytes are read in full, so the outer stream is left at the
                // next element whatever the object stream consumes.
                byte[] b = new byte[in.readInt()];
                in.readFully(b);
                CodecObjectInputStream ois = new CodecObjectInputStream(new ByteArrayInputStream(b));
                try
                {
                    return ois.readObject();
                }
                catch (ClassNotFoundException e)
                {
                    throw new CodecException("BAC.0005.0002", BUNDLE, new String[] { e.getMessage() },
                            "Class not found: {2}");
                }
                finally
                {
                    ois.close();
                }
            }
            default:
            {
                // A subclass hands its result back through setDecodedValue; if it never calls it,
                // the element decodes as null.
                Holder h = new Holder();
                unknownDecodeType(is, dtype, h, referer);
                return h.value;
            }
        }
    }

    /**
     * Called for an object this coder does not know; the base coder refuses it.
     */
    protected void unknownEncodeType(OutputStream os, Object value, IObjectReferer referer)
            throws IOException, CodecException
    {
        throw new CodecException("BAC.0005.0003", BUNDLE, new String[] { value.getClass().getName() },
                "Cannot encode object of {2}");
    }

    /**
     * Called for a type tag this coder does not know; the base coder refuses it.
     */
    protected void unknownDecodeType(InputStream is, int dtype, IDecodeContainer ic, IObjectReferer referer)
            throws IOException, CodecException
    {
        throw new CodecException("BAC.0005.0004", BUNDLE, new String[] { Integer.toString(dtype) },
                "Unknown data type {2} in stream");
    }

    protected static void writeString(DataOutputStream out, String s) throws IOException
    {
        // The length is the UTF-8 byte count, not the character count: "é" is written as length 2
        // followed by two bytes.
        byte[] b = s.getBytes("UTF-8");
        out.writeInt(b.length);
        out.write(b);
    }

    protected static String readString(DataInputStream in) throws IOException
    {
        byte[] b = new byte[in.readInt()];
        in.readFully(b);
        return new String(b, "UTF-8");
    }

    protected static Class loadClass(String name) throws ClassNotFoundException
    {
        ClassLoader cl = loader != null ? loader : Thread.currentThread().getContextClassLoader();
        if (cl == null)
            cl = BinaryCodec.class.getClassLoader();
        // Passing true runs the class's static initializers when it is loaded.
        return Class.forName(name, true, cl);
    }

    /**
     * An instance of the named class made by its public no-argument constructor, or null when it
     * has none.
     */
    protected static Object newInstance(String name)
    {
        try
        {
            // Any failure yields null: a missing class, no public no-argument constructor, or an
            // exception thrown by the constructor. Callers then fall back to plain data.
            return loadClass(name).newInstance();
        }
        catch (Throwable t)
        {
            return null;
        }
    }

    /**
     * Receives the value a subclass decodes for an unknown tag.
     */
    private static final class Holder implements IDecodeContainer
    {
        Object value;

        public void setDecodedValue(Object value)
        {
            this.value = value;
        }
    }
}
