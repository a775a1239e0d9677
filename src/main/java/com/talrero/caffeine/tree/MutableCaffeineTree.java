package com.talrero.caffeine.tree;

import com.talrero.caffeine.ApplicationMediator;
import com.talrero.caffeine.DefaultFrame;
import com.talrero.caffeine.action.ActionCoordinator;
import com.talrero.caffeine.action.ActionKeys;
import com.talrero.caffeine.action.ActionList;
import com.talrero.caffeine.action.DefaultActionList;
import com.talrero.caffeine.action.InsertMode;
import com.talrero.caffeine.action.UndoManager;
import com.talrero.caffeine.action.UndoableAction;
import com.talrero.caffeine.dnd.DndDragSource;
import com.talrero.caffeine.dnd.DndDropTarget;
import com.talrero.caffeine.dnd.DndManager;
import com.talrero.caffeine.i18n.CaffeineErrors;
import com.talrero.caffeine.i18n.CaffeineStrings;
import com.talrero.caffeine.menu.PopupMenuGestureRecognizer;
import com.talrero.caffeine.menu.PopupMenuInvoker;
import com.talrero.caffeine.menu.PopupMenuSpec;
import com.talrero.caffeine.plaf.CaffeineTreeUI;
import com.talrero.caffeine.utils.CaffeineUtils;
import com.talrero.caffeine.utils.ClipboardItem;
import com.talrero.caffeine.utils.FormattedException;
import com.talrero.caffeine.utils.Modifiable;
import com.talrero.caffeine.utils.NonLocalizableConstants;

import java.awt.Component;
import java.awt.Container;
import java.awt.Cursor;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.Graphics;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.datatransfer.DataFlavor;
import java.awt.datatransfer.Transferable;
import java.awt.datatransfer.UnsupportedFlavorException;
import java.awt.dnd.DragSource;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.InputEvent;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;
import java.awt.event.KeyAdapter;
import java.awt.event.KeyEvent;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionAdapter;
import java.io.IOException;
import java.text.Collator;
import java.util.ArrayList;
import java.util.EventObject;
import java.util.Vector;

import javax.swing.DefaultCellEditor;
import javax.swing.Icon;
import javax.swing.JComboBox;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JTextField;
import javax.swing.JTree;
import javax.swing.KeyStroke;
import javax.swing.SwingUtilities;
import javax.swing.Timer;
import javax.swing.UIManager;
import javax.swing.border.Border;
import javax.swing.event.TreeExpansionEvent;
import javax.swing.event.TreeExpansionListener;
import javax.swing.plaf.FontUIResource;
import javax.swing.plaf.TreeUI;
import javax.swing.plaf.basic.BasicComboBoxRenderer;
import javax.swing.text.JTextComponent;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.DefaultTreeCellEditor;
import javax.swing.tree.DefaultTreeCellRenderer;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeModel;
import javax.swing.tree.TreePath;
import javax.swing.tree.TreeSelectionModel;

