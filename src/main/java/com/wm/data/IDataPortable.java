package com.wm.data;

/**
 * An object that can give its state as an IData and take it back; coders write such objects by
 * their IData, and make them again from it.
 */
public interface IDataPortable
{
    public IData getAsData();

    /**
     * Takes back the state in the form that getAsData gives it.
     */
    public void setFromData(IData data);
}
