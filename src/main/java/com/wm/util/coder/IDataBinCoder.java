/*
 * Out and In are per-call helpers: encode and decode each create one, so the table of records
 * already seen lasts for one stream only. The reference manager, the priority loader and the
 * static global loader are shared by every call on the coder. Out numbers each record in the order
 * it first meets it, and In keeps a list in that same order, so the reader must reserve a record's
 * slot before reading its elements. Nested values are written and read by recursion on the same
 * helper, so a record or array is its header followed by its elements in order.
 */
package com.wm.util.coder;

import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.ObjectStreamClass;
import java.io.OutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Date;
import java.util.IdentityHashMap;

/**
 * Writes an IData in a compact binary form and reads it back. The stream starts with the magic
 * "IDBC" and the version; then each value is a tag byte and its body. Records (IData and the
 * codable objects) carry their class name and are made again by it; a record met again in the
 * same stream is written as a back reference, so shared objects stay shared. A RemoteReferenceCodable
 * is written as the reference its reference manager gives, and other objects by Java serialization;
 * an object that can be written in none of these ways is written as its string when
 * setEncodeUnkAsString is on, else it fails with an InvalidDatatypeException.
 */
public class IDataBinCoder extends IDataCoder
{
    /**
     * decode rejects any stream whose first four bytes differ from this value.
     */
    static final int MAGIC = 0x49444243; // "IDBC"

    /**
     * Tag bytes are written before each value; these numbers are part of the stream format, so
     * changing one makes streams written earlier unreadable.
     */
    static final byte T_NULL = 0, T_STRING = 1, T_RECORD = 2, T_ARRAY = 3, T_INT = 4, T_LONG = 5,
            T_DOUBLE = 6, T_FLOAT = 7, T_BOOLEAN = 8, T_SHORT = 9, T_BYTE = 10, T_CHAR = 11,
            T_BYTES = 12, T_DATE = 13, T_BACKREF = 14, T_REMOTE = 15, T_SERIAL = 16;

    /**
     * Static, so one fallback loader serves every instance; it is tried after the instance's
     * priority loader.
     */
    private static ClassLoader gClassLoader;

    private ReferenceManager refMgr;
    private ClassLoader priorityLoader;
    /**
     * Written as the byte after the magic; decode reads that byte and does not check it.
     */
    private int version = 1;
    private boolean encodeUnkAsString;

    public IDataBinCoder()
    {
    }

    /**
     * Without a manager, a RemoteReferenceCodable is written like any other object, and T_REMOTE
     * values read back as null.
     */
    public IDataBinCoder(ReferenceManager mgr)
    {
        refMgr = mgr;
    }

    public static void setClassLoader(ClassLoader loader)
    {
        gClassLoader = loader;
    }

    public void setPriorityClassLoader(ClassLoader loader)
    {
        priorityLoader = loader;
    }

    public void setVersion(int version)
    {
        this.version = version;
    }

    public int getVersion()
    {
        return version;
    }

    public void setEncodeUnkAsString(boolean b)
    {
        encodeUnkAsString = b;
    }

    public String getContentType()
    {
        return "application/x-wmidatabin";
    }

    //-----------------------------------------------------------------------
    // Writing

    public void encode(OutputStream os, IData data) throws IOException
    {
        DataOutputStream out = new DataOutputStream(os);
        out.writeInt(MAGIC);
        out.writeByte(version);
        // A new Out for each call, so back references never point into an earlier stream.
        new Out(out).write(data);
        out.flush();
    }

    private class Out
    {
        private DataOutputStream out;
        private IdentityHashMap seen = new IdentityHashMap();

        Out(DataOutputStream out)
        {
            this.out = out;
        }

