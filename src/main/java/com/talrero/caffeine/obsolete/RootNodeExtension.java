/*
 * Declares the tree root that owns the server nodes: adding and counting them, mapping a tree node
 * to its ServerProxy or a proxy back to its node, and removing or refreshing a server's node.
 */
package com.talrero.caffeine.obsolete;

import com.talrero.caffeine.NodeOwnerReference;
import com.talrero.caffeine.server.ServerProxy;
import com.talrero.caffeine.server.ServerProxyNode;
import com.talrero.caffeine.tree.CaffeineTree;
import com.talrero.caffeine.tree.CaffeineTreeNode;

import javax.swing.tree.DefaultTreeModel;

/**
 * A root node on the <code>CaffeineTree</code> that holds and manages the server nodes.
 * <P>
 * @see com.talrero.caffeine.tree.CaffeineTree
 *
 */
public interface RootNodeExtension extends CaffeineTreeNode, NodeOwnerReference
{
	public ServerProxy getServerProxyFor(CaffeineTree.Node theServerNode);

	public void addServerNode(ServerProxyNode theNewServerNode);
	
	public int getServerNodeCount();
	
	public ServerProxyNode getCurrentServerNode(ServerProxy theServerProxy);
	/**
	 * Removal and refresh take the DefaultTreeModel to change and the proxy whose node is
	 * affected.
	 */
	public void removeCurrentServerNode(DefaultTreeModel theTreeModel, ServerProxy anOldServerProxy);
	public void refreshCurrentServerNode(ServerProxyNode aServerNode, DefaultTreeModel theTreeModel, ServerProxy anOldServerProxy);

}
