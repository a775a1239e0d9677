/*
 * Holds shared constants: colors, UI default keys, common strings, system properties and key
 * strokes. Most values are fixed when the class loads. A static initializer fills the non-final
 * fields: the user directory, the row heights, the text area border and the dialog sizes. The
 * sizes, heights and border come from the locale elements bundle, and they keep their Java
 * defaults of 0 or null when that bundle is absent or a key is missing.
 */
package com.talrero.caffeine.utils;

import com.talrero.caffeine.i18n.I18NUtil;
import com.talrero.caffeine.i18n.NonStringResourceBundle;

import java.awt.Color;
import java.awt.SystemColor;
import java.awt.event.KeyEvent;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

import javax.swing.KeyStroke;
import javax.swing.UIManager;
import javax.swing.border.Border;

/**
 * This class contains strings that are not expected to ever be translated.
 *
 */
@SuppressWarnings({"StaticVariableMayNotBeInitialized", "StaticVariableUsedBeforeInitialization"})
public class NonLocalizableConstants {

    //
    // Dimensions
    //
    public static int WIZARD_WIDTH;
    // WIZARD_WIDTH, WIZARD_HEIGHT and DIALOG_WIDTH are assigned only in the static block, and they
    // read 0 if the bundle could not supply them.
    public static int WIZARD_HEIGHT;
    public static int DIALOG_WIDTH;
    // The five button constants take the distinct values 0 through 4, so they can index an array
    // of five buttons.
    public static final int WIZARD_START_NODE_ID = 1;
    public static final int NEXT_BUTTON = 0;
    public static final int BACK_BUTTON = 1;
    public static final int CANCEL_BUTTON = 2;
    public static final int FINISH_BUTTON = 3;
    public static final int HELP_BUTTON = 4;
    //
    // Colors
    //
    public final static Color DEFAULT_COLOR = Color.black;
    public final static Color NULL_COLOR = Color.red;
    public final static Color GREEN_COLOR = new Color(0x00, 0x8c, 0x49);
    public final static Color WHITE = Color.white;
    public final static Color ENABLED_COLOR = Color.white;
    // UIManager.get returns an Object, hence the cast. The value is taken once at class load from
    // the look and feel installed then, so a later look-and-feel switch does not change it.
    public final static Color DISABLED_COLOR = (Color) UIManager.get("Panel.background");
    public final static Color LIGHT_YELLOW = new Color(250, 249, 198);

    //  The initial color used for all TextFields.
    public final static Color TEXTFIELD_BACKGROUND_COLOR =
            UIManager.getColor("TextField.background");

    //  The initial color used for all TextAreas.
    public final static Color TEXTAREA_BACKGROUND_COLOR =
            UIManager.getColor("TextArea.background");

    //  The initial color used for the title bar for the inactive internal frame.
    public final static Color INACTIVE_CAPTION_COLOR = SystemColor.inactiveCaption;

    //  The initial color used for the title text of the inactive internal frame.
    public final static Color INTERNAL_WINDOW_INACTIVE_CAPTION_TEXT_COLOR = Color.white;

    //  The initial color used for highlighted text.
    public final static Color HIGHLIGHTED_TEXT_COLOR = SystemColor.textHighlightText;

    //
    // Common Strings
    //
    public final static String SPACE = " ";
    public final static String NEWLINE = "\n";
    public final static String PERIOD = ".";
    public final static String TAB = "\t";
    public final static String COLON = ":";
    public final static String SEMICOLON = ";";
    public final static String COMMA = ",";
    public final static String LEFT_BRACKET = "[";
    public final static String RIGHT_BRACKET = "]";
    public final static String ELLIPSIS = "...";
    public final static String EQUAL = "=";
    public final static String ENABLED = "enabled";
    public final static String ARRAY_ELEMENT_0 = "[0]";
    public final static String FONT_MONOSPACED = "Monospaced";
    public final static String FONT_DIALOG = "Dialog";

    //
    // UIDefault Strings
    //
    public final static String BORDER_TEXTFIELD = "TextField.border";
    public final static String BORDER_TEXTAREA = "TextArea.border";
    public final static String BORDER_TREE_EDITOR = "Tree.editorBorder";
    public final static String ICON_ERROR = "OptionPane.errorIcon";
    public final static String ICON_INFO = "OptionPane.informationIcon";
    public final static String ICON_WARNING = "OptionPane.warningIcon";
    public final static String ICON_QUESTION = "OptionPane.questionIcon";
    public final static String LABEL_FONT = "Label.font";

    //
    // Misc. Strings
    //
    public final static String DEBUG_ARG = "-debug";
    public final static String CENTER = "Center";
    public final static String EMPTY_STRING = "";
    // A plain int limit with no logic attached in this class.
    public final static int MAX_ROWS_TO_EXPAND = 500;

    //
    // UIDefault Strings
    //
    public final static String LAF_TABLE_SEL_BACKGRND = "Table.selectionBackground";
    public final static String LAF_TABLE_SEL_FOREGRND = "Table.selectionForeground";
	public final static String LAF_TABLE_FOCUS_SEL_FOREGRND = "Table.focusCellForeground";
    public final static String LAF_PANEL_BACKGRND = "Panel.background";
    public final static String LAF_TREE_SEL_BACKGRND = "Tree.selectionBackground";
    public final static String LAF_TREE_BACKGRND = "Tree.background";
    public final static String LAF_TREE_FOREGRND = "Tree.foreground";
    public final static String LAF_TREE_FONT = "Tree.font";

