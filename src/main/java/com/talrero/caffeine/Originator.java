package com.talrero.caffeine;

/**
 * This interface is implemented by objects that save their state as a {@link com.talrero.caffeine.Memento} for the Undo/Redo capability. <p>
 * The Originator abstraction introduced here can be used to help objects participate in the Command pattern. Objects placed in the undo/redo stacks are required to be capable of restoring their former state upon a request to undo their changes, and also to be able to reset their state upon a request to redo those changes.
 * <p>
 * @see Memento
 */
public interface Originator {
	/**
	 * Captures the current state so a later undo or redo can restore it.
	 */
	public Memento createMemento();
	/**
	 * Accepts a memento to hold as this object's saved state.
	 */
	public void setMemento( Memento memento );
}
