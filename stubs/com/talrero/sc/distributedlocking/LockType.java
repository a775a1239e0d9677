/*
 * Stand-in for the maker's shared-components distributed locking library: the kinds of lock. Written
 * for this project.
 */
package com.talrero.sc.distributedlocking;

public enum LockType
{
    SHARED("S"),
    EXCLUSIVE("X");

    private final String abbrev;

    LockType(String abbrev)
    {
        this.abbrev = abbrev;
    }

    public String getAbbrev()
    {
        return abbrev;
    }
}
