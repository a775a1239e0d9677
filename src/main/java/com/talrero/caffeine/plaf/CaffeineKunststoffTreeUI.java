/*
 * Tree UI delegate that changes mouse selection, row indentation and the F2 key of a
 * KunststoffTreeUI. For an unmodified left-button press, selectPathForEvent selects the row at
 * once unless it is already selected; in that case it leaves selectedOnPress false, and
 * CaffeineTreeUIMouseHandler then handles the release, trying to start editing before selecting.
 * NodeDimensionsHandler2 remembers the depth of the last node it sized, which getIndentForRow uses
 * when a row has no path. installKeyboardActions maps F2 to "none" so it triggers nothing.
 */
package com.talrero.caffeine.plaf;

import com.incors.plaf.kunststoff.KunststoffTreeUI;

import java.awt.Graphics;
import java.awt.Rectangle;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.InputMap;
import javax.swing.JComponent;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.plaf.ComponentUI;
import javax.swing.plaf.InputMapUIResource;
import javax.swing.plaf.basic.BasicTreeUI;
import javax.swing.tree.AbstractLayoutCache;
import javax.swing.tree.TreePath;

/**
 *  Tree UI delegate based on KunststoffTreeUI.
 * 
 */
public class CaffeineKunststoffTreeUI extends KunststoffTreeUI {
    
    /**
     * This method has to be implemented in every delegate class, or
     * else when the delegate is instantiated (via reflection), its method will
     * not have been overriden.
     */
    public static ComponentUI createUI(JComponent x) {
        return new CaffeineKunststoffTreeUI(x);
    }

    /**
     * Shared between selectPathForEvent and the release handler: true means the press already
     * selected the row, so the handler skips the release.
     */
    private boolean selectedOnPress;

    public CaffeineKunststoffTreeUI(JComponent x) {
        super(x);
    }
    
    /**
     * Zero removes the extra horizontal space BasicTreeUI adds to the legs connecting nodes.
     */
    protected int getHorizontalLegBuffer() {
        return 0;
    }

   

    /**
     * Depth is the path count minus one, so a root row whose path has one element gets depth 0,
     * and its child rows get depth 1.
     */
    public int getIndentForRow(int row) {
        //to make the cell renderer work with folder indent
        TreePath path = getPathForRow(tree,row);
        // Works because createNodeDimensions returns a NodeDimensionsHandler2; if nodeDimensions
        // held another type this cast would throw ClassCastException.
        NodeDimensionsHandler2 handler2 = (NodeDimensionsHandler2) nodeDimensions;
        if (path == null) {
			return handler2.getIndentForRowAndDepth(row,-1);// falls back to the depth of the last computed row
		} else {
			int depth = path.getPathCount() - 1;
			return handler2.getIndentForRowAndDepth(row,depth);
		}
        
    }   
    
    public void paint(Graphics g, JComponent c) {
        super.paint(g, c);
        // Emptied after every paint so cached path data from this pass is not reused by the next
        // one.
        drawingCache.clear(); // clear the drawing cache
    }
    
    protected AbstractLayoutCache.NodeDimensions createNodeDimensions() {
        return new NodeDimensionsHandler2();
    }

    public class NodeDimensionsHandler2 extends BasicTreeUI.NodeDimensionsHandler {
        
        /**
         * Updated on every getNodeDimensions call, so it reflects whichever node the layout cache
         * sized most recently.
         */
        int lastDepth = 0; //stores the depth of the last computed row
        
        public NodeDimensionsHandler2() {
        }
        
        public Rectangle getNodeDimensions(Object value, int row, 
                                           int depth, boolean expanded, 
                                           Rectangle size) {
            
            lastDepth = depth;
            return  super.getNodeDimensions(value, row, depth, expanded, size);
        }
        
