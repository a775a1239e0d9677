package com.talrero.caffeine.tree;

/**
 * The outcome of an action run on tree nodes by their NodeActionHandler. Results are compared by
 * identity.
 */
public final class NodeActionResult
{
	/**
	 * The private constructor lets only this class make results, so == tests them.
	 */
	public static final NodeActionResult SUCCEEDED = new NodeActionResult("succeeded");

	private final String name;

	private NodeActionResult(String aName)
	{
		name = aName;
	}

	public String toString()
	{
		return name;
	}
}
