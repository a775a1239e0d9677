// Stand-in for the maker's shared-components password manager (its settings): the files where
// the shared password manager keeps its master password check and its expiration interval.
package com.talrero.sc.security.passman.impl;

import java.io.File;

public class PassManConfig
{
    private File masterPasswordFile;

    public PassManConfig(File masterPasswordFile)
    {
        this.masterPasswordFile = masterPasswordFile;
    }

    public File getMasterPasswordFile()
    {
        return masterPasswordFile;
    }
}
