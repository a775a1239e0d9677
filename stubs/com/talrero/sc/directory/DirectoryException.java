// Stand-in for the maker's central directory library (a failure of the directory), backed by JDBC tables: see
// impl/JdbcDirectorySession.
package com.talrero.sc.directory;

public class DirectoryException extends Exception
{
    private static final long serialVersionUID = 1L;

    public DirectoryException(String message)
    {
        super(message);
    }

    public DirectoryException(String message, Throwable cause)
    {
        super(message, cause);
    }
}
