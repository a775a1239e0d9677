/*
 * A JTextField that the table uses as its own cell editor. The table gets it from
 * getTableCellEditorComponent, loaded with the cell's text and the table's font, and reads the
 * edited text back through getCellEditorValue. Stopping and cancelling only notify the registered
 * CellEditorListeners, which the table relies on to commit or drop the edit.
 */
package com.talrero.caffeine.table;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.BorderFactory;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.event.CellEditorListener;
import javax.swing.event.ChangeEvent;
import javax.swing.event.EventListenerList;
import javax.swing.table.TableCellEditor;

/**
 * A text field that is its own cell editor for String cells. A mouse click starts editing only
 * when it is a double click; Enter stops editing.
 */
public class TextFieldCellEditor extends JTextField implements TableCellEditor
{
	/**
	 * Stores listeners as class and listener pairs, the layout that fireEditingEvent walks.
	 */
	private final EventListenerList editorListeners = new EventListenerList();

	public TextFieldCellEditor()
	{
		super();
		setBorder(BorderFactory.createEmptyBorder(1, 1, 1, 1));
		// Pressing Enter fires an action event on the field, which ends the edit just as a stop
		// request from the table would.
		addActionListener(new ActionListener()
		{
			public void actionPerformed(ActionEvent e)
			{
				stopCellEditing();
			}
		});
	}

	public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected,
		int row, int column)
	{
		// A null cell value shows as empty text rather than the word null.
		setText(value == null ? "" : value.toString());
		setFont(table.getFont());
		return this;
	}

	public Object getCellEditorValue()
	{
		return getText();
	}

	public boolean isCellEditable(EventObject anEvent)
	{
		if (anEvent instanceof MouseEvent)
		{
			// A single click only selects the cell, while non-mouse events, such as a typed key,
			// start editing at once.
			return ((MouseEvent) anEvent).getClickCount() >= 2;
		}
		return true;
	}

	public boolean shouldSelectCell(EventObject anEvent)
	{
		return true;
	}

	public boolean stopCellEditing()
	{
		fireEditingEvent(true);
		// The editor never refuses to stop, so the table commits whatever text the field holds.
		return true;
	}

	public void cancelCellEditing()
	{
		fireEditingEvent(false);
	}

	public void addCellEditorListener(CellEditorListener l)
	{
		editorListeners.add(CellEditorListener.class, l);
	}

	public void removeCellEditorListener(CellEditorListener l)
	{
		editorListeners.remove(CellEditorListener.class, l);
	}

	private void fireEditingEvent(boolean stopped)
	{
		ChangeEvent event = new ChangeEvent(this);
		// The array alternates class and listener, so the loop starts at length minus 2 and steps
		// by 2; with two listeners the length is 4 and the loop visits indices 2 and then 0.
		Object[] listeners = editorListeners.getListenerList();
		// Listeners are notified last to first, as Swing's own editors do.
		for (int i = listeners.length - 2; i >= 0; i -= 2)
		{
			if (listeners[i] == CellEditorListener.class)
			{
				if (stopped)
					((CellEditorListener) listeners[i + 1]).editingStopped(event);
				else
					((CellEditorListener) listeners[i + 1]).editingCanceled(event);
			}
		}
	}
}
