/*
 * Paints a Windows-style tree by walking the visible paths from the one nearest the top of the
 * clip. Each row is shifted left if it is a leaf and moved by the tree insets. Then it gets its
 * expand control and its renderer, and the walk stops once a row reaches the bottom of the clip.
 * Parent paths are only recorded in drawingCache, and no connecting lines are drawn.
 * getLeftToRight() returns true here, so a width change only updates the stored width.
 */
package com.talrero.caffeine.plaf.hack;

import com.sun.java.swing.plaf.windows.WindowsTreeUI;

import java.awt.Component;
import java.awt.Graphics;
import java.awt.Insets;
import java.awt.Rectangle;
import java.util.Enumeration;

import javax.swing.JComponent;
import javax.swing.tree.TreePath;

/**
 * Windows tree UI that paints rows and expand controls without connecting lines.
 */
public class CustomTreeUI extends WindowsTreeUI
{
	/**
	 * Default Insets when none are returned from tree.getInsets().
	 */
	private static final Insets EMPTY_INSETS = new Insets(0, 0, 0, 0);

	/**
	 * Tree width seen at the last paint. It starts at 0, so the first paint always counts as a
	 * width change.
	 */
	private int customLastWidth;
	private final int leftToRightAdjustment = 4;
	private final int expandControlHeight = 4;
	private final int expandControlXAdjustment = -17;
	/**
	 * Added to a leaf's x before the insets. For example, a leaf at x 40 moves to x 13, and then
	 * insets.left is added.
	 */
	private final int leafXAdjustment = -27;
	
	/*
	 * (non-Javadoc)
	 * 
	 * @see com.sun.java.swing.plaf.windows.WindowsTreeUI#paint(java.awt.Graphics, javax.swing.JComponent)
	 */
	public void paint(Graphics g, JComponent c)
	{
		// This delegate paints only the tree it was installed on.
		if (tree != c)
		{
			throw new InternalError("incorrect component");
		}

		// Without a layout cache there are no row bounds, so nothing is painted.
		if (treeState == null)
		{
			return;
		}

		int width = tree.getWidth();

		if (width != getLastWidth())
		{
			setLastWidth(width);
			if (getLeftToRight() == false)
			{
				redoTheLayout();
				updateSize();
			}
		}

		// Find the paths that need to be drawn.
		Rectangle paintBounds = g.getClipBounds();
		Insets insets = tree.getInsets();

		if (insets == null)
		{
			insets = EMPTY_INSETS;
		}

		// Painting starts from the row nearest the top of the clip, so rows above it are skipped.
		TreePath initialPath = getClosestPathForLocation(tree, 0, paintBounds.y);
		Enumeration paintingEnumerator = treeState.getVisiblePathsFrom(initialPath);
		int row = treeState.getRowForPath(initialPath);
		int endY = paintBounds.y + paintBounds.height;

		// Cleared on each paint so parent entries from an earlier pass do not carry over.
		drawingCache.clear();

		if (initialPath != null && paintingEnumerator != null)
		{
			boolean done = false;
			Rectangle boundsBuffer = new Rectangle();
			boolean rootVisible = isRootVisible();
			TreePath parentPath = initialPath;

			// Draw the expand controls and rows
			while (!done && paintingEnumerator.hasMoreElements())
			{
				TreePath path = (TreePath) paintingEnumerator.nextElement();

				if (path != null)
				{
					// A leaf has no expansion state, so both flags are set to false without asking
					// the layout cache.
					boolean isLeaf = treeModel.isLeaf(path.getLastPathComponent());
					boolean isExpanded, hasBeenExpanded;
					if (isLeaf)
					{
						isExpanded = hasBeenExpanded = false;
					}
					else
					{
						isExpanded = treeState.getExpandedState(path);
						hasBeenExpanded = tree.hasBeenExpanded(path);
					}

					Rectangle bounds = treeState.getBounds(path, boundsBuffer);
					if (bounds == null)
					{
						// Ends the whole paint pass at once, including the renderer pane step
						// below.
						return;
					}
					if (isLeaf) bounds.x += leafXAdjustment;
					done = doDrawing(insets, bounds, path, g, paintBounds, row, isExpanded, hasBeenExpanded, isLeaf, rootVisible, endY, done);
				}
				else
				{
					done = true;
				}
				// The row count goes up even for a null path, so it stays in step with the
				// enumeration.
				row++;
			}
		}
		// Empty out the renderer pane, allowing renderers to be gc'ed.
		rendererPane.removeAll();
	}

	private void drawLinesFromParentsToChildren(TreePath aParentPath, Graphics g, Rectangle aPaintBounds, Insets aInsets)
	{
		TreePath parentPath = aParentPath.getParentPath();
		while (parentPath != null)
		{
			paintVerticalPartOfLeg(g, aPaintBounds, aInsets, parentPath);
			drawingCache.put(parentPath, Boolean.TRUE);
			parentPath = parentPath.getParentPath();
		}
	}