        /**
         * Returns getRowX for the row, using the last computed depth
         * when the depth is -1.
         */
        private int getIndentForRowAndDepth(int row, int depth) {
            if (depth == -1)
                depth = lastDepth;
            // getRowX from BasicTreeUI.NodeDimensionsHandler turns the row and depth into the x
            // offset the tree uses for that row.
            return super.getRowX(row, depth);
        }
    }

    
    protected void installKeyboardActions() {
		super.installKeyboardActions();
		// remove the F2 binding
		KeyStroke f2Key = KeyStroke.getKeyStroke(KeyEvent.VK_F2, 0);
		// Removes the old-style registration, then a new input map is placed in front of the
		// current UI map with F2 bound to "none", so lookups stop there and never reach the
		// inherited F2 action.
		tree.unregisterKeyboardAction(f2Key);
		InputMap f2Map = new InputMapUIResource();
		f2Map.setParent(SwingUtilities.getUIInputMap(tree, JComponent.WHEN_FOCUSED));
		f2Map.put(f2Key, "none");
		SwingUtilities.replaceUIInputMap(tree, JComponent.WHEN_FOCUSED, f2Map);
	}


    /**
     * Custom handling applies only to unmodified left-button events; toggle, multi-select and
     * other buttons go to the base class.
     */
    protected void selectPathForEvent(TreePath path, MouseEvent event) {
        if (!isToggleSelectionEvent(event)&&!isMultiSelectEvent(event) &&
            SwingUtilities.isLeftMouseButton(event)) {
            // A release that reaches here comes from the release handler when the press did not
            // select, so it selects the row now.
            if(event.getID()==MouseEvent.MOUSE_RELEASED){
                tree.setSelectionPath(path);
                selectedOnPress = true;
            }
            
            if(event.getID()==MouseEvent.MOUSE_PRESSED){
               TreePath[] paths = tree.getSelectionPaths();
               if(paths!=null && paths.length!=0){
                   // Clicking an already selected row leaves the selection unchanged and defers to
                   // the release, where editing may start.
                   if(tree.isPathSelected(path)){
                       selectedOnPress = false; // we will go into edit mode    
                       return;
                   }
                   else{
                       tree.setSelectionPath(path);
                       selectedOnPress = true;
                   }
               }
               else{
                   tree.setSelectionPath(path);
                   selectedOnPress = true;
               }
                  
            }

                // Runs for both press and release events that reach this point, toggling expand
                // state when isToggleEvent accepts the event.
                if(isToggleEvent(event)) {
                    toggleExpandState(path);
                }

        } else {
            super.selectPathForEvent(path, event);
        }
    }
    
    protected void installListeners() {
        super.installListeners();
        // Added alongside the base class listeners, so the base mouse handling still runs on
        // presses.
        tree.addMouseListener(new CaffeineTreeUIMouseHandler());
    }
    
    public boolean isLocationInExpandControl(TreePath path, int mouseX, int mouseY) {
        return super.isLocationInExpandControl(path , mouseX , mouseY);
    }
    
    public class CaffeineTreeUIMouseHandler extends MouseAdapter {
        
        public CaffeineTreeUIMouseHandler(){
        }
        
        public void mouseReleased(MouseEvent e) {
            // Acts only when the press left selection for later, meaning the row was already
            // selected.
            if(!e.isConsumed() && !selectedOnPress)
                handleSelection(e);
            
        }
        
          void handleSelection(MouseEvent e) {
			if (tree == null || !tree.isEnabled())
				return;

			// If editing is active and the tree asks to stop it on selection, a failed stop leaves
			// the editor open and ignores the click.
			if (isEditing(tree) && tree.getInvokesStopCellEditing()
					&& !stopEditing(tree)) {
				return;
			}

			if (tree.isRequestFocusEnabled()) {
				tree.requestFocus();
			}

			TreePath path = getClosestPathForLocation(tree, e.getX(), e.getY());
			if (path != null) {
				Rectangle bounds = getPathBounds(tree, path);
				// getClosestPathForLocation returns the nearest row even for clicks below the last
				// one, so clicks under that row's bounds are ignored.
				if (e.getY() > bounds.y + bounds.height) {
					return;
				}
				int x = e.getX();
				// Only clicks within the row's horizontal bounds count; if startEditing declines,
				// the release goes to selectPathForEvent, which selects the row and sets
				// selectedOnPress.
				if (x > bounds.x && x <= bounds.x + bounds.width) {
					if (!startEditing(path, e)) {
						selectPathForEvent(path, e);
					}
				}
			}
		}
        
    }

}
