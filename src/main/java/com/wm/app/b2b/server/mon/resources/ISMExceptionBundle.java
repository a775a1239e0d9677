/*
 * Supplies a fixed table of messages and labels for a monitoring resource bundle, each looked up
 * by a numeric string key. The key constants are built with String.valueOf on consecutive numbers
 * from 9900 to 9965, and contents pairs each key with its English text, in the same order.
 * getFacility and getProdComponent report the major code and component letter that go with these
 * keys, while getContents hands the whole table to the superclass. Adding a message takes both a
 * new constant and a matching row in contents.
 */
package com.wm.app.b2b.server.mon.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * All state is static and final, so every instance returns the same table and codes.
 */
public class ISMExceptionBundle extends B2BListResourceBundle {

    /**
     * Facility number returned by getFacility; it is a separate number from the string keys in
     * contents.
     */
    final static public int    MAJOR_CODE                     = 93;

    /**
     * Kept as an int rather than a string key, and one below the first key 9900, so it has no row
     * in contents; the JAVA_EXCEPTION message uses key 9953 instead.
     */
    public final static int JAVA_EXCEPTION_MINORCODE = 9899;

    //Product component
    public final static String PROD_COMPONENT = "E";

    /**
     * Returns the one-letter component code E, the same for every instance.
     */
    public String getProdComponent() {
        return PROD_COMPONENT;
    }
    
    /**
     * Reports MAJOR_CODE, so the facility is 93 for every message in this bundle.
     */
    public int getFacility() {
        return MAJOR_CODE;
    }

    /**
     * Returns the shared static array itself, not a copy, so a caller that writes into a row
     * changes the text for every later lookup.
     */
    public Object[][] getContents() {
        return contents;
    }
    
    /**
     * Each key is the decimal string of its number, so String.valueOf(9900) gives "9900"; the
     * constants run without gaps up to 9965 and no two share a number, which keeps every row of
     * contents under its own key.
     */
    final static public String     UNKNOWN_PACKAGE                           = String.valueOf(9900);
    final static public String     UNKNOWN_PORT                              = String.valueOf(9901);
    final static public String     SERVICE_EXCEPTION                         = String.valueOf(9902);
    final static public String     UNIMPLEMENTED_EXCEPTION                   = String.valueOf(9903);
    final static public String     UNKNOWN_SESSION                           = String.valueOf(9904);
    final static public String     RIP_PROXY_SERVER                          = String.valueOf(9905);
    final static public String     RIP_INTERNAL_SERVER                       = String.valueOf(9906);    
    final static public String     NOT_RIP                                   = String.valueOf(9907);
    final static public String     INVALID_PARAMETER                         = String.valueOf(9908);
    final static public String     IMPL_VENDOR                               = String.valueOf(9909);
    final static public String     IS_HTTP_LISTENER                          = String.valueOf(9910);
    final static public String     IS_HTTPS_LISTENER                         = String.valueOf(9911);
    final static public String     IS_FTP_LISTENER                           = String.valueOf(9912);
    final static public String     IS_EMAIL_LISTENER                         = String.valueOf(9913);
    final static public String     IS_SOCKET_LISTENER                        = String.valueOf(9914);
    final static public String     IS_SERVER                                 = String.valueOf(9915);
    final static public String     IS_PACKAGE                                = String.valueOf(9916);
    final static public String     CONTACT_LOCATION                          = String.valueOf(9917);
    final static public String     PROXY_HTTP                                = String.valueOf(9918);
    final static public String     LOADBAL_HTTP                              = String.valueOf(9919);
    final static public String     REGULAR_HTTP                              = String.valueOf(9920);
    /**
     * The text is only the pattern {0}:{1}, joining two arguments with a colon; arguments x and y
     * yield x:y.
     */
    final static public String     OBJECT_LOCATION                           = String.valueOf(9921);
    /**
     * Keys 9922 through 9925 map to the bare status words OPERATIONAL, INACTIVE, FAILED and
     * UNKNOWN, with no placeholders.
     */
    final static public String     OBJECT_STATUS_OPERATIONAL                 = String.valueOf(9922);
    final static public String     OBJECT_STATUS_INACTIVE                    = String.valueOf(9923);
    final static public String     OBJECT_STATUS_FAILED                      = String.valueOf(9924);
    final static public String     OBJECT_STATUS_UNKNOWN                     = String.valueOf(9925);
    final static public String     PRODUCT_VENDOR                            = String.valueOf(9926);
    final static public String     PRODUCT_SUITE                             = String.valueOf(9927);
    final static public String     PRODUCT_RESOURCE                          = String.valueOf(9928);
    /**
     * Keys 9929 through 9933 hold one short label per service type, ending with the label Unknown.
     */
    final static public String     JAVA_SERVICE_TYPE                         = String.valueOf(9929);
    final static public String     FLOW_SERVICE_TYPE                         = String.valueOf(9930);
    final static public String     WIDL_SERVICE_TYPE                         = String.valueOf(9931);
    final static public String     SPEC_SERVICE_TYPE                         = String.valueOf(9932);
    final static public String     UNK_SERVICE_TYPE                          = String.valueOf(9933);
    /**
     * These three messages share one pattern with a single {0} argument, differing only in the
     * leading noun; INEXISTENT_RESOURCE at 9954 follows the same form.
     */
    final static public String     INEXISTENT_SERVICE                        = String.valueOf(9934);
    final static public String     INEXISTENT_PACKAGE                        = String.valueOf(9935);
    final static public String     INEXISTENT_PORT                           = String.valueOf(9936);
    /**
     * SERVICE_EXCEPTION_EVENT is a plain name, unlike SERVICE_EXCEPTION at 9902, whose text wraps
     * one {0} argument.
     */
    final static public String     SERVICE_EXCEPTION_EVENT                   = String.valueOf(9937);
   
