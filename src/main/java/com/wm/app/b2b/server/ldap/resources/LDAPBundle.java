/*
 * Supplies the localized text table for LDAP user-manager, connection-source, pooled-connection
 * and configuration messages, handed to the B2BListResourceBundle base through getContents. Code
 * that logs or reports an LDAP condition names a message by one of the int or String constants
 * here. The matching row in contents holds the text, with {0}-style placeholders for arguments.
 * Int ids line up with keys written as the facility number 2, a dot, then the id, while the String
 * constants are used as keys exactly as they stand. The contents array must stay declared after
 * the constants it reads.
 */
package com.wm.app.b2b.server.ldap.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Holds no instance state; every instance serves the same static table.
 */
public class LDAPBundle extends B2BListResourceBundle {

    /////////////////////////////////////////////////////////////////////////
    // Instantiation
    /////////////////////////////////////////////////////////////////////////

    public LDAPBundle() {
    }

    /**
     * Returns the shared static table itself rather than a copy, so any change a caller makes to
     * the array is seen by every other user of the bundle.
     */
    public Object[][] getContents() {
	return contents;
    }

    /////////////////////////////////////////////////////////////////////////
    // Constants
    /////////////////////////////////////////////////////////////////////////

    // Message ids for the LDAPUserManager
    public static final int
	DEBUG                   =  0,
	LUM_INITIALIZE		=  1,
	LUM_LOAD_ERR            =  2,
	LUM_SAVE_ERR		=  3,
	LUM_SHUTDOWN            =  4,
        LUM_NOCS                =  5,
	UPG_START               = 29,
	UPG_FAILED              = 30,
	UPG_SUCCESS             = 31,
	UPG_DELETING            = 32;

    // Message ids for the ConnectionSource
    public static final int
	CS_LOOKUP_NE		=  6,
	CS_AMBIG		=  7,	
	CS_TIMEOUT		=  8,	
	CS_NOCONTEXT		=  9,	
	CS_QUERY_NE		= 10,   
	CS_BIND_FAILED		= 11,
	CS_NO_GATTR             = 13,	
	CS_GQUERY_NE            = 14,	
        CS_NOLUM                = 15,
        CS_NOACL                = 16,
        CS_GETPW                = 17,
        CS_STOPW                = 18,
        CS_DELPW                = 19;
        

    // Message ids for the LDAPUserManager itself
    public static final int
        LU_NOLUM                = 20,
        LU_MNOLUM               = 21;

    // Message ids for the PoolableConnection
    public static final int
        PC_CONNECT_NE           = 22,
        PC_INIT_NE              = 23,
        PC_CLOSE_NE             = 24;

    /**
     * Service-unavailable id whose row is keyed "2.25", which is distinct from the String key "25"
     * used by LDAP_NO_ACLGRP even though both carry the number 25.
     */
    public static final int
        LDAP_UNAVAIL            = 25;

    /**
     * Credential-failure ids whose two rows share a pattern, except that 35 adds a third
     * placeholder for the failure detail.
     */
    public static final int
	PC_BAD_AUTH             = 34,
	PC_BAD_AUTH_EXPL        = 35;

    // Additional messages
    public static final String
	LDAP_NO_ACLGRP          = "25",	// No ACL specified.
        LDAP_NO_MAPPINGS        = "26",	// No LDAP groups were selected.
        LDAP_NO_FILTER          = "27",	// No filter specified.
        LDAP_NO_GNATTR          = "28",	// No group name attribute specified.
        LDAP_CS_AE_OK           = "36",
        LDAP_CS_AE_FAIL         = "37",
        LDAP_TOO_MANY_RESULTS   = "38";

    /**
     * Labels keyed by the bare strings "50" and "51", outside the "2."-prefixed form, so they
     * cannot collide with keys built from the numeric message ids.
     */
    public static final String
	GROUP			= "50",	// "Group"
	ROLE			= "51";	// "Role"

    /**
     * Query-related ids; for example CS_GQUERY_NULL = 45 resolves to the "2.45" row reporting a
     * group query that found nothing, and JNDI_SETSETTINGS = 33 to the "2.33" row.
     */
    public static final int
        LUM_QUERY_USER          = 40,
        LUM_QUERY_GROUP         = 41,
        CS_RETURNING_EMPTY      = 42,
        CS_INVALID_PREFIX        = 43,
        CS_USER_NE              = 44,
        CS_GQUERY_NULL		= 45,
	JNDI_SETSETTINGS	= 33;

