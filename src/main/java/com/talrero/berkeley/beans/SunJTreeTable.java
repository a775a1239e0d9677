/*
 * Shows a tree model as a table by letting one JTree do three jobs: it supplies the table's rows
 * through the model adapter, paints the tree column, and takes the clicks made on that column. The
 * renderer draws the whole tree as tall as the table and shifts it so only the row being painted
 * shows through the cell. The table's selection model is the list selection model of a tree
 * selection model, so selecting rows selects the matching tree paths. The table and the tree keep
 * the same row height, each forwarding changes to the other.
 */
package com.talrero.berkeley.beans;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.event.MouseEvent;
import java.util.EventObject;

import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.ListSelectionModel;
import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;
import javax.swing.table.TableCellEditor;
import javax.swing.table.TableCellRenderer;
import javax.swing.tree.DefaultTreeSelectionModel;
import javax.swing.tree.TreePath;

/**
 * The plain tree table: a table whose first column draws a tree, whose rows are the nodes the
 * tree shows. Clicks on the first column open and close the tree's nodes; the table's row
 * selection is the tree's selection.
 */
public class SunJTreeTable extends JTable {

    /**
     * Both the JTree and the renderer of the tree column; it must exist before the model adapter
     * is built, because the adapter reads its rows from it.
     */
    protected TreeTableCellRenderer tree;

    public SunJTreeTable(TreeTableModel treeTableModel) {
        super();
        tree = new TreeTableCellRenderer(treeTableModel);
        super.setModel(new TreeTableModelAdapter(treeTableModel, tree));

        // The table's row selection becomes the wrapper's own list selection model, so every
        // change of table rows reaches updateSelectedPathsFromSelectedRows.
        ListToTreeSelectionModelWrapper selectionWrapper = new ListToTreeSelectionModelWrapper();
        tree.setSelectionModel(selectionWrapper);
        setSelectionModel(selectionWrapper.getListSelectionModel());

        // Columns whose class is TreeTableModel are drawn by the tree and handled by the
        // forwarding editor.
        setDefaultRenderer(TreeTableModel.class, tree);
        setDefaultEditor(TreeTableModel.class, new TreeTableCellEditor());
        setShowGrid(false);
        setIntercellSpacing(new java.awt.Dimension(0, 0));
        // A row height below 1 means the tree has no fixed height; 18 is then set on the table
        // and, through the override below, on the tree too.
        if (tree.getRowHeight() < 1) {
            setRowHeight(18);
        }
    }

    /**
     * JTable's constructor calls updateUI before tree is assigned, hence the null check.
     */
    public void updateUI() {
        super.updateUI();
        if (tree != null) {
            tree.updateUI();
        }
    }

    /**
     * While the tree column is "edited" (it only forwards clicks), the table reports no editing
     * row, so it keeps painting the tree there.
     */
    public int getEditingRow() {
        return (getColumnClass(editingColumn) == TreeTableModel.class) ? -1 : editingRow;
    }

    /**
     * This method and the tree's setRowHeight call each other; the inequality checks end the
     * exchange. Example: setRowHeight(20) here sets the tree to 20, and the tree then finds the
     * table already at 20 and stops.
     */
    public void setRowHeight(int rowHeight) {
        super.setRowHeight(rowHeight);
        if (tree != null && tree.getRowHeight() != rowHeight) {
            tree.setRowHeight(getRowHeight());
        }
    }

    public JTree getTree() {
        return tree;
    }

    /**
     * The tree, drawn one row at a time in the cells of the first column.
     */
    public class TreeTableCellRenderer extends JTree implements TableCellRenderer {
        /**
         * The table row last handed to the renderer; paint uses it to pick which slice of the tree
         * shows.
         */
        protected int visibleRow;

        public TreeTableCellRenderer(TreeTableModel model) {
            super(model);
        }

