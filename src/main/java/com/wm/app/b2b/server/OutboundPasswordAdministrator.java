package com.wm.app.b2b.server;

import com.talrero.sc.security.passman.ConfigXML;
import com.talrero.sc.security.passman.PasswordAdministrator;
import com.talrero.sc.security.passman.impl.PassManFactory;
import com.wm.app.b2b.server.resources.EmailMessageBundle;
import com.wm.app.b2b.server.util.security.OPMConfig;
import com.wm.app.passman.PassMan;
import com.wm.app.passman.PassManConfig;
import com.wm.app.passman.PasswordManagerFactory;
import com.wm.data.IData;
import com.wm.data.IDataFactory;
import com.wm.passman.PasswordManagerException;
import com.wm.util.JournalLogger;
import com.wm.util.Trace;
import com.wm.util.security.WmSecureString;

import java.io.File;
import java.io.IOException;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.Map;
import java.util.ResourceBundle;

/**
 * This class administers the Outbound Password Manager (OPM).
 * Outbound passwords are stored to guard against theft.
 * This class is used for administrative tasks such as setting
 * the master password or loading new data.  For retrieving passwords,
 * use the {@link OutboundPasswordManager OutboundPasswordManager} class.
 */
public class OutboundPasswordAdministrator {

  /** The handle prefix reserved for admin handles (i.e. handles not visible to the Administrator). */
  private static final String ADMIN_HANDLE_PREFIX = "wm.is.admin";

  /** The default date format used with some passman APIs. */
  public static final String EXPIRE_DATE_FORMAT = Trace.DEFAULT_DATE_FORMAT;

  /**
   * Major message code for messages used by this class (14 decimal)
   */
  private static final int MSG_MAJOR_CODE = 14;

  /** Outbound password manager expiration notification */
  private static final String EXPIRED_MSG_CODE = MSG_MAJOR_CODE + "." + 25;

  /** Outbound password manager expiration warning (expires soon) */
  private static final String EXPIRE_SOON_MSG_CODE = MSG_MAJOR_CODE + "." + 26;
    
  /** Outbound password manager invalid master password */
  private static final String MPW_STATE_INVALID_CODE = MSG_MAJOR_CODE + "." + 40;

  /** Outbound password manager expired master password */
  private static final String MPW_STATE_EXPIRED_CODE = MSG_MAJOR_CODE + "." + 41;

  /** Outbound password manager expiring master password */
  private static final String MPW_STATE_EXPIRING_SOON_CODE = MSG_MAJOR_CODE + "." + 42;

  /** Outbound password manager active (not expired) master password */
  private static final String MPW_STATE_ACTIVE_CODE = MSG_MAJOR_CODE + "." + 43;

  /** The bundle name of the Email message bundle. */
  private static final String EMAIL_BUNDLE_NAME =
    "com.wm.app.b2b.server.resources.EmailMessageBundle";

  /** The Email message bundle. */
  private static final ResourceBundle EMAIL_BUNDLE =
    ResourceBundle.getBundle(EMAIL_BUNDLE_NAME);
  
  /** The bundle name of the server message bundle. */
  private static final String SVR_BUNDLE_NAME =
      "com.wm.resources.B2BServMsgBundle";

  /** The server message bundle. */
  private static final ResourceBundle SVR_BUNDLE =
      ResourceBundle.getBundle(SVR_BUNDLE_NAME);

  /** The password manager singleton for this JVM. */
  static PassMan gPassman = null;

 
  // ---------------------------------------------------------------------
  // ----- This section initializes the password manager

  /**
   * The function init() instantiates and initializes
   * the Outbound Password Manager (a singleton). 
   */
  public static void init() throws PasswordManagerException {
    // Uses the server's configuration directory.
    init(Server.getConfDir());
  } // init

  /**
   * The function init() instantiates and initializes
   * the Outbound Password Manager (a singleton). 
   */
  public static void init(File inConfigDir) throws PasswordManagerException {
    // The manager is created, then sanity-checked, and only then handed to
    // OutboundPasswordManager, so a failed create leaves OutboundPasswordManager untouched.
    PassManConfig configData = getConfigData(inConfigDir);
    try {
      gPassman = PasswordManagerFactory.create(configData, JournalLog.getManager(), JournalLog.getHandler());
    } catch (PasswordManagerException pme) {
      logExceptionError("PasswordManagerFactory.create()", pme);
      throw pme;
    } // catch

    // Check that the MPW is present and at least semi-functional...
    conductSanityCheck();

    OutboundPasswordManager.init(gPassman);

  } // init

