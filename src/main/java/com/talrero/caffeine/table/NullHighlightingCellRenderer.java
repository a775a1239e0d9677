package com.talrero.caffeine.table;

import com.talrero.caffeine.ApplicationMediator;
import com.talrero.caffeine.NoHTMLLabel;
import com.talrero.caffeine.i18n.CaffeineStrings;
import com.talrero.caffeine.pref.CaffeinePreferences;
import com.talrero.caffeine.utils.NonLocalizableConstants;

import java.awt.Color;
import java.awt.Component;

import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.UIManager;
import javax.swing.table.DefaultTableCellRenderer;
import javax.swing.table.TableCellRenderer;

/**
 * A cell renderer that shows null values as a highlighted null string.
 *
 * @see DefaultTableCellRenderer#getTableCellRendererComponent(JTable,
 * Object, boolean, boolean, int, int)
 */
public class NullHighlightingCellRenderer
extends DefaultTableCellRenderer
implements TableCellRenderer
{

	private static final String NULL_STRING = CaffeineStrings.NULL_STRING;

	private static final Color NULL_COLOR = NonLocalizableConstants.NULL_COLOR;

	// ---------------------------------------------------------------------

	/*
	 * public method(s)
	 */
	/**
	 * Decides whether to display a string or a null
	 * @see TableCellRenderer#getTableCellRendererComponent(JTable, Object,
	 * boolean, boolean, int, int)
	 * @param table The table being rendered.
	 * @param value The value object (null or string).
	 * @param isSelected Whether the cell is selected.
	 * @param hasFocus
	 * @param row The table row of the cell.
	 * @param column The table column of the cell.
	 * @return The Component that renders the cell.
	 */
	@Override
	public Component getTableCellRendererComponent( JTable table, Object value,
	boolean isSelected, boolean hasFocus, int row, int column )
	{

		Component component;

		// A null cell is drawn as the null string in the null color. The text is a placeholder and
		// not a stored value.
		if ( value == null )
		{
			component = super.getTableCellRendererComponent( table,
				NULL_STRING, isSelected, hasFocus, row, column );
			// We should store this color in properties
			component.setForeground( NULL_COLOR );
		}
		else
		{
			component = super.getTableCellRendererComponent( table, value,
				isSelected, hasFocus, row, column );
			// Making certain that we get our colors as supposed from the
			//L&F (!)
			if ( isSelected )
			{
				// The foreground is set on every call because the renderer component is reused and
				// may still carry the null color from a previous cell.
				component.setForeground( ( Color )
				   UIManager.get( "Table.selectionForeground" ) );
			}
			else // !isSelected
			{
				component.setForeground( ( Color )
				   UIManager.get( "Table.focusCellForeground" ) );
			}
		}
		// this should be a property of the renderer
		CaffeinePreferences uiConfig = CaffeinePreferences.create();
		// Preferences are read each time a cell is rendered, so a changed setting takes effect on
		// the next repaint.
		if ( uiConfig.getBoolean( "ui.appearance.flowTabsOnTop" ) )
			component.setFont( ApplicationMediator.FONT_FIXEDWIDTH );
		// reset the displayed text without HTML
		// but check if component is a label, since this could be set as the
		// cell editor as well
		if ( component instanceof JLabel )
		{
			( ( JLabel ) component ).setText(
				NoHTMLLabel.getAlteredText( ( ( JLabel
				) component ).getText() ) );
		}
		// Label text is stripped of HTML, so a cell value is never interpreted as markup.
		return component;
	}
}
