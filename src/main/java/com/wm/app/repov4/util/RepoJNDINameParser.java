package com.wm.app.repov4.util;

import javax.naming.CompositeName;
import javax.naming.Name;
import javax.naming.NameParser;
import javax.naming.NamingException;

/**
 * Parses repository keys: components separated by '/', with the escapes of a composite name.
 */
public class RepoJNDINameParser implements NameParser
{
    public Name parse(String name) throws NamingException
    {
        // Each call returns a new CompositeName. A malformed escape surfaces as
        // InvalidNameException.
        return new CompositeName(name);
    }
}
