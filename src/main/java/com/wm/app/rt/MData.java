package com.wm.app.rt;

import com.wm.util.data.MemData;

/**
 * The IData of remote calls and their replies.
 */
public class MData extends MemData
{
    private static final long serialVersionUID = 1L;

    /**
     * Copies made through newInstance stay MData.
     */
    public MemData newInstance()
    {
        return new MData();
    }
}
