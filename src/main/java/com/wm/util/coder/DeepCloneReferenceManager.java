package com.wm.util.coder;

import java.util.HashMap;

/**
 * The reference manager of a copy made in memory: a referenced object is kept under a number and
 * the copy gets the same object back.
 */
public class DeepCloneReferenceManager implements ReferenceManager
{
    private HashMap refs = new HashMap();
    private int next;

    public synchronized String putReference(Object obj)
    {
        // Numbers start at 1 and are never reused, so the same object put twice gets two
        // references.
        String ref = String.valueOf(++next);
        refs.put(ref, obj);
        return ref;
    }

    public synchronized Object getReference(String ref)
    {
        return refs.get(ref);
    }
}