    final static public String     SERVER_SHUTDOWN_EVENT                     = String.valueOf(9938);
    final static public String     AUTH_DENIED_EVENT                         = String.valueOf(9939);
    /**
     * Keys 9940 through 9942 give one word each for the three certificate settings of an HTTPS
     * listener: Requires, Request and None.
     */
    final static public String     HTTPS_LISTENER_REQUIRE_CERT               = String.valueOf(9940);
    final static public String     HTTPS_LISTENER_REQUEST_CERT               = String.valueOf(9941);
    final static public String     HTTPS_LISTENER_NOT_REQ_CERT               = String.valueOf(9942);
    final static public String     IS_SERVICE                                = String.valueOf(9943);
    final static public String     IS_CLUSTER                                = String.valueOf(9944);
    final static public String     IS_LB_RR                                  = String.valueOf(9945);
    final static public String     IS_LB_MINQ                                = String.valueOf(9946);
	final static public String     IMAP_SERVER                               = String.valueOf(9947);
	final static public String     POP_SERVER                                = String.valueOf(9948);
	final static public String     IS_REPOV2                                 = String.valueOf(9949);
	/**
	 * Same {0}:{1} pattern as OBJECT_LOCATION, kept under its own key 9950 so either text can
	 * change alone.
	 */
	final static public String     IS_SERVER_NAME                            = String.valueOf(9950);
	final static public String     REPOV2_PRODUCT_RESOURCE                   = String.valueOf(9951);
	final static public String     ACCESS_DENIED                             = String.valueOf(9952);
	final static public String     JAVA_EXCEPTION                            = String.valueOf(9953);
	final static public String     INEXISTENT_RESOURCE                       = String.valueOf(9954);
	final static public String     ALARM_EVENT                               = String.valueOf(9955);
	final static public String     SERVER_ERROR_EVENT                        = String.valueOf(9956);
	final static public String     WSDL_EVENT                                = String.valueOf(9957);
	final static public String     PACKAGE_EVENT                             = String.valueOf(9958);
	final static public String     PORT_EVENT                                = String.valueOf(9959);
	/**
	 * The broker keys 9960 to 9965 mix a plain label, two patterns joining two arguments with an @
	 * (for x and y both give x@y, the description after a leading phrase), and two
	 * connection-state words.
	 */
	final static public String		IS_BROKER=String.valueOf(9960);
	final static public String	IS_BROKER_DESC=String.valueOf(9961);
	final static public String 		CLUSTER_EVENT=String.valueOf(9962);
	final static public String BROKER_NAME=String.valueOf(9963);
	final static public String BROKER_STATUS_CONNECTED=String.valueOf(9964);
	final static public String BROKER_STATUS_NOT_CONNECTED=String.valueOf(9965);
	
    
    /**
     * Rows are key and text pairs whose order follows the key numbers. Placeholders {0} and {1}
     * stand for arguments supplied when a message is formatted; for example key "9900" with
     * argument pkgA reads Unknown package: pkgA.
     */
    final static Object[][]    contents                                  = { { UNKNOWN_PACKAGE, "Unknown package: {0}" },
            { UNKNOWN_PORT, "Unknown port: {0}" },
            { SERVICE_EXCEPTION,
                    "Error occurred while invoking a service : {0}" },
            { UNIMPLEMENTED_EXCEPTION, "Not implemented" },
            { UNKNOWN_SESSION, "Unknown session: {0}" },
            { RIP_PROXY_SERVER, "Reverse Invoke Proxy Server"},            
            { RIP_INTERNAL_SERVER, "Reverse Invoke Internal Server"},                        
            { NOT_RIP, "Not configured for Reverse Invoke"},
            { INVALID_PARAMETER, "Parameter {0} specified for method is invalid"},
            { IMPL_VENDOR, "Example Vendor"},
            { IS_HTTP_LISTENER, "Integration Server HTTP Listener"},   
            { IS_HTTPS_LISTENER, "Integration Server HTTPS Listener"},               
            { IS_FTP_LISTENER, "Integration Server FTP Listener"},               
            { IS_EMAIL_LISTENER, "Integration Server Email Listener"},                            
            { IS_SOCKET_LISTENER, "Integration Server Socket Listener"},                            
            { IS_SERVER, "Integration Server"},                            
            { IS_PACKAGE, "Integration Server Package"},                            
            { CONTACT_LOCATION,"http://www.vendor.example"},                            
            { PROXY_HTTP, "Proxy HTTP Listener"},   
            { LOADBAL_HTTP, "Load Balancing HTTP Listener"},   
            { REGULAR_HTTP, "Plain HTTP Listener"},   
            { OBJECT_LOCATION, "{0}:{1}"},   
            { OBJECT_STATUS_OPERATIONAL,"OPERATIONAL"},
            { OBJECT_STATUS_INACTIVE, "INACTIVE"},
            { OBJECT_STATUS_FAILED, "FAILED"},
            { OBJECT_STATUS_UNKNOWN, "UNKNOWN"},
            { PRODUCT_VENDOR, "Example Vendor"},   
            { PRODUCT_SUITE, "Example Vendor"},   
            { PRODUCT_RESOURCE, "Integration Server"},
            { JAVA_SERVICE_TYPE, "Java"},
            { FLOW_SERVICE_TYPE, "Flow"},
            { WIDL_SERVICE_TYPE, "Widl"},
            { SPEC_SERVICE_TYPE, "Specification"},
            { UNK_SERVICE_TYPE, "Unknown"},
			{INEXISTENT_SERVICE,"Service {0} doesn't exist or was removed."},
			{INEXISTENT_PACKAGE,"Package {0} doesn't exist or was removed."},
			{INEXISTENT_PORT,"Port {0} doesn't exist or was removed."},
			{SERVICE_EXCEPTION_EVENT,"Service Exception Event"},
			{SERVER_SHUTDOWN_EVENT,"Server Shutdown Event"},
			{AUTH_DENIED_EVENT,"Authorization Denied Event"},
			{HTTPS_LISTENER_REQUIRE_CERT, "Requires"},
			{HTTPS_LISTENER_REQUEST_CERT, "Request"},
			{HTTPS_LISTENER_NOT_REQ_CERT, "None"},
			{IS_SERVICE, "Integration Server Service"},
			{IS_CLUSTER,"Integration Server Cluster"},
			{IS_LB_RR, "Round Robin Load Balancing"},
			{IS_LB_MINQ, "Minimum Pending Request Load Balancing"},
			{IMAP_SERVER, "IMAP"},
			{POP_SERVER, "POP3"},
			{IS_REPOV2, "Repository Server V2"},
			{IS_SERVER_NAME, "{0}:{1}"},
			{REPOV2_PRODUCT_RESOURCE,"Repository Server"},
			{ACCESS_DENIED, "Access was denied to resource {0}"},
			{JAVA_EXCEPTION,"A Java exception occurred {0}"},
			{INEXISTENT_RESOURCE,"Resource {0} doesn't exist or was removed."},
			{ALARM_EVENT,"IS Alarm Event"},
			{SERVER_ERROR_EVENT,"IS Error Event"},
			{WSDL_EVENT,"IS WSDL Generation Event"},
			{PACKAGE_EVENT,"Package Event"},
			{PORT_EVENT,"Port Event"},
			{IS_BROKER, "Broker"},
			{IS_BROKER_DESC, "Transport via Broker {0}@{1}"},
			{CLUSTER_EVENT, "Cluster Event"},
			{BROKER_NAME,"{0}@{1}"},
			{BROKER_STATUS_CONNECTED,"Connected"},
			{BROKER_STATUS_NOT_CONNECTED,"Not Connected"},
    };
}
