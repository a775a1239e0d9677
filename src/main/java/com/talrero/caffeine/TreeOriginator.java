package com.talrero.caffeine;

import com.talrero.caffeine.tree.CaffeineTree;

/**
 * Methods that TreeMemento uses to save and restore a tree's selection as string paths.
 */
public interface TreeOriginator {
	
	/**
	 * @return The selected nodes in the tree. 
	 */
	CaffeineTree.Node[] getSelectedNodes();
	
	/**
	 * @param node
	 * @return The String array representing the path of the supplied node.
	 */
	String[] getNodePath(CaffeineTree.Node node);
	
	/**
	 * @param path
	 * @return The node represented by the supplied path.
	 */
	CaffeineTree.Node getNodeForPath(String[] path);
	
	/**
	 * @param node
	 * @return The row of a node in the tree UI.
	 */
	int getRowForNode(CaffeineTree.Node node);
	
	/**
	 * @param rows The rows of the nodes to be selected in the tree.
	 */
	void setSelectionRows(int[] rows);
	
	/**
	 * @param node The node to be expanded.
	 */
	void expandNode(CaffeineTree.Node node);
	
	/**
	 * Prepare the tree for <code>TreeMemento</code> restoration.
	 */
	void preRestore();
	
	/**
	 * Finish <code>TreeMemento</code> restoration process.
	 */
	void postRestore();
}
