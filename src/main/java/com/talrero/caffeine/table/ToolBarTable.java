package com.talrero.caffeine.table;

import com.talrero.caffeine.ApplicationMediator;
import com.talrero.caffeine.DefaultFrame;
import com.talrero.caffeine.action.ActionCoordinator;
import com.talrero.caffeine.action.ActionKeys;
import com.talrero.caffeine.action.ActionList;
import com.talrero.caffeine.action.DefaultActionList;
import com.talrero.caffeine.action.UndoManager;
import com.talrero.caffeine.action.UndoableAction;
import com.talrero.caffeine.i18n.CaffeineStrings;
import com.talrero.caffeine.i18n.Icons;
import com.talrero.caffeine.utils.CaffeineUtils;
import com.talrero.caffeine.utils.ClipboardItem;
import com.talrero.caffeine.utils.Modifiable;
import com.talrero.caffeine.utils.NonLocalizableConstants;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Window;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusAdapter;
import java.awt.event.FocusEvent;
import java.awt.event.InputEvent;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.Vector;

import javax.swing.Box;
import javax.swing.BoxLayout;
import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.InputMap;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JScrollBar;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.table.JTableHeader;
import javax.swing.table.TableColumnModel;

/**
 * Table with a button panel and undoable row and column manipulation actions.
 */
