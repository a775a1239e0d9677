package com.zallador.is.metadata.util;

import com.zallador.is.util.IDataConfiguration;
import com.zallador.lang.StringExt;
import com.zallador.net.NetUtil;
import com.wm.app.b2b.server.Server;
import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.io.IOException;
import java.util.UUID;

public class APConfiguration extends IDataConfiguration
{
  // the fields in the config file and their names
  public static final String LIBRARY_USERNAME = "library_username";
  public static final String LIBRARY_PASSWORD = "library_password";
  public static final String LIBRARY_URL      = "library_url";
  public static final String IS_HOSTNAME      = "is_hostname";
  public static final String IS_HOST          = "is_host";
  public static final String IS_DIRECTORY     = "is_directory";
  public static final String IS_IDENTIFIER    = "is_identifier";

  private Boolean _csafEnabled;
  
  public static boolean isCSAFEnabled() {
      return getInstance().csafEnabled();
  }
  //
  // static stuff
  //
  private static APConfiguration _instance = null;

  // singleton model, get instance of this config file.
  public synchronized static APConfiguration getInstance() {
    // Creation is lazy and guarded by the synchronized method, so only one instance is ever built.
    if (_instance == null)
      _instance = new APConfiguration();

    return _instance;
  }

  /**
   * Constructs the configuration file object. Uses the default configuration
   * file name.
   */
  protected APConfiguration() {
    super("WmAssetPublisher", "assetpublisher.cnf");
    // The environment is read once, when the singleton is built; later changes are seen only
    // through setCSAFEnabled.
    String csafVar = System.getenv("IS_CSAF_ENABLED");
    // Any value other than exactly "false", including an unset variable, leaves CSAF enabled.
    _csafEnabled = !"false".equals(csafVar);
    // read() runs last, after the superclass knows the package and file name and the CSAF flag is
    // set.
    read();
  }

  public void setCSAFEnabled(boolean csafEnabled) {
      _csafEnabled = csafEnabled;
  }
  
  public boolean csafEnabled() {
      return _csafEnabled;
  }
  
  /**
   * Get the suffix to add to all password option map names
   */
  @Override
  public String getPasswordSuffix() {
    // Appended to password option map names so this package's passwords stay separate from those
    // of others.
    return ".ap";
  }

  // ---------- methods to manipulate various configuration settings

  /**
   * Set or delete a system property. If the value is non-null, set a system
   * property with name and value. If value is null, delete the property if it
   * is set.
   */
  protected void setSystemProperty(String name, String value) {
    // A null value removes the property instead of storing a null.
    if (value == null)
      System.clearProperty(name);
    else
      System.setProperty(name, value);
  }

  /**
   * Set the making resources available url
   * 
   * @param url
   *          the library url
   * @return true if the url is changed, false the the url is unchanged.
   */
  public boolean setLibraryURL(String url) {
    return setField(LIBRARY_URL, url);
  }

  /**
   * Get the making resources available url
   * 
   * @return the library url from the config file or null if not set
   */
  public String getLibraryURL() {
    return getStringField(LIBRARY_URL);
  }

  /**
   * Get the Making resources available password
   * 
   * @return the password from the config file as a string or null if not set
   */
  public String getLibraryPassword() {
    return getPasswordField(LIBRARY_PASSWORD);
  }

  /**
   * Set the Making resources available password.
   * 
   * @param password
   *          the new password
   * @return true if the password is changed, false the the password is
   *         unchanged.
   */
  public boolean setLibraryPassword(String password) {
    return setPasswordField(LIBRARY_PASSWORD, password);
  }

  /**
   * Get the Making resources available username
   * 
   * @return the username from the config file as a string or null if not set
   */
  public String getLibraryUsername() {
    return getStringField(LIBRARY_USERNAME);
  }

  /**
   * Set the Making resources available username.
   * 
   * @param username
   *          the new username
   * @return true if the username is changed, false the the username is
   *         unchanged.
   */
  public boolean setLibraryUsername(String username) {
    return setField(LIBRARY_USERNAME, username);
  }

  /**
   * Get the IS host name
   * 
   * @return the host name
   */
  public String getHostName() {
    return getStringField(IS_HOSTNAME);
  }

  /**
   * Set the IS host name
   * 
   * @param host
   * @return true if the host name is changed, false the the host name is
   *         unchanged.
   */
  public boolean setHostName(String host) {
    return setField(IS_HOSTNAME, host);
  }

  /**
   * Get the unique identifier for this IS
   * 
   * @return identifier
   */

  public String getIdentifier() {
    return getStringField(IS_IDENTIFIER);
  }

  /**
   * Read the fileName. Check for consistence of the Identifier information.
   */
  @Override
  public void readFile() {
    super.readFile();
    String hostName = getStringField(IS_HOSTNAME);
    // check if the dir, identifier and ipaddr are unchanged
    String uuid = getStringField(IS_IDENTIFIER);
    // The address is compared against the stored host value to detect that this configuration
    // moved to another machine.
    String ipAddr = NetUtil.getUniqueIPAddress().toString();
    String dirName = Server.getResources().getRootDir().getAbsolutePath();
    String cfgDir = getStringField(IS_DIRECTORY);
    String cfgIp = getStringField(IS_HOST);

    // if not then generate a new uuid and set the field.
    if (StringExt.isEmpty(uuid) || !dirName.equals(cfgDir)
        || !((hostName == null || hostName.length() == 0) || ipAddr.equals(cfgIp))) {
      uuid = UUID.randomUUID().toString();
      // The directory is saved with the new identifier so the next read sees them as consistent.
      setField(IS_IDENTIFIER, uuid);
      setField(IS_DIRECTORY, dirName);
    }

    // set the host address and save
    setField(IS_HOST, ipAddr);
    try {
      // Saving on every read keeps the file in step with the detected host; a failed save leaves
      // the values only in memory.
      write();
    }
    catch (IOException ioe) {
      // ignore any error saving the file
    }
  }

  @Override
  public void initData() {
    String dirName = Server.getResources().getRootDir().getAbsolutePath();
    String ipAddr = NetUtil.getUniqueIPAddress().getHostAddress();
    String hostName = NetUtil.getUniqueIPAddressName();
    String uuid = UUID.randomUUID().toString();
    // Defaults for a new file: a fresh identifier tied to the current directory and address, and
    // empty library settings.
    IData idata = IDataFactory.create(new Object[][] {
      {
        IS_HOST,
        ipAddr
      },
      {
        IS_HOSTNAME,
        hostName
      },
      {
        IS_DIRECTORY,
        dirName
      },
      {
        IS_IDENTIFIER,
        uuid
      },
      {
        LIBRARY_USERNAME,
        ""
      },
      {
        LIBRARY_URL,
        ""
      }
    });

    setIData(idata);
  }
}
