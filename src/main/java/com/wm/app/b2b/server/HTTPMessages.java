/*
 * Looks up client-facing HTTP message text by id in the HttpMessageBundle resource bundle, using
 * the current invoke session's locale when a session exists and the JVM default locale otherwise.
 * The string constants are the ids passed to getClientMessage.
 */
package com.wm.app.b2b.server;

import java.util.Locale;
import java.util.ResourceBundle;

// -----------------------------------------------------------------------------

/**
* Holds HTTP error messages for display to the client.
*/
public class HTTPMessages
{
  // Message ids in the HttpMessageBundle resource bundle
  public static final String SERVER_ERROR_OCCURRED    = "1";
  public static final String INVALID_SESSION_ID       = "2";
  public static final String IS_QUIESCED              = "3";
  public static final String REACHED_CLIENT_LIMIT     = "4";
  public static final String UNKNOWN_SERVICE          = "5";
  public static final String SERVICE_ERROR            = "6";
  public static final String NOT_IMPLEMENTED          = "8";
  public static final String NO_SUCH_OBJECT           = "9";
  public static final String OBJECT_NOT_FOUND         = "10";
  public static final String DIRECTORY_REDIRECT       = "11";
  public static final String ACCESS_FORBIDDEN         = "12";

  public static final String CONTINUE                 = "16";
  public static final String URLALIAS_ADD_FAIL        = "19";
  public static final String URLALIAS_ADD             = "20";
  public static final String URLALIAS_EDIT_FAIL       = "21";
  public static final String URLALIAS_EDIT            = "22";
  public static final String URLALIAS_DELETE          = "23";
  
  public static final String ACCESS_DENIED = "13";

  // -----------------------------------------------------------------------------

  public static final String getClientMessage(String msgid)
  {
    Locale locale = null;
    // With no current session, locale stays null, and getMessage then substitutes
    // Locale.getDefault().
    Session session = InvokeState.getCurrentSession();
    if(session != null)
    {
      locale = session.getLocale();
    }
        
    return getMessage(msgid, locale);
  }

  private static String getMessage(String msgid, Locale locale)
  {
    if(locale == null)
    {
      locale = Locale.getDefault();
    }
    // getBundle falls back through less specific locales to the base bundle, so an unmatched
    // session locale still yields messages.
    ResourceBundle bundle = ResourceBundle.getBundle("com.wm.resources.HttpMessageBundle", locale);

    String msg = null;
    if ( bundle != null )
    {
      // getString throws MissingResourceException for an id absent from the bundle, so an unknown
      // id surfaces as an exception to the caller rather than as null.
      msg = bundle.getString(msgid);
    }
    else
    {
      msg = new String();
    }
    return msg;
  }
  
}
