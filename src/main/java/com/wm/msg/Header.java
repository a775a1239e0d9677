/*
 * Holds one header name and its string value; only the value can change after construction, the
 * no-argument constructor leaves both null, and toString gives name=value.
 */
package com.wm.msg;

/**
 * A named header of a message; its value is a string.
 */
public class Header implements java.io.Serializable
{
    private static final long serialVersionUID = 1L;

    private String name;
    private String value;

    public Header()
    {
    }

    public Header(String name, String value)
    {
        this.name = name;
        this.value = value;
    }

    public String getName()
    {
        return name;
    }

    public String getValue()
    {
        return value;
    }

    public void setValue(String value)
    {
        this.value = value;
    }

    public String toString()
    {
        return name + "=" + value;
    }
}
