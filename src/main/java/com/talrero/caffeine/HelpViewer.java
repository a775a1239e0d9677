package com.talrero.caffeine;

import com.talrero.caffeine.help.HasHelp;

/**
 * Interface for showing the context sensitive help of a component.
 */
public interface HelpViewer {
	/**
	 * Shows the help belonging to the given component.
	 */
	public void showHelpForComponent( HasHelp hasHelp );
}
