package com.talrero.berkeley.beans;

import com.talrero.berkeley.util.WideToolTip;
import com.talrero.caffeine.plaf.hack.CustomTreeCellRenderer2;
import com.talrero.caffeine.plaf.hack.CustomTreeUI;
import com.talrero.caffeine.table.TableUtils;
import com.talrero.caffeine.text.CaffeineTextField;

import java.awt.Color;
import java.awt.Component;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.KeyboardFocusManager;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.JRootPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.SwingUtilities;
import javax.swing.UIManager;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.table.TableModel;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * A table whose first column renders a JTree, so rows follow the tree's expanded nodes and the
 * other columns edit values.
 */
public class JTreeTable extends JTable {

  /** A subclass of JTree. */
  protected TreeTableCellRenderer tree;
  protected Font _font;
  protected WideToolTip.Tip _tip;
  
    private TreeModelListener structureChangedListener;

    public JTreeTable(TreeTableModel treeTableModel) {

        this.setShowGrid(true);
        this.setIntercellSpacing(new Dimension(1,1));

        // Create the tree. It will be used as a renderer and editor.
        tree = new TreeTableCellRenderer(treeTableModel);
        tree.setShowsRootHandles(true);

        // Falls back to 18 pixels when the tree reports no usable row height, so rows never
        // collapse to zero height.
        if (tree.getRowHeight() < 1) {
            setRowHeight(18);
        }

        // Install a tableModel representing the visible rows in the tree.
        setModel(treeTableModel);
        
        WideToolTip.setupWideTableTips(this);

        // Editing is started later on the event thread, after the table has handled the press
        // itself, so the click does not fight the table's own selection and editing.
        addMouseListener(new MouseAdapter() {
            @Override
			public void mousePressed(final MouseEvent me) {
                SwingUtilities.invokeLater(new Runnable() {
                    public void run() {
                        ensureCellStartsEditingFrom(me);
                    }
                });
            }
        });

        // Keeps keyboard focus traversal inside the table while editing cells.
        setFocusCycleRoot(true);
    }
    
    /**
     * Starts editing the clicked cell if the press was in the value column
     * and nothing is being edited yet.
     */
    private void ensureCellStartsEditingFrom(MouseEvent me) {
        // Only column 1, the value column, starts editing from a click; column 0 is the tree.
        int column = columnAtPoint(me.getPoint());

        if (column != 1) {
            return;
        }

        if (isEditing()) {
            return;
        }

        // Ok.. begin editing.
        editCellAt(rowAtPoint(me.getPoint()), columnAtPoint(me.getPoint()), me);
    }

    /**
     * Installs the model on the tree and wraps it in a table model adapter,
     * cleaning up the previous adapter, listener and editor.
     */
    public void setModel(TreeTableModel newModel) {
        TableModel modelAdapter = getModel();

        // The old adapter is cleaned up before a new one replaces it; the structure listener is
        // moved from the old tree model to the new one so it is registered only once.
        if (modelAdapter instanceof TreeTableModelAdapter && modelAdapter != null) {
            ((TreeTableModelAdapter) modelAdapter).cleanup();
            modelAdapter = null;
        }

        TreeModel treeModel = tree.getModel();
        TreeModelListener treeModelListener = getStructureChangedListener();
        if (treeModel != null && treeModelListener != null) {
            treeModel.removeTreeModelListener(treeModelListener);
        }

        treeModel = newModel;

        tree.setModel(treeModel);
        if (treeModel != null && treeModelListener != null) {
            treeModel.addTreeModelListener(treeModelListener);
        }

        super.setModel(new TreeTableModelAdapter((TreeTableModel) treeModel, tree));

        // A fresh wrapper keeps the table's row selection and the tree's path selection in step;
        // both must use it.
        ListToTreeSelectionModelWrapper selectionWrapper = new ListToTreeSelectionModelWrapper();
        tree.setSelectionModel(selectionWrapper);
        setSelectionModel(selectionWrapper.getListSelectionModel());

        setDefaultRenderer(TreeTableModel.class, tree);
        // The previous tree editor is cleaned up before a new one is installed, so only one editor
        // stays registered.
        TreeTableCellEditor oldEditor = (TreeTableCellEditor) getDefaultEditor(TreeTableModel.class);
        if (oldEditor != null) {
            oldEditor.cleanup();
        }
        setDefaultEditor(TreeTableModel.class, new TreeTableCellEditor());
    }

