/*
 * Supplies the Broker synchronizer's user-facing messages as a ListResourceBundle. Each public
 * constant is a key, and each key maps to one English text in the contents table. Callers look a
 * message up by its constant through the standard ResourceBundle API. Texts that contain {0} or
 * {1} are patterns, and the caller fills in those arguments, such as a document type name or an
 * error.
 */
package com.wm.app.b2b.broker.sync.resources;

import java.util.ListResourceBundle;

public  class SyncBundle  extends ListResourceBundle  {
    /**
     * Keys are numeric strings from "0" to "23", and every constant has exactly one row in
     * contents. A new message needs both a new unused key here and a matching row below. Otherwise
     * a lookup by that constant throws MissingResourceException.
     */
    public static final String	ALREADY_INITIALIZED	 = "0";
    public static final String	CAN_NOT_GET_TRANSPORT	 = "1";
    public static final String	CAN_NOT_GET_CLIENT	 = "2";
    public static final String	ALREADY_SHUTDOWN     = "3";
    public static final String	NO_CLIENT     	     = "4";
    public static final String      DISABLED      	     = "5";
    public static final String	SHUTDOWN	     = "6";
    public static final String	BROKER_EVENT_DEF_CHANGED = "7";
    public static final String	SYNC_STATUS_CHANGE_ERROR = "8";
    public static final String	SUBMIT_MANY_FAIL_AT      = "9";
    /**
     * Keys are compared as whole strings, so "10" is a distinct key from "1" and "0" and does not
     * collide with them.
     */
    public static final String	SYNC_MANY_FAIL_AT       = "10";
    public static final String	SYNC_LOCK_FAILED        = "11";
    public static final String	CAN_NOT_OPEN_REPO       = "12";
    public static final String	CAN_NOT_DESTROY         = "13";
    public static final String	NSNAME_REQUIRED         = "14";
    public static final String	NSNAME_HAS_NO_SYNC_STATE = "15";
    public static final String	IS_NOT_CONNECTED_TO_BROKER = "16";
    public static final String	CAN_NOT_ADD_TO_CAN_PUB_LIST = "17";
    public static final String	CAN_NOT_ADD_TO_CAN_SUB_LIST = "18";
    public static final String	HAS_SUBSCRIBERS               = "19";
    public static final String	BROKER_EVENT_DEF_INFOSET_CHANGED = "20";
    public static final String	SUBMIT_DOC_TYPE_NOT_EXIST        = "21";
    public static final String	SUBMIT_NODE_NOT_DOC_TYPE         = "22";
    public static final String	SUBMIT_NODE_NOT_PUBLISHABLE_DOC_TYPE = "23";

    /**
     * Each row is a {key, text} pair. Row order does not matter, because ListResourceBundle turns
     * the rows into a key-to-text lookup. Only the text column is meant to change per locale, and
     * the keys must stay identical.
     */
    static final Object[][] contents = {
    // LOCALIZE THIS
    {ALREADY_INITIALIZED  ,
     "Broker Synchronizer cannot be initialized; it is already running"},

    {CAN_NOT_GET_TRANSPORT ,
     "Broker Synchronizer cannot reach the Broker; cannot obtain an admin transport"},
    {CAN_NOT_GET_CLIENT ,
     "Broker Synchronizer cannot reach the Broker; cannot obtain an admin client"},

    {ALREADY_SHUTDOWN ,
	   "Broker Synchronizer cannot be shutdown; it is not currently running"},
   {NO_CLIENT     ,
     "Broker Synchronizer cannot reach Broker; the admin client has not been initialized"},
    {DISABLED,  "Broker Synchronizer has been disabled"},
    {SHUTDOWN, "Broker synchronizer shutdown"},
    {BROKER_EVENT_DEF_CHANGED,  "Document type {0} changed on Broker"},
    {SYNC_STATUS_CHANGE_ERROR, "Broker Synchronizer cannot update status of document type {0}; an internal error occurred"},
    {SUBMIT_MANY_FAIL_AT, "Cannot submit document type {0}; the following error occurred: {1} "},
    {SYNC_MANY_FAIL_AT, "Cannot sync document type {0} to Broker; the following error occurred: {1} "},
    {SYNC_LOCK_FAILED, "Unable to lock node {0}"},
    {CAN_NOT_OPEN_REPO, "Broker Synchronizer cannot open repository for sync-state storage"},
    {CAN_NOT_DESTROY,   "Broker Synchronizer cannot update sync state; cannot remove sync data from repository: {0}"},
    {NSNAME_REQUIRED            ,  "Broker Synchronizer cannot update sync state; document type not specified"},
    {NSNAME_HAS_NO_SYNC_STATE   ,  "Broker Synchronizer cannot update sync state; document type {0} has no sync state"},
    {IS_NOT_CONNECTED_TO_BROKER ,  "Broker Synchronizer cannot perform sync; Integration Server cannot connect to Broker"},
    {CAN_NOT_ADD_TO_CAN_PUB_LIST ,  "Broker Synchronizer cannot add document type {0} to client group {1} can-publish list"},
    {CAN_NOT_ADD_TO_CAN_SUB_LIST  ,  "Broker Synchronizer cannot add document type {0} to client group {1} can-subscribe list"},
    {HAS_SUBSCRIBERS,  "References to this document type found in the following Triggers:\n\n\t{0}\n\nDelete references before deleting document type."},
    {BROKER_EVENT_DEF_INFOSET_CHANGED,  "Document type Infoset {0} changed on Broker"},

    {SUBMIT_DOC_TYPE_NOT_EXIST,  "Cannot submit document type {0}; no such document type exists"},
    {SUBMIT_NODE_NOT_DOC_TYPE,  "Cannot submit document type {0}; not a document type"},
    {SUBMIT_NODE_NOT_PUBLISHABLE_DOC_TYPE,  "Cannot submit document type {0}; not a publishable document type"},
    // END LOCALIZABLE
    };

        /**
         * ListResourceBundle calls this to build its lookup table. It hands over the shared static
         * array itself rather than building a new one per call.
         */
        protected Object[][] getContents() {
                return contents;
        }

}