    //
    // System Property Settings
    //
    private final static String SYSTEM_PROPERTY_USER_DIR = "user.dir";
    public final static String APPLICATION_DIR = "application.dir";
    // Not final because the static block decides its value at load time.
    public static String SP_USER_DIR;
    private final static String SYSTEM_PROPERTY_FILE_SEPARATOR = "file.separator";
    // Read once from the system properties at class load.
    public final static String SP_FILE_SEPARATOR = System.getProperty(SYSTEM_PROPERTY_FILE_SEPARATOR);
    private final static String SYSTEM_PROPERTY_LINE_SEPARATOR = "line.separator";
    // FormattedException builds its message separator from this value.
    public final static String SP_LINE_SEPARATOR = System.getProperty(SYSTEM_PROPERTY_LINE_SEPARATOR);
    private final static String SYSTEM_PROPERTY_OS_NAME = "os.name";
    public final static String SP_OS_NAME = System.getProperty(SYSTEM_PROPERTY_OS_NAME);
    public final static String WINDOWS_OS_NAME = "Windows";

    //
    // Application Properties Settings
    //
    public final static String APPLICATION_LOOK_AND_FEEL = "application.lookAndFeel";
    // A fully qualified class name kept as a string, so any loading of it is left to the code that
    // reads it.
    public final static String WEBMETHODS_LOOK_AND_FEEL = "com.talrero.caffeine.plaf.CaffeineLookAndFeelII";

    //
    // Special Row Heights
    //
    public static int TABLE_ROW_HEIGHT;
    // Like TABLE_ROW_HEIGHT and TREE_ROW_HEIGHT, this is set only from the bundle and stays 0
    // without it.
    public static int PRTABLE_ROW_HEIGHT;
    public static int TREE_ROW_HEIGHT;
    // Stays null when the bundle is absent or supplies no TextAreaBorder entry.
    public static Border TEXTAREA_BORDER;

    //
    // Listener states
    //
    public static final String DOUBLE_CLICKED = "PerformEnter";
    public static final String USER_PRESSED_CANCEL = "UserPressedCancel";

    //
    // Misc.
    //
    public final static String PLUGIN_IDENTIFIER = "$_plugin";
    // Both prefixes already include the "//", so a path or host is appended directly.
    public final static String URL_FILE_SCHEME_PREFIX = "file://";
    public final static String URL_HTTP_SCHEME_PREFIX = "http://";

    //
    // Keys
    //
    public final static KeyStroke CUT_KEY =
            KeyStroke.getKeyStroke(KeyEvent.VK_X, KeyEvent.CTRL_MASK, false);
    // The false argument makes the stroke fire on key press rather than on release, as for the
    // other strokes here.
    public final static KeyStroke COPY_KEY =
            KeyStroke.getKeyStroke(KeyEvent.VK_C, KeyEvent.CTRL_MASK, false);
    public final static KeyStroke PASTE_KEY =
            KeyStroke.getKeyStroke(KeyEvent.VK_V, KeyEvent.CTRL_MASK, false);
    // Unlike a plain Delete key, this stroke requires Ctrl to be held.
    public final static KeyStroke DELETE_KEY =
            KeyStroke.getKeyStroke(KeyEvent.VK_DELETE, KeyEvent.CTRL_MASK, false);

    //
    // Class initializer
    //
    static {
        // A set application.dir takes precedence over the process working directory held in
        // user.dir.
        if (System.getProperty(APPLICATION_DIR) != null)
            SP_USER_DIR = System.getProperty(APPLICATION_DIR);
        else
            SP_USER_DIR = System.getProperty(SYSTEM_PROPERTY_USER_DIR);

        // Only MissingResourceException is caught here. A non-numeric row height
        // (NumberFormatException) or a non-Integer size (ClassCastException) escapes and fails
        // class initialization.
        try {
            ResourceBundle localeElementsBundle = I18NUtil.getUiLocaleElements();

            // A null bundle skips every assignment below, leaving the heights and sizes at 0 and
            // the border null.
            if (localeElementsBundle != null) {

                //
                //	Row Heights
                //
                TABLE_ROW_HEIGHT = Integer.parseInt(localeElementsBundle.getString("TableRowHeight"));
                // Row heights are stored in the bundle as text and parsed, while the sizes below
                // are read as Integer objects.
                PRTABLE_ROW_HEIGHT = Integer.parseInt(localeElementsBundle.getString("PRTableRowHeight"));
                TREE_ROW_HEIGHT = Integer.parseInt(localeElementsBundle.getString("TreeRowHeight"));

                //
                //  Borders
                //
                TEXTAREA_BORDER = (Border) localeElementsBundle.getObject("TextAreaBorder");

                //
                //  Dimensions
                //
                WIZARD_WIDTH = ((Integer) localeElementsBundle.getObject(NonStringResourceBundle.KEY_WIZARD_DIALOG_WIDTH)).intValue();
                WIZARD_HEIGHT = ((Integer) localeElementsBundle.getObject(NonStringResourceBundle.KEY_WIZARD_DIALOG_HEIGHT)).intValue();
                DIALOG_WIDTH = ((Integer) localeElementsBundle.getObject(NonStringResourceBundle.KEY_DEFAULT_DIALOG_WIDTH)).intValue();
            }
        } catch (MissingResourceException mre) {
            // Fields assigned before the missing key keep their values. For example, if only
            // "TreeRowHeight" is missing, both table heights are set, while the tree height, the
            // border and all three sizes stay 0 or null.
            CaffeineUtils.handleMissingResourceException(mre);
        }
    }
}
