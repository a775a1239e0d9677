// Stand-in for the maker's central directory library (a directory service, a named store of principals), backed by JDBC tables: see
// impl/JdbcDirectorySession.
package com.talrero.sc.directory;

public interface IDirectoryService
{
    public String getID();

    public String getName();
}
