package com.talrero.caffeine.tags;

/**
 * A <code>TagOptimizeMe</code> indicates that the implementing class
 * contains slow code that needs to be optimized.
 */

public interface TagOptimizeMe
{
	/**
	 * Returns notes on what in the implementing class is slow.
	 */
	String optimizationComments();
}
