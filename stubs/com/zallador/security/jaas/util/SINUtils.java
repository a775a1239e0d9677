// Stand-in for the maker's JAAS support library (subject utilities): reads the user principals
// out of a Subject.
package com.zallador.security.jaas.util;

import com.zallador.security.jaas.principals.SagUserPrincipal;

import java.util.Set;

import javax.security.auth.Subject;

public class SINUtils
{
    public static SagUserPrincipal[] getSagUserPrincipals(Subject subject)
    {
        if (subject == null)
            return null;
        Set set = subject.getPrincipals(SagUserPrincipal.class);
        return (SagUserPrincipal[]) set.toArray(new SagUserPrincipal[set.size()]);
    }
}
