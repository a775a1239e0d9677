/*
 * Implements NodeActionHandler by splitting an array of nodes into groups that share the same
 * action handler. It calls the matching handler method once per group and reduces the per-group
 * results to one NodeActionResult. Delete, lock, unlock, move, paste, dependants and references go
 * through the dispatchAction overloads, which group with createHandlerToNodesMap, copy each group
 * out with getNodes and reduce with aggregateNodeActionResults. Rename skips grouping and goes
 * straight to the single node's handler, while the unlock-revert and load methods build an
 * ActionRunner whose callback names the handler method. Groups live in a HashMap, so handlers are
 * called in no set order, while each group keeps its input order.
 */
package com.talrero.caffeine.tree;

import com.talrero.caffeine.action.InsertMode;
import com.talrero.caffeine.server.ServerProxy;
import com.talrero.caffeine.tree.CaffeineTree.Node;
import com.wm.data.IData;
import com.wm.data.IDataFactory;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Servicing the actions on the nodes.
 * 
 *
 */
public class DefaultNodeActionDispatcher implements NodeActionHandler
{

	/**
	 * Set once by the constructor through the private setter and returned by getServerProxy.
	 */
	private ServerProxy serverProxy;
	
	
	
	public DefaultNodeActionDispatcher(ServerProxy aServerProxy) 
	{
		setServerProxy(aServerProxy);
	}
	
	/**
	 * Retrieves the instance of ServerProxy that 
	 * was given to this dispatcher.
	 * 
	 * @return ServerProxy
	 */
	public ServerProxy getServerProxy() 
	{
		return serverProxy;
	}
	
	
	/**
	 * @see com.talrero.caffeine.tree.NodeActionHandler#deleteNodes(com.talrero.caffeine.tree.CaffeineTree.Node[])
	 */
	public NodeActionResult deleteNodes(final Node[] someNodes)
	{
		// Goes through the two-argument overload, which calls deleteNodes on each group's handler.
		return dispatchAction(someNodes, NodeAction.DELETE);
	}
	
	
	/**
	 *
	 * @see com.talrero.caffeine.tree.NodeActionHandler#moveNodes(com.talrero.caffeine.tree.CaffeineTree.Node[], com.talrero.caffeine.tree.CaffeineTree.Node, com.talrero.caffeine.action.InsertMode)
	 */
	public NodeActionResult moveNodes(final Node[] someNodes, 
																		final Node theTargetNode, 
																		final InsertMode insertMode)
	{
		// MOVE selects moveNodes in the target-and-mode overload; every group receives the same
		// target node and insert mode.
		return dispatchAction(someNodes, theTargetNode, insertMode, NodeAction.MOVE);
	}


	/**
	 *
	 * @see com.talrero.caffeine.tree.NodeActionHandler#pasteNodes(com.talrero.caffeine.tree.CaffeineTree.Node[], com.talrero.caffeine.tree.CaffeineTree.Node, com.talrero.caffeine.action.InsertMode)
	 */
	public NodeActionResult pasteNodes(final Node[] someNodes, 
																		 final Node theTargetNode, 
																		 final InsertMode insertMode)
	{
		return dispatchAction(someNodes, theTargetNode, insertMode, NodeAction.PASTE);
	}


	/**
	 *
	 * @see com.talrero.caffeine.tree.NodeActionHandler#renameNode(com.talrero.caffeine.tree.CaffeineTree.Node, java.lang.String)
	 */
	public NodeActionResult renameNode(final Node aNode, final String newFullName)
	{
		// Rename acts on one node, so no grouping or aggregation happens.
		return dispatchAction(aNode, newFullName, NodeAction.RENAME);
	}


	
	/**
	 *
	 * @see com.talrero.caffeine.tree.NodeActionHandler#lockNodes(com.talrero.caffeine.tree.CaffeineTree.Node[])
	 */	
	public NodeActionResult lockNodes(final Node[] someNodes)
	{
		return dispatchAction(someNodes, NodeAction.LOCK);
	}


	
	/**
	 *
	 * @see com.talrero.caffeine.tree.NodeActionHandler#unlockNodes(com.talrero.caffeine.tree.CaffeineTree.Node[], java.lang.String)
	 */
	public NodeActionResult unlockNodes(final Node[] someNodes, final String description)
	{
		// The description goes unchanged to every group's unlockNodes call.
		return dispatchAction(someNodes, NodeAction.UNLOCK, description);
	}


	

