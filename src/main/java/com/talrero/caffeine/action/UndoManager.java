package com.talrero.caffeine.action;

import com.talrero.caffeine.i18n.CaffeineErrors;
import com.talrero.caffeine.i18n.CaffeineStrings;
import com.talrero.caffeine.text.CaffeineTextArea;

import java.awt.GridLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.util.Vector;

import javax.swing.AbstractAction;
import javax.swing.JButton;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.UndoableEditEvent;
import javax.swing.event.UndoableEditListener;
import javax.swing.text.AbstractDocument;
import javax.swing.text.JTextComponent;
import javax.swing.undo.CannotRedoException;
import javax.swing.undo.CannotUndoException;
import javax.swing.undo.UndoableEdit;

/**
 *	Implements undo and redo. The Undo manager supports built in text undo (for
 * 	fields and areas). You can also register undo/redo complex operations ( creation
 * 	delete objects, etc. ).
 *
 */


public class UndoManager {

	private static final int STACK_SIZE = 10;

	public static final int REVERSE_UNDO_STACK = 1;
	private static final int REVERSE_REDO_STACK = 2;

	private UndoStack gUndoStack = new UndoStack(STACK_SIZE);
	private TextUndoHandler gTextUndo;

	private boolean gAtomicMode;
	private Vector gElements;
    private boolean gAddAtHeadMode;

	/**
	 * Constructor
	 * @param supportUndoForText true if text undo is supported
	 */

	public UndoManager(boolean supportUndoForText)  {
		if ( supportUndoForText ) {
			gTextUndo = new TextUndoHandler();
		}
		gAtomicMode = false;
	}

	public void setLimit(int size) {
		// A limit below 1 is rejected because the stack must keep at least one entry.
		if ( size < 1 ) {
			String reason = CaffeineStrings.formatError(CaffeineErrors.INCORRECT_STACK_SIZE_ERROR);
			throw new IllegalArgumentException(reason);
		}
		gUndoStack.setLimit(size);
	}

	/**
	 * Undo last action
	 */

	public void undo() throws CannotUndoException {

		// Closing an open batch first pushes it onto the stack, so the undo takes back the batch
		// that was still being built.
		if ( gAtomicMode ) {
			setAtomicMode(false);
		}
		if ( !canUndo() ) {
			return;
		}
		Object undoObjects = gUndoStack.getNextUndo();
		// canUndo can be true only because atomic mode was on; if that batch held only its flag,
		// it was never pushed and nothing remains, so this throws.
		if ( undoObjects == null ) {
			throw new CannotUndoException();
		}
		if ( undoObjects instanceof Vector) {
			int num = ((Vector) undoObjects).size();
			Integer reverse = (Integer) ((Vector) undoObjects).elementAt(0);
			if ( reverse.intValue() == REVERSE_UNDO_STACK ) {
				// The flag REVERSE_UNDO_STACK undoes the batch from the last added element back to
				// index 1, so later edits are reverted before earlier ones.
				for ( int i = 0; i < num - 1; i++ ) { // first is a flag
					UndoableAction undoObject = (UndoableAction) ((Vector) undoObjects).elementAt(num - i -1);
					undoObject.undo();
				}
			} else {
				// Any other flag undoes the batch in insertion order, starting after the flag at
				// index 0.
				for ( int i = 1; i < num; i++ ) {
					UndoableAction undoObject = (UndoableAction) ((Vector) undoObjects).elementAt(i);
					undoObject.undo();
				}
			}
		} else {
			((UndoableAction) undoObjects).undo();
		}
	}

	/**
	 * Redo last action
	 */

	public void redo() throws CannotRedoException {

		if ( gAtomicMode ) {
			setAtomicMode(false);
		}
		if ( !canRedo() ) {
			return;
		}
		Object redoObjects = gUndoStack.getNextRedo();
		if ( redoObjects == null ) {
			throw new CannotRedoException();
		}
		// A Vector here is always a batch from setAtomicMode, whose index 0 is the Integer flag
		// and whose actions follow it.
		if ( redoObjects instanceof Vector && ((Vector) redoObjects).size() > 0)  {
			int num = ((Vector) redoObjects).size();
			Integer reverse = (Integer) ((Vector) redoObjects).elementAt(0);
			// With REVERSE_REDO_STACK, the default flag, redo replays the batch from last to
			// first, while undo replays it first to last.
			if ( reverse.intValue() == REVERSE_REDO_STACK ) {
				for ( int i = 0; i < num - 1; i++ ) { // first is a flag
					UndoableAction redoObject = (UndoableAction) ((Vector) redoObjects).elementAt(num - i - 1);
					redoObject.redo();
				}
			} else {
				for ( int i = 1; i < num; i++ ) {
					UndoableAction redoObject = (UndoableAction) ((Vector) redoObjects).elementAt(i);
					redoObject.redo();
				}
			}
		} else {
			((UndoableAction) redoObjects).redo();
		}
	}

	/**
	 * Saves an object that can restore the undo state
	 */

	public void addUndo(UndoableAction undoObject) {
		if ( gAtomicMode ) {
            if ( !gAddAtHeadMode ) {
			    gElements.addElement(undoObject);
            } else {
                // Inserting at index 1 puts each new action right after the flag, so the batch
                // ends up in reverse order of arrival.
                gElements.insertElementAt(undoObject,1); // index 0 is the reverse flag
            }
		} else {
			gUndoStack.addUndo(undoObject);
		}
	}

    public void setAddAtHeadMode(boolean addAtHeadMode) {
        gAddAtHeadMode = addAtHeadMode;
    }

	/**
	 * Adds a text component for automatic undo management
	 */