public abstract class ToolBarTable extends CaffeineTable implements Modifiable,
		ActionCoordinator.ActionHandler, ActionListener {

	/*
	 * Our own table model.
	 */
	protected CaffeineTableModel gTableModel;

	private JPanel gPanel;

	private boolean gAreButtonsEnabled = true;

	private boolean gModified = false;

	protected DefaultActionList gActions = new DefaultActionList();

	UndoManager gUndoManager = new UndoManager(false);

	TableButtonPanel buttonPanel;

	JButton gAddRowButton;
	private JButton gInsertRowButton; 
	
	private JButton gAddColumnButton;

	private JButton gRemoveRowButton;

	private JButton gRemoveColumnButton;

	private MaxAdjustmentListener gAdjustmentListener;

	private CurrentRowListener gRowAdjustmentListener;

	/*
	 * Keys for various modification functions.
	 */
	private KeyStroke gUndoKey = KeyStroke
			.getKeyStroke(KeyEvent.VK_Z, InputEvent.CTRL_MASK, false);

	private KeyStroke gRedoKey = KeyStroke
			.getKeyStroke(KeyEvent.VK_R, InputEvent.CTRL_MASK, false);

	protected KeyStroke gAddRowKey = KeyStroke.getKeyStroke(KeyEvent.VK_INSERT, 0, false);

	private KeyStroke gAddColumnKey = KeyStroke.getKeyStroke(
			KeyEvent.VK_INSERT, InputEvent.CTRL_MASK, false);

	protected KeyStroke gRemoveRowKey = KeyStroke.getKeyStroke(KeyEvent.VK_DELETE,
			0, false);

	private KeyStroke gRemoveColumnKey = KeyStroke.getKeyStroke(
			KeyEvent.VK_DELETE, InputEvent.CTRL_MASK, false);

	/**
	 * Indicates whether this table is to be rendered as read-only.
	 */
	boolean gIsEditable;

	public ToolBarTable() {
		super();
		initialize();
	}

	void initialize() {

		// Ensure our custom table model is set.
		gTableModel = new CaffeineTableModel();
		// Installs a fresh CaffeineTableModel, which all row and column operations use through
		// gTableModel. The preferred height fits 8 rows.
		setModel(gTableModel);
		setPreferredSize(-1, getRowHeight() * 8);

		init();

		addKeyListener(new KeyAdapter() {
			@Override
			public void keyReleased(KeyEvent e) {
				KeyStroke keyHit = KeyStroke.getKeyStrokeForEvent(e);
				// Any registered editing shortcut, including copy, marks the table modified when
				// the key is released.
				boolean equalsRegisteredKey = keyHit.equals(gUndoKey)
						|| keyHit.equals(gRedoKey)
						|| keyHit.equals(gAddRowKey)
						|| keyHit.equals(gAddColumnKey)
						|| keyHit.equals(gRemoveRowKey)
						|| keyHit.equals(gRemoveColumnKey)
						|| keyHit.equals(NonLocalizableConstants.CUT_KEY)
						|| keyHit.equals(NonLocalizableConstants.COPY_KEY)
						|| keyHit.equals(NonLocalizableConstants.PASTE_KEY);
				if (equalsRegisteredKey) {
					setModified(true);
				}
			}
		});

		// The action fields are initialized as field initializers. These run before this
		// constructor body, so they already exist when registered here.
		registerKeyboardAction(gUndoAction, gUndoKey,
				WHEN_FOCUSED);
		registerKeyboardAction(gRedoAction, gRedoKey,
				WHEN_FOCUSED);
		registerKeyboardAction(gAddRowAction, gAddRowKey,
				WHEN_FOCUSED);
		registerKeyboardAction(gAddColumnAction, gAddColumnKey,
				WHEN_FOCUSED);
		registerKeyboardAction(gRemoveRowAction, gRemoveRowKey,
				WHEN_FOCUSED);
		registerKeyboardAction(gRemoveColumnAction, gRemoveColumnKey,
				WHEN_FOCUSED);
		registerKeyboardAction(gCutAction, NonLocalizableConstants.CUT_KEY,
				WHEN_FOCUSED);
		registerKeyboardAction(gCopyAction, NonLocalizableConstants.COPY_KEY,
				WHEN_FOCUSED);
		registerKeyboardAction(gPasteAction, NonLocalizableConstants.PASTE_KEY,
				WHEN_FOCUSED);

		enableTableSelectionByClickingOnBackground();
		handleFocusLostFromCellEditor();
		setSurrendersFocusOnKeystroke(true);
	}
	
	/**
	 * Listens for focus leaving the cell editor component so that editing can
	 * be stopped.
	 */
	void handleFocusLostFromCellEditor()  {
		getCellEditorComponent().addFocusListener(new FocusAdapter() {
			@Override
			public void focusLost(FocusEvent e) {
				ToolBarTable.this.proxyForFocusLost();				
			}
		});
	}
	
	private void enableTableSelectionByClickingOnBackground() {

		/*
		 * handle click on free table area:
		 */
		gScrollPane.addMouseListener(new MouseAdapter() {
			@Override
			public void mousePressed(MouseEvent e) {
				doClickOnTable();
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				doClickOnTable();
			}

			@Override
			public void mouseClicked(MouseEvent e) {
				doClickOnTable();
			}

			// A click on the empty scroll pane area ends editing everywhere in the window, takes
			// focus and clears the selection.
			private void doClickOnTable() {		
				stopAllTblEditorEditing(getParentPanel());				
				requestFocus();
				getSelectionModel().clearSelection();
				stopCellEditing();
			}
		});

	}

	/*
	 * Stops editing when the cell editor loses focus, but only while a cell
	 * is actually being edited.
	 */
	private void proxyForFocusLost() {
		// Only acts while a cell is being edited and an editor component exists. Otherwise focus
		// loss needs no handling.
		if (!isEditing()) {
			return;
		}
		if (getEditorComponent() == null) {
			return;
		}
		/*
		 * Inside a JDialog stop editing right away, otherwise defer it.
		 */
		if (isTableInsideDialog()) {
			focusLostStopEditing();
		} else {
			SwingUtilities.invokeLater(new Runnable() {
				public void run() {
					focusLostStopEditing();
				}
			});
		}
	}

	private Container getParentPanel() {
		Container parent = getParent();
		boolean mainParentPanelFound = false;
		// Returns the ancestor whose parent is the window, either a JDialog or a JFrame. If none
		// exists it returns the topmost container reached. That container is the root searched by
		// stopAllTblEditorEditing.
		while (parent != null && parent.getParent() != null
				&& mainParentPanelFound == false) {
			if (parent.getParent() instanceof JDialog) {
				mainParentPanelFound = true;
				break;
			} else if (parent.getParent() instanceof JFrame) {
				mainParentPanelFound = true;
				break;
			}
			parent = parent.getParent();
		}
		return parent;
	}

	private void stopTableCellEditing(ToolBarTable table) {
		// Skips this table, so only the other tables in the window lose their edit and selection.
		if (table != this && table.isEditing()) {
			table.stopCellEditing();
			table.clearSelection();
		}
	}

	private void stopAllTblEditorEditing(Container component) {
		int count = component.getComponentCount();
		for (int i = 0; i < count; i++) {
			Component subComponent = component.getComponent(i);
			// Nested ToolBarTables are not searched further. Other Swing containers are searched
			// recursively, and plain AWT components are skipped.
			if (subComponent instanceof ToolBarTable) {
				stopTableCellEditing(((ToolBarTable) subComponent));
				continue;
			} else if (subComponent instanceof JComponent) {
				stopAllTblEditorEditing((JComponent) subComponent);
			} else {
				continue;
			}
		}
	}

	public void setReadOnlyState(boolean editable) {
		gIsEditable = editable;
		gTableModel.setCellEditable(gIsEditable);
		setReadonlyBackground(gIsEditable);
		setButtonsEnabled(gIsEditable);
		if (!editable) {
			// In read-only mode every modifying key binding is removed. The copy binding stays,
			// since copying does not change the table.
			unregisterKeyboardAction(gRemoveRowKey);
			unregisterKeyboardAction(gAddRowKey);
			unregisterKeyboardAction(gUndoKey);
			unregisterKeyboardAction(gRedoKey);
			unregisterKeyboardAction(gAddColumnKey);
			unregisterKeyboardAction(gRemoveColumnKey);
			unregisterKeyboardAction(NonLocalizableConstants.CUT_KEY);
			unregisterKeyboardAction(NonLocalizableConstants.PASTE_KEY);
		} else {
			InputMap map = getInputMap();
			// Re-registers only bindings that are missing, so switching back to editable several
			// times does not add duplicates.
			if (map.get(gRemoveRowKey) == null) {
				registerKeyboardAction(gRemoveRowAction, gRemoveRowKey,
						WHEN_FOCUSED);
			}
			if (map.get(gAddRowKey) == null) {
				registerKeyboardAction(gAddRowAction, gAddRowKey,
						WHEN_FOCUSED);
			}
			if (map.get(gUndoKey) == null) {
				registerKeyboardAction(gUndoAction, gUndoKey,
						WHEN_FOCUSED);
			}
			if (map.get(gRedoKey) == null) {
				registerKeyboardAction(gRedoAction, gRedoKey,
						WHEN_FOCUSED);
			}
			if (map.get(gAddColumnKey) == null) {
				registerKeyboardAction(gAddColumnAction, gAddColumnKey,
						WHEN_FOCUSED);
			}
			if (map.get(gRemoveColumnKey) == null) {
				registerKeyboardAction(gRemoveColumnAction, gRemoveColumnKey,
						WHEN_FOCUSED);
			}
			if (map.get(NonLocalizableConstants.CUT_KEY) == null) {
				registerKeyboardAction(gCutAction,
						NonLocalizableConstants.CUT_KEY,
						WHEN_FOCUSED);
			}
			if (map.get(NonLocalizableConstants.PASTE_KEY) == null) {
				registerKeyboardAction(gPasteAction,
						NonLocalizableConstants.PASTE_KEY,
						WHEN_FOCUSED);
			}
		}
	}

	public void focusLostStopEditing() {

		Window frame = SwingUtilities.windowForComponent(this);

		if (frame == null) {
			return;
		}

		Component currentFocusOwner = frame.getFocusOwner();

		// With no focus owner in the window, focus has left it, so editing is stopped.
		if (currentFocusOwner == null) {
			stopCellEditing();
			return;
		}

		/*
		 * If the table itself owns the focus, keep editing.
		 */
		if (currentFocusOwner == this) {
			return;
		}

		/*
		 * If focus went to the internal component of DefaultCellEditor,
		 * we should not stop editing
		 */
		if (currentFocusOwner == getCellEditorComponent()) {
			return;
		}

		/*
		 * Stop editing, and manually pass focus back to the component that
		 * should have it.
		 */
		stopCellEditing();
		if (currentFocusOwner != null) {
			currentFocusOwner.requestFocus();
		}

	}

	private void init() {

		gPanel = new JPanel(new BorderLayout(3, 0));

		gPanel.add(super.getComponentForLayout(), BorderLayout.CENTER);

	}

	/**
	 * Registers this table's actions with the coordinator.
	 * 
	 * @param coordinator
	 *            An object in charge of updating the state of actions.
	 */
	public void registerActions(ActionCoordinator coordinator) {
		coordinator.register(gActions, this, 0);
	}

	/**
	 * Unregisters this table's actions from the coordinator.
	 * 
	 * @param coordinator
	 *            The action coordinator that processing action events.
	 */
	public void unregisterActions(ActionCoordinator coordinator) {
		coordinator.unregister(gActions, this, 0);
	}

	/*
	 * Sets the model dirty flag.
	 */
	public void setModified(boolean modified) {
		// Each change of the dirty flag refreshes every action list through the coordinator.
		gModified = modified;

		CaffeineUtils.logWithLevel("setModified: ", this.getClass().getName()
				+ ": " + (new Boolean(gModified)).toString(),
				8);

		/*
		 * Enable/disable all actions as necessary.
		 */
		updateAllActionLists();
	}

	public boolean isModified() {
		return gModified;
	}

	/*
	 * In addition to what the base class does, we also check if we are disabled.
	 */
	@Override
	public boolean isCellEditable(int row, int column) {

		/*
		 * Check if disabled.
		 */
		if (!isEnabled())
			return false;

		return super.isCellEditable(row, column);
	}

	/**
	 * Buttons are hidden, not disabled. When called before addButtons, the flag stops the panel
	 * from being created at all.
	 */
	public void setButtonsEnabled(boolean enabled) {
		gAreButtonsEnabled = enabled;
		if (buttonPanel != null) {
			buttonPanel.setVisible(enabled);
		}
	}

	boolean isButtonsEnabled() {
		return gAreButtonsEnabled;
	}

	/**
	 * Override the "component to layout" call so we can add in the toolbar.
	 * 
	 * @return The component to include in a custom layout.
	 */
	public JComponent getComponentForLayout() {
		return gPanel;
	}

	/* (non-Javadoc)
	 * @see javax.swing.event.ListSelectionListener#valueChanged(javax.swing.event.ListSelectionEvent)
	 */
	public void valueChanged(ListSelectionEvent e) {
		super.valueChanged(e);
		// Selection events can arrive before initialization finishes, so action states are
		// refreshed only afterwards.
		if (!gVariablesInitialized) {
			// skip until the table is fully initialized
			return;
		}
		updateActionList();
	}
	
	/**
	 * Abstract method. Implemented to provide subclass specific table row for
	 * new row.
	 * 
	 * @return The data for the new row.
	 */
	protected abstract Object createRowData();

	/**
	 * Abstract method. Implemented to provide subclass specific column model
	 * for new column.
	 * 
	 * @return The data for the new column.
	 */
	protected abstract Object createColumnData();

	/**
	 * Abstract method. Implemented to provide clone for subclass specific copy
	 * to clipboard functionality.
	 * 
	 * @return The cloned data.
	 */
	protected abstract Object cloneData(Object data);

	/**
	 * Abstract method. Implemented to provide the clipboard data flavor of
	 * this table.
	 * 
	 * @return The DataFlavor associated with the cloned data object.
	 */
	protected abstract DataFlavor getDataFlavor();

	/**
	 * Public method to programmatically add a row to the table.
	 */
	public void addRow() {
		/*
		 * Add a new column if we have none.
		 */
		if (getColumnCount() <= 0) {
			addColumn();
		}

		/*
		 * Get some new data to add to the table, then call the other version of
		 * this method to actually update the table. Note it is up the subclass
		 * to ensure that this method returns an Object representing a new row
		 * properly-formatted for this table implementation.
		 */
		Object data = createRowData();
		addRow(data);
	}

	/**
	 * Private method to add a row to the table. Also used by undo/redo. Data
	 * that is not a Vector matching the column count is ignored.
	 * 
	 * @param region
	 *            The data to add as a new row.
	 */
	private void addRow(Object region) {
		if (region instanceof Vector
				&& ((Vector) region).size() == gTableModel.getColumnCount()) {

			/*
			 * Make sure we accept any outstanding edit changes.
			 */
			if (isEditing()) {
				stopCellEditing();
			}

			/*
			 * Add the new row.
			 */
			gTableModel.addRow((Vector) region);

			/*
			 * Mark the model as dirty.
			 */
			setModified(true);

			/*
			 * Monitor the scrolling component and ensure that we edit the right
			 * cell once the scrolling has done its thing.
			 */
			installAdjustmentListener();
			// Stops editing in the other ToolBarTables of the same window before starting to edit
			// here. Otherwise two tables could hold active editors at once.
			stopAllTblEditorEditing(getParentPanel());
			// Starts editing the first cell of the appended row. installAdjustmentListener also
			// re-applies the edit after the scroll bar moves to the new bottom.
			editCellAt(getRowCount() - 1, 0);
		}
	}
	
	public void insertNewRow(int row ) {
		/*
		 * Add a new column if we have none.
		 */
		if (getColumnCount() <= 0) {
			addColumn();
		}

		/*
		 * Get some new data to add to the table, then call the other version of
		 * this method to actually update the table. Note it is up the subclass
		 * to ensure that this method returns an Object representing a new row
		 * properly-formatted for this table implementation.
		 */
		Object data = createRowData();
		insertNewRow(row, data);
	}
	
	private void insertNewRow(int row, Object region) {
		if (region instanceof Vector
				&& ((Vector) region).size() == gTableModel.getColumnCount()) {

			/*
			 * Make sure we accept any outstanding edit changes.
			 */
			if (isEditing()) {
				stopCellEditing();
			}

			/*
			 * Insert the new row.
			 */
			gTableModel.insertRow(row , (Vector) region);

			/*
			 * Mark the model as dirty.
			 */
			setModified(true);

			/*
			 * Monitor the scrolling component and ensure that we edit the right
			 * cell once the scrolling has done its thing.
			 */
			installNewRowListener();
			stopAllTblEditorEditing(getParentPanel());
			grabFocus();
			editCellAt(row, 0);
		}
	}

	/**
	 * Registers a listener that will fire following insertion of a new row.
	 * Used to ensure that a cell editor is activated after several UI events
	 * are processed.
	 */
	void installNewRowListener() {
		JScrollBar verticalScrollBar = gScrollPane.getVerticalScrollBar();
		// A new listener is made for each insert. It captures the selected row at install time and
		// later refocuses the default editor's component so typing goes into the new cell.
		gRowAdjustmentListener = new CurrentRowListener(verticalScrollBar,
				getSelectedRow(), this);

		Runnable postAddRow = new Runnable() {
			public void run() {
				int newRowNumber = getSelectedRow();
				editNewRow(newRowNumber);
				DefaultCellEditor objectEditor = (DefaultCellEditor) getDefaultEditor(Object.class);
				Component editorComponent = objectEditor.getComponent();
				editorComponent.requestFocus();
			}
		};

		gRowAdjustmentListener.setRunnable(postAddRow);
		gRowAdjustmentListener.install();
	}

	/**
	 * Registers a listener that will fire following insertion of a new row.
	 * Used to ensure that a cell editor is activated after several UI events
	 * are processed.
	 */
	private void installAdjustmentListener() {

		// The listener and its runnable are created once and reused. Each call only installs it
		// again.
		if (gAdjustmentListener == null) {
			JScrollBar verticalScrollBar = gScrollPane.getVerticalScrollBar();
			gAdjustmentListener = new MaxAdjustmentListener(verticalScrollBar);

			Runnable postAddRow = new Runnable() {
				public void run() {
					int newRowNumber = getRowCount() - 1;
					editNewRow(newRowNumber);
				}
			};

			gAdjustmentListener.setRunnable(postAddRow);
		}

		gAdjustmentListener.install();
	}

	/**
	 * Adds a new column to the table. Allows subclasses to provide specific
	 * column data as well.
	 */
	void addColumn() {
		// New columns are named after their index. For example, with 3 existing columns the new
		// one is inserted at index 3 and named "3". The very first column is created empty,
		// without createColumnData, because there are no rows to fill.
		int columnCount = gTableModel.getColumnCount();

		if (columnCount == 0) {
			gTableModel.addColumn(Integer.toString(columnCount));
		} else {
			Vector data = (Vector) createColumnData();
			gTableModel.insertColumn(data, columnCount, Integer
					.toString(columnCount));
		}

		adjustView();
		grabFocus();
		// If the current editor rejects its value, the new column is neither selected nor marked
		// as a modification.
		if (!stopCellEditing()) {
			return;
		}

		editNewColumn(columnCount);
		setModified(true);
	}

	private void editNewColumn(int col) {

		grabFocus();
		clearSelection();
		addColumnSelectionInterval(col, col);
		int rowCount = gTableModel.getRowCount();
		if (rowCount > 0) {
			addRowSelectionInterval(0, 0);
		}
	}

	/**
	 * Removes all selected rows or all rows.
	 * 
	 * @param removeAll
	 *            True to remove all rows, regardless of row selection.
	 */
	void removeRow(boolean removeAll) {

		if (gTableModel.getRowCount() < 1) {
			return;
		}

		if (removeAll) {

			/*
			 * Make sure we accept any outstanding edit changes.
			 */
			stopCellEditing();
			// Clears the rows both through the model count and on the underlying data vector
			// itself.
			gTableModel.setNumRows(0);
			gTableModel.getDataVector().removeAllElements();
			setModified(true);
			return;
		}

		removeRows(getSelectedRows());
	}

	/**
	 * Iterates over all (possibly selected) rows backwards and removes them
	 * from the table.
	 * 
	 * @param rows
	 *            The rows to remove.
	 */
	private void removeRows(int[] rows) {

		if (rows == null || rows.length <= 0) {
			return;
		}

		for (int i = 0; i < rows.length; i++) {
			// Walks the indices from last to first, so removing a row never shifts an index still
			// waiting to be removed. For example, with [1,3,4] it removes 4, then 3, then 1. Going
			// forwards would remove 1 and then hit the rows that were at 4 and 5. This assumes the
			// array is ascending, as getSelectedRows returns it.
			int selected = rows[rows.length - i - 1];
			removeRow(selected);
		}

	}

	/**
	 * Removes the selected row from the table model and repaints.
	 */
	void removeRow2(int selected) {

		/*
		 * Always ensure we stop the current editor.
		 */
		stopCellEditing();
		gTableModel.removeRow(selected);

		int next = selected;

		// After a removal, the row that moved into the freed index is edited next. When the last
		// row was removed, the new last row is edited instead. For example, removing row 4 of 5
		// leaves 4 rows, so row 3 is edited. With no rows left, next is -1 and nothing is edited.
		if (next > gTableModel.getRowCount() - 1) {
			next = gTableModel.getRowCount() - 1;
		}

		if (next > -1) {
			grabFocus();
			clearSelection();
			addRowSelectionInterval(next, next);
		}
		setModified(true);
	}

	public void removeRow(int selected) {

		/*
		 * Always ensure we stop the current editor.
		 */
		stopCellEditing();
		gTableModel.removeRow(selected);

		int next = selected;

		if (next > gTableModel.getRowCount() - 1) {
			next = gTableModel.getRowCount() - 1;
		}

		if (next > -1) {
			editNewRow(next);
		}
		setModified(true);
	}

	/**
	 * Removes the selected column from the table model and repaints.
	 */
	void removeColumn() {

		/*
		 * Ensure we stop the current editor.
		 */
		stopCellEditing();
		int selectedColumn = getSelectedColumn();

		/*
		 * Update the table.
		 */
		removeColumn(selectedColumn);
	}

	/**
	 * Remove a single table column.
	 * 
	 * @param selectedColumn
	 *            The column to remove.
	 */
	private void removeColumn(int selectedColumn) {

		/*
		 * Remove the appropriate column.
		 */
		if (selectedColumn != -1) {
			gTableModel.removeColumn(selectedColumn);

			/*
			 * Ensure selection model is not hosed.
			 */
			if (selectedColumn >= gTableModel.getColumnCount()) {
				selectedColumn = gTableModel.getColumnCount() - 1;
			}

			if (gTableModel.getColumnCount() >= 1) {
				editNewColumn(selectedColumn);
			} else if (gTableModel.getColumnCount() == 1) {
				editNewColumn(0);
			}
		} else {
			// With no column selected, the last column is removed instead, if there is one.
			int columnCount = gTableModel.getColumnCount();
			if (columnCount > 0) {
				gTableModel.removeColumn(gTableModel.getColumnCount() - 1);
			}
		}

		// A table without columns keeps no rows, so all rows are dropped as well.
		if (gTableModel.getColumnCount() == 0)
			removeRow(true);

		/*
		 * Force repaint of view and model.
		 */
		getSelectionModel().clearSelection();
		adjustView();
		setModified(true);
	}

	public void editingStopped(ChangeEvent e) {
		super.editingStopped(e);
		setModified(true);
	}

	/*
	 * Overloaded to account for column remapping.
	 * 
	 * @see javax.swing.JTable#setValueAt(java.lang.Object, int, int)
	 */
	public void setValueAt(Object aValue, int row, int column) {
		// Indices outside the view are ignored rather than passed on to the model. The view column
		// is converted to the model column because columns may have been reordered.
		if (row < 0 || row >= getRowCount()) {
			return;
		}
		if (column < 0 || column >= getColumnCount()) {
			return;
		}

		getModel().setValueAt(aValue, row, convertColumnIndexToModel(column));
	}

	/*
	 * Select and begin editing the given row.
	 */
	void editNewRow(int row) {

		grabFocus();
		clearSelection();

		/*
		 * Fall back to the first row if the row is out of range.
		 */
		if (row < 0 || row >= gTableModel.getRowCount()) {
			row = 0;
		}

		addRowSelectionInterval(row, row);

		// Edits the first column whose cell accepts editing and selects only that column. If none
		// accepts, the row stays selected with no column.
		for (int i = 0; i < gTableModel.getColumnCount(); i++) {
			boolean editing = editCellAt(row, i);
			if (editing == true) {
				addColumnSelectionInterval(i, i);
				break;
			}
		}
		requestFocus();

	}

	/**
	 * Stop editing the current cell.
	 * 
	 * @return True if there is nothing to stop or if editing can be stopped.
	 */
	public boolean stopCellEditing() {
		// Returns false only when an active editor refuses to stop, for example because its value
		// does not validate. Callers use this to abort follow-up steps.
		if (isEditing() && getCellEditor() != null) {
			return getCellEditor().stopCellEditing();
		}
		return true;
	}

	/**
	 * Object-oriented remove by the object itself.
	 * 
	 * @param values
	 *            The row to remove.
	 */
	private void removeRow(Object values) {

		int row = getRowByValues(values);
		removeRow(row);
	}

	/**
	 * Object-oriented insert of a column.
	 * 
	 * @param data
	 *            The column to insert.
	 * @param column
	 *            The column for the table model.
	 * @param name
	 *            The column name.
	 */
	private void addColumn(Vector data, int column, String name) {
		// Removing the only column dropped the rows, so they come back with it.
		if (gTableModel.getColumnCount() == 0) {
			gTableModel.setNumRows(data.size());
		}
		if (data.size() == getRowCount()) {
			stopCellEditing();
			gTableModel.insertColumn(data, column, name);
			editNewRow(0);
		}
	}

	/**
	 * Object-oriented method to search this table model and return the index of
	 * the specified row.
	 * 
	 * @param values
	 *            The Vector representing the table row.
	 * @return The index of the row.
	 */
	private int getRowByValues(Object values) {
		if (values instanceof Vector) {
			Vector data = gTableModel.getDataVector();
			for (int i = 0; i < gTableModel.getRowCount(); i++) {
				// Matches by identity, not equals. Only the very Vector object stored in the model
				// is found, and a copy with the same values gives -1.
				if (values == data.elementAt(i)) {
					return i;
				}
			}
		}
		return -1;
	}

	/**
	 * Object-oriented insert. Assumes that the number of columns is invariant.
	 * 
	 * @param region
	 *            Region to add as a new row.
	 * @param pos
	 *            Row to be inserted at.
	 */
	private void insertRow(Object region, int pos) {
		if (region instanceof Vector
				&& ((Vector) region).size() == gTableModel.getColumnCount()) {
			/*
			 * Ensure we stop the current editor.
			 */
			stopCellEditing();
			gTableModel.insertRow(pos, (Vector) region);
			editNewRow(pos);
			setModified(true);
		}
	}

	/**
	 * Convenience method to set the column names.
	 * 
	 * @param columnNames
	 *            The column names to set.
	 */
	public void setColumnNames(String[] columnNames) {
		gTableModel.setColumnIdentifiers(columnNames);
	}

	/**
	 * Enables/disables all actions and models, regardless of how they have been
	 * registered.
	 */
	public void updateAllActionLists() {
		ActionCoordinator.updateAllActionLists(this);
	}

	/**
	 * Enables/disables local actions only. Any local action whose enablement
	 * state depends on some criteria other than mere editability is checked
	 * here.
	 */
	public void updateActionList() {

		/*
		 * Enable/disable all actions as necessary.
		 */
		gAddRowAction.setEnabled(canAddRow());
		gInsertRowAction.setEnabled(canInsertRow());
		gSelectAllAction.setEnabled(getRowCount() > 0);
		gAddColumnAction.setEnabled(canAddColumn());
		gRemoveRowAction.setEnabled(canRemoveRow());
		gRemoveColumnAction.setEnabled(canRemoveColumn());
		gNewAction.setEnabled(canNewAction());
		gCutAction.setEnabled(canCutAction());
		gCopyAction.setEnabled(canCopyAction());
		gPasteAction.setEnabled(canPasteAction());
		gDeleteAction.setEnabled(canDeleteAction());
		gUndoAction.setEnabled(gUndoManager.canUndo());
		gRedoAction.setEnabled(gUndoManager.canRedo());
		gMoveRowUpAction.setEnabled(canMoveRowUpAction());
		gMoveRowDownAction.setEnabled(canMoveRowDownAction());

		// The row buttons follow the enablement of their actions. Each is touched only once
		// addButtons has created it.
		if (gRemoveRowButton != null) {
			gRemoveRowButton.setEnabled(gRemoveRowAction.isEnabled());
		}

		if (gInsertRowButton != null) {
			gInsertRowButton.setEnabled(gInsertRowAction.isEnabled());
		}		
	}

	/**
	 * Always allow a row to be added.
	 * 
	 * @return True. We can always add a row.
	 */
	private static boolean canAddRow() {
		return true;
	}
	
	private boolean canInsertRow() {
		return getSelectedRow() != -1;
	}

	/**
	 * Always allow a column to be added. There is no restriction on spreadsheet
	 * width.
	 * 
	 * @return True. We can always add a column.
	 */
	private static boolean canAddColumn() {
		return true;
	}

	/**
	 * Determines whether any rows have been selected.
	 * 
	 * @return True if we can remove a row.
	 */
	private boolean canRemoveRow() {
		int[] rowsSelected = getSelectedRows();
		boolean areAnyRowsSelected = rowsSelected != null
				&& rowsSelected.length > 0;
		return areAnyRowsSelected;

	}

	/**
	 * Determines if any columns are selected.
	 * 
	 * @return True if a column has been selected.
	 */
	private boolean canRemoveColumn() {

		/*
		 * We require a read/write model.
		 */
		if (!gTableModel.gCellEditable) {
			// Column removal and paste both depend on the model's cell editability, which
			// setReadOnlyState controls.
			return false;
		}

		if (getSelectedColumn() > -1) {
			return true;
		}

		return false;
	}

	/**
	 * Always allow creation of a new model item in the table.
	 * 
	 * @return True if we can process a new action.
	 */
	private static boolean canNewAction() {
		return canAddRow();
	}

	/**
	 * Allow cutting whenever any row is selected.
	 * 
	 * @return True if any row is selected.
	 */
	private boolean canCutAction() {
		return canRemoveRow();
	}

	/**
	 * Enable the copy action when rows are selected.
	 * 
	 * @return True if copy is enabled.
	 */
	private boolean canCopyAction() {
		int[] rowsSelected = getSelectedRows();
		boolean areAnyRowsSelected = rowsSelected != null
				&& rowsSelected.length > 0;
		return areAnyRowsSelected;
	}

	/**
	 * Enable the paste action only when there is compatible data on the
	 * clipboard.
	 * 
	 * @return True if paste is enabled.
	 */
	private boolean canPasteAction() {

		/*
		 * We require a read/write model.
		 */
		if (!gTableModel.gCellEditable) {
			return false;
		}

		Transferable clipboardObject = ApplicationMediator.getInstance()
				.getClipboardContents();
		// Paste is enabled only when the clipboard offers this table's own data flavor.
		return ((clipboardObject != null) && clipboardObject
				.isDataFlavorSupported(getDataFlavor()));
	}

	/**
	 * Enable the delete action whenever any rows are selected.
	 * 
	 * @return True if any row is selected.
	 */
	private boolean canDeleteAction() {
		return canRemoveRow();
	}

	/**
	 * Enable the "Move Up" action if any group of rows are selected and the
	 * index of the first row selected is not the first row of data.
	 * 
	 * @return True if the rows are enabled for moving.
	 */
	private boolean canMoveRowUpAction() {
		int[] rows = getSelectedRows();
		// Moving up needs a selection whose first row is not row 0.
		if (rows == null || rows.length < 1 || rows[0] == 0) {
			return false;
		}
		return true;
	}

	/**
	 * Enable the "Move Down" action unless the selected row is the last row
	 * of data.
	 * 
	 * @return True if the rows are enabled for moving.
	 */
	private boolean canMoveRowDownAction() {

		// With nothing selected, getSelectedRow is -1, so this is false only for an empty table.
		// Moving down is offered for any other selection that does not end on the last row.
		if (getSelectedRow() == getRowCount() - 1) {
			return false;
		}
		return true;

	}

	/**
	 * ActionListener. Handles the buttons added to the table.
	 * 
	 * @param e
	 *            The button event.
	 */
	public void actionPerformed(ActionEvent e) {

		Object source = e.getSource();
		// Buttons delegate to the same actions as the key bindings, so both paths behave alike.
		if (source == gAddRowButton) {
			gAddRowAction.actionPerformed(e);
		}

		if (source == gInsertRowButton) {
			gInsertRowAction.actionPerformed(e);
		}		
		if (source == gAddColumnButton) {
			gAddColumnAction.actionPerformed(e);
		}

		if (source == gRemoveRowButton) {
			gRemoveRowAction.actionPerformed(e);
		}

		if (source == gRemoveColumnButton) {
			gRemoveColumnAction.actionPerformed(e);
		}
	}

	/**
	 * Adds the button panel used when the table is editable.
	 * 
	 * @param rowsAndColumns
	 *            Indicates whether we support column insertion/deletion.
	 */
	public void addButtons(boolean rowsAndColumns) {

		// Read-only tables get no button panel.
		if (!isButtonsEnabled()) {
			return;
		}
		buttonPanel = new TableButtonPanel(rowsAndColumns);
		gPanel.add(buttonPanel, BorderLayout.EAST);
	}

	/**
	 * Method used to add a button to the button container.
	 * 
	 * @param imageFile
	 * @param container
	 */
	JButton addAButton(String imageFile, Container container,
			String toolTipText) {
		JButton button = ActionCoordinator.createButton(imageFile, toolTipText, 0, 0);
		button.setEnabled(true);
		container.add(button);
		return button;
	}

	/**
	 * Enable the column selection by clicking on the header.
	 */
	@SuppressWarnings("serial")
	void addColumnSelection() {

		MouseAdapter headerListener = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
				TableColumnModel columnModel = getColumnModel();
				int viewColumn = columnModel.getColumnIndexAtX(e.getX());
				// The header position gives a view column, which is converted to the model index
				// before selecting.
				int selectedColumn = convertColumnIndexToModel(viewColumn);

				// Clicking a header selects the whole column and turns on column selection. The
				// table listener below switches back to row selection on the next mouse release in
				// the table.
				if (e.getClickCount() == 1 && selectedColumn != -1) {
					stopCellEditing();
					setColumnSelectionAllowed(true);
					clearSelection();
					addColumnSelectionInterval(selectedColumn, selectedColumn);
					stopAllTblEditorEditing(getParentPanel());
					grabFocus();
				}
			}
		};
		JTableHeader tableHeader = getTableHeader();
		tableHeader.addMouseListener(headerListener);

		MouseAdapter tableListener = new MouseAdapter() {
			@Override
			public void mouseClicked(MouseEvent e) {
			}

			@Override
			public void mouseReleased(MouseEvent e) {
				int row = getSelectedRow();
				// Undoes the column mode a header click set, and leaves just the clicked row
				// selected.
				if (getColumnSelectionAllowed() && row != -1) {
					setColumnSelectionAllowed(false);
					clearSelection();
					addRowSelectionInterval(row, row);
				}
			}
		};
		addMouseListener(tableListener);
	}

	/**
	 * Moves the selected rows up by one by moving the row above the selection
	 * to just below it.
	 */
	private void moveUpSelectedTableRows() {

		int[] rows = getSelectedRows();

		/*
		 * Is anything selected?
		 */
		if (rows.length < 1) {
			return;
		}

		/*
		 * Minimum row selected is 0;
		 */
		if (rows[0] == 0) {
			return;
		}

		/*
		 * Stop any current cell editing.
		 */
		stopCellEditing();
		// Moves the row just above the block to just below it, which shifts the whole block up by
		// one. For example, with rows 3..5 selected, row 2 is removed and re-inserted at index 5.
		// The block now sits at 2..4 and is re-selected. This assumes a contiguous selection.
		int first = rows[0];
		int last = rows[rows.length - 1];

		/*
		 * Get the table row object.
		 */
		Object rowData = gTableModel.getDataVector().elementAt(first - 1);
		gTableModel.removeRow(first - 1);
		gTableModel.insertRow(last, (Vector) rowData);
		clearSelection();
		addRowSelectionInterval(first - 1, last - 1);
	}

	/**
	 * Moves the selected rows down by one by moving the row below the
	 * selection to just above it.
	 */
	private void moveDownSelectedTableRows() {

		int[] rows = getSelectedRows();

		/*
		 * Is anything selected?
		 */
		if (rows.length < 1) {
			return;
		}

		/*
		 * Maximum row selected is getRowCount() - 1.
		 */
		if (rows[rows.length - 1] >= getRowCount() - 1) {
			return;
		}

		/*
		 * Stop any current cell editing.
		 */
		stopCellEditing();

		// Mirror of the move up. The row below the block is removed and re-inserted at the block's
		// first index. For example, with rows 3..5 selected, row 6 moves to index 3 and the block
		// is re-selected at 4..6.
		int first = rows[0];
		int last = rows[rows.length - 1];

		/*
		 * Get the table row object.
		 */
		Object rowData = gTableModel.getDataVector().elementAt(last + 1);

		gTableModel.removeRow(last + 1);
		gTableModel.insertRow(first, (Vector) rowData);
		clearSelection();
		addRowSelectionInterval(first + 1, last + 1);
	}

	private boolean isTableInsideDialog() {
		Container parent;
		boolean dialogFound = false;
		parent = getParent();
		// Walks up from the grandparent until a JDialog or the top of the hierarchy. A JFrame
		// ancestor gives false.
		while (!dialogFound) {
			parent = parent.getParent();
			if (parent instanceof JDialog) {
				dialogFound = true;
				continue;
			} else if (parent == null) {
				return false;
			}
		}
		return dialogFound;
	}

	// Table Manipulation Actions
	ActionKeys gUndoAction = new ActionKeys(gActions, "ui-undo") {
		public void actionPerformed(ActionEvent e) {
			gUndoManager.undo();
			updateActionList();
		}
	};

	ActionKeys gRedoAction = new ActionKeys(gActions, "ui-redo") {
		public void actionPerformed(ActionEvent e) {
			gUndoManager.redo();
			updateActionList();
		}
	};

	ActionKeys gCopyAction = new ActionKeys(gActions, "copy-to-clipboard") {
		public void actionPerformed(ActionEvent e) {
			int[] selectedRows = getSelectedRows();
			if (selectedRows != null) {
				Vector[] valuesToCopy = new Vector[selectedRows.length];
				// The rows are cloned by cloneData before they reach the clipboard, so later edits
				// to the table do not change the copied data.
				for (int i = 0; i < selectedRows.length; i++) {
					valuesToCopy[i] = gTableModel.getDataVector()
							.elementAt(selectedRows[i]);
				}
				ClipboardItem clipboardObject = new ClipboardItem(
						cloneData(valuesToCopy), getDataFlavor());
				clipboardObject.copyToClipboard();
				updateActionList();
			}
		}
	};

	/*
	 * Undoable insertion or removal of a set of rows.
	 */
	class InsertRemoveUndoRedoSupport implements UndoableAction {

		int[] lineNumbers = null;

		Object[] rowsData = null;

		boolean gInserted;

		/**
		 * Builds the undo record and also performs the change right away. When inserting, rows go
		 * in before the record is stored. When removing, they go out after. Callers must therefore
		 * not change the table themselves. An index at or past the current row count is appended,
		 * because insertRow needs an existing position.
		 */
		public InsertRemoveUndoRedoSupport(int[] lineNumbers, Object[] rowData,
				boolean insert) {
			if (insert) {
				/*
				 * Add the rows in order up to the greatest selected index.
				 */
				for (int i = 0; i < lineNumbers.length; i++) {
					// Appending and inserting are kept apart because an index equal to the row
					// count is only reachable by appending.
					if (lineNumbers[i] >= getRowCount()) {
						addRow(rowData[i]);
					} else {
						insertRow(rowData[i], lineNumbers[i]);
					}
				}
			}
			this.lineNumbers = lineNumbers;
			this.rowsData = rowData;
			gInserted = insert;
			if (!insert) {
				removeRows(lineNumbers);
			}
		}

		void toggle(boolean undo) {
			// The first action (gInserted) and the direction decide the step. Undoing an insert or
			// redoing a removal removes the rows. The other two cases re-insert them.
			if (undo == gInserted) {
				removeRows(lineNumbers);
			} else {
				// Redo, or undo of a removal, re-inserts each saved row at its original index in
				// ascending order. Each earlier insert makes room for the later ones, so the rows
				// come back where they were.
				for (int i = 0; i < lineNumbers.length; i++) {
					insertRow(rowsData[i], lineNumbers[i]);
				}
			}
			updateActionList();
		}

		public void undo() {
			toggle(true);
		}

		public void redo() {
			toggle(false);
		}
	}

	CutAction gCutAction = new CutAction(gActions);

	/*
	 * Cut is a copy followed by an undoable removal of the selected rows.
	 */
	protected class CutAction extends ActionKeys {

		private CutAction(ActionList actions) {
			super(actions, "cut-to-clipboard");
		}

		public void actionPerformed(ActionEvent e) {
			gCopyAction.actionPerformed(e);
			// The copy runs first, then the same rows are removed through an undoable record. Undo
			// therefore restores them even though the clipboard keeps its own clone.
			int[] linesDeleted = getSelectedRows();
			if (linesDeleted != null) {
				Vector[] regionsDeleted = new Vector[linesDeleted.length];
				for (int i = 0; i < linesDeleted.length; i++) {
					regionsDeleted[i] = gTableModel.getDataVector()
							.elementAt(linesDeleted[i]);
				}
				gUndoManager.addUndo(new InsertRemoveUndoRedoSupport(
						linesDeleted, regionsDeleted, false));

				updateActionList();
			}
		}
	}

	/*
	 * Clone the regions we are going to paste in by default; subclasses may
	 * override this.
	 */
	Vector[] getRowsToPaste(Vector[] data) {
		Vector[] clonedData = (Vector[]) cloneData(data);
		return clonedData;
	}

	PasteAction gPasteAction = new PasteAction(gActions);

	protected class PasteAction extends ActionKeys {

		private PasteAction(ActionList actions) {
			super(actions, "paste-from-clipboard");
		}

		public void actionPerformed(ActionEvent e) {
			Transferable clipboardObject = ApplicationMediator.getInstance()
					.getClipboardContents();
			try {
				Object data = clipboardObject.getTransferData(getDataFlavor());
				if (data != null) {
					// Pasted rows pass through getRowsToPaste, which clones them by default. This
					// keeps the table from sharing Vector objects with the clipboard content.
					Vector[] rowsPasted = getRowsToPaste((Vector[]) data);
					// Pasted rows get consecutive target indices. They start at the first selected
					// row, or at the end when nothing is selected. For example, with row 2
					// selected and three rows on the clipboard, the targets are 2, 3 and 4.
					// InsertRemoveUndoRedoSupport then inserts them, or appends any index past the
					// end.
					int[] linesPasted = new int[rowsPasted.length];
					int rowIter;
					if (getSelectedRows().length == 0) {
						rowIter = getRowCount();
					} else {
						rowIter = getSelectedRow();
					}
					for (int i = 0; i < rowsPasted.length; i++) {
						linesPasted[i] = rowIter + i;
					}
					/*
					 * Add the rows to the table and save the operation in the
					 * undo manager.
					 */
					gUndoManager.addUndo(new InsertRemoveUndoRedoSupport(
							linesPasted, rowsPasted, true));
					updateActionList();
				}
			} catch (Exception x) {
			}

		}
	}

	NewAction gNewAction = new NewAction(gActions);

	protected class NewAction extends ActionKeys implements UndoableAction {

		int lineAdded = -1;

		Object rowAdded = null;

		public NewAction(ActionList actions) {
			super(actions, "ui-add");
		}

		public void actionPerformed(ActionEvent e) {

			// Compares the row count before and after addRow. addRow silently ignores data that is
			// not a Vector of the column width, and then no undo record must be pushed.
			int rows = getRowCount();
			addRow();

			/*
			 * Addition failed, no undo is necessary.
			 */
			if (getRowCount() == rows) {
				return;
			}
			// A separate instance, not registered with gActions, stores only the index and row
			// object needed to undo or redo this one addition.
			NewAction undoPlaceHolder = new NewAction(null);
			/*
			 * Line added is last line.
			 */
			undoPlaceHolder.lineAdded = getRowCount() - 1;
			// Keeps the actual row Vector, so redo re-adds the same object, including any edits
			// made before the undo.
			undoPlaceHolder.rowAdded = gTableModel.getDataVector().elementAt(
					undoPlaceHolder.lineAdded);
			gUndoManager.addUndo(undoPlaceHolder);
			updateActionList();

		}

		public void undo() {
			removeRow(lineAdded);
			updateActionList();
		}

		public void redo() {
			if (lineAdded < getRowCount()) {
				insertRow(rowAdded, lineAdded);
			} else {
				addRow(rowAdded);
			}
			updateActionList();
		}
	}

	DeleteAction gDeleteAction = new DeleteAction(gActions);

	protected class DeleteAction extends ActionKeys {

		private DeleteAction(ActionList actions) {
			super(actions, "ui-delete");
		}

		public void actionPerformed(ActionEvent e) {

			int[] linesDeleted = getSelectedRows();
			if (linesDeleted != null && linesDeleted.length > 0) {
				Object[] regionsDeleted = new Object[linesDeleted.length];
				for (int i = 0; i < linesDeleted.length; i++) {
					regionsDeleted[i] = gTableModel.getDataVector().elementAt(
							linesDeleted[i]);
				}

				gUndoManager.addUndo(new InsertRemoveUndoRedoSupport(
						linesDeleted, regionsDeleted, false));

				updateActionList();
			}
		}
	}

	MoveRowDownAction gMoveRowDownAction = new MoveRowDownAction(gActions);

	protected class MoveRowDownAction extends ActionKeys implements
			UndoableAction {

		public MoveRowDownAction(ActionList actions) {
			super(actions, "ui-down");
		}

		public void actionPerformed(ActionEvent e) {
			int row = getSelectedRow();
			int[] rows = getSelectedRows();
			if (row == -1 || rows[rows.length - 1] >= getRowCount() - 1) {
				return;
			}
			moveDownSelectedTableRows();
			gUndoManager.addUndo(new MoveRowDownAction(null));
			updateActionList();

		}

		/**
		 * Undo of a move down is a move up of the current selection. The record holds no row
		 * indices, so this relies on the selection still being the moved block.
		 */
		public void undo() {
			moveUpSelectedTableRows();
			updateActionList();
		}

		public void redo() {
			moveDownSelectedTableRows();
			updateActionList();
		}
	}

	MoveRowUpAction gMoveRowUpAction = new MoveRowUpAction(gActions);

	protected class MoveRowUpAction extends ActionKeys implements
			UndoableAction {

		public MoveRowUpAction(ActionList actions) {
			super(actions, "ui-up");
		}

		public void actionPerformed(ActionEvent e) {

			int[] rows = getSelectedRows();
			if (rows[0] == 0) {
				return;
			}
			moveUpSelectedTableRows();
			gUndoManager.addUndo(new MoveRowUpAction(null));
			updateActionList();
		}

		/**
		 * Undo of a move up relies on the selection still covering the moved block, like the move
		 * down.
		 */
		public void undo() {
			moveDownSelectedTableRows();
			updateActionList();
		}

		public void redo() {
			moveUpSelectedTableRows();
			updateActionList();

		}
	}

	ActionKeys gSelectAllAction = new SelectAllAction(gActions);

	protected class SelectAllAction extends ActionKeys {

		private SelectAllAction(ActionList actions) {
			super(actions, "select-all");
		}

		public void actionPerformed(ActionEvent e) {
			clearSelection();
			// On an empty table this selects the interval 0 to -1. The action is disabled when
			// there are no rows.
			addRowSelectionInterval(0, getRowCount() - 1);
			updateActionList();
		}
	}

	/**
	 * Button/key action that hands off the work to gNewAction.
	 */
	ActionKeys gAddRowAction = new ActionKeys(gActions, "TableEditor_Add_Row") {
		public void actionPerformed(ActionEvent e) {
			gNewAction.actionPerformed();
		}
	};

	private ActionKeys gInsertRowAction = new ActionKeys(gActions, "TableEditor_Insert_Row")  {
		public void actionPerformed(ActionEvent e) {
			int row = getSelectedRow() ;
			// Uses the same row count check as NewAction to detect an ignored insert. The undo
			// record stores the selected index because the new row takes that position.
			int rows = getRowCount() ;
			
			insertNewRow(row);   // insert new empty row above the selected one.			
			if (getRowCount() == rows) {
				return ;
			}

			NewAction undoPlaceHolder = new NewAction(null);
			
			/*
			 * Line added is at the previously selected index.
			 */
			undoPlaceHolder.lineAdded = row;
			undoPlaceHolder.rowAdded = gTableModel.getDataVector().elementAt(
					undoPlaceHolder.lineAdded);
			gUndoManager.addUndo(undoPlaceHolder);
			updateActionList();
		}
	};

	/**
	 * Button/key action that hands off the work to gDeleteAction.
	 */
	ActionKeys gRemoveRowAction = new ActionKeys(gActions,
			"TableEditor_Remove_Row") {
		public void actionPerformed(ActionEvent e) {
			gDeleteAction.actionPerformed();
		}
	};

	ActionKeys gAddColumnAction = new AddColumnAction(gActions);

	protected class AddColumnAction extends ActionKeys implements
			UndoableAction {

		public int gColumn;

		public String gName;

		public Vector gData;

		public AddColumnAction(ActionList actions) {
			super(actions, "TableEditor_Add_Column");
		}

		public void actionPerformed(ActionEvent e) {
			addColumn();
			updateActionList();
			AddColumnAction action = new AddColumnAction(null);
			// The new column is always the last one, because addColumn appends at the current
			// count.
			action.gColumn = getColumnCount() - 1;
			action.gData = gTableModel.getColumnData(action.gColumn);
			action.gName = gTableModel.getColumnName(action.gColumn);
			gUndoManager.addUndo(action);
		}

		public void undo() {
			// Captures the column contents again just before removing the column. Redo then
			// restores the values as they were at undo time, not those of the original empty
			// column.
			gData = gTableModel.getColumnData(gColumn);
			removeColumn(gColumn);
			updateActionList();
		}

		public void redo() {
			addColumn(gData, gColumn, gName);
			updateActionList();
		}
	}

	ActionKeys gRemoveColumnAction = new RemoveColumnAction(gActions);

	protected class RemoveColumnAction extends ActionKeys implements
			UndoableAction {

		public int gColumn;

		public Vector gData;

		public String gName;

		public RemoveColumnAction(ActionList actions) {
			super(actions, "TableEditor_Remove_Column");
		}

		public void actionPerformed(ActionEvent e) {
			gColumn = getSelectedColumn();
			// Returns without pushing an undo record when no column is selected, so undo never
			// receives an invalid index.
			if (gColumn < 0 || gColumn > getColumnCount() - 1) {
				return;
			}
			// Saves the contents and name before removeColumn, because both are gone once the
			// model drops the column. Undo needs them to rebuild it.
			gData = gTableModel.getColumnData(gColumn);
			gName = gTableModel.getColumnName(gColumn);
			removeColumn();
			updateActionList();
			RemoveColumnAction action = new RemoveColumnAction(null);
			action.gColumn = gColumn;
			action.gData = gData;
			action.gName = gName;
			gUndoManager.addUndo(action);
		}

		public void undo() {
			addColumn(gData, gColumn, gName);
			updateActionList();
		}

		public void redo() {
			gData = gTableModel.getColumnData(gColumn);
			removeColumn(gColumn);
			updateActionList();
		}
	}

	/**
	 * Inner class containing a panel with the appropriate buttons.
	 */
	public class TableButtonPanel extends JPanel {

		/**
		 * Sole constructor. Initializes the panel.
		 * 
		 * @param rowsAndColumns
		 *            Indicates whether column manipulation is supported.
		 */
		private TableButtonPanel(boolean rowsAndColumns) {
			init(rowsAndColumns);
		}

		/**
		 * Initializes the panel.
		 * 
		 * @param rowsAndColumns
		 *            Indicates whether column manipulation is supported.
		 */
		private void init(boolean rowsAndColumns) {

			setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

			/*
			 * Tool-tips.
			 */
			String addRowTooltip = CaffeineStrings.TABLE_ADD_ROW;
			String insertRowTooltip = CaffeineStrings.TABLE_INSERT_ROW ;
			String addColTooltip = CaffeineStrings.TABLE_ADD_COLUMN;
			String delRowTooltip = CaffeineStrings.TABLE_REMOVE_ROW;
			String delColTooltip = CaffeineStrings.TABLE_REMOVE_COLUMN;

			// Display either the image or the text on each button.
			// Add row button.
			Icon icon = null;
			gAddRowButton = addAButton(Icons.ICON_ADDROW, this, addRowTooltip);
			icon = gAddRowButton.getIcon();
			// When the icon resource is empty, the button shows its text instead, so it is never
			// blank.
			if (Icons.isEmptyIcon(icon))
				gAddRowButton.setText(CaffeineStrings.TABLE_ADD_ROW);
			gAddRowButton.addActionListener(ToolBarTable.this);
			add(Box.createVerticalStrut(5));

			// Insert row button
			gInsertRowButton = addAButton(Icons.ICON_INSERTROW, this, insertRowTooltip);
			gInsertRowButton.addActionListener(ToolBarTable.this);
			icon = gInsertRowButton.getIcon() ;
			if (Icons.isEmptyIcon(icon))
				gInsertRowButton.setText(CaffeineStrings.TABLE_INSERT_ROW);
			
			/*
			 * Process column buttons as well.
			 */
			if (rowsAndColumns) {
				add(Box.createVerticalStrut(2));
				gAddColumnButton = addAButton(Icons.ICON_ADDCOLUMN, this,
						addColTooltip);
				gAddColumnButton.addActionListener(ToolBarTable.this);
				icon = gAddColumnButton.getIcon();
				if (Icons.isEmptyIcon(icon))
					gAddColumnButton.setText(CaffeineStrings.TABLE_ADD_COLUMN);
			}

			add(Box.createVerticalStrut(5));

			/*
			 * Add the delete row button.
			 */
			gRemoveRowButton = addAButton(Icons.ICON_DELROW, this,
					delRowTooltip);
			gRemoveRowButton.addActionListener(ToolBarTable.this);
			icon = gRemoveRowButton.getIcon();
			if (Icons.isEmptyIcon(icon))
				gRemoveRowButton.setText(CaffeineStrings.TABLE_REMOVE_ROW);

			/*
			 * Add the delete column button.
			 */
			if (rowsAndColumns) {
				add(Box.createVerticalStrut(2));
				gRemoveColumnButton = addAButton(Icons.ICON_DELCOLUMN, this,
						delColTooltip);
				gRemoveColumnButton.addActionListener(ToolBarTable.this);
				icon = gRemoveColumnButton.getIcon();
				if (Icons.isEmptyIcon(icon))
					gRemoveColumnButton
							.setText(CaffeineStrings.TABLE_REMOVE_COLUMN);
			}
		}
	}

	// The Main method is used for testing.

	public static void main(String[] args) {

		ApplicationMediator.create();

		ActionCoordinator coordinator = new ActionCoordinator();

		DefaultFrame frame = new DefaultFrame("UiFormTable Test");
		frame.getContentPane().setLayout(new BorderLayout());
		frame.addAppCloser();

		// Create a StringListTable instance.
		ToolBarTable stringArray = new StringListTable();

		String[] data = new String[5];
		for (int i = 0; i < data.length; i++) {
			data[i] = "Item " + Integer.toString(i);
		}

		((StringListTable) stringArray).setData(data, " ");

		frame.getContentPane().add(stringArray.getComponentForLayout(),
				BorderLayout.NORTH);

		// Table Test
		StringTable stringTable = new StringTable();
		System.out.println("modified:" + stringTable.isModified());

		String[][] dataTable = new String[5][3];

		for (int i = 0; i < dataTable.length; i++) {
			for (int j = 0; j < dataTable[i].length; j++) {
				dataTable[i][j] = "Row " + Integer.toString(i) + "  Column "
						+ Integer.toString(j);
			}
		}

		stringTable.setData(dataTable);

		stringTable.setRowManipulationAllowed(true);
		System.out.println("row manip alloweD:"
				+ stringTable.isRowManipulationAllowed());
		stringTable.setColumnManipulationAllowed(true);
		System.out.println("column manip alloweD:"
				+ stringTable.isColumnManipulationAllowed());

		frame.getContentPane().add(stringTable.getComponentForLayout(),
				BorderLayout.CENTER);

		// Buttons to trigger each action directly.
		JPanel buttonPanel = new JPanel();

		JButton button = new JButton("Cut");
		button.addActionListener(stringTable.gCutAction);
		buttonPanel.add(button);

		button = new JButton("New");
		button.addActionListener(stringTable.gNewAction);
		buttonPanel.add(button);

		button = new JButton("Copy");
		button.addActionListener(stringTable.gCopyAction);
		buttonPanel.add(button);

		button = new JButton("Paste");
		button.addActionListener(stringTable.gPasteAction);
		buttonPanel.add(button);

		button = new JButton("Delete");
		button.addActionListener(stringTable.gDeleteAction);
		buttonPanel.add(button);

		button = new JButton("MoveUp");
		button.addActionListener(stringTable.gMoveRowUpAction);
		buttonPanel.add(button);

		button = new JButton("MoveDown");
		button.addActionListener(stringTable.gMoveRowDownAction);
		buttonPanel.add(button);

		button = new JButton("SelectAll");
		button.addActionListener(stringTable.gSelectAllAction);
		buttonPanel.add(button);

		button = new JButton("Undo");
		button.addActionListener(stringTable.gUndoAction);
		buttonPanel.add(button);

		button = new JButton("Redo");
		button.addActionListener(stringTable.gRedoAction);
		buttonPanel.add(button);

		frame.getContentPane().add(buttonPanel, BorderLayout.SOUTH);

		stringTable.registerActions(coordinator);

		frame.pack();
		frame.show();
	}
	
	Component getCellEditorComponent() {		
		// Assumes the default Object editor is a DefaultCellEditor. Its component is shared by
		// every cell using that editor.
		DefaultCellEditor objectEditor = (DefaultCellEditor) getDefaultEditor(Object.class);
		return objectEditor.getComponent();	
	}
	
}
