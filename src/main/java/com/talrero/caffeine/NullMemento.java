package com.talrero.caffeine;

/**
 * This Memento will be used in the unusual situation when an Originator does not wish to allow any state to be restored; restoring it does nothing.
 *
 */
public class NullMemento implements Memento {

	/**
	 * Shared stateless instance; restoring it never changes anything.
	 */
	private static NullMemento instance = new NullMemento();
	public static NullMemento getInstance() {
		return instance;
	}
	/* (non-Javadoc)
	 * @see com.talrero.caffeine.Memento#restore()
	 */
	public void restore() {  }
}
