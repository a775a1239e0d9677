/*
 * Wraps a CaffeineTextArea in a panel whose data is the area's plain text, and keeps Undo and Redo
 * actions enabled to match the undo manager's history. setData loads text, clears modified flags
 * and undo history, and adds the panel as a document listener so each later edit refreshes the
 * actions. registerActions and unregisterActions bind the text area and both actions to a
 * coordinator against the text area.
 */
package com.talrero.caffeine.panel;

import com.talrero.caffeine.ApplicationMediator;
import com.talrero.caffeine.action.ActionCoordinator;
import com.talrero.caffeine.action.ActionKeys;
import com.talrero.caffeine.action.ActionList;
import com.talrero.caffeine.action.UndoManager;
import com.talrero.caffeine.text.CaffeineTextArea;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;

import javax.swing.JTextArea;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

public class TextAreaPanel extends DefaultPanel implements DocumentListener
{
	///////////////////////////////////////////////////////////////////////////
	// C'tor
	///////////////////////////////////////////////////////////////////////////
	public TextAreaPanel()
	{
		super();

		setLayout(new BorderLayout());

		// Field initializers have already run when the constructor body starts, so gUndoManager is
		// non-null by the addUndo call below.
		gTextArea = new CaffeineTextArea();
		gTextArea.setFont(ApplicationMediator.FONT_FIXEDWIDTH);
		add(gTextArea.getComponentForLayout(), BorderLayout.CENTER);

		gUndoManager.addUndo(gTextArea);
	}

	///////////////////////////////////////////////////////////////////////////
	// DefaultPanel
	///////////////////////////////////////////////////////////////////////////
	public void setData(Object input)
	{
		// A non-String argument fails this cast with ClassCastException.
		String text = (String)input;

		gTextArea.setText(text);
		// Puts the caret at the start so a freshly loaded document is shown from its first line.
		gTextArea.setCaretPosition(0);
		gTextArea.setModified(false);
		gTextArea.getDocument().addDocumentListener(this);

		// Runs after setText so that loading the text is not something the user can undo.
		gUndoManager.clear();

		setModified(false);
		// Called after the history is cleared so the actions match the freshly loaded text.
		updateActionList();
	}

	public Object getData()
	{
		return gTextArea.getText();
	}

	public void setText(String s)
	{
		setData(s);
	}

	public String getText()
	{
		return gTextArea.getText();
	}

	public JTextArea getTextComponent()
	{
		return gTextArea;
	}

	///////////////////////////////////////////////////////////////////////////
	// Action registration
	///////////////////////////////////////////////////////////////////////////
	public void registerActions(ActionCoordinator coordinator)
	{
		// The text area is registered alongside the actions, with itself as the target as well.
		coordinator.register(gTextArea, gTextArea, 0);
		coordinator.register(gUndoAction, gTextArea, 0);
	
		coordinator.register(gRedoAction, gTextArea, 0);
	}

	public void unregisterActions(ActionCoordinator coordinator)
	{
		coordinator.unregister(gTextArea, gTextArea, 0);
		coordinator.unregister(gUndoAction, gTextArea, 0);
		coordinator.unregister(gRedoAction, gTextArea, 0);
	}

	public void updateActionList()
	{
		// Enablement is read from the manager on each call rather than tracked, so any caller can
		// resync the actions.
		gUndoAction.setEnabled(gUndoManager.canUndo());
		gRedoAction.setEnabled(gUndoManager.canRedo());
	}

	///////////////////////////////////////////////////////////////////////////
	// DocumentListener
	///////////////////////////////////////////////////////////////////////////
	public void changedUpdate(DocumentEvent e)
	{
		// Attribute-only changes also refresh the actions, not just inserts and removals.
		updateActionList();
	}

	public void insertUpdate(DocumentEvent e)
	{
		updateActionList();
	}

	public void removeUpdate(DocumentEvent e)
	{
		updateActionList();
	}

	///////////////////////////////////////////////////////////////////////////
	// Actions
	///////////////////////////////////////////////////////////////////////////
	private UndoManager gUndoManager = new UndoManager(true);

	/**
	 * Built with a null ActionList and looked up by its key string.
	 */
	private ActionKeys gUndoAction = new UndoAction(null, "ui-undo");
	class UndoAction extends ActionKeys
	{
		private UndoAction(ActionList actionList, String key)
		{
			super(actionList, key);
		}

		public void actionPerformed(ActionEvent e)
		{
			gUndoManager.undo();
			// Refreshes after each step so that, for example, undoing the only edit disables Undo
			// and enables Redo.
			updateActionList();
		}
	}

	private ActionKeys gRedoAction = new RedoAction(null, "ui-redo");
	class RedoAction extends ActionKeys
	{
		private RedoAction(ActionList actionList, String key)
		{
			super(actionList, key);
		}

		public void actionPerformed(ActionEvent e)
		{
			gUndoManager.redo();
			updateActionList();
		}
	}

	///////////////////////////////////////////////////////////////////////////
	// Members
	///////////////////////////////////////////////////////////////////////////
	private CaffeineTextArea gTextArea;

	///////////////////////////////////////////////////////////////////////////
	// Overrides
	///////////////////////////////////////////////////////////////////////////
	public Dimension getMinimumSize()
	{
		// Sized from the layout component that was added to the panel, not from the bare text
		// area.
		return gTextArea.getComponentForLayout().getMinimumSize();
	}
}
