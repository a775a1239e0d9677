package com.talrero.caffeine;

import com.talrero.caffeine.text.CaffeineTextField;
import com.talrero.caffeine.utils.Modifiable;
import com.wm.util.Debug;

import javax.swing.event.DocumentEvent;

/**
 * This class is a JTextField with a modified property. Any modification to the document becomes a setModified( true ) event.
 *
 */
public class ModifiableTextField extends CaffeineTextField implements Modifiable {

	/**
	 * True if the value of this component has changed by user input since the last time it was displayed or saved.
	 */
	private boolean modified;

	/**
	 * Sets the modified indicator and updates all action lists.
	 *
	 * @param b set to <tt>true</tt> to set the indicator to "modified."
	 */
	public void setModified( boolean b ) {
		// Every change, even to the same value, refreshes all action lists so menu and toolbar
		// states follow the flag.
		modified = b;
		if( !ApplicationMediator.getInstance().isProductionBuild() ) {
			Boolean isModified = new Boolean( modified );
			// The log message is only built when the debug level is 8 or more.
			if( Debug.getLevel() >= 8 ) {
				Debug.log( 8, "setModified: ", ( ( Object ) this ).getClass().getName() + ": " + isModified.toString() );
			}
		}
		updateAllActionLists();
	}
	/**
	 * Indicates whether this component has been modified by user input since the last time it was displayed or saved.
	 *
	 * @return <tt>true</tt> if the field has been modified.
	 */
	public boolean isModified() {
		return modified;
	}
	/* (non-Javadoc)
	 * @see javax.swing.event.DocumentListener#insertUpdate(javax.swing.event.DocumentEvent)
	 */
	public void insertUpdate( DocumentEvent e ) {
		// The flag is set before the superclass handles the document change.
		setModified( true );
		super.insertUpdate( e );
	}
	/* (non-Javadoc)
	 * @see javax.swing.event.DocumentListener#removeUpdate(javax.swing.event.DocumentEvent)
	 */
	public void removeUpdate( DocumentEvent e ) {
		setModified( true );
		super.removeUpdate( e );
	}
	/* (non-Javadoc)
	 * @see javax.swing.event.DocumentListener#changedUpdate(javax.swing.event.DocumentEvent)
	 */
	public void changedUpdate( DocumentEvent e ) {
		setModified( true );
		super.changedUpdate( e );
	}

}