    private TreeModelListener getStructureChangedListener() {
        if (this.structureChangedListener == null) {
            this.structureChangedListener = new StructureChangedListener();
        }

        return structureChangedListener;
    }

    @Override
	public void updateUI() {
        super.updateUI();

        // Force the tree to change its UI too.
        if (tree != null) {
            tree.updateUI();
        }
    }
    
    /**
     * Always returns null; the table provides no tooltip of its own.
     */
    @Override
	public String getToolTipText(MouseEvent e) {
        return null;

    }

    /**
     * Returns -1 while the tree column is being edited, so the UI never
     * paints the tree as an editor.
     */
    @Override
	public int getEditingRow() {
        // Hides editing of the tree column from the UI; other columns report their real editing
        // row.
        return (getColumnClass(editingColumn) == TreeTableModel.class) ? -1 : editingRow;
    }

    /**
     * The first column always holds the tree.
     */
    @Override
	public Class getColumnClass(int col) {
        if (col == 0) {
            return TreeTableModel.class;
        } else {
            return super.getColumnClass(col);
        }
    }

    /**
     * Compensates for the fact that the tree that cell editors and cell renderers use will
     * not have a foster parent, so they need to be forwarded the messages.
     */
    @Override
	public void setFont(Font font) {
        super.setFont(font);
        _font = font;

        if (tree != null) {
            tree.setFont(font);
        }
    }

    /** Sets the backgound color for the table and the tree. */
    @Override
	public void setBackground(Color c) {
        super.setBackground(c);

        if (tree != null) {
            tree.setBackground(c);
        }
    }

    @Override
	public void setIntercellSpacing(Dimension d) {
        super.setIntercellSpacing(d);
    }

    @Override
	public void setShowGrid(boolean g) {
        super.setShowGrid(g);
    }

    /** Sets the height for each cell in the tree. */
    @Override
	public void setRowHeight(int rowHeight) {
        super.setRowHeight(rowHeight);

        // The check stops endless recursion, because the tree's setRowHeight calls back into this
        // method.
        if (tree != null && tree.getRowHeight() != rowHeight) {
            tree.setRowHeight(getRowHeight());
        }
    }

    public JTree getTree() {
        return tree;
    }

    /** This class allows us to use a JTree as a cell renderer.  */
    public class TreeTableCellRenderer extends JTree implements TableCellRenderer {

        /** Last table/tree row asked to renderer. */
        protected int              visibleRow;
        protected Color _localBackground;

        public TreeTableCellRenderer(TreeModel model) {
            super(model);
        }

        private TreeModel oldNonNullModel;

        @Override
		public void setModel(TreeModel model) {
            // Setting the same non-null model again only fires a change event;
            // any other model first cleans up the current one.
            if (model != null && model == oldNonNullModel) {
                // Re-setting the same model keeps the tree's nodes and only notifies listeners; a
                // different model detaches the old nodes first.
                firePropertyChange("model", model, model);
            } else {
                cleanup();
                super.setModel(model);
            }

            if (model != null) {
                this.oldNonNullModel = model;
            }
        }

        /**
         * Clean up the whole works.
         */
        public void cleanup() {
            TreeModel model = getModel();

            // No model, no reason to continue cleaning up.
            if (model == null) {
                return;
            }

            Object root = model.getRoot();
            if (root == null) {
                if (model instanceof AbstractTreeTableModel) {
                    ((AbstractTreeTableModel) model).cleanup();
                }
                return;
            }

            if (root instanceof TreeNode) {
                deleteAllChildren((TreeNode) root);
            } else if (root instanceof PropertyEntry) {
                ((PropertyEntry) root).clearSubVector();
            }
        }

        private void deleteAllChildren(TreeNode node) {
            int i;

            // Children are removed from the last index down, so removing one does not shift the
            // indexes still to be visited.
            for (i = node.getChildCount() - 1; i >= 0; i--) {
                TreeNode child = node.getChildAt(i);
                deleteAllChildren(child);
                if (child instanceof MutableTreeNode) {
                    ((MutableTreeNode) child).removeFromParent();
                }
            }
        }

