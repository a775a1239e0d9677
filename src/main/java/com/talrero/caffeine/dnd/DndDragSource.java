package com.talrero.caffeine.dnd;

/**
 * describes the interface that components which can be dragged implement.
 * This interface is meant to be implemented by components interested in participating in
 * a drag and drop operation.    It is meant to be used in conjunction with a DndDropTarget.
 * 
 */
public interface DndDragSource {
	/**
	 * dragDone is called when the drag is completed, either by a drop on a
	 * drop target or when the cursor leaves the parent frame
	 */

	void dragDone();
}