public class MutableCaffeineTree extends CaffeineTree implements ActionCoordinator.ActionHandler,
  Modifiable, DndDropTarget, DndDragSource, PopupMenuInvoker, TreeExpansionListener
{


  /**
   * Passed to every ActionKeys field initializer below. Field initializers run in declaration
   * order, so this field must stay above them or getActionList() would return null there.
   * setEnabled also walks this list to switch every registered action at once.
   */
  private DefaultActionList     actionList                        = new DefaultActionList();
  /**
   * Keeps track of whether this tree's contents have changed.
   */
  private boolean               isModified;

  /**
   * When false, mouseDragged refuses to start a drag, dragOver and drop ignore incoming data, and
   * the default calculator disables the editing actions.
   */
  private boolean               isMutable                         = true;

  /**
   * Read by DeleteNodeAction on each invocation and passed to deleteSelectedNodes, where true
   * shows a yes/no dialog naming the nodes before anything is removed.
   */
  private boolean               isDeletionConfirmationRequired    = false;

  /**
   * Set by computeHighlightPath when the pointer is below the last row. paintComponent draws one
   * separator under the last row for it and then clears the flag, so each dragOver must set it
   * again for the next paint.
   */
  private boolean               isDragOutOfBounds                 = false;

  /**
   * Exists only while a drag from this tree is being prepared or is running. MouseDragListener
   * creates it, and dragDone, mouseReleased and any refused drag gesture set it back to null.
   */
  private DndManager            dndManager;

  /**
   * Starts as the renderer's leaf icon. dragEnter and dragOver replace it with the incoming drag's
   * icon, and it is set to null whenever the hovered row or data refuses the drag, which stops
   * paintComponent drawing it.
   */
  private Icon                  dragIcon  = ((DefaultTreeCellRenderer) getCellRenderer()).getLeafIcon();

  /**
   * Row under the pointer at the previous dragOver call, or -1 after dropExit. Comparing against
   * it restarts the auto-expand timer only when the pointer reaches a different row.
   */
  private int                 previousDragOverRow               = -1;

  /**
   * Time delay before auto-expanding a row that is dragged over.
   */
  private static int                  AUTO_EXPAND_DRAG_OVER_TIME        = 1000;

  /**
   * Kept in a field because MouseDragListener reads the row recorded on mouse press to make sure a
   * drag begins on a selected row.
   */
  private MouseHandler                mouseListener;

  /**
   * Holds whatever Enter did before the constructor rebound Enter to rename. open() fires it with
   * a null event.
   */
  private ActionListener              orginalEnterActionListener;

  /**
   * Pointer location while nodes are dragged over this tree, otherwise null. paintComponent uses
   * it for the cursor, the drag icon and the insert-mode calculation, and drop clears it first.
   */
  private Point                       currentDragPoint                  = null;

  /**
   * Receives every MoveAction and each InsertRemoveAction created with addToUndoStack true.
   * setModel clears it, since its entries refer to nodes of the previous model.
   */
  protected UndoManager               undoManager                       = new UndoManager(false);

  /**
   * Path under the pointer during a drag. When it is non-null, paintComponent draws the insertion
   * feedback for that row: a highlight for INSIDE, otherwise a separator line.
   */
  private TreePath                    dragPath                          = null;

  /**
   * Set only by the rename flow in startRenameEditingFor and cleared by stopEditing. isEditing()
   * reports true only while both this flag and JTree's own editing state hold.
   */
  protected boolean                   isEditing                         = false;

  /**
   * Pixel tolerance around a container row's edges. A pointer within 4 pixels of the top edge
   * gives BEFORE, and within 4 pixels of the bottom edge of a collapsed container gives AFTER.
   */
  private static int MAX_DIFF_DND = 4;

  /**
   * Strategy that updateActionList queries for each action's enabled state. It is installed in the
   * constructor from createActionEnablingCalculator and can be swapped with the setter.
   */
  private ActionEnablingCalculator actionEnablingCalculator;

  /**
   * Keeps track of where a dragged node gets inserted relative to the target.
   */
  private InsertMode insertMode;

  /**
   * One-shot timer that expands the hovered row after the configured delay. Each path that creates
   * one first stops and discards the previous one or finds none, so at most one is pending.
   */
  private Timer autoExpandTimer;

  /**
   * Becomes true when the cut action finishes and false whenever copyToClipboard(Object[]) runs.
   * cutSelectedNodes itself copies first, so the action sets the flag afterwards.
   */
  private boolean isPasteFollowingCut;

  private boolean                     isAltKeyDown;

  /**
   * Builds a scrollable tree.
   */
  public MutableCaffeineTree() {
    this(true);
  }

  public MutableCaffeineTree(boolean scrollable) {
    super(scrollable);

    // One object handles both mouse and focus events because it counts clicks since focus was
    // gained, so whitespace clicks clear the selection only after the focusing click.
    WhiteSpaceMouseListener whitespaceListener = new WhiteSpaceMouseListener();
    addMouseListener(whitespaceListener);
    addFocusListener(whitespaceListener);

    // The root row is hidden, and its children show as top-level rows with expand handles.
    setRootVisible(false);
    setShowsRootHandles(true);

    addMouseMotionListener(new MouseDragListener());

    mouseListener = new MouseHandler();

    // Records on every press which row was hit; MouseDragListener consults that row before
    // starting a drag.
    addMouseListener(mouseListener);

    // Remember the default Enter action before Enter is rebound to rename.
    setOrginalEnterActionListener(getActionForKeyStroke(
            KeyStroke.getKeyStroke(KeyEvent.VK_ENTER, 0)));
    
    // From here on, Enter starts renaming the selected node. The listener captured above keeps the
    // previous behaviour available to open().
    registerKeyboardAction(getRenameNodeAction(),KeyStroke.getKeyStroke(
      	KeyEvent.VK_ENTER, 0), WHEN_FOCUSED);

    // Lets the platform popup gesture ask this tree, as a PopupMenuInvoker, for its menu.
    PopupMenuGestureRecognizer.addListenerTo(this);

    addTreeExpansionListener(this);

    // Copy, cut and paste use keystrokes from NonLocalizableConstants. Ctrl+Shift+Up and
    // Ctrl+Shift+Down below move the selected node among its siblings. All bindings work only
    // while the tree has focus.
    registerKeyboardAction(getCopyNodeAction(), NonLocalizableConstants.COPY_KEY,
                           WHEN_FOCUSED);
    registerKeyboardAction(getCutNodeAction(), NonLocalizableConstants.CUT_KEY,
            WHEN_FOCUSED);
    registerKeyboardAction(getPasteNodeAction(), NonLocalizableConstants.PASTE_KEY,
                           WHEN_FOCUSED);
    registerKeyboardAction(getMoveNodeUpAction(),
            KeyStroke.getKeyStroke(KeyEvent.VK_UP, InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK, false),
            WHEN_FOCUSED);

    registerKeyboardAction(getMoveNodeDownAction(),
            KeyStroke.getKeyStroke(KeyEvent.VK_DOWN, InputEvent.SHIFT_MASK | InputEvent.CTRL_MASK, false),
            WHEN_FOCUSED);

    addKeyListener(new KeyAdapter() {
      public void keyPressed(KeyEvent e) {
      	// The escape character cancels a drag that is in progress; at other times the key does
      	// nothing here.
      	if (e.getKeyChar() == '\033') {
      		MutableCaffeineTree.this.performEscape(e);
      	}
      }
    });
    // The factory method runs inside the constructor, so an override executes before the
    // subclass's own field initializers have run.
    setActionEnablingCalculator(createActionEnablingCalculator());
    // Default mode until a drag computes a real one in calculateAndSetInsertMode.
    insertMode = InsertMode.AFTER;
  }

  /**
   * Override to supply different enabling rules. Because it is called from the constructor, the
   * override must not depend on the subclass's instance fields.
   */
  protected ActionEnablingCalculator createActionEnablingCalculator() {
    return new DefaultActionEnablingCalculator();
  }

  /**
   * Only a drag in progress is cancelled. dragExit clears the drag point, path and cursor, and
   * dropExit also resets the last hovered row so the next drag starts its auto-expand tracking
   * fresh.
   */
  public void performEscape(KeyEvent e) {
    if (getDndManager() != null && getDndManager().isDragInProgress()) {
      dragExit();
      dropExit();
    }
  }


  public void treeCollapsed(TreeExpansionEvent event) {
  }

  public void treeExpanded(TreeExpansionEvent event) {
  }

  /**
   * Detaches the popup gesture listener that the constructor installed, so the tree stops offering
   * its menu.
   */
  public void removeMenuSpec() {
    PopupMenuGestureRecognizer.removeListenerFrom(this);
  }

  /**
   * Registers each action under a command name. The names match those passed to the ActionKeys
   * constructors below. The select-all action is not registered here.
   */
  public void addActionsInContainer() {
  	addAction(getCutNodeAction(), "cut-to-clipboard");
  	addAction(getCopyNodeAction(), "copy-to-clipboard");
  	addAction(getPasteNodeAction(), "paste-from-clipboard");
  	addAction(getDeleteNodeAction(), "ui-delete");
  	addAction(getRenameNodeAction(), "ui-edit-rename");
  	addAction(getAddNewNodeAction(), "ui-add");
  	addAction(getMoveNodeLeftAction(), "ui-left");
  	addAction(getMoveNodeRightAction(), "ui-right");
  	addAction(getMoveNodeUpAction(), "ui-up");
  	addAction(getMoveNodeDownAction(), "ui-down");
  	addAction(getUndoAction(), "ui-undo");
  	addAction(getRedoAction(), "ui-redo");
  	addAction(getShowNodeEditorAction(), "ui-open");
  	addAction(getContractAction(), "ui-contract");
  	addAction(getExpandFullySelectedNodeAction(), "ui-fullyExpand");
  	addAction(getCollapseAllNodesAction(), "ui-collapseAll");
  }

  /**
   * Converts the current multiple selection to an array and asks canDrag. An empty selection
   * yields true, because canDrag of an empty array is true.
   */
  public boolean shouldDrag() {
    Vector includeNodes = getMultipleSelection();
    CaffeineTree.Node[] nodes = (CaffeineTree.Node[])includeNodes.
        toArray(new CaffeineTree.Node[includeNodes.size()]);
    return canDrag(nodes);
  }


  /**
   * A drag is allowed only if every node allows it; one refusing node blocks the whole group.
   */
  public boolean canDrag(CaffeineTree.Node[] nodesToDrag) {
    for (int i = 0; i < nodesToDrag.length; i++) {
      if (!nodesToDrag[i].canDrag()) {
        return false;
      }
    }
    return true;
  }

  /**
   * Uses the closest row, so a point above the first row or below the last still scrolls to that
   * end row.
   */
  public void autoScrollTo(Point targetPoint) {
    if (targetPoint == null) {
      return;
    }

    TreePath path = getClosestPathForLocation(targetPoint.x, targetPoint.y);

    scrollPathToVisible(path);
  }

  /**
   * Ends a drag from this tree. It clears the drag feedback, stops the DndManager from receiving
   * this tree's mouse events and discards it, so the next press starts a new one.
   */
  public void dragDone() {
    dragExit();
    removeMouseMotionListener(getDndManager());
    removeMouseListener(getDndManager());
    setDndManager(null);
  }

  public DndManager getDndManager() {
    return dndManager;
  }

  /**
   * Returns null when no drag manager exists, that is, when no drag from this tree is being set up
   * or running.
   */
  protected Object getDataBeingDragged() {
    DndManager dndManager = getDndManager();

    Object dragData = null;

    if (dndManager != null) {
      dragData = dndManager.getDragData();
    }
    return dragData;
  }

  public void dragEnter(Icon dragIcon) {
    setDragIcon(dragIcon);
    repaint();
  }

  /**
   * Clears drag feedback but leaves previousDragOverRow. dropExit resets that row.
   */
  public void dragExit() {
    setCurrentDragPoint(null);
    setDragPath(null);
    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    repaint();
  }

  /**
   * Called repeatedly while something is dragged over the tree. It updates feedback for node drags
   * and manages the auto-expand timer from the hovered row and the insert mode that the last paint
   * computed.
   */
  public void dragOver(Point placeOfDrag, Object dragObject, Icon dragIcon,
                       Component source) {
    // The cast requires a ClipboardItem. The data comes back null if the item lacks this tree's
    // flavor, and getDragData then also clears the path and icon.
    Object dragData = getDragData((ClipboardItem)dragObject);

    if (dragData == null || !isMutable()) {
      setDragPath(null);
      setDragIcon(null);
      return;
    }

    // Returns -1 only for a tree with no rows. canDragOver then finds no path and refuses.
    int row = getClosestRowForLocation(placeOfDrag.x, placeOfDrag.y);

    if (canDragOver(row)) {

      // May set dragPath, or the out-of-bounds flag for a pointer below the last row.
      computeHighlightPath(placeOfDrag.x, placeOfDrag.y);

      // Only node data gets a drag point, icon and path. getPathForLocation gives null in gaps
      // beside rows, which hides the row feedback there.
      if (dragData instanceof CaffeineTree.Node ||
          dragData instanceof CaffeineTree.Node[]) {
        setCurrentDragPoint(placeOfDrag);
        setDragIcon(dragIcon);
        setDragPath(getPathForLocation(placeOfDrag.x, placeOfDrag.y));
        repaint();
      }

      // True when the drop would go into the row, or would be refused. Only then should a
      // collapsed row open on its own. The mode comes from the most recent paintComponent.
      boolean notInPasteBeforeOrAfter = getInsertMode() == InsertMode.INSIDE
              || getInsertMode() == InsertMode.DO_NOT_INSERT;
      // The pointer reached a new row, so any pending expansion is cancelled. For example, leaving
      // row 3 for row 5 stops row 3's timer, and with the default 1000 ms delay row 5 expands if
      // the pointer stays there.
      if (row != getPreviousDragOverRow()) {
        if (getAutoExpandTimer() != null) {
          getAutoExpandTimer().stop();
          setAutoExpandTimer(null);
        }
        setPreviousDragOverRow(row);
        if (notInPasteBeforeOrAfter && !isExpanded(row)) {
          createAndStartTimer(row);
        }
      } else if (row == getPreviousDragOverRow() &&
              getAutoExpandTimer() == null) {
        if (notInPasteBeforeOrAfter && !isExpanded(row)) {
          createAndStartTimer(row);
        }
      } else if (row == getPreviousDragOverRow() &&
              getAutoExpandTimer() != null && !notInPasteBeforeOrAfter) {
        getAutoExpandTimer().stop();
        setAutoExpandTimer(null);
      }

    } else {
      // The hovered row refuses drags over it, so the highlight and icon are removed.
      setDragPath(null);
      setDragIcon(null);
    }
  }

  /**
   * The delay is read from the static setting at creation. The listener keeps the row index it was
   * given and expands that row when the timer fires once.
   */
  private void createAndStartTimer(int row) {
    setAutoExpandTimer(
            new Timer(getAUTO_EXPAND_DRAG_OVER_TIME(), new AutoExpandListener(row)));

    getAutoExpandTimer().setRepeats(false);

    getAutoExpandTimer().start();
  }


  /**
   * A row of -1 means no rows exist. Otherwise the node at that row decides.
   */
  public boolean canDrop(int row) {
    if (row == -1) {
      return false;
    }

    CaffeineTreeNode target = (CaffeineTreeNode)getPathForRow(row).getLastPathComponent();
    return target.canDrop();
  }

  /**
   * Refuses rows without a path, including -1 and indexes past the last row.
   */
  public boolean canDragOver(int row) {
    TreePath path = getPathForRow(row);
    if (path == null) {
      return false;
    }

    CaffeineTreeNode caffeineTreeNode = (CaffeineTreeNode) path.getLastPathComponent();

    if (caffeineTreeNode == null) {
      return false;
    }

    return caffeineTreeNode.canDragOver();
  }

  /**
   * Unlike dragExit, it also resets the last hovered row, so a later drag does not skip starting
   * the auto-expand timer.
   */
  protected void dropExit() {
    setDragPath(null);
    setPreviousDragOverRow(-1);
    setCursor(Cursor.getPredefinedCursor(Cursor.DEFAULT_CURSOR));
    repaint();
  }

  /**
   * Extracts the payload for this tree's flavor. A foreign flavor clears the drag path and icon
   * and yields null, which callers treat as data they cannot accept.
   */
  public Object getDragData(ClipboardItem dragObject) {
    Object dragData = null;

    try {
      dragData = dragObject.getTransferData(getDataFlavor());
      return dragData;
    } catch (UnsupportedFlavorException e) {
      setDragPath(null);
      setDragIcon(null);
      return null;
    }
  }

  /**
   * Completes a drop. It validates the data and target, then sorts each dragged node into a
   * same-tree move or an insert from another tree, and runs both batches inside one atomic undo
   * group.
   */
  public void drop(Point dropPoint, Object dragObject) {
    // Stops any pending auto-expansion so the rows do not change while the drop is being resolved.
    resetAutoExpandTimer();

    // With the drag point cleared, calculateAndSetInsertMode returns at once. Every move below
    // therefore uses the insert mode last computed while painting during dragOver.
    setCurrentDragPoint(null);

    Object dragData = getDragData((ClipboardItem)dragObject);

    if (!isDataDroppable(dragData, dropPoint) || !isMutable()) {
      dropExit();
      return;
    }
    if (!isMutable()) {
      return;		// drops are ignored if not mutable
    }
    // isDataDroppable has already confirmed that the data is a Node array.
    CaffeineTree.Node[] nodesToDrop = (CaffeineTree.Node[])dragData;

    // The closest path means a drop below the rows resolves to the last row.
    TreePath dropPointPath = getClosestPathForLocation(dropPoint.x, dropPoint.y);

    if (dropPointPath == null) {
      dropExit();
      return;
    }
    
    CaffeineTree.Node dropPointNode = (CaffeineTree.Node) dropPointPath.getLastPathComponent();
    
    if (dropPointNode != null && !dropPointNode.isEditable()) {
      dropExit();
      return;
    }

    // This row tells apart a drop onto a row's bounds from a drop elsewhere.
    int closestRowToDropPoint = getClosestRowForLocation(dropPoint.x, dropPoint.y);
        // take action on an undo grouping for all moved nodegroups
    getUndoManager().setAtomicMode(true, 1);
    
    ArrayList nodesToMove = new ArrayList();
    
    ArrayList nodesToInsertFOT = new ArrayList();

    // Nodes are classified in order. The break on an invalid target stops classification, but
    // nodes already collected are still moved or inserted.
    for (int i = 0; i < nodesToDrop.length; i++) {
      CaffeineTree.Node sourceNode = nodesToDrop[i];

      // Invalid when the drop node lies inside the dragged node's subtree, as when a folder is
      // dropped onto its own child. The node itself as target is not caught here.
      if (isInvalidDropPoint(dropPointNode, sourceNode)) {
        break;
      } else {
        // Pointer inside the row's bounds. Nodes from this tree move unless the move would put a
        // node inside itself, and nodes from another tree are queued for insertion.
        if (isDropPointContainedByClosestRow(closestRowToDropPoint,
                                                    dropPoint)) {
          if (isDropPointInSameTree(sourceNode, dropPointNode)) {
            if (isInsertionSupported(sourceNode,
                                     dropPointNode)) {
              nodesToMove.add(sourceNode);
            }
          } else {
            nodesToInsertFOT.add(sourceNode);
          }
        } else if (isDropPointBelowLastTreeNode(closestRowToDropPoint)) {
          if (isDropPointInSameTree(sourceNode, dropPointNode)) {
            nodesToMove.add(sourceNode);
          } else {
            nodesToInsertFOT.add(sourceNode);
          }

          if (i == nodesToDrop.length - 1) {
            dropPointNode = null;
          }

        } else if (!isDropPointInSameTree(sourceNode, dropPointNode)) {
          nodesToInsertFOT.add(sourceNode);
        }
      }
    }

    // Each move's parent and index come from calculateNewParentAndIndex, which reads the tree's
    // current insert mode.
    moveNodes((Node[]) nodesToMove.toArray(new Node[0]), dropPointNode, InsertMode.INSIDE);
    insertNodesFromOtherTree(
        (Node[]) nodesToInsertFOT.toArray(new Node[0]),
        dropPointNode);

    // Feedback is cleared before the undo group is closed.
    dropExit();
    getUndoManager().setAtomicMode(false);
  }

  /**
   * Each node becomes its own MoveAction, run in order. A later node's target index is computed
   * after the earlier nodes have moved, so it reflects their new positions.
   */
  protected void moveNodes(Node[] nodes,
                                    CaffeineTree.Node dropPointNode, InsertMode insertionMode) {
    for (int i = 0; i < nodes.length; i++) {
      CaffeineTree.Node node = nodes[i];
      moveNode(node, dropPointNode, insertionMode);
    }
  }

  /**
   * Checks in order: data present, a row path exists, the target is editable, the closest row
   * accepts drops, and the data is a Node array. Data of any other type is refused even if its
   * flavor matched.
   */
  protected boolean isDataDroppable(Object dragData, Point pointOfDrop) {
    if (dragData == null) {
      setDragPath(null);
      setDragIcon(null);
      return false;
    }

    TreePath path = getClosestPathForLocation(pointOfDrop.x, pointOfDrop.y);

    if (path == null) {
      dropExit();
      return false;
    }

    CaffeineTree.Node targetNode = (CaffeineTree.Node) path.getLastPathComponent();
    
    if (targetNode != null && !targetNode.isEditable()) {
      dropExit();
      return false;
    }

    int closestRowToDropPoint = getClosestRowForLocation(pointOfDrop.x, pointOfDrop.y);

    if (closestRowToDropPoint != -1 && !canDrop(closestRowToDropPoint)) {
      return false;
    }

    if (!(dragData instanceof CaffeineTree.Node[])) {
      return false;
    }
    
    return true;
  }

  /**
   * Refuses only a drop of a node INSIDE itself. Dropping a node BEFORE or AFTER itself passes,
   * and moveNode then usually finds that nothing changes.
   */
  private boolean isInsertionSupported(Node sourceNode,
                                      CaffeineTree.Node dropPointNode) {
    return sourceNode != dropPointNode ||
        (sourceNode == dropPointNode && getInsertMode() != InsertMode.INSIDE);
  }

  /**
   * isNodeAncestor counts the node itself, so the identity case is excluded explicitly. The
   * dragged node may still be the drop target.
   */
  private boolean isInvalidDropPoint(CaffeineTree.Node dropPointNode,
                                    CaffeineTree.Node sourceNode) {
    return dropPointNode.isNodeAncestor(sourceNode) &&
      sourceNode != dropPointNode;
  }

  /**
   * Nodes sharing a root count as the same tree. A detached node is its own root, so it counts as
   * coming from elsewhere.
   */
  private boolean isDropPointInSameTree(Node sourceNode,
                                       CaffeineTree.Node dropPointNode) {
    return sourceNode.getRoot() == dropPointNode.getRoot();
  }

  private boolean isDropPointContainedByClosestRow(int closestRowToDropPoint,
                                                  Point pointOfDrop) {
    return getRowBounds(closestRowToDropPoint).contains(pointOfDrop);
  }

  protected void resetAutoExpandTimer() {
    if (getAutoExpandTimer() != null) {
      getAutoExpandTimer().stop();
      setAutoExpandTimer(null);
    }
  }

  /**
   * Only checks that the closest row is the last row. drop() reaches this test after ruling out a
   * point inside that row, so there it means the pointer is past the last row.
   */
  private boolean isDropPointBelowLastTreeNode(int closestRowToDropPoint) {
    return closestRowToDropPoint == getRowCount() - 1;
  }

  /**
   * Chooses the insert mode from the pointer's vertical distance to the closest row. Example with
   * a row at y=40 and height 20: for a node that cannot have children, y=48 gives BEFORE (8 ≤ 10)
   * and y=55 gives AFTER. For a container, y=43 gives BEFORE (3 ≤ 4), y=57 on a collapsed
   * non-empty container gives AFTER, and y=50 gives INSIDE or DO_NOT_INSERT. With no drag point or
   * no rows, the mode is left unchanged.
   */
  public void calculateAndSetInsertMode() {
    final Point dragPoint = getCurrentDragPoint();
    if (dragPoint == null) {
      return;
    }

    int row = getClosestRowForLocation(dragPoint.x, dragPoint.y);

    if (row == -1) {
      return;
    }

    Rectangle targetBounds = getRowBounds(row);
    CaffeineTreeNode targetNode = (CaffeineTreeNode) getPathForRow(row).getLastPathComponent();

    int targetHeight = targetBounds.height;

    // Nodes that can never hold children split at half height, so their whole row is a
    // before-or-after target.
    if (targetNode.isLeaf() && !targetNode.getAllowsChildren()) {
      if (Math.abs(targetBounds.y - getCurrentDragPoint().y)
              <= (targetHeight / 2)) {
        setInsertMode(InsertMode.BEFORE);
      } else {
        setInsertMode(InsertMode.AFTER);
      }

    } else if (Math.abs(targetBounds.y - getCurrentDragPoint().y)
            <= MAX_DIFF_DND) {
      setInsertMode(InsertMode.BEFORE);

    } else if (!targetNode.isLeaf() &&
            isCollapsed(new TreePath(targetNode.getPath())) &&
            Math.abs(targetBounds.y + targetHeight
                    - getCurrentDragPoint().y) <= MAX_DIFF_DND) {  // cursor
      // below the node
      setInsertMode(InsertMode.AFTER);
    } else if (targetNode.canDropInto()) {
      setInsertMode(InsertMode.INSIDE);
    } else {
      setInsertMode(InsertMode.DO_NOT_INSERT);
    }

  }

  /**
   * Builds a stacked icon from the selected nodes' icons, in selection order, for the DndManager
   * to show while dragging. Returns null when nothing is selected.
   */
  protected Icon getNewDragIcon() {
    CaffeineTree.Node[] nodes = getSelectedNodes(true);
    Icon icons[] = new Icon[nodes.length];

    if (nodes == null || nodes.length == 0) {
      return null;
    }

    for (int i = 0; i < nodes.length; i++) {
      CaffeineTree.Node node = nodes[i];
      icons[i] = node.getIcon();
    }

    return new StackedDragIcon(icons);
  }

  /**
   * @return true if it's ok to drop to "nothing."
   */

  public boolean isNullTargetOK() {
    // paintComponent consults this only when the pointer is over no row. The false answer there
    // keeps the current cursor instead of the no-drop cursor.
    return false;
  }

  /**
   * Paints in a fixed order: the rows, then the insert mode recomputed from the drag point (read
   * by the next dragOver), the cursor and drag icon, the INSIDE highlight, and finally any
   * separator line.
   */
  public void paintComponent(Graphics g) {
    super.paintComponent(g);

    if (getDragPath() != null && getCurrentDragPoint() != null) {
      calculateAndSetInsertMode();
    }

    // Make sure mouse cursor is set correctly.
    if (getCurrentDragPoint() != null) {
      int row = getClosestRowForLocation(getCurrentDragPoint().x,
                                       getCurrentDragPoint().y);
      // The no-drop cursor appears only over a row that refuses drops, or over no row when
      // isNullTargetOK allows it.
      boolean canDrop = canDrop(row);
      boolean isTargetOK = true;

      if (row == -1) {
        isTargetOK = isNullTargetOK();
      }

      if (isTargetOK && !canDrop) {
        setCursor(DragSource.DefaultLinkNoDrop);
      } else {
        // Keeps the current cursor and paints the drag icon 10 pixels right of the pointer.
        setCursor(getCursor());
        if (getDragIcon() != null) {
        	getDragIcon().paintIcon(this, g, getCurrentDragPoint().x + 10,
            getCurrentDragPoint().y);
        }
      }
    }

    if (getDragPath() != null && getCurrentDragPoint() != null &&
        getInsertMode() == InsertMode.INSIDE) {
      // An INSIDE drop is shown by painting the target row as if it were selected.
      drawSelected(g, getDragPath());
    }

    Rectangle bounds = null;

    if (getDragPath() != null) {
      // BEFORE and AFTER draw a separator on the top or bottom edge of the target row's bounds.
      if (getInsertMode() != InsertMode.INSIDE &&
              getInsertMode() != InsertMode.DO_NOT_INSERT) {
        bounds = getPathBounds(getDragPath());

        boolean drawAbove = getInsertMode() == InsertMode.BEFORE;
        drawSeparator(g, bounds, getSeperatorColor(), drawAbove);
      }
    } else if (isDragOutOfBounds()) {
      int lastRow = getRowCount() - 1;
      bounds = getRowBounds(lastRow);

      Rectangle firstRowBounds = getRowBounds(0);
      bounds.x = firstRowBounds.x;
      bounds.width = firstRowBounds.width;

      drawSeparator(g, bounds, getSeperatorColor(), false);

      setDragOutOfBounds(false);
    }
  }

  /**
   * Resolves the drag path from a point. With no rows, the row bounds are null and the path at
   * (0,0) is used. A point inside a row gives that row's path. A point below the last row sets the
   * out-of-bounds flag and leaves dragPath unchanged, as does any other gap.
   */
  protected void computeHighlightPath(int x, int y) {
    int upperBound = getRowCount() == 0 ? 0 : getRowCount() - 1;
    Rectangle lastRowBound = getRowBounds(upperBound);
    int closestRowForLocation = getClosestRowForLocation(x, y);
    Rectangle rowBounds = getRowBounds(closestRowForLocation);

    if (rowBounds == null) {
      setDragPath(getPathForLocation(0, 0));

    } else if (rowBounds.contains(x, y)) {
      setDragPath(getPathForLocation(x, y));

    } else if (y >= lastRowBound.y + lastRowBound.height) {
      setDragOutOfBounds(true);
    }
  }

  /**
   * Moves one node to where the current insert mode says, relative to the target. DO_NOT_INSERT
   * makes calculateNewParentAndIndex throw, and the move is then skipped silently.
   */
  protected void moveNode(CaffeineTree.Node theSourceNode,
                                  CaffeineTree.Node theTargetNode,
                                  InsertMode theInsertMode) {
    int newIndex = 0;
    CaffeineTree.Node newParent = null;

    // Recomputes the mode only while a drag point exists; otherwise the mode stays as last set.
    calculateAndSetInsertMode();

    try {

      Object[] newLocation = calculateNewParentAndIndex(theTargetNode,
        newIndex);
      newParent = (CaffeineTree.Node) newLocation[0];
      newIndex = ((Integer) newLocation[1]).intValue();

    } catch (Exception e) {
      return;
    }

    //If the nodes share a parent and the target index is past the source index, subtract one
    //to account for the removal of the source node.
    if (newParent == theSourceNode.getParent() && newIndex > newParent.getIndex(theSourceNode)) {
      // Example under one parent [A,B,C,D]: moving A AFTER C gives index 3; A sits at 0, so the
      // index becomes 2, and after A is removed, insertion at 2 gives [B,C,A,D]. Moving B BEFORE C
      // gives index 2, adjusted to 1, which equals B's index, so nothing moves.
      newIndex--;
      CaffeineTree.Node oldParent = (CaffeineTree.Node) theSourceNode.getParent();
      int oldIndex = oldParent.getIndex(theSourceNode);

      //If the adjusted index equals the current index, the node stays where it is
      //and we can return without moving anything.
      if (oldIndex == newIndex) {
        return;
      }
    }

    // The constructor records the undo entry and performs the move, so the instance need not be
    // kept.
    new MoveAction(theSourceNode, newParent, newIndex);
  }

  /**
   * Returns {parent, Integer index}. The incoming index is only a starting value that the branches
   * replace. A null target means the end of the root. For a container target, BEFORE and AFTER
   * give sibling positions and INSIDE appends as the last child. For a target that cannot hold
   * children, INSIDE is treated like AFTER. DO_NOT_INSERT throws IllegalStateException.
   */
  protected Object[] calculateNewParentAndIndex(CaffeineTree.Node theTargetNode, int newIndex) throws Exception {
    CaffeineTree.Node newParent = null;

    if (theTargetNode == null) {
      newParent = (CaffeineTree.Node) treeModel.getRoot();
      newIndex = treeModel.getChildCount(newParent);
    } else if (theTargetNode.getAllowsChildren()) {
      if (getInsertMode() == InsertMode.BEFORE) {
        newParent = (CaffeineTree.Node) theTargetNode.getParent();
        if (newParent==null) {
        	newIndex = ((CaffeineTree.Node) getModel().getRoot()).getIndex(theTargetNode);
        } else {
        	newIndex = newParent.getIndex(theTargetNode);
        }
      } else if (getInsertMode() == InsertMode.AFTER) {
        // Example: a target at index 2 under its parent yields index 3, directly after it.
        newParent = (CaffeineTree.Node) theTargetNode.getParent();
        newIndex = newParent.getIndex(theTargetNode) + 1;
      } else if (getInsertMode() == InsertMode.INSIDE) {
        newParent = theTargetNode;
        // Example: a container with 4 children receives the node at index 4, becoming its last
        // child.
        newIndex = newParent.getChildCount();
      } else if (getInsertMode() == InsertMode.DO_NOT_INSERT) {
        throw new IllegalStateException();
      }

    } else if (getInsertMode() == InsertMode.BEFORE) {
      newParent = (CaffeineTree.Node) theTargetNode.getParent();
      newIndex = newParent.getIndex(theTargetNode);
    } else if (getInsertMode() == InsertMode.AFTER) {
      newParent = (CaffeineTree.Node) theTargetNode.getParent();
      newIndex = newParent.getIndex(theTargetNode) + 1;
    } else if (getInsertMode() == InsertMode.INSIDE) {
      // A node that cannot hold children takes an INSIDE drop as its next sibling.
      newParent = (CaffeineTree.Node) theTargetNode.getParent();
      if (newParent==null) {
      	newIndex = ((CaffeineTree.Node) getModel().getRoot()).getIndex(theTargetNode);
      } else {
      	newIndex = newParent.getIndex(theTargetNode) + 1;
      }
      
    } else if (getInsertMode() == InsertMode.DO_NOT_INSERT) {
      throw new IllegalStateException();
    }

    Object[] newLocation = new Object[2];
    newLocation[0] = newParent;
    newLocation[1] = new Integer(newIndex);
    return newLocation;
  }
  
  /**
   * Inserts each node through insertNodeFromOtherTree and collects those that succeeded, which
   * paste then selects. When an initial target is given, each later node is placed relative to the
   * previously inserted node, so the batch keeps its order. A null target stays null for every
   * node.
   */
  protected ArrayList insertNodesFromOtherTree(CaffeineTree.Node[] sourceNodes, CaffeineTree.Node targetNode) {
  	// Group all inserts into a single undo step.
  	if(sourceNodes != null && sourceNodes.length >0)
  		getUndoManager().setAtomicMode(true, 1);
  	ArrayList insertedNodes = new ArrayList();
    for (int i = 0; i < sourceNodes.length; i++) {
      CaffeineTree.Node sourceNode = sourceNodes[i];
      CaffeineTree.Node insertedNode = insertNodeFromOtherTree(sourceNode, targetNode);
      if (insertedNode != null)
      	insertedNodes.add(insertedNode);
      // each following node is inserted relative to the previously inserted one
      if(insertedNode !=null && targetNode !=null)
      	targetNode = insertedNode;
    }
    getUndoManager().setAtomicMode(false);

    return insertedNodes;
  }

  /**
   * Default does no insertion and returns null, so nodes from another tree are dropped or pasted
   * only if a subclass overrides this. Returning the inserted node lets the batch place the next
   * one after it.
   */
  protected CaffeineTree.Node insertNodeFromOtherTree(CaffeineTree.Node sourceNode, CaffeineTree.Node targetNode) {
    return null;
  }

  /**
   * Overrides setModel() so that the UndoManager is cleared every time
   * a new tree model is set.
   */
  public void setModel(TreeModel model) {
    // JTree's constructors call setModel before this class's field initializers have assigned
    // undoManager, hence the null check.
    if (getUndoManager() != null) {
      getUndoManager().clear();
    }

    super.setModel(model);
  }

  public PopupMenuSpec getPopupMenuSpec() {
    // Delegates to getMenuSpec, so the menu follows the current selection.
    return getMenuSpec();
  }

  /**
   * Callback method that can be used by subclasses if additional
   * work needs to be done before the popup menu will be shown.
   * @param location location of the popup
   */
  public void preShowPopup(Point location) {
    // Focus comes first, so the key bindings registered for the focused tree apply once the menu
    // closes.
    requestFocus();
    
    // if more than one are selected don't overwrite the selection
    CaffeineTree.Node[] nodes = getSelectedNodes();
    // A right-click on a row selects that row only when at most one node is selected, so an
    // existing multiple selection survives into the menu. A click on empty space changes nothing.
    if (nodes == null || nodes.length <= 1) {
    	Node currentNode = getPathForLocation(location.x, location.y) == null ? null : (CaffeineTree.Node)getPathForLocation(location.x, location.y).getLastPathComponent();
    	// set selection to current node
    	if(currentNode != null) {
    		selectNode(currentNode);
    	}
    }
  }

  protected boolean canSelectWhitespace() {
    return false;
  }

  public void postShowPopup() {
  }

  /**
   * Uses the selected node's spec. With nothing selected it falls back to the root's default spec,
   * and with no model it returns null.
   */
  public PopupMenuSpec getMenuSpec() {
    CaffeineTree.Node node = getSelectedNode();

    if (node != null) {
      return node.getMenuSpec();
    }
    if (getModel() != null) {
      return ((CaffeineTree.Node) getModel().getRoot()).getDefaultMenuSpec();
    }
    return null;
  }

  /**
   * Same order of fallbacks. With nothing selected it returns the root's default menu spec, not a
   * new-type spec.
   */
  public PopupMenuSpec getNewTypeMenuSpec() {
    CaffeineTree.Node node = getSelectedNode();

    if (node != null) {
      return node.getNewTypeMenuSpec();
    }
    if (getModel() != null) {
      return ((CaffeineTree.Node) getModel().getRoot()).getDefaultMenuSpec();
    }
    return null;
  }

  /**
   * Removes a node from this tree.
   * @param node The node to be removed.
   * @param selectAnother If true, selects another node in the tree, namely
   * the node's next sibling, or, if null,the node's previous sibling, or
   * if null, the node's parent summarily.
   */
  public void removeNodeFromTree(CaffeineTree.Node node, boolean selectAnother) {
    // Null and the root are ignored; the root can never be removed this way.
    if (node == null || node.isRoot()) {
      return;
    }

    // The replacement is chosen before removal, while the node's siblings and parent can still be
    // reached.
    CaffeineTree.Node nodeToSelect = selectAnother ? findNodeToSelect(node) : null;

    try {
      // deleteModel runs first. If it throws FormattedException, the node stays in the model and
      // an error naming the node is shown.
      node.deleteModel();

      // Actually remove it from the tree model.
      ((DefaultTreeModel)treeModel).removeNodeFromParent(node);

      // Now that the node's removed, select another node, if required.
      if (selectAnother && nodeToSelect != null) {
        selectNode(nodeToSelect);
      }

      // Also refreshes every action list through setModified.
      setModified(true);
    } catch (FormattedException x) {
      String problem = CaffeineStrings.get(CaffeineStrings.PROBLEM_DELETE,
                                     node.getName());
      x.setProblem(problem);
      ApplicationMediator.getInstance().showError(x);
    }
  }

  /**
   * Removes nodes from this tree.
   * @param someNodes The node to be removed.
   * @param selectAnother If true, selects another node in the tree, namely
   * the node's next sibling, or, if null,the node's previous sibling, or
   * if null, the node's parent summarily.
   */
  public void removeNodesFromTree(CaffeineTree.Node[] someNodes,
                                  boolean selectAnother) {
    // Each removal is independent. With selectAnother true, the selection moves after every node,
    // ending at the replacement of the last one.
    for (int i = 0; i < someNodes.length; i++) {
      CaffeineTree.Node someNode = someNodes[i];
      removeNodeFromTree(someNode, selectAnother);
    }
  }

  /**
   * Inserts <code>node</code> into the tree.
   * @param node The node to be inserted.
   * @param parent The parent into which <code>node</code> gets inserted.
   * @param index The index within <code>parent</code> at which <code>node</code>
   * gets inserted.
   */
  public void insertNode(CaffeineTree.Node node, CaffeineTree.Node parent, int index) {
    // Without a model nothing happens. DefaultTreeModel.insertNodeInto notifies the model's
    // listeners so the rows update.
    if (treeModel == null) {
      return;
    }

    ((DefaultTreeModel)treeModel).insertNodeInto(node, parent, index);

    setModified(true);
  }

  /**
   * Inserts <code>aNodeToInsert</code> into the tree.
   * @param aNodeToInsert The node to be inserted.
   * @param theTargetFolderNode The node under which <code>aNodeToInsert</code>
   * gets inserted.  If null, <code>aNodeToInsert</code> gets inserted next to
   * the last selected node.
   */
  public void insertNode(CaffeineTree.Node aNodeToInsert, CaffeineTree.Node theTargetFolderNode) {
    // Inserts after the last selected node, as opposed to the edit-paste position before it.
    insertNode(aNodeToInsert, theTargetFolderNode, false);
  }

  /**
   * Inserts <code>aNodeToInsert</code> into the tree.
   * @param aNodeToInsert The node to be inserted.
   * @param theTargetFolderNode The node under which <code>aNodeToInsert</code>
   * gets inserted.  If null, <code>aNodeToInsert</code> gets inserted next to
   * the last selected node.
   * @param isEditPaste true if from the edit Paste menu.
   */
  public void insertNode(CaffeineTree.Node aNodeToInsert, CaffeineTree.Node theTargetFolderNode, boolean isEditPaste) {
    // Example with the last selected node at index 2 under P: an edit paste inserts at 2, before
    // it, and otherwise at 3, after it. An explicit folder always receives the node as its last
    // child, and no selection appends to the root. The new node is then selected and focused, so a
    // following insert lands after it.
    int newIndex = -1;

    if (theTargetFolderNode == null) {

      CaffeineTree.Node lastSelectedNode = getLastSelectedNode();

      if (lastSelectedNode != null) {
        theTargetFolderNode = (CaffeineTree.Node) lastSelectedNode.getParent();

        if (theTargetFolderNode == null) {
          theTargetFolderNode = (CaffeineTree.Node) treeModel.getRoot();
          lastSelectedNode = null;
        }

        if (isEditPaste) {
          newIndex = theTargetFolderNode.getIndex(lastSelectedNode);
        }
        else {
          newIndex = theTargetFolderNode.getIndex(lastSelectedNode) + 1;
        }

      } else {
        theTargetFolderNode = (CaffeineTree.Node) treeModel.getRoot();
        newIndex = treeModel.getChildCount(theTargetFolderNode);
      }
    } else {
      newIndex = treeModel.getChildCount(theTargetFolderNode);
    }

    insertNode(aNodeToInsert, theTargetFolderNode, newIndex);
    selectNode(aNodeToInsert);
    grabFocus();
  }

  /**
   * Creates a new node. This default implementation always returns null.
   * @return a new node, otherwise null.
   */
  public CaffeineTree.Node createNode() {
    return null;
  }

  /**
   * Creates a new node given the specified data.
   * @param data The data to get associated with the returned node.
   * @return a new node otherwise null.
   */
  public CaffeineTree.Node createNode(Object data) {
    // pasteClipboardContents hands each cloned user object here and inserts the result.
    return null;
  }

  /**
   * Obtains the data associated with a particular node.
   * This default implementation always returns null.
   */
  public Object getData(CaffeineTree.Node node) {
    // copyToClipboard calls this for each selected node.
    return null;
  }

  /**
   * Returns a clone of the specified object.
   * @param data The object to clone.
   */
  public Object cloneData(Object data) {
    // The default yields null, so the array variant below returns an empty result until a subclass
    // clones.
    return null;
  }

  /**
   * Return an clone Object array.
   * @param objects Object array to clone.
   * @return Object[] of cloned objects.
   */
  public Object[] cloneData(Object[] objects) {
    // Null in gives null out. Objects whose clone is null are dropped, so three inputs with one
    // failed clone give a two-element array.
    if (objects == null) {
      return null;
    }

    Vector clonedObjects = new Vector();
    for (int i = 0; i < objects.length; i++) {
      Object ob = cloneData(objects[i]);
      if (ob != null) {
        clonedObjects.addElement(ob);
      }
    }

    return CaffeineUtils.vectorToArray(clonedObjects);
  }

  public boolean isModified() {
    return isModified;
  }

  /**
   * Every action list is refreshed, since enabling can depend on the modified state.
   */
  public void setModified(boolean flag) {
    isModified = flag;

    updateAllActionLists();
  }

  public boolean canOpen(CaffeineTree.Node node) {
    // Only nodes that allow children can be opened.
    return node !=null && node.getAllowsChildren();
  }

  /**
   * Opens the specified node.
   * @param node The node to be opened.
   */
  public void open(CaffeineTree.Node node) {
    // Nodes without children are ignored. A container triggers Enter's original action with a null
    // event.
    if (node == null || node.isLeaf()) {
      return;
    }

    if (getOrginalEnterActionListener() != null) {
      getOrginalEnterActionListener().actionPerformed(null);
    }
  }

  /**
   * Copies <code>data</code> into the application-wide clipboard.
   * @param data The data to be copied.
   */
  public void copyToApplicationClipboard(Object data) {
    // Null data stores NullTransferable, which paste treats as an empty clipboard. Other data is
    // wrapped with this tree's flavors. Refreshing the actions afterwards lets paste enablement
    // follow the new contents.
    if (data != null) {
      ClipboardItem copiedObject = new ClipboardItem(data, getTransferDataFlavors());
      ApplicationMediator.getInstance().getClipboard().setContents(copiedObject, null);
    } else {
      ApplicationMediator.getInstance().getClipboard().setContents(NullTransferable.getInstance(), null);
    }
    updateAllActionLists();
  }

  /**
   * Copies <code>data</code> into the application-wide clipboard.
   * @param data The data to be copied.
   */
  public void copyToApplicationClipboard(Object[] data) {
    // Array form of the method above. copyToClipboard passes the selected node objects themselves
    // here.
    if (data != null) {
      ClipboardItem copiedObject = new ClipboardItem(data, getTransferDataFlavors());
      ApplicationMediator.getInstance().getClipboard().setContents(copiedObject, null);
    } else {
      ApplicationMediator.getInstance().getClipboard().setContents(NullTransferable.getInstance(), null);
    }
    updateAllActionLists();
  }

  public boolean isMutable() {
    return isMutable;
  }

  public void setMutable(boolean mutable) {
    // Refreshes only this tree's actions, unlike setModified, which refreshes every registered
    // list.
    isMutable = mutable;
    updateActionList();
  }

  public boolean canDelete(CaffeineTree.Node node) {
    // A null node counts as deletable; the array form refuses an empty or null array before
    // reaching this.
    if (node != null) {
      return node.canDelete();
    }
    return true;
  }

  public boolean canDelete(CaffeineTree.Node[] nodes) {
    if (nodes == null || nodes.length == 0) {
      return false;
    }

    for (int i = 0; i < nodes.length; i++) {
      if (!canDelete(nodes[i])) {
        return false;
      }
    }
    return true;
  }

  public boolean canMoveUp(CaffeineTree.Node node) {
    if (node == null) {
      return false;
    }

    // Moving up requires a previous sibling to swap with.
    return node.getPreviousSibling() != null;
  }

  public boolean canMoveDown(CaffeineTree.Node node) {
    if (node == null) {
      return false;
    }

    // Moving down requires a next sibling to swap with.
    return node.getNextSibling() != null;
  }

  public boolean canMoveLeft(CaffeineTree.Node node) {
    if (node == null) {
      return false;
    }

    // A node can move left only if it has a parent other than the root, so top-level nodes stay
    // where they are.
    CaffeineTree.Node parent = (CaffeineTree.Node) node.getParent();
    return parent != null && parent != node.getRoot();
  }

  public boolean canMoveRight(CaffeineTree.Node node) {
    if (node == null) {
      return false;
    }

    // The previous sibling would become the new parent, so it must accept children.
    CaffeineTree.Node previous = (CaffeineTree.Node) node.getPreviousSibling();
    return previous != null && previous.getAllowsChildren();
  }

  /**
   * A group can move right only if all its nodes share a depth and occupy consecutive rows. The
   * first node then decides.
   */
  public boolean canMoveRight(CaffeineTree.Node[] nodes) {
    if (nodes == null) return false;
    if (!isInSameLevel(nodes)) return false;
    if (!isContiguous(nodes)) return false;
    
    return canMoveRight(nodes[0]);
  }
  
  /**
   * Compares depth only, so nodes at the same depth under different parents also pass.
   */
  protected boolean isInSameLevel(CaffeineTree.Node[] nodes) {
    int level = nodes[0].getLevel();
    for (int i = 1; i < nodes.length; i++) {
      if (level != nodes[i].getLevel()) return false;
    }
    return true;
  }
  
  /**
   * Rows must increase by exactly one, in array order. Rows 4,5,6 pass, while 4,6 or 5,4 fail.
   */
  protected boolean isContiguous(CaffeineTree.Node[] nodes) {
    int row = getRowForNode(nodes[0]);
    for (int i = 1; i < nodes.length; i++) {
      int newRow = getRowForNode(nodes[i]);
      if (row + 1 != newRow) return false;
      row = newRow;
    }
    return true;
  }

  /**
   * Same group rules as moving right, with the first node deciding whether it can move left.
   */
  public boolean canMoveLeft(CaffeineTree.Node[] nodes) {
    if (nodes == null) return false;
    if (!isInSameLevel(nodes)) return false;
    if (!isContiguous(nodes)) return false;
    
    return canMoveLeft(nodes[0]);
  }

  /**
   * Finds the node to select after a node is removed from the tree.
   * @param node The node that is about to be removed.
   * @return the next best node to select from the tree.
   */
  private static CaffeineTree.Node findNodeToSelect(CaffeineTree.Node node) {
    // Prefers the next sibling, then the previous sibling, then the parent. The root is never
    // returned. For [A,B,C], removing C selects B, and removing an only child selects its parent
    // unless that parent is the root.
    CaffeineTree.Node resultNode = (CaffeineTree.Node) node.getNextSibling();

    if (resultNode == null) {
      resultNode = (CaffeineTree.Node) node.getPreviousSibling();
    }

    if (resultNode == null) {
      resultNode = (CaffeineTree.Node) node.getParent();
    }

    return resultNode != node.getRoot() ? resultNode : null;
  }
  

  /**
   * Fired once by the drag-over timer. It expands the remembered row unless that row is already
   * open.
   */
  class AutoExpandListener implements ActionListener {

    private int rowToListenFor;

    private AutoExpandListener(int row) {
      rowToListenFor = row;
    }

    public void actionPerformed(ActionEvent evt) {
      if (!isExpanded(rowToListenFor)) {
        expandRow(rowToListenFor);
      }
    }
  }

  /**
   * Things related to mouse events.
   */
  private class MouseHandler extends MouseAdapter {

    /**
     * Row hit by the last press, or -1 when the press fell outside every row's bounds or a release
     * has occurred.
     */
    private int clickedRow;

    public void mousePressed(MouseEvent e) {
      // The closest row is checked against its bounds, so presses beside or below the rows record
      // -1.
      int row = getClosestRowForLocation(e.getX(), e.getY());

      if (row != -1 && getRowBounds(row).contains(e.getPoint())) {
        setClickedRow(row);

      } else {
        setClickedRow(-1);
      }
    }

    public void mouseReleased(MouseEvent e) {
      setClickedRow(-1);

      // A manager whose drag never started is discarded, so the next gesture gets a fresh origin
      // point.
      if (getDndManager() != null && !getDndManager().isDragInProgress()) {
        setDndManager(null);
        return;
      }
    }

    public int getClickedRow() {
      return clickedRow;
    }

    public void setClickedRow(int clickedRow) {
      this.clickedRow = clickedRow;
    }
  }

  /**
   * Handles a mouse drag.
   */
  protected class MouseDragListener extends MouseMotionAdapter {
    /**
     * Starts a drag from this tree once a left-button drag from a selected row passes the
     * manager's threshold. Each refusal discards the pending manager.
     */
    public void mouseDragged(MouseEvent e) {
      // Drags with any other button cancel the pending drag state.
      if (!SwingUtilities.isLeftMouseButton(e)) {
        setDndManager(null);
        return;
      }

      if (!isMutable()) {
        setDndManager(null);
        return;
      }

      // Ask the tree for the nodes that were dragged.
      CaffeineTree.Node[] nodes = getSelectedNodes(true);

      // Go on only if nodes are selected or a drag is already in progress.
      if ((nodes == null || nodes.length <= 0)
              && (getDndManager() == null || !getDndManager().isDragInProgress())) {
        setDndManager(null);
        return;
      }

      // Ask the tree if the kind of nodes that are getting dragged can actually
      // be dragged.
      // If not, we don't set up any default drag stuff.
      if (!shouldDrag()) {
        setDndManager(null);
        return;
      }

      // The manager needs the top-level JFrame. The first drag event's point becomes the origin
      // for the threshold test.
      if (getDndManager() == null) {
        Container topLevelAncestor = getTopLevelAncestor();

        // A tree that is not inside a JFrame never starts a drag.
        if (!(topLevelAncestor instanceof JFrame)) {
          return;
        }

        // Create a new dnd manager to associate
        // w/the eventual drag and drop operation.
        setDndManager(new DndManager((JFrame)topLevelAncestor, e.getPoint()));
      }

      // Once the drag has started, further motion is left to the manager.
      if (getDndManager().isDragInProgress()) {
        return;
      }

      // Only motion beyond the threshold starts the drag, and only if the press landed on a row
      // that is still selected. Dragging from an unselected row does not carry the old selection
      // along.
      if (!getDndManager().isWithinDragThreshHold(e.getPoint())) {
        // Ensure the drag is originating from within the
        // bounds of the clicked row.
        int row = mouseListener.getClickedRow();

        if (row == -1) {
          return;
        }

        if (!isRowSelected(row)) {
          return;
        }

        Icon dragIcon = getNewDragIcon();

        // The selected nodes are wrapped with this tree's flavors, the same way copy does, so drop
        // and paste both read them through getDragData.
        getDndManager().startDrag(MutableCaffeineTree.this, new ClipboardItem(nodes, getTransferDataFlavors()), dragIcon);
        getDndManager().setAltDrag(isAltDragEvent(e));
      }
    }
  }

  public static boolean isAltDragEvent(MouseEvent event) {
    // An alt drag is a left-button drag with Alt held down.
    return SwingUtilities.isLeftMouseButton(event) && event.isAltDown();
  }

  public void setAltDrag(boolean isAltKeyDown) {
    this.isAltKeyDown = isAltKeyDown;
  }

  public boolean isAltDrag() {
    return isAltKeyDown;
  }

  /**
   * Saves the user data associated with the specified parameter node.
   * @param node The node to be saved.
   * @return <code>true</code> if save was successful, otherwise <code>false</code>.
   */
  public boolean saveData(CaffeineTree.Node node) {
    // MoveAction and reinsertNode call this after the node is back in the tree and ignore its
    // result.
    return false;
  }

  /**
   * Sets whether the delete operation on a node should be confirmed with the user.
   * @param confirm<code>true</code> if confirmation should be shown before
   * deleting the node, otherwise <code>false</code>.
   */
  public void setDeleteConfirmation(boolean confirm) {
    setDeletionConfirmationRequired(confirm);
  }

  /**
   * Obtains whether the delete operation on a node requires a confirmation.
   * @return <code>true</code> if confirmation required before delting the node, otherwise <code>false</code>.
   */
  public boolean getDeleteConfirmation() {
    return isDeletionConfirmationRequired();
  }

  /**
   * The data flavor supported by this Tree.
   */
  public DataFlavor getDataFlavor() {
    return null;
  }

  public DataFlavor[] getTransferDataFlavors() {
    // A one-element array holding this tree's flavor, used for every ClipboardItem the tree
    // creates.
    DataFlavor[] flavors = new DataFlavor[1];
    flavors[0] = getDataFlavor();
    return flavors;
  }

  /**
   * Checks to see if clipboard object is supported.
   * @param clipboardObject Object to be tested.
   * @return boolean true if clipboardObject is supported false otherwise.
   */
  public boolean isDataFlavorSupported(Transferable clipboardObject) {
    // A null clipboard item never matches.
    if (clipboardObject == null) {
      return false;
    }
    return clipboardObject.isDataFlavorSupported(getDataFlavor());
  }

  /**
   * Switches every registered action, then the mutability flag. setMutable reruns
   * updateActionList, so with true only the actions whose conditions hold end up enabled. Actions
   * that updateActionList does not set, such as collapse-all, keep the value given here.
   */
  public void setEnabled(boolean b) {
    ActionKeys[] list = getActionList().getActions();
    for (int i = 0; i < list.length; i++) {
      list[i].setEnabled(b);
    }

    setMutable(b);
  }

  public void updateAllActionLists() {
    // Asks the coordinator to refresh every action list it knows, not only this tree's.
    ActionCoordinator.updateAllActionLists(this);
  }

  /**
   * Applies the calculator to each action. Rename is always disabled here. Undo and redo follow
   * the manager's stacks, and the superclass refresh runs before select-all is set.
   */
  public void updateActionList() {
    ActionEnablingCalculator actionEnablingStategy = getActionEnablingCalculator();
    getPasteNodeAction().setEnabled(actionEnablingStategy.calculatePasteIsEnabled());
    getCopyNodeAction().setEnabled(actionEnablingStategy.calculateIsCopyEnabled());
    getCutNodeAction().setEnabled(actionEnablingStategy.calculateIsCutEnabled());
    getDeleteNodeAction().setEnabled(actionEnablingStategy.calculateIsDeleteEnabled());
    getUndoAction().setEnabled(getUndoManager().canUndo());
    getRedoAction().setEnabled(getUndoManager().canRedo());
    getMoveNodeLeftAction().setEnabled(actionEnablingStategy.calculateIsMoveLeftEnabled());
    getMoveNodeRightAction().setEnabled(actionEnablingStategy.calculateIsMoveRightEnabled());
    getMoveNodeUpAction().setEnabled(actionEnablingStategy.calculateIsMoveUpEnabled());
    getMoveNodeDownAction().setEnabled(actionEnablingStategy.calculateIsMoveDownEnabled());
    getAddNewNodeAction().setEnabled(actionEnablingStategy.calculateIsInsertNewNodeEnabled());
    getShowNodeEditorAction().setEnabled(actionEnablingStategy.calculateIsShowNodeEditorForEnabled());
    getRenameNodeAction().setEnabled(false);
    getExpandFullySelectedNodeAction().setEnabled(actionEnablingStategy.calculateIsFullyExpandSelectedNodeEnabled());
    getContractAction().setEnabled(actionEnablingStategy.calculateIsContractActionEnabled());
    super.updateActionList();
    getSelectAllForEditingAction().setEnabled(actionEnablingStategy.calculateIsSelectAllForEditingEnabled());
  }

  

  public boolean isNodeSelected() {
    // True when at least one node is selected.
    return getSelectedNodes() != null && getSelectedNodes().length > 0;
  }

  public boolean isMoreThanOneNodeSelected() {
    // True when two or more nodes are selected.
    return isNodeSelected() && getSelectedNodes().length > 1;
  }
  public boolean isOnlyOneNodeSelected() {
    // True when exactly one node is selected.
    return isNodeSelected() && !isMoreThanOneNodeSelected();
  }



  /**
   * A null node cannot be copied.
   */
  public static boolean canCopy(CaffeineTree.Node node) {
    if (node == null) {
      return false;
    }
    return node.canCopy();
  }

  /**
   * Every node must allow copying. An empty array passes and a null array fails.
   */
  public static boolean canCopy(CaffeineTree.Node[] nodes) {
    if (nodes == null) {
      return false;
    }
    for (int i = 0; i < nodes.length; i++) {
      if (!nodes[i].canCopy()) {
        return false;
      }
    }
    return true;
  }

  /**
   * A null node cannot be renamed.
   */
  public static boolean canRename(CaffeineTree.Node node) {
    if (node == null) {
      return false;
    }
    return node.canRename();
  }

  /**
   * Every node must allow renaming. An empty array passes and a null array fails.
   */
  public static boolean canRename(CaffeineTree.Node[] nodes) {
    if (nodes == null) {
      return false;
    }
    for (int i = 0; i < nodes.length; i++) {
      if (!nodes[i].canRename()) {
        return false;
      }
    }
    return true;
  }

  public void registerActions(ActionCoordinator coordinator) {
    // Hands this tree's action list to the coordinator with itself as handler.
    coordinator.register(getActionList(), this, 0);
  }

  public void unregisterActions(ActionCoordinator coordinator) {
    // Withdraws the list registered by registerActions.
    coordinator.unregister(getActionList(), this, 0);
  }

  /**
   * Requires the tree's cell editor to be a TreeCellEditor. The editor is switched to the text
   * field, which also grants one edit, and told which node to edit. Editing then starts on a later
   * turn of the event queue, where the node's name is written into the field and fully selected.
   */
  public void startRenameEditingFor(final CaffeineTree.Node node) {
    final TreeCellEditor editor = (TreeCellEditor) getCellEditor();
    editor.enableTypeEditor(false);
    editor.setNode(node);
    SwingUtilities.invokeLater(new Runnable() {
      public void run() {
        startEditingAtPath(new TreePath(node.getPath()));
        // The flag is set after startEditingAtPath. isEditing() only becomes true once the JTree
        // is also editing.
        isEditing = true;
        JTextComponent textComponent = (JTextComponent) editor.getTextEditor().getComponent();
        textComponent.setName("renameTextField");
        textComponent.setText(node.getName());
        textComponent.selectAll();
      }
    });
  }

  public void setCancelEditing(boolean value) {
    TreeCellEditor editor = (TreeCellEditor) getCellEditor();
    // Lets callers mark the coming focus loss or stop as a cancel, so the typed text is not
    // committed.
    editor.setEditingCancelled(value);
  }

  /**
   * Only rename editing started by this class can be stopped here. The flag is cleared before
   * super.stopEditing, so editor listeners that call back during the stop see no edit in progress.
   */
  public boolean stopEditing() {  	
    if(!isEditing()) return false;
    isEditing = false;
    return super.stopEditing();

  }
  public boolean isEditing(){
    // Both this class's rename flag and JTree's own editing state must be set.
    return isEditing && super.isEditing();
  }


  /**
   * Cell editor with two editors: the inherited text field for renaming and a combo box for
   * choosing a type. realEditor selects which one is live. The node is set explicitly, and editing
   * starts only once per enableTypeEditor call.
   */
  public class TreeCellEditor extends DefaultTreeCellEditor{

  	 /**
  	  * The node being edited, set through setNode, not taken from the edited path.
  	  */
  	 private DefaultMutableTreeNode node;

     private DefaultCellEditor typeEditor;
     private DefaultCellEditor textEditor;

     /**
      * One-shot permit granted by enableTypeEditor and used up by isCellEditable, so clicks alone
      * never start an edit.
      */
     private boolean isEditingAllowed;
	 /**
	  * Set by cancelCellEditing. It stops focusLost and getCellEditorValue from committing;
	  * focusLost clears it again.
	  */
	 private boolean isEditingCancelled;

     public TreeCellEditor(JTree tree, DefaultTreeCellRenderer renderer, Object[] items){
       super(tree, renderer);

       // The UI's tree editor border is handed to the combo box.
       Border aBorder = UIManager.getBorder("Tree.editorBorder");

       // DefaultTreeCellEditor has already built realEditor as a text field editor, which is kept
       // as the text editor.
       setTextEditor((DefaultCellEditor)realEditor);
       JTextField textEditor = (JTextField) this.getTextEditor().getComponent();

       // Enter in the text field ends the edit, returns focus to the tree and reselects the edited
       // node.
       textEditor.addActionListener(new ActionListener(){

       	public void actionPerformed(ActionEvent e) {
       		if(isEditing()) {
       			stopEditing();
       			grabFocus();
       			selectNode((Node) getNode());
       		}
       	}});

       // Losing focus commits the edit unless it was cancelled, and always clears the cancel flag
       // for the next edit.
       textEditor.addFocusListener(new FocusListener(){

       	public void focusGained(FocusEvent e) {
       	}

       	public void focusLost(FocusEvent e) {
       		if(isEditing() && !isEditingCancelled())
       			stopEditing();
       		TreeCellEditor.this.setEditingCancelled(false);
       	}});

       // Escape cancels the edit and discards the typed text.
       textEditor.addKeyListener(new KeyAdapter() {
         public void keyPressed(KeyEvent e) {
         	if (e.getKeyChar() == '\033') {
         		TreeCellEditor.this.cancelCellEditing();
         	}
         }
       });

       // Items are optional; without them the combo box starts empty.
       if(items != null)
       	setTypeEditor(new DefaultCellEditor(new DefaultComboBox(items, aBorder)));
       else
       	setTypeEditor(new DefaultCellEditor(new DefaultComboBox(aBorder)));
       // A single click is enough to start the combo box editor.
       getTypeEditor().setClickCountToStart(1);

       ((JComboBox)getTypeEditor().getComponent()).addItemListener(new ItemListener(){
         // Choosing an item ends the edit at once and returns focus to the tree.
         public void itemStateChanged(ItemEvent e) {
			if(isEditing()) {
				 stopEditing();
				 grabFocus();
			}
         }});

     }
     /**
      * Selects which editor the next edit uses and grants exactly one edit.
      */
     public void enableTypeEditor(boolean b){
       if(b)
         realEditor = getTypeEditor();
       else
         realEditor = getTextEditor();
       setEditingAllowed(true);
     }
     public void setNode(DefaultMutableTreeNode node){
       this.node = node;
     }
     public void cancelCellEditing(){
       // The flag is set before the superclass cancels, so listeners that react during the cancel
       // see it.
       setEditingCancelled(true);
       super.cancelCellEditing();
     }
     /**
      * The superclass asks for this value when editing stops. A rename happens only if the text
      * editor is live, the text differs from the node's text under the default Collator, and the
      * edit was not cancelled. Strings the collator treats as equal leave the name unchanged. The
      * node's existing user object is returned, not the typed string, so the model keeps that
      * object.
      */
     public Object getCellEditorValue() {
	   String value = (String)realEditor.getCellEditorValue();
	 
       Collator coll = Collator.getInstance();
       if (realEditor == getTextEditor() &&
       		 coll.compare(getNode().toString(), value)!= 0 && !isEditingCancelled()) {
           try {
           	// An empty name makes renameNode return false, and the tree is then not marked
           	// modified.
           	if (renameNode((Node) getNode(), value)) {
      		     setModified(true);
            }
           } catch (FormattedException x) {
              x.setProblem(CaffeineStrings.PROBLEM_RENAME);

              ApplicationMediator.getInstance().showError(x);
          }
      }

      return getNode().getUserObject();
     }
     /**
      * Editing is accepted only if the superclass's canEditImmediately accepts the event and the
      * one-shot permit is present. The permit is used up here. Programmatic starts through
      * startEditingAtPath supply a null event, which canEditImmediately accepts.
      */
     public boolean isCellEditable(EventObject event) {
       boolean        retValue = false;

       if (canEditImmediately(event)) {
           retValue = true;
       }
       if (retValue && isEditingAllowed()) {
         prepareForEditing();
         setEditingAllowed(false);
       return true;
     }
       return false;
     }
     /**
      * Uses the edited node's own icon rather than the renderer's when computing where the text
      * field starts. The offset is the icon-text gap plus the icon width, so a 4-pixel gap and a
      * 16-pixel icon give 20.
      */
     protected void determineOffset(JTree tree, Object value,
                                    boolean isSelected,
                                    boolean expanded, boolean leaf,
                                    int row) {
         if (renderer != null) {
           editingIcon = (getNode() != null) ? ((Node)getNode()).getIcon() : renderer.getIcon();
             if (editingIcon != null)
                 offset = renderer.getIconTextGap() +
                          editingIcon.getIconWidth();
             else
                 offset = renderer.getIconTextGap();
         }
         else {
             editingIcon = null;
             offset = 0;
         }
     }
     public DefaultCellEditor getTextEditor() {
       return textEditor;
     }
     public DefaultMutableTreeNode getNode() {
       return node;
     }
     public DefaultCellEditor getTypeEditor() {
       return typeEditor;
     }
     public void setTypeEditor(DefaultCellEditor typeEditor) {
       this.typeEditor = typeEditor;
     }
     public void setTextEditor(DefaultCellEditor textEditor) {
       this.textEditor = textEditor;
     }

     public boolean isEditingAllowed() {
       return isEditingAllowed;
     }

     public void setEditingAllowed(boolean editingAllowed) {
       isEditingAllowed = editingAllowed;
     }
     public boolean isEditingCancelled() {
       return isEditingCancelled;
     }

     public void setEditingCancelled(boolean editingCancelled) {
       isEditingCancelled = editingCancelled;
     }

     /**
      * Combo box with a fixed border and the parent's font in place of the look-and-feel default.
      */
     public class DefaultComboBox extends JComboBox {
       Border border;

       public DefaultComboBox(Border border) {
         this.border = border;
       }

       public DefaultComboBox(Object[] items, Border border) {
         super(items);
         this.border = border;
       }

       public Border getBorder() {
         return border;
       }

       /**
        * A FontUIResource marks a look-and-feel default, so the parent's font replaces it when the
        * parent has one. An explicitly set font is kept.
        */
       public Font getFont() {
         Font  font = super.getFont();
         // prefer the parent's font over a UI default font
         if (font instanceof FontUIResource) {
           Container parent = getParent();
           if (parent != null && parent.getFont() != null) {
             font = parent.getFont();
           }
         }

         return font;
       }

       /**
        * When the editor has no font of its own, the height becomes the renderer's preferred
        * height plus 4 pixels; 16 becomes 20.
        */
       public Dimension getPreferredSize() {
         Dimension       size = super.getPreferredSize();

         if (renderer != null && TreeCellEditor.this.getFont() == null) {
           Dimension rSize = ((BasicComboBoxRenderer)        renderer).getPreferredSize();

           size.height = rSize.height + 4;
         }
         return size;
       }
     }
  }

/**
 * Names that CaffeineUtils.isStringEmpty rejects leave the node unchanged and return false.
 * setName may throw FormattedException, which the cell editor reports.
 */
public boolean renameNode(Node node, String newName) throws FormattedException {
	if (CaffeineUtils.isStringEmpty(newName)) {
		return false;
	}
	node.setName(newName);
	return true;
}

  /**
   * Building the action performs the insert or removal at once. addToUndoStack decides whether it
   * can be undone, and the tree argument is left null.
   */
  public InsertRemoveAction createInsertRemoveAction(CaffeineTree.Node node, boolean insert,
                                                     CaffeineTree.Node parent, boolean addToUndoStack) {
    return new InsertRemoveAction(node, insert, parent, addToUndoStack);
  }

  /**
   * deleteSelectedNodes uses this factory to build its removals; override it to produce subclassed
   * actions.
   */
  public InsertRemoveActionFactory createInsertRemoveActionFactory() {
    return new InsertRemoveActionFactory();
  }

  public class InsertRemoveActionFactory {
    public InsertRemoveAction getInsertRemoveAction(
        Node node,
        boolean insert,
        Node parent,
        MutableCaffeineTree tree) {
      // Passes this tree along and always adds the action to the undo stack.
      return new InsertRemoveAction(node, insert, parent, tree);
    }
  }

  /**
   * Undoable insert or removal of one node. The constructor performs the change, records the
   * node's parent and index, optionally pushes itself onto the undo stack and refreshes the
   * actions.
   */
  public class InsertRemoveAction implements UndoableAction {
    /**
     * Parent and index are captured after an insert or just before a removal, so toggling can put
     * the node back exactly there.
     */
    CaffeineTree.Node gParent;
    CaffeineTree.Node gNode;
    int gIndex;
    boolean gInserted;
    MutableCaffeineTree gTree;

    public InsertRemoveAction(CaffeineTree.Node node, boolean insert, CaffeineTree.Node parent) {
      this(node, insert, parent, null, true);
    }
    public InsertRemoveAction(CaffeineTree.Node node, boolean insert, CaffeineTree.Node parent, MutableCaffeineTree tree) {
      this(node, insert, parent, tree, true);
    }
    public InsertRemoveAction(CaffeineTree.Node node, boolean insert, CaffeineTree.Node parent, boolean addToUndoStack) {
      this(node, insert, parent, null, addToUndoStack);
    }
    public InsertRemoveAction(CaffeineTree.Node node, boolean insert, CaffeineTree.Node parent, MutableCaffeineTree tree, boolean addToUndoStack) {
      this(node, insert, parent, tree, addToUndoStack, -1);
    }

    public InsertRemoveAction(CaffeineTree.Node node, boolean insert, CaffeineTree.Node parent, boolean addToUndoStack, int index) {
      this(node, insert, parent, null,addToUndoStack, index);
    }

    /**
     * All other constructors end here with an index of -1, meaning the insert is placed relative
     * to the selection.
     */
    public InsertRemoveAction(CaffeineTree.Node node, boolean insert, CaffeineTree.Node parent, MutableCaffeineTree tree, boolean addToUndoStack, int index) {
      init(node, insert, parent, tree, index);
      if(addToUndoStack)
       getUndoManager().addUndo(this);

      updateAllActionLists();
    }

    /**
     * An insert with index -1 goes through insertNode, after the last selected node. Any other
     * index is used directly. If the node has no parent afterwards, nothing is recorded. A removal
     * runs preRemove, preRemoveNode and preRemoveNode2, then removeNodeFromTree, which selects a
     * neighbour.
     */
    public void init(CaffeineTree.Node node, boolean insert, CaffeineTree.Node parent, MutableCaffeineTree tree, int index) {
      if (insert && index == -1)
        insertNode(node, parent, false);
      else if(insert)
        insertNode(node, parent, index);
      gNode = node;

      // The parent is read after insertion, so it reflects where the node actually landed.
      gParent = (CaffeineTree.Node)gNode.getParent();
      if (gParent == null) {
        return;
      }

      // Example: a node inserted after a selected node at index 2 records index 3.
      gIndex = gParent.getIndex(gNode);
      gInserted = insert;
      gTree = tree;
      if (!insert) {
        preRemove();
        preRemoveNode(node, tree);
        preRemoveNode2(node, tree);
        removeNodeFromTree(node, true);
      }
      else {
        postInsert(gNode);
      }
    }

    /**
     * Callback for subclasses to extend their models. Prior to removing a node from the tree model,
     * this method gets called to do any model processing. After this method has executed, Caffeine framework,
     * will call removeNodeFromTree(), which also removes the node from its model.
     * @param node The node to be deleted.
     * @param tree The tree node.
     */
    public void preRemoveNode(CaffeineTree.Node node, MutableCaffeineTree tree) {
    }

    /**
     * Undoing an insert or redoing a removal removes the node, calling only preRemove. Undoing a
     * removal or redoing an insert puts the node back at its recorded parent and index.
     */
    void toggle(boolean undo) {
      if (undo == gInserted) {
        preRemove();
        removeNodeFromTree(gNode, true);
      }
      else {
        reinsertNode();
      }
      updateAllActionLists();
    }

  /**
   * Reinserts the node at its recorded parent and index.
   * @see InsertRemoveAction
   */
    public void reinsertNode() {
      // The recorded index is valid only when later actions have been undone first, so the
      // siblings stand as they did when the index was taken.
      insertNode(gNode, gParent, gIndex);
      postInsert(gNode);
      saveData(gNode);
      selectNode(gNode);
    }

    public void undo() {
      toggle(true);
    }
    public void redo() {
      toggle(false);
    }

  }

  /**
   * Undoable move of one node. The constructor records the node's source parent and index, pushes
   * itself onto the undo stack and performs the move.
   */
  protected class MoveAction implements UndoableAction {

    private CaffeineTree.Node node;
    private CaffeineTree.Node sourceParent;
    private int sourceIndex;
    private CaffeineTree.Node targetParent;
    private int targetIndex;

    public MoveAction(CaffeineTree.Node node, CaffeineTree.Node destParent, int destIndex) {
      setNode(node);
      setSourceParent((CaffeineTree.Node) getNode().getParent());
      // Source position is captured before the move, for undo.
      setSourceIndex(getSourceParent().getIndex(getNode()));
      setTargetParent(destParent);
      setTargetIndex(destIndex);
      getUndoManager().addUndo(this);
      move(getTargetParent(), getTargetIndex());
    }

    /**
     * Hook order is preMove, preRemove, removal without selecting another node, insertion,
     * saveData, postMoveButPreSelect, selection, postInsert. The index counts after removal:
     * moving A from [A,B,C,D] to index 2 gives [B,C,A,D], and undo reinserts A at 0 to restore
     * [A,B,C,D].
     */
    void move(CaffeineTree.Node to, int toIndex) {
      preMove(getNode());
      preRemove();
      removeNodeFromTree(getNode(), false);
      insertNode(getNode(), to, toIndex);

      saveData(getNode());
      postMoveButPreSelect(getNode());
      selectNode(getNode());
      postInsert(getNode());
      updateAllActionLists();
    }

    public void undo() {
      move(getSourceParent(), getSourceIndex());
    }

    public void redo() {
      move(getTargetParent(), getTargetIndex());
    }

    public CaffeineTree.Node getNode() {
      return node;
    }

    public void setNode(CaffeineTree.Node node) {
      this.node = node;
    }

    public CaffeineTree.Node getSourceParent() {
      return sourceParent;
    }

    public void setSourceParent(CaffeineTree.Node sourceParent) {
      this.sourceParent = sourceParent;
    }

    public int getSourceIndex() {
      return sourceIndex;
    }

    public void setSourceIndex(int sourceIndex) {
      this.sourceIndex = sourceIndex;
    }

    public CaffeineTree.Node getTargetParent() {
      return targetParent;
    }

    public void setTargetParent(CaffeineTree.Node targetParent) {
      this.targetParent = targetParent;
    }

    public int getTargetIndex() {
      return targetIndex;
    }

    public void setTargetIndex(int targetIndex) {
      this.targetIndex = targetIndex;
    }

  }

  /**
   * Callback method when inserting a node.
   * @param node the node being inserted
   */
  public void postInsert(CaffeineTree.Node node) {
  }

  /**
   * Callback method when MoveAction.move() method called. This method is called first before all other
   * MoveAction processing. It can be used to do pre-move processing, such as caching particular values
   * that change between the time preMove is called and postMoveButPreSelect is called.
   * @param node The node being moved.
   */
  protected void preMove(CaffeineTree.Node node) {
  }

  /**
   * Callback method when MoveAction.move() method called. It gets called after the node
   * has been removed from the tree and reinserted at its new location, and before the
   * node is selected (thus the "ButPreSelect" in the name). This method can be used to
   * do particular post-move processing, such as changing a node's icon based on its new
   * tree location.
   * @param node The node being moved.
   */
  protected void postMoveButPreSelect(CaffeineTree.Node node) {
  }

  /**
   * Called before a node is deleted. Subclasses may override as necessary.
   */
  public void preRemove() {
  }

  /**
   * Callback method when deleting a node. It gets called before the node is removed from the tree.
   * @param node the parent node being deleted
   * @param tree the tree node
   */
  public void preRemoveNode2(CaffeineTree.Node node, MutableCaffeineTree tree) {
  }

  /**
   * Copies the selection to the clipboard as node objects, then removes each node in one atomic
   * undo group. Removed nodes are detached, so each is its own root, and a later paste treats them
   * as nodes from another tree.
   */
  public void cutSelectedNodes() {
    CaffeineTree.Node[] clipboardNodes;

    clipboardNodes = copyToClipboard();

    getUndoManager().setAtomicMode(true, 1); // group under cut operation
    for (int i = 0; i < clipboardNodes.length; i++) {
      new InsertRemoveAction(clipboardNodes[i], false, null);
    }
    getUndoManager().setAtomicMode(false);
  }
  
  private ActionKeys cutNodeAction = new ActionKeys(getActionList(), "cut-to-clipboard") {
    public void actionPerformed(ActionEvent e) {
      cutSelectedNodes();
      // Set after cutSelectedNodes, because the copy inside it has just cleared the flag.
      setPasteFollowingCut(true);
    }
  };

  protected void setPasteFollowingCut(boolean isPasteFollowingCut) {
    this.isPasteFollowingCut = isPasteFollowingCut;
  }

  /**
   * The cast requires a Node array. The clipboard receives the same array that is returned.
   */
  public CaffeineTree.Node[] copyToClipboard(Object[] someClipboardData) {
    setPasteFollowingCut(false);
    copyToApplicationClipboard(someClipboardData);
    return (CaffeineTree.Node[])someClipboardData;
  }

  public CaffeineTree.Node[] copyToClipboard() {
    Vector includeNodes = getMultipleSelection();
    Object[] userObjects = new Object[includeNodes.size()];
    for (int i = 0; i < includeNodes.size(); i++) {
      Object userObject = getData((CaffeineTree.Node) includeNodes.elementAt(i));
      userObjects[i] = cloneData(userObject);
    }
    // The selected node objects themselves, as an array, go to the clipboard.
    return copyToClipboard((CaffeineTree.Node[])includeNodes.
                           toArray(new CaffeineTree.Node[0]));
  }

  private ActionKeys selectAllForEditingAction = new ActionKeys(getActionList(), "select-all") {
  	public void actionPerformed(ActionEvent e) {
  		// Selects rows 0 through rowCount-1. The calculator disables this action when there are no
  		// rows or only single selection is allowed.
  		setSelectionInterval(0 , getRowCount() -1);		
  	}
  };
  
	private ActionKeys copyNodeAction = new ActionKeys(getActionList(), "copy-to-clipboard") {
		public void actionPerformed(ActionEvent e) {
  		copyToClipboard();
  	}
  };

  /**
   * Pastes the clipboard into this tree as one atomic undo group. Nodes from another tree go
   * through insertNodesFromOtherTree. Nodes from this tree are rebuilt from cloned user objects
   * with createNode, so the paste yields new nodes, not the copied ones.
   */
  public void pasteClipboardContents() {
    Object[] clipboardNodes = null;

    Transferable clipboardObject = ApplicationMediator.getInstance().getClipboardContents();
    try {
      // NullTransferable marks a clipboard emptied by a null copy.
      if(clipboardObject instanceof NullTransferable)
      	return;
      clipboardNodes = (Object[])getDragData((ClipboardItem)clipboardObject);
      // An empty payload is reported through FormattedException.makeAssertion and nothing is
      // pasted.
      if(clipboardNodes == null || clipboardNodes.length == 0) {
        FormattedException
            .makeAssertion(CaffeineStrings
            .formatError(CaffeineErrors.TREE_PASTE_ENABLING_ERROR));
        return;
      }
      // take action on an undo grouping for all pasted nodegroups
      getUndoManager().setAtomicMode(true, 1);

      // if it's from an other tree, append the nodes to the target node
      if (clipboardNodes instanceof Node[]) {
        Node[] nodes = (Node[]) clipboardNodes;
        // The first node alone decides for the whole batch. Nodes are inserted relative to the
        // selected node and the inserted ones are selected. The undo group is closed before this
        // early return.
        if (nodes[0].getRoot() != getModel().getRoot()) {
          ArrayList nodeList = insertNodesFromOtherTree(nodes, getSelectedNode());
          selectNodes(nodeList);
          getUndoManager().setAtomicMode(false);
          return;
        }
        // Convert clipboardNodes to it's data objects, it's needed
        // because we need a new nodes instead of copies of the selected nodes.
        clipboardNodes = getUserObjects(clipboardNodes);
      }

      // Objects whose clone comes back null are dropped from the paste.
      Object[] userObjects = cloneData(clipboardNodes);

      ArrayList nodeList = new ArrayList();
      for (int i = 0; i < userObjects.length; i++) {
        // Each new node is inserted after the last selected node and then selected, so the next
        // node lands after it and the original order is kept.
        CaffeineTree.Node node = createNode(userObjects[i]);
        new InsertRemoveAction(node, true, null);
        nodeList.add(node);
      }
      selectNodes(nodeList);
    } catch (Exception x) {
      // Any failure is printed. The undo group below is still closed.
      x.printStackTrace();
    }

    getUndoManager().setAtomicMode(false);
  }

  /**
   * Entries that are not nodes are skipped, so the result can be shorter than the input.
   */
  protected Object[] getUserObjects(Object[] clipboardData) {
    ArrayList userObjects = new ArrayList();
    for (int i = 0; i < clipboardData.length; i++) {
      Object o = clipboardData[i];
      if (o instanceof Node) {
        userObjects.add(((Node)o).getUserObject());
      }
    }
    return userObjects.toArray();
  }

  public void pasteSelectedNodes() {
    try {
      // Reading the clipboard first means the checked exceptions from getClipboardData are logged,
      // and the paste is then skipped.
      Object[] clipboardNodes = getClipboardData();
      pasteClipboardContents();
      if (clipboardNodes != null) {
        return;
      }
    } catch (UnsupportedFlavorException x) {
      CaffeineUtils.logException(x);
    } catch (IOException x) {
      CaffeineUtils.logException(x);
    }
  }

  private ActionKeys pasteNodeAction = new ActionKeys(getActionList(), "paste-from-clipboard") {
		public void actionPerformed(ActionEvent e) {
			pasteSelectedNodes();
		}
	};

  /**
   * Removes each node directly through removeNodeFromTree, outside the undo stack and without
   * selecting another node. A null array returns false.
   */
  public boolean deleteNodes(CaffeineTree.Node[] someNodes, boolean isConfirmationRequired) {
    if (someNodes == null){
      return false;
    }

    for (int i = 0; i < someNodes.length; i++) {
      CaffeineTree.Node someNode = someNodes[i];
      removeNodeFromTree(someNode, false);
    }
    return true;
  }

  protected Object[] getClipboardData() throws UnsupportedFlavorException, IOException {
    Transferable clipboardObject = ApplicationMediator.getInstance().getClipboardContents();
    // The cast requires a ClipboardItem holding an Object array.
    Object[] clipboardData = (Object[])getDragData((ClipboardItem)clipboardObject);
    return clipboardData;
  }

  public boolean deleteSelectedNodes(boolean isConfirmationRequired) {
    return deleteSelectedNodes(isConfirmationRequired,
                               createInsertRemoveActionFactory());
  }

  /**
   * With confirmation on and a non-empty selection, a yes/no dialog lists the names, such as "A,
   * B, C". Any answer other than Yes, including closing the dialog, returns false. Each removal
   * comes from the factory, grouped into one undo step. True is returned even for an empty
   * selection.
   */
  public boolean deleteSelectedNodes(boolean isConfirmationRequired,
                               InsertRemoveActionFactory factory) {
    Vector includeNodes = getMultipleSelection();
    if (isConfirmationRequired && !includeNodes.isEmpty()) {
      StringBuffer names = new StringBuffer();
      for (int i = 0; i < includeNodes.size(); i++) {
        names.append(i == 0 ? "" : ", ").append(((CaffeineTree.Node)includeNodes.elementAt(i)).getName());
      }
      if (JOptionPane.showConfirmDialog(this, CaffeineStrings.get(CaffeineStrings.CONFIRMATION_MSG, names.toString()),
              CaffeineStrings.CONFIRMATION_TITLE, JOptionPane.YES_NO_OPTION) != JOptionPane.YES_OPTION) {
        return false;
      }
    }
    getUndoManager().setAtomicMode(true, 1); // group under delete operation
    for (int i = 0; i < includeNodes.size(); i++) {
    	factory.getInsertRemoveAction((CaffeineTree.Node)includeNodes.elementAt(i), false, null, this);
    }
    getUndoManager().setAtomicMode(false);

    return true;
  }

  public class DeleteNodeAction extends ActionKeys {
  	public DeleteNodeAction(ActionList actions, String name) {
  		super(actions, name);
  	}

  	public void actionPerformed(ActionEvent e) {
  		// Reads the confirmation setting each time, so changes take effect at the next delete.
  		deleteSelectedNodes(getDeleteConfirmation());
    }
  }

  public ActionKeys deleteNodeAction =
          new DeleteNodeAction(getActionList(), "ui-delete");

  public void startRenaming(CaffeineTree.Node node) {
  	// Without a selected node, rename does nothing.
  	if (node == null) {
  		return;
  	}
  	startRenameEditingFor(node);
  }

  private ActionKeys renameNodeAction = new ActionKeys(getActionList(), "ui-edit-rename") {
    public void actionPerformed(ActionEvent e) {
    	startRenaming(getSelectedNode());
    }
  };

  /**
   * The new node goes after the last selected node and can be undone. A null from createNode
   * leaves the tree unchanged.
   */
  public void insertNewNode() {
    CaffeineTree.Node node = createNode();
    if (node != null) {
      new InsertRemoveAction(node, true, null);
    }
  }

  private ActionKeys addNewNodeAction = new ActionKeys(getActionList(), "ui-add") {
  	public void actionPerformed(ActionEvent e) {
  		insertNewNode();
  	}
  };

  /**
   * The node becomes a sibling of its own parent, placed index positions after that parent. A
   * top-level node only beeps.
   */
  public boolean moveLeft(CaffeineTree.Node node, int index) {
  	boolean moveIsValid = false;

   CaffeineTree.Node parent = (CaffeineTree.Node) node.getParent();

    if (node.getParent() == node.getRoot()) {
      getToolkit().beep();
    } else {
      CaffeineTree.Node grandParent = (CaffeineTree.Node) parent.getParent();
      // Example: parent P at index 2 under G, with selected X and Y moved in order, gives X at 3
      // and Y at 4, directly after P.
      new MoveAction(node, grandParent, grandParent.getIndex(parent) + index);
      moveIsValid = true;
    }

    return moveIsValid;
   }

   /**
    * Passes i+1 as the offset, so the selected nodes keep their order after the former parent. All
    * moves form one undo step.
    */
   public void moveLeftSelectedNodes() {
     CaffeineTree.Node[] nodes = getSelectedNodes(true);

     if (nodes == null) {
       return;
     }

     // take action on an undo grouping for all moved nodegroups
     getUndoManager().setAtomicMode(true, 1);

     for (int i = 0; i < nodes.length; i++) {
       moveLeft(nodes[i], i + 1);
     }

     // reset atomic undo mode to false
     getUndoManager().setAtomicMode(false);
   }

   private ActionKeys moveNodeLeftAction = new ActionKeys(getActionList(), "ui-left") {
     public void actionPerformed(ActionEvent e) {
     	moveLeftSelectedNodes();
     }
   };

  /**
   * The node becomes the last child of its previous sibling. Without a previous sibling that
   * accepts children it beeps.
   */
  public boolean moveRight(CaffeineTree.Node node) {
    boolean moveIsValid = false;

    if (node == null) {
      return moveIsValid;
    }

    CaffeineTree.Node previous = (CaffeineTree.Node) node.getPreviousSibling();

    if (previous != null && previous.getAllowsChildren()) {
      new MoveAction(node, previous, previous.getChildCount());
      moveIsValid = true;
    } else {
      getToolkit().beep();
    }

    return moveIsValid;
  }
  
  /**
   * Nodes move in selection order. From [P,X,Y], X goes into P, which makes P the previous sibling
   * of Y, so Y follows X into P.
   */
  public void moveRightSelectedNodes() {
    CaffeineTree.Node[] nodes = getSelectedNodes(true);

    if (nodes == null) {
      return;
    }

    // take action on an undo grouping for all moved nodegroups
    getUndoManager().setAtomicMode(true, 1);

    for (int i = 0; i < nodes.length; i++) {
      moveRight(nodes[i]);
    }

    // reset atomic undo mode to false
    getUndoManager().setAtomicMode(false);
  }


  private ActionKeys moveNodeRightAction = new ActionKeys(getActionList(), "ui-right") {
    public void actionPerformed(ActionEvent e) {
    	moveRightSelectedNodes();
    }
  };

   /**
    * Targets the previous sibling's index, and MoveAction removes the node before inserting. From
    * [A,B,C], moving C targets 1, removal gives [A,B], and insertion gives [A,C,B].
    */
   private void moveUp(CaffeineTree.Node node) {
   	CaffeineTree.Node previous = (CaffeineTree.Node) node.getPreviousSibling();
   	CaffeineTree.Node parent = (CaffeineTree.Node) node.getParent();

   	if (previous != null) {
   		new MoveAction(node, parent, parent.getIndex(previous));
   	} else {
   		getToolkit().beep();
   	}
   }

   /**
    * The calculator enables this only when exactly one node is selected and it has a previous
    * sibling.
    */
   public void moveUpSelectedNode() {
  	 CaffeineTree.Node node = getSelectedNode();
  	 moveUp(node);
   }

   private ActionKeys moveNodeUpAction = new ActionKeys(getActionList(), "ui-up") {
     public void actionPerformed(ActionEvent e) {
     	moveUpSelectedNode();
     }
   };

	/**
	 * Targets the next sibling's index as it was before removal. From [A,B,C], moving A targets 1,
	 * removal gives [B,C], and insertion gives [B,A,C].
	 */
	private void moveDown(CaffeineTree.Node node) {
   	CaffeineTree.Node next = (CaffeineTree.Node)node.getNextSibling();
   	CaffeineTree.Node parent = (CaffeineTree.Node) node.getParent();

   	if (next != null) {
   		new MoveAction(node, parent, parent.getIndex(next));
   	} else {
   		getToolkit().beep();
   	}
 }

 	/**
 	 * The calculator enables this only when exactly one node is selected and it has a next
 	 * sibling.
 	 */
 	public void moveDownSelectedNode() {
 		CaffeineTree.Node node = getSelectedNode();
	 	moveDown(node);
  }

 	private ActionKeys moveNodeDownAction = new ActionKeys(getActionList(), "ui-down") {
    public void actionPerformed(ActionEvent e) {
    	moveDownSelectedNode();
    }
  };

  public void undo() {
  	// Enabled state of undo and redo changes with the stacks, so every action list is refreshed
  	// afterwards.
  	getUndoManager().undo();
  	updateAllActionLists();
  }

  private ActionKeys undoAction = new ActionKeys(getActionList(), "ui-undo") {
    public void actionPerformed(ActionEvent e) {
    	undo();
    }
  };

  public void redo() {
  	// Refreshes every action list afterwards, as undo does.
  	getUndoManager().redo();
  	updateAllActionLists();
  }

  private ActionKeys redoAction = new ActionKeys(getActionList(), "ui-redo") {
    public void actionPerformed(ActionEvent e) {
    	redo();
    }
  };

  private void openSelectedNode() {
  			open(getSelectedNode());
  }

  private ActionKeys showNodeEditorAction = new ActionKeys(getActionList(), "ui-open") {
    public void actionPerformed(ActionEvent e) {
    	openSelectedNode();
    }
  };

  private ActionKeys contractAction = new ActionKeys(getActionList(), "ui-contract") {
    public void actionPerformed(ActionEvent e) {
      // The frame is marked busy during the work, and the finally block clears it even on failure.
      // Only this tree's action list is refreshed, from inside the finally block.
      DefaultFrame frame = DefaultFrame.getFrame(MutableCaffeineTree.this);
      try
      {
        frame.setBusy(true);
        MutableCaffeineTree.this.contractSelectedNodes();
      }
      finally
      {
        frame.setBusy(false);
        updateActionList();
      }
    }
  };

  private ActionKeys expandFullySelectedNodeAction = new ActionKeys(getActionList(), "ui-fullyExpand"){
      public void actionPerformed(ActionEvent e) {
          DefaultFrame frame = DefaultFrame.getFrame(MutableCaffeineTree.this);
          try
          {
            // The finally block clears the busy state. Every action list is refreshed after it,
            // but only when no exception escaped.
            frame.setBusy(true);
            expandSelectedNodesRecursively();
          }
          finally
          {
            frame.setBusy(false);
          }
          updateAllActionLists();
      }
  };

  private ActionKeys collapseAllNodesAction = new ActionKeys(getActionList(), "ui-collapseAll"){
  	public void actionPerformed(ActionEvent e) {
  		// Every action list is refreshed afterwards, since collapsing changes what the contract
  		// action allows.
  		collapseAllNodes();
      updateAllActionLists();
    }
  };

  public boolean isDeletionConfirmationRequired() {
    return isDeletionConfirmationRequired;
  }

  public void setDeletionConfirmationRequired(boolean deletionConfirmationRequired) {
    isDeletionConfirmationRequired = deletionConfirmationRequired;
  }

  public boolean isDragOutOfBounds() {
    return isDragOutOfBounds;
  }

  public void setDragOutOfBounds(boolean dragOutOfBounds) {
    isDragOutOfBounds = dragOutOfBounds;
  }

  public Icon getDragIcon() {
    return dragIcon;
  }

  public void setDragIcon(Icon dragIcon) {
  	this.dragIcon = dragIcon;
  }

  public int getPreviousDragOverRow() {
    return previousDragOverRow;
  }

  public void setPreviousDragOverRow(int previousDragOverRow) {
    this.previousDragOverRow = previousDragOverRow;
  }

  /**
   * Delay in milliseconds for the Swing Timer. The setting is static, so all trees share it.
   */
  public static int getAUTO_EXPAND_DRAG_OVER_TIME() {
    return AUTO_EXPAND_DRAG_OVER_TIME;
  }

  /**
   * @param theAutoExpandDragOverTime time out delay to expand a folder as
   * an object is dragged over it.
   */
  public static void setAUTO_EXPAND_DRAG_OVER_TIME(int theAutoExpandDragOverTime) {
    // Only timers created after this call use the new value; a pending timer keeps its delay.
    AUTO_EXPAND_DRAG_OVER_TIME = theAutoExpandDragOverTime;
  }

  public ActionListener getOrginalEnterActionListener() {
    return orginalEnterActionListener;
  }

  public void setOrginalEnterActionListener(ActionListener orginalEnterActionListener) {
    this.orginalEnterActionListener = orginalEnterActionListener;
  }

  public Point getCurrentDragPoint() {
    return currentDragPoint;
  }

  public void setCurrentDragPoint(Point theCurrentDragPoint) {
    this.currentDragPoint = theCurrentDragPoint;
  }

  public UndoManager getUndoManager() {
    return undoManager;
  }

  public void setUndoManager(UndoManager undoManager) {
    this.undoManager = undoManager;
  }

  public TreePath getDragPath() {
    return dragPath;
  }

  public void setDragPath(TreePath dragPath) {
    this.dragPath = dragPath;
  }

  public Timer getAutoExpandTimer() {
    return autoExpandTimer;
  }

  public void setAutoExpandTimer(Timer autoExpandTimer) {
    this.autoExpandTimer = autoExpandTimer;
  }

  public InsertMode getInsertMode() {
      return insertMode;
  }

  public void setInsertMode(InsertMode insertMode) {
      this.insertMode = insertMode;
  }

  public ActionKeys getCutNodeAction() {
    return cutNodeAction;
  }

  public void setCutNodeAction(ActionKeys cutNodeAction) {
    this.cutNodeAction = cutNodeAction;
  }

  public ActionKeys getSelectAllForEditingAction() {
    return selectAllForEditingAction;
  }

  public void setSelectAllForEditingAction(ActionKeys selectAllForEditingAction) {
    this.selectAllForEditingAction = selectAllForEditingAction;
  }

  public ActionKeys getCopyNodeAction() {
    return copyNodeAction;
  }

  public void setCopyNodeAction(ActionKeys copyNodeAction) {
    this.copyNodeAction = copyNodeAction;
  }

  public ActionKeys getPasteNodeAction() {
    return pasteNodeAction;
  }

  public void setPasteNodeAction(ActionKeys pasteNodeAction) {
    this.pasteNodeAction = pasteNodeAction;
  }

  public ActionKeys getDeleteNodeAction() {
    return deleteNodeAction;
  }

  public void setDeleteNodeAction(ActionKeys deleteNodeAction) {
    this.deleteNodeAction = deleteNodeAction;
  }

  public ActionKeys getRenameNodeAction() {
    return renameNodeAction;
  }

  public void setRenameNodeAction(ActionKeys renameNodeAction) {
    this.renameNodeAction = renameNodeAction;
  }

  public ActionKeys getAddNewNodeAction() {
    return addNewNodeAction;
  }

  public void setAddNewNodeAction(ActionKeys addNewNodeAction) {
    this.addNewNodeAction = addNewNodeAction;
  }

  public ActionKeys getMoveNodeLeftAction() {
    return moveNodeLeftAction;
  }

  public void setMoveNodeLeftAction(ActionKeys moveNodeLeftAction) {
    this.moveNodeLeftAction = moveNodeLeftAction;
  }

  public ActionKeys getMoveNodeRightAction() {
    return moveNodeRightAction;
  }

  public void setMoveNodeRightAction(ActionKeys moveNodeRightAction) {
    this.moveNodeRightAction = moveNodeRightAction;
  }

  public ActionKeys getMoveNodeUpAction() {
    return moveNodeUpAction;
  }

  public void setMoveNodeUpAction(ActionKeys moveNodeUpAction) {
    this.moveNodeUpAction = moveNodeUpAction;
  }

  public ActionKeys getMoveNodeDownAction() {
    return moveNodeDownAction;
  }

  public void setMoveNodeDownAction(ActionKeys moveNodeDownAction) {
    this.moveNodeDownAction = moveNodeDownAction;
  }

  public ActionKeys getUndoAction() {
    return undoAction;
  }

  public void setUndoAction(ActionKeys undoAction) {
    this.undoAction = undoAction;
  }

  public ActionKeys getRedoAction() {
    return redoAction;
  }

  public void setRedoAction(ActionKeys redoAction) {
    this.redoAction = redoAction;
  }

  public ActionKeys getShowNodeEditorAction() {
    return showNodeEditorAction;
  }

  public void setShowNodeEditorAction(ActionKeys showNodeEditorAction) {
    this.showNodeEditorAction = showNodeEditorAction;
  }

  public ActionKeys getContractAction() {
    return contractAction;
  }

  public void setContractAction(ActionKeys contractAction) {
    this.contractAction = contractAction;
  }

  public ActionKeys getExpandFullySelectedNodeAction() {
    return expandFullySelectedNodeAction;
  }

  public void setExpandFullySelectedNodeAction(ActionKeys expandFullySelectedNodeAction) {
    this.expandFullySelectedNodeAction = expandFullySelectedNodeAction;
  }

  public DefaultActionList getActionList() {
    return actionList;
  }

  public void setActionList(DefaultActionList actionList) {
    this.actionList = actionList;
  }

  public void setDndManager(DndManager dndManager) {
		this.dndManager = dndManager;
  }

  public boolean isPasteFollowingCut() {
    return isPasteFollowingCut;
  }

  protected ActionEnablingCalculator getActionEnablingCalculator() {
    return actionEnablingCalculator;
  }

  public ActionKeys getCollapseAllNodesAction() {
    return collapseAllNodesAction;
  }

  public void setCollapseAllNodesAction(ActionKeys collapseAllNodesAction) {
    this.collapseAllNodesAction = collapseAllNodesAction;
  }

  /**
   * Default enabling rules. Every editing action also requires a mutable tree, apart from copy,
   * open, expand, contract and select-all.
   */
  protected class DefaultActionEnablingCalculator implements ActionEnablingCalculator {

		public boolean calculateIsContractActionEnabled() {
			// Contract requires a selected node that is expanded and has children.
			boolean isExpanded = isNodeSelected() &&
			isExpanded(new TreePath(getSelectedNode().getPath()));
			return isNodeSelected() && getSelectedNode().getChildCount() > 0 && isExpanded;							
		}

		public boolean calculateIsFullyExpandSelectedNodeEnabled() {
			// Expand fully requires a selected node with children, whether or not it is already
			// expanded.
			return isNodeSelected() && getSelectedNode().getChildCount() > 0;
		}

		public boolean calculateIsInsertNewNodeEnabled() {
			return isMutable();
		}

		public boolean calculateIsShowNodeEditorForEnabled() {
			return canOpen(getSelectedNode());
		}

		public boolean calculateIsSelectAllForEditingEnabled() {
			// Select-all requires a selection mode other than single selection and at least one
			// row.
			return getSelectionModel().getSelectionMode() != TreeSelectionModel.SINGLE_TREE_SELECTION && getRowCount() > 0;
		}

		public boolean calculateIsMoveDownEnabled() {
			// Move down requires a mutable tree, exactly one selected node, and a next sibling.
			return isMutable() && isOnlyOneNodeSelected() && canMoveDown(getSelectedNode());
		}

		public boolean calculateIsMoveUpEnabled() {			
			// Move up requires a mutable tree, exactly one selected node, and a previous sibling.
			return isMutable() && isOnlyOneNodeSelected() && canMoveUp(getSelectedNode());
		}

		public boolean calculateIsMoveRightEnabled() {			
			// Move right requires a mutable tree, exactly one selected node, and a previous
			// sibling that accepts children.
			return isMutable() && isOnlyOneNodeSelected() && canMoveRight(getSelectedNode());
		}

		public boolean calculateIsMoveLeftEnabled() {			
			// Move left requires a mutable tree, exactly one selected node, and a parent that is
			// not the root.
			return isMutable() && isOnlyOneNodeSelected() && canMoveLeft(getSelectedNode());
		}

		/**
		 * Every selected node must allow deletion; the scan stops at the first one that refuses.
		 */
		public boolean calculateIsDeleteEnabled() {
			if (!isNodeSelected()) return false;
			Node[] selectedNodes = getSelectedNodes();
			boolean isNodeListDeletable = true;
  	 		for (int i = 0; i < selectedNodes.length; i++) {
  	 			Node selectedNode = selectedNodes[i];
  	 			if (!selectedNode.canDelete()) {
  	 				isNodeListDeletable = false;
  	 				break;
  	 			}
  	 		}
			return isMutable() && isNodeSelected() && isNodeListDeletable;
		}

		public boolean calculateIsCutEnabled() {
			// Cut is enabled whenever the tree is mutable and at least one node is selected.
			return isMutable() && isNodeSelected();
		}

		public boolean calculateIsCopyEnabled() {
			// Copy needs only a selection; it is allowed even when the tree is not mutable.
			return isNodeSelected();
		}
		
		public boolean calculatePasteIsEnabled() {
			// Reads the current clipboard on every call, so paste follows whatever was copied
			// last.
			Transferable clipboardObject = ApplicationMediator.getInstance().getClipboardContents();
			return isMutable() && isPasteSupportedForClipboardData(clipboardObject);
		}
  }
  
	/**
	 * Requires this tree's flavor and non-null data. For node arrays, once a node with children
	 * has appeared, any later node without children refuses the paste. [leaf, folder] passes,
	 * [folder, leaf] fails and [leaf, folder, folder] passes. Data of other types passes.
	 */
	protected boolean isPasteSupportedForClipboardData(Transferable clipboardObject) {
		if (!isDataFlavorSupported(clipboardObject)) return false;
		Object clipboardData = getDragData((ClipboardItem)clipboardObject);
        if (clipboardData == null) {
        	return false;
        }
        if (clipboardData instanceof Node[]) {
        	Node[] clipboardNodes = (Node[])clipboardData;
        	boolean isContainerTypeListed = false;
        	for (int i = 0; i < clipboardNodes.length; i++) {
        		Node clipboardNode = clipboardNodes[i];
        		if (!clipboardNode.isLeaf()) isContainerTypeListed = true;
        		if (isContainerTypeListed && clipboardNode.isLeaf()) return false;
        	}
        	
        }
        return true;
	}

  protected boolean userClickedInWhitespace(MouseEvent e) {
    // Clicks on an expand handle hit no path but are not whitespace.
    if (isInExpandControl(e)) {
      return false;
    }

    return getPathForLocation(e.getX(), e.getY()) == null;
  }

  /**
   * Returns test if the mouse event occurered in the expand control.
   * @param event Mouse event.
   * @return boolean true if mouse event was in expand control; false otherwise.
   */
  private boolean isInExpandControl(MouseEvent event) {
    // Only a CaffeineTreeUI can tell whether the point lies on the expand control; with other UIs
    // the answer is false.
    TreePath path = getClosestPathForLocation(event.getX(), event.getY());
    TreeUI treeUI = getUI();
    if (treeUI instanceof CaffeineTreeUI) {
      return ((CaffeineTreeUI)treeUI).isLocationInExpandControl(path, event.getX(), event.getY());
    }

    return false;
  }

  public void setActionEnablingCalculator(ActionEnablingCalculator actionEnablingCalculator) {
    this.actionEnablingCalculator = actionEnablingCalculator;
  }

  /**
   * Clears the selection on left clicks in empty space, except for the click that brought focus.
   * Focus gained while a button is held leaves clicks at 0, so that click counts as 1 and keeps
   * the selection, and the next one clears it. Focus gained without a press, as from the keyboard,
   * sets clicks to 1, so the very next whitespace click clears.
   */
  private class WhiteSpaceMouseListener extends MouseAdapter implements FocusListener {

    /**
     * Clicks since focus was last gained. It is 0 before any focus and after focus is lost.
     */
    private int clicks = 0;
    /**
     * True between a press and its release, so focusGained can tell mouse focus from keyboard
     * focus.
     */
    private boolean mouseWasPressed = false;

    public void mousePressed(MouseEvent e) {
      mouseWasPressed = true;
    }

    public void mouseReleased(MouseEvent e) {
      mouseWasPressed = false;
    }

    public void mouseClicked(MouseEvent e) {
      clicks++;

      if (isNotFirstClickAfterFocusGain() &&
          userClickedInWhitespace(e) && SwingUtilities.isLeftMouseButton(e)) {
        clearSelection();
      }
    }

    private boolean isNotFirstClickAfterFocusGain() {
      // More than one counted click means the focusing click has already passed.
      return clicks > 1;
    }

    public void focusGained(FocusEvent e) {
      if (!mouseWasPressed) {
        clicks = 1;
      }
    }

    public void focusLost(FocusEvent e) {
      clicks = 0;
    }
  }

}
