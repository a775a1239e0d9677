/*
 * Turns the icon keys of ImageResourceBundle into image file paths and loads those files as
 * shared, cached Swing icons. The static block loads the bundle once and copies each path into a
 * public static field. Callers get the one instance through create or getInstance and pass those
 * fields to getIcon or getStackedIcon. A single Hashtable caches each loaded icon by its path
 * string, and a missing file is replaced by the lazily loaded unknown icon. getStackedIcon builds
 * on getIcon and hands out clones of its cached result.
 */
package com.talrero.caffeine.i18n;

import com.talrero.caffeine.ApplicationMediator;
import com.talrero.caffeine.utils.CaffeineUtils;
import com.talrero.caffeine.utils.NonLocalizableConstants;
import com.talrero.caffeine.utils.StackedIcon;

import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.Icon;
import javax.swing.ImageIcon;

/**
 * Holds the single Icons instance and its icon cache; the icon paths themselves live in static
 * fields shared by the whole class.
 */
public class Icons
  extends AbstractResourceSet
{
  // Constants
  private static final String ID = "ui_resources$1";
  // Members
  private String _applicationDir = null;
  // Static members
  private static Icons gResources;
  /**
   * Keep this declared above the static block: ImageResourceBundle builds its paths from this
   * field while Icons is still being initialised, so the field must already be set when getBundle
   * runs.
   */
  public static final String RESOURCES_DIR =
    NonLocalizableConstants.SP_USER_DIR +
    NonLocalizableConstants.SP_FILE_SEPARATOR + "resources" +
    NonLocalizableConstants.SP_FILE_SEPARATOR;
  /**
   * Each of these fields holds a full file path read from the bundle, not an Icon, and is meant to
   * be passed to getIcon.
   */
  public static String ICON_STRING;
  public static String ICON_MENU_STRING;
  public static String ICON_STRINGARRAY;
  public static String ICON_MENU_STRINGARRAY;
  public static String ICON_STRINGTABLE;
  public static String ICON_MENU_STRINGTABLE;
  public static String ICON_RECORD;
  public static String ICON_MENU_RECORD;
  public static String ICON_RECORDARRAY;
  public static String ICON_MENU_RECORDARRAY;
  public static String ICON_RECORDREF;
  public static String ICON_MENU_RECORDREF;
  public static String ICON_RECORDARRAYREF;
  public static String ICON_MENU_RECORDARRAYREF;
  public static String ICON_OBJECT;
  public static String ICON_MENU_OBJECT;
  public static String ICON_OBJECTARRAY;
  public static String ICON_MENU_OBJECTARRAY;
  public static String ICON_ADDROW;
  public static String ICON_INSERTROW;
  public static String ICON_ADDCOLUMN;
  public static String ICON_DELROW;
  public static String ICON_DELCOLUMN;
  public static String ICON_EDITROW;
  public static String ICON_RIGHT;
  public static String ICON_LEFT;
  public static String ICON_UP;
  public static String ICON_DOWN;
  public static String ICON_OPEN;
  public static String ICON_PULLDOWNARROW;
  public static String ICON_RSACCOPYRIGHT;
  public static String ICON_FOLDER;
  public static String TREE_EXPANDED;
  public static String TREE_COLLAPSED;
  public static String ICON_CUT;
  public static String ICON_COPY;
  public static String ICON_DELETE;
  public static String ICON_PASTE;
  public static String ICON_LIST_ADD;
  public static String ICON_LIST_REMOVE;
  public static String ICON_UNKNOWN;
  public static String ICON_OBJ_BYTE;
  public static String ICON_OBJ_BYTE_LIST;
  public static String ICON_OBJ_BOOLEAN;
  public static String ICON_OBJ_CHARACTER;
  public static String ICON_OBJ_DOUBLE;
  public static String ICON_OBJ_FLOAT;
  public static String ICON_OBJ_INTEGER;
  public static String ICON_OBJ_LONG;
  public static String ICON_OBJ_SHORT;
  public static String ICON_OBJ_DATE;
  public static String ICON_OBJ_LIST_BYTE;
  public static String ICON_OBJ_LIST_BOOLEAN;
  public static String ICON_OBJ_LIST_CHARACTER;
  public static String ICON_OBJ_LIST_DOUBLE;
  public static String ICON_OBJ_LIST_FLOAT;
  public static String ICON_OBJ_LIST_INTEGER;
  public static String ICON_OBJ_LIST_LONG;
  public static String ICON_OBJ_LIST_SHORT;
  public static String ICON_OBJ_LIST_DATE;

  public static String ICON_BLANK;
  private static ResourceBundle bundle;

  /**
   * Assigns the fields in the order written; if a key is absent, getString throws at that line, so
   * that field and every field after it keep their null value.
   */
  static
  {
    try
    {
      // Loads ImageResourceBundle by class name; its values are Strings, so getString can read
      // them without a cast.
      bundle = ResourceBundle.getBundle(
        "com.talrero.caffeine.i18n.ImageResourceBundle");
      ICON_STRING = bundle.getString("StringIcon");
      ICON_MENU_STRING = bundle.getString("StringIconForMenu");
      ICON_STRINGARRAY = bundle.getString("StringArrayIcon");
      ICON_MENU_STRINGARRAY = bundle.getString("StringArrayIconForMenu");

      ICON_STRINGTABLE = bundle.getString("StringTableIcon");
      ICON_MENU_STRINGTABLE = bundle.getString("StringTableIconForMenu");

      ICON_RECORD = bundle.getString("RecordIcon");
      ICON_MENU_RECORD = bundle.getString("RecordIconForMenu");

      ICON_RECORDARRAY = bundle.getString("RecordArrayIcon");
      ICON_MENU_RECORDARRAY = bundle.getString("RecordArrayIconForMenu");

      ICON_RECORDREF = bundle.getString("RecordRefIcon");
      ICON_MENU_RECORDREF = bundle.getString("RecordRefIconForMenu");

      ICON_RECORDARRAYREF = bundle.getString("RecordArrayRefIcon");
      ICON_MENU_RECORDARRAYREF = bundle.getString("RecordArrayRefIconForMenu");

      ICON_OBJECT = bundle.getString("ObjectIcon");
      ICON_MENU_OBJECT = bundle.getString("ObjectIconForMenu");

      ICON_OBJECTARRAY = bundle.getString("ObjectArrayIcon");
      ICON_MENU_OBJECTARRAY = bundle.getString("ObjectArrayIconForMenu");

      ICON_ADDROW = bundle.getString("AddRowIcon");
      ICON_INSERTROW = bundle.getString("InsertRowIcon");
      ICON_ADDCOLUMN = bundle.getString("AddColumnIcon");
      ICON_DELROW = bundle.getString("DeleteRowIcon");
      ICON_DELCOLUMN = bundle.getString("DeleteColumnIcon");
      ICON_EDITROW = bundle.getString("EditRowIcon");

      ICON_RIGHT = bundle.getString("ShiftRightIcon");
      ICON_LEFT = bundle.getString("ShiftLeftIcon");
      ICON_UP = bundle.getString("ShiftUpIcon");
      ICON_DOWN = bundle.getString("ShiftDownIcon");
      ICON_OPEN = bundle.getString("OpenIcon");
      ICON_PULLDOWNARROW = bundle.getString("PullDownArrowIcon");
      ICON_RSACCOPYRIGHT = bundle.getString("RsaCopyrightIcon");

      ICON_FOLDER = bundle.getString("FolderIcon");
      TREE_EXPANDED = bundle.getString("TreeExpandedIcon");
      TREE_COLLAPSED = bundle.getString("TreeCollapsedIcon");

      ICON_CUT = bundle.getString("CutIcon");
      ICON_COPY = bundle.getString("CopyIcon");
      ICON_DELETE = bundle.getString("DeleteIcon");
      // Icon for paste button
      ICON_PASTE = bundle.getString("PasteIcon");
      // Icons for list add and remove
      ICON_LIST_ADD = bundle.getString("ListAddIcon");
      ICON_LIST_REMOVE = bundle.getString("ListRemoveIcon");

      ICON_UNKNOWN = bundle.getString("Unknown");
      ICON_OBJ_BYTE = bundle.getString("ObjByte");
      ICON_OBJ_BYTE_LIST = bundle.getString("ObjByteList");

      ICON_OBJ_BOOLEAN = bundle.getString("ObjBoolean");
      ICON_OBJ_CHARACTER = bundle.getString("ObjCharacter");

      ICON_OBJ_DOUBLE = bundle.getString("ObjDouble");
      ICON_OBJ_FLOAT = bundle.getString("ObjFloat");
      ICON_OBJ_INTEGER = bundle.getString("ObjInteger");
      ICON_OBJ_LONG = bundle.getString("ObjLong");
      ICON_OBJ_SHORT = bundle.getString("ObjShort");
      ICON_OBJ_DATE = bundle.getString("ObjDate");

      ICON_OBJ_LIST_BYTE = bundle.getString("ObjListByte");
      ICON_OBJ_LIST_BOOLEAN = bundle.getString("ObjListBoolean");
      ICON_OBJ_LIST_CHARACTER = bundle.getString("ObjListCharacter");

      ICON_OBJ_LIST_DOUBLE = bundle.getString("ObjListDouble");
      ICON_OBJ_LIST_FLOAT = bundle.getString("ObjListFloat");
      ICON_OBJ_LIST_INTEGER = bundle.getString("ObjListInteger");
      ICON_OBJ_LIST_LONG = bundle.getString("ObjListLong");
      ICON_OBJ_LIST_SHORT = bundle.getString("ObjListShort");
      ICON_OBJ_LIST_DATE = bundle.getString("ObjListDate");

      // Blank menu icon.
      ICON_BLANK = bundle.getString("Blank");
    }
    catch (MissingResourceException e)
    {
      // Catching here keeps a missing key from failing the whole class initialisation; the fields
      // already assigned keep their paths.
      CaffeineUtils.handleMissingResourceException(e);
    }
  } // static

  // Members
  private Hashtable gResourceTable = new Hashtable();
  /**
   * Creates the instance only on the first call, and that constructor also registers it with
   * ApplicationMediator; later calls return the same object.
   */
  public static Icons create()
  {
    if(gResources == null)
    {
      gResources = new Icons();
    }
    return gResources;
  }

  /**
   * Delegates creation to create, so both entry points share the one instance.
   */
  public static Icons getInstance()
  {
    if(gResources == null)
    {
      Icons.create();
    }
    return gResources;
  }

  protected Icons()
  {
    ApplicationMediator.registerSingleton(this);
  }

  /**
   * Fallback icon that getIcon substitutes for any file that could not be loaded; it is loaded on
   * first use.
   */
  private ImageIcon unknownImageIcon;

  public ImageIcon getIcon( String iconName )
  {
    // Runs before the null check, so even getIcon(null) loads the fallback from ICON_UNKNOWN.
    if( getUnknownImageIcon() == null )
      setUnknownImageIcon( new ImageIcon( ICON_UNKNOWN ) );

    if( iconName == null )
      return null;

    // Cache hits return the same ImageIcon object on every call, so callers share one instance per
    // path.
    ImageIcon icon = (ImageIcon)gResourceTable.get( iconName );
    if( icon == null )
    {
      // ImageIcon(String) loads the file synchronously; if the file is missing or unreadable, the
      // icon reports a width and height of -1.
      icon = new ImageIcon( iconName );
      if( isEmptyIcon( icon ) )
        icon = getUnknownImageIcon();

      // The fallback is cached under the failed path too, so a missing file is tried only once and
      // later calls return the unknown icon at once.
      gResourceTable.put( iconName, icon );
    }
    return icon;
  }

  /**
   * Reports an icon whose image did not load, which ImageIcon marks with -1 for both height and
   * width; the icon must not be null.
   */
  public static boolean isEmptyIcon( Icon icon )
  {
    return( icon.getIconHeight() == - 1 &&
            icon.getIconWidth() == - 1 );
  }

  /**
   * The cache key is the two paths joined in order, so swapping glyph and base gives a separate
   * entry; for example "a.gif" and "b.gif" are cached under "a.gifb.gif".
   */
  public Icon getStackedIcon( String iconName1, String iconName2 )
  {
    Icon icon = (Icon)gResourceTable.get( iconName1 + iconName2 );
    if( icon == null )
    {
      // Each part goes through getIcon, so a missing file shows up as the unknown icon inside the
      // stack.
      ImageIcon icon1 = getIcon(iconName1);
      ImageIcon icon2 = getIcon(iconName2);
      icon = Icons.getStackedIcon( icon1, icon2 );
      gResourceTable.put( iconName1 + iconName2, icon );
    }
    try
    {
      // Hands out a clone, not the cached StackedIcon itself, so a caller's copy is a separate
      // object from the one kept in the cache.
      return (StackedIcon)((StackedIcon)icon).clone();
    }
    catch (CloneNotSupportedException e)
    {
      // If cloning fails, the error is logged and the shared cached instance is returned instead.
      CaffeineUtils.logException(e);
    }
    return icon;
  }

  /**
   * The first argument is drawn as the glyph over the second, which is the base; both are cast to
   * ImageIcon.
   */
  public static Icon getStackedIcon( Icon glyphIcon, Icon baseIcon )
  {
    return new StackedIcon( (ImageIcon)glyphIcon, (ImageIcon)baseIcon );
  }

  /**
   * Get a resource for the pass in key.
   *
   * @param aKey a key identifying the desired resource.
   * @return the requested resource
   */
  public Object getResource(String aKey)
  {
    // Reads any key straight from the bundle, including keys with no static field here, such as
    // "ZoomIcon"; ResourceBundle.getObject throws MissingResourceException for an unknown key.
    return bundle.getObject(aKey);
  }

  public String getResourcesHome()
  {
    return "";
  }

  public String getUniqueId()
  {
    return ID;
  }
  /**
   * Provides application directory information - setter
   * @param anAbsolutePath the absolute path to the Application directory.
   */
  public void setApplicationDir( String anAbsolutePath )
  {
    _applicationDir = anAbsolutePath;
  }

  /**
   * Provides application directory information - getter
   * @return String the absolute path to the Application directory.
   */
  public String getApplicationDir()
  {
    return _applicationDir;
  }

  /**
   * Calls getIcon twice with the same path; the second call is served from the cache, so both
   * lines print the same object.
   */
  public static void main(String[] args)
  {
    Icons resources = Icons.create();

    System.out.println(resources.getIcon(ICON_STRINGARRAY));
    System.out.println(resources.getIcon(ICON_STRINGARRAY));
  }
  public ImageIcon getUnknownImageIcon()
  {
    return unknownImageIcon;
  }
  /**
   * Replacing the fallback does not change the entries already cached for missing files; they keep
   * the earlier icon.
   */
  public void setUnknownImageIcon(ImageIcon unknownImageIcon)
  {
    this.unknownImageIcon = unknownImageIcon;
  }
}