  /**
   * The function init() instantiates and initializes
   * the Outbound Password Manager (a singleton). 
   * The config directory must point to a fully-qualified path; specifically,
   * any path references within the passman config files that begin with
   * "config" will instead, begin with the full path to the webMethods server.
   */
  public static void initWithAbsolutePathnames(File inConfigDir) throws PasswordManagerException {
    // Relative "config..." store and master password paths are rewritten against the server
    // directory before the manager is created.
    PassManConfig configData = getConfigData(inConfigDir);

    // Now check the filenames within configData for relative paths and
    // update as necessary.  We are only worried about the datastore file
    // and the master password file.
    Map datastoreMap = configData.getDataStoreParams();
    String datastoreClass = configData.getDataStoreClass();
    // Assumes both parameter maps contain a "fileName" entry; a missing one would cause a
    // NullPointerException in getAbsoluteFilename.
    String opwStore = (String) datastoreMap.get("fileName");
    datastoreMap.put("fileName", getAbsoluteFilename(inConfigDir, opwStore));
    configData.setDataStore(datastoreClass, datastoreMap);

    Map mpwMap = configData.getMasterPasswordParams();
    String mpwClass = configData.getMasterPasswordClass();
    String mpwFile = (String) mpwMap.get("fileName");
    mpwMap.put("fileName", getAbsoluteFilename(inConfigDir, mpwFile));
    configData.setMasterPassword(mpwClass, mpwMap);

    // Now we can go ahead and initialize:
    try {
      gPassman = PasswordManagerFactory.create(configData, JournalLog.getManager(), JournalLog.getHandler());
    } catch (PasswordManagerException pme) {
      logExceptionError("PasswordManagerFactory.create()", pme);
      throw pme;
    } // catch

    // Check that the MPW is present and at least semi-functional...
    conductSanityCheck(true);

    OutboundPasswordManager.init(gPassman);

  } // initWithAbsolutePathnames

  /**
   * The purpose of this method is to process the incoming filename and
   * prepend the server directory.  This is because the server dir
   * will have to be provided for non-relative path references.  Since
   * this file is always in the config dir, we can use it to deduce
   * the location of the server dir (end of dir list).
   */
  private static String getAbsoluteFilename(File configDir, String fName) {
    // The server directory is the parent of the config directory.
    String serverDir = new File(configDir.getParent()).getAbsolutePath();
    // If relative path, prepend server directory:
    if (fName.startsWith("config")) {
      StringBuffer newName = new StringBuffer(serverDir);
      newName.append(File.separatorChar);
      newName.append(fName);
      return newName.toString();
    } // if
    // ELSE absolute path, so keep filename as-is:
    return fName;
  } // getAbsoluteFilename


  // ---------------------------------------------------------------------
  // ----- This section controls the notification of master password expiration

  /**
   * This method generates a passman exception notification message 
   * for a master password that needs to be replaced.   The notification
   * message indicates how many days the master password has been expired.
   * It is suitable for logging to the server journal log or sending
   * in an email.
   */
  public static String getMasterExpiredMessage() throws PasswordManagerException {
    Date expDate = getMasterLastChangedDate();
    int expireInterval = getMasterExpirationInterval();
    // Parameters: {0} is the last change date and {1} is the interval in days as text.
    Object params [] = new Object [] { expDate, String.valueOf(expireInterval) };
    String msgForm = SVR_BUNDLE.getString(EXPIRED_MSG_CODE);
    String msg = MessageFormat.format(msgForm, params);
    return msg;
  } // getMasterExpiredMessage

