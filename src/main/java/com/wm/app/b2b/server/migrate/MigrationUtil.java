package com.wm.app.b2b.server.migrate;

import com.wm.app.b2b.server.migrate.util.DirectoryProvider;
import com.wm.util.FileUtil;
import com.wm.util.Files;
import com.wm.util.SortedPropertiesWriter;

import java.io.BufferedReader;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FilenameFilter;
import java.io.IOException;
import java.io.InputStreamReader;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.MissingResourceException;
import java.util.Properties;
import java.util.ResourceBundle;
import java.util.jar.Attributes;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import org.apache.log4j.Logger;

/**
 * Utility class to provide migrators a standard way to interact with the user.
 *
 */
public class  MigrationUtil
{

  // Console input used by the prompt methods.
  private static BufferedReader input =
    new BufferedReader(new InputStreamReader(System.in));
  private static final String BUNDLE_NAME = "com.wm.app.b2b.server.resources.MigrationMessageBundle";//$NON-NLS-1$

  private static ResourceBundle _bundle = ResourceBundle.getBundle(BUNDLE_NAME, Locale.getDefault());

  
  private static Logger logger = null;

  

  static {
    // Additivity is off so migration output goes only to appenders attached to this logger and is
    // not repeated by parent loggers.
    logger = Logger.getLogger("Migration"); //$NON-NLS-1$
    logger.setAdditivity(false);
  }

  /**
   * Routes text to the feedback provider when one is set; with none set, nothing is shown and only
   * the logger call in the caller records the message.
   */
  private static void spitMessage(String message) {
    if (MigrationApp.getUserFeedbackProvider() != null) {
      MigrationApp.getUserFeedbackProvider().displayMessage(message);
    }
  }

  private static void spitMessage(String message, Throwable t) {
    if (MigrationApp.getUserFeedbackProvider() != null) {
      MigrationApp.getUserFeedbackProvider().displayMessage(message, t);
    }
  }

  private static void spitWarningMessage(String message) {
    if (MigrationApp.getUserFeedbackProvider() != null) {
      MigrationApp.getUserFeedbackProvider().displayWarningMessage(message);
    }
  }

  private static void spitWarningMessage(String message, Throwable t) {
    if (MigrationApp.getUserFeedbackProvider() != null) {
      MigrationApp.getUserFeedbackProvider().displayWarningMessage(message, t);
    }
  }

  private static void spitErrorMessage(String message) {
    if (MigrationApp.getUserFeedbackProvider() != null) {
      MigrationApp.getUserFeedbackProvider().displayErrorMessage(message);
    }
  }

  private static void spitErrorMessage(String message, Throwable t) {
    if (MigrationApp.getUserFeedbackProvider() != null) {
      MigrationApp.getUserFeedbackProvider().displayErrorMessage(message, t);
    }
  }

  /**
   * Error entry points all end in formatMessage, then go to both the feedback provider and the
   * "Migration" logger, so a message missing from the bundle still reaches the user as its raw
   * key.
   */
  public static void recordError(String key, Object[] args, Throwable t) {
    recordError(_bundle, key, args, t);
  }

  public static void recordError(ResourceBundle bundle, String key,
      Object[] args, Throwable t) {
    String msg = formatMessage(bundle, key, args);
    spitErrorMessage(msg, t);
    logger.error(msg, t); // also output error message to external logging system
  }

  public static void recordError(String key, Object arg, Throwable t) {
    recordError(_bundle, key, new Object[] { arg }, t);
  }
  
  public static void recordError(ResourceBundle bundle, String key, Object arg,
      Throwable t) {
    recordError(bundle, key, new Object[] { arg }, t);
  }

  public static void recordError(String key, Object arg) {
    recordError(key, new Object[] { arg });
  }
  
  public static void recordError(ResourceBundle bundle, String key, Object arg) {
    recordError(bundle, key, new Object[] { arg });
  }

  public static void recordError(String key, Object[] args) {
    recordError(_bundle, key, args);
  }
  
  public static void recordError(ResourceBundle bundle, String key,
      Object[] args) {
    // A null key is silently ignored, so callers may pass a possibly absent key without checking
    // it first.
    if (key == null)
      return;

    String msg = formatMessage(bundle, key, args);
    spitErrorMessage(msg);
    logger.error(msg); // also output error message to external logging system
  }

