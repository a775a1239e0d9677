package com.talrero.caffeine;

/**
 * Interface for indicating whether a container has two panes that are mutually resizeable. In general, an editor panel that contains a tree (or other path-based view) and an editor (or other detail-oriented view) might implement this. This would allow the surrounding code to set the split 
 * between the two views, and thereby coordinate the positions of the panels if they are swapped back and forth in the layout.
 *
 */

public interface HasSplitter {

	/**
	 * Indicate the relative position of the divider between the two panes.
	 *
	 * @return	double	a measure of the relative size of the panes.
	 */
	public double getDividerPosition();

	/**
	 * Set the relative position of the divider between the two panes.
	 *
	 * @param	pos	a measure of the divider position.
	 */
	public void setDividerPosition( double pos );

}
