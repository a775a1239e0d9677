package com.wm.util.coder;

import com.wm.data.IData;

/**
 * An object that the coders write as its IData, and make again from it.
 */
public interface IDataCodable
{
    /**
     * A null IData is written as a record with no elements.
     */
    public IData getIData();

    public void setIData(IData data);
}
