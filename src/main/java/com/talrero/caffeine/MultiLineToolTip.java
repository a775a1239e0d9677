package com.talrero.caffeine;

import com.talrero.caffeine.plaf.MultiLineToolTipUI;

import javax.swing.JToolTip;

/**
 * Tool tips defined on this class can be displayed as multiple lines. To use this:
 * <pre>
 * 	button.setToolTipText(
 *		"press the start key to start the engine<br/>
 *       not applicable if engine is running"); 
 * </pre>
 *
 */
public class MultiLineToolTip extends JToolTip {

	
	/**
	 * Installs the multi-line UI, which breaks tip text at each br tag.
	 */
	public MultiLineToolTip() {
		setUI( new MultiLineToolTipUI() );
	}
}
