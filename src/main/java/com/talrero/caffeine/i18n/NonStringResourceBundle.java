package com.talrero.caffeine.i18n;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Toolkit;
import java.util.ListResourceBundle;

import javax.swing.border.EmptyBorder;

/**
 * This resource bundle stores non-String format property.<br>
 * The returned values include row heights, dialog sizes,
 * <code>Font</code>, <code>Border</code> and <code>Color</code> etc.
 */
public class NonStringResourceBundle extends ListResourceBundle
{

  /**
   * Returns the shared array itself, not a copy.
   */
  public Object[][] getContents()
  {
    return contents;
  }

  /**
   * Evaluated once at class load. In a headless runtime Toolkit.getScreenSize throws, which makes
   * this whole bundle fail to load.
   */
  private static Dimension screenSize = Toolkit.getDefaultToolkit().getScreenSize();

  /**
   * Row heights are stored as Strings, while widths and heights are stored as Integers. Callers
   * must read each key with the matching type; getString on an Integer entry throws
   * ClassCastException. Font, border and colour objects are single shared instances handed to
   * every caller.
   */
  private static final Object[][] contents =
  {
  { "TableRowHeight", "16"},
  { "PRTableRowHeight", "22"},
  { "TreeRowHeight",  "19"},

  { "TextAreaBorder", new EmptyBorder(0,0,0,0) },

  { "FontFixedWidth", new Font("Monospaced", Font.PLAIN, 12) },
  { "FontFixedWidthBold", new Font("Monospaced", Font.BOLD, 12) },
  { "FontFixedWidthItalic", new Font("Monospaced", Font.ITALIC, 12) },

  {"TitleBorderFont", new Font("Dialog",Font.PLAIN,12)},
  { "FontDialogItalicBold", new Font("Dialog", Font.ITALIC | Font.BOLD, 12) },
  {"FontDialogItalic", new Font("Dialog", Font.ITALIC, 12)},
  {"FontDialogBold", new Font("Dialog", Font.BOLD, 12)},

  { "ConfirmationDialogWidth", new Integer(400) },
  { "ErrorDialogWidth", new Integer(400) },
  { "ErrorDetailsDialogWidth", new Integer(700) },
  { "DlgFormInputWidth", new Integer(300) },
  { "TurnoffDialogWidth", new Integer(400) },
  { "DynamicFormDefaultHeight", new Integer(500) },
  { "PnlDataReaderDialogHeight", new Integer(300) },
  { "PnlDataReaderHeaderColWidth", new Integer(35) },
  { "WizardDialogWidth", new Integer(450) },
  { "WizardDialogHeight", new Integer(470) },
  { "DefaultDialogWidth", new Integer(300) },
  { "DefaultSimpleTypePaneWidth", new Integer(250) },
  { "FontDialogItalicForTree", new Font("Dialog", Font.ITALIC, 12) },
  { "FontDialogBoldForTree", new Font("Dialog", Font.BOLD, 12) },
  { "FontDialogItalicBoldForTree",
    new Font("Dialog", Font.ITALIC | Font.BOLD, 12) },

  {"EncodingDialogWidth", new Integer(350),},
  {"EncodingDialogHeight", new Integer(400)},



  {"DragAndDropSelectionColor", Color.lightGray},
  };
  /**
   * Key for the confirmation dialog width
   */
  public static String KEY_CONFIRMATION_DIALOG_WIDTH = "ConfirmationDialogWidth";

  /**
   * Key for error dialog width
   */
  public static String KEY_ERROR_DIALOG_WIDTH = "ErrorDialogWidth";

  /**
   * Key for error details dialog width
   */
  public static String KEY_ERROR_DETAILS_DIALOG_WIDTH = "ErrorDetailsDialogWidth";

  /**
   * Key for DlgForm text input field width
   */
  public static String KEY_DLGFORM_INPUT_WIDTH = "DlgFormInputWidth";

  /**
   * Key for turn off dialog width
   */
  public static String KEY_TURNOFF_DIALOG_WIDTH = "TurnoffDialogWidth";

  /**
   * Key for DynaminFormDialog default height
   */
  public static String KEY_DYNAMICFORM_DEFAULT_HEIGHT = "DynamicFormDefaultHeight";

  /**
   * Key for PnlDataReader dialog height
   */
  public static String KEY_PNLDATAREADER_DIALOG_HEIGHT = "PnlDataReaderDialogHeight";

  /**
   * Key for width of the leftmost col in PnlDataReader
   */
  public static String KEY_PNLDATAREADER_HEADER_COL_WIDTH = "PnlDataReaderHeaderColWidth";

  /**
   * Key for wizard dialog width
   */
  public static String KEY_WIZARD_DIALOG_WIDTH = "WizardDialogWidth";

  /**
   * Key for wizard dialog height
   */
  public static String KEY_WIZARD_DIALOG_HEIGHT = "WizardDialogHeight";

  /**
   * Key for default dialog width
   */
  public static String KEY_DEFAULT_DIALOG_WIDTH = "DefaultDialogWidth";

  /**
   * Key for default SimpleTypePanel width
   */
  public static String KEY_DEFAULT_SIMPLETYPE_WIDTH = "DefaultSimpleTypePaneWidth";

  /**
   *Key for dialog encoding width
   */
  public static String KEY_ENCODING_DIALOG_WIDTH="EncodingDialogWidth";


  /**
   * Key for encoding dialog height.
   */
  public static String KEY_ENCODING_DIALOG_HEIGHT="EncodingDialogHeight";

  /**
   *Key for drag-n-drop selection frame color
   */
  public static String KEY_DRAG_SELECTION_COLOR = "DragAndDropSelectionColor";
}
