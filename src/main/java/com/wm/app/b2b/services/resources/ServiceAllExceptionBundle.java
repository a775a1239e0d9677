/*
 * Supplies the message texts of the XML and document services, keyed by short numeric strings.
 * Each public constant names one key, and contents pairs that key with its text. getContents hands
 * out the table, and getFacility returns a fixed number beside it. Texts holding {0} or {1} have
 * placeholders for arguments.
 */
package com.wm.app.b2b.services.resources;

import com.wm.util.B2BListResourceBundle;

/**
 * Messages of the XML and document services: binding options, document types, and the StAX
 * readers and writers over documents.
 */
public class ServiceAllExceptionBundle extends B2BListResourceBundle
{
    public int getFacility()
    {
        return 121;
    }

    /**
     * Keys run from "1" to "28" with no gaps or repeats, so each constant picks out exactly one
     * row; a new message takes the next unused number.
     */
    public static final String RECORD_NOT_FOUND = "1";
    public static final String COLLECTION_PARA_MUST_BE_NULL = "2";
    /**
     * Each _REC key pairs with the key above it: the same parameter rule, but its text names a
     * record instead of a document type.
     */
    public static final String COLLECTION_PARA_MUST_BE_NULL_REC = "3";
    public static final String MAKEARRAY_PARA_MUST_BE_FALSE = "4";
    public static final String MAKEARRAY_PARA_MUST_BE_FALSE_REC = "5";
    public static final String ARRAY_PARA_MUST_BE_NULL = "6";
    public static final String ARRAY_PARA_MUST_BE_NULL_REC = "7";
    public static final String DOCUMENTS_PARA_MUST_BE_NULL = "8";
    /**
     * RECORD_PARA_MUST_BE_NULL has no plain partner: its text speaks only of records, while
     * DOCUMENTS_PARA_MUST_BE_NULL covers the document type case.
     */
    public static final String RECORD_PARA_MUST_BE_NULL = "9";
    public static final String ILLEGAL_ELEMENT_NAME = "10";
    public static final String ILLEGAL_ATTRIBUTE_NAME = "11";
    /**
     * Unlike the two keys above it, this text takes two arguments: the prefix as {0} and the name
     * it was found on as {1}.
     */
    public static final String ILLEGAL_XML_NAME = "12";
    public static final String TOO_MANY_ROOTS = "13";
    /**
     * Keys 14 to 23 describe a reader that is in the wrong state for the call, and none of their
     * texts take arguments.
     */
    public static final String CURRENT_EVENT_IS_NOT_A_START_ELEMENT = "14";
    public static final String ELEMENT_IS_NOT_A_TEXT_ONLY_ONE = "15";
    public static final String OTHER_THAN_SPACE_CHARACTERS_ENCOUNTERED = "16";
    public static final String NO_MORE_EVENTS_AVAILABLE = "17";
    public static final String CURRENT_STATE_NOT_START_ELEMENT = "18";
    public static final String CURRENT_STATE_NOT_START_ELEMENT_OR_END_ELEMENT = "19";
    public static final String CURRENT_STATE_NOT_START_ELEMENT_END_ELEMENT_OR_ENTITY_REFERENCE = "20";
    public static final String PARSER_MUST_BE_ON_START_ELEMENT_TO_READ_NEXT_TEXT = "21";
    public static final String UNEXPECTED_END_OF_DOCUMENT_WHEN_READING_ELEMENT_TEXT_CONTENT = "22";
    public static final String ELEMENT_TEXT_CONTENT_MAY_NOT_CONTAIN_START_ELEMENT = "23";
    /**
     * This key and key 26 take arguments: the event type here, and the expected and found local
     * names there, in that order.
     */
    public static final String UNEXPECTED_EVENT_TYPE = "24";
    public static final String EXPECTED_NON_NULL_LOCAL_NAME = "25";
    public static final String EXPECTED_LOCAL_NAME_NOT_MATCHING = "26";
    /**
     * These two texts list the accepted source and target kinds, so if the accepted kinds change,
     * these strings must change to match.
     */
    public static final String XML_SOURCE_SHOULD_BE_OF_CORRECT_TYPE = "27";
    public static final String XML_TARGET_SHOULD_BE_OF_CORRECT_TYPE = "28";

