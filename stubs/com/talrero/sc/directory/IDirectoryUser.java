// Stand-in for the maker's central directory library (a user), backed by JDBC tables: see
// impl/JdbcDirectorySession.
package com.talrero.sc.directory;

public interface IDirectoryUser extends IDirectoryPrincipal
{
}
