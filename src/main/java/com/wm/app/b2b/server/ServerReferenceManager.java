package com.wm.app.b2b.server;

import com.wm.util.coder.ReferenceManager;

import java.util.Hashtable;

/**
 * Keeps the objects that clients hold only by reference (remote references the binary coders
 * write in their place), each under an id handed out once.
 */
public class ServerReferenceManager implements ReferenceManager
{
    private static final Hashtable<String, Object> refs = new Hashtable<String, Object>();
    private static long next;

    public String putReference(Object obj)
    {
        if (obj == null)
            return null;
        String id;
        synchronized (refs)
        {
            id = "ref:" + (++next);
        }
        refs.put(id, obj);
        return id;
    }

    public Object getReference(String ref)
    {
        return ref == null ? null : refs.get(ref);
    }

    /** Lets the object go. */
    public void removeReference(String ref)
    {
        if (ref != null)
            refs.remove(ref);
    }
}