	private boolean doDrawing(Insets insets, Rectangle bounds, TreePath path, Graphics g, Rectangle paintBounds, int row, boolean isExpanded, boolean hasBeenExpanded, boolean isLeaf,
			boolean rootVisible, int endY, boolean aDone)
	{
		boolean done = aDone;
		
		// See if the vertical line to the parent has been drawn.
		bounds.x += insets.left;
		// From here on, bounds are in the component's coordinates, insets included.
		bounds.y += insets.top;
		TreePath parentPath = path.getParentPath();
		if (parentPath != null)
		{
			// drawChildNode only records the parent in drawingCache and paints nothing.
			drawChildNode(parentPath, g, paintBounds, insets, bounds, path, row, isExpanded, hasBeenExpanded, isLeaf);
		}
		else if (rootVisible && row == 0)
		{
			// A path with no parent is drawn only when the root is shown and sits in row 0.
			drawRootNode(g, paintBounds, insets, bounds, path, row, isExpanded, hasBeenExpanded, isLeaf);
		}
		
		drawExpandControl(path, row, isExpanded, hasBeenExpanded, isLeaf, g, paintBounds, insets, bounds);

		fixBugForRTL(bounds);

		paintRow(g, paintBounds, insets, bounds, path, row, isExpanded, hasBeenExpanded, isLeaf);

		// For a clip with y 0 and height 100, a row at y 90 with height 16 ends at 106, which is
		// at least 100, so the walk stops.
		if ((bounds.y + bounds.height) >= endY)
		{
			done = true;
		}
		return done;
	}

	private void fixBugForRTL(Rectangle bounds)
	{
		if (!getLeftToRight())
		{
			// Applies only for right-to-left layout, which getLeftToRight() never reports, so
			// bounds stay as they are.
			bounds.x += leftToRightAdjustment;
		}
	}

	private void drawExpandControl(TreePath aPath, int aRow, boolean isExpanded, boolean hasBeenExpanded, boolean isLeaf, Graphics g, Rectangle paintBounds, Insets insets, Rectangle bounds)
	{
		if (shouldPaintExpandControl(aPath, aRow, isExpanded, hasBeenExpanded, isLeaf))
		{
			paintExpandControl(g, paintBounds, insets, bounds, aPath, aRow, isExpanded, hasBeenExpanded, isLeaf);
		}
	}

	private void drawRootNode(Graphics g, Rectangle paintBounds, Insets insets, Rectangle bounds, TreePath path, int row, boolean isExpanded, boolean hasBeenExpanded, boolean isLeaf)
	{
		//be aware there is no vertical line for root node, just the horizontal
		paintHorizontalPartOfLeg(g, paintBounds, insets, bounds, path, row, isExpanded, hasBeenExpanded, isLeaf);
	}

	private void drawChildNode(TreePath parentPath, Graphics g, Rectangle paintBounds, Insets insets, Rectangle bounds, TreePath path, int row, boolean isExpanded, boolean hasBeenExpanded, boolean isLeaf)
	{
		// Marks the parent only the first time one of its children is drawn in a pass.
		if (drawingCache.get(parentPath) == null)
		{
			drawingCache.put(parentPath, Boolean.TRUE);
		}
	}

	private void setLastWidth(int width)
	{
		this.customLastWidth = width;
	}

	private int getLastWidth()
	{
		return this.customLastWidth;
	}
	
	private boolean getLeftToRight()
	{
		return true;
	}

	private void redoTheLayout()
	{
		if (treeState != null)
		{
			// invalidateSizes makes the layout cache measure node sizes again on next use.
			treeState.invalidateSizes();
		}
	}

	/**
	 * Responsible for drawing a row of the tree.
	 */
	protected void paintRow(Graphics g, Rectangle clipBounds, Insets insets, Rectangle bounds, TreePath path, int row, boolean isExpanded, boolean hasBeenExpanded, boolean isLeaf)
	{
		// Don't paint the renderer if editing this row.
		if (editingComponent != null && editingRow == row)
		{
			// The editor component is on show for this row, so the renderer is not stamped under
			// it.
			return;
		}

		int leadIndex;

		if (tree.hasFocus())
		{
			leadIndex = getLeadSelectionPathRow();
		}
		else
		{
			// -1 matches no row, so no row is painted with lead focus while the tree is unfocused.
			leadIndex = -1;
		}

		Component component;

		// The last argument is true only for the lead selection row, and only while the tree has
		// focus.
		component = currentCellRenderer.getTreeCellRendererComponent(tree, path.getLastPathComponent(), tree.isRowSelected(row), isExpanded, isLeaf, row, (leadIndex == row));

		// The renderer component is stamped into the row bounds through rendererPane with
		// validation on, and is not kept as a child of the tree.
		rendererPane.paintComponent(g, component, tree, bounds.x, bounds.y, bounds.width, bounds.height, true);
	}

	/**
	 * Returns the row of the tree's lead selection path.
	 */
	private int getLeadSelectionPathRow()
	{
		// Maps the lead selection path to its row index through the tree UI's own lookup.
		return this.getRowForPath(tree, tree.getLeadSelectionPath());
	}
}
