// Stand-in for the maker's central directory library (a principal: user, group or role), backed by JDBC tables: see
// impl/JdbcDirectorySession.
package com.talrero.sc.directory;

public interface IDirectoryPrincipal
{
    public static final int TYPE_USER = 0;
    public static final int TYPE_GROUP = 1;
    public static final int TYPE_ROLE = 2;

    public String getID();

    public String getName();

    public String getDN();

    public int getType();

    public IDirectoryService getDirectoryService();
}
