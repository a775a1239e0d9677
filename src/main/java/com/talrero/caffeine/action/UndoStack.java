package com.talrero.caffeine.action;

import java.util.Vector;

/**
 * An undo stack of limited size. When a forward (redo) undo
 * element is added , the old forward elements are lost. When a
 * stack becomes full, old element are thrown away.
 *
 * @short     A limited size stack of undo.
 */

public class UndoStack {

    Vector undos;
    int size;
    int numberOfUndos = 0;

    /**
     * Constructor
     */

    public UndoStack(int size) {
        this.size = size;
        undos = new Vector();
        undos.ensureCapacity(size);
    }

    /**
     * Add a new undo (when a new undo is added, the redo are lost)
     */

    public void addUndo(Object undo) {

        // Adding a new undo discards every redo entry above the current position.
        while ( undos.size() > numberOfUndos ) {
            undos.removeElementAt(numberOfUndos);
        }
        undos.addElement(undo);
        numberOfUndos++;
        checkStackSize();
    }

    /**
     * Returns the next undo
     */

    public Object getNextUndo() {
        if ( !canUndo() ) {
            return null;
        }
        // numberOfUndos marks the boundary: entries below it can be undone, and the entries from
        // it upward can be redone.
        numberOfUndos --;
        return undos.elementAt(numberOfUndos);
    }

    /**
     * Undo is possible
     */

    public boolean canUndo() {
        return numberOfUndos > 0;
    }

    /**
     * Returns the next redo
     */

    public Object getNextRedo() {
        if ( !canRedo() ) {
            return null;
        }
        numberOfUndos ++;
        return undos.elementAt(numberOfUndos - 1);
    }

    /**
     * Redo is possible
     */

    public boolean canRedo() {
        return undos.size() > numberOfUndos;
    }

    /**
     * Check stack size to adjust
     */

    private void checkStackSize() {
        if ( undos.size() < size ) {
            return;
        }
        // if undo limit exceeds, then chop bottom undo
        if ( numberOfUndos > size ) {
            for ( int i = 0; i < numberOfUndos - size; i++ ) {
                undos.removeElementAt(0);
            }
            numberOfUndos = size;
        }
        // if undo + redo exceeds, chop top undos
        while ( undos.size() - numberOfUndos > size ) {
            undos.removeElementAt(undos.size() - 1);
        }
    }

    /**
     * Reset the stack
     */

    public void reset() {
        undos.removeAllElements();
        numberOfUndos = 0;
    }

    /**
     * Sets the maximum stack size and trims the stack to it
     */

    public void setLimit( int size) {
        this.size = size;
        checkStackSize();
    }

}
