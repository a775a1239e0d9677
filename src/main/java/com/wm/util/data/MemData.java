package com.wm.util.data;

import com.wm.data.BasicData;
import com.wm.data.IData;

/**
 * The in-memory IData that subclasses give their own kind to: newInstance makes the empty IData
 * of the same kind, and the IData put in by insertDataBefore/After is made with it.
 */
public class MemData extends BasicData
{
    private static final long serialVersionUID = 1L;

    public MemData()
    {
        super();
    }

    public static IData create()
    {
        return new MemData();
    }

    /**
     * An empty IData of the same kind; subclasses return their own class.
     */
    public MemData newInstance()
    {
        return new MemData();
    }

    /**
     * Directories put in by insertDataBefore/After come from here, through newInstance, so
     * subclasses get their own kind.
     */
    protected IData newData()
    {
        return newInstance();
    }
}