  public static void recordWarning(String key, Object arg) {
    recordWarning(_bundle, key, new Object[] { arg });
  }

  public static void recordWarning(ResourceBundle bundle, String key, Object arg) {
    recordWarning(bundle, key, new Object[] { arg });
  }

  public static void recordWarning(String key, Object[] args) {
    recordWarning(_bundle, key, args);
  }
  
  public static void recordWarning(ResourceBundle bundle, String key, Object[] args) {
    if (key == null)
      return;

    String msg = formatMessage(bundle, key, args);
    spitWarningMessage(msg);
    logger.warn(msg); // also output warning message to external logging system
  }

  public static void recordMessage(String key) {
    recordMessage(_bundle, key, null);
  }
  
  public static void recordMessage(ResourceBundle bundle, String key) {
    recordMessage(bundle, key, null);
  }

  public static void recordMessage(String key, Object arg) {
    recordMessage(_bundle, key, new Object[] { arg });
  }

  public static void recordMessage(ResourceBundle bundle, String key, Object arg) {
    recordMessage(bundle, key, new Object[] { arg });
  }

  public static void recordMessage(String key, Object[] args) {
    recordMessage(_bundle, key, args);
  }
  
  public static void recordMessage(ResourceBundle bundle, String key, Object[] args) {
    if (key == null)
      return;

    String msg = formatMessage(bundle, key, args);
    spitMessage(msg);
    logger.info(msg); // also output info message to external logging system
  }

  public static void recordDebugMessage(String key) {
    recordDebugMessage(_bundle, key, null);
  }
  
  public static void recordDebugMessage(ResourceBundle bundle, String key) {
    recordDebugMessage(bundle, key, null);
  }

  public static void recordDebugMessage(String key, Object arg) {
    recordDebugMessage(_bundle, key, new Object[] { arg });
  }
  
  public static void recordDebugMessage(ResourceBundle bundle, String key, Object arg) {
    recordDebugMessage(bundle, key, new Object[] { arg });
  }

  public static void recordDebugMessage(String key, Object[] args) {
    recordDebugMessage(_bundle, key, args);
  }
  
  /**
   * Debug text goes only to the logger, never to the feedback provider.
   */
  public static void recordDebugMessage(ResourceBundle bundle, String key, Object[] args) {
    if (key == null)
      return;

    String msg = formatMessage(bundle, key, args);
    logger.debug(msg);
  }

  public static String formatMessage(String key) {
    return formatMessage(_bundle, key, null);
  }
  
  public static String formatMessage(ResourceBundle bundle, String key) {
    return formatMessage(bundle, key, null);
  }
  
  public static String formatMessage(String key, Object arg) {
    return formatMessage(key, new Object[] { arg });
  }
 
  public static String formatMessage(ResourceBundle bundle, String key, Object arg) {
    return formatMessage(bundle, key, new Object[] { arg });
  }

  public static String formatMessage(String key, Object args[]) {
    return formatMessage(_bundle, key, args);
  }

  /**
   * Lookup failure falls back to the key itself, so a missing bundle entry yields the key text
   * rather than an exception.
   */
  public static String formatMessage(ResourceBundle bundle, String key, Object args[]) {
    String msg = null;
    try {
      msg = bundle.getString(key);
      if (msg == null)
        return key;
    } catch (MissingResourceException mre) {
      msg = key;
    }
    // Without args the bundle text is returned unformatted, so quotes and braces in it stay
    // literal; with args, MessageFormat rules apply and a single quote must be doubled to show.
    if (args == null)
      return msg;

    // Placeholders are numbered from zero, so for a pattern "copy {0} to {1}" with args {a, b} the
    // result is "copy a to b".
    MessageFormat mf = new MessageFormat(msg);

    StringBuffer sb = new StringBuffer();
    mf.format(args, sb, null);
    return sb.toString();
  }