	public NodeActionResult unlockRevertNodes(final Node[] nodes) 
	{
		// The anonymous ActionRunner supplies only the per-group call. ActionRunner.execute does
		// the grouping and returns the first non-null result not equal to SUCCEEDED, otherwise the
		// last result, with null or no results giving SUCCEEDED.
		ActionRunner runner = new ActionRunner(nodes) 
		{
			public NodeActionResult execute(NodeActionHandler handler, Node[] nodesHandled) 
			{
				return handler.unlockRevertNodes(nodesHandled);
			}
		};
		return runner.execute();
	}
	
	
	
	/**
	 *
	 * @see com.talrero.caffeine.tree.NodeActionHandler#loadByDate(com.talrero.caffeine.tree.CaffeineTree.Node[], java.util.Date)
	 */	
	public NodeActionResult loadByDate(final Node[] nodes, final Date date)
	{
		ActionRunner runner = new ActionRunner(nodes) 
		{
			public NodeActionResult execute(NodeActionHandler handler, Node[] nodesHandled) 
			{
				// The final parameter date is read inside the anonymous class, so every group
				// receives the same date; revision and label below work the same way.
				return handler.loadByDate(nodesHandled, date);
			}
		};
		return runner.execute();
	}	
	

	
	
	/**
	 *
	 * @see com.talrero.caffeine.tree.NodeActionHandler#loadByRevision(com.talrero.caffeine.tree.CaffeineTree.Node[], java.lang.String)
	 */
	public NodeActionResult loadByRevision(final Node[] nodes, final String revision)
	{
		ActionRunner runner = new ActionRunner(nodes) 
		{
			public NodeActionResult execute(NodeActionHandler handler, Node[] nodesHandled) 
			{
				return handler.loadByRevision(nodesHandled, revision);
			}
		};
		return runner.execute();
	}	

	
	

	/**
	 *
	 * @see com.talrero.caffeine.tree.NodeActionHandler#loadByLabel(com.talrero.caffeine.tree.CaffeineTree.Node[], java.lang.String)
	 */
	public NodeActionResult loadByLabel(final Node[] nodes, final String label)
	{
		ActionRunner runner = new ActionRunner(nodes) 
		{
			public NodeActionResult execute(NodeActionHandler handler, Node[] nodesHandled) 
			{
				return handler.loadByLabel(nodesHandled, label);
			}
		};
		return runner.execute();
	}
	
	
	
	
	/**
	 * Loads the current version of the object(s) from each node through
	 * the node's own handler.
	 * 
	 * @param nodes
	 * @see com.talrero.caffeine.tree.NodeActionHandler#loadCurrentVersion(com.talrero.caffeine.tree.CaffeineTree.Node[])
	 */
	public NodeActionResult loadCurrentVersion(final Node[] nodes)
	{
		ActionRunner runner = new ActionRunner(nodes) 
		{
			public NodeActionResult execute(NodeActionHandler handler, Node[] nodesHandled) 
			{
				return handler.loadCurrentVersion(nodesHandled);
			}
		};
		return runner.execute();
	}	


	
	/**
	 *
	 * @see com.talrero.caffeine.tree.NodeActionHandler#getDependants(com.talrero.caffeine.tree.CaffeineTree.Node[], java.lang.String[])
	 */
	public NodeActionResult getDependants(final Node[] someNodes,
																				 final String[] someResultsToExclude)
	{
		// GET_DEPENDANTS and GET_REFERENCES share one overload, and the exclusion array goes
		// unchanged to every group.
		return dispatchAction(someNodes, someResultsToExclude, NodeAction.GET_DEPENDANTS);
	}


	/**
	 *
	 * @see com.talrero.caffeine.tree.NodeActionHandler#getReferences(com.talrero.caffeine.tree.CaffeineTree.Node[], java.lang.String[])
	 */
	public NodeActionResult getReferences(final Node[] someNodes,
																				 final String[] someResultsToExclude)
	{
		return dispatchAction(someNodes, someResultsToExclude, NodeAction.GET_REFERENCES);
	}


	
	
