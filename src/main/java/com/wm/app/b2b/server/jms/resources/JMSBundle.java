/*
 * Supplies the texts of the JMS subsystem's errors to B2BListResourceBundle: each key constant
 * holds a number from 9201 to 9273 turned into a String, and contents pairs every key with its
 * English text in the same order the constants are declared. Numbered placeholders such as {0},
 * {1} and {2} in a text stand for arguments filled in order when the text is formatted.
 * getProdComponent and getFacility return fixed values for the component and the facility.
 */
package com.wm.app.b2b.server.jms.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * The texts of the JMS subsystem's errors: connection aliases, sending, receiving and JMS triggers.
 */
public class JMSBundle extends B2BListResourceBundle
{
    /**
     * Each key is the decimal String of its number, so 9201 becomes "9201", and that String is
     * what contents maps to a text. A new key needs an unused number and its own row in contents,
     * otherwise contents holds no text for it.
     */
    public static final String CANNOT_CREATE_NONTX_CONSUMER = String.valueOf(9201);
    /**
     * Its text tells the user to disable the alias before deleting it and takes no arguments.
     */
    public static final String CANNOT_DELETE_ENABLED_ALIASES = String.valueOf(9202);
    public static final String CANNOT_USE_BEST_EFFORT_AND_TX = String.valueOf(9203);
    public static final String CANNOT_USE_TEMP_QUEUE = String.valueOf(9204);
    /**
     * {0} is the package name; the text asks for a server restart because the package was not
     * enabled at startup.
     */
    public static final String CLASS_LOADER_NOT_ENABLED_AFTER_STARTUP = String.valueOf(9205);
    public static final String CONNECTION_ALIAS_ALREADY_EXISTS = String.valueOf(9206);
    /**
     * Holds no placeholders; the limit of one connection it states is fixed in the text, not
     * passed in.
     */
    public static final String CONNECTION_COUNT_NO_TOPICS = String.valueOf(9207);
    /**
     * The five DECODING_ERROR keys, 9208 to 9212, cover one body kind each: bytes, IData, whole
     * message, object and text, matching the body forms IDataMessage lists for
     * DefaultMessageCoder; none takes an argument.
     */
    public static final String DECODING_ERROR_BYTES = String.valueOf(9208);
    public static final String DECODING_ERROR_IDATA = String.valueOf(9209);
    public static final String DECODING_ERROR_MESSAGE = String.valueOf(9210);
    public static final String DECODING_ERROR_OBJECT = String.valueOf(9211);
    public static final String DECODING_ERROR_STRING = String.valueOf(9212);
    /**
     * {0} is the destination name and {1} the alias name.
     */
    public static final String DESTINATION_ALREADY_EXISTS = String.valueOf(9213);
    public static final String ERROR_CREATING_CONNECTION = String.valueOf(9214);
    public static final String ERROR_CREATING_CONNECTION_FAC = String.valueOf(9215);
    /**
     * Of the four GUARANTEED_MULTISEND keys only 9216 takes an argument, {0}, after its colon;
     * 9218 and 9219 name what the multisend cannot be combined with, the client side queue and
     * on-demand consumers.
     */
    public static final String GUARANTEED_MULTISEND_FAILED_AND_UNAVAILABLE = String.valueOf(9216);
    public static final String GUARANTEED_MULTISEND_UNAVAILABLE = String.valueOf(9217);
    public static final String GUARANTEED_MULTISEND_UNSUPPORTED_WITH_CSQ = String.valueOf(9218);
    public static final String GUARANTEED_MULTISEND_UNSUPPORTED_WITH_ODC = String.valueOf(9219);
    /**
     * {0} is the upper bound of the allowed connection count; the lower bound 1 is fixed in the
     * text, so with {0} as 5 it reads between 1 and 5.
     */
    public static final String INVALID_CONNECTION_COUNT = String.valueOf(9220);
    /**
     * INVALID_PARAMETER and INVALID_TRIGGER_PARAMETER both take the parameter name as {0} and the
     * rejected value as {1}; INVALID_TRIGGER_SERVICE_NAME takes the parameter as {0} and the
     * service name as {1}.
     */
    public static final String INVALID_PARAMETER = String.valueOf(9221);
    public static final String INVALID_TRIGGER_PARAMETER = String.valueOf(9222);
    public static final String INVALID_TRIGGER_SERVICE_NAME = String.valueOf(9223);
    public static final String JMS_CONNECTION_ALIAS_DISABLED = String.valueOf(9224);
    /**
     * JMS_TRIGGER_UNEXPECTED_ERROR takes the trigger name and a cause as {0} and {1};
     * JMS_UNEXPECTED_ERROR takes only the cause.
     */
    public static final String JMS_TRIGGER_UNEXPECTED_ERROR = String.valueOf(9225);
    public static final String JMS_UNEXPECTED_ERROR = String.valueOf(9226);
    public static final String JNDI_EVENT_NOTIFICATION_NOT_SUPPORTED = String.valueOf(9227);
    public static final String JNDI_MONITOR_MUST_USE_CORRECT_JMSAPI = String.valueOf(9228);
    public static final String JNDI_MONITOR_MUST_USE_WM = String.valueOf(9229);
    public static final String MAX_THREADS_LT_CONNECTION_COUNT = String.valueOf(9230);
    public static final String MISSING_DESTINATION = String.valueOf(9231);
    public static final String MISSING_DESTINATION_NAME = String.valueOf(9232);
    /**
     * Its text states the rule that at most one entry per destination may be without a message
     * selector; it takes no arguments.
     */
    public static final String MISSING_MESSAGE_SELECTORS = String.valueOf(9233);
    public static final String MISSING_REQUIRED_PARAMETER = String.valueOf(9234);
    public static final String MISSING_REQUIRED_TRIGGER_PARAMETER = String.valueOf(9235);
    public static final String MISSING_ROUTING_RULE = String.valueOf(9236);
    public static final String MISSING_ROUTING_RULE_SERVICE = String.valueOf(9237);
    /**
     * NO_ALIAS_FOUND and NO_CSQ_FOUND take the alias name as {0}; ClientSideQueueAdmin itself,
     * when an alias has no client side queue, returns -1 for the count and starts nothing rather
     * than raising an error.
     */
    public static final String NO_ALIAS_FOUND = String.valueOf(9238);
    public static final String NO_CSQ_FOUND = String.valueOf(9239);
    /**
     * The CSQ keys here and at 9218, 9247 and 9249 describe combinations the client side queue
     * does not take: send and wait, guaranteed multisend, temporary queues and transactions.
     */
    public static final String SEND_AND_WAIT_UNSUPPORTED_WITH_CSQ = String.valueOf(9240);
    public static final String SEND_AND_WAIT_UNSUPPORTED_WITH_TRANSACTION = String.valueOf(9241);
    public static final String SESSION_ALREADY_ENLISTED = String.valueOf(9242);
    public static final String SOAPJMS_TRANSPORT_LISTENER_NOT_INIT = String.valueOf(9243);
    public static final String SOAPJMS_TRIGGER_DOES_NOT_HAVE_MESSAGE = String.valueOf(9244);
    public static final String SOAPJMS_TRIGGER_FAILED_NO_BATCH = String.valueOf(9245);
    public static final String SOAPJMS_TRIGGER_NO_BATCH = String.valueOf(9246);
    public static final String TEMP_QUEUE_UNSUPPORTED_WITH_CSQ = String.valueOf(9247);
    public static final String TEMP_Q_CREATE_OPT_RESET = String.valueOf(9248);
    public static final String TRANSACTIONS_UNSUPPORTED_WITH_CSQ = String.valueOf(9249);
    /**
     * {0} is the trigger parameter and {1} the lowest value it may take.
     */
    public static final String TRIGGER_VALUE_CANNOT_BE_LT = String.valueOf(9250);
    public static final String TX_AND_BATCH_NOT_SUPPORTED = String.valueOf(9251);
    public static final String TX_AND_JOIN_NOT_SUPPORTED = String.valueOf(9252);
    public static final String TX_NOT_SUPPORTED_FOR_ACTIVE_CONSUMER = String.valueOf(9253);
    public static final String TX_TYPE_MUST_BE_XA = String.valueOf(9254);
    public static final String UNABLE_TO_ENLIST_RESOURCE = String.valueOf(9255);
    public static final String UNABLE_TO_LOAD_JNDI_PROPERTIES = String.valueOf(9256);
    /**
     * {0} is the alias name; ClientSideQueue.persist, when the queue is full, throws a plain
     * Exception with its own text and does not use this key.
     */
    public static final String UNABLE_TO_PERSIST_TO_CSQ = String.valueOf(9257);
    /**
     * UNABLE_TO_RECEIVE_REPLY takes a cause as {0}; UNABLE_TO_RECEIVE_REPLY_NO_ID takes as {0} the
     * message that lacks an id.
     */
    public static final String UNABLE_TO_RECEIVE_REPLY = String.valueOf(9258);
    public static final String UNABLE_TO_RECEIVE_REPLY_NO_ID = String.valueOf(9259);
    /**
     * Takes three arguments: {0} the connection factory name, {1} the alias name and {2} the cause
     * after the colon.
     */
    public static final String UNABLE_TO_RETRIEVE_CONNECTION_FACTORY = String.valueOf(9260);
    public static final String UNABLE_TO_RETRIEVE_CONTEXT = String.valueOf(9261);
    public static final String UNABLE_TO_RETRIEVE_DESTINATION = String.valueOf(9262);
    /**
     * {0} is the alias name and {1} the cause.
     */
    public static final String UNABLE_TO_SEND = String.valueOf(9263);
    public static final String UNABLE_TO_UNSUBSCRIBE = String.valueOf(9264);
    /**
     * {0} names the service of the rule without a filter; the text says rules after such a rule
     * can never be reached.
     */
    public static final String UNREACHABLE_ROUTING_RULE = String.valueOf(9265);
    public static final String UNSUBSCRIBE_NOT_SUPPORTED = String.valueOf(9266);
    /**
     * The four UNSUPPORTED_ACTION keys all put the alias name last: {1} for creating a queue or
     * topic and for deleting a destination, but {0} for listing destinations, which has no
     * destination name.
     */
    public static final String UNSUPPORTED_ACTION_CREATE_QUEUE = String.valueOf(9267);
    public static final String UNSUPPORTED_ACTION_CREATE_TOPIC = String.valueOf(9268);
    public static final String UNSUPPORTED_ACTION_DELETE_DEST_ACTIVESESS = String.valueOf(9269);
    public static final String UNSUPPORTED_ACTION_LIST_DESTINATIONS = String.valueOf(9270);
    public static final String WM_NO_TX_FOR_CLUSTER_POLICY = String.valueOf(9271);
    public static final String WM_NO_TX_FOR_LMS = String.valueOf(9272);
    /**
     * The last key, 9273; there are 73 keys from 9201, each with one row in contents.
     */
    public static final String WSE_TRIGGER_MUST_BE_SOAPJMS = String.valueOf(9273);

