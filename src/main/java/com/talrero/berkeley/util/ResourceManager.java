/*
 * Turns logical resource names into Swing icons, buttons and labels. A static table maps each
 * logical name to an array of image paths indexed by a size slot. getImageResourceName picks the
 * slot and prefixes "icons/", and getIcon loads that path through the class's own resource lookup
 * and caches the result. The create methods wrap the icon in a component, or fall back to text
 * when no image is found. All state is static and filled when the class loads, so callers need no
 * setup.
 */
package com.talrero.berkeley.util;

import java.net.URL;
import java.util.Hashtable;
import java.util.Map;

import javax.swing.ImageIcon;
import javax.swing.JButton;
import javax.swing.JLabel;

/**
 *  This class provides several static methods used to load resources into
 *  the application.  It maps operation and concrete class names to resources,
 *  and provides additional abstraction with image sizing and so on.
 */
public class ResourceManager
{
  public static final String ALIER_A = "A";
  public static final String SPLASH_IMAGE = "ATC 1.1";

  // buttons
  public static final String START_BUTTON = "Go";
  public static final String PAUSE_BUTTON = "Pause";
  public static final String STOP_BUTTON = "Stop";
  public static final String DOWN_RIGHT_ARROW = "DownRightArrow";
  public static final String EXIT_BUTTON = "Exit";
  public static final String COMPUTER = "Computer";
  public static final String BOMB = "Bomb";
  public static final String CAUTION = "Caution";
  public static final String NEW_JOB = "New Job";
  public static final String NEW = "New";
  public static final String DELETE_JOB = "Delete Job";
  public static final String DELETE = "Delete";

  // toolbar buttons
  public static final String RUN_JOB = "Run Job";
  public static final String STOP_JOB = "Stop Job";
  public static final String PAUSE_JOB = "Pause Job";

  // builtin objects
  public static final String BLUEPRINT = "Blueprint";
  public static final String USER = "User";
  public static final String RULESET = "Ruleset";
  public static final String DATAMODEL = "Data Model";
  public static final String TRANSACTION = "Transaction";
  public static final String JOB = "Job";
  public static final String TYPE_OBJ = "Type";

  // system
  public static final String SYSTEM = "System";

  // builtin adapters
  public static final String FILE_READER = "File Reader";
  public static final String FILE_WRITER = "File Writer";
  public static final String CORBA_READER = "Corba Reader";
  public static final String CORBA_WRITER = "Corba Writer";
  public static final String MQ_READER = "MQ Reader";
  public static final String MQ_WRITER = "MQ Writer";
  public static final String SOCKET_READER = "Socket ReaderFile";

  // dialog messages
  public static final String CHECKOUT = "Check-out";
  public static final String CHECKIN = "Check-in";
  public static final String OK = "OK";
  public static final String CANCEL = "Cancel";

  // these are the necessary sizes
  public static final int LARGE = 0;
  public static final int SMALL = 1;

  public static final int x16 = 1;
  public static final int x20 = 0;
  /**
   * Every table entry has at most two slots, so slot 2 lies past the end of each mapped array and
   * gives no resource name for any mapped logical name.
   */
  public static final int x32 = 2;

  // maps a logical name to its image file names, indexed by size.
  private static Map _imageMap;