	/**
	 * For actions that include a target node, an insert mode and 
	 * an array of source nodes.
	 * 
	 * @param someNodes
	 * @param theTargetNode
	 * @param insertMode
	 * @param action
	 * @return NodeActionResult
	 */
	protected NodeActionResult dispatchAction(final Node[] someNodes, 
						  				 												 final Node theTargetNode, 
						  				 												 final InsertMode insertMode, 
						  				 												 final NodeAction action)
	{

		List resultsBuffer = new ArrayList();
		
		Map handlerToNodeListMap = createHandlerToNodesMap(someNodes);
		Iterator iterator = handlerToNodeListMap.keySet().iterator();

		while (iterator.hasNext())
		{
			NodeActionHandler handler = (NodeActionHandler)iterator.next();
			Node[] nodes = getNodes(handlerToNodeListMap, handler);
			
			// Actions are matched by reference against the NodeAction constants. An action other
			// than PASTE or MOVE calls no handler, leaves the buffer empty and so yields
			// SUCCEEDED.
			if (action==NodeAction.PASTE)
			{
				resultsBuffer.add(handler.pasteNodes(nodes, theTargetNode, insertMode));
			}
			else if (action==NodeAction.MOVE) 
			{
				resultsBuffer.add(handler.moveNodes(nodes, theTargetNode, insertMode));
			}
			
		}
		
		return aggregateNodeActionResults(resultsBuffer);
	}
	
	
	
	protected NodeActionResult dispatchAction(final Node[] someNodes, 
	  				 													final String[] someResultsToExclude, 
	  				 													final NodeAction action)
	{

		List resultsBuffer = new ArrayList();
		
		Map handlerToNodeListMap = createHandlerToNodesMap(someNodes);
		Iterator iterator = handlerToNodeListMap.keySet().iterator();

		while (iterator.hasNext())
		{
			NodeActionHandler handler = (NodeActionHandler)iterator.next();
			Node[] nodes = getNodes(handlerToNodeListMap, handler);
			
			// Only GET_DEPENDANTS and GET_REFERENCES call a handler here; any other action returns
			// SUCCEEDED without doing anything.
			if (action==NodeAction.GET_DEPENDANTS)
			{
				resultsBuffer.add(handler.getDependants(nodes, someResultsToExclude));
			}
			else if (action==NodeAction.GET_REFERENCES) 
			{
				resultsBuffer.add(handler.getReferences(nodes, someResultsToExclude));
			}
			
		}
		
		return aggregateNodeActionResults(resultsBuffer);
	}	
	
	
										   

	protected NodeActionResult dispatchAction(final Node aNode, final String newFullName,  
			                                         final NodeAction action)
	{
		// Any action but RENAME throws IllegalArgumentException before a handler is looked up.
		if (action!=NodeAction.RENAME)
		{
			throw new IllegalArgumentException();
		}
		
		// The handler comes from the node itself, so the result is exactly what that one handler
		// returns.
		return aNode.getActionHandler().renameNode(aNode, newFullName);
	}	

	
	
	
	protected NodeActionResult dispatchAction(final Node[] someNodes, final NodeAction action, String description)
	{
		List resultsBuffer = new ArrayList();
		
		Map handlerToNodeListMap = createHandlerToNodesMap(someNodes);
		Iterator iterator = handlerToNodeListMap.keySet().iterator();

		while (iterator.hasNext())
		{
			NodeActionHandler handler = (NodeActionHandler)iterator.next();
			Node[] nodes = getNodes(handlerToNodeListMap, handler);
			
			// UNLOCK is the only action this overload handles, since it is the only one that
			// carries a description.
			if (action==NodeAction.UNLOCK)
			{
				resultsBuffer.add(handler.unlockNodes(nodes, description));
			}
		}
		
		return aggregateNodeActionResults(resultsBuffer);
	}
	
		
	
	

