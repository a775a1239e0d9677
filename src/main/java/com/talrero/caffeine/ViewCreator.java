package com.talrero.caffeine;

/**
 * The entity responsible for creating views.
 */
public interface ViewCreator {
	
	/**
	 * Create a new instance of a view.
	 * @return the created <code>View</code>
	 */
	View createView();

	/**
	 * @return the class of the created view 
	 */
	Class getViewClass();
}
