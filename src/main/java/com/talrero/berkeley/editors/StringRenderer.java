/*
 * Table cell renderer that shows a PropertyEntry by its display name and any other value as
 * DefaultTableCellRenderer would. Through getFocusBorder it also offers a shared line border in
 * the look and feel's tree selection colour.
 */
package com.talrero.berkeley.editors;

import com.talrero.berkeley.beans.PropertyEntry;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.border.LineBorder;
import javax.swing.table.DefaultTableCellRenderer;

/**
 * Table cell renderer that shows a PropertyEntry by its display name.
 */
public class StringRenderer extends DefaultTableCellRenderer {

    /**
     * Read once when the class loads, so the colour and border reflect the look and feel active at
     * that time.
     */
    private static Color highlightColor = UIManager.getColor("Tree.selectionBackground");
    private static Border focusCellHighlightBorder = new LineBorder(highlightColor);


    public Component getTableCellRendererComponent(JTable table, 
						   Object value, 
						   boolean isSelected, boolean hasFocus, 
						   int row, int column) {
	// Other values, including null, go to the superclass unchanged.
	if (value instanceof PropertyEntry)
	    value = ((PropertyEntry)value).getDisplayName();
        Component ret = super.getTableCellRendererComponent(table, value, hasFocus, false, row, column);
	return ret;
    }

    private void surroundWithBetterBorder() {
        setBorder(getFocusBorder());
    }

    public static Border getFocusBorder() {
        return focusCellHighlightBorder;
    }
}