  /**
   * Prompts the user for a yes or no input. The user will input either (Y)es or
   * (N)o.
   * 
   * @param message
   *          the message to clarify the prompted question
   * @return true if the answer was yes and false for no
   * @throws IOException
   *           if an input error occurs
   */
  public static boolean promptForYesOrNo(String message) throws IOException {
    boolean retVal = false;

    // Display the header.
    System.out.println("");
    System.out.print(message);
    System.out.print(formatMessage("cmdMigratorPromptYesNo"));//$NON-NLS-1$

    // Loop until we get either yes or no.
    String response = null;
    // Loops until one of the accepted letters is typed; the match ignores case but not surrounding
    // spaces, so " y" is rejected.
    while (response == null) {
      // Read the response line.
      response = readResponse();

      if ("Y".equalsIgnoreCase(response)) { //$NON-NLS-1$
        retVal = true;
      } else if ("N".equalsIgnoreCase(response)) { //$NON-NLS-1$
        retVal = false;
      } else {
        response = null;
        System.out.print(formatMessage("cmdMigratorInvalidInput"));//$NON-NLS-1$
      }
    }

    return retVal;
  }

  /**
   * Prompts the user to choose either (A)ll or (N)one.
   * 
   * @param message
   *          the message to clarify the prompted question
   * 
   * @return ALL_STR or NONE_STR
   * 
   * @throws IOException
   *           if an input error occurs
   */
  public static String promptForAllOrNone(String message) throws IOException {
    String retVal = null;
    // Display the header.
    System.out.println("");
    System.out.print(message);
    System.out.print(formatMessage("cmdMigratorPromptAllNone"));//$NON-NLS-1$

    // Loop until we get a valid choice.
    String response = null;
    while (response == null) {
      // Read the response line.
      response = readResponse();

      if ("A".equalsIgnoreCase(response)) { //$NON-NLS-1$
        retVal = ALL_STR;
      } else if ("N".equalsIgnoreCase(response)) { //$NON-NLS-1$
        retVal = NONE_STR;
      } else {
        response = null;
        System.out.print(formatMessage("cmdMigratorInvalidInput"));//$NON-NLS-1$
      }
    }

    return retVal;
  }

  /**
   * Prompts the user to choose (A)ll, (N)one or (S)elected.
   * 
   * @param message
   *          the message to clarify the prompted question
   * 
   * @return ALL_STR, NONE_STR or INDIVIDUAL_STR
   * 
   * @throws IOException
   *           if an input error occurs
   */
  public static String promptForAllOrNoneOrIndividual(String message)
      throws IOException {
    String retVal = null;

    // Display the header.
    System.out.println("");
    System.out.print(message);
    System.out.print(formatMessage("cmdMigratorPromptAllNoneIndividual"));//$NON-NLS-1$

    // Loop until we get a valid choice.
    String response = null;
    while (response == null) {
      // Read the response line.
      response = readResponse();

      if ("A".equalsIgnoreCase(response)) { //$NON-NLS-1$
        retVal = ALL_STR;
      } else if ("N".equalsIgnoreCase(response)) { //$NON-NLS-1$
        retVal = NONE_STR;
      } else if ("S".equalsIgnoreCase(response)) { //$NON-NLS-1$
        retVal = INDIVIDUAL_STR;
      } else {
        response = null;
        System.out.print(formatMessage("cmdMigratorInvalidInput"));//$NON-NLS-1$
      }
    }

    return retVal;
  }

  /**
   * Prompts the user to choose (N)ew, (E)xisting or (C)hoose.
   * 
   * @param message
   *          the message to clarify the prompted question
   * 
   * @return NEW_STR, EXISTING_STR or CHOOSE_STR
   * 
   * @throws IOException
   *           if an input error occurs
   */
  public static String promptForNewOrExistingOrChoose(String message)
      throws IOException {
    // Display the header.
    System.out.println();
    System.out.print(message);
    System.out.print(formatMessage("cmdMigratorPromptNewExistChoose"));//$NON-NLS-1$

    String retVal = null;

    // Loop until we get a valid choice.
    String response = null;
    while (response == null) {
      // Read the response line.
      response = readResponse();

      if ("N".equalsIgnoreCase(response)) { //$NON-NLS-1$
        retVal = NEW_STR;
      } else if ("E".equalsIgnoreCase(response)) { //$NON-NLS-1$
        retVal = EXISTING_STR;
      } else if ("C".equalsIgnoreCase(response)) { //$NON-NLS-1$
        retVal = CHOOSE_STR;
      } else {
        response = null;
        System.out.print(formatMessage("cmdMigratorInvalidInput"));//$NON-NLS-1$
      }
    }

    return retVal;
  }

