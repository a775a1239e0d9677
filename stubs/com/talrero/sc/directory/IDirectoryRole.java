// Stand-in for the maker's central directory library (a role), backed by JDBC tables: see
// impl/JdbcDirectorySession.
package com.talrero.sc.directory;

public interface IDirectoryRole extends IDirectoryPrincipal
{
}
