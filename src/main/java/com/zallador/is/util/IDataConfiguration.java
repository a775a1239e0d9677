package com.zallador.is.util;

import com.wm.app.b2b.server.OutboundPasswordManager;
import com.wm.app.b2b.server.ServerAPI;
import com.wm.data.IData;
import com.wm.data.IDataCursor;
import com.wm.data.IDataUtil;
import com.wm.passman.PasswordManagerException;
import com.wm.util.coder.IDataXMLCoder;
import com.wm.util.security.WmSecureString;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.Collection;
import java.util.Vector;

/**
 * Base for a package configuration held as one IData and persisted as XML; subclasses supply the
 * initial data and the password handle suffix.
 */
public abstract class IDataConfiguration {
  // prefix of the handles under which passwords are stored
  public static final String PASS_HANDLE_PREFIX = "wm.is.admin";

  // private data
  private File _file;
  private IData _idata;

  /**
   * Constructor using default filename "config.xml" within package's config
   * directory.
   */
  public IDataConfiguration(String pkgName) {
    this(pkgName, "config.xml");
  }

  /** Constructor with pkgname plus filename */
  public IDataConfiguration(String pkgName, String fileName) {
    // The file lives in the package's config directory, and read() runs here, so subclass
    // initData() is called before the subclass constructor body has run.
    _file = new File(ServerAPI.getPackageConfigDir(pkgName), fileName);
    read();
  }

  /** Returns the part of the password handle that follows the prefix. */
  public abstract String getPasswordSuffix();

  // --------------------------------------------------------------------
  // field access
  // --------------------------------------------------------------------

  /**
   * Derive the handle under which the password of a field is stored.
   * 
   * @param fieldName
   *          name of the field.
   * @return String like: wm.is.admin&lt;suffix&gt;.fieldName
   */
  public String getPasswordHandle(String fieldName) {
    // With suffix "X" and field "pwd" the handle is "wm.is.adminX.pwd"; an empty suffix gives
    // "wm.is.admin.pwd".
    String prefix = PASS_HANDLE_PREFIX + getPasswordSuffix() + ".";
    return prefix + fieldName;
  }

  /**
   * Set a field to an Object. Returns true if value was changed by the call.
   */
  public boolean setField(String fieldName, Object val) {
    IDataCursor dc = _idata.getCursor();
    Object prev = IDataUtil.get(dc, fieldName);

    IDataUtil.put(dc, fieldName, val);
    dc.destroy();

    // A null value counts as changed only when a value existed before; otherwise equals() against
    // the previous value decides.
    boolean changed = (val == null) ? (prev != null) : !val.equals(prev);
    return changed;
  }

  /**
   * The field itself holds the handle, not the password; any password manager failure is reported
   * as null, the same as a missing password.
   */
  public String getPasswordField(String fieldName) {
    String handle = getStringField(fieldName);

    try {
      WmSecureString ss = null;
      ss = OutboundPasswordManager.retrievePassword(handle);
      return (ss == null) ? null : ss.toString();
    }
    catch (PasswordManagerException pme) {
      return null;
    }
  }

  public boolean setPasswordField(String fieldName, String password) {
    // store wrapped WmSecureString password
    WmSecureString ss = null;
    String handle = getPasswordHandle(fieldName);
    // The old password is read before storing so the change check compares against the previous
    // secret, not the handle.
    String origPassword = getPasswordField(fieldName);

    // A null password removes any password stored under the handle.
    if (password != null) {
      ss = new WmSecureString(password);

      try {
        // A store failure is swallowed, so the field still points to the handle and the method may
        // report a change that was not stored.
        OutboundPasswordManager.storePassword(handle, ss);
      }
      catch (PasswordManagerException pme) {
      }
    }
    else {
      try {
        OutboundPasswordManager.removePassword(handle);
      }
      catch (PasswordManagerException pme) {
      }
    }

    // cache handle
    setField(fieldName, handle);

    boolean changed = (password == null) ? (origPassword != null) : !password.equals(origPassword);

    return changed;
  }

  /** Gets a field as an Object. */
  public Object getField(String fieldName) {
    IDataCursor dc = _idata.getCursor();
    Object val = IDataUtil.get(dc, fieldName);
    dc.destroy();
    return val;
  }

  /** Gets a field as a String. */
  public String getStringField(String fieldName) {
    // Throws ClassCastException when the field holds a non-String value such as a Vector.
    return (String) getField(fieldName);
  }

  // start utility methods:
  /** Sets a field as a boolean. Stored as a String. */
  public boolean setBooleanField(String fieldName, boolean val) {
    return setField(fieldName, Boolean.toString(val));
  }

  /** Returns the value of the named field as a boolean, or the default value. */
  public boolean getBooleanField(String fieldName, boolean defVal) {
    String val = getStringField(fieldName);
    // Any stored text other than "true", ignoring case, reads as false; only a missing field
    // yields the default.
    return (val == null) ? defVal : Boolean.valueOf(val).booleanValue();
  }

  /** Sets a field as a String[]. Stored as a Vector. */
  public boolean setArrayField(String fieldName, String[] ary) {
    // A null array throws NullPointerException from Arrays.asList.
    return setField(fieldName, new Vector(Arrays.asList(ary)));
  }

  /**
   * Returns the contained Collection; if create is set and the field is
   * missing, an empty Vector is stored and returned.
   */
  public Collection getArrayField(String fieldName, boolean create) {
    Collection c = (Collection) getField(fieldName);
    // Without create, a missing field returns null.
    if (create && c == null) {
      c = new Vector();
      setField(fieldName, c);
    }
    return c;
  }

  // --------------------------------------------------------------------
  // persistence
  // --------------------------------------------------------------------

  /**
   * Persists the whole config to disk, so all fields must be changed before
   * one calls this method.
   */
  public void write() throws IOException {
    IDataXMLCoder xc = new IDataXMLCoder();
    // Writes the whole IData at once, so unsaved edits to any field are persisted together.
    xc.writeToFile(_file, _idata);
  }

  /**
   * Accessed from derived classes.
   */
  protected IData getIData() {
    return _idata;
  }

  /* Accessed from derived classes */
  protected void setIData(final IData data) {
    _idata = data;
  }

  public abstract void initData();

  /** Reads the configuration from disk. */
  public void readFile() {
    IDataXMLCoder xc = new IDataXMLCoder();

    try {
      // A read error is swallowed and leaves the previous IData; during construction, when there
      // is none yet, the initial data is used instead.
      _idata = xc.readFromFile(_file);
    }
    catch (IOException ioe) {
      if (_idata == null) {
        initData();
      }
    }
  }

  /** Reads the file if it exists, otherwise initializes and writes the data. */
  public void read() {
    if (_file.exists()) {
      readFile();
    }
    else {
      // Only when no file exists is initData() called, and its result is written straight away so
      // the next start reads it from disk.
      initData();

      try {
        write();
      }
      catch (IOException ioe) {
      }
    }
  }

}