  /**
   * Prompt the user for a property setting.
   * 
   * @param name
   *          the name of the property
   * @param newProp
   *          true if this is a new property; false if this is an existing
   *          property
   * @param values
   *          valid property values
   * @param oldDefault
   *          old default value for this property
   * @param newDefault
   *          new default value for this property
   * 
   * @return input from the user
   * @throws IOException
   */
  public static String promptForPropertySetting(String name, boolean newProp,
      String[] values, String oldDefault, String newDefault) throws IOException {
    // Display the header.
    System.out.println();
    // Same loop shape as the other prompts, but the answer is a 1-based index into values rather
    // than a letter.
    System.out.print(buildPropertyPrompt(name, newProp, values, oldDefault,
        newDefault));

    // Loop until we get a valid value.
    String retVal = null;
    String response = null;
    while (response == null) {
      // check for valid response
      boolean validResponse = true;

      // Read the input.
      response = readResponse();

      int iVal = 0;

      try {
        // readResponse reports end of input, so only typed text reaches parsing; bad text re-prompts.
        iVal = Integer.parseInt(response);
        // check if number is in range
        if (iVal < 1 || iVal > values.length) {
          validResponse = false;
        }
      } catch (NumberFormatException nfe) {
        // handle invalid characters
        validResponse = false;
      }

      if (validResponse) {
        retVal = values[iVal - 1];
      } else {
        response = null;
        System.out.print(formatMessage("cmdMigratorInvalidInput"));//$NON-NLS-1$
      }
    }

    return retVal;
  }

  /**
   * Builds the prompt string.
   * 
   * @param name
   *          property name
   * @param newProp
   *          true if this is a new property; false if this is an existing
   *          property
   * @param values
   *          valid property values
   * @param oldDefault
   *          old default value for this property
   * @param newDefault
   *          new default value for this property
   */
  private static String buildPropertyPrompt(String name, boolean newProp,
      String[] values, String oldDefault, String newDefault) {
    StringBuffer sb = new StringBuffer();

    sb.append(name).append(' ');

    // get variable name string
    if (newProp) {
      sb.append("(new property): ");//$NON-NLS-1$
    } else {
      sb.append("(existing property): ");//$NON-NLS-1$
    }

    // append values
    for (int i = 0; i < values.length; i++) {
      sb.append('[').append(i + 1).append(']').append(values[i]);
      if (newProp) {
        // newDefault must be non-null here, and oldDefault too for an existing property, or equals
        // throws.
        if (newDefault.equals(values[i])) {
          sb.append(" (default)");//$NON-NLS-1$
        }
      } else {
        if (newDefault.equals(values[i])) {
          sb.append(" (new default)");//$NON-NLS-1$
        } else if (oldDefault.equals(values[i])) {
          sb.append(" (old default)");//$NON-NLS-1$
        }
      }
      if (i < values.length - 1) {
        sb.append(" or ");//$NON-NLS-1$
      }
    }
    // append ':' and a space
    sb.append(": ");//$NON-NLS-1$

    return sb.toString();
  }

  /**
   * Determine whether user input is for installation of type All.
   * 
   * @param choice
   *          the user's All/None/Individual choice.
   * 
   * @return true if choice string indicates All; false otherwise.
   */
  public static boolean isAll(String choice) {
    return (ALL_STR.equalsIgnoreCase(choice));
  }

  /**
   * Determine whether user input is for installation of type None.
   * 
   * @param choice
   *          the user's All/None/Individual choice.
   * 
   * @return true if choice string indicates None; false otherwise.
   */
  public static boolean isNone(String choice) {
    return (NONE_STR.equalsIgnoreCase(choice));
  }

  /**
   * Determine whether user input is for installation of type Individual.
   * 
   * @param choice
   *          the user's All/None/Individual choice.
   * 
   * @return true if choice string indicates Individual; false otherwise.
   */
  public static boolean isIndividual(String choice) {
    return (INDIVIDUAL_STR.equalsIgnoreCase(choice));
  }

