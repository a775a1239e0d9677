package com.talrero.berkeley.beans;

import javax.swing.tree.TreeModel;

/**
 * A TreeTableModel is a TreeModel that can also return
 * multiple values for a node, i.e. a value for each column in a row.
 */

public interface TreeTableModel extends TreeModel {

    /** Number of columns.     */
    public int getColumnCount();

    /** Name of ith column */
    public String getColumnName(int i);

    /** Returns the type of the ith column. */
    public Class getColumnClass(int column);

    /** Return the value to be displayed for row node at column. */
    public Object getValueAt(Object node, int column);

    /** Return false for any columns you don't want edited. */
    public boolean isCellEditable(Object nodes, int column);

    /** Set the new value for row node, column. */
    public void setValueAt(Object aValue, Object node, int column);
}
