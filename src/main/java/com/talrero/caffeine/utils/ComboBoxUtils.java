/*
 * Builds a Cut, Copy and Paste popup menu from Swing's DefaultEditorKit text actions and attaches
 * it to an editable combo box's editor component. Each item is labelled with the application's
 * strings and, when an icon set is available, given its icon.
 */
package com.talrero.caffeine.utils;

import com.talrero.caffeine.i18n.CaffeineStrings;
import com.talrero.caffeine.i18n.Icons;

import java.awt.Component;

import javax.swing.Action;
import javax.swing.JComboBox;
import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.text.DefaultEditorKit;
import javax.swing.text.JTextComponent;

/**
 * Helpers for combo boxes.
 */
public class ComboBoxUtils {

    /**
     * Gives the text editor of an editable combo box a popup menu with Cut, Copy and Paste.
     */
    public static void addCutCopyAndPaste(JComboBox aComboBox) {
        // The popup goes on the editor component rather than on the combo box, since that
        // component is the one receiving the mouse clicks.
        Component editorComponent = aComboBox.getEditor().getEditorComponent();
        // The editor-kit actions act on text components, so any other editor gets no menu.
        if (!(editorComponent instanceof JTextComponent)) {
            return;
        }
        JPopupMenu popupMenu = new JPopupMenu();
        popupMenu.add(createItem(CaffeineStrings.EDIT_CUT, new DefaultEditorKit.CutAction(), Icons.ICON_CUT));
        popupMenu.add(createItem(CaffeineStrings.EDIT_COPY, new DefaultEditorKit.CopyAction(), Icons.ICON_COPY));
        popupMenu.add(createItem(CaffeineStrings.EDIT_PASTE, new DefaultEditorKit.PasteAction(), Icons.ICON_PASTE));
        ((JTextComponent) editorComponent).setComponentPopupMenu(popupMenu);
    }

    private static JMenuItem createItem(String name, Action action, String iconName) {
        JMenuItem item = new JMenuItem(action);
        // The item would otherwise take its label from the action's own name, so the label is
        // replaced with the application string.
        item.setText(name);
        // Icons are optional: with no icon name or no Icons instance, the item shows text only.
        if (iconName != null && Icons.getInstance() != null) {
            item.setIcon(Icons.getInstance().getIcon(iconName));
        }
        return item;
    }
}
