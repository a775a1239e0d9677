package com.talrero.caffeine.tree;

/**
 * The root of a CaffeineTree's model. It stands for the tree itself, so it is never reported
 * among the tree's expanded nodes.
 */
public class RootNode extends CaffeineTree.Node
{
	public RootNode()
	{
		// Adds no state of its own; both constructors only delegate to CaffeineTree.Node.
		super();
	}

	public RootNode(Object userObject)
	{
		super(userObject);
	}
}
