package com.talrero.caffeine.treetable;

import com.talrero.berkeley.beans.AbstractTreeTableModel;
import com.talrero.berkeley.beans.JTreeTable;
import com.talrero.berkeley.beans.TreeTableModel;
import com.talrero.caffeine.i18n.CaffeineStrings;
import com.wm.data.IData;
import com.wm.data.IDataCursor;

import java.util.Vector;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTree;

/**
 * Shows a document (IData) as a tree table of keys and values. A value that is itself a document,
 * or an array, opens as a subtree; other values are shown as text.
 */
public class KeyValueTreeTable
{
	private JTreeTable gTreeTable;
	private JScrollPane gScrollPane;

	public KeyValueTreeTable()
	{
		// A null document gives an empty table: the root's value is neither a document nor an
		// array, so it has no children.
		gTreeTable = new JTreeTable(new KeyValueModel(null));
		// The root stands for the whole document, so it is hidden and its entries appear as
		// top-level rows with handles.
		gTreeTable.getTree().setRootVisible(false);
		gTreeTable.getTree().setShowsRootHandles(true);
		gScrollPane = new JScrollPane(gTreeTable);
	}

	public JComponent getComponentForLayout()
	{
		return gScrollPane;
	}

	public JTree getTree()
	{
		return gTreeTable.getTree();
	}

	public void setData(IData aValues)
	{
		gTreeTable.setModel(new KeyValueModel(aValues));
		// Each new model gets the same hidden root and root handles as the first.
		gTreeTable.getTree().setRootVisible(false);
		gTreeTable.getTree().setShowsRootHandles(true);
	}

	/**
	 * A key and its value; its children are the entries of a document value or the elements of
	 * an array value.
	 */
	private static class KeyValueNode
	{
		private final String key;
		private final Object value;
		private Vector children;

		KeyValueNode(String key, Object value)
		{
			this.key = key;
			this.value = value;
		}

		Vector getChildren()
		{
			// Built once, on first request, and kept; later changes to the document or array are
			// not shown.
			if (children == null)
			{
				children = new Vector();
				if (value instanceof IData)
				{
					IDataCursor cursor = ((IData) value).getCursor();
					while (cursor.next())
					{
						children.addElement(new KeyValueNode(cursor.getKey(), cursor.getValue()));
					}
					cursor.destroy();
				}
				else if (value instanceof Object[])
				{
					Object[] elements = (Object[]) value;
					for (int i = 0; i < elements.length; i++)
					{
						// Array elements are keyed by index, as "[0]", "[1]" and so on.
						children.addElement(new KeyValueNode("[" + i + "]", elements[i]));
					}
				}
			}
			return children;
		}

		/**
		 * The text shown in the value column: nothing for a document or an array, whose content
		 * shows below it.
		 */
		Object getDisplayValue()
		{
			if (value instanceof IData || value instanceof Object[])
			{
				// Null rather than the null string, so a container's value cell stays blank
				// instead of reading as a null value.
				return null;
			}
			return (value == null) ? CaffeineStrings.NULL_STRING : value.toString();
		}

		public String toString()
		{
			return key;
		}
	}

	private static class KeyValueModel extends AbstractTreeTableModel
	{
		KeyValueModel(IData data)
		{
			// The root's empty key is never shown, since the root is hidden.
			super(new KeyValueNode("", data));
		}

		public int getColumnCount()
		{
			return 2;
		}

		public String getColumnName(int column)
		{
			return (column == 0) ? CaffeineStrings.PROPERTY : CaffeineStrings.VALUE;
		}

		public Class getColumnClass(int column)
		{
			return (column == 0) ? TreeTableModel.class : String.class;
		}

		public Object getValueAt(Object node, int column)
		{
			// Column 0 returns the node itself, whose toString gives its key; column 1 returns the
			// display text.
			return (column == 0) ? node : ((KeyValueNode) node).getDisplayValue();
		}

		public Object getChild(Object parent, int index)
		{
			// Indexes come from the same cached Vector as getChildCount, so the two always agree.
			return ((KeyValueNode) parent).getChildren().elementAt(index);
		}

		public int getChildCount(Object parent)
		{
			return ((KeyValueNode) parent).getChildren().size();
		}
	}
}
