// Stand-in for the maker's shared-components password manager (factory): gives the administrator
// of the shared password manager for its settings.
package com.talrero.sc.security.passman.impl;

import com.talrero.sc.security.passman.PasswordAdministrator;

public class PassManFactory
{
    public static PasswordAdministrator create(String name, PassManConfig config)
    {
        return new PasswordAdministrator(config);
    }
}
