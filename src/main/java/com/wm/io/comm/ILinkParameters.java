package com.wm.io.comm;

/**
 * Where a link goes (its URL) and the arguments that go with it.
 */
public interface ILinkParameters
{
    public String getURL();

    /**
     * The argument's value, or dflt when it is not set.
     */
    public String getArg(String name, String dflt);
}
