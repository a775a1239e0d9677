/*
 * Extends JTree with an optional scroll pane, a string-keyed store of actions, and helpers that
 * select, find, expand and collapse tree nodes by Node instead of by TreePath. Node loads its
 * children lazily the first time its child count is asked for, unless it is in collapse mode,
 * which the collapse helpers switch on so that collapsing never triggers loading. Selection
 * changes, expansion and collapse all end in updateActionList, an empty hook for subclasses.
 * Painting adds a focus border, a highlight around the selected label when focused, and icon
 * highlights kept in two vectors shared by the highlight methods.
 */
package com.talrero.caffeine.tree;

import com.talrero.caffeine.ApplicationMediator;
import com.talrero.caffeine.DefaultFrame;
import com.talrero.caffeine.action.ActionKeys;
import com.talrero.caffeine.action.ActionMap;
import com.talrero.caffeine.i18n.CaffeineErrors;
import com.talrero.caffeine.i18n.CaffeineStrings;
import com.talrero.caffeine.i18n.I18NUtil;
import com.talrero.caffeine.i18n.Icons;
import com.talrero.caffeine.i18n.NonStringResourceBundle;
import com.talrero.caffeine.menu.PopupMenuGestureRecognizer;
import com.talrero.caffeine.menu.PopupMenuSpec;
import com.talrero.caffeine.plaf.CaffeineExplorerTreeUI;
import com.talrero.caffeine.plaf.CaffeineTreeUI;
import com.talrero.caffeine.pref.CaffeinePreferences;
import com.talrero.caffeine.utils.CaffeineUtils;
import com.talrero.caffeine.utils.FormattedException;
import com.talrero.caffeine.utils.NonLocalizableConstants;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Component;
import java.awt.FlowLayout;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.MissingResourceException;
import java.util.ResourceBundle;
import java.util.Vector;

import javax.swing.BorderFactory;
import javax.swing.Box;
import javax.swing.Icon;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JFrame;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTree;
import javax.swing.JViewport;
import javax.swing.ToolTipManager;
import javax.swing.UIManager;
import javax.swing.border.EmptyBorder;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.plaf.ComponentUI;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.RowMapper;
import javax.swing.tree.TreeCellRenderer;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * The tree registers itself as its own focus listener so that gaining or losing focus repaints the
 * border colour and the focus highlight.
 */
public class CaffeineTree extends JTree
	implements FocusListener, ActionMap

