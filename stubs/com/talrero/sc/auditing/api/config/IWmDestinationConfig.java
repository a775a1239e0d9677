/* Stand-in for the auditing component of the maker's shared-services library: a small working version. */
package com.talrero.sc.auditing.api.config;

/**
 * Where records go: a URI "file:..." names one file, "dir:..." a directory with one file per
 * record type, and any other URI (a JNDI name or a jdbc: URL) a database.
 */
public interface IWmDestinationConfig
{
    public String getName();

    public void setName(String name);

    public String getUri();

    public void setUri(String uri);

    /** The file system path of a file: or dir: URI. */
    public String getUriPath();

    public boolean isFile();

    public boolean isDirectory();

    public boolean isDataSource();

    public String getTSTimeZone();

    public void setTSTimeZone(String tz);

    public IWmRolloverConfig[] getRolloverConfig();

    public void setRolloverConfig(IWmRolloverConfig[] rollover);
}
