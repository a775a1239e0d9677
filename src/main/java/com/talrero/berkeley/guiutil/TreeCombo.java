package com.talrero.berkeley.guiutil;

import java.awt.Component;
import java.util.Vector;

import javax.swing.AbstractListModel;
import javax.swing.ComboBoxModel;
import javax.swing.DefaultListCellRenderer;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JList;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeModel;

/**
 * A combo box that offers the nodes of a tree: its list shows every node, indented by its depth.
 * The items of the combo box wrap the nodes; getRealSelectedItem and setRealSelectedItem work with
 * the nodes themselves.
 */
public class TreeCombo extends JComboBox {

  private static final int INDENT = 12;

  private GetIconInterface iconRetriever;

  /**
   * Gives the icon shown for a node.
   */
  public static interface GetIconInterface {
    public Icon getItemIcon(Object node);
  }

  public TreeCombo(TreeModel treeModel) {
    super();
    // The model wraps each node in a TreeEntry. The list holds the entries, not the nodes.
    setModel(new TreeToListModel(treeModel));
    setRenderer(new TreeEntryRenderer());
  }

  public void setIconRetriever(GetIconInterface anIconRetriever) {
    iconRetriever = anIconRetriever;
  }

  /**
   * The selected node, or null.
   */
  public Object getRealSelectedItem() {
    Object selected = getSelectedItem();
    if (selected instanceof TreeEntry) {
      return ((TreeEntry) selected).node;
    }
    // An item that is not an entry, such as a node not found in the tree, is returned as set.
    return selected;
  }

  public void setRealSelectedItem(Object node) {
    // Goes through the override below, which swaps the node for its entry.
    setSelectedItem(node);
  }

  /**
   * Selects the entry of a node, or the entry itself.
   */
  public void setSelectedItem(Object anObject) {
    if (anObject != null && !(anObject instanceof TreeEntry)) {
      TreeEntry entry = ((TreeToListModel) getModel()).findEntry(anObject);
      if (entry != null) {
        // A node with no entry is selected unwrapped and shows without indent or icon.
        anObject = entry;
      }
    }
    super.setSelectedItem(anObject);
  }

  /**
   * A node of the tree and its depth below the root.
   */
  private static class TreeEntry {
    final Object node;
    final int level;

    TreeEntry(Object node, int level) {
      this.node = node;
      this.level = level;
    }

    public String toString() {
      // The shown text is the node's own text, and a null node shows as "null".
      return String.valueOf(node);
    }
  }

  /**
   * The tree's nodes as a list, depth first, rebuilt when the tree changes.
   */
  private static class TreeToListModel extends AbstractListModel implements ComboBoxModel, TreeModelListener {
    private final TreeModel treeModel;
    private final Vector entries = new Vector();
    private Object selectedItem;

    TreeToListModel(TreeModel treeModel) {
      this.treeModel = treeModel;
      treeModel.addTreeModelListener(this);
      rebuild();
    }

    private void rebuild() {
      // Every tree change rebuilds the whole list with new entry objects.
      entries.removeAllElements();
      Object root = treeModel.getRoot();
      if (root != null) {
        addNode(root, 0);
      }
    }

    private void addNode(Object node, int level) {
      // Parents come before their children, so the indentation reads as a tree. Recursion goes as
      // deep as the tree.
      entries.addElement(new TreeEntry(node, level));
      int count = treeModel.getChildCount(node);
      for (int i = 0; i < count; i++) {
        addNode(treeModel.getChild(node, i), level + 1);
      }
    }

    TreeEntry findEntry(Object node) {
      for (int i = 0; i < entries.size(); i++) {
        TreeEntry entry = (TreeEntry) entries.elementAt(i);
        // Matches by identity or equals. If a node occurs twice, the first one in depth-first
        // order is found.
        if (entry.node == node || (entry.node != null && entry.node.equals(node))) {
          return entry;
        }
      }
      return null;
    }

    public void setSelectedItem(Object anItem) {
      selectedItem = anItem;
      // The range -1 to -1 is the usual way a combo box model reports a change of selection.
      fireContentsChanged(this, -1, -1);
    }

    public Object getSelectedItem() {
      return selectedItem;
    }

    public int getSize() {
      return entries.size();
    }

    public Object getElementAt(int index) {
      return entries.elementAt(index);
    }

    private void treeChanged() {
      rebuild();
      fireContentsChanged(this, 0, entries.size());
    }

    public void treeNodesChanged(TreeModelEvent e) {
      treeChanged();
    }

    public void treeNodesInserted(TreeModelEvent e) {
      treeChanged();
    }

    public void treeNodesRemoved(TreeModelEvent e) {
      treeChanged();
    }

    public void treeStructureChanged(TreeModelEvent e) {
      treeChanged();
    }
  }

  /**
   * Shows a node with its icon, indented by its depth in the open list.
   */
  private class TreeEntryRenderer extends DefaultListCellRenderer {
    public Component getListCellRendererComponent(JList list, Object value, int index,
        boolean isSelected, boolean cellHasFocus) {
      JLabel label = (JLabel) super.getListCellRendererComponent(list, value, index, isSelected, cellHasFocus);
      if (value instanceof TreeEntry) {
        TreeEntry entry = (TreeEntry) value;
        // The closed combo box (index -1) shows the node without indentation.
        int indent = (index >= 0) ? entry.level * INDENT : 0;
        // The indent comes on top of the 1-pixel border: a node at level 2 starts 25 pixels in.
        label.setBorder(new EmptyBorder(1, indent + 1, 1, 1));
        // The icon is cleared when there is no retriever, because the label is reused from cell to
        // cell.
        label.setIcon(iconRetriever == null ? null : iconRetriever.getItemIcon(entry.node));
      }
      return label;
    }
  }
}