        void write(Object v) throws IOException
        {
            // The order of the checks decides the tag: strings come before records, remote
            // references come before records only when a manager is set, and records come before
            // arrays, so a value matching several kinds takes the first match.
            if (v == null)
                out.writeByte(T_NULL);
            else if (v instanceof String)
            {
                out.writeByte(T_STRING);
                writeString((String) v);
            }
            else if (v instanceof RemoteReferenceCodable && refMgr != null)
            {
                out.writeByte(T_REMOTE);
                writeString(refMgr.putReference(v));
            }
            else if (CoderSupport.isRecord(v))
            {
                // Identity, not equals, decides whether a record was seen, so two equal but
                // distinct IData are both written in full.
                Integer ref = (Integer) seen.get(v);
                if (ref != null)
                {
                    out.writeByte(T_BACKREF);
                    out.writeInt(ref.intValue());
                    return;
                }
                // Numbers start at 0 in the order records are first met, matching the index in the
                // reader's seen list; the entry is made before the elements are written, so a
                // record found inside itself becomes a back reference instead of endless
                // recursion.
                seen.put(v, new Integer(seen.size()));
                out.writeByte(T_RECORD);
                // The class of the object itself is written, not the class of its IData, so a
                // codable is rebuilt as its own class.
                writeString(v.getClass().getName());
                IData d = CoderSupport.asData(v);
                // Keys and values are gathered first because the element count must come before
                // them in the stream.
                ArrayList keys = new ArrayList();
                ArrayList values = new ArrayList();
                if (d != null)
                {
                    IDataCursor c = d.getCursor();
                    while (c.next())
                    {
                        keys.add(c.getKey());
                        values.add(c.getValue());
                    }
                    c.destroy();
                }
                // When asData returns null, the record is written with zero elements.
                out.writeInt(keys.size());
                for (int i = 0; i < keys.size(); i++)
                {
                    writeString((String) keys.get(i));
                    write(values.get(i));
                }
            }
            else if (v instanceof Object[])
            {
                // For a String[][] the shape is String with depth 2; only the outer length is
                // written, and each inner array is written as an element by the recursion.
                Object[] shape = CoderSupport.arrayShape(v.getClass());
                Object[] a = (Object[]) v;
                out.writeByte(T_ARRAY);
                writeString(((Class) shape[0]).getName());
                out.writeInt(((Integer) shape[1]).intValue());
                out.writeInt(a.length);
                for (int i = 0; i < a.length; i++)
                    write(a[i]);
            }
            else if (v instanceof Integer)
            {
                out.writeByte(T_INT);
                out.writeInt(((Integer) v).intValue());
            }
            else if (v instanceof Long)
            {
                out.writeByte(T_LONG);
                out.writeLong(((Long) v).longValue());
            }
            else if (v instanceof Double)
            {
                out.writeByte(T_DOUBLE);
                out.writeDouble(((Double) v).doubleValue());
            }
            else if (v instanceof Float)
            {
                out.writeByte(T_FLOAT);
                out.writeFloat(((Float) v).floatValue());
            }
            else if (v instanceof Boolean)
            {
                out.writeByte(T_BOOLEAN);
                out.writeBoolean(((Boolean) v).booleanValue());
            }
            else if (v instanceof Short)
            {
                out.writeByte(T_SHORT);
                out.writeShort(((Short) v).shortValue());
            }
            else if (v instanceof Byte)
            {
                out.writeByte(T_BYTE);
                out.writeByte(((Byte) v).byteValue());
            }
            else if (v instanceof Character)
            {
                out.writeByte(T_CHAR);
                out.writeChar(((Character) v).charValue());
            }
            else if (v instanceof byte[])
            {
                byte[] b = (byte[]) v;
                out.writeByte(T_BYTES);
                out.writeInt(b.length);
                out.write(b);
            }
            else if (v.getClass() == Date.class)
            {
                // Only exactly java.util.Date takes this tag; subclasses fall through to the
                // checks below.
                out.writeByte(T_DATE);
                out.writeLong(((Date) v).getTime());
            }
            else if (v instanceof Serializable)
            {
                // Serializing into a buffer first means a failure leaves nothing in the stream,
                // and the tag and length are written only once the bytes are known.
                ByteArrayOutputStream bos = new ByteArrayOutputStream();
                ObjectOutputStream oos = new ObjectOutputStream(bos);
                try
                {
                    oos.writeObject(v);
                    oos.close();
                }
                catch (java.io.NotSerializableException e)
                {
                    // NotSerializableException is raised when a non-serializable object is met
                    // inside the graph, and the value then goes the way of any unknown object;
                    // other IOExceptions propagate.
                    unknown(v);
                    return;
                }
                byte[] b = bos.toByteArray();
                out.writeByte(T_SERIAL);
                out.writeInt(b.length);
                out.write(b);
            }
            else
                unknown(v);
        }

        private void unknown(Object v) throws IOException
        {
            if (!encodeUnkAsString)
                throw new InvalidDatatypeException("Cannot encode " + v.getClass().getName());
            // With the flag on, the value is written as an ordinary string, so it reads back as a
            // String and not as its class.
            out.writeByte(T_STRING);
            writeString(v.toString());
        }

        private void writeString(String s) throws IOException
        {
            // Length -1 marks null, so null and the empty string stay distinct.
            if (s == null)
            {
                out.writeInt(-1);
                return;
            }
            // The length is the UTF-8 byte count, not the character count, so 'é' is written with
            // length 2.
            byte[] b = s.getBytes("UTF-8");
            out.writeInt(b.length);
            out.write(b);
        }
    }

    //-----------------------------------------------------------------------
    // Reading

    public IData decode(InputStream is) throws IOException
    {
        DataInputStream in = new DataInputStream(is);
        if (in.readInt() != MAGIC)
            throw new InvalidDatatypeException("Not an IData binary stream");
        in.readByte();
        Object o = new In(in).read();
        // A top-level record that was rebuilt as a codable object is turned back into its IData
        // with asData.
        if (o == null || o instanceof IData)
            return (IData) o;
        return CoderSupport.asData(o);
    }