        /** Installs the custom tree UI and cell renderer using the table's selection colors. */
        @Override
		public void updateUI() {
            setUI(new CustomTreeUI());

            CustomTreeCellRenderer2 cellRenderer = new CustomTreeCellRenderer2();

            setCellRenderer(cellRenderer);

            TreeCellRenderer tcr = getCellRenderer();
            if (tcr instanceof CustomTreeCellRenderer2) {
                CustomTreeCellRenderer2 dtcr = (CustomTreeCellRenderer2) tcr;
                dtcr.setTextSelectionColor(UIManager.getColor("Table.selectionForeground"));
                dtcr.setBackgroundSelectionColor(UIManager.getColor("Table.selectionBackground"));
            }

            invalidate();
        }

        /**
         *  Obey tree row height.
         */
        @Override
		public void setRowHeight(int rowHeight) {
            // Heights of zero or less are ignored, so the table never gets a row height below 1.
            if (rowHeight > 0) {
                super.setRowHeight(rowHeight);
                if (JTreeTable.this != null && JTreeTable.this.getRowHeight() != rowHeight) {
                    JTreeTable.this.setRowHeight(getRowHeight());
                }
            }
        }

        /**
         * The tree always spans the full height of the table.
         */
        @Override
		public void setBounds(int x, int y, int w, int h) {
            // The y is pinned to 0 and the height to the whole table, because paint shifts the
            // tree up to the row being drawn.
            super.setBounds(x, 0, w, JTreeTable.this.getHeight());
        }

        @Override
		public void setBackground(Color c) {
            _localBackground = c;

            TreeCellRenderer tcr = getCellRenderer();
            if (tcr instanceof DefaultTreeCellRenderer) {
                DefaultTreeCellRenderer dtcr = (DefaultTreeCellRenderer) tcr;
                dtcr.setBackground(_localBackground);
                dtcr.setBackgroundNonSelectionColor(_localBackground);
            }
        }

        /** Shift  the JTree align with the JTable row. */
        @Override
		public void paint(Graphics g) {
            // Example: with visibleRow 3 and row height 18, the tree is drawn 54 pixels up so its
            // fourth row lands in the cell.
            g.translate(0, -visibleRow * getRowHeight());
            super.paint(g);
        }

        /** Remembers the row to paint and applies the selection background. */
        public Component getTableCellRendererComponent(JTable table, Object value,
                                                       boolean isSelected, boolean hasFocus, int row, int column) {
            if (isSelected) {
                super.setBackground(table.getSelectionBackground());
            } else {
                super.setBackground(_localBackground);
            }

            // Remembered for paint, which uses it to pick which tree row shows in the cell.
            visibleRow = row;
            return this;
        }

        /**
         * Calculate the row depth in a tree
         */
        public int getDepthAtRow(int row) {
            TreePath treePath = getPathForRow(row);
            int pathCount = treePath.getPathCount();
            // Minus two so the root and its direct children do not count: a child of the root has
            // a path count of 2 and depth 0. This throws for a row with no path.
            return pathCount - 2;
        }
    }

    /**
     * A TreeTableCellEditor implementation. Component returned is the
     * JTree.
     */
    public class TreeTableCellEditor extends AbstractCellEditor implements TableCellEditor {

        public Component getTableCellEditorComponent(JTable table, Object value,
                                                     boolean isSelected, int r, int c) {
            return tree;
        }

        /**
         * Overridden to return false, and if the event is a mouse event
         *  it is forwarded to the tree.<p>
         * By returning false, all keyboard actions are implemented in
         *  terms of the table, and the tree will never be editable.
         */
        @Override
		public boolean isCellEditable(EventObject e) {
            if (e instanceof MouseEvent) {
                // The click is forwarded to the tree with x made relative to the tree column, so
                // handles still expand and collapse while the cell itself never edits.
                for (int counter = getColumnCount() - 1; counter >= 0; counter--) {
                    if (getColumnClass(counter) == TreeTableModel.class) {
                        MouseEvent me = (MouseEvent) e;
                        MouseEvent newME;
                        int treeY = me.getY();

                        newME = new MouseEvent(tree, me.getID(), me.getWhen(), me.getModifiers(),
                            me.getX()-getCellRect(0, counter, true).x, treeY, me.getClickCount(), me.isPopupTrigger());
                        tree.dispatchEvent(newME);

                        return false;
                    }
                }
                return false;

            } else {
                return false;

            }
        }
    }