    /**
     * One row per constant, key first and text second; a new message needs both a constant above
     * and a row here that uses it.
     */
    static final Object[][] contents = {
        { RECORD_NOT_FOUND, "Document type {0} does not exist" },
        { COLLECTION_PARA_MUST_BE_NULL, "collect must be null when a document type is given" },
        { COLLECTION_PARA_MUST_BE_NULL_REC, "collect must be null when a record is given" },
        { MAKEARRAY_PARA_MUST_BE_FALSE, "makeArrays must be false when a document type is given" },
        { MAKEARRAY_PARA_MUST_BE_FALSE_REC, "makeArrays must be false when a record is given" },
        { ARRAY_PARA_MUST_BE_NULL, "arrays must be null when a document type is given" },
        { ARRAY_PARA_MUST_BE_NULL_REC, "arrays must be null when a record is given" },
        { DOCUMENTS_PARA_MUST_BE_NULL, "documents must be null when a document type is given" },
        { RECORD_PARA_MUST_BE_NULL, "records must be null when a record is given" },
        { ILLEGAL_ELEMENT_NAME, "Illegal XML element name: {0}" },
        { ILLEGAL_ATTRIBUTE_NAME, "Illegal XML attribute name: {0}" },
        { ILLEGAL_XML_NAME, "Illegal namespace prefix {0} for {1}" },
        { TOO_MANY_ROOTS, "A document can have only one root element" },
        { CURRENT_EVENT_IS_NOT_A_START_ELEMENT, "The current event is not a start element" },
        { ELEMENT_IS_NOT_A_TEXT_ONLY_ONE, "The element does not hold text only" },
        { OTHER_THAN_SPACE_CHARACTERS_ENCOUNTERED, "Characters other than white space were found" },
        { NO_MORE_EVENTS_AVAILABLE, "There are no more events" },
        { CURRENT_STATE_NOT_START_ELEMENT, "The current state is not START_ELEMENT" },
        { CURRENT_STATE_NOT_START_ELEMENT_OR_END_ELEMENT, "The current state is neither START_ELEMENT nor END_ELEMENT" },
        { CURRENT_STATE_NOT_START_ELEMENT_END_ELEMENT_OR_ENTITY_REFERENCE,
          "The current state is not START_ELEMENT, END_ELEMENT or ENTITY_REFERENCE" },
        { PARSER_MUST_BE_ON_START_ELEMENT_TO_READ_NEXT_TEXT, "The reader must be on a START_ELEMENT to read the text" },
        { UNEXPECTED_END_OF_DOCUMENT_WHEN_READING_ELEMENT_TEXT_CONTENT,
          "The document ended while the element text was read" },
        { ELEMENT_TEXT_CONTENT_MAY_NOT_CONTAIN_START_ELEMENT, "The element text may not contain a START_ELEMENT" },
        { UNEXPECTED_EVENT_TYPE, "Unexpected event type {0}" },
        { EXPECTED_NON_NULL_LOCAL_NAME, "A local name was expected, but the current one is null" },
        { EXPECTED_LOCAL_NAME_NOT_MATCHING, "Expected local name {0}, found {1}" },
        { XML_SOURCE_SHOULD_BE_OF_CORRECT_TYPE,
          "The XML source must be an InputStream, Reader, DOM node, Source, XMLStreamReader or String" },
        { XML_TARGET_SHOULD_BE_OF_CORRECT_TYPE, "The XML target must be an OutputStream, Writer, Result or XMLEventWriter" },
    };

    public Object[][] getContents()
    {
        // Returns the static table itself, so any change a caller makes to its rows is seen by
        // every later call.
        return contents;
    }
}
