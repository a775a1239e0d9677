/*
 * Defines the contract for a tree node. It extends Swing's MutableTreeNode and PopupMenuInvoker
 * and adds several groups of operations: cleanup and model deletion, where deletion may throw
 * FormattedException; renderer customization and an icon; a loaded flag; popup-menu specs with
 * hooks called before and after showing; an ActionMap container; yes/no capability checks for
 * clipboard, rename and drag-and-drop; and an assigned NodeActionHandler. Dispatchers read that
 * handler to route edit actions.
 */
package com.talrero.caffeine.tree;

import com.talrero.caffeine.action.ActionMap;
import com.talrero.caffeine.menu.PopupMenuInvoker;
import com.talrero.caffeine.menu.PopupMenuSpec;
import com.talrero.caffeine.utils.FormattedException;

import java.awt.Component;
import java.awt.Point;

import javax.swing.Icon;
import javax.swing.tree.MutableTreeNode;
import javax.swing.tree.TreeNode;

public interface CaffeineTreeNode extends MutableTreeNode, PopupMenuInvoker
{
	public abstract void cleanup();

	/**
	 * Receives the component produced by the default renderer, plus the selection and focus state,
	 * and returns the component to draw. A node can hand back the given component or a different
	 * one.
	 */
	public abstract Component customizeRenderer(Component defaultRenderer, boolean selected, boolean hasFocus);

	public abstract void deleteModel() throws FormattedException;

	public abstract CaffeineTree.Node[] getChildren();

	public abstract Icon getIcon();

	public abstract String getName();

	public abstract boolean isEditable();

	public abstract void setLoaded(boolean loaded);

	public abstract boolean isLoaded();

	public abstract void setIcon(Icon icon);

	public abstract boolean isRecursive();

	public abstract TreeNode[] getPath();

	public abstract boolean isLeaf();

	public abstract String toString();

	public abstract Object clone();

	public abstract PopupMenuSpec getPopupMenuSpec();

	/**
	 * preShowPopup receives the point where the popup will appear, while postShowPopup takes no
	 * arguments. Any state needed between the two calls must be kept by the implementer.
	 */
	public abstract void preShowPopup(Point xy);

	public abstract void postShowPopup();

	public abstract PopupMenuSpec getMenuSpec();

	public abstract PopupMenuSpec getDefaultMenuSpec();

	public abstract void setActionContainer(ActionMap amap);

	public abstract ActionMap getActionContainer();

	/**
	 * All seven can... queries return a plain yes or no for the node alone and take no target.
	 */
	public abstract boolean canCopy();

	public abstract boolean canDelete();

	public abstract boolean canRename();

	public abstract boolean canDrag();

	public abstract boolean canDropInto();

	public abstract boolean canDrop();

	public abstract boolean canDragOver();
	
	
	/**
	 * Retrieves the NodeActionHandler that is currently assigned to this node.
	 * 
	 * @return NodeActionHandler
	 */
	public NodeActionHandler getActionHandler();

	/**
	 * Sets the NodeActionHandler that should be managing the actions enabled on this node.
	 * 
	 * @param handler
	 */
	public void setActionHandler(NodeActionHandler handler);
	
	

}
