/*
 * Maps icon keys to image file paths; each path is Icons.RESOURCES_DIR followed by a file name.
 * Icons loads this bundle by class name from its static block and reads each value with getString.
 * ListResourceBundle builds its key lookup from the array that getContents returns, so lookups go
 * by key and the order of rows does not matter. Every key that the Icons static block requests
 * must appear here with exactly the same spelling and case. If one is missing, that block stops at
 * the missing key and every later icon field stays null.
 */
package com.talrero.caffeine.i18n;

import java.util.ListResourceBundle;

/**
 * The image resourcebundle which stores the path of image files.
 */
public class ImageResourceBundle extends ListResourceBundle
{
  /**
   * Read while Icons is still initialising, because Icons loads this bundle from its own static
   * block; Icons declares the directory above that block, so the value is already set here.
   */
  private static final String RESOURCES_DIR = Icons.RESOURCES_DIR;

  /**
   * Returns the shared static array rather than a copy; ListResourceBundle reads it when it builds
   * its lookup table.
   */
  public Object[][] getContents()
  {
    return contents;
  }

  /**
   * Each row is a key and a String path, and the paths are put together once when this class is
   * initialised. For example, "StringIcon" becomes RESOURCES_DIR + "pipe_field_string.gif". The
   * values must stay Strings, because Icons reads them with getString. Keys without a field in
   * Icons, such as "ZoomIcon", can still be read through Icons.getResource.
   */
  private static final Object[][] contents =
  {
    { "StringIconForMenu",
      RESOURCES_DIR + "menu_field_string.gif" },
    { "StringIcon", // On the pipeline panel.
      RESOURCES_DIR + "pipe_field_string.gif" },
    { "StringArrayIconForMenu",
      RESOURCES_DIR + "menu_field_stringlist.gif" },
    { "StringArrayIcon", // On the pipeline panel.
      RESOURCES_DIR + "pipe_field_stringlist.gif" },
    { "StringTableIconForMenu",
      RESOURCES_DIR + "menu_field_stringtable.gif" },
    { "StringTableIcon", // On the pipeline panel.
      RESOURCES_DIR + "pipe_field_stringtable.gif" },
    { "RecordIcon", // On the pipeline panel.
      RESOURCES_DIR + "pipe_field_record.gif" },
    { "RecordIconForMenu",
      RESOURCES_DIR + "menu_field_record.gif" },
    { "RecordArrayIconForMenu",
      RESOURCES_DIR + "menu_field_recordlist.gif" },
    { "RecordArrayIcon", // On the pipeline panel.
      RESOURCES_DIR + "pipe_field_recordlist.gif" },
    { "RecordRefIcon", // On the pipeline panel.
      RESOURCES_DIR + "pipe_field_recordref.gif" },
    { "RecordRefIconForMenu",
      RESOURCES_DIR + "menu_field_recordref.gif" },
    { "RecordArrayRefIconForMenu",
      RESOURCES_DIR + "menu_field_recordlistref.gif" },
    { "RecordArrayRefIcon", // On the pipeline panel.
      RESOURCES_DIR + "pipe_field_recordlistref.gif" },
    { "ObjectIcon", // On the pipeline panel.
      RESOURCES_DIR + "pipe_field_object.gif" },
    { "ObjectIconForMenu",
      RESOURCES_DIR + "menu_field_object.gif" },
    { "ObjectArrayIconForMenu",
      RESOURCES_DIR + "menu_field_objectlist.gif" },
    { "ObjectArrayIcon", // On the pipeline panel.
      RESOURCES_DIR + "pipe_field_objectlist.gif" },
    { "TableIcon",
      RESOURCES_DIR + "field_table.gif" },
    { "TableRefIcon",
      RESOURCES_DIR + "field_tableref.gif" },
    { "AddRowIcon",
      RESOURCES_DIR + "table_addrow.gif" },
    { "InsertRowIcon",
      RESOURCES_DIR + "table_insertrow.gif" },
    { "AddColumnIcon",
      RESOURCES_DIR + "table_addcolumn.gif" },
    { "DeleteRowIcon",
      RESOURCES_DIR + "table_deleterow.gif" },
    { "DeleteColumnIcon",
      RESOURCES_DIR + "table_deletecolumn.gif" },
    { "EditRowIcon",
      RESOURCES_DIR + "table_editrow.gif" },
    { "ShiftRightIcon",
      RESOURCES_DIR + "btn_shift_right.gif" },
    { "ShiftLeftIcon",
      RESOURCES_DIR + "btn_shift_left.gif" },
    { "ShiftUpIcon",
      RESOURCES_DIR + "btn_shift_up.gif" },
    { "ShiftDownIcon",
      RESOURCES_DIR + "btn_shift_down.gif" },
    { "OpenIcon",
      RESOURCES_DIR + "btn_open.gif" },
    { "PullDownArrowIcon",
      RESOURCES_DIR + "btn_buttonmenu.gif" },
    { "RsaCopyrightIcon",
      RESOURCES_DIR + "rsapx72.gif" },
    { "FolderIcon",
      RESOURCES_DIR + "ns_interface.gif" },
    { "TreeExpandedIcon",
      RESOURCES_DIR + "tree_minus.gif" },
    { "TreeCollapsedIcon",
      RESOURCES_DIR + "tree_plus.gif" },
      { "UndoIcon",
      RESOURCES_DIR + "icon_undo.gif" },
    { "RedoIcon",
      RESOURCES_DIR + "icon_redo.gif" },
    { "CutIcon",
      RESOURCES_DIR + "cut.gif" },
    { "CopyIcon",
      RESOURCES_DIR + "copy.gif" },
    { "DeleteIcon",
      RESOURCES_DIR + "btn_delete.gif" },
    { "PasteIcon",
      RESOURCES_DIR + "paste.gif" },
    { "ZoomIcon",
      RESOURCES_DIR + "icon_zoom.gif" },
    { "ListAddIcon",
      RESOURCES_DIR + "btn_list_add.gif" },
    { "ListRemoveIcon",
      RESOURCES_DIR + "btn_list_remove.gif" },

    { "Unknown",
      RESOURCES_DIR + "unknown.gif" },
    { "ObjUnknown",
      RESOURCES_DIR + "obj_unknown.gif" },
    { "ObjByte",
      RESOURCES_DIR + "obj_byte.gif" },
    { "ObjByteList",
      RESOURCES_DIR + "obj_byte_list.gif" },
    { "ObjBoolean",
      RESOURCES_DIR + "obj_boolean.gif" },
    { "ObjCharacter",
      RESOURCES_DIR + "obj_character.gif" },
    { "ObjDouble",
      RESOURCES_DIR + "obj_double.gif" },
    { "ObjFloat",
      RESOURCES_DIR + "obj_float.gif" },
    { "ObjInteger",
      RESOURCES_DIR + "obj_integer.gif" },
    { "ObjLong",
      RESOURCES_DIR + "obj_integer_long.gif" },
    { "ObjShort",
      RESOURCES_DIR + "obj_integer_short.gif" },
    { "ObjDate",
      RESOURCES_DIR + "obj_date_time.gif" },
    { "ObjListUnknown",
      RESOURCES_DIR + "obj_list_unknown.gif" },
    { "ObjListByte",
      RESOURCES_DIR + "obj_list_byte.gif" },
    { "ObjListBoolean",
      RESOURCES_DIR + "obj_list_boolean.gif" },
    { "ObjListCharacter",
      RESOURCES_DIR + "obj_list_character.gif" },
    { "ObjListDouble",
      RESOURCES_DIR + "obj_list_double.gif" },
    { "ObjListFloat",
      RESOURCES_DIR + "obj_list_float.gif" },
    { "ObjListInteger",
      RESOURCES_DIR + "obj_list_integer.gif" },
    { "ObjListLong",
      RESOURCES_DIR + "obj_list_integer_long.gif" },
    { "ObjListShort",
      RESOURCES_DIR + "obj_list_integer_short.gif" },
    { "ObjListDate",
      RESOURCES_DIR + "obj_list_date_time.gif" },
    { "Error",
      RESOURCES_DIR + "error.gif"},
    {"Blank",
      RESOURCES_DIR + "blank_menu_icon.gif"}
  };
}
