/*
 * Implements every NodeActionHandler method by throwing UnsupportedOperationException with the
 * method's name as its message. As a result, no call ever returns a NodeActionResult, and a caller
 * that reaches this handler receives the exception instead.
 */
package com.talrero.caffeine.tree;

import com.talrero.caffeine.action.InsertMode;
import com.talrero.caffeine.tree.CaffeineTree.Node;

import java.util.Date;

/**
 * The handler every node starts with: it supports no action, so each request fails until a real
 * handler is set on the node.
 */
public class UnsupportedNodeActionHandler implements NodeActionHandler
{
	/**
	 * The arguments are never read, so null or empty node arrays throw the same exception.
	 */
	public NodeActionResult deleteNodes(Node[] someNodes)
	{
		throw new UnsupportedOperationException("deleteNodes");
	}

	/**
	 * The target node and insert mode are ignored, and the move fails before anything is changed.
	 */
	public NodeActionResult moveNodes(Node[] someNodes, Node theTargetNode, InsertMode insertMode)
	{
		throw new UnsupportedOperationException("moveNodes");
	}

	/**
	 * Paste fails in the same way as move, whatever the target.
	 */
	public NodeActionResult pasteNodes(Node[] someNodes, Node theTargetNode, InsertMode insertMode)
	{
		throw new UnsupportedOperationException("pasteNodes");
	}

	public NodeActionResult renameNode(Node aNode, String newFullName)
	{
		throw new UnsupportedOperationException("renameNode");
	}

	public NodeActionResult lockNodes(Node[] someNodes)
	{
		throw new UnsupportedOperationException("lockNodes");
	}

	/**
	 * The unlock description is not looked at.
	 */
	public NodeActionResult unlockNodes(Node[] someNodes, String description)
	{
		throw new UnsupportedOperationException("unlockNodes");
	}

	public NodeActionResult unlockRevertNodes(Node[] nodes)
	{
		throw new UnsupportedOperationException("unlockRevertNodes");
	}

	/**
	 * The date, revision and label of the three load methods are ignored alike.
	 */
	public NodeActionResult loadByDate(Node[] nodes, Date date)
	{
		throw new UnsupportedOperationException("loadByDate");
	}

	public NodeActionResult loadByRevision(Node[] nodes, String revision)
	{
		throw new UnsupportedOperationException("loadByRevision");
	}

	public NodeActionResult loadByLabel(Node[] nodes, String label)
	{
		throw new UnsupportedOperationException("loadByLabel");
	}

	public NodeActionResult loadCurrentVersion(Node[] nodes)
	{
		throw new UnsupportedOperationException("loadCurrentVersion");
	}

	/**
	 * The list of results to exclude plays no part, and getReferences behaves in the same way.
	 */
	public NodeActionResult getDependants(Node[] someNodes, String[] someResultsToExclude)
	{
		throw new UnsupportedOperationException("getDependants");
	}

	public NodeActionResult getReferences(Node[] someNodes, String[] someResultsToExclude)
	{
		throw new UnsupportedOperationException("getReferences");
	}
}
