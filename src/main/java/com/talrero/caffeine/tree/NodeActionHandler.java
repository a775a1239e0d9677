/*
 * Declares the operations a tree can run on its nodes: structural changes (delete, move, paste,
 * rename), locking and unlocking, loading nodes as of a date, revision or label or at their
 * current version, and looking up dependants and references. Each method takes the nodes it acts
 * on and reports its outcome as a NodeActionResult.
 */
package com.talrero.caffeine.tree;

import com.talrero.caffeine.action.InsertMode;
import com.talrero.caffeine.tree.CaffeineTree.Node;

import java.util.Date;

/**
 * Carries out the user's actions on tree nodes (move, paste, delete, rename, lock, load...).
 * Each node names the handler that manages it.
 */
public interface NodeActionHandler
{
	public NodeActionResult deleteNodes(Node[] someNodes);

	public NodeActionResult moveNodes(Node[] someNodes, Node theTargetNode, InsertMode insertMode);

	public NodeActionResult pasteNodes(Node[] someNodes, Node theTargetNode, InsertMode insertMode);

	public NodeActionResult renameNode(Node aNode, String newFullName);

	public NodeActionResult lockNodes(Node[] someNodes);

	public NodeActionResult unlockNodes(Node[] someNodes, String description);

	public NodeActionResult unlockRevertNodes(Node[] nodes);

	public NodeActionResult loadByDate(Node[] nodes, Date date);

	public NodeActionResult loadByRevision(Node[] nodes, String revision);

	public NodeActionResult loadByLabel(Node[] nodes, String label);

	public NodeActionResult loadCurrentVersion(Node[] nodes);

	public NodeActionResult getDependants(Node[] someNodes, String[] someResultsToExclude);

	public NodeActionResult getReferences(Node[] someNodes, String[] someResultsToExclude);
}
