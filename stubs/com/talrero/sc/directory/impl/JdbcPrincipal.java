// Stand-in for the maker's central directory library (a principal read from the DIR_PRINCIPAL
// table): a user, group or role by its type.
package com.talrero.sc.directory.impl;

import com.talrero.sc.directory.IDirectoryGroup;
import com.talrero.sc.directory.IDirectoryRole;
import com.talrero.sc.directory.IDirectoryService;
import com.talrero.sc.directory.IDirectoryUser;

public class JdbcPrincipal implements IDirectoryUser, IDirectoryGroup, IDirectoryRole, IDirectoryService
{
    private String id;
    private String name;
    private String dn;
    private int type;
    private String directory;

    JdbcPrincipal(String id, String name, String dn, int type, String directory)
    {
        this.id = id;
        this.name = name;
        this.dn = dn;
        this.type = type;
        this.directory = directory;
    }

    /** A directory service: its id is its name. */
    JdbcPrincipal(String directory)
    {
        this(directory, directory, null, -1, null);
    }

    public String getID()
    {
        return id;
    }

    public String getName()
    {
        return name;
    }

    public String getDN()
    {
        return dn;
    }

    public int getType()
    {
        return type;
    }

    public IDirectoryService getDirectoryService()
    {
        return directory == null ? null : new JdbcPrincipal(directory);
    }

    public String toString()
    {
        return name;
    }
}
