/*
 * Deserializes objects while resolving their classes through one class loader shared by every
 * instance and set with setClassLoader; without one, the current thread's context loader is tried,
 * and the stream's default resolution is the last resort.
 */
package com.wm.util.codec;

import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectStreamClass;

/**
 * An ObjectInputStream that finds classes through the class loader set for the coders.
 */
public class CodecObjectInputStream extends ObjectInputStream
{
    private static ClassLoader loader;

    public static void setClassLoader(ClassLoader cl)
    {
        loader = cl;
    }

    public static ClassLoader getClassLoader()
    {
        return loader;
    }

    public CodecObjectInputStream(InputStream in) throws IOException
    {
        super(in);
    }

    protected Class resolveClass(ObjectStreamClass desc) throws IOException, ClassNotFoundException
    {
        ClassLoader cl = loader != null ? loader : Thread.currentThread().getContextClassLoader();
        if (cl != null)
        {
            try
            {
                // Passing false loads the class without running its static initializers; a class
                // this loader cannot find drops through to the default lookup.
                return Class.forName(desc.getName(), false, cl);
            }
            catch (ClassNotFoundException e)
            {
            }
        }
        return super.resolveClass(desc);
    }
}
