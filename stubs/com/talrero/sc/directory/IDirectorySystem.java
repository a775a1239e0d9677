// Stand-in for the maker's central directory library (the directory system, which opens sessions), backed by JDBC tables: see
// impl/JdbcDirectorySession.
package com.talrero.sc.directory;

public interface IDirectorySystem
{
    public IDirectorySession createSession();

    public void destroySession(IDirectorySession session);
}
