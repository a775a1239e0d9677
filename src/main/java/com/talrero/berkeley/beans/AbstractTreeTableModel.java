/*
 * Holds the root and the tree model listeners, and derives leaf checks and child indexes from the
 * children the subclass reports through getChildCount and getChild. The four fire methods each
 * wrap their arguments in one TreeModelEvent and pass it with a kind code to fireTreeEvent, which
 * dispatches it. Edits through valueForPathChanged and setValueAt do nothing here.
 */
package com.talrero.berkeley.beans;

import javax.swing.event.EventListenerList;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreePath;

/**
 * Base of the tree table models: the root, the tree model listeners and the events sent to them.
 * Subclasses supply the children and the column values.
 */
public abstract class AbstractTreeTableModel implements TreeTableModel {

    protected Object root;
    protected EventListenerList listenerList = new EventListenerList();

    public AbstractTreeTableModel(Object root) {
        this.root = root;
    }

    public Object getRoot() {
        return root;
    }

    /**
     * A node with no children counts as a leaf, so an empty group node is drawn as a leaf.
     */
    public boolean isLeaf(Object node) {
        return getChildCount(node) == 0;
    }

    public void valueForPathChanged(TreePath path, Object newValue) {
    }

    /**
     * Linear search by equals, asking for the child count again on each pass; returns -1 when the
     * child is not found, for example child C among children A and B.
     */
    public int getIndexOfChild(Object parent, Object child) {
        for (int i = 0; i < getChildCount(parent); i++) {
            if (getChild(parent, i).equals(child)) {
                return i;
            }
        }
        return -1;
    }

    public void addTreeModelListener(TreeModelListener l) {
        listenerList.add(TreeModelListener.class, l);
    }

    public void removeTreeModelListener(TreeModelListener l) {
        listenerList.remove(TreeModelListener.class, l);
    }

    /**
     * Forgets the root and every listener.
     */
    public void cleanup() {
        // After cleanup getRoot returns null and no earlier listener is notified.
        root = null;
        listenerList = new EventListenerList();
    }

    protected void fireTreeNodesChanged(Object source, Object[] path, int[] childIndices, Object[] children) {
        fireTreeEvent(0, new TreeModelEvent(source, path, childIndices, children));
    }

    protected void fireTreeNodesInserted(Object source, Object[] path, int[] childIndices, Object[] children) {
        fireTreeEvent(1, new TreeModelEvent(source, path, childIndices, children));
    }

    protected void fireTreeNodesRemoved(Object source, Object[] path, int[] childIndices, Object[] children) {
        fireTreeEvent(2, new TreeModelEvent(source, path, childIndices, children));
    }

    protected void fireTreeStructureChanged(Object source, Object[] path, int[] childIndices, Object[] children) {
        fireTreeEvent(3, new TreeModelEvent(source, path, childIndices, children));
    }

    private void fireTreeEvent(int kind, TreeModelEvent event) {
        Object[] listeners = listenerList.getListenerList();
        // Pairs are walked from the end, newest listener first. Kinds 0, 1 and 2 pick changed,
        // inserted and removed; any other kind, 3 included, gives structure changed. Every
        // listener gets the same event object.
        for (int i = listeners.length - 2; i >= 0; i -= 2) {
            if (listeners[i] == TreeModelListener.class) {
                TreeModelListener listener = (TreeModelListener) listeners[i + 1];
                switch (kind) {
                    case 0: listener.treeNodesChanged(event); break;
                    case 1: listener.treeNodesInserted(event); break;
                    case 2: listener.treeNodesRemoved(event); break;
                    default: listener.treeStructureChanged(event); break;
                }
            }
        }
    }

    /**
     * The tree column is editable, so that clicks reach the tree and open or close its nodes.
     */
    public Class getColumnClass(int column) {
        return Object.class;
    }

    /**
     * Only a column whose class is TreeTableModel.class is editable; with the Object.class
     * returned above, no cell is editable unless a subclass overrides getColumnClass.
     */
    public boolean isCellEditable(Object node, int column) {
        return getColumnClass(column) == TreeTableModel.class;
    }

    public void setValueAt(Object aValue, Object node, int column) {
    }
}
