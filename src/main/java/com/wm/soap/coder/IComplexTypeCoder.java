package com.wm.soap.coder;

import com.wm.data.IData;

/** Codes a value as the elements of its parts. */
public interface IComplexTypeCoder extends ITypeCoder
{
    /** The parts of the value, by name. */
    public IData breakup(Object value);
}
