package com.talrero.caffeine.table;

import java.awt.Component;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.table.TableCellRenderer;

/**
 * Renders a String cell as a text field, so a cell looks the same whether or not its
 * TextFieldCellEditor is showing.
 */
public class TextFieldCellRenderer extends JTextField implements TableCellRenderer
{
	public TextFieldCellRenderer()
	{
		super();
		setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
	}

	public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
		boolean hasFocus, int row, int column)
	{
		// One component draws every cell, so both branches set the colours; otherwise one cell's
		// colours would carry over to the next.
		setText(value == null ? "" : value.toString());
		setFont(table.getFont());
		if (isSelected)
		{
			setForeground(table.getSelectionForeground());
			setBackground(table.getSelectionBackground());
		}
		else
		{
			setForeground(table.getForeground());
			setBackground(table.getBackground());
		}
		return this;
	}
}
