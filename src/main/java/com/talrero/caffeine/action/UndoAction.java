package com.talrero.caffeine.action;

import java.awt.event.ActionEvent;

/**
 * Standard Undo action
 *
 * @short     Caffeine default undo
 * @see       com.talrero.caffeine.action.UndoManager
 */

public class UndoAction extends ActionKeys {
	private ActionCoordinator.ActionHandler actionHandler;
	private UndoManager undoManager;
	
	
	/**
	 * Constructor
	 *
	 * @param someActions the action list
	 * @param anActionHandler the handler whose action list is updated after an undo
	 * @param anUndoManager the undo manager
	 *
	 */

	public UndoAction(ActionList someActions, ActionCoordinator.ActionHandler anActionHandler,
	UndoManager anUndoManager) {
		// The key "ui-undo" is handed to the base class along with the action list.
		super(someActions,"ui-undo");	
		actionHandler = anActionHandler;
		undoManager = anUndoManager;
	}

	/**
	 * Default implementation
	 *
	 */

	public void actionPerformed(ActionEvent e) {
		// The undo runs before the handler refreshes its action list, so the refreshed enabled
		// states reflect the stack after the undo.
		undoManager.undo();
		actionHandler.updateActionList();
	}

	
}