  static
  {
    // Each value is a String[] of paths; a null slot, or an index past the array's end, means no
    // image for that size. For example, ALIER_A at SMALL gives "16x16/alierA.gif", but at LARGE it
    // gives null.
    _imageMap = new Hashtable();
    _imageMap.put(ALIER_A,            new String[]{null, "16x16/alierA.gif"});

    // Single-slot entries like this one only have an image for slot 0; asking them for SMALL goes
    // past the end of the array and yields no image.
    _imageMap.put(SPLASH_IMAGE,       new String[]{"ecsplash.jpg"});

    _imageMap.put(START_BUTTON,       new String[]{"20x20/VCRForward.gif"});
    _imageMap.put(PAUSE_BUTTON,       new String[]{"20x20/VCRPause.gif"});
    _imageMap.put(STOP_BUTTON,        new String[]{"20x20/VCRStop.gif"});
    _imageMap.put(DOWN_RIGHT_ARROW,   new String[]{"20x20/DownRight.gif"});
    _imageMap.put(COMPUTER,           new String[]{"20x20/Computer.gif"});
    _imageMap.put(NEW,                new String[]{"20x20/New.gif"});
    // Several logical names share one file, but they still get separate cache entries because the
    // cache key is built from the logical name.
    _imageMap.put(NEW_JOB,            new String[]{"20x20/New.gif"});
    _imageMap.put(DELETE_JOB,         new String[]{"20x20/Delete.gif"});
    _imageMap.put(DELETE,             new String[]{"20x20/Delete.gif"});

    _imageMap.put(RUN_JOB,            new String[]{"20x20/go.gif"});
    _imageMap.put(PAUSE_JOB,          new String[]{"20x20/pause.gif"});
    _imageMap.put(STOP_JOB,           new String[]{"20x20/stop.gif"});
    _imageMap.put(BOMB,               new String[]{"20x20/Bomb.gif"});
    _imageMap.put(CAUTION,            new String[]{"20x20/Caution.gif"});

    _imageMap.put(BLUEPRINT,          new String[]{null, "16x16/Blueprint16.gif"});
    _imageMap.put(USER,               new String[]{null, "16x16/User16.gif"});
    _imageMap.put(RULESET,            new String[]{null, "16x16/RuleSet16.gif"});
    _imageMap.put(DATAMODEL,          new String[]{null, "16x16/DataModel16.gif"});
    _imageMap.put(TRANSACTION,        new String[]{null, "16x16/Transaction16.gif"});
    _imageMap.put(JOB,                new String[]{null, "16x16/Job16.gif"});
    _imageMap.put(TYPE_OBJ,           new String[]{null, "16x16/Transaction16.gif"});
    _imageMap.put(SYSTEM,             new String[]{null, "16x16/system.gif"});
    _imageMap.put(FILE_READER,        new String[]{null, "16x16/filereader.gif"});
    _imageMap.put(FILE_WRITER,        new String[]{null, "16x16/filewriter.gif"});

    _imageMap.put(CORBA_READER,       new String[]{"32x32/CorbaReader32.gif", null});
    _imageMap.put(CORBA_WRITER,       new String[]{"32x32/CorbaWriter32.gif", null});
    _imageMap.put(MQ_READER,          new String[]{"32x32/MQSeriesReader32.gif", null});
    _imageMap.put(MQ_WRITER,          new String[]{"32x32/MQSeriesWriter32.gif", null});
    _imageMap.put(SOCKET_READER,      new String[]{"32x32/SocketReader32.gif", null});

    _imageMap.put(CHECKOUT,           new String[]{"20x20/RepositoryCheckout20.gif", null});
    _imageMap.put(CHECKIN,            new String[]{"20x20/RepositorySave20.gif", null});
    _imageMap.put(OK,                 new String[]{"20x20/ok.gif", null});
    _imageMap.put(CANCEL,             new String[]{"20x20/cancel.gif", null});
    _imageMap.put(EXIT_BUTTON,        new String[]{"Exit.gif", null});
  }

  // indexed by image name/size to load the icons from resources only once.
  private static Map _imageCache = (Map)new Hashtable();

  public static JButton createButton(String logicalName, int preferredSize)
  {
    ImageIcon icon = getIcon(logicalName, preferredSize);
    if (icon != null) {
      return new JButton(icon);
    } else {
      // With no icon, the button's text is the logical name itself, for example "Stop".
      return new JButton(logicalName);
    }
  }

  public static JLabel createLabel(String logicalName, int preferredSize)
  {
    ImageIcon icon = getIcon(logicalName, preferredSize);
    if (icon != null) {
      return new JLabel(icon);
    } else {
      return new JLabel(logicalName);
    }
  }

  public static JLabel createLabel(String logicalName, int preferredSize, String textLabel)
  {
    ImageIcon icon = getIcon(logicalName, preferredSize);
    if (icon != null) {
      // The icon and text are shown together and centred; without an icon only textLabel is shown,
      // not the logical name.
      return new JLabel(textLabel, icon, JLabel.CENTER);
    } else {
      return new JLabel(textLabel);
    }
  }

  public static ImageIcon getIcon(String logicalName, int preferredSize)
  {
    String key = getImageKey(logicalName, preferredSize);
    ImageIcon res;
    // A cache hit hands every caller the same ImageIcon instance. Loads that fail are never
    // cached, so a missing image is looked up again on every call.
    if ((res = (ImageIcon)_imageCache.get(key)) != null)
      return res;
    else {
      String resName = getImageResourceName(logicalName, preferredSize);
      if (resName != null) {
        // A path with no leading slash resolves relative to this class's package, so
        // "icons/20x20/VCRStop.gif" is searched for under the com/talrero/berkeley/util directory
        // on the classpath.
        URL url = ResourceManager.class.getResource(resName);
        if (url != null) {
          ImageIcon icon = new ImageIcon(url);
          _imageCache.put(key, icon);
          return icon;
        }
      }
    }
    return null;
  }

  protected static String getImageKey(String logicalName, int preferredSize)
  {
    // For example, ALIER_A at SMALL gives the key "A^1".
    return logicalName + "^" + Integer.toString(preferredSize);
  }

  public static String getImageResourceName(String logicalName, int preferredSize)
  {
    String[] fileNames = (String[])_imageMap.get(logicalName);
    String name = null;
    if (fileNames != null) {
      if (preferredSize < fileNames.length)
        name = fileNames[preferredSize];
    } else {
      // A name that is not in the table is used as the file path itself and the size is ignored,
      // so "logo.gif" at either size resolves to "icons/logo.gif".
      name = logicalName;
    }
    // A null name stays null rather than becoming "icons/null", which lets getIcon skip the load
    // and return null.
    if (name != null)
      name = "icons/" + name;
    return name;
  }
}