	public void addUndo(JTextComponent editor) {
		 // This fails when the manager was built without text undo support.
		 gTextUndo.register(editor);
	}


	/**
	 * Undo is possible
	 */

	public boolean canUndo() {
		// An open batch counts as undoable even when the stack is empty.
		return gAtomicMode || gUndoStack.canUndo();
	}

	/**
	 * Redo is possible
	 */

	public boolean canRedo() {
		return gUndoStack.canRedo();
	}

	/**
	 * Clears all actions (undo and redo)
	 */

	public void clear() {
		setAtomicMode(false);
		gUndoStack.reset();
		if ( gTextUndo == null ) { return;}
		gTextUndo.reset();
	}

	/**
	 * In atomic mode, all added undo are saved so that they can be redone/undone with
	 * a single key stroke (this mode is useful for complex operations)
	 */


	public void setAtomicMode(boolean b) {
		setAtomicMode(b,REVERSE_REDO_STACK);
	}

	/**
	 *	Same as above, with the given reverse flag stored at the head of the batch
	 */

	public void setAtomicMode(boolean b, int reverseStack) {
		// Repeated calls with the same value do nothing, so nested starts do not discard the batch
		// being built.
		if ( gAtomicMode == b ) {
			return;
		}
		gAtomicMode = b;

		if ( gAtomicMode ) {
			gElements = new Vector();
			gElements.addElement(new Integer(reverseStack));
		} else {
			// A batch holding only its flag is dropped, so empty batches never reach the stack.
			if ( gElements.size() > 1 ) {
				gUndoStack.addUndo(gElements);
			}
			gElements = null;
		}
	}

	// Handles built in text undo

	class TextUndoHandler implements UndoableEditListener, FocusListener, ActionListener {
		javax.swing.undo.UndoManager gTextUndoManager;
		DocumentEvent.EventType gLastEventType = null;
		int gLastOffset = 0;

		public TextUndoHandler() {
			gTextUndoManager = new javax.swing.undo.UndoManager();
		}

		/**
		 * Hooks this component to the undo manager
		 */

		private void register(JTextComponent editor) {
			editor.getDocument().addUndoableEditListener(this);
			editor.addFocusListener(this);
			if ( editor instanceof JTextField ) {
				((JTextField) editor).addActionListener(this);
			}
		}

		/**
		 * Unhooks this component to the undo manager
		 */

		private void unregister(JTextComponent editor) {
			editor.getDocument().removeUndoableEditListener(this);
			editor.removeFocusListener(this);
			if ( editor instanceof JTextField ) {
				((JTextField) editor).removeActionListener(this);
			}
		}

		public void undoableEditHappened(UndoableEditEvent e) {
			UndoableEdit edit = e.getEdit();
			if ( edit instanceof AbstractDocument.DefaultDocumentEvent ) {
				AbstractDocument.DefaultDocumentEvent docEvent = (AbstractDocument.DefaultDocumentEvent) edit;
				// If operation is of a different type, then terminate operation
				if ( gLastEventType != docEvent.getType() ||
					 // Or if operation is not in sequence termintate operation
					 ( gLastEventType == DocumentEvent.EventType.INSERT
					   && docEvent.getOffset() != gLastOffset + 1
					 ) ||
					 ( gLastEventType == DocumentEvent.EventType.REMOVE
					   && docEvent.getOffset() != gLastOffset - 1
					 )
					) {
					setAtomicMode(false);
				}
				// In atomic mode, we batch all undo calls operation into one unit
				setAtomicMode(docEvent.getLength() == 1);
				gLastEventType = docEvent.getType();
				gLastOffset = docEvent.getOffset();
			}
			gTextUndoManager.addEdit(edit);
			// Each text edit is also pushed here, so one text undo step moves the shared Swing
			// text undo manager back by one edit.
			addUndo(new UndoableAction() {
				public void undo() {
					gTextUndoManager.undo();
				}
				public void redo() {
					gTextUndoManager.redo();
				}
			});
		}

		/**
		 * Entering a JTextComponent switches the undo management to atomic mode
		 */

		public void focusGained(FocusEvent e) {
			setAtomicMode(true);
		}

		/**
		 * Leaving a JTextComponent ends the atomic mode
		 */

		public void focusLost(FocusEvent e) {
			setAtomicMode(false);
		}

		/**
		 * When user presses enter in text field, change the atomic operation status
		 */

		public void actionPerformed(ActionEvent e) {
			setAtomicMode(false);
		}

		private void reset() {
			gTextUndoManager.discardAllEdits();
		}


	}

    public static void main(String[] args) {

        JFrame frame = new JFrame("UndoManager test");

        final CaffeineTextArea textArea = new CaffeineTextArea("This is a text area");

        final JTextField textField = new JTextField("This is a text field");

        final UndoManager undoManager = new UndoManager(true);
        undoManager.addUndo(textArea);
        undoManager.addUndo(textField);

        JButton button1 = new JButton("Undo");
        button1.addActionListener(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                try {
                    undoManager.undo();
                } catch ( CannotUndoException ex) {
                    System.out.println("Cannot undo");
                }
            }
        });

        JButton button2 = new JButton("Redo");
        button2.addActionListener(new AbstractAction() {
            public void actionPerformed(ActionEvent e) {
                try {
                    undoManager.redo();
                } catch ( CannotRedoException ex) {
                    System.out.println("Cannot redo");
                }
            }
        });

        JPanel panel = new JPanel();
        panel.setLayout(new GridLayout(1,3));
        panel.add(button1);
        panel.add(button2);
        panel.add(textField);

        frame.getContentPane().add("North",panel);

        frame.getContentPane().add("Center", textArea.getComponentForLayout());

        frame.pack();
        frame.show();


    }


}