  /**
   * Reads one line of the user's input; end of input throws, as no answer can follow.
   */
  private static String readResponse() throws IOException {
    String response = input.readLine();
    if (response == null) {
      throw new EOFException();
    }
    return response;
  }

  /**
   * Prompts user for a message and reads the user's input.
   * 
   * @param message
   *          the message to prompt the user for input
   * @return the user's input
   * 
   * @throws IOException
   */
  public static String promptForMessage(String message) throws IOException {
    System.out.println("");
    System.out.print(message);
    System.out.flush();

    return input.readLine();
  }

  /**
   * write the message to console
   * 
   * @param message
   * @throws IOException
   */
  public static void promptMessage(String message) throws IOException {
    System.out.println("");
    System.out.print(message);
    System.out.flush();
  }

  /**
   * Prompts user for a message and reads the user's input.
   * 
   * @param message
   *          the message to prompt the user for input
   * @param defaultValue
   *          the default value to use if no value is entered
   * 
   * @return the user's input or the default value if no value is entered
   * 
   * @throws IOException
   */
  public static String promptForDefaultMessage(String message,
      String defaultValue) throws IOException {
    System.out.println("");
    System.out.print(message);
    System.out.flush();

    String retVal = null;

    String response = input.readLine();
    // Blank or whitespace-only input selects the default; end of input returns null, not the
    // default.
    if (response != null && response.trim().length() == 0) {
      retVal = defaultValue;
    } else {
      retVal = response;
    }

    return retVal;
  }

  /**
   * Returns a new, sorted, modifiable list; a missing directory or an I/O failure in listFiles
   * gives an empty list rather than null.
   */
  public static List<File> getFiles(File dir, FilenameFilter filter) {
    File[] arrayOfFiles = dir.listFiles(filter);
    if (arrayOfFiles == null)
      return new ArrayList<File>();

    List<File> files = new ArrayList<File>(Arrays.asList(arrayOfFiles));
    Collections.sort(files);
    return files;
  }

  public static List<File> getFiles(File dir) {
    File[] arrayOfFiles = dir.listFiles();

    if (arrayOfFiles == null)
      return new ArrayList<File>();

    List<File> files = new ArrayList<File>(Arrays.asList(arrayOfFiles));
    Collections.sort(files);
    return files;
  }

  public static String getRelativeFileName(File parentDir, File childFile) {
    String parentName = parentDir.getAbsolutePath();
    String childName = childFile.getAbsolutePath();
    // Assumes the parent path does not end in a separator, since one extra character is skipped; a
    // child whose path merely starts with the same text as the parent, or equals it, is cut
    // wrongly or throws.
    if (childName.startsWith(parentName))
      return childName.substring(parentName.length() + 1); // Skip the separator

    return childName;
  }
  
  public static boolean continueOnError(String message){
	  // Unlike the message methods, this needs a feedback provider to be set.
	  boolean continueOnError = MigrationApp.getUserFeedbackProvider().continueOnError(message);
	  if (!continueOnError) {
	      // Declining to continue only raises the exit flag; the caller still receives false and
	      // must stop its own work.
	      MigrationApp.setShouldExit(true);
	  }
	  return continueOnError;
  }

  public static File backup(File srcFile, File destFile) throws IOException {
    // The existing destination is backed up before it is overwritten, so the order of these two
    // steps must not be swapped.
    File backupFile = backup(destFile);

    destFile.getParentFile().mkdirs(); // make sure the destination folder exists
    FileUtil.copyTo(srcFile, destFile);

    return backupFile;
  }