    private class In
    {
        private DataInputStream in;
        /**
         * Indexed by the numbers Out assigned, so T_BACKREF n returns the n-th record read.
         */
        private ArrayList seen = new ArrayList();

        In(DataInputStream in)
        {
            this.in = in;
        }

        Object read() throws IOException
        {
            byte tag = in.readByte();
            switch (tag)
            {
                case T_NULL:
                    return null;
                case T_STRING:
                    return readString();
                case T_REMOTE:
                {
                    String ref = readString();
                    return refMgr == null ? null : refMgr.getReference(ref);
                }
                case T_BACKREF:
                    return seen.get(in.readInt());
                case T_RECORD:
                {
                    String javaclass = readString();
                    IData d = CoderSupport.newData(javaclass, priorityLoader, gClassLoader);
                    // plain is true when the named class was made directly, as for Values or a
                    // loadable IData class; a codable class or a class that cannot be made yields
                    // a Values and false.
                    boolean plain = d.getClass().getName().equals(javaclass);
                    // The slot is taken before the elements are read, so a back reference among
                    // them resolves to this record's IData d.
                    int slot = seen.size();
                    seen.add(d);
                    int n = in.readInt();
                    IDataCursor c = d.getCursor();
                    // Elements are appended after any that the new IData already holds, keeping
                    // the stream's order.
                    c.last();
                    for (int i = 0; i < n; i++)
                    {
                        String key = readString();
                        c.insertAfter(key, read());
                    }
                    c.destroy();
                    if (plain)
                        return d;
                    // fromData builds the real object from d, and the slot is replaced so that
                    // later back references get that object.
                    Object o = CoderSupport.fromData(javaclass, d, priorityLoader, gClassLoader);
                    seen.set(slot, o);
                    return o;
                }
                case T_ARRAY:
                {
                    // A component class that cannot be loaded, such as a primitive type name,
                    // becomes Object.
                    Class comp = CoderSupport.componentClass(readString(), priorityLoader, gClassLoader);
                    int depth = in.readInt();
                    int n = in.readInt();
                    // Elements go into an Object[] first so that, if one does not fit the typed
                    // array, this plain Object[] is returned instead.
                    Object[] items = new Object[n];
                    for (int i = 0; i < n; i++)
                        items[i] = read();
                    try
                    {
                        // For component String, depth 2 and n of 3, newArray gives a String[3][].
                        Object[] a = CoderSupport.newArray(comp, depth, n);
                        System.arraycopy(items, 0, a, 0, n);
                        return a;
                    }
                    catch (ArrayStoreException e)
                    {
                        return items;
                    }
                }
                case T_INT:
                    return new Integer(in.readInt());
                case T_LONG:
                    return new Long(in.readLong());
                case T_DOUBLE:
                    return new Double(in.readDouble());
                case T_FLOAT:
                    return new Float(in.readFloat());
                case T_BOOLEAN:
                    return Boolean.valueOf(in.readBoolean());
                case T_SHORT:
                    return new Short(in.readShort());
                case T_BYTE:
                    return new Byte(in.readByte());
                case T_CHAR:
                    return new Character(in.readChar());
                case T_BYTES:
                {
                    // The length comes from the stream, and readFully fails with EOFException if
                    // the stream ends before the array is filled.
                    byte[] b = new byte[in.readInt()];
                    in.readFully(b);
                    return b;
                }
                case T_DATE:
                    return new Date(in.readLong());
                case T_SERIAL:
                {
                    byte[] b = new byte[in.readInt()];
                    in.readFully(b);
                    ObjectInputStream ois = new ObjectInputStream(new ByteArrayInputStream(b))
                    {
                        // Classes resolve through CoderSupport.loadClass, which tries the priority
                        // loader, the global loader, the thread's context loader and
                        // CoderSupport's own loader, and then through the stream's default lookup.
                        protected Class resolveClass(ObjectStreamClass desc)
                                throws IOException, ClassNotFoundException
                        {
                            try
                            {
                                return CoderSupport.loadClass(desc.getName(), priorityLoader, gClassLoader);
                            }
                            catch (ClassNotFoundException e)
                            {
                                return super.resolveClass(desc);
                            }
                        }
                    };
                    try
                    {
                        return ois.readObject();
                    }
                    catch (ClassNotFoundException e)
                    {
                        // A class found by none of these loaders is reported as an
                        // InvalidDatatypeException.
                        throw new InvalidDatatypeException(e.toString());
                    }
                }
                default:
                    throw new InvalidDatatypeException("Unknown tag " + tag);
            }
        }

        private String readString() throws IOException
        {
            int n = in.readInt();
            if (n < 0)
                return null;
            byte[] b = new byte[n];
            in.readFully(b);
            return new String(b, "UTF-8");
        }
    }
}
