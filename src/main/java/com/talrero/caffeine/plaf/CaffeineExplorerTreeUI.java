/*
 * Changes how left clicks select rows in a tree that allows multiple selection: pressing on an
 * already selected row keeps the selection, and the release then makes that row the only
 * selection. selectPathForEvent records in selectedOnPress whether the press already changed the
 * selection. The extra mouse handler added in installListeners reads that flag on release and
 * repeats the hit test and selection only when it is false.
 */
package com.talrero.caffeine.plaf;

import java.awt.Rectangle;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;
import javax.swing.plaf.ComponentUI;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class CaffeineExplorerTreeUI extends CaffeineTreeUI {

    /**
     * Set false only when a press lands on an already selected row; the release handler acts only
     * while it is false.
     */
    private boolean selectedOnPress;

    public static ComponentUI createUI() {
       return new CaffeineExplorerTreeUI(null);
    }

    public static ComponentUI createUI(JComponent c) {
       return new CaffeineExplorerTreeUI(c);
    }

    public CaffeineExplorerTreeUI(JComponent x) {
       super(x);
    }

    protected void installListeners() {
       super.installListeners();
       tree.addMouseListener(new CaffeineTreeUIMouseHandler());
    }

    protected void selectPathForEvent(TreePath path, MouseEvent event) {
       if (!isToggleSelectionEvent(event) && !isMultiSelectEvent(event)) {
          if (SwingUtilities.isLeftMouseButton(event) && treeIsInMultipleSelectionMode()) {
             // On release, the clicked path replaces any multi-row selection as the single
             // selected path.
             if (event.getID() == MouseEvent.MOUSE_RELEASED) {
                tree.setSelectionPath(path);
                selectedOnPress = true;
             }

             if (event.getID() == MouseEvent.MOUSE_PRESSED) {
                TreePath[] paths = tree.getSelectionPaths();
                if (paths == null || paths.length == 0) {
                   tree.setSelectionPath(path);
                   selectedOnPress = true;
                }
                else {
                   if (!tree.isPathSelected(path)) {
                      tree.setSelectionPath(path);
                      selectedOnPress = true;
                   }
                   else {
                      // keep the current selection; the release selects the path
                      selectedOnPress = false;
                      return;
                   }
                }
             }

             // Reached after a release, or after a press that selected a new path; a press on an
             // already selected row returned above and never toggles.
             if (isToggleEvent(event)) {
                toggleExpandState(path);
             }
          }
          else {
             super.selectPathForEvent(path, event);
             selectedOnPress = true;
          }
       }
       else {
          super.selectPathForEvent(path, event);
          selectedOnPress = true;
       }

    }

    /**
     * Contiguous and discontiguous modes both count as multiple selection.
     */
    private boolean treeIsInMultipleSelectionMode() {
       return tree.getSelectionModel().getSelectionMode() != TreeSelectionModel.SINGLE_TREE_SELECTION;
    }

    public class CaffeineTreeUIMouseHandler extends MouseAdapter {
       public void mouseReleased(MouseEvent e) {
          // Consumed events are left alone, as is any release whose press already handled
          // selection.
          if (!e.isConsumed() && !selectedOnPress) {
             handleSelection(e);
          }
       }

       void handleSelection(MouseEvent e) {
          if (tree != null && tree.isEnabled()) {
             // If a cell is being edited and the tree stops editing on click, a refused stop
             // cancels the selection.
             if (isEditing(tree) && tree.getInvokesStopCellEditing() && !stopEditing(tree)) {
                return;
             }
             if (tree.isRequestFocusEnabled())
                tree.requestFocus();

             TreePath path = getClosestPathForLocation(tree, e.getX(), e.getY());

             if (path != null) {
                Rectangle bounds = getPathBounds(tree, path);
                // Hit test: for bounds x=20 and width=50, only x from 21 to 70 counts, so clicks
                // beside the row or below its bottom edge do nothing.
                if (e.getY() <= bounds.y + bounds.height) {
                   int x = e.getX();
                   if (x > bounds.x && x <= (bounds.x + bounds.width)) {
                      // Starting an editor takes precedence, and the path is selected only when no
                      // editor starts.
                      if (!startEditing(path, e))
                         selectPathForEvent(path, e);
                   }
                }
             }
          }
       }
    }


 }
