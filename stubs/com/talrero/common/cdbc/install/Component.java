/*
 * Stand-in for the maker's database component installer (a component installed in a database,
 * and its version).
 */
package com.talrero.common.cdbc.install;

public class Component
{
    private final String name;
    private final String version;

    public Component(String name, String version)
    {
        this.name = name;
        this.version = version;
    }

    public String getComponentName()
    {
        return name;
    }

    public String getVersion()
    {
        return version;
    }
}