    /** This wrapper class takes the JTreeTable's selection and syncs
     * the selection with the JTree. */
    
    class ListToTreeSelectionModelWrapper extends DefaultTreeSelectionModel {
        /** Set to true when we are updating the ListSelectionModel. */
        protected boolean updatingListSelectionModel;

        public ListToTreeSelectionModelWrapper() {
            super();
            getListSelectionModel().addListSelectionListener(createListSelectionListener());
        }

        /** Returns the list selection model. ListToTreeSelectionModelWrapper listens to changes from this model.  */
        ListSelectionModel getListSelectionModel() {
            return listSelectionModel;
        }

        /** This is overridden to set <code>updatingListSelectionModel</code> and message super. This is the only place DefaultTreeSelectionModel alters the ListSelectionModel.   */
        @Override
		public void resetRowSelection() {
            // This flag stops the feedback loop between the list selection listener and the tree's
            // own row reset.
            if (!updatingListSelectionModel) {
                updatingListSelectionModel = true;
                try {
                    super.resetRowSelection();
                } finally {
                    updatingListSelectionModel = false;
                }
            }
            // Notice how we don't message super if
            // updatingListSelectionModel is true. If
            // updatingListSelectionModel is true, it implies the
            // ListSelectionModel has already been updated and the
            // paths are the only thing that needs to be updated.
        }

        /** Creates and returns an instance of ListSelectionHandler. */
        protected ListSelectionListener createListSelectionListener() {
            return new ListSelectionHandler();
        }

        /** If <code>updatingListSelectionModel</code> is false, this will reset the selected paths from the selected rows in the list selection model.    */
        protected void updateSelectedPathsFromSelectedRows() {
            if (!updatingListSelectionModel) {
                updatingListSelectionModel = true;
                try {
                    // This is way expensive, ListSelectionModel needs an enumerator for iterating.
                    int min = listSelectionModel.getMinSelectionIndex();
                    int max = listSelectionModel.getMaxSelectionIndex();

                    // The tree paths are rebuilt from selected rows; with no selection both bounds
                    // are -1 and the tree ends up cleared.
                    clearSelection();
                    if (min != -1 && max != -1) {
                        for (int counter = min; counter <= max; counter++) {
                            if (listSelectionModel.isSelectedIndex(counter)) {
                                TreePath selPath = tree.getPathForRow(counter);

                                if (selPath != null) {
                                    addSelectionPath(selPath);
                                }
                            }
                        }
                    }
                } finally {
                    updatingListSelectionModel = false;
                }
            }
        }

        /**
         * Listens for changes in the selection model and updates the
         * selected paths accordingly.
         */
        class ListSelectionHandler implements ListSelectionListener {
            public void valueChanged(ListSelectionEvent e) {
                updateSelectedPathsFromSelectedRows();
            }
        }
    }


    /*
     * Validates the text field of the value editor, if there is one,
     * before editing stops.
     */
    @Override
	public void editingStopped(ChangeEvent e) {
        log("!!!editingStopped");
        // With no validating text field the edit ends at once; otherwise invalid text reopens the
        // editor after the edit ends.
        if (getValidatingTextField() == null) {
            stopEditingWithoutValidation(e);
            return;
        }

        validateTextFieldAndStopEditing(e);
    }

    private CaffeineTextField getValidatingTextField() {
        return ((TreeTableDispatchEditor)getColumnModel().getColumn(1).getCellEditor()).getValidatingTextField();

    }
    private Component getCurrentEditorComponent() {
        return ((TreeTableDispatchEditor)getColumnModel().getColumn(1).getCellEditor()).getComponent();
    }

    private void validateTextFieldAndStopEditing(ChangeEvent e){
        log("validateTextFieldAndStopEditing");
        boolean textWasValid = getValidatingTextField().validateText();
        log("textWasValid>" +textWasValid);
        // The row is read before super.editingStopped clears the editing state.
        int currentRow = getEditingRow();
        TableCellEditor editor = getCellEditor();
        if (editor != null) {
            Object value = editor.getCellEditorValue();
            log("value>" +value);
        }
        super.editingStopped(e);

        if (!textWasValid) {
            reeditInvalidText(currentRow);
        }
        
        invalidate();
        revalidate();
        repaint();
    }

