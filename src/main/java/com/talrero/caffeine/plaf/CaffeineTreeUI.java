/*
 * Windows tree UI that removes the F2 key binding, sets the horizontal leg buffer to zero, and
 * gets row indents from a node-dimensions handler that records the last depth it measured.
 * getIndentForRow casts nodeDimensions, so createNodeDimensions must keep returning
 * NodeDimensionsHandler2.
 */
package com.talrero.caffeine.plaf;

import com.sun.java.swing.plaf.windows.WindowsTreeUI;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;

import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.InputMapUIResource;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.AbstractLayoutCache;
import javax.swing.tree.TreePath;

public class CaffeineTreeUI extends WindowsTreeUI {

	/**
	 * Factory method.
	 */
	public static ComponentUI createUI(JComponent c) {
		// Each tree gets its own instance; the constructor ignores its argument.
		return new CaffeineTreeUI(null);
	}


	public CaffeineTreeUI(JComponent x){

	}

	@Override
 	protected int getHorizontalLegBuffer() {
		return 0;
	}


 	/**
 	 * Depth is the path count minus one, so a path holding only the root has depth 0; if the row
 	 * has no path, the depth recorded by the last getNodeDimensions call is used instead.
 	 */
 	public int getIndentForRow(int row) {
		TreePath path = getPathForRow(tree, row);
		NodeDimensionsHandler2 handler2 = (NodeDimensionsHandler2) nodeDimensions;
		if(path ==null){
			return handler2.getIndentForRowAndDepth(row, -1);
		}
		int depth = path.getPathCount() - 1;
		return handler2.getIndentForRowAndDepth(row, depth);
	}


	
		@Override
 	public void paint(Graphics g, JComponent c) {
		super.paint(g, c);
		drawingCache.clear();	
	}


		
	@Override
 	protected AbstractLayoutCache.NodeDimensions createNodeDimensions() {
		return new NodeDimensionsHandler2();
	}

	
	public class NodeDimensionsHandler2 extends
			BasicTreeUI.NodeDimensionsHandler {

		int lastDepth = 0;

		public NodeDimensionsHandler2() {
			super();
		}

		
		@Override
 		public Rectangle getNodeDimensions(Object value, int row, int depth,
				boolean expanded, Rectangle size) {
			// Recorded here so getIndentForRowAndDepth can fall back to it when passed depth -1.
			lastDepth = depth;
			return super.getNodeDimensions(value, row, depth, expanded, size);
		}

		private int getIndentForRowAndDepth(int row, int depth) {
			if (depth == -1) {
				depth = lastDepth;
			}
			return super.getRowX(row, depth);
		}
	}


	@Override
 	protected void installKeyboardActions() {
		super.installKeyboardActions();
		// F2 is first removed from the registered keyboard actions and then mapped to "none" in a
		// new input map whose parent is the current focused map. That entry hides the parent's F2
		// binding, while all other keys still resolve through the parent.
		KeyStroke f2Key = KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0);
		tree.unregisterKeyboardAction(f2Key);
		InputMap f2Map = new InputMapUIResource();
		f2Map.setParent(SwingUtilities.getUIInputMap(tree, JComponent.WHEN_FOCUSED));
		f2Map.put(f2Key, "none");
		SwingUtilities.replaceUIInputMap(tree, JComponent.WHEN_FOCUSED, f2Map);
	}


	
	@Override
 	public boolean isLocationInExpandControl(
			TreePath path,
			int mouseX,
			int mouseY) {
		return super.isLocationInExpandControl(path, mouseX, mouseY);
	}
		
	
}
