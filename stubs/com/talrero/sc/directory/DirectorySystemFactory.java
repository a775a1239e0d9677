// Stand-in for the maker's central directory library (the factory of the directory system, on the database MWSLibrary.init set up), backed by JDBC tables: see
// impl/JdbcDirectorySession.
package com.talrero.sc.directory;

import com.talrero.sc.directory.impl.JdbcDirectorySystem;
import com.talrero.sc.mws.MWSLibrary;

public class DirectorySystemFactory
{
    public static IDirectorySystem getDirectorySystem() throws DirectoryException
    {
        if (!MWSLibrary.isInitialized())
            throw new DirectoryException("The directory library is not initialized");
        return new JdbcDirectorySystem();
    }
}