  /**
   * This method generates a passman exception notification message for
   * a master password that is expiring soon.  The notification
   * message indicates how many days the master password has until it expires.
   * It is suitable for logging to the server journal log or sending
   * in an email.
   */
  public static String getMasterExpiringSoonMessage() throws PasswordManagerException {
    int daysToExpire = getDaysUntilMasterExpires();
    Object params [] = new Object [] { String.valueOf(daysToExpire) };
    String msgForm = SVR_BUNDLE.getString(EXPIRE_SOON_MSG_CODE);
    String msg = MessageFormat.format(msgForm, params);
    return msg;
  } // getMasterExpiringSoonMessage


  // ---------------------------------------------------------------------
  // ----- This section provides wrapper methods for PassMan functions.


  /**
   * Return a array of handle names.  Handle names not
   * reserved for administrative purposes will be included.
   */
  public static String [] listHandles() throws PasswordManagerException {
    return listHandles(null);
  } // listHandles


  /**
   * Return a array of administrative handle names.  Administrative
   * handles are used for system administration, and are usually
   * not seen by End-Users.
   */
  public static String [] listAdminHandles() throws PasswordManagerException {
    return listHandles(ADMIN_HANDLE_PREFIX);
  } // listAdminHandles


  /**
   * Return a array of handle names matching the keyPrefix.
   * If the keyPrefix is null, then handle names not
   * reserved for administrative purposes will be included.
   */
  public static String [] listHandles(String inPrefix)
                         throws PasswordManagerException {
    if (gPassman == null) { // if not yet initialized, run initialization
      init();
    } // if

    String [] tempArray = new String[0];
    try {
      tempArray = gPassman.listHandles(inPrefix);
    } catch (PasswordManagerException pme) {
      logExceptionError("listHandles(" + inPrefix + ")", pme);
      throw pme;
    } // catch

    // Slice the array ...
    String [] returnArray = tempArray;
    // Filtering applies unless the caller asked for admin handles, so a null prefix lists only
    // non-admin handles.
    if ((inPrefix == null) || !inPrefix.startsWith(ADMIN_HANDLE_PREFIX)) {
      ArrayList newList = new ArrayList();
      for (int ndx=0; ndx<tempArray.length; ndx++) {
        // Filter out the admin handles ...
        if (!tempArray[ndx].startsWith(ADMIN_HANDLE_PREFIX)) {
          newList.add(tempArray[ndx]);
        } // if
      } // for
      returnArray = (String []) newList.toArray(new String[0]);
    } // if
    return returnArray;
  } // listHandles


  /**
   * Return an array of handle names containing the internal passwords.
   */
  public static String [] listInternalHandles() throws PasswordManagerException {
    if (gPassman == null) { // if not yet initialized, run initialization
      init();
    } // if

    String [] returnArray = new String[0];
    try {
      returnArray = gPassman.listInternalHandles();
    } catch (PasswordManagerException pme) {
      logExceptionError("listHandles()", pme);
      throw pme;
    } // catch
    return returnArray;
  } // listInternalHandles


  /**
   * Return a array of encryptor names.  These should be
   * prefixes for handle names, for use in listHandle() calls.
   */
  public static String [] listEncryptors() throws PasswordManagerException {
    if (gPassman == null) { // if not yet initialized, run initialization
      init();
    } // if
    return gPassman.listEncryptors();
  } // listEncryptors


  /**
   * Delete all the handles stored in the password manager.
   * This effectively clears the password manager's secure store without
   * changing the master password.
   * 
   * @return count The number of handles deleted.
   */
  public static int resetAllPasswords() throws PasswordManagerException {
    if (gPassman == null) { // if not yet initialized, run initialization
      init();
    } // if

    int returnCount = 0;
    try {
      returnCount = gPassman.resetAllPasswords();
    } catch (PasswordManagerException pme) {
      logExceptionError("resetAllPasswords()", pme);
      throw pme;
    } // catch
    return returnCount;
  } // resetAllPasswords


  /**
   * Verify that inPw is the same as the master password.
   *
   * @param inPw  The password to verify
   * @exception PasswordManagerException - passman error
   */
  public static boolean verifyMasterPassword(WmSecureString inPw)
                        throws PasswordManagerException {
    if (gPassman == null) { // if not yet initialized, run initialization
      init();
    } // if
    return gPassman.verifyMasterPassword(inPw);
  } // verifyMasterPassword