	protected NodeActionResult dispatchAction(final Node[] someNodes, final NodeAction action)
	{
		List resultsBuffer = new ArrayList();
		
		Map handlerToNodeListMap = createHandlerToNodesMap(someNodes);
		Iterator iterator = handlerToNodeListMap.keySet().iterator();

		while (iterator.hasNext())
		{
			NodeActionHandler handler = (NodeActionHandler)iterator.next();
			Node[] nodes = getNodes(handlerToNodeListMap, handler);
			
			// Serves both LOCK and DELETE; other actions leave the buffer empty and therefore give
			// SUCCEEDED.
			if (action==NodeAction.LOCK)
			{
				resultsBuffer.add(handler.lockNodes(nodes));
			}
			else if (action==NodeAction.DELETE) 
			{
				resultsBuffer.add(handler.deleteNodes(nodes));
			}
		}
		
		return aggregateNodeActionResults(resultsBuffer);
	}
		
		
		
	
	/**
	 * @param handlerToNodeListMap
	 * @param handler
	 * @return the nodes mapped to the handler
	 */
	private Node[] getNodes(Map handlerToNodeListMap, NodeActionHandler handler)
	{
		// Callers iterate the map's own key set, so the key is always present and nodeList is
		// never null here.
		List nodeList = (List)handlerToNodeListMap.get(handler);
		Node[] nodes = new Node[nodeList.size()];
		// Copies into a Node[] of the exact size, because toArray() without an argument returns
		// Object[], which cannot be cast to Node[].
		System.arraycopy(nodeList.toArray(), 0, nodes, 0, nodeList.size());
		return nodes;
	}


	
	/**
	 * Reduces a list of individual NodeActionResult objects to a single object:
	 * the first one that is not SUCCEEDED, or SUCCEEDED when there is none.
	 * 
	 * @param resultsBuffer
	 * @return NodeActionResult
	 */
	private NodeActionResult aggregateNodeActionResults(List resultsBuffer)
	{
		NodeActionResult aggregatedResult = null;
		
		IData actionResultsData = IDataFactory.create();
		actionResultsData.getCursor();
		
		Iterator iterator = resultsBuffer.iterator();
		while (iterator.hasNext())
		{
			NodeActionResult nodeActionResult = (NodeActionResult)iterator.next();
			// A result other than SUCCEEDED is kept, so a later success cannot hide a failure.
			if (aggregatedResult == null || aggregatedResult == NodeActionResult.SUCCEEDED)
			{
				// Trace for [SUCCEEDED, R, SUCCEEDED]: the first SUCCEEDED is replaced by R, and R
				// is kept from then on. A null entry is replaced by the next one. An empty list
				// leaves null, which the return turns into SUCCEEDED. SUCCEEDED is compared by
				// reference.
				aggregatedResult = nodeActionResult; 
			}
		}
		
		return (aggregatedResult==null) ? NodeActionResult.SUCCEEDED : aggregatedResult;
	}
	
	
	
	
	
	/**
	 * Builds a Map with the combination <NodeActionHandler: nodes[] > from an array of 
	 * diverse Node objects, e.g. with may hold a reference to diverse NodeActionHandler
	 * instances.
	 * 
	 * @param someNodes an array of diverse Node objects
	 * @return Map 
	 */
	private Map createHandlerToNodesMap(Node[] someNodes) 
	{
		
		// An empty node array gives an empty map, so the dispatch loop makes no calls.
		Map handlerToNodesMap = new HashMap();

		for (int i=0; i<someNodes.length; i++)
		{
			Node someNode = someNodes[i];
			// Handlers are HashMap keys, so handlers equal under equals share one group. Nodes are
			// appended in array order, so each group follows input order.
			if (handlerToNodesMap.containsKey(someNode.getActionHandler())) 
			{
				List nodes = (List)handlerToNodesMap.get(someNode.getActionHandler());
				nodes.add(someNode);
			} 
			else 
			{
				List nodes = new ArrayList();
				nodes.add(someNode);
				handlerToNodesMap.put(someNode.getActionHandler(), nodes);
			}
		}
	
		return handlerToNodesMap;
		
	}	
	
	
	 private void setServerProxy(ServerProxy aServerProxy)
	{
		serverProxy = aServerProxy;
	}
		
	

}
