/*
 * String names given to actions as their NAME; ActionCoordinator files items and matches actions
 * by these strings, so two actions sharing a string drive the same items.
 */
package com.talrero.caffeine.action;

public class CaffeineAction {
    /**
     * General UI action names; RedoAction takes its name from EDIT_REDO.
     */
    public final static String TOGGLE_TOOLBAR     = "ui--toggle-toolbar";
    public final static String EDIT_DELETE        = "ui-delete";
    public final static String EDIT_ADD           = "ui-add";
    public final static String EDIT_LEFT          = "ui-left";
    public final static String EDIT_RIGHT         = "ui-right";
    public final static String EDIT_UP            = "ui-up";
    public final static String EDIT_DOWN          = "ui-down";
    public final static String EDIT_UNDO          = "ui-undo";
    public final static String EDIT_REDO          = "ui-redo";
    public final static String EDIT_OPEN          = "ui-open";
    public final static String EDIT_FULLY_EXPAND  = "ui-fullyExpand";
    public final static String EDIT_CONTRACT      = "ui-contract";
    public final static String EDIT_COLLAPSEALL   = "ui-collapseAll";
    public final static String EDIT_PREFERENCES   = "dev-edit-preferences";
    public final static String EDIT_CHANGEPASSWORD = "dev-edit-change-password";
    public final static String EDIT_EVENTUI       = "dev-edit-event-ui";
    public final static String EDIT_PROPERTIES    = "dev-edit-properties";
    public final static String EDIT_RENAME        = "ui-edit-rename";
    public final static String EDIT_INSERT        = "ui-insert";
    
    /**
     * Help action names.
     */
    public final static String HELP_CONTEXT       = "ui-help-context";
    public final static String HELP_CONTENTS      = "ui-help-contents";
    
    /**
     * Navigation action names.
     */
    public final static String VIEW_BACK          = "ui-back";
    public final static String VIEW_FORWARD       = "ui-forward";
    
    // Table actions
    static public final String EDIT_ADD_ROW        = "TableEditor_Add_Row"; 
    /**
     * Table editing names, which use a different naming pattern from the constants above.
     */
    static public final String EDIT_INSERT_ROW     = "TableEditor_Insert_Row";
    static public final String EDIT_ADD_COLUMN     = "TableEditor_Add_Column";
    static public final String EDIT_REMOVE_ROW     = "TableEditor_Remove_Row";
    static public final String EDIT_REMOVE_COLUMN  = "TableEditor_Remove_Column";
    static public final String EDIT_EDIT_ROW       = "TableEditor_Edit_Row";
}