  public static File backup(File destFile) throws IOException {
    File backupFile = null;
    UserFeedbackProvider feedbackProvider = MigrationApp.getUserFeedbackProvider();
    if (feedbackProvider != null) {
      // With a provider, backups mirror the file's path under migrationbackup in the destination
      // root, e.g. root/config/a.cnf goes to root/migrationbackup/config/a.cnf.
      File rootDir = new File(feedbackProvider.getInstallationData().getDestDir());
      File backupDir = new File(rootDir, "migrationbackup"); //$NON-NLS-1$
      if (destFile.exists()) {
        backupFile = new File(backupDir, getRelativeFileName(rootDir, destFile));
        backupFile.getParentFile().mkdirs();  // make sure they backup directories exist
        // The name returned by Files.backup is the one copied to and reported, so the mirrored
        // path may differ from the final backup name.
        backupFile = Files.backup(backupFile);
        MigrationUtil.recordMessage("createBackupMsg", new Object[] { destFile, backupFile });//$NON-NLS-1$
        FileUtil.copyTo(destFile, backupFile);
      }
    } else {
      // Without a provider the backup is left to Files.backup alone, with no copy made here.
      if (destFile.exists()){
        backupFile = Files.backup(destFile);
        MigrationUtil.recordMessage("createBackupMsg", new Object[] { destFile, backupFile });//$NON-NLS-1$
      }
    }
    
    // Null when the destination did not exist and nothing was backed up.
    return backupFile;
  }

  /**
   * This method gives the option to get the version from a jar file.
   * @param f the jar file to read
   * @return the version of the server in the jar file or null if it is not found.
   * @throws IOException
   */
  public static String getVersionFromFile(File f) throws IOException {
    String version = null;
    if (f.exists()) {
      JarFile jarFile = new JarFile(f);
      Manifest mf = jarFile.getManifest();
      if (mf != null) {
        // Only per-entry manifest sections are searched; the first one with Implementation-Version
        // wins.
        Map<String, Attributes> entries = mf.getEntries();
        Iterator<Attributes> iter = entries.values().iterator();
        while (iter.hasNext()) {
          Attributes attrs = iter.next();
          version = attrs.getValue("Implementation-Version");//$NON-NLS-1$
          if (version != null) {
            // strip off the last dot qualifier
            version = version.substring(0, version.lastIndexOf("."));//$NON-NLS-1$
            break;
          }
        }
      }
    }
    return version;
  }

  /**
   * Returns the product version installed in a particular directory.
   * 
   * @param isDir
   *          the installation directory
   * 
   * @return the version installed in the given directory
   * 
   * @throws IOException
   */
  public static String getVersion(String isDir) throws IOException {
    // Check for the product jar file in the lib directory.
    File isDirLibFile = DirectoryProvider.getLibDir(new File(isDir));
    File f = new File(isDirLibFile, "wm-isserver.jar");

    // Jar file does not exist, look for the older server.jar instead.
    if (!f.exists()) {
      f = new File(isDirLibFile, "server.jar");
      if (f.exists()) {
        // The older jar name alone decides the version; its manifest is not read.
        return "6.5"; // If the server.jar is found, assume it is a 6.5
        // installation.
      }
    }
    // When neither jar exists, getVersionFromFile returns null.
    return getVersionFromFile(f);
  }

  public static Properties loadWattProperties(File configFile) {
    Properties p = null;

    // Returns null when the file is missing or cannot be read, so callers must check for null; any
    // read error is discarded.
    try {
      if (configFile.exists()) {
        p = new Properties();
        FileInputStream fis = new FileInputStream(configFile);
        p.load(fis);
        fis.close();
      }
    } catch (Exception x) {
    }

    return p;
  }

  public static void saveWattProperties(File configFile,
      Properties wattProps)
      throws IOException {
    // Properties are written sorted by key with a fixed header comment, and the file is
    // overwritten.
    FileOutputStream svrcnfOs = new FileOutputStream(configFile);
    SortedPropertiesWriter spw = new SortedPropertiesWriter(wattProps);
    spw
        .store(svrcnfOs, "webMethods Integration Server Configuration");//$NON-NLS-1$
    svrcnfOs.close();
  }

  /**
   * Hands out the shared console reader so callers read the same buffered stream as the prompts
   * here.
   */
  public static BufferedReader getBufferedReader() {
    return input;
  }

  
  // tokens returned by the prompt methods
  public static final String ALL_STR                 = "All";
  public static final String NONE_STR                = "None";
  public static final String INDIVIDUAL_STR          = "Selected";
  public static final String NEW_STR                 = "New";
  public static final String EXISTING_STR            = "Existing";
  public static final String CHOOSE_STR              = "Choose";

}
