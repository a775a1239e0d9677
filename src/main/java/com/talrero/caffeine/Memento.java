package com.talrero.caffeine;

/**
 * This interface supplies the method to restore an object to its former state when its value was saved by {@link com.talrero.caffeine.Originator#createMemento}.
 * <p>
 * The Originator abstraction introduced here can be used to help objects participate in the Command pattern. Objects placed in the undo/redo stacks are required to be capable of restoring their former state upon a request to undo their changes, and also to be able to reset their state
 * upon a request to redo those changes.
 * <p>
 * @see Originator
 */
public interface Memento {
	/**
	 * Puts the originator back into the state captured when this memento was made.
	 */
	public void restore();
}