        /**
         * Heights of 0 or less are ignored, so the tree never changes to variable row heights this
         * way.
         */
        public void setRowHeight(int rowHeight) {
            if (rowHeight > 0) {
                super.setRowHeight(rowHeight);
                if (SunJTreeTable.this.getRowHeight() != rowHeight) {
                    SunJTreeTable.this.setRowHeight(getRowHeight());
                }
            }
        }

        public void setBounds(int x, int y, int w, int h) {
            // The tree is always placed at y 0 and made as tall as the whole table, so it lays out
            // every row and a table y matches a tree y.
            super.setBounds(x, 0, w, SunJTreeTable.this.getHeight());
        }

        public void paint(Graphics g) {
            // Example: with rows 18 high and visibleRow 3, the drawing moves up 54 pixels so row 3
            // falls in the cell.
            g.translate(0, -visibleRow * getRowHeight());
            super.paint(g);
        }

        public Component getTableCellRendererComponent(JTable table, Object value, boolean isSelected,
                                                       boolean hasFocus, int row, int column) {
            setBackground(isSelected ? table.getSelectionBackground() : table.getBackground());
            visibleRow = row;
            return this;
        }
    }

    /**
     * Passes clicks on the tree column on to the tree and never edits.
     */
    public class TreeTableCellEditor extends AbstractCellEditor implements TableCellEditor {
        public Component getTableCellEditorComponent(JTable table, Object value, boolean isSelected, int r, int c) {
            return tree;
        }

        public boolean isCellEditable(EventObject e) {
            if (e instanceof MouseEvent) {
                // Finds the rightmost tree column and moves the click into the tree's coordinates
                // by that column's left edge. Example: column starting at x 150, click at 170, the
                // tree sees x 20.
                for (int counter = getColumnCount() - 1; counter >= 0; counter--) {
                    if (getColumnClass(counter) == TreeTableModel.class) {
                        MouseEvent me = (MouseEvent) e;
                        MouseEvent newME = new MouseEvent(tree, me.getID(), me.getWhen(), me.getModifiers(),
                                me.getX() - getCellRect(0, counter, true).x, me.getY(),
                                me.getClickCount(), me.isPopupTrigger());
                        tree.dispatchEvent(newME);
                        break;
                    }
                }
            }
            // Always false, so the table never starts editing and the tree alone acts on the
            // click, such as opening a node.
            return false;
        }
    }

    /**
     * Keeps the tree's selected paths in step with the table's selected rows.
     */
    class ListToTreeSelectionModelWrapper extends DefaultTreeSelectionModel {
        /**
         * Set while one side of the selection is being copied to the other, so the changes this
         * causes don't come back and start a second copy.
         */
        protected boolean updatingListSelectionModel;

        public ListToTreeSelectionModelWrapper() {
            super();
            getListSelectionModel().addListSelectionListener(new ListSelectionListener() {
                public void valueChanged(ListSelectionEvent e) {
                    updateSelectedPathsFromSelectedRows();
                }
            });
        }

        /**
         * listSelectionModel is DefaultTreeSelectionModel's own list of selected rows.
         */
        ListSelectionModel getListSelectionModel() {
            return listSelectionModel;
        }

        /**
         * Skipped during a copy from rows to paths, so recomputing rows from the new paths doesn't
         * rewrite the table's selection while it is being read.
         */
        public void resetRowSelection() {
            if (!updatingListSelectionModel) {
                updatingListSelectionModel = true;
                try {
                    super.resetRowSelection();
                } finally {
                    updatingListSelectionModel = false;
                }
            }
        }

        protected void updateSelectedPathsFromSelectedRows() {
            if (!updatingListSelectionModel) {
                updatingListSelectionModel = true;
                try {
                    // Only the range from the lowest to the highest selected row is walked; rows
                    // with no tree path are left out.
                    int min = listSelectionModel.getMinSelectionIndex();
                    int max = listSelectionModel.getMaxSelectionIndex();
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
    }
}
