package com.talrero.caffeine.dnd;

import java.awt.Component;
import java.awt.Container;
import java.awt.Point;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;
import java.awt.event.MouseMotionListener;

import javax.swing.Icon;
import javax.swing.JFrame;
import javax.swing.JSplitPane;
import javax.swing.JTabbedPane;
import javax.swing.RootPaneContainer;
import javax.swing.SwingUtilities;

/**
 * this class manages dragging of objects on the JFrame to DnD targets.
 * The manager should only be used once for a drag and drop
 * operation, since it stores state about the drop operation.
 * 
 * The DndManager listens to MouseReleased and MouseDragged
 * events, and handles the bulk of all Dnd operations.
 * NOTE that the MouseReleased and MouseDragged events eventually call the
 * implementation dragDone method of the dragSource.  This means that
 * the component to which the DndManager is attached must implement
 * the DndDragSource interface.
 * 
 */
public class DndManager extends MouseAdapter implements MouseMotionListener {

	// the maximum number of pixels that the cursor can
	// move from the initial point and still be within the threshhold
	private static final int DRAG_THRESHHOLD = 5;

	// if a drag is in progress
	private boolean dragInProgress = false;

	// the data being dragged over the JFrame
	private Object dragData = null;

	// the icon representing the data being dragged
	private Icon dragIcon = null;

	// the parent JFrame
	private JFrame parentFrame;

	// the drag source for this dnd operation
	private Component dragSource;

	// gets updated to the last of any component which was dragged over
	private Component lastDragOverTarget;

	// the initial point where the drag event started
	private Point gInitialTriggerPoint;

	/**
	 * Copied into each target with setAltDrag just before drop.
	 */
	private boolean isAltKeyDown;

	/**
	 * initPoint is the press location and is the reference for the drag threshold; it must be
	 * non-null.
	 */
	public DndManager(JFrame overallParent, Point initPoint) {
		parentFrame = overallParent;
		dragSource = null;
		gInitialTriggerPoint = initPoint;
	}

	/**
	 * checks the state of the drag operation and returns if it is in progress.
	 * @return boolean - true if a drag operation is actively in progress
	 */
	public boolean isDragInProgress() {
		return dragInProgress;
	}

	/**
	 * returns true if the newPoint is within the degree and allowance of the
	 * DRAG_THRESHHOLD
	 * 
	 * @param newPoint
	 * @return boolean true if the point is within the threshhold of error
	 */
	public boolean isWithinDragThreshHold(Point newPoint) {

		// assume that the point is within the allowance
		boolean withinThreshHold = true;

		// Each axis is checked separately, so the area is a square: moving (5,5) is inside, moving
		// (6,0) is outside.
		if (Math.abs(gInitialTriggerPoint.getX() - newPoint.getX()) > DRAG_THRESHHOLD
				|| Math.abs(gInitialTriggerPoint.getY() - newPoint.getY()) > DRAG_THRESHHOLD) {

			withinThreshHold = false;
		}

		return withinThreshHold;

	}

	/**
	 * startDrag - the beginning of the dnd operation is notified of here.  input are the
	 * drag source, the data to be dragged, and the icon to show when being dragged.
	 * @param source the drag source component, the component to listen to 
	 * @param arg the transfer data
	 * @param dragIcon the icon that graphically represents the transfer data
	 */
	public void startDrag(Component source, Object arg, Icon dragIcon) {
		this.dragData = arg;
		dragSource = source;
		// The listeners are added but never removed here; the instance serves a single drag.
		dragSource.addMouseListener(this);
		dragSource.addMouseMotionListener(this);
		dragInProgress = true;
		this.dragIcon = dragIcon;
	}

