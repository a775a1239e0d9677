// Stand-in for the maker's central directory library (the directory system): opens sessions on
// the JDBC tables.
package com.talrero.sc.directory.impl;

import com.talrero.sc.directory.IDirectorySession;
import com.talrero.sc.directory.IDirectorySystem;

public class JdbcDirectorySystem implements IDirectorySystem
{
    public IDirectorySession createSession()
    {
        return new JdbcDirectorySession();
    }

    public void destroySession(IDirectorySession session)
    {
    }
}
