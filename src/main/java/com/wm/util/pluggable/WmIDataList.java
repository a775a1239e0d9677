package com.wm.util.pluggable;

import com.wm.data.IData;

/**
 * A list of documents (IData) kept as one value.
 */
public class WmIDataList
{
    private IData[] items;

    public WmIDataList(IData[] items)
    {
        this.items = items;
    }

    public IData[] getItems()
    {
        return items;
    }
}
