/*
 * Base for undoable actions: each run records a clone of the action with the shared undo manager,
 * then has the handler refresh all action lists, while undo and redo refresh only its current
 * list.
 */
package com.talrero.caffeine.action;

import java.awt.event.ActionEvent;

public abstract class AbstractUndoableAction extends ActionKeys implements UndoableAction {
	
	private ActionCoordinator.ActionHandler actionHandler;
	
	private UndoManager undoManager;
	
	public AbstractUndoableAction(ActionList someActions, String aName, ActionCoordinator.ActionHandler anActionHandler, UndoManager anUndoManager) {
		
		super(someActions, aName);
		
		actionHandler= anActionHandler;
		undoManager = anUndoManager;
	}
	
    
    public void actionPerformed(ActionEvent anActionEvent) {
    	
    	try {
			// If cloning fails, the trace is printed and nothing is recorded, but the lists are
			// still refreshed below.
			undoManager.addUndo((UndoableAction) clone());
		} catch (CloneNotSupportedException e) {
			e.printStackTrace();
		}
    	
   		actionHandler.updateAllActionLists();
    }
    
    public void undo() {
    	actionHandler.updateActionList();
    }
    
    public void redo() {
    	actionHandler.updateActionList();
    }
}
