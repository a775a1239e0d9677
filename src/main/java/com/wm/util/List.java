package com.wm.util;

import java.util.Vector;

/**
 * A growable list of objects (a Vector) the coders and the templates know by this name.
 */
public class List extends Vector
{
    private static final long serialVersionUID = 1L;

    public List()
    {
        super();
    }

    /**
     * The size is only the initial capacity; the list starts empty.
     */
    public List(int size)
    {
        super(size);
    }
}
