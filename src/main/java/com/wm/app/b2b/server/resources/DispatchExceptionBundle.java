/*
 * Defines thirty-eight dispatcher error codes, 9101 to 9138 as decimal strings, and pairs each
 * with a text in the table getContents returns. A {n} in a text is filled by the argument at that
 * position, so callers must pass arguments in the order the markers number them. Each key ending
 * in _EX has a plain twin just before it, whose text it repeats with the cause added as its last
 * marker.
 */
package com.wm.app.b2b.server.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * The texts of the dispatcher's errors: publishing, the broker transport, document stores and
 * triggers.
 */
public class DispatchExceptionBundle extends B2BListResourceBundle
{
    public static final String DISPATCHER_NOT_INITIALIZED = String.valueOf(9101);
    public static final String UNABLE_TO_INIT_DISPATCHER = String.valueOf(9102);
    /**
     * Takes two arguments: the thing that is not configured as {0}, and as {1} a verb phrase that
     * completes "unable to".
     */
    public static final String UNABLE_TO_DELIVER = String.valueOf(9103);
    public static final String SUSPECT_NEED_TO_SYNC_DOC_TO_BROKER = String.valueOf(9104);
    public static final String NOT_PUB_RECORD = String.valueOf(9105);
    public static final String NO_PUBRECORD = String.valueOf(9106);
    public static final String INVALID_DOCUMENT = String.valueOf(9107);
    public static final String INVALID_DISPATCHER_MESSAGE = String.valueOf(9108);
    public static final String BROKER_EXCEPTION = String.valueOf(9109);
    /**
     * Differs from BROKER_NOT_CONNECTED_GENERAL only in calling the document volatile; both take
     * the document as {0}.
     */
    public static final String BROKER_NOT_CONNECTED = String.valueOf(9110);
    public static final String BROKER_NOT_CONNECTED_GENERAL = String.valueOf(9111);
    /**
     * CERTFILE_REQUIRED_FOR_SSL, CPOS_EXCEEDED and CPOS_SUSPENDED take no arguments;
     * INCOMPLETE_TRANSPORT_PROPERTIES takes the transport as {0} and the missing setting as {1}.
     */
    public static final String CERTFILE_REQUIRED_FOR_SSL = String.valueOf(9112);
    public static final String INCOMPLETE_TRANSPORT_PROPERTIES = String.valueOf(9113);
    public static final String NO_TRANSPORT_FOR_ID = String.valueOf(9114);
    public static final String CPOS_EXCEEDED = String.valueOf(9115);
    public static final String CPOS_SUSPENDED = String.valueOf(9116);
    /**
     * This and TRIGGER_EXECUTION_THREADS map to lowercase phrases, not sentences, that read as the
     * {0} of texts such as UNABLE_TO_SUSPEND: "Unable to suspend trigger execution threads for
     * trigger {1}".
     */
    public static final String DOCUMENT_STORE_CAPACITY = String.valueOf(9117);
    public static final String TRIGGER_EXECUTION_THREADS = String.valueOf(9118);
    public static final String STORE_MISSING = String.valueOf(9119);
    public static final String STEP_SIZE_POSITIVE = String.valueOf(9120);
    public static final String UNABLE_TO_ACK = String.valueOf(9121);
    /**
     * The three INVALID_TRIGGER texts take different arguments: trigger and condition name, only a
     * document type, or only the join condition.
     */
    public static final String INVALID_TRIGGER_DUPLICATE_CONDITION_NAMES = String.valueOf(9122);
    public static final String INVALID_TRIGGER_FILTER_MISMATCH = String.valueOf(9123);
    public static final String INVALID_TRIGGER_INVALID_TRIGGER_INVALID_JOIN_CONDITION = String.valueOf(9124);
    public static final String JOIN_NULL_ACTIVATION = String.valueOf(9125);
    public static final String MISSING_REQUIRED_PARAMETER = String.valueOf(9126);
    public static final String TRIGGER_NOT_FOUND = String.valueOf(9127);
    public static final String TRIGGER_IS_LOCKED = String.valueOf(9128);
    /**
     * The suspend and resume texts both take what is acted on as {0} and the trigger as {1}; their
     * _EX twins add the cause as {2}.
     */
    public static final String UNABLE_TO_SUSPEND = String.valueOf(9129);
    public static final String UNABLE_TO_SUSPEND_EX = String.valueOf(9130);
    public static final String UNABLE_TO_RESUME = String.valueOf(9131);
    public static final String UNABLE_TO_RESUME_EX = String.valueOf(9132);
    /**
     * UNABLE_TO_PERSIST_CHANGE always takes two arguments, the trigger and the cause, unlike the
     * suspend, resume and status texts, which come in plain and _EX pairs.
     */
    public static final String UNABLE_TO_PERSIST_CHANGE = String.valueOf(9133);
    public static final String NUMBER_MUST_BE_POSITIVE = String.valueOf(9134);
    /**
     * EXTHREADS_CANT_EXCEED_CAP and REFILL_CANT_EXCEED_CAP take no arguments, so the values being
     * compared do not appear in the text.
     */
    public static final String EXTHREADS_CANT_EXCEED_CAP = String.valueOf(9135);
    public static final String REFILL_CANT_EXCEED_CAP = String.valueOf(9136);
    public static final String UNABLE_TO_GET_TRIGGER_STATUS = String.valueOf(9137);
    /**
     * The plain status text has one marker; this twin adds the cause as {1}, not {2}, since the
     * status texts have no {0}-for-what slot.
     */
    public static final String UNABLE_TO_GET_TRIGGER_STATUS_EX = String.valueOf(9138);

