package com.wm.util.codec;

import com.wm.io.codec.IObjectReferer;

import java.util.ArrayList;
import java.util.IdentityHashMap;

/**
 * The references of one encode or decode: objects are told apart by identity and numbered in the
 * order they are met.
 */
public class SimpleReferenceManager implements IObjectReferer
{
    /**
     * Looked up by identity, not equals: two equal but distinct maps are each written in full.
     */
    private IdentityHashMap refs = new IdentityHashMap();
    private ArrayList objects = new ArrayList();

    public int getReference(Object o)
    {
        Integer r = (Integer) refs.get(o);
        return r == null ? -1 : r.intValue();
    }

    public int addReference(Object o)
    {
        // The number is the list position, which is what getObject looks up. An object added twice
        // gets two numbers, and getReference returns the later one.
        int r = objects.size();
        objects.add(o);
        refs.put(o, new Integer(r));
        return r;
    }

    public Object getObject(int ref)
    {
        // A number never given reads as null.
        return ref >= 0 && ref < objects.size() ? objects.get(ref) : null;
    }

    /**
     * Forgets every reference, so the manager can serve the next encode or decode.
     */
    public void clear()
    {
        refs.clear();
        objects.clear();
    }
}