  /**
   * Sets the master password to be that specified by the user. A check is made to see
   * that inOldPw is the same as the existing master password.
   *
   * @param inOldPw - old master password
   * @param inNewPw - the replacement master password
   * @return count The number of handles updated by the master password change.
   * @exception PasswordManagerException - passman error
   */
  public static int updateMasterPassword(WmSecureString inOldPw, WmSecureString inNewPw)
                    throws PasswordManagerException {
    if (gPassman == null) { // if not yet initialized, run initialization
      init();
    } // if
    // The shared component administrator is obtained before the local manager is updated; if
    // the shared component update then fails, the local change is reverted.
    PasswordAdministrator scPwAdmin;
    try {
      scPwAdmin = getSharedComponentPasswordAdministrator();
    } catch (Exception e) {
      throw new PasswordManagerException(e);
    }
    int rc = gPassman.updateMasterPassword(inOldPw, inNewPw);
    
    // The secure strings are converted to plain String values to build the shared component's
    // type.
    com.talrero.sc.WmSecureString scOldPw = new com.talrero.sc.WmSecureString(inOldPw.toString());
    com.talrero.sc.WmSecureString scNewPw = new com.talrero.sc.WmSecureString(inNewPw.toString());
    try {
		scPwAdmin.updateMasterPassword(scOldPw, scNewPw);
	} catch (Exception e) {
		try {
			gPassman.updateMasterPassword(inNewPw, inOldPw);
		} catch (PasswordManagerException rb) {
			logExceptionError("updateMasterPassword() revert", rb);
		}
		throw new PasswordManagerException(e);
	}
    
    
    // Log a critical journal message about this change: 
    Object params [] = new Object [0];
    JournalLogger.logCritical(30, MSG_MAJOR_CODE, params);
    return rc;
  } // updateMasterPassword

  /**
   * This method returns the current number of days that the master password
   * of the webMethods Outbound Password Manager will remain valid.
   * After this date, the master password will have to be set.
   * 
   * @return The current expiration interval, in days.
   */
  public static int getMasterExpirationInterval() throws PasswordManagerException {
    if (gPassman == null) { // if not yet initialized, run initialization
      init();
    } // if
    return gPassman.getMasterExpirationInterval();
  } // getMasterExpirationInterval

  /**
   * This method sets the number of days that the master password
   * of the webMethods Outbound Password Manager will remain valid.
   * After this date, the master password will have to be set.
   * <p>
   * If the Expiration date is set to -1, then the master password
   * will never expire.
   * 
   * @param inInterval the expiration interval, in days, for the master password.   
   */
  public static void setMasterExpirationInterval(int inInterval)
                     throws PasswordManagerException {
    if (gPassman == null) { // if not yet initialized, run initialization
      init();
    } // if
    gPassman.setMasterExpirationInterval(inInterval);
  } // setMasterExpirationInterval

  /**
   * This method sets the number of days that the master password
   * of the webMethods Outbound Password Manager will remain valid.
   * After this date, the master password will have to be set.
   * <p>
   * If the Expiration date is set to -1, then the master password
   * will never expire.
   * 
   * @param inIntStr The expiration interval, in days, for the master password.
   */
  public static void setMasterExpirationInterval(String inIntStr)
                     throws PasswordManagerException {
    // Rejects text that is not a number with a passman exception carrying the input; the local
    // manager is set before the shared component.
    int interval = -1;
    try {
      interval = Integer.parseInt(inIntStr);
    } catch (NumberFormatException nfe) {
      String bundle = "com.wm.app.passman.resources.PassManExceptionBundle";
      throw new PasswordManagerException("BAP.0100.00005", bundle,
                                         new String [] { inIntStr },
                                         "invalid expire days: " + inIntStr);
    }
    // Second, call the integer-based method:
    setMasterExpirationInterval(interval);
    // Third, call shared component.
	try {
		PasswordAdministrator scPwAdmin = getSharedComponentPasswordAdministrator();
		scPwAdmin.setMasterExpirationInterval(interval);
	} catch (Exception e) {
		throw new PasswordManagerException(e);
	}
    
  } // setMasterExpirationInterval