    /**
     * Returns the fixed component letter S for every text of the bundle.
     */
    public String getProdComponent()
    {
        return "S";
    }

    /**
     * Returns 134, the same number ClientSideQueue.drain passes as the second argument of
     * JournalLogger.logError when it drops a message.
     */
    public int getFacility()
    {
        return 134;
    }

    /**
     * Hands out the shared static array itself, so any change a caller makes to it reaches every
     * later lookup.
     */
    public Object[][] getContents()
    {
        return contents;
    }

    /**
     * Each row is a pair of key and text, listed in the same order as the key constants; the array
     * is static and package-visible, so it is built once with the class.
     */
    static final Object[][] contents = {
        {CANNOT_CREATE_NONTX_CONSUMER, "A non-transacted consumer cannot be created on a transacted connection alias"},
        {CANNOT_DELETE_ENABLED_ALIASES, "An enabled JMS connection alias cannot be deleted; disable it first"},
        {CANNOT_USE_BEST_EFFORT_AND_TX, "The best-effort cluster policy cannot be used with transactions"},
        {CANNOT_USE_TEMP_QUEUE, "A temporary queue cannot be used here"},
        {CLASS_LOADER_NOT_ENABLED_AFTER_STARTUP, "Package {0} is needed by the alias and was not enabled at startup; restart the server"},
        {CONNECTION_ALIAS_ALREADY_EXISTS, "JMS connection alias {0} already exists"},
        {CONNECTION_COUNT_NO_TOPICS, "A connection count above 1 is not allowed with non-durable topic subscribers"},
        {DECODING_ERROR_BYTES, "Unable to decode the bytes message body"},
        {DECODING_ERROR_IDATA, "Unable to decode the IData message body"},
        {DECODING_ERROR_MESSAGE, "Unable to decode the message"},
        {DECODING_ERROR_OBJECT, "Unable to decode the object message body"},
        {DECODING_ERROR_STRING, "Unable to decode the text message body"},
        {DESTINATION_ALREADY_EXISTS, "Destination {0} already exists with other properties on alias {1}"},
        {ERROR_CREATING_CONNECTION, "Error creating the connection for JMS connection alias {0}"},
        {ERROR_CREATING_CONNECTION_FAC, "Error creating the connection factory for JMS connection alias {0}"},
        {GUARANTEED_MULTISEND_FAILED_AND_UNAVAILABLE, "Guaranteed multisend failed and is unavailable: {0}"},
        {GUARANTEED_MULTISEND_UNAVAILABLE, "Guaranteed multisend is unavailable"},
        {GUARANTEED_MULTISEND_UNSUPPORTED_WITH_CSQ, "Guaranteed multisend is not supported with the client side queue"},
        {GUARANTEED_MULTISEND_UNSUPPORTED_WITH_ODC, "Guaranteed multisend is not supported with on-demand consumers"},
        {INVALID_CONNECTION_COUNT, "The connection count must be between 1 and {0}"},
        {INVALID_PARAMETER, "Invalid value for parameter {0}: {1}"},
        {INVALID_TRIGGER_PARAMETER, "Invalid value for trigger parameter {0}: {1}"},
        {INVALID_TRIGGER_SERVICE_NAME, "Trigger parameter {0} names service {1}, which does not exist"},
        {JMS_CONNECTION_ALIAS_DISABLED, "JMS connection alias {0} is not enabled"},
        {JMS_TRIGGER_UNEXPECTED_ERROR, "Unexpected error in JMS trigger {0}: {1}"},
        {JMS_UNEXPECTED_ERROR, "Unexpected JMS error: {0}"},
        {JNDI_EVENT_NOTIFICATION_NOT_SUPPORTED, "The JNDI provider of alias {0} does not support event notification"},
        {JNDI_MONITOR_MUST_USE_CORRECT_JMSAPI, "Monitoring the connection factory needs the matching JMS client"},
        {JNDI_MONITOR_MUST_USE_WM, "Monitoring the connection factory needs a connection factory of the broker's JMS client"},
        {MAX_THREADS_LT_CONNECTION_COUNT, "The maximum threads cannot be less than the connection count"},
        {MISSING_DESTINATION, "The trigger has no destination"},
        {MISSING_DESTINATION_NAME, "A destination of the trigger has no name"},
        {MISSING_MESSAGE_SELECTORS, "Only one entry per destination may be without a message selector"},
        {MISSING_REQUIRED_PARAMETER, "Missing required parameter: {0}"},
        {MISSING_REQUIRED_TRIGGER_PARAMETER, "Missing required trigger parameter: {0}"},
        {MISSING_ROUTING_RULE, "The trigger has no routing rule"},
        {MISSING_ROUTING_RULE_SERVICE, "A routing rule of the trigger has no service, or names a service that does not exist"},
        {NO_ALIAS_FOUND, "JMS connection alias {0} not found"},
        {NO_CSQ_FOUND, "No client side queue for JMS connection alias {0}"},
        {SEND_AND_WAIT_UNSUPPORTED_WITH_CSQ, "Send and wait is not supported with the client side queue"},
        {SEND_AND_WAIT_UNSUPPORTED_WITH_TRANSACTION, "Synchronous send and wait is not supported within a transaction"},
        {SESSION_ALREADY_ENLISTED, "The session is already enlisted in a transaction"},
        {SOAPJMS_TRANSPORT_LISTENER_NOT_INIT, "The SOAP/JMS transport listener of trigger {0} is not initialized"},
        {SOAPJMS_TRIGGER_DOES_NOT_HAVE_MESSAGE, "SOAP/JMS trigger {0} received no message"},
        {SOAPJMS_TRIGGER_FAILED_NO_BATCH, "SOAP/JMS trigger {0} cannot process a batch of messages"},
        {SOAPJMS_TRIGGER_NO_BATCH, "A SOAP/JMS trigger cannot have a batch size above 1"},
        {TEMP_QUEUE_UNSUPPORTED_WITH_CSQ, "A temporary queue is not supported with the client side queue"},
        {TEMP_Q_CREATE_OPT_RESET, "The create-temporary-queue option was reset"},
        {TRANSACTIONS_UNSUPPORTED_WITH_CSQ, "Transactions are not supported with the client side queue"},
        {TRIGGER_VALUE_CANNOT_BE_LT, "Trigger parameter {0} cannot be less than {1}"},
        {TX_AND_BATCH_NOT_SUPPORTED, "A transacted trigger cannot have a batch size above 1"},
        {TX_AND_JOIN_NOT_SUPPORTED, "A transacted trigger cannot have an AND or XOR join"},
        {TX_NOT_SUPPORTED_FOR_ACTIVE_CONSUMER, "Transactions are not supported for this consumer"},
        {TX_TYPE_MUST_BE_XA, "The transaction type must be XA for an XA connection factory"},
        {UNABLE_TO_ENLIST_RESOURCE, "Unable to enlist the session in the transaction: {0}"},
        {UNABLE_TO_LOAD_JNDI_PROPERTIES, "Unable to load the JNDI properties: {0}"},
        {UNABLE_TO_PERSIST_TO_CSQ, "Unable to write the message to the client side queue of alias {0}"},
        {UNABLE_TO_RECEIVE_REPLY, "Unable to receive the reply: {0}"},
        {UNABLE_TO_RECEIVE_REPLY_NO_ID, "Unable to receive the reply: the message {0} has no message id"},
        {UNABLE_TO_RETRIEVE_CONNECTION_FACTORY, "Unable to look up connection factory {0} for alias {1}: {2}"},
        {UNABLE_TO_RETRIEVE_CONTEXT, "Unable to get the JNDI context: {0}"},
        {UNABLE_TO_RETRIEVE_DESTINATION, "Unable to look up destination {0}: {1}"},
        {UNABLE_TO_SEND, "Unable to send the message with alias {0}: {1}"},
        {UNABLE_TO_UNSUBSCRIBE, "Unable to remove durable subscriber {0}"},
        {UNREACHABLE_ROUTING_RULE, "The routing rule for service {0} has no filter, so the rules after it can never be reached"},
        {UNSUBSCRIBE_NOT_SUPPORTED, "Removing durable subscriber {0} is not supported by alias {1}"},
        {UNSUPPORTED_ACTION_CREATE_QUEUE, "Creating queue {0} is not supported by alias {1}"},
        {UNSUPPORTED_ACTION_CREATE_TOPIC, "Creating topic {0} is not supported by alias {1}"},
        {UNSUPPORTED_ACTION_DELETE_DEST_ACTIVESESS, "Destination {0} of alias {1} has active sessions and cannot be deleted"},
        {UNSUPPORTED_ACTION_LIST_DESTINATIONS, "Listing destinations is not supported by alias {0}"},
        {WM_NO_TX_FOR_CLUSTER_POLICY, "Transactions are not supported with this cluster policy"},
        {WM_NO_TX_FOR_LMS, "Transactions are not supported for large message streaming"},
        {WSE_TRIGGER_MUST_BE_SOAPJMS, "A web service endpoint trigger must be a SOAP/JMS trigger"}
    };
}
