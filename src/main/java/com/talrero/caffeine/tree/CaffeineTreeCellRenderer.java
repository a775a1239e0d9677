package com.talrero.caffeine.tree;

import java.awt.Component;

import javax.swing.Icon;
import javax.swing.JTree;
import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Renders a CaffeineTree node: the node itself sets the label's icon and tool tip, and a node
 * that is not enabled is shown greyed out.
 */
public class CaffeineTreeCellRenderer extends DefaultTreeCellRenderer
	implements CaffeineTree.CellRenderer
{
	public Component getTreeCellRendererComponent(JTree tree, Object value, boolean selected,
	        boolean expanded, boolean leaf, int row, boolean hasFocus)
	{
		Component renderer = super.getTreeCellRendererComponent(tree, value, selected, expanded, leaf, row, hasFocus);
		if (value instanceof CaffeineTree.Node)
		{
			CaffeineTree.Node node = (CaffeineTree.Node) value;
			boolean showToolTips = (tree instanceof CaffeineTree) && ((CaffeineTree) tree).isShowToolTipsEnabled();
			// Cleared before the node customizes the renderer, so a row whose node sets no tip
			// does not keep the previous row's tip.
			setToolTipText(null);
			// The node may return another component; that one is enabled and returned.
			renderer = node.customizeRenderer(renderer, expanded, showToolTips);
			renderer.setEnabled(tree.isEnabled() && node.isEnabled());
		}
		return renderer;
	}

	/**
	 * The x offset of the label's text from the renderer's left edge.
	 */
	public int getLabelStart()
	{
		Icon icon = getIcon();
		if (icon == null || getText() == null)
		{
			return 0;
		}
		// A 16-pixel icon with a gap of 4 gives 16 + 3 = 19; a gap of 0 gives 16, not 15.
		return icon.getIconWidth() + Math.max(0, getIconTextGap() - 1);
	}
}
