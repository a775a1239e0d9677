// Stand-in for the maker's central directory library (a group), backed by JDBC tables: see
// impl/JdbcDirectorySession.
package com.talrero.sc.directory;

public interface IDirectoryGroup extends IDirectoryPrincipal
{
}
