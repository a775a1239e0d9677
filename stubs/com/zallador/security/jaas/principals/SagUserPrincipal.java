// Stand-in for the maker's JAAS support library (user principal): the user a login module
// authenticated, put in the Subject on commit.
package com.zallador.security.jaas.principals;

import java.io.Serializable;
import java.security.Principal;

public class SagUserPrincipal implements Principal, Serializable
{
    private static final long serialVersionUID = 1L;

    private String name;
    private boolean authenticated;

    public String getName()
    {
        return name;
    }

    public void setName(String name)
    {
        this.name = name;
    }

    /** The name the user is known by to the user managers (no domain part here). */
    public String getQualifiedName()
    {
        return name;
    }

    public boolean isAuthenticated()
    {
        return authenticated;
    }

    public void setAuthenticated(boolean authenticated)
    {
        this.authenticated = authenticated;
    }

    public boolean equals(Object o)
    {
        return o instanceof SagUserPrincipal && name != null && name.equals(((SagUserPrincipal) o).name);
    }

    public int hashCode()
    {
        return name == null ? 0 : name.hashCode();
    }

    public String toString()
    {
        return "SagUserPrincipal[" + name + "]";
    }
}
