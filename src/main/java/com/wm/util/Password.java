package com.wm.util;

/**
 * A password as an old-style configuration kept it, inline beside its other settings rather than
 * under a handle in the password store. Those configurations kept the password as it was entered,
 * so the stored form is the clear password.
 */
public class Password
{
    private String stored;

    /** A password, given in its stored form (null for none yet). */
    public Password(String stored)
    {
        // Kept unchanged; getClearPasswd returns exactly this value, null included.
        this.stored = stored;
    }

    public void setPasswd(String stored)
    {
        this.stored = stored;
    }

    public String getClearPasswd()
    {
        return stored;
    }
}
