package com.talrero.caffeine.table;

import com.talrero.caffeine.action.ActionCoordinator;
import com.talrero.caffeine.action.ActionKeys;
import com.talrero.caffeine.action.ActionList;
import com.talrero.caffeine.utils.NonLocalizableConstants;

import java.awt.Component;
import java.awt.Container;
import java.awt.Rectangle;
import java.awt.Window;
import java.awt.event.ActionEvent;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Iterator;
import java.util.List;

import javax.swing.JDialog;
import javax.swing.JMenu;
import javax.swing.JMenuItem;
import javax.swing.JScrollBar;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

public class TableUtils
{
	/**
	 * Stops editing the table when focus is lost. Removes the need to click on the table after editing a cell to commit the edit.
	 * @param aTable the JTable to listen to for focus lost.
	 * @param someEditors a List of Components to listen to focus lost. If focus moves from within the table (measured by focus transitioning to/from a component in this List) the cell is not stopped editing.
	 */
	public static void stopEditingOnFocusLost (final JTable aTable, final List someEditors)
	{
		aTable.addFocusListener(new FocusListener(){
			public void focusLost(FocusEvent e)
			{
				// Outside a dialog the focus-lost handling is deferred with invokeLater, so the
				// new focus owner is known by the time the window is asked for it; inside a dialog
				// it runs at once.
				if (aTable.isEditing() && aTable.getEditorComponent() != null && !isTableInsideDialog(aTable))
				{
					SwingUtilities.invokeLater(new TblEditorFocusLostEvent(aTable, someEditors));
				}

				if (aTable.isEditing() && aTable.getEditorComponent() != null && isTableInsideDialog(aTable))
				{
					focusLostStopEditing(aTable, someEditors);
				}		
			}

			public void focusGained(FocusEvent e){}
		});

		// Each listed editor gets the same handling, so focus leaving an editor component also
		// commits the edit unless focus moves to the table or another listed editor.
		for (Iterator iterator = someEditors.iterator(); iterator.hasNext();)
		{
			Component editor = (Component) iterator.next();

			editor.addFocusListener(new FocusListener(){
				public void focusLost(FocusEvent e)
				{
					if (aTable.isEditing() && aTable.getEditorComponent() != null && !isTableInsideDialog(aTable))
					{
						SwingUtilities.invokeLater(new TblEditorFocusLostEvent(aTable, someEditors));
					}

					if (aTable.isEditing() && aTable.getEditorComponent() != null && isTableInsideDialog(aTable))
					{
						focusLostStopEditing(aTable, someEditors);
					}		
				}

				public void focusGained(FocusEvent e){}
			});
		}
	}

	public static boolean isTableInsideDialog (JTable aTable)
	{
		boolean dialogFound = false;
		Container parent = aTable.getParent();
		// Starts at the table's grandparent and walks up until a JDialog or the top of the
		// hierarchy is reached. A table with no parent throws a NullPointerException at the first
		// getParent call.
		while(!dialogFound)
		{
			parent = parent.getParent();
			if (parent instanceof JDialog)
			{
				dialogFound = true;
			}
			if (parent == null)
			{
				return dialogFound;
			}
		}
		return dialogFound;
	}

	private static void focusLostStopEditing(JTable aTable, List someEditors)
	{
		Window frame = SwingUtilities.windowForComponent(aTable);
		if (frame == null)
		{
			//	Just in case the table is inside a panel that hasn't been added to a frame
			return;
		}

		Component currentFocusOwner = frame.getFocusOwner();

		if (currentFocusOwner == null)
		{
			stopCellEditing(aTable);
			return;
		}

		// Focus is still on the table itself, so the edit stays open.
		if (currentFocusOwner == aTable)
		{
			//	JIC something gets the focus on the table; keep the focus.
			return;
		}

		if (someEditors.contains(currentFocusOwner))
		{
			//	We are interested: do not stop editing on focus lost
			//	Send focus back to the editor
			currentFocusOwner.requestFocus();
			return;
		}

		// Editing survives a menu opening, so menu commands can act on the cell being edited.
		if (currentFocusOwner instanceof JMenuItem || currentFocusOwner instanceof JMenu)
		{
			//	Focus went to a menu: do not stop editing on focus lost
			return;
		}

		//	focus left the editor.
		stopCellEditing(aTable);

		//	Restore focus to the object that now has the focus
		if (currentFocusOwner != null)
		{
			currentFocusOwner.requestFocus();
		}
	}

	public static class TblEditorFocusLostEvent implements Runnable
	{
		private JTable table;
		private List editors;

		public TblEditorFocusLostEvent(final JTable aTable, final List someEditors)
		{
			table = aTable;
			editors = someEditors;
		}

		public void run()
		{
			focusLostStopEditing(table, editors);
		}
	}

	/**
	 * Returns false only when the active editor refuses to stop, for example on an invalid value;
	 * with no edit in progress it returns true.
	 */
	public static boolean stopCellEditing (JTable aTable)
	{
		if (aTable.isEditing() && aTable.getCellEditor() != null)
		{

			return aTable.getCellEditor().stopCellEditing();
		}

		return true;
	}

	public static void setRowHeight (JTable aTable)
	{
		aTable.setRowHeight(NonLocalizableConstants.TABLE_ROW_HEIGHT);
	}

	public static class SelectAllAction extends ActionKeys
	{
		private JTable table;
		public SelectAllAction(JTable aTable, ActionList someActions)
		{
			super(someActions, "select-all");
			table = aTable;
		}

		public void actionPerformed(ActionEvent e)
		{
			// Clearing first means an empty table ends with no selection; with 5 rows the range
			// selected is 0 to 4.
			table.clearSelection();
			int lastRowIndex = table.getRowCount() - 1;
			if (lastRowIndex >= 0)
			{
				table.addRowSelectionInterval(0, lastRowIndex);
			}
			// Lets a table that coordinates actions refresh which actions are enabled after the
			// selection has changed.
			if (table instanceof ActionCoordinator.ActionHandler)
			{
				ActionCoordinator.ActionHandler actionHandler = (ActionCoordinator.ActionHandler)table;
				actionHandler.updateActionList();
			}
		}
	}


/**
 * Install a listener that ensures that when a row is added the scroll pane
 * scrolls to make it visible.
 */
 
	public static void installAdjustmentListener(final JTable aTable, JScrollPane aScrollPane)
	{
		JScrollBar verticalScrollBar = aScrollPane.getVerticalScrollBar();

		MaxAdjustmentListener adjustmentListener = new MaxAdjustmentListener(verticalScrollBar);
		Runnable postAddRow = new Runnable(){

			public void run()
			{
				// Assumes the added row is the last one; with an empty table the index is -1.
				int newRowNumber = aTable.getRowCount() - 1;
				Rectangle cellRect = aTable.getCellRect(newRowNumber, 0, true);
				aTable.scrollRectToVisible(cellRect);
			}
		};
 
		adjustmentListener.setRunnable(postAddRow);
		adjustmentListener.install();
	}

	//	Satisfy Java
	private TableUtils(){}

    public static void main(String[] args)
    {
		new TableUtils();
    }
}