	/**
	 * returns the component on the boundingFrame
	 * which occurs at the given pointInFrame coordinate in the boundingFrame.
	 * This function loops through children finding components at a given point.
	 * 
	 * NOTE:  this function will only go down main panels
	 * such as tabbedpanels, rootPaneContainers, splitpanes, Containers...
	 * 
	 * @param boundingFrame - the frame that is the drop area
	 * @param pointInFrame - the point in frame coordinates
	 * @return Component - the component that is under the pointInFrame coordinate.
	 */ 
	private static Component getTopLevelComponentAt(JFrame boundingFrame, Point pointInFrame) {
		// The search starts at the content pane child under the point, with the point converted
		// to content pane coordinates.
		Component componentIterationStart = boundingFrame.getContentPane().getComponentAt(
				SwingUtilities.convertPoint(boundingFrame, pointInFrame,
						boundingFrame.getContentPane()));

		Component topLevelComponentIterator = componentIterationStart;

		Component topLevelComponent = null;

		boolean atTopLevelComponent = false;

		while (!atTopLevelComponent) {

			Point pointInChild;

			RootPaneContainer rootPaneTopLevelComponentIterator;

			Component containerTopLevelComponentIterator;

			Component tempStorageForIterator;

			JSplitPane splitpane;

			if (topLevelComponentIterator instanceof JTabbedPane) {
				// Only the selected tab is followed; a null selection ends the loop at the else
				// branch and gives null.
				topLevelComponentIterator = ((JTabbedPane) topLevelComponentIterator)
						.getSelectedComponent();
			} else if (topLevelComponentIterator instanceof RootPaneContainer) {
				rootPaneTopLevelComponentIterator = (RootPaneContainer) topLevelComponentIterator;

				pointInChild = SwingUtilities.convertPoint(boundingFrame, pointInFrame,
						rootPaneTopLevelComponentIterator
								.getContentPane());

				tempStorageForIterator = topLevelComponentIterator;

				topLevelComponentIterator = rootPaneTopLevelComponentIterator
						.getContentPane().getComponentAt(pointInChild);

				// Stops when getComponentAt returns the container itself or null, so the result is
				// the deepest container that holds the point.
				if (topLevelComponentIterator != tempStorageForIterator && topLevelComponentIterator != null) {
					// keep descending into the child
				} else {
					topLevelComponent = tempStorageForIterator;
					atTopLevelComponent = true;
				}

			} else if (topLevelComponentIterator instanceof JSplitPane) {
				// NOTE: this function handles getting the correct child
				splitpane = (JSplitPane) topLevelComponentIterator;

				tempStorageForIterator = topLevelComponentIterator;

				// The split pane helper descends through nested split panes itself.
				topLevelComponentIterator = getComponentInSplitPane(splitpane,
						boundingFrame, pointInFrame);

				if (topLevelComponentIterator != tempStorageForIterator && topLevelComponentIterator != null) {
					// keep descending into the child
				} else {
					topLevelComponent = tempStorageForIterator;
					atTopLevelComponent = true;
				}

			} else if (topLevelComponentIterator instanceof Container) {
				containerTopLevelComponentIterator = (Container) topLevelComponentIterator;

				pointInChild = SwingUtilities.convertPoint(boundingFrame, pointInFrame,
						(Container) containerTopLevelComponentIterator);

				tempStorageForIterator = topLevelComponentIterator;

				topLevelComponentIterator = ((Container) containerTopLevelComponentIterator)
						.getComponentAt(pointInChild);

				if (topLevelComponentIterator != tempStorageForIterator && topLevelComponentIterator != null) {
					// keep descending into the child
				} else {
					topLevelComponent = tempStorageForIterator;
					atTopLevelComponent = true;
				}

			} else {
				topLevelComponent = topLevelComponentIterator;
				atTopLevelComponent = true;
			}

		}

		return topLevelComponent;
	}

	/**
	 * function which returns the subcomponent that is under the pointInFrame in
	 * the splitpane
	 * 
	 * @param splitpane
	 * @param boundingFrame
	 * @param pointInFrame
	 * @return the component under the point, descending through nested splitpanes
	 */
	public static Component getComponentInSplitPane(JSplitPane splitpane,
			JFrame boundingFrame, Point pointInFrame) {
		Point pointInChild;
		Component containerTopLevelComponentIterator;

		Component leftComponent = splitpane.getLeftComponent();
		Component rightComponent = splitpane.getRightComponent();
		Component topLevelComponentIterator = splitpane;

		// Assumes both sides are non-null; an empty side throws NullPointerException.
		if (leftComponent.isVisible() && rightComponent.isVisible()) {
			containerTopLevelComponentIterator = topLevelComponentIterator;
			pointInChild = SwingUtilities.convertPoint(boundingFrame, pointInFrame,
					(Container) containerTopLevelComponentIterator);
			topLevelComponentIterator = ((Container) containerTopLevelComponentIterator)
					.getComponentAt(pointInChild);
		} else {
			Component actualComponent = null;
			// With one side hidden, the point is resolved inside the visible side only.
			if (!leftComponent.isVisible()) {
				actualComponent = rightComponent;
			} else {
				actualComponent = leftComponent;
			}

			pointInChild = SwingUtilities.convertPoint(boundingFrame, pointInFrame,
					actualComponent);

			topLevelComponentIterator = actualComponent.getComponentAt(pointInChild);
		}

		// Nested split panes are resolved recursively from the same frame point.
		while (topLevelComponentIterator instanceof JSplitPane && topLevelComponentIterator != splitpane) {
			Component nestedComponent = getComponentInSplitPane((JSplitPane) topLevelComponentIterator,
					boundingFrame, pointInFrame);
			if (nestedComponent == topLevelComponentIterator) {
				break;
			}
			topLevelComponentIterator = nestedComponent;
		}

		return topLevelComponentIterator;
	}


