package com.talrero.caffeine.plaf.hack;

import javax.swing.tree.DefaultTreeCellRenderer;

/**
 * Cell renderer for the trees painted by CustomTreeUI; its selection colours are set by the tree
 * that installs it.
 */
public class CustomTreeCellRenderer2 extends DefaultTreeCellRenderer
{
}
