/*
 * A Windows tree UI without a horizontal leg gap, with F2 unbound and with its own node-dimensions
 * handler. The handler records the depth of each node it measures, and getIndentForRow uses that
 * depth when a row has no path.
 */
package com.wm.ui.plaf;

import com.sun.java.swing.plaf.windows.WindowsTreeUI;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;

import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.AbstractLayoutCache;
import javax.swing.tree.TreePath;

public class WMTreeUI extends WindowsTreeUI {

	public static ComponentUI createUI(JComponent c) {
		return new WMTreeUI();
	}

	protected int getHorizontalLegBuffer()
	{
		return 0;
	}

	public int getIndentForRow( int row )
	{
		// Depth is the path length minus one, so a root-level path of one node gives depth 0 and a
		// three-node path gives depth 2.
		TreePath path = this.getPathForRow( tree, row );
		// The cast relies on createNodeDimensions having supplied the handler.
		NodeDimensionsHandler2 handler2 = (NodeDimensionsHandler2)nodeDimensions;
		if ( path == null )
			return handler2.getIndentForRowAndDepth( row, -1 );
		else
		{
			int depth = path.getPathCount() - 1;
			return handler2.getIndentForRowAndDepth( row, depth );
		}
	}

	public void paint( Graphics g, JComponent c )
	{
		super.paint( g, c );

		// Emptied after each paint so that no cached entries carry over to the next paint.
		drawingCache.clear();
	}

	protected AbstractLayoutCache.NodeDimensions createNodeDimensions() 
	{
		return new NodeDimensionsHandler2();
	} 

	public class NodeDimensionsHandler2 extends BasicTreeUI.NodeDimensionsHandler
	{
		int lastDepth = 0;
	
		public NodeDimensionsHandler2()
		{
			super();
		}

		public Rectangle getNodeDimensions( Object value, int row, int depth, boolean expanded, Rectangle size ) 
		{
			this.lastDepth = depth;
			
			return super.getNodeDimensions( value, row, depth, expanded, size );
		}

		// A depth of -1 falls back to the depth of the last measured node
		public int getIndentForRowAndDepth( int row, int depth )
		{
			if ( depth == -1 )
				depth = this.lastDepth;

			return super.getRowX( row, depth );
		}
	}

	protected void installKeyboardActions() {
		
		super.installKeyboardActions();
		
		KeyStroke f2Key = KeyStroke.getKeyStroke( KeyEvent.VK_F2, 0 );
		// Drops the F2 binding that the superclass installs.
		tree.unregisterKeyboardAction( f2Key );
	}

};