    private void reeditInvalidText(final int currentRow) {
        log("reeditInvalidText");
        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                log("re-editing text");
                // Runs later so the reopened editor starts after the current stop has finished.
                JTreeTable.this.editCellAt(currentRow, 1);
                getValidatingTextField().requestFocusInWindow();
            }
        });
    }

    private void stopEditingWithoutValidation(ChangeEvent e) {
        log("stopEditingWithoutValidation");
        getEditingRow();
        super.editingStopped(e);
    }
    
    /**
     * Handle focus lost event immediately for dialogs, else on Swing thread.
     */
    void proxyForFocusLost() {
        log("proxyForFocusLost");

        log("isEditing>" +isEditing());
        log("cellEditor>" +getCellEditor());
        if (!isEditing()) {
            return;
        }

        if (getEditorComponent() == null) {
            return;
        }

        // Inside a dialog the stop runs at once, perhaps because the dialog may close before a
        // deferred call would run.
        if (TableUtils.isTableInsideDialog(this)) {
            focusLostStopEditing();
            return;
        }

        SwingUtilities.invokeLater(new Runnable() {

            public void run() {
                focusLostStopEditing();
            }
        });
    }
    /**
     * Does most the work for end editing when focus is lost
     */
    public void focusLostStopEditing() {
        log("JTreeTable.focusLostStopEditing");

        Window frame = SwingUtilities.windowForComponent(this);
        if (frame == null) {
            log("frame is null");
            return;
        }

        Window focusedWindow = KeyboardFocusManager.getCurrentKeyboardFocusManager().getFocusedWindow();
        if (focusedWindow instanceof Dialog) {
            Dialog dialog = (Dialog)focusedWindow;
            log("dialog name>" +dialog.getName());
            // Focus going to the large-text editor dialog must not end the edit that opened it.
            if (focusedWindow.getName().equals("ShowLargeArea")) {
                // Support the  "Large Area Editor" Dialog.
                return;
            }
        }

        Component currentFocusOwner = frame.getFocusOwner();
        log("currentFocusOwner>" +currentFocusOwner);
        if (currentFocusOwner == null) {
            // losing focus to null
            // i.e., another guy, in a different frame or application
            log("losing focus to null");
            // allow editing to stop
            stopCellEditing();
            return;
        }


        if (currentFocusOwner == this) {
            log("Losing focus to self");
            return;
        }

        // A root pane taking focus is treated as an open popup menu, so editing continues.
        if (currentFocusOwner instanceof JRootPane) {
            // losing focus to a menu i.e. popup menu
            log("losing focus to popup menu");
            return;
        }
        
        if (currentFocusOwner == getEditorComponent()) {
            log("currentFocusOwner is editor component");
            return;
        }

        // Focus went to another component in the window: the edit is committed, then focus is
        // handed back to that component.
        stopCellEditing();
        if (currentFocusOwner != null) {
            currentFocusOwner.requestFocus();
        }
    }

    public boolean stopCellEditing() {
        log("stopCellEditing!");
        log("isEditing>" +isEditing());
        log("cellEditor>" +getCellEditor());
        if (isEditing() && getCellEditor() != null) {
            return getCellEditor().stopCellEditing();
        }
        return true;
    }
    
    private void log(String s) {
    }

    private class StructureChangedListener implements TreeModelListener {
        
        public void treeNodesChanged(TreeModelEvent e) {
        }
        
        public void treeNodesRemoved(TreeModelEvent e) {
        }
        
        public void treeNodesInserted(TreeModelEvent e) {
        }
        
        public void treeStructureChanged(TreeModelEvent e) {
            // Only PropertyEntry nodes that gained children are expanded, and only when their row
            // is visible.
            Object pathComp = e.getTreePath().getLastPathComponent();

            if (pathComp instanceof PropertyEntry) {
                PropertyEntry parent = (PropertyEntry) pathComp;
                
                if (parent.getSubVector().size() > 0) {
                    int row = tree.getRowForPath(e.getTreePath());

                    // Expand the changed entry if it is visible.
                    if (row >= 0) {
                        tree.expandRow(row);
                    }
                }
            }
        }
    }

    /**
     * The tree model is detached first so its nodes are cleaned up before the table drops its
     * model.
     */
    public void cleanup() {
        tree.setModel(null);
        dataModel = null;
    }
}