    public String getProdComponent()
    {
        return "S";
    }

    public int getFacility()
    {
        return 98;
    }

    public Object[][] getContents()
    {
        return contents;
    }

    /**
     * Rows follow the order of the constants and each key appears once; only the text of
     * STEP_SIZE_POSITIVE numbers its markers from {2}, as its comment explains.
     */
    static final Object[][] contents = {
        {DISPATCHER_NOT_INITIALIZED, "The dispatcher is not initialized; publishing is not available"},
        {UNABLE_TO_INIT_DISPATCHER, "Unable to initialize the dispatcher: {0}"},
        {UNABLE_TO_DELIVER, "{0} is not configured; unable to {1}"},
        {SUSPECT_NEED_TO_SYNC_DOC_TO_BROKER, "Document type {0} has not been synchronized with the Broker"},
        {NOT_PUB_RECORD, "{0} is not a publishable document type"},
        {NO_PUBRECORD, "Document type {0} does not exist"},
        {INVALID_DOCUMENT, "Invalid document {0}: {1}"},
        {INVALID_DISPATCHER_MESSAGE, "Invalid dispatcher message: {0}"},
        {BROKER_EXCEPTION, "Broker exception: {0}"},
        {BROKER_NOT_CONNECTED, "Not connected to the Broker; unable to publish volatile document {0}"},
        {BROKER_NOT_CONNECTED_GENERAL, "Not connected to the Broker; unable to publish document {0}"},
        {CERTFILE_REQUIRED_FOR_SSL, "A certificate file is required for an SSL connection to the Broker"},
        {INCOMPLETE_TRANSPORT_PROPERTIES, "Incomplete {0} transport settings: {1} is missing"},
        {NO_TRANSPORT_FOR_ID, "No transport for client {0}"},
        {CPOS_EXCEEDED, "Too many documents waiting to be published on success"},
        {CPOS_SUSPENDED, "Publishing on success is suspended"},
        {DOCUMENT_STORE_CAPACITY, "document store capacity"},
        {TRIGGER_EXECUTION_THREADS, "trigger execution threads"},
        {STORE_MISSING, "No document store for {0}"},
        // thrown as a ControlException, whose texts number the parameters from {2}
        {STEP_SIZE_POSITIVE, "{2}: the value {3} must be positive"},
        {UNABLE_TO_ACK, "Unable to acknowledge the document to the store"},
        {INVALID_TRIGGER_DUPLICATE_CONDITION_NAMES, "Trigger {0} has more than one condition named {1}"},
        {INVALID_TRIGGER_FILTER_MISMATCH, "Document type {0} has different filters in the conditions of one trigger"},
        {INVALID_TRIGGER_INVALID_TRIGGER_INVALID_JOIN_CONDITION, "Invalid join condition {0}"},
        {JOIN_NULL_ACTIVATION, "Document {0} has no activation for the join"},
        {MISSING_REQUIRED_PARAMETER, "Missing required parameter: {0}"},
        {TRIGGER_NOT_FOUND, "Trigger {0} not found"},
        {TRIGGER_IS_LOCKED, "Trigger {0} is locked"},
        {UNABLE_TO_SUSPEND, "Unable to suspend {0} for trigger {1}"},
        {UNABLE_TO_SUSPEND_EX, "Unable to suspend {0} for trigger {1}: {2}"},
        {UNABLE_TO_RESUME, "Unable to resume {0} for trigger {1}"},
        {UNABLE_TO_RESUME_EX, "Unable to resume {0} for trigger {1}: {2}"},
        {UNABLE_TO_PERSIST_CHANGE, "Unable to save the change to trigger {0}: {1}"},
        {NUMBER_MUST_BE_POSITIVE, "{0} must be a positive number"},
        {EXTHREADS_CANT_EXCEED_CAP, "The maximum execution threads cannot exceed the capacity"},
        {REFILL_CANT_EXCEED_CAP, "The refill level cannot exceed the capacity"},
        {UNABLE_TO_GET_TRIGGER_STATUS, "Unable to get the status of trigger {0}"},
        {UNABLE_TO_GET_TRIGGER_STATUS_EX, "Unable to get the status of trigger {0}: {1}"}
    };
}
