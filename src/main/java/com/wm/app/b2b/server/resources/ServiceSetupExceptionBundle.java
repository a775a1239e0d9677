/*
 * Defines eight codes for failures while registering namespace nodes, 8001 to 8008 as decimal
 * strings, and pairs each with a text in the table getContents returns. SOAPExceptionBundle uses
 * the same "8001" to "8008" for other texts.
 */
package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * The texts of the errors met while setting up services and other nodes in the namespace.
 */
public class ServiceSetupExceptionBundle extends B2BListResourceBundle
{
    public static final String SVC_ALREADY_REGISTERED = String.valueOf(8001);
    public static final String SVC_NAME_ALREADY_USED = String.valueOf(8002);
    public static final String SVC_NAME_MISSING = String.valueOf(8003);
    public static final String UNABLE_TO_REG_SVC = String.valueOf(8004);
    /**
     * Takes three arguments: the document type left unloaded, its event type name, and the node
     * that already uses that name.
     */
    public static final String DUPE_EVENT_TYPE_NAME = String.valueOf(8005);
    /**
     * The three URL alias texts differ by who holds the alias: a service (service, alias, then
     * what the alias is registered for), the server (alias, then that target) or a package (alias,
     * package, then that target).
     */
    public static final String URLALIAS_ALREADY_REGISTERED = String.valueOf(8006);
    public static final String URLALIAS_ALREADY_REGISTERED2 = String.valueOf(8007);
    public static final String URLALIAS_ALREADY_REGISTERED3 = String.valueOf(8008);

    public String getProdComponent()
    {
        return "S";
    }

    public int getFacility()
    {
        return 26;
    }

    public Object[][] getContents()
    {
        return contents;
    }

    static final Object[][] contents = {
        {SVC_ALREADY_REGISTERED, "Node is already registered by package {0}"},
        {SVC_NAME_ALREADY_USED, "Service name {0} is already used by a service of another type in package {1}"},
        {SVC_NAME_MISSING, "Service name is missing"},
        {UNABLE_TO_REG_SVC, "Unable to register service: package {0} is not enabled"},
        {DUPE_EVENT_TYPE_NAME, "Document type {0} is not loaded: its event type name {1} is already used by {2}"},
        {URLALIAS_ALREADY_REGISTERED, "Service {0}: URL alias {1} is already registered for {2}"},
        {URLALIAS_ALREADY_REGISTERED2, "URL alias {0} is already registered by the server for {1}"},
        {URLALIAS_ALREADY_REGISTERED3, "URL alias {0} is already registered by package {1} for {2}"}
    };
}
