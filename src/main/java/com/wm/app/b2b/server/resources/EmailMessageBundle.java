/*
 * Supplies the English text for server notification e-mails, keyed by numeric strings. Each public
 * constant turns a number from 9101 to 9115 into its key, and the contents table pairs every key
 * with a subject or body template. getContents hands that table to the B2BListResourceBundle base
 * class, while getProdComponent and getFacility return this bundle's fixed codes. Templates carry
 * positional placeholders such as {0} and {1} for the values a caller passes in.
 */
package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

public class EmailMessageBundle extends B2BListResourceBundle {
    /**
     * Keys are the decimal form of the number, so this constant is the string "9101".
     * WebServiceStackExceptionBundle reuses the same numbers as its own keys, so a key only names
     * a message together with the bundle it is looked up in.
     */
    public static final String LOGIN_FAILURE_SUBJECT            = String.valueOf(9101);
    public static final String LOGIN_FAILURE_BODY               = String.valueOf(9102);
    public static final String EXPIRE_PKGKEY_SUBJECT            = String.valueOf(9103);
    public static final String EXPIRE_PKGKEY_BODY               = String.valueOf(9104);
    public static final String EXPIRE_SVRKEY_SUBJECT            = String.valueOf(9105);
    public static final String EXPIRE_SVRKEY_BODY               = String.valueOf(9106);
    public static final String INVALID_SVRKEY_SUBJECT           = String.valueOf(9107);
    public static final String INVALID_SVRKEY_BODY              = String.valueOf(9108);
    /**
     * Body with no paired subject key, and it takes no placeholders.
     */
    public static final String SVR_SHUTDOWN_BODY                = String.valueOf(9109);
    /**
     * The master-password pairs fill their placeholders differently: the expired texts use {0} for
     * a change date and {1} for a day count, while the expires-soon texts use {0} alone as the day
     * count.
     */
    public static final String OPE_MASTER_EXPIRED_SUBJECT       = String.valueOf(9110);
    public static final String OPE_MASTER_EXPIRED_BODY          = String.valueOf(9111);
    public static final String OPE_MASTER_EXPIRES_SOON_SUBJECT  = String.valueOf(9112);
    public static final String OPE_MASTER_EXPIRES_SOON_BODY     = String.valueOf(9113);
    public static final String OPE_MASTER_FAILS_SANITY_SUBJECT  = String.valueOf(9114);
    public static final String OPE_MASTER_FAILS_SANITY_BODY     = String.valueOf(9115);
    
    public String getProdComponent()
    {
        // Fixed component code; InDoubtExceptionBundle returns the same value.
        return "S";
    }
    public int getFacility()
    {
        // Facility number for this bundle; the other two bundles return 128 and 141.
        return 25;
    }

    public Object[][] getContents()
    {
        // Returns the shared static table itself, so any change a caller makes to a row is seen by
        // every later lookup.
        return contents;
    }

    /**
     * Each row is a key followed by its template, and bodies are split into lines with \n.
     * EXPIRE_SVRKEY_BODY repeats {0}, so filling it with "Integration Server" and 7 gives "Your
     * Integration Server key will expire in about 7 days." followed by "The Integration Server
     * will not run without a valid key." A new message needs both a constant above and a row here.
     */
    final static Object[][] contents = {
        {LOGIN_FAILURE_SUBJECT,     "Excessive Login Failures"},
        {LOGIN_FAILURE_BODY,        "The Integration Server has detected excessive login \n" +
                                    "failures for user {0} on port {1}.  See the server log file for details."},

        {EXPIRE_PKGKEY_SUBJECT,     "The License key for the package {0} will expire in {1} days"},
        {EXPIRE_PKGKEY_BODY,        "The Package will not run without a valid key.\n" +
                                    "Please contact Software AG for a new key."},

        {EXPIRE_SVRKEY_SUBJECT,     "{0} key expires in {1} days"},
        {EXPIRE_SVRKEY_BODY,        "Your {0} key will expire in about {1} days.\n" +
                                    "The {0} will not run without a valid key.\n" +
                                    "Please contact Software AG for a new key."},
                                    
        {INVALID_SVRKEY_SUBJECT,    "Integration Server has no valid key"
        },
        {INVALID_SVRKEY_BODY,       "The server will shutdown in 30 minutes unless a key is provided."
        },                            
        {SVR_SHUTDOWN_BODY,         "The server has shut down."
        },             
        
        { OPE_MASTER_EXPIRED_SUBJECT,      "Master password was last changed on {0}" },
        { OPE_MASTER_EXPIRED_BODY,         "Your master password for outbound password encryption was last changed on {0}.\n" +
                                           "The master password is configured to expire after {1} days, and has now done so.\n" +
                                           "Please change either the master password or the expiration interval." },

        { OPE_MASTER_EXPIRES_SOON_SUBJECT, "Master password expires in {0} days" },
        { OPE_MASTER_EXPIRES_SOON_BODY,    "Your master password for outbound password encryption will expire in about {0} days.\n" +
                                           "Please change either the master password or the expiration interval." },

        { OPE_MASTER_FAILS_SANITY_SUBJECT, "Master password failed a sanity check" },
        { OPE_MASTER_FAILS_SANITY_BODY,    "The sanity check for the master password for outbound password encryption has failed.\n" +
                                           "Further attempts to decrypt outbound passwords with this master can also be expected\n" +
                                           "to fail.  This failure might indicate corruption of a stored master or that an\n" +
                                           "invalid master password value was supplied during Integration Server startup." },

    };
}
