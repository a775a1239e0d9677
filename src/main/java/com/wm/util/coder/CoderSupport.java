package com.wm.util.coder;

import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataPortable;
import com.wm.util.Values;

import java.lang.reflect.Array;

/**
 * What the coders share: the IData an object is written as, making the object again from it, and
 * the class loading that needs.
 */
final class CoderSupport
{
    private CoderSupport()
    {
    }

    /**
     * True for the objects the coders write as a record: IData and the codable kinds.
     */
    static boolean isRecord(Object o)
    {
        return o instanceof IData || o instanceof IDataCodable || o instanceof ValuesCodable
                || o instanceof IDataPortable || o instanceof Codable;
    }

    /**
     * The IData a record object is written as.
     */
    static IData asData(Object o)
    {
        // Tested in this order, so an object of several kinds is written by the first that
        // matches.
        if (o instanceof IData)
            return (IData) o;
        if (o instanceof IDataCodable)
            return ((IDataCodable) o).getIData();
        if (o instanceof ValuesCodable)
            return ((ValuesCodable) o).getValues();
        if (o instanceof IDataPortable)
            return ((IDataPortable) o).getAsData();
        // Any other object is cast to Codable; one that is not a Codable throws
        // ClassCastException.
        Codable c = (Codable) o;
        Values v = new Values();
        String[] keys = c.getValueKeys();
        for (int i = 0; keys != null && i < keys.length; i++)
            v.append(keys[i], c.getValue(keys[i]));
        return v;
    }

    static Class loadClass(String name, ClassLoader priority, ClassLoader fallback)
            throws ClassNotFoundException
    {
        // Tried in this order: the caller's priority loader, the fallback, the thread's context
        // loader, then this class's own loader. Null loaders are skipped.
        ClassLoader[] loaders = { priority, fallback, Thread.currentThread().getContextClassLoader(),
                CoderSupport.class.getClassLoader() };
        for (int i = 0; i < loaders.length; i++)
        {
            if (loaders[i] == null)
                continue;
            try
            {
                // Loads without initializing, so no static initializer runs during lookup. A
                // linkage failure in one loader moves on to the next loader.
                return Class.forName(name, false, loaders[i]);
            }
            catch (ClassNotFoundException e)
            {
            }
            catch (LinkageError e)
            {
            }
        }
        throw new ClassNotFoundException(name);
    }

    /**
     * A new, empty IData of the class when it is an IData that can be made, else a Values.
     */
    static IData newData(String javaclass, ClassLoader priority, ClassLoader fallback)
    {
        // Values is never loaded by name. Null, Values, and any class that cannot be loaded, is
        // not an IData or cannot be made, all give a new Values.
        if (javaclass != null && !javaclass.equals(Values.class.getName()))
        {
            try
            {
                Class c = loadClass(javaclass, priority, fallback);
                if (IData.class.isAssignableFrom(c))
                    return (IData) c.newInstance();
            }
            catch (Exception e)
            {
            }
            catch (LinkageError e)
            {
            }
        }
        return new Values();
    }

    /**
     * Makes the record object again: an IData of its class filled with the elements, or a codable
     * object set from them; a class that cannot be made gives the data itself.
     */
    static Object fromData(String javaclass, IData data, ClassLoader priority, ClassLoader fallback)
    {
        // With no class name or no data there is nothing to make.
        if (javaclass == null || data == null)
            return data;
        Class c;
        try
        {
            c = loadClass(javaclass, priority, fallback);
        }
        catch (ClassNotFoundException e)
        {
            return data;
        }
        // Data already of the class is returned as it is, without a copy.
        if (c.isInstance(data))
            return data;
        Object o;
        try
        {
            // Needs an accessible no-argument constructor; any failure to make the object gives
            // the data back unchanged.
            o = c.newInstance();
        }
        catch (Exception e)
        {
            return data;
        }
        catch (LinkageError e)
        {
            return data;
        }
        if (o instanceof IData)
        {
            IDataCursor s = data.getCursor();
            IDataCursor d = ((IData) o).getCursor();
            // Appends after whatever the new object's constructor put in it, keeping source order
            // and duplicate keys.
            d.last();
            while (s.next())
                d.insertAfter(s.getKey(), s.getValue());
            s.destroy();
            d.destroy();
        }
        else if (o instanceof IDataCodable)
            ((IDataCodable) o).setIData(data);
        else if (o instanceof ValuesCodable)
            ((ValuesCodable) o).setValues(Values.use(data));
        else if (o instanceof IDataPortable)
            ((IDataPortable) o).setFromData(data);
        else if (o instanceof Codable)
        {
            // setValue is called once per element in order, duplicate keys included.
            IDataCursor s = data.getCursor();
            while (s.next())
                ((Codable) o).setValue(s.getKey(), s.getValue());
            s.destroy();
        }
        else
            return data;
        return o;
    }

    /**
     * The class named, or Object when it cannot be loaded.
     */
    static Class componentClass(String name, ClassLoader priority, ClassLoader fallback)
    {
        if (name == null)
            return Object.class;
        try
        {
            return loadClass(name, priority, fallback);
        }
        catch (ClassNotFoundException e)
        {
            return Object.class;
        }
    }

    /**
     * A new array of the element class with the given number of dimensions, the outer one of the
     * length given.
     */
    static Object[] newArray(Class component, int depth, int length)
    {
        Class c = component;
        // Each pass wraps the class once. For String at depth 3 this gives String[][] as the
        // element class of the result.
        for (int i = 1; i < depth; i++)
            c = Array.newInstance(c, 0).getClass();
        // The outer array's elements start null; a depth of 1 or less gives a one-dimensional
        // array.
        return (Object[]) Array.newInstance(c, length);
    }

    /**
     * The element class of an array type and its number of dimensions.
     */
    static Object[] arrayShape(Class arrayClass)
    {
        int depth = 0;
        Class c = arrayClass;
        while (c.isArray())
        {
            depth++;
            c = c.getComponentType();
        }
        // For example, String[][] gives String.class and 2, and a non-array class gives itself and
        // 0.
        return new Object[] { c, new Integer(depth) };
    }
}
