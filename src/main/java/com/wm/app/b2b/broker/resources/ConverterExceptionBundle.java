/*
 * Supplies a resource bundle of converter error messages: each of thirteen numeric codes, 9001 to
 * 9013, is keyed by its decimal string and paired with an English message template. getContents
 * hands those key/template pairs to the B2BListResourceBundle base class, and getFacility reports
 * a fixed facility number. The templates use MessageFormat-style placeholders such as {0}, and a
 * doubled '' stands for one literal quote.
 */
package com.wm.app.b2b.broker.resources;

import com.wm.util.B2BListResourceBundle;

public class ConverterExceptionBundle extends B2BListResourceBundle  {

  /**
   * Constant for the whole bundle; it does not vary with the key being looked up.
   */
  public int getFacility () {
        return 107;
    }

  /**
   * String.valueOf turns each code into its decimal text, so RECORD_ALREADY_EXIST is "9001";
   * lookups must use these strings, not the int codes.
   */
  public static final String RECORD_ALREADY_EXIST=String.valueOf(9001);
  public static final String INVALID_FIELD_NAME=String.valueOf(9002);
  public static final String CANNOT_GET_RECORD=String.valueOf(9003);
  public static final String NORMAL_RECORD_ALREADY=String.valueOf(9004);
  public static final String EVENT_DESCP_ALREADY=String.valueOf(9005);
  public static final String FOUND_RECUSIVE_RECORD=String.valueOf(9006);
  public static final String ENV_FIELD_ALREADY_EXISTS=String.valueOf(9007);
  public static final String INVALID_EVENTTYPE_NAME=String.valueOf(9008);
  public static final String REF_RECORD_NOT_EXIST=String.valueOf(9009);
  public static final String FOUND_DUP_RECORD_NAME=String.valueOf(9010);
  public static final String MISSING_SCHEMA_REF=String.valueOf(9011);
  public static final String COULD_NOT_LOCK_NODE=String.valueOf(9012);
  public static final String COULD_NOT_CREATE_NODE=String.valueOf(9013);
  
  /**
   * Returns the same static array on every call, not a copy.
   */
  public Object[][] getContents() {
    return contents;
  }

  /**
   * Each row is {key, template}, and callers must pass as many arguments as a row's highest
   * placeholder needs. For example, COULD_NOT_CREATE_NODE takes three (node, user, folder), while
   * COULD_NOT_LOCK_NODE puts {1} directly after the quoted node name, so that argument must carry
   * its own separator text.
   */
  static final Object[][] contents = {
                {RECORD_ALREADY_EXIST, "Cannot create element ''{0}''; a document type or schema with this name already exists on the Integration Server."},
                {INVALID_FIELD_NAME, "Cannot create field ''{0}'' in Broker document type for ''{1}''; this field name is not valid on the Broker.  The Broker will transport the field contents, which will be visible to Integration Server clients only."},
                {CANNOT_GET_RECORD, "Cannot retrieve ''{0}''; document type with this name does not exist on the Integration Server."},
                {NORMAL_RECORD_ALREADY, "Cannot make ''{0}'' unpublishable; it is not a publishable document type."},
                {EVENT_DESCP_ALREADY, "Cannot make ''{0}'' publishable; it is already a publishable document type."},
                {FOUND_RECUSIVE_RECORD,"Cannot create field ''{0}'' in Broker document type for ''{1}''; recursive types cannot be represented on the Broker.  The Broker will transport the field contents, which will be visible to Integration Server clients only."},
                {ENV_FIELD_ALREADY_EXISTS,"Cannot make ''{0}'' publishable; it contains the field name '_env'."},  
                {INVALID_EVENTTYPE_NAME, "Cannot make document type ''{0}'' publishable; this name is not valid on the Broker. "},
                {REF_RECORD_NOT_EXIST,"Cannot make ''{0}'' publishable; the referenced document type ''{1}'' does not exist."},
                {FOUND_DUP_RECORD_NAME, "Cannot create field ''{0}'' in Broker document type for ''{1}''; field with duplicate names are not permitted on the Broker. "},
                {MISSING_SCHEMA_REF,"SimpleType with the name ''{0}'' does not exist on the Integration Server. "},
                {COULD_NOT_LOCK_NODE, "Could not lock node ''{0}''{1}"},
                {COULD_NOT_CREATE_NODE, "Could not create node ''{0}''.\nUser ''{1}'' does not have write permission on folder ''{2}''."},
                };
}