    /**
     * String.valueOf makes these ordinary static fields assigned during class initialization
     * rather than compile-time constants, so contents sees "9001" and "9002" only because it is
     * declared below them; placed above, those two rows would get null keys.
     */
    public static final String
    LDAP_E_NOLUM = String.valueOf(9001),
    LDAP_E_SAVEACLS = String.valueOf(9002);

    public String getProdComponent() { return "S"; }
    /**
     * Facility 2 matches the "2." prefix on every key built from an int id in contents, for
     * example LUM_LOAD_ERR = 2 pairs with the "2.2" row.
     */
    public int getFacility()         { return 2;  }

    // Declared after the message id constants so that they are initialized first
    static final Object[][] contents = {
	{ "2.0", "[LDAPv2] {0}" },
	{ "2.1", "LDAP User Manager started" },
	{ "2.2", "Error loading LDAP settings: {0}" },
	{ "2.3", "Error saving LDAP settings: {0}" },
	{ "2.4", "LDAP User Manager shutdown completed" },
	{ "2.5", "LDAP User Manager enabled, but no LDAP directories are configured" },
        { "2.40", "Error querying for users : {0}" },
        { "2.41", "Error querying for users : {0}" },
        { "2.42", "Bailing out query as {0} is null or empty." },
        { "2.43", "Bailing out query as DN prefix attribute {0} is not valid. Should contain UID Property. "},
        { "2.44", "Error querying for user(s) on {0} with search root {2}: {3}"},

        { "2.29", "Found old LDAP provider.  Attempting automatic configuration for new provider" },
        { "2.30", "While attempting automatic LDAP configuration, some invalid settings were found. It is necessary to complete the configuration manually." },
        { "2.31", "Automatically configuring LDAP for {0}" },
        { "2.32", "Deleting obsolete watt.server.ldap properties and replacing ldap.cnf" },
	{ "2.6", "Error looking up user {0}: {1}" },
	{ "2.7", "Query returned multiple DNs for a single user with filter ({0}={1})" },
	{ "2.8", "Could not get a connection from the pool in the time allowed" },
	{ "2.9", "Unable to open a connection to {0}" },
	{ "2.10", "Error querying for user {0}: {1}" },
	{ "2.11", "Bind failed for user {0}" },
	{ "2.13", "Found group {0}, but it contained no attribute {1}" },
	{ "2.14", "Error querying for groups on {0} with root {1} and filter {2}: {3}" },
	{ "2.45", "Found No Group on quering on {0} with root {1} and filter {2}" },
	{ "2.15", "Unable to create ACL mapping: LDAP User Manager not initialized" },
	{ "2.16", "Unable to create ACL mapping: ACL {0} not found" },
	{ "2.17", "Unable to retrieve password for handle {0}: {1}" },
	{ "2.18", "Unable to store password for handle {0}: {1}" },
	{ "2.19", "Unable to delete password for handle {0}: {1}" },
	{ "2.20", "Unable to check password: LDAP User Manager not initialized" },
	{ "2.21", "Unable to check group membership: LDAP User Manager not initialized" },
	{ "2.22", "Error opening a connection to {0}: {1}" },
        { "2.25", "LDAP service unavailable {0}: {1}" },
	{ "2.23", "Error initializing a connection to {0}: {1}" },
	{ "2.24", "Error closing connection to {0}: {1}" },
	{ "2.34", "Invalid credentials connecting to {0} as {1}" },
	{ "2.35", "Invalid credentials connecting to {0} as {1}: {2}" },
	{ "2.33", "System properties changed OK; restart server to reflect changes." },
	{ LDAP_NO_ACLGRP,     "No ACL specified." },
	{ LDAP_NO_MAPPINGS,   "No LDAP groups were selected." },
	{ LDAP_NO_FILTER,     "No filter specified." },
	{ LDAP_NO_GNATTR,     "No group name attribute specified." },
        { LDAP_CS_AE_OK,      "LDAP Directory successfully configured." },
        { LDAP_CS_AE_FAIL,    "LDAP Directory configuration failed: {0}" },
	{ GROUP, "Group" },
	{ ROLE,  "Role"  },
	{ LDAP_E_NOLUM, "LDAP User Manager not initialized" },
	{ LDAP_E_SAVEACLS, "Error saving new ACL Mappings: {0}" },
	{ "38",     "Search partially failed!  Server side result limit exceeded - only {0} entries returned" },
    };
}
