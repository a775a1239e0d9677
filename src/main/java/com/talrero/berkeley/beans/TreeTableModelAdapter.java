package com.talrero.berkeley.beans;

import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.table.AbstractTableModel;
import javax.swing.tree.TreePath;

/**
 * Shows a TreeTableModel as a table model: the rows are the nodes the tree shows, so the table
 * changes whenever a node is opened or closed or the tree model changes.
 */
public class TreeTableModelAdapter extends AbstractTableModel implements TreeExpansionListener {

    private JTree tree;
    private TreeTableModel treeTableModel;
    private TreeModelListener treeModelListener;

    public TreeTableModelAdapter(TreeTableModel treeTableModel, JTree tree) {
        this.tree = tree;
        this.treeTableModel = treeTableModel;
        // Opening or closing a node changes which nodes are rows.
        tree.addTreeExpansionListener(this);
        treeModelListener = new TreeModelListener() {
            public void treeNodesChanged(TreeModelEvent e) {
                delayedFireTableDataChanged();
            }

            public void treeNodesInserted(TreeModelEvent e) {
                delayedFireTableDataChanged();
            }

            public void treeNodesRemoved(TreeModelEvent e) {
                delayedFireTableDataChanged();
            }

            public void treeStructureChanged(TreeModelEvent e) {
                delayedFireTableDataChanged();
            }
        };
        // A null model is allowed: it gives no columns and adds no listener.
        if (treeTableModel != null) {
            treeTableModel.addTreeModelListener(treeModelListener);
        }
    }

    public void treeExpanded(TreeExpansionEvent event) {
        // Fired at once, because the tree has already changed its rows when it reports an
        // expansion.
        fireTableDataChanged();
    }

    public void treeCollapsed(TreeExpansionEvent event) {
        fireTableDataChanged();
    }

    public int getColumnCount() {
        return (treeTableModel == null) ? 0 : treeTableModel.getColumnCount();
    }

    public String getColumnName(int column) {
        return treeTableModel.getColumnName(column);
    }

    public Class getColumnClass(int column) {
        return treeTableModel.getColumnClass(column);
    }

    public int getRowCount() {
        // Only the nodes the tree shows count, so nodes under closed parents are not rows.
        return tree.getRowCount();
    }

    /**
     * The tree node shown in a row, or null when there is no such row.
     */
    public Object nodeForRow(int row) {
        // getPathForRow gives null for a row outside the tree's rows.
        TreePath treePath = tree.getPathForRow(row);
        return (treePath == null) ? null : treePath.getLastPathComponent();
    }

    public Object getValueAt(int row, int column) {
        Object node = nodeForRow(row);
        return (node == null) ? null : treeTableModel.getValueAt(node, column);
    }

    public boolean isCellEditable(int row, int column) {
        Object node = nodeForRow(row);
        return node != null && treeTableModel.isCellEditable(node, column);
    }

    public void setValueAt(Object value, int row, int column) {
        Object node = nodeForRow(row);
        if (node != null) {
            treeTableModel.setValueAt(value, node, column);
        }
    }

    /**
     * Tells the table after the tree has taken the change in, as the tree hears of it after us.
     */
    protected void delayedFireTableDataChanged() {
        // Runs on the event thread after the events already queued.
        SwingUtilities.invokeLater(new Runnable() {
            public void run() {
                fireTableDataChanged();
            }
        });
    }

    /**
     * Stops listening to the tree and its model.
     */
    public void cleanup() {
        // Call this when the adapter is dropped. Until then the tree and the model hold references
        // to it through their listener lists.
        tree.removeTreeExpansionListener(this);
        if (treeTableModel != null) {
            treeTableModel.removeTreeModelListener(treeModelListener);
        }
    }
}
