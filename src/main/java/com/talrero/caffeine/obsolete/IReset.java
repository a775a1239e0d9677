package com.talrero.caffeine.obsolete;

/**
 * The purpose of this interface is to enable a component to reset its contents.
 *
 * <P>
 *
 */
public interface IReset
{
	/**
	 * Reset the contents of the object <br>
	 * 
	 */
	public void reset();
}
