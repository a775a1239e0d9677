/*
 * Exercises the undo stack with actions that append strings to a shared list, so every undo or
 * redo shows up in the list's contents. The tests cover walking the stack, dropping redos when a
 * new action is added, atomic batches undone as one step, the size limit and its lower bound, and
 * disabling an action through ActionCoordinator after its button is removed.
 */
package com.talrero.caffeine.action;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.awt.event.ActionEvent;
import java.util.ArrayList;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JButton;

import org.junit.Test;

/**
 * The undo stack behind the Swing libraries' undo and redo actions.
 */
public class UndoManagerTest {

    /**
     * Every action built by append writes to this list, and the assertions compare its toString
     * against the expected contents.
     */
    private final List values = new ArrayList();

    /** Appends a value; undo removes it again, redo puts it back. */
    private UndoableAction append(final String value) {
        // The value is appended at once, before the manager sees the action, so addUndo records a
        // change that is already made.
        values.add(value);
        return new UndoableAction() {
            public void undo() {
                // lastIndexOf removes the newest copy, so undo stays right when the same value was
                // appended more than once.
                values.remove(values.lastIndexOf(value));
            }

            public void redo() {
                values.add(value);
            }
        };
    }

    @Test
    public void undoAndRedoWalkTheStackAndANewActionDropsTheRedos() {
        UndoManager manager = new UndoManager(false);
        manager.addUndo(append("a"));
        manager.addUndo(append("b"));
        // After a and b are added, one undo takes b off, which leaves [a].
        manager.undo();
        assertEquals("[a]", values.toString());
        assertTrue(manager.canRedo());
        manager.redo();
        assertEquals("[a, b]", values.toString());

        manager.undo();
        // At this point a is on the stack and b can be redone. Adding c drops the redo of b, so
        // the two undos clear c and then a. The third undo, on an empty stack, changes nothing.
        manager.addUndo(append("c"));
        assertFalse(manager.canRedo());
        manager.undo();
        manager.undo();
        assertEquals("[]", values.toString());
        assertFalse(manager.canUndo());
        manager.undo();
        assertEquals("[]", values.toString());
    }

    @Test
    public void anAtomicBatchIsUndoneAsOneStep() {
        UndoManager manager = new UndoManager(false);
        manager.addUndo(append("a"));
        manager.setAtomicMode(true);
        manager.addUndo(append("b"));
        manager.addUndo(append("c"));
        manager.setAtomicMode(false);
        // b and c form one batch, so a single undo removes both and the redo puts both back,
        // giving three values.
        manager.undo();
        assertEquals("[a]", values.toString());
        manager.redo();
        assertEquals(3, values.size());

        // A batch that got no action is not put on the stack.
        manager.setAtomicMode(true);
        manager.setAtomicMode(false);
        // If the empty batch had been pushed, this undo would consume it and leave [a, b, c]. [a]
        // shows that the b and c batch was undone instead.
        manager.undo();
        assertEquals("[a]", values.toString());
    }

    @Test
    public void theLimitDropsTheOldestUndos() {
        UndoManager manager = new UndoManager(false);
        manager.setLimit(2);
        manager.addUndo(append("a"));
        manager.addUndo(append("b"));
        // With a limit of 2, pushing c drops a, the oldest undo. The two undos then remove c and
        // b, leave [a], and nothing is left to undo.
        manager.addUndo(append("c"));
        manager.undo();
        manager.undo();
        assertFalse(manager.canUndo());
        assertEquals("[a]", values.toString());
        try {
            manager.setLimit(0);
            fail("a limit below 1 is refused");
        } catch (IllegalArgumentException expected) {
        }
    }

    @Test
    public void anActionWhoseLastButtonWasRemovedCanStillBeDisabled() {
        ActionCoordinator coordinator = new ActionCoordinator();
        JButton button = new JButton();
        coordinator.addButtonAction(button, "undo");
        Action action = new AbstractAction("undo") {
            public void actionPerformed(ActionEvent e) {
            }
        };
        // Registering the action under the name "undo" enables the button that was bound to that
        // name.
        coordinator.register(action, null, ActionCoordinator.DO_ALWAYS);
        assertTrue(button.isEnabled());

        coordinator.removeButtonAction(button, "undo");
        // No button listens any more, so this checks that the action's own enabled state still
        // changes.
        action.setEnabled(false);
        assertFalse(action.isEnabled());
    }
}
