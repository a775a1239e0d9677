package com.wm.app.b2b.services;

import java.util.Vector;

/**
 * The values collected for a repeated element while a document is bound: hasComplex tells
 * whether any of them is a document (so the whole becomes a document list rather than a string
 * list).
 */
public class CVector extends Vector
{
    private static final long serialVersionUID = 1L;

    public boolean hasComplex;

    public CVector(int initialCapacity)
    {
        super(initialCapacity);
    }

    /**
     * Only a CValues whose complex is true sets the flag, and nothing here ever clears it.
     * Vector's addElement does not go through add, so it never sets the flag.
     */
    public synchronized boolean add(Object o)
    {
        if (o instanceof CValues && ((CValues) o).complex) {
            hasComplex = true;
        }
        return super.add(o);
    }
}