  /**
   * This method returns the date that the master password
   * for the webMethods Outbound Password Manager was last changed.
   * <p>
   * @return The last modification date of the master password.
   */
  public static Date getMasterLastChangedDate() throws PasswordManagerException {
    if (gPassman == null) { // if not yet initialized, run initialization
      init();
    } // if
    return gPassman.getMasterLastChangedDate();
  } // getMasterLastChangedDate

  /**
   * This method returns the date when the master password
   * for the webMethods Outbound Password Manager will expire.  Upon expiration, the
   * master password must be reset.
   * <P>
   * If the master expiration date is set to -1 days, then this
   * method will return null, indicating that the master password
   * will never expire.
   * <p>
   * @return The expiration date of the master password, null if never expires.
   */
  public static Date getMasterExpirationDate() throws PasswordManagerException {
    if (gPassman == null) { // if not yet initialized, run initialization
      init();
    } // if
    return gPassman.getMasterExpirationDate();
  } // getMasterExpirationDate

  /**
   * This method returns the number of days until the
   * master password for the webMethods Outbound Password
   * Manager expires.  Upon expiration, the
   * master password must be reset.
   * <P>
   * If the master expiration date of the master password is
   * set to -1 days, then this method will return -1, indicating
   * that the master password will never expire.
   * <p>
   * @return int  The number of days until the master password will expire
   */
  public static int getDaysUntilMasterExpires() throws PasswordManagerException {
    if (gPassman == null) { // if not yet initialized, run initialization
      init();
    } // if
    return gPassman.daysToMasterExpiration();
  } // getDaysUntilMasterExpires


  /**
   * This method returns true if the master password is expired.
   * <p>
   * @return boolean true if the password is expired, false if not
   */
  public static boolean isMasterExpired() throws PasswordManagerException {
    if (gPassman == null) { // if not yet initialized, run initialization
      init();
    } // if
    int mpwState = gPassman.getMasterPasswordState();
    // state 1: expired
    return (mpwState == 1);
  } // isMasterExpired


  /**
   * This method returns true if the master password is expiring soon.
   * <p>
   * @return boolean true if the password is expiring soon, false if not.
   */
  public static boolean doesMasterExpireSoon() throws PasswordManagerException {
    if (gPassman == null) { // if not yet initialized, run initialization
      init();
    } // if
    int mpwState = gPassman.getMasterPasswordState();
    // state 2: expiring soon
    return (mpwState == 2);
  } // doesMasterExpireSoon

  /**
   * This method returns a status message if the
   * master password is in an expired state, or which will
   * expire soon.  If the password is invalid or active, then
   * a brief status message is returned.
   * <p>
   * @return String an informative message describing the master password state.
   */
  public static String getMasterStatusMessage() throws PasswordManagerException {
    if (gPassman == null) { // if not yet initialized, run initialization
      init();
    } // if
    int mpwState = gPassman.getMasterPasswordState();
    String returnMsgId = MPW_STATE_ACTIVE_CODE;
    switch (mpwState) {
      case 3: // invalid
        returnMsgId = MPW_STATE_INVALID_CODE;
        break;
      case 1: // expired
        returnMsgId = MPW_STATE_EXPIRED_CODE;
        break;
      case 2: // expiring soon
        returnMsgId = MPW_STATE_EXPIRING_SOON_CODE;
        break;
      default:
        returnMsgId = MPW_STATE_ACTIVE_CODE;
        break;
    } // switch
    return SVR_BUNDLE.getString(returnMsgId);
  } // getMasterStatusMessage

  /**
   * getSanityFlag() is intended to indicate whether the Password Manager
   * is functioning properly or not: the return value will typically
   * be 'false' when the master password is incorrect, or the OPS datastore
   * is missing or corrupt.
   */
  public static boolean getSanityFlag() {
    // Unlike the other wrappers this does not initialize first, so it throws a
    // NullPointerException if called before init.
    return gPassman.sanityCheck();
  } // getSanityFlag


  // ---------------------------------------------------------------------
  // ----- This section of code exposes package-wide methods and classes for
  // ----- the class.  This maintains a tighter boundary with the Passman classes.

  /**
   * Return a IData instance that contains key/value pairs
   * from our Password Manager configuration file.
   */
  public static IData dumpConfigData() throws PasswordManagerException {
    // Always reads the server configuration directory.
    PassManConfig configData = getConfigData(null);
    IData returnData = IDataFactory.create();
    configData.dump(returnData);
    return returnData;
  } // dumpConfigData


