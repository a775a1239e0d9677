package com.talrero.caffeine.action;

/**
 * Implemented by objects that are undoable
 */

public interface UndoableAction {
	/**
	 *	Undo this action
	 */

	public void undo();

	/**
	 * Redo this action
	 */

	public void redo();
}