{
	/**
	 * Created only when the tree is scrollable, otherwise null; getComponentForLayout hands it out
	 * instead of the tree.
	 */
	private JScrollPane	gScrollPane;

	private boolean		gScrollable;
	/**
	 * Starts false, so the first setShowToolTips(true) sees a change and registers the tree with
	 * the ToolTipManager.
	 */
	private boolean		gShowToolTips		= false;
	/**
	 * init reads this during construction, while it still holds its initial true, so every tree
	 * gets the 2-pixel empty border; setPaintFocusBorder later only decides whether paintBorder
	 * draws the focus rectangles.
	 */
	private boolean		gPaintFocusBorder	= true;
	/**
	 * Holds HighlightNode entries, at most one per node because addHighlight checks findHighlight
	 * first; drawIconHighlights paints all of them on every paint.
	 */
	private Vector		gHighlightNodes;
	/**
	 * Holds at most one Node, the one most recently passed to addHighlight, which
	 * drawIconHighlight outlines in green.
	 */
	private Vector		gSpecialHighlightNode;

    /**
     * Row budget for the expand-all methods: expansion stops adding children once the visible row
     * count would exceed this many rows beyond the count at the start.
     */
    protected static final int MAX_ROWS_TO_EXPAND = 500;

	/**
	 * Maps key strings to ActionKeys; putting a second action under the same key replaces the
	 * first.
	 */
	private Hashtable gActionContainer;

	/**
	 * Loaded once for all trees; it stays null when the resource is missing, and drawSelected then
	 * paints nothing.
	 */
	private static Color BACKGROUND_SELECTION_COLOR;
	
	static
	{
		try
		{
			ResourceBundle uiLocaleRB = I18NUtil.getUiLocaleElements();
			BACKGROUND_SELECTION_COLOR = (Color) uiLocaleRB.getObject(NonStringResourceBundle.KEY_DRAG_SELECTION_COLOR);
		}
		catch (MissingResourceException mre)
		{
			// Only a missing resource is handled here; the colour is left null in that case.
			CaffeineUtils.handleMissingResourceException(mre);
		}
	}

	public CaffeineTree(boolean scrollable)
	{
		// No model is given, so cleanup returns straight away until a model is set.
		this((TreeModel)null, scrollable);


	}

	/**
	 * Used by main; the tree it builds is always scrollable.
	 */
	private CaffeineTree (TreeModel model)
	{
		this(model, true);
	}

	public CaffeineTree(TreeModel model, boolean scrollable)
	{
		super(model);
		gHighlightNodes = new Vector();
		gSpecialHighlightNode = new Vector();
		gActionContainer = new Hashtable();
		// init runs last, after the highlight vectors and the action table exist.
		init(scrollable);
	}

	public ActionKeys getAction(String key)
	{
		// Returns null for a key that was never added.
		return (ActionKeys)gActionContainer.get(key);
	}

	public void addAction(ActionKeys action, String key)
	{
		gActionContainer.put(key, action);
	}

	public void addAction(ActionKeys action)
	{
		// Keyed by the action's own name, so adding two actions with the same name keeps only the
		// later one.
		addAction(action, action.getName());
	}

	public void cleanup()
	{
		// The model must be a DefaultTreeModel and its root a Node, or these casts throw
		// ClassCastException.
		DefaultTreeModel model = (DefaultTreeModel) getModel();
		if (model == null) return;

		Node node = (Node) model.getRoot();
		// Node.cleanup descends only through nodes that have loaded their children, so unloaded
		// subtrees are not forced to load.
		if (node != null) node.cleanup (); // cascades through tree
	}

	public boolean isShowToolTipsEnabled()
	{
		return gShowToolTips;
	}

	public void setBackground (Color backgroundColor)
	{
		super.setBackground (backgroundColor);

        // Keeps the renderer's unselected background equal to the tree's; the cast requires the
        // renderer to be a DefaultTreeCellRenderer.
        if (getCellRenderer() != null)
        {
            ((DefaultTreeCellRenderer)getCellRenderer()).setBackgroundNonSelectionColor (backgroundColor);
        }
	}

	/**
	 * Enables/disables the node's tooltips per user preference.
	 * Subclasses must call the superclass if they override this,
	 * or tooltips will not be enabled.
	 *
	 * @param showToolTips Whether to display tooltips
	 */
	public void setShowToolTips(boolean showToolTips)
	{
		// Registration changes only when the value flips, so repeated calls with the same value do
		// nothing.
		if(showToolTips != gShowToolTips)
		{
			gShowToolTips = showToolTips;
			if (gShowToolTips)
				ToolTipManager.sharedInstance().registerComponent(this);
			else
				ToolTipManager.sharedInstance().unregisterComponent(this);
		}
	}

	private void init(boolean scrollable)
	{
		// The renderer is set after the UI so that installing the UI cannot replace it.
		setUI(createUI());
		setCellRenderer(new CaffeineTreeCellRenderer());
		gScrollable = scrollable;
		if (gScrollable)
		{
			// The tree becomes the viewport's view, which is why drawBorder later reads the
			// viewport's view rectangle.
			gScrollPane = new JScrollPane(this);
			// Simple scroll mode repaints the whole visible area on each scroll instead of copying
			// pixels, so the border drawn at the view rectangle is redrawn in its new place rather
			// than shifted with the content.
			gScrollPane.getViewport().setScrollMode(JViewport.SIMPLE_SCROLL_MODE);
		}

		addTreeSelectionListener(new TreeSelectionListener()
		{
			public void valueChanged (TreeSelectionEvent e)
			{
				selectionChanged ();
		    }
		});
		addFocusListener(this);
		
		if (gPaintFocusBorder)
		{
			// The 2-pixel empty inset leaves room for the two one-pixel rectangles that drawBorder
			// paints.
			setBorder(new EmptyBorder(2, 2, 2, 2));
		}
		else
		{
			setBorder(BorderFactory.createEmptyBorder());
		}
		setRowHeight(NonLocalizableConstants.TREE_ROW_HEIGHT);
	}

	/**
	 * Called from the constructor, before any subclass fields are initialised; subclasses override
	 * it to install a different UI.
	 */
	protected ComponentUI createUI()
	{
		return CaffeineExplorerTreeUI.createUI();
	}

	public void setPaintFocusBorder(boolean paint)
	{
		// Takes effect only in paintBorder; the border installed by init is unchanged.
		gPaintFocusBorder = paint;
	}

	public JComponent getComponentForLayout()
	{
		if (gScrollable)
			return gScrollPane;
		return this;
	}

	public Node[] getExpandedNodes()
	{
		// Requires the model's root to be a RootNode, or the cast throws.
		return getExpandedNodesFor((RootNode)getModel().getRoot());
	}

	public Node[] getExpandedNodesFor(Node parent)
	{
		// JTree returns null here when the parent path is not currently expanded, and that null is
		// passed on to the caller.
		Enumeration expandedDescendantsEnum = getExpandedDescendants(new TreePath(parent.getPath()));
		if (expandedDescendantsEnum == null)
		{
			return null;
		}
		ArrayList   expandedDescendants		= new ArrayList();
		while (expandedDescendantsEnum.hasMoreElements())
		{
			TreePath path = (TreePath) expandedDescendantsEnum.nextElement();

			// RootNode entries are skipped, so the root never appears in the result; with the root
			// and two expanded children, two nodes come back.
			if (getNodeForPath(path) instanceof RootNode)
			{
				continue;
			}

			expandedDescendants.add(getNodeForPath(path));
		}
		int	size = expandedDescendants.size();
		// Gives an empty array, not null, when the parent was expanded but nothing other than a
		// RootNode was found.
		return (Node[]) expandedDescendants.toArray(new Node[size]);
	}

	private TreeNode getNodeForPath(TreePath path)
	{
		return (TreeNode)path.getLastPathComponent();
	}

	public void selectNode(Node node)
	{
		selectNode(node, true);
	}

	private void selectNode(Node node, boolean scroll)
	{
		if (node == null)
			return;
		TreeNode[] nodes = node.getPath();
		// Replaces the whole selection with this one path.
		setSelectionPath(new TreePath(nodes));
		if (scroll)
			scrollRowToVisible(getLeadSelectionRow());
	}

	public void selectNodes(ArrayList nodeList)
	{
		// A null or empty list changes nothing, whereas selectNodes with an empty array replaces
		// the selection with no paths.
		if (nodeList != null && nodeList.size() > 0)
		{
			Node[] nodes = (Node[]) nodeList.toArray(new Node[nodeList.size()]);
			selectNodes(nodes);
		}
	}

	public void selectNodes(Node[] nodes)
	{
		if (nodes == null)
			return;
		TreePath[] treePaths = new TreePath[nodes.length];
		for (int i = 0; i < nodes.length; i++)
		{
			Node node = nodes[i];
			// Each path is built from the node's chain of ancestors, so a null element in the
			// array throws.
			treePaths[i] = new TreePath(node.getPath());
		}
		setSelectionPaths(treePaths);
	}

	public void unSelectNodes(Node[] nodes)
	{
		if (nodes == null)
			return;
		TreePath[] treePaths = new TreePath[nodes.length];
		for (int i = 0; i < nodes.length; i++)
		{
			Node node = nodes[i];
			treePaths[i] = new TreePath(node.getPath());
		}
		// Only these paths leave the selection; the others stay selected.
		removeSelectionPaths(treePaths);
	}

	public void removeSelectedNodes(Node[] nodes)
	{
		// Only the selection changes; the nodes stay in the model.
		unSelectNodes(nodes);
	}

	public Node getSelectedNode()
	{
		// With several selected paths, getSelectionPath gives the first one in the selection
		// model, not necessarily the topmost row.
		TreePath selPath = getSelectionPath();
		if (selPath != null)
			return (Node) selPath.getLastPathComponent();
		else
			return null;
	}

	public Node getLastSelectedNode()
	{
		return getFirstLastSelectionNode(false);
	}

	private Node getFirstLastSelectionNode(boolean firstNode)
	{
		TreePath[]	selectionPaths	= getSelectionPaths();
		RowMapper	rowMapper		= getSelectionModel().getRowMapper();
		// Maps each selected path to its display row, in the same order as selectionPaths, so an
		// index into rows also indexes selectionPaths.
		int rows[] = rowMapper.getRowsForPaths(selectionPaths);
		if (selectionPaths == null)
			return null;
		int		row			= 0;
		int		rowTreeIndex		= rows[0];
		// Keeps the index of the smallest row for the first node or the largest for the last; with
		// rows {7, 3, 9} the first node is at index 1 (row 3) and the last at index 2 (row 9), and
		// on equal rows the earlier index wins.
		for (int i = 1; i < rows.length; i++)
		{
			if (firstNode && rows[i] < rowTreeIndex)
			{
				row = i;
				rowTreeIndex = rows[i];
			}
			else
			if (!firstNode && rows[i] > rowTreeIndex)
			{
				row = i;
				rowTreeIndex = rows[i];
			}
		}
		TreePath selPath = selectionPaths[row];
		if (selPath != null)
			return (Node) selPath.getLastPathComponent();
		else
			return null;
	}

	public void expandPath(TreePath path)
    {
        // Null when the tree is not inside a DefaultFrame, in which case no busy state is shown.
        DefaultFrame frame = DefaultFrame.getFrame(this);

        try
        {
            // start hourglass before expanding node
            if (frame != null)
            {
                // Busy is set before expanding because expansion asks nodes for their child
                // counts, and an unloaded Node loads its children at that moment.
                frame.setBusy(true);
            }

            super.expandPath(path);
        }
        catch (Exception x)
        {
            // Exceptions are logged and swallowed, so a failed expansion does not reach the
            // caller.
            CaffeineUtils.logException(x);
        }
        finally
        {

            // stop hourglass after expanding node
            if (frame != null)
            {
                frame.setBusy(false);
                // The action list is refreshed here only when a frame was found.
                updateActionList();
            }
        }
    }

    public void collapsePath(TreePath path)
    {
        super.collapsePath(path);
        // Collapsing can hide selected rows, so the action list is refreshed afterwards.
        updateActionList();
    }

	public Node getFirstSelectedNode()
	{
		return getFirstLastSelectionNode(true);
	}

	public Node[] getSelectedNodes()
	{
		// Nodes come back in the selection model's order, not display order; null means nothing is
		// selected.
		TreePath[] selection = getSelectionPaths();
		if (selection == null)
		{
			return null;
		}
		Node[] selectedNodes = new Node[selection.length];
		for (int i = 0; i < selection.length; i++)
		{
			selectedNodes[i] = (Node) selection[i].getLastPathComponent();
		}
		return selectedNodes;
	}

	public void repaintNode(Node node)
	{
		if (node == null) 
			return;
		
		// Bounds are null when the node is not shown, for example under a collapsed parent, and
		// then nothing is repainted.
		Rectangle bounds = getPathBounds(new TreePath(node.getPath()));
		if (bounds != null)
        {
			repaint(bounds.x, bounds.y, bounds.width, bounds.height);
        }
	}

	public Node[] getSelectedNodes(boolean ascending)
	{
		int[] rows = getSelectionRows();
		// A null selection, an empty one or a first row of -1 all give null.
		if (rows == null || rows.length == 0 || rows[0] == -1)
			return null;
		// Sorting the rows puts the result in display order, top-down when ascending is true.
		CaffeineUtils.sort(rows, ascending);
		Node[] selectedNodes = new Node[rows.length];
		for (int i = 0; i < rows.length; i++)
		{
			int currentRow = rows[i];
			TreePath currentPath = getPathForRow(currentRow);
			Node currentNode = (Node) currentPath.getLastPathComponent();
			selectedNodes[i] = currentNode;
		}
		return selectedNodes;
	}

	public int getRowForNode(Node node)
	{
		// Gives -1 for a null node; getRowForPath also gives -1 when the node is not shown.
		TreePath path = getPathForNode(node);
		if (path == null)
		{
			return -1;
		}
		return getRowForPath(path);
	}

	public static final TreePath getPathForNode(Node node)
	{
		if (node == null)
		{
			return null;
		}
		// The node's path runs from the root down to the node itself.
		TreeNode[] treeNodes = node.getPath();
		return new TreePath(treeNodes);
	}

	public void invalidateNodeSize()
	{
		TreeCellRenderer renderer = getCellRenderer();
		// Setting the same renderer again would fire no property change, since old and new are
		// equal; passing through null makes the tree and its UI notice a change and recompute node
		// sizes.
		setCellRenderer(null);
		setCellRenderer(renderer);
	}

	public TreeNode getSelectedNode(TreeSelectionEvent e)
	{
		// Gives the event's path only when exactly one path is selected; with zero or several it
		// gives null.
		if (getSelectionModel().getSelectionCount() == 1)
			return (TreeNode) e.getPath().getLastPathComponent();
		else
			return null;
	}

	public Vector getMultipleSelection()
	{
		// Nodes are taken in ascending display order, then those with a selected ancestor are
		// dropped; selecting A and a child of A yields just A, and an empty selection yields an
		// empty vector.
		Node[] nodes = getSelectedNodes(true);
		Vector includeNodes = new Vector();
		getIncludedNodes(nodes, includeNodes);
		return includeNodes;
	}
	
	public boolean isParentAndChildSelected(Node[] selectedNodes)
	{
		if(selectedNodes == null)
			return false;
	
		for(int i = 0; i < selectedNodes.length; i++)	
		{
			Node node = selectedNodes[i];
			Node parentNode;
			// The walk stops at the root, so a selected root never counts as a selected parent.
			for (parentNode = (Node) node.getParent(); parentNode != null && !parentNode.isRoot(); parentNode = (Node) parentNode.getParent())
			{
				if (CaffeineUtils.contains(selectedNodes, parentNode))
				{
					return true;
				}
			}
		}
		return false;
	}
	
	private static void getIncludedNodes(Object[] selectedNodes, Vector includedNodes)
	{
		boolean parentSelected = false;
		if (selectedNodes == null)
			return;
		for (int i = 0; i < selectedNodes.length; i++)
		{
			// Reset for every node so that one node's selected ancestor does not exclude the next
			// node.
			parentSelected = false;
			Node node = (Node) selectedNodes[i];
			Node parentNode;
			for (parentNode = (Node) node.getParent(); parentNode != null && !parentNode.isRoot(); parentNode = (Node) parentNode.getParent())
			{
				if (CaffeineUtils.contains(selectedNodes, parentNode))
				{
					parentSelected = true;
					break;
				}
			}

			// Only nodes with no selected ancestor below the root are kept, in the order given.
			if (!parentSelected)
				includedNodes.addElement(node);
		}

	}

	public Object[] getSelectedUserObjects()
	{
		TreePath[] selection = getSelectionPaths();
		if (selection == null)
		{
			return null;
		}
		Object[] userObjects = new Object[selection.length];
		for (int i = 0; i < selection.length; i++)
		{
			// Every selected path must end in a Node, or this cast throws.
			userObjects[i] = ((Node) selection[i].getLastPathComponent()).getUserObject();
		}
		return userObjects;
	}

	private static Node findNode(Node node, Object o)
	{
		// Compares by identity, not equals, and searches depth-first in preorder, returning the
		// first match.
		if (node.getUserObject() == o)
			return node;
		// isLeaf asks for the child count, so an unloaded Node loads its children here and a
		// search can load the whole tree.
		if (node.isLeaf())
			return null;
		int count = node.getChildCount();
		Node childNode;
		for (int i = 0; i < count; i++)
		{
			childNode = findNode((Node) node.getChildAt(i), o);
			if (childNode != null)
				return childNode;
		}

		return null;
	}

	public Node findNode(Object o)
	{
		Node root = (Node) getModel().getRoot();
		return findNode(root, o);
	}

	private void selectionChanged()
	{
		// The whole tree is repainted because the focus highlight follows the selection.
		this.repaint();
		updateActionList();
	}

	/**
	 * Empty here; called after every selection change, collapse, and expansion inside a
	 * DefaultFrame, so subclasses can enable or disable their actions.
	 */
	protected void updateActionList()
	{
	}

	public void focusGained(FocusEvent e)
	{
		// Repaint so the focus highlight appears and the border colour switches.
		this.repaint();
	}

	public void focusLost(FocusEvent e)
	{
		this.repaint();
	}

	private void focusHighlight(Graphics g)
	{
		// Outlines the first selected path in black with the thicker, double rectangle.
		drawHighlight(g, getSelectionPath(), 2, Color.black);
	}

	protected static void drawSeparator(Graphics g, Rectangle bounds, Color color, boolean drawAbove)
	{
		if (bounds == null)
			return;
		// Draws a two-pixel line with a 6-by-6 square at each end; for bounds x=10, y=20,
		// width=50, the line runs from x=8 to x=65 on rows 20 and 21, and the squares start at (4,
		// 18) and (65, 18).
		g.setColor(color);
		if (drawAbove)
		{
			g.drawLine(bounds.x - 2, bounds.y, bounds.x + bounds.width + 5, bounds.y);
			g.drawLine(bounds.x - 2, bounds.y + 1, bounds.x + bounds.width + 5, bounds.y + 1);
			g.fillRect(bounds.x - 6, bounds.y - 2, 6, 6);
			g.fillRect((bounds.x + bounds.width + 5) - 0, bounds.y - 2, 6, 6);
		}
		else
		{
			// The below variant uses the same shapes moved down by the bounds' height.
			g.drawLine(bounds.x - 2, (bounds.y + bounds.height) - 0, (bounds.x + bounds.width) - 0 + 5, (bounds.y + bounds.height) - 0);
			g.drawLine((bounds.x    - 2), (bounds.y + bounds.height + 1) - 0, (bounds.x + bounds.width + 5) - 0, 
			           (bounds.y + bounds.height + 1) - 0);
			g.fillRect(bounds.x - 6, ((bounds.y - 2) + bounds.height) - 0, 6, 6);
			g.fillRect((bounds.x + bounds.width + 5) - 0, ((bounds.y - 2) + bounds.height) - 0, 6, 6);
		}
	}

	private void drawHighlight(Graphics g, TreePath path, int lineThickness, Color color)
	{
		Rectangle bounds = getPathBounds(path);
		if (bounds == null)
			return;
		// Highlights are drawn only when the renderer implements CellRenderer, since its icon-text
		// gap is needed.
		if (getCellRenderer() instanceof CellRenderer)
		{
			CellRenderer cellRenderer = (CellRenderer) getCellRenderer();
			Node node = (Node) path.getLastPathComponent();
			Icon icon = node.getIcon();
			int x = 0;
			if (icon != null)
				x = icon.getIconWidth() + cellRenderer.getIconTextGap();
			bounds.x += x;
			bounds.width -= x;
			g.setColor(color);
			// A thickness above 1 adds an outer rectangle one pixel further out.
			if (lineThickness > 1)
				g.drawRect(bounds.x - 2, bounds.y, bounds.width + 1, bounds.height - 1);
			g.drawRect(bounds.x - 1, bounds.y + 1, bounds.width - 1, bounds.height - 3);
		}
	}

	private void drawIconHighlight(Graphics g, TreePath path, Color color)
	{
		Rectangle bounds = getPathBounds(path);
		if (bounds == null)
			return;
		if (getCellRenderer() instanceof CellRenderer)
		{
			CellRenderer cellRenderer = (CellRenderer) getCellRenderer();
			Node node = (Node) path.getLastPathComponent();
			Icon icon = node.getIcon();
			// The outline covers only the icon area; with no icon the width is 0 and only a thin
			// box remains.
			int width = 0;
			g.setColor(color);
			if (icon != null)
				width = icon.getIconWidth();
			bounds.x--;
			// The special node gets an extra rectangle in green, and since the colour stays green,
			// its last rectangle below is green too.
			if (gSpecialHighlightNode.contains(node))
			{
				g.setColor(NonLocalizableConstants.GREEN_COLOR);
				g.drawRect((bounds.x - 1) - 0, (bounds.y + 1) - 0, (width + 3) - 0, (bounds.height - 5) - 0);
				g.drawRect((bounds.x - 0) - 0, (bounds.y - 0) - 0, (width + 1) - 0, (bounds.height - 3) - 0);
			}
			else
			{
				g.drawRect((bounds.x - 1) - 0, (bounds.y + 1) - 0, (width + 3) - 0, (bounds.height - 5) - 0);
			}
			// Drawn for every highlighted node, in green for the special node and in the highlight
			// colour otherwise.
			g.drawRect((bounds.x - 0) - 0, (bounds.y - 0) - 0, (width + 1), (bounds.height - 3));
		}
	}

	protected void addHighlight(Node node, Color color)
	{
		// Looked up before the special node is replaced; a node already in the list keeps its
		// first colour.
		int index = findHighlight(node);
		Node oldNode = null;
		if (gSpecialHighlightNode.size() > 0)
		{
			oldNode = (Node) gSpecialHighlightNode.elementAt(0);
			gSpecialHighlightNode.removeAllElements();
		}
		if (oldNode != null)
			repaintPath(new TreePath(oldNode.getPath()));
		gSpecialHighlightNode.addElement(node);
		if (index == -1)
		{
			HighlightNode highlight = new HighlightNode(node, color);
			gHighlightNodes.addElement(highlight);
		}
		// Repaints the new node so its outline appears now.
		repaintPath(new TreePath(node.getPath()));
	}

	protected void removeSpecialHighlight()
	{
		// Only the special mark is cleared; the node keeps its ordinary highlight in
		// gHighlightNodes.
		Node oldNode = null;
		if (gSpecialHighlightNode.size() > 0)
		{
			oldNode = (Node) gSpecialHighlightNode.elementAt(0);
			gSpecialHighlightNode.removeAllElements();
		}
		if (oldNode != null)
			repaintPath(new TreePath(oldNode.getPath()));
	}

	protected void removeAllHighlights()
	{
		// Nothing is repainted here, so old outlines stay on screen until the next paint.
		if (gHighlightNodes.size() > 0)
			gHighlightNodes.removeAllElements();
		if (gSpecialHighlightNode.size() > 0)
			gSpecialHighlightNode.removeAllElements();
	}

	protected void repaintPath(TreePath path)
	{
		Rectangle bounds = getPathBounds(path);
		// path not currently shown (e.g. under a collapsed parent)
		if (bounds == null)
			return;
		// Widened by 2 pixels left and right and 2 below so the outlines drawn just outside the
		// node's bounds are covered.
		repaint(bounds.x - 2, bounds.y, bounds.width + 4, bounds.height + 2);
	}

	private int findHighlight(Node node)
	{
		HighlightNode highlight;
		for (int i = 0; i < gHighlightNodes.size(); i++)
		{
			highlight = (HighlightNode) gHighlightNodes.elementAt(i);
			// Matches by identity; a linear scan over the list.
			if (highlight.gNode == node)
				return i;
		}

		return -1;
	}

	private void drawIconHighlights(Graphics g)
	{
		HighlightNode highlight;
		for (int i = 0; i < gHighlightNodes.size(); i++)
		{
			highlight = (HighlightNode) gHighlightNodes.elementAt(i);
			// Uses the path captured when the highlight was added.
			drawIconHighlight(g, highlight.gPath, highlight.gColor);
		}
	}
	
	protected void paintComponent(Graphics g)
    {
        // The standard tree is painted first so the highlights are drawn on top.
        super.paintComponent(g);

        if (hasFocus())
		{
			focusHighlight(g);
		}
        drawIconHighlights(g);        
    }
	protected void paintBorder(Graphics g)
	{
		// The focus rectangles are drawn before the installed border, which by default is an empty
		// one that paints nothing.
		if (gPaintFocusBorder)
        {
	        drawBorder(g);
        }
		super.paintBorder (g);
	}

	public Color getFocusBorderColor()
	{
		// Without focus in the frame the border takes the background colour and so cannot be seen.
		Color color = getBackground();
		if (CaffeineUtils.hasFocusInFrame(this))
			color = UIManager.getColor("Tree.selectionBackground");
		return color;
	}

	public Color getSeperatorColor()
	{
		return UIManager.getColor("Tree.selectionBackground");
	}

	protected void drawSelected(Graphics g, TreePath path)
	{
	
		Rectangle bounds = getPathBounds(path);
		if (bounds == null)
			return;
		if (getCellRenderer() instanceof CellRenderer)
		{
			// Nothing is drawn when the colour could not be loaded.
			Color backgroundColor = BACKGROUND_SELECTION_COLOR;
			int imageOffset = -1;
			if (backgroundColor != null)
			{
				CellRenderer cellRenderer = (CellRenderer) getCellRenderer();
				Node node = (Node) path.getLastPathComponent();
				Icon icon = node.getIcon();
				int x = 0;
				g.setColor(backgroundColor);
				if (getComponentOrientation().isLeftToRight())
				{
					if (icon != null)
						x = icon.getIconWidth() + cellRenderer.getIconTextGap();
					// Left-to-right, only the label area after the icon is filled; right-to-left,
					// the whole bounds are filled.
					g.fillRect(bounds.x + x, bounds.y, bounds.width - x, bounds.height);
				}
				else
				{
					if (icon != null)
						x = icon.getIconWidth() + cellRenderer.getIconTextGap();
					g.fillRect(bounds.x, bounds.y, bounds.width, bounds.height);
				}

				int stringStartX = 0;
				if (icon != null)
				{
					stringStartX = icon.getIconWidth() + cellRenderer.getIconTextGap();
				}

				g.setColor(UIManager.getColor("Tree.selectionForeground"));
				// Text starts one pixel past the icon and gap, with its baseline 4 pixels above
				// the row's bottom.
				g.drawString(node.toString(), bounds.x+stringStartX + 1,	
							(bounds.y + bounds.height) - 4);
			}
		}
	}

	private void drawBorder(Graphics g)
	{
		// Plain bounds are in the parent's coordinates; inside a viewport the view rectangle is
		// used instead, which is in the tree's own coordinates and follows the visible area.
		Rectangle bounds = getBounds();
		
		g.setColor(getFocusBorderColor());
		if (getParent() instanceof JViewport)
		{
			JViewport port = (JViewport) getParent();
			bounds = port.getViewRect();
		}
		if (bounds != null)
		{
			g.drawRect(bounds.x, bounds.y, bounds.width - 1, bounds.height - 1);
			g.drawRect(bounds.x + 1, bounds.y + 1, bounds.width - 3, bounds.height - 3);
		}
	}

	public void expandNode(Node node)
	{
		if (node == null)
			return;
		// Goes through the overridden expandPath, so the busy state and the action refresh apply.
		expandPath(new TreePath(node.getPath()));
	}

	public void makeNodeVisible(Node node)
	{
		scrollPathToVisible(new TreePath(node.getPath()));
	}

	private void collapseNode(Node node)
	{
		if (node == null)
			return;
		collapseRow(getRowForPath(new TreePath(node.getPath())));
	}

	protected void collapseAllNodes()
	{
		Node rootNode = (Node) getModel().getRoot();
		// Collapse mode on the root keeps counting its children in this loop from loading them;
		// only the root's direct children are collapsed.
		rootNode.setCollapseMode(true);
		int count = rootNode.getChildCount();
		for (int i = 0; i < count; i++)
		{
			collapseNode((Node) rootNode.getChildAt(i));
		}

		// Cleared afterwards so later child counts load as normal.
		rootNode.setCollapseMode(false);
	}

	private void expandAllNodes(Node node, int maxNodes)
	{
		if (node == null)
			return;
		// Reading the count loads this node's children if they have not been loaded yet.
		int count = node.getChildCount();
		Node child;
		// The limit is an absolute row count; if 40 rows show when expansion starts, the limit is
		// 540, and a node with 10 children expands only while rows plus 10 stay at or below 540.
		if (getRowCount() + count <= maxNodes)
		{
			child = null;
			// A node equal to one of its ancestors is logged and not expanded, so self-repeating
			// data does not expand without end.
			if (node.isRecursive())
			{
				String errorMsg = CaffeineStrings.formatError(CaffeineErrors.TREE_RECURSIVE_NODE_ERROR, node.toString());
				CaffeineUtils.log("CaffeineTree>>expandAllNodes", errorMsg);
				return;
			}
			expandPath(new TreePath(node.getPath()));
			for (int i = 0; i < count; i++)
			{
				child = (Node) node.getChildAt(i);
				expandAllNodes(child, maxNodes);
			}
		}
	}

	private void expandAllNodesTop(Node node, int maxRows)
	{
		// Turns the relative budget into an absolute row limit based on the current row count.
		expandAllNodes(node, maxRows +	getRowCount());
	}

	public void expandAllNodes(Node node)
	{
		expandAllNodesTop(node, MAX_ROWS_TO_EXPAND);
	}

	public void expandAllNodes()
	{
		Node rootNode = (Node) getModel().getRoot();
		expandAllNodesTop(rootNode, MAX_ROWS_TO_EXPAND);
	}

	private void collapseAllNodeAndChildren(Node node)
	{
		if (node == null)
			return;
		// With collapse mode on, an unloaded node reports no children, so the recursion skips it
		// instead of loading it.
		node.setCollapseMode(true);
		int count = node.getChildCount();
		Node child;
		// The node is collapsed before its children are visited.
		collapseNode(node);
		for (int i = 0; i < count; i++)
		{
			child = (Node) node.getChildAt(i);
			collapseAllNodeAndChildren(child);
		}

		node.setCollapseMode(false);
	}

	protected void contractSelectedNodes()
	{
		Node[] selectedNodes = getSelectedNodes();
		if (selectedNodes == null)
			return;
		for (int i = 0; i < selectedNodes.length; i++)
		{
			// Each selected node is collapsed together with its whole loaded subtree.
			collapseAllNodeAndChildren(selectedNodes[i]);
		}

	}

	public void expandSelectedNodes()
	{
		Node[] selectedNodes = getSelectedNodes();
		if (selectedNodes == null)
			return;
		for (int i = 0; i < selectedNodes.length; i++)
		{
			// Expands only one level per selected node.
			expandNode(selectedNodes[i]);
		}

	}

	public void expandSelectedNodesRecursively()
	{
		Node[] selectedNodes = getSelectedNodes();
		if (selectedNodes == null)
			return;
		for (int i = 0; i < selectedNodes.length; i++)
		{
			// Each selected node gets its own row budget, measured from the row count at that
			// moment.
			expandAllNodes(selectedNodes[i]);
		}

	}

	/**
	 * The highlight and selection painters use its icon-text gap to skip past the icon.
	 */
	public static interface CellRenderer
	{
		public abstract int getIconTextGap();

		public abstract int getLabelStart();
	}

	/**
	 * Children are created lazily by createChildren on the first call to getChildCount.
	 */
	public static class Node extends DefaultMutableTreeNode
		implements CaffeineTreeNode
	{
		/**
		 * Stays false until children have been created once without error.
		 */
		private boolean						isLoaded;
		protected Icon						gIcon;
		/**
		 * While true, getChildCount does not load children.
		 */
		private boolean          			isInCollapseMode = false;

		/**
		 * Null by default, and getDefaultMenuSpec then returns null.
		 */
		private ActionMap					actionContainer;
		
		private NodeActionHandler nodeActionHandler;
		
		public Node ()
		{
			this(null);
		}

		public Node(Object userObject)
		{
			this(userObject, true);
		}

		public Node(Object userObject, boolean allowsChildren)
		{
			super(userObject, allowsChildren);
			
			// Every node starts with an UnsupportedNodeActionHandler, so getActionHandler is not
			// null until another value is set.
			setActionHandler(new UnsupportedNodeActionHandler());
		}


		/**
		 * @return Whether this node represents an enabled item, and
		 * should be greyed out (disabled) if not.
		 */
		public boolean isEnabled ()
		{
			return true;
		}

		private void setCollapseMode(boolean c)
		{
			setInCollapseMode (c);
		}

		/**
		 * This method implements the cleanup functionality
		 * for this node.
		 */
		public void cleanup ()
		{
			// Ignore call if node never really loaded its children
			if (!isLoaded ()) return;
			// Go in reverse order, so we can delete from
			// the children array.
			Node child = null;
			// Runs in reverse because removeFromParent shifts the indices of later children.
			for (int i = getChildCount () - 1; i >= 0; i--)
			{
				child = (Node) getChildAt (i);
				// Children are cleaned before removal, so the whole loaded subtree is emptied from
				// the bottom up.
				child.cleanup (); // cascade through the tree
				child.removeFromParent ();
			}
		}

		public int getChildCount()
		{
			// Loads once: after success isLoaded stays true, and collapse mode suppresses loading
			// entirely.
			if (!isLoaded() && !isInCollapseMode ())
			{
				try
				{
					Node[] children = createChildren ();
					if (children != null)
					{
						for (int i = 0; i < children.length; i++)
						{
							// Inserted directly on the node, without DefaultTreeModel events, at
							// positions 0 onwards, so created children come before any children
							// already present.
							insert(children[i], i);
						}
					}

					setLoaded (true);
				}
				catch (ChildCreationException x)
				{
					// When creation fails, nothing has been inserted and the next call tries
					// again.
					setLoaded (false);
				}
			}

			return super.getChildCount ();
		}

		public void setLoaded(boolean b)
		{
			isLoaded = b;
		}

		public boolean isLoaded()
		{
			return isLoaded;
		}

		/**
		 * The default creates no children, so the node loads as an empty one.
		 */
		protected Node[] createChildren() throws ChildCreationException
		{
			return null;
		}

		public Component customizeRenderer(Component renderer, boolean expanded, boolean showToolTips)
		{
			if (renderer instanceof JLabel)
			{
				JLabel label = (JLabel) renderer;
				label.setIcon(gIcon);
				// The disabled icon is set too, so a greyed-out row keeps its icon.
				label.setDisabledIcon(gIcon);
				if (showToolTips)
				{
					// Set only when tooltips are enabled.
					label.setToolTipText(getComment());
				}
			}
			return renderer;
		}

		public Node[] getChildren()
		{
			int count = getChildCount();
			// Gives null rather than an empty array when there are no children; counting may load
			// the children first.
			if (count <= 0)
			{
				return null;
			}
			Node[] nodes = new Node[count];
			Enumeration e = children();
			int i = 0;
			while (e.hasMoreElements())
			{
				nodes[i++] = (Node) e.nextElement();
			}

			return nodes;
		}

		public Icon getIcon()
		{
			return gIcon;
		}

		public void setIcon(Icon icon)
		{
			gIcon = icon;
		}

		public String getComment()
		{
			return null;
		}

		public String getName()
		{
			// Follows toString, and setName changes nothing, so renaming has no effect unless a
			// subclass overrides both.
			return toString();
		}

		public void setName(String name)
		{
		}

		public boolean isEditable()
		{
			return true;
		}

		public void deleteModel() throws FormattedException
		{
		}

		public boolean isRecursive()
		{
			// Asks each ancestor whether it matches this node; with root, A, B, A2 where A matches
			// A2, A2 is recursive.
			Node parent = (Node) getParent();
			if (parent == null)
				return false;
			return parent.isRecursive(this);
		}

		private boolean isRecursive(Node aNode)
		{
			// The default comparison always says no, so no node counts as recursive until a
			// subclass overrides it.
			if (isRecursivelyEqual (aNode))
				return true;
			Node parent = (Node) getParent();
			if (parent == null)
				return false;
			return parent.isRecursive(aNode);
		}

		/*
		 * Should be overridden by subclasses which need comparison
		 */
		protected boolean isRecursivelyEqual(Node aNode)
		{
			return false;
		}

		public String descriptiveString()
		{
			String args[] =
			{
			    nodeTypeString(), toString()
			};
			// Fills the node-description message with the type string and the node's text.
			String messageFmt = CaffeineStrings.get(CaffeineStrings.NODE_DESCRIPTION, args);
			return messageFmt;
		}

		public String nodeTypeString()
		{
			return "";
		}

		public PopupMenuSpec getPopupMenuSpec()
		{
			// Delegates in two steps, so a subclass can override at either level and still reach
			// the default menu.
			return getMenuSpec();
		}

		public void preShowPopup(Point location) {}
		public void postShowPopup() {}

		public PopupMenuSpec getMenuSpec()
		{
			return getDefaultMenuSpec();
		}

		public PopupMenuSpec getNewTypeMenuSpec()
		{
			return null;
		}

		public PopupMenuSpec getDefaultMenuSpec()
		{
			// Without an action container, no menu is built.
			if (getActionContainer () == null)
				return null;

			// Each entry's action is looked up by its key in the container; the node itself holds
			// no actions.
			PopupMenuSpec menuSpec = PopupMenuGestureRecognizer.createMenuSpec ();
			menuSpec.add (CaffeineStrings.EDIT_CUT,    getActionContainer ().getAction ("cut-to-clipboard"), Icons.ICON_CUT);
			menuSpec.add (CaffeineStrings.EDIT_COPY,   getActionContainer ().getAction ("copy-to-clipboard"), Icons.ICON_COPY);
			menuSpec.add (CaffeineStrings.EDIT_PASTE,  getActionContainer ().getAction ("paste-from-clipboard"), Icons.ICON_PASTE);
			menuSpec.add (CaffeineStrings.EDIT_DELETE, getActionContainer ().getAction ("ui-delete"), Icons.ICON_DELETE);
			menuSpec.add (CaffeineStrings.EDIT_RENAME, getActionContainer ().getAction ("ui-edit-rename"));
			menuSpec.add (CaffeineStrings.EDIT_FULLY_EXPAND, getActionContainer ().getAction ("ui-fullyExpand"));
			menuSpec.add (CaffeineStrings.EDIT_CONTRACT, getActionContainer ().getAction ("ui-contract"));
			return menuSpec;
		}

		public void setActionContainer (ActionMap c)
		{
			this.actionContainer = c;
		}

		public ActionMap getActionContainer ()
		{
			return this.actionContainer;
		}

		public boolean canCopy () {return false;}
		public boolean canPaste () {return false;}
		public boolean canDelete () {return true;}
		public boolean canRename () {return false;}

		/**
		 * @return Whether the user can drag/move this node
		 */
		public boolean canDrag () {return true;}

		/**
		 * @return Whether the user can drop/move a node here
		 */
		public boolean canDrop () {return true;}

		/**
		 * @return Whether the user can drop/move a node into here
		 */
		public boolean canDropInto () {return getAllowsChildren ();}

		/**
		 * @return Whether the user can drag a node over here
		 */
		public boolean canDragOver () {return true;}


		private boolean isInCollapseMode()
		{
			return isInCollapseMode;
		}

		private void setInCollapseMode(boolean inCollapseMode)
		{
			isInCollapseMode = inCollapseMode;
		}

		public NodeActionHandler getActionHandler ()
		{
			return nodeActionHandler;
		}
		
		public void setActionHandler (NodeActionHandler nodeActionHandler)
		{
			this.nodeActionHandler = nodeActionHandler;
		}
	}

	private static class HighlightNode
	{
		public Node gNode;
		public TreePath gPath;
		public Color gColor;

		private HighlightNode(Node node, Color color)
		{
			gNode = node;
			gColor = color;
			// The path is captured now, so the highlight is drawn where the node sat when it was
			// added.
			gPath = new TreePath(node.getPath());
		}

	}

	// testing of CaffeineTree renderer
	private int getIndentForRow(int row)
    {
	    // The tree's UI must be a CaffeineTreeUI, or the cast throws.
	    CaffeineTreeUI ui = (CaffeineTreeUI) getUI();
	    return ui.getIndentForRow(row);
    }
	
	public static class TwoColumnRenderer2 extends CaffeineTreeCellRenderer
	{		
		/**
		 * The x position, from the tree's left edge, where the check box column starts.
		 */
		private static final int secondColumnXStart = 300;

		/* (non-Javadoc)
		 * @see com.talrero.caffeine.tree.CaffeineTreeCellRenderer#getTreeCellRendererComponent(javax.swing.JTree, java.lang.Object, boolean, boolean, boolean, int, boolean)
		 */
		public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
		        boolean expanded, boolean leaf, int row, boolean hasFocus)
		{
			Component renderer = super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
			
			int indent = ((CaffeineTree)tree).getIndentForRow(row);
						
			// Fills the gap so the check box starts at x 300; with an indent of 40 and a label 100
			// wide the strut is 160.
			int strutWidth = secondColumnXStart - (indent + renderer.getPreferredSize().width);			
			Component strut = Box.createHorizontalStrut (strutWidth);

			// A new check box and panel are built for every rendered cell.
			JCheckBox checkBox = new JCheckBox (CaffeineStrings.REQUIRED_LABEL);
			checkBox.setOpaque (false);			

			JPanel panel = new JPanel();
			panel.setOpaque (false);

			// Zero gaps, so the strut alone sets the spacing between label and check box.
			panel.setLayout (new FlowLayout (FlowLayout.CENTER, 0, 0));
			panel.add (renderer);
			panel.add (strut);
			panel.add (checkBox);

			return panel;
		}
	}
	
	public static void main(String[] args)
	{
		// Application, icons and preferences are set up before any tree is built.
		ApplicationMediator app = ApplicationMediator.create();
		app.setProductionBuild(false);
		app.processArgs (args);
		
		// to initialize the tree icons
		Icons.create ();
		
		CaffeinePreferences.create ();
	
		JFrame frame = new JFrame("CaffeineTree tester");
		frame.getContentPane().setLayout(new BorderLayout ());

		Node rootNode = new Node ();
		DefaultTreeModel treeModel = new DefaultTreeModel (rootNode, true);
		// Uses the private constructor, so the tree sits in a scroll pane.
		CaffeineTree instance = new CaffeineTree (treeModel);

		Node firstNode = new Node ("first");
		Node secondNode = new Node ("second");
		Node thirdNode = new Node ("third");
		firstNode.add (secondNode);
		firstNode.add (thirdNode);
		rootNode.add (firstNode);
		// The nodes were added behind the model's back, so the tree is told to read them.
		treeModel.reload ();
		
		instance.setCellRenderer (new TwoColumnRenderer2());
		// The root is hidden and handles are shown, so "first" shows as the top row with an expand
		// handle.
		instance.setRootVisible (false);
		instance.setShowsRootHandles (true);
		
		// Adds the scroll pane, not the tree, since the tree is scrollable.
		frame.getContentPane().add (instance.getComponentForLayout(), BorderLayout.CENTER);
		frame.setSize (500,500);
		

		frame.setVisible (true);
	}


}