  // ---------------------------------------------------------------------
  // ----- (non-public utilities from here on out....)

  /**
   * Creates the shared component password administrator from
   * scPassMan.config.xml in the security/passman config directory.
   */
  private static PasswordAdministrator getSharedComponentPasswordAdministrator() throws IOException {
	  // Reads scPassMan.config.xml from conf/security/passman on every call.
	  String cfgFile =  Server.getConfDir().getAbsolutePath() 
			+ File.separatorChar + "security/passman" + File.separatorChar + "scPassMan.config.xml";
	  com.talrero.sc.security.passman.impl.PassManConfig cfg = ConfigXML.configFromXMLFile(cfgFile);
	  
	return PassManFactory.create((String)null, cfg);
}

/**
   * Sanity-check the master password and stored passwords.
   * Sends mail and logs a journal message if that fails.
   */
  private static final void conductSanityCheck() throws PasswordManagerException {
    conductSanityCheck(false);
  } // conductSanityCheck

  /**
   * Sanity-check the master password and stored passwords.
   * Sends mail and logs a journal message if that fails.
   *
   * @param inOffLine Boolean indicating whether normal operations can occur
   *  or not.  If not, then a simple exception is thrown, rather than
   *  logging a journal message and sending mail.
   */
  private static final void conductSanityCheck(boolean inOffLine) throws PasswordManagerException {
    // init() calls this only after gPassman is assigned, so this branch is not reached from init.
    if (gPassman == null) { // if not yet initialized, run initialization
      init();
    } // if

    // Sanity-check the master password itself:
    boolean sanity = gPassman.sanityCheck();
    if (!sanity) { // BAD MPW!

      if (inOffLine) {
        // Just toss an exception and return; no logging or email in offline mode.
        PasswordManagerException pme =
          new PasswordManagerException(new Exception("Password Manager sanity check failed.  No outbound passwords can be decrypted."));
        throw pme;
      }
      
      // Prepare an email message about this problem:
      Object params [] = new Object [0];
      String msgId =
        EmailMessageBundle.OPE_MASTER_FAILS_SANITY_SUBJECT;
      String subjectForm = EMAIL_BUNDLE.getString(msgId);
      String subject = MessageFormat.format(subjectForm, params);
      msgId =
        EmailMessageBundle.OPE_MASTER_FAILS_SANITY_BODY;
      String bodyForm = EMAIL_BUNDLE.getString(msgId);
      String body = MessageFormat.format(bodyForm, params);
    
      // Send the email:
      Server.sendMail(subject, body);
      // Log a journal message:
      JournalLogger.logCritical(29, MSG_MAJOR_CODE);
    } // if
  } // conductSanityCheck


  /**
   * Encapsulates the logic of retrieving a passman configuration from
   * an existing config file.
   *
   * @param inConfigDir The config directory.
   */
  private static final PassManConfig getConfigData(File inConfigDir)
                                    throws PasswordManagerException {
    // A null directory means the server configuration directory.
    File dir = (inConfigDir == null) ? Server.getConfDir() : inConfigDir;
    return (new OPMConfig(dir)).asPassManConfig();
  } // getConfigData


  /**
   * Saves the incoming config data, encapsulating the logic
   * of properly saving the passman configuration file.
   *
   * @param inConfigDir The original config directory
   * @param inConfig The config being saved
   */
  private static final void saveConfigData(File inConfigDir, PassManConfig inConfig)
                                            throws PasswordManagerException {
    File dir = (inConfigDir == null) ? Server.getConfDir() : inConfigDir;
    (new OPMConfig(dir)).savePassManConfig(inConfig);
  } // saveConfigData

  /**
   * Log a journal message when a caught exception is generated while
   * running a PasswordManager command.
   */
  private static final void logExceptionError(String inSource, Exception inCause) {
    String [] msgParams = { inSource, inCause.getClass().getName(), inCause.getMessage()};
    JournalLogger.logCritical(39, MSG_MAJOR_CODE, msgParams);
  } // logExceptionError

} // OutboundPasswordAdministrator
