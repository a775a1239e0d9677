package com.talrero.caffeine;

import com.talrero.caffeine.tree.CaffeineTree;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * This class is responsible for saving the selected items of a tree. It allows
 * restoring the selection on a tree. Used in cooperation
 * with <code>TreeOriginator</code>.
 */
public class TreeMemento {
	
	/**
	 * Return a list of paths representing the selected nodes in the <code>TreeOriginator</code>.
	 * 
	 * @param treeOriginator the <code>TreeOriginator</code> whose state is to be stored.
	 * @return <code>List</code>
	 */
	public static List storeStateFor(TreeOriginator treeOriginator) {
		
		CaffeineTree.Node[] selectedNodesArray = treeOriginator.getSelectedNodes();
		
		// With nothing selected the shared immutable empty list is returned, so callers must not
		// add to the result.
		if (selectedNodesArray == null)
			return Collections.EMPTY_LIST;
		
		// The interface is asked for the selected nodes a second time. Paths are kept in selection
		// order, and restoreFor relies on that order.
		List selectedNodes = Arrays.asList(treeOriginator.getSelectedNodes());
		List paths = new ArrayList();
		
		// Keep the paths for the currently selected nodes.
		for (Iterator iterator = selectedNodes.iterator(); iterator.hasNext();) {
			CaffeineTree.Node node = (CaffeineTree.Node) iterator.next();
			String[] path = treeOriginator.getNodePath(node);
			paths.add(path);
		}
		
		return paths;
	}
	
	/**
	 * Expand the tree to show the selected nodes and select those nodes.
	 * 
	 * @param treeOriginator the <code>TreeOriginator</code> instance on which to apply the state.
	 * @param sourceTreeMemento the list of paths, as returned by <code>storeStateFor</code>, representing the state to be restored.
	 */
	public static void restoreFor(TreeOriginator treeOriginator, List sourceTreeMemento) {
		
		// Ancestors are expanded before selecting, because a row number exists only for a node
		// whose ancestors are all expanded.
		treeOriginator.preRestore();
		
		expandPaths(sourceTreeMemento, treeOriginator);
		
		selectRows(sourceTreeMemento, treeOriginator);
		
		treeOriginator.postRestore();
	}

	private static void selectRows(List paths, TreeOriginator treeOriginator) {
		
		// Each stored path produces one entry, in the same order as the stored list.
		int[] rows = new int[paths.size()];
		
		int i = 0;
		for (Iterator iterator = paths.iterator(); iterator.hasNext();) {
			
			String[] path = (String[]) iterator.next();
			
			// Select the row in the tree.
			CaffeineTree.Node node = treeOriginator.getNodeForPath(path);
			int row = treeOriginator.getRowForNode(node);
			rows[i] = row;
			i++;
		}
		
		// Set selection.
		treeOriginator.setSelectionRows(rows);
	}

	private static void expandPaths(List paths, TreeOriginator treeOriginator) {
		
		for (Iterator iterator = paths.iterator(); iterator.hasNext();) {
			
			String[] path = (String[]) iterator.next();
			
			// Expand the node of the path and each of its ancestors.
			for (int j = 0; j < path.length; j++) {
				
				// The prefixes get shorter each time; for a path a/b/c the nodes expanded are
				// a/b/c, then a/b, then a.
				String[] parentPath = new String[path.length - j];
				System.arraycopy( path , 0 , parentPath , 0 , path.length - j );
				
				CaffeineTree.Node node = treeOriginator.getNodeForPath(parentPath);
				
				treeOriginator.expandNode(node);
			}
		}
	}

	/**
	 * Generate a printable string representing the state (paths of the selected nodes) contained in the 
	 * supplied <code>List</code>.
	 * 
	 * @param sourceTreeMemento <code>List</code>
	 * @return the path elements, each followed by ";", with paths separated by "#"
	 */
	public static String print(List sourceTreeMemento) {
		
		StringBuffer buffer = new StringBuffer();
		
		for (Iterator iterator= sourceTreeMemento.iterator(); iterator.hasNext();) {
			String[] o = (String[]) iterator.next();
			
			for (int i = 0; i < o.length; i++) {
				String s = o[i];
				buffer.append(s);
				buffer.append(";");
			}
			
			// For the paths [a,b] and [c] the output is "a;b;#c;".
			if (iterator.hasNext()) {
				buffer.append("#");
			}
		}
		
		return buffer.toString();
	}
}
