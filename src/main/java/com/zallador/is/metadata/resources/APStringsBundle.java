/*
 * ListResourceBundle whose keys and values are the same texts, also published as string constants
 * so code can use either the constant or a lookup. A bundle for another locale under the same base
 * name could supply translated values for these keys while the constants stay as they are.
 */
package com.zallador.is.metadata.resources;

import java.util.ListResourceBundle;

public class APStringsBundle extends ListResourceBundle
{
  /**
   * Capitalized names, in one block from adapter kinds through to XSLT Service.
   */
  public static final String ADAPTER_CONNECTION = "Adapter Connection";
  public static final String ADAPTER_SERVICE = "Adapter Service";
  public static final String ADAPTER_NOTIFICATION = "Adapter Notification";
  public static final String ADAPTER_LISTENER = "Adapter Listener";
  public static final String BLAZE_RULE_SERVICE = "Blaze Rule Service";
  /**
   * Lower-case words, interleaved alphabetically with the capitalized names.
   */
  public static final String COMPLETE = "complete";
  public static final String COUNTED = "counted";
  public static final String COUNTING = "counting";
  public static final String C_SERVICE = "C Service";
  public static final String DELETING = "deleting";
  public static final String DOCUMENT_TYPE = "Document Type";
  public static final String DOCUMENT_TYPE_REFERENCE = "Document Type Reference";
  /**
   * Mixed case, so a lookup must match "dotNet Service" exactly.
   */
  public static final String DOT_NET_SERVICE = "dotNet Service";
  public static final String ERROR = "error";
  public static final String EXTRACTING = "extracting";
  public static final String FIELD = "Field";
  public static final String FLOW_SERVICE = "Flow Service";
  public static final String FOLDER = "Folder";
  public static final String INTEGRATION_SERVER = "Integration Server";
  public static final String JAVA_SERVICE = "Java Service";
  public static final String MAINFRAME_3270 = "Mainframe 3270";
  public static final String MAINFRAME_POOL = "Mainframe Pool";
  public static final String MAINFRAME_TRANS = "Mainframe Trans";
  public static final String NONE = "none";
  /**
   * Contains a space; keys are matched as whole strings, spaces included.
   */
  public static final String NO_RECENT = "no recent";
  public static final String PACKAGE = "Package";
  public static final String PUBLISHING = "publishing";
  public static final String RETRACTING = "retracting";
  public static final String RULE = "Rule";
  public static final String SPECIFICATION = "Specification";
  public static final String STARTING = "starting";
  public static final String TN_ASSETS = "TN Assets";
  public static final String TN_DOCUMENT = "TN Document";
  public static final String TN_DOCUMENT_ATTRIBUTE = "TN Document Attribute";
  public static final String TN_EXTENDED_FIELD = "TN Extended Field";
  public static final String TN_PROFILE = "TN Profile";
  public static final String WEB_SERVICE_CONNECTOR = "Web Service Connector";
  public static final String XSLT_SERVICE = "XSLT Service";

  /**
   * Each row repeats a constant's text as both key and value, so a lookup returns its own key
   * here. A constant added without a matching row makes getString throw MissingResourceException,
   * and a row whose key differs from its constant in case or spacing will not match.
   */
  private static final Object[][] CONTENTS = { 
    { "Adapter Connection", "Adapter Connection" }, 
    { "Adapter Service", "Adapter Service" }, 
    { "Adapter Notification", "Adapter Notification" }, 
    { "Adapter Listener", "Adapter Listener" }, 
    { "Blaze Rule Service", "Blaze Rule Service" }, 
    { "complete", "complete" }, 
    { "counted", "counted" }, 
    { "counting", "counting" }, 
    { "C Service", "C Service" }, 
    { "deleting", "deleting" }, 
    { "Document Type", "Document Type" }, 
    { "Document Type Reference", "Document Type Reference" }, 
    { "dotNet Service", "dotNet Service" }, 
    { "error", "error" }, 
    { "extracting", "extracting" }, 
    { "Field", "Field" }, 
    { "Flow Service", "Flow Service" }, 
    { "Folder", "Folder" }, 
    { "Integration Server", "Integration Server" }, 
    { "Java Service", "Java Service" }, 
    { "Mainframe 3270", "Mainframe 3270" }, 
    { "Mainframe Pool", "Mainframe Pool" }, 
    { "Mainframe Trans", "Mainframe Trans" }, 
    { "none", "none" }, 
    { "no recent", "no recent" }, 
    { "Package", "Package" }, 
    { "publishing", "publishing" }, 
    { "retracting", "retracting" }, 
    { "Rule", "Rule" }, 
    { "Specification", "Specification" }, 
    { "starting", "starting" }, 
    { "TN Assets", "TN Assets" }, 
    { "TN Document", "TN Document" }, 
    { "TN Document Attribute", "TN Document Attribute" }, 
    { "TN Extended Field", "TN Extended Field" }, 
    { "TN Profile", "TN Profile" }, 
    { "Web Service Connector", "Web Service Connector" }, 
    { "XSLT Service", "XSLT Service" } };

  /**
   * Returns the shared array itself rather than a copy.
   */
  @Override
  public Object[][] getContents() { return CONTENTS; }
}