	/**
	 * This function serves as the Drop Event Handler.
	 */
	public void mouseReleased(MouseEvent e) {
		if (dragInProgress) {
			// Cleared first so that a later release does not drop again.
			dragInProgress = false;
		
			// drop point is in the button's coordinates
			Point cursorLocationInDragSourceCoords = e.getPoint();
	
			// convert point to frame coordinates
			Point cursorLocationInParentCoords = SwingUtilities.convertPoint(dragSource,
					cursorLocationInDragSourceCoords, parentFrame);
	
			Component dropOverTarget = getTopLevelComponentAt(parentFrame,
					cursorLocationInParentCoords);
	
			// No component under the cursor means no drop and no dragDone call.
			if (dropOverTarget == null) {
				return;
			}
	
			// A release over a component that is not a drop target also skips dragDone, so the
			// source is not told the drag ended.
			if (dropOverTarget instanceof DndDropTarget) {
				// DND received by the dropTarget - find point in droptarget coords
				Point pointInDropTarget = SwingUtilities.convertPoint(dragSource,
						cursorLocationInDragSourceCoords, dropOverTarget);
				
				((DndDropTarget)dropOverTarget).setAltDrag(isAltDrag());
				
				((DndDropTarget) dropOverTarget).drop(pointInDropTarget, dragData);
				((DndDragSource) dragSource).dragDone();
			} 
		}
	}

	/**
	 * setAltDrag - records whether the alt key was down for the drag
	 * @param b
	 */
	public void setAltDrag(boolean b) {
		isAltKeyDown = b;
	}
	
	/**
	 * isAltDrag - returns whether the alt key override was activated
	 * 
	 * @return boolean for Alt Drag or not
	 */
	public boolean isAltDrag() {
		return isAltKeyDown;
	}
	
	/**
	 * mouseDragged - called as the user drags the icon over to the next target
	 * here, will keep calling the dndTarget components for drag enter, exit and drag over.
	 */
	public void mouseDragged(MouseEvent e) {
		if (dragInProgress) {
			// drop point is in the button's coordinates
			Point cursorLocationInDragSourceCoords = e.getPoint();

			// convert point to frame coordinates
			Point cursorLocationInParentCoords = SwingUtilities.convertPoint(dragSource,
					cursorLocationInDragSourceCoords, parentFrame);

			//check if we are inside the parental panel and if we are not, cancel drag and return	
			if (!parentFrame.contains(cursorLocationInParentCoords)) {
				// Leaving the frame cancels the drag, and later events and releases are ignored.
				dragInProgress = false;
				((DndDragSource) dragSource).dragDone();
				return;
			}
			
			// May be null; convertPoint then keeps the coordinates relative to the drag source.
			Component dragOverTarget = getTopLevelComponentAt(parentFrame,
					cursorLocationInParentCoords);
			//convert point to the drop targets coordinate frame
			Point pointInDragTarget = SwingUtilities.convertPoint(dragSource,
					cursorLocationInDragSourceCoords, dragOverTarget);

			
			// if the drop over target has changed since the previous
			// register and the previous drop over target was a
			// droptarget that is no longer being dragged over, then
			// make sure to call the drag exit method only if this
			// is not the first time that a drag happens.
			if (lastDragOverTarget != dragOverTarget) {
				// Exit and enter are sent only when the target under the cursor changes, and exit
				// always comes before enter.
				if (lastDragOverTarget != null
						&& (lastDragOverTarget instanceof DndDropTarget)) {
					((DndDropTarget) lastDragOverTarget).dragExit();
				}
				if ((dragOverTarget != null) && (dragOverTarget instanceof DndDropTarget)) {
					((DndDropTarget) dragOverTarget).setDndManager(this);
					((DndDropTarget) dragOverTarget).dragEnter(dragIcon);
				}
			}

			// if nothing is under the cursor, forget the last target
			if (dragOverTarget == null) {
				lastDragOverTarget = null;
				return;
			}
			
					// dragOver is sent on every motion event while over a drop target, including
					// the event that entered it.
					if (dragOverTarget instanceof DndDropTarget) {
						((DndDropTarget) dragOverTarget).dragOver(pointInDragTarget, dragData, dragIcon, dragSource);
					}

			lastDragOverTarget = dragOverTarget;

		}

	}

	/**
	 * @see java.awt.event.MouseMotionListener#mouseMoved(java.awt.event.MouseEvent)
	 */
	public void mouseMoved(MouseEvent e) {}

	public Object getDragData() {
		return dragData;
	}

	public Component getLastDragOverTarget() {
		return lastDragOverTarget;
	}

	public void setLastDragOverTarget(Component lastDragOverTarget) {
		this.lastDragOverTarget = lastDragOverTarget;
	}

}
