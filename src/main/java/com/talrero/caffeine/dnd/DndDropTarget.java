package com.talrero.caffeine.dnd;

import java.awt.Component;
import java.awt.Point;

import javax.swing.Icon;

/**
 * DndDropTarget describes the interface that all drag and drop targets  implement.
 * It is meant to be used in conjunction with the DndManager class
 * 
 */
public interface DndDropTarget {

	/**
	 * dragEnter is called when a drag operation enters this component.
	 * 
	 * @param icon the icon representing the object being dragged.
	 */
	void dragEnter(Icon icon);
	
	/**
	 * dragExit is called when the drag operation exits this component.
	 * 
	 */
	void dragExit();

	/**
	 * dragOver is called when the cursor is over a droptarget while
	 * dragging.
	 * 
	 * @param p
	 * @param dragData
	 * @param icon
	 * @param sourceComponent
	 */ 
	void dragOver(Point p, Object dragData, Icon icon, Component sourceComponent);
	
	
	/**
	 * drop is called when a drop operation occurs on this
	 * dropTarget.  This function should handle the data transfered.
	 * 
	 * @param p
	 * @param dragData
	 */
	void drop(Point p, Object dragData);
	
	/**
	 * Drop targets receive the manager in dragEnter so they can query the alt-drag state.
	 */
	public DndManager getDndManager();

	/**
	 * Set by DndManager before every dragEnter call.
	 */
	public void setDndManager(DndManager gDndManager);

	/**
	 * sets the state of the drop target to control what Drop means
	 * @param isAltDrag
	 */
	public void setAltDrag(boolean isAltDrag);
	/**
	 * returns whether the drop is an alt-drag
	 */
	public boolean isAltDrag();
	
}
