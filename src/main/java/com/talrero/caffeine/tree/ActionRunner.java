package com.talrero.caffeine.tree;

import com.talrero.caffeine.tree.CaffeineTree.Node;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Utility class for running an action on the nodes that is affected by the user's
 * instructions to move, delete, etc...this will give us a range of nodes according to
 * the selection, sort them according to their handler instances and execute the proper
 * methods of the NodeActionHandler interface.
 * 
 *
 */
public abstract class ActionRunner
{
	private Node[] _nodes;

	/**
	 * Initializes an instance of ActionRunner.
	 * 
	 * @param nodes
	 */
	public ActionRunner(Node[] nodes)
	{
		super();
		this._nodes = nodes;
	}


	/**
	 * Computes the NodeActionResult for the type of action that has been requested on
	 * the nodes to be handled by their respective handlers.
	 * 
	 * @return NodeActionResult
	 */
	public NodeActionResult execute()
	{
		List results = new ArrayList();
		// this will "sort" multiple nodes according to their NodeActionHandler
		// handlerToNodes: NodeActionHandler => List([Node])
		Map handlerToNodes = new HashMap();
		// A null _nodes array throws here, while an empty array yields no groups and the aggregate
		// falls back to SUCCEEDED.
		for(int i = 0; i < _nodes.length; i++)
		{
			NodeActionHandler actionHandler = _nodes[i].getActionHandler();
			// Nodes sharing one handler instance land in one list, keeping their input order, so
			// each handler is called once per execute.
			List handledNodes = (List) handlerToNodes.get(actionHandler);
			if(handledNodes == null)
			{
				handledNodes = new ArrayList();
				handlerToNodes.put(actionHandler, handledNodes);
			}
			handledNodes.add(_nodes[i]);
		}
		// this will redispatch the nodes, depending on their handler
		Iterator hit = handlerToNodes.keySet().iterator();
		// HashMap iteration order is unspecified, so the order in which handlers run is not tied
		// to node order.
		while(hit.hasNext())
		{
			NodeActionHandler handler = (NodeActionHandler) hit.next();
			List nodesHandled = (List) handlerToNodes.get(handler);
			Node[] nodeArray = (Node[]) nodesHandled.toArray(new Node[0]);
			NodeActionResult result = execute(handler, nodeArray);
			results.add(result);
		}
		// aggregate them and send what we have back to the actual implementing method
		NodeActionResult toBeReturned = aggregateResults(results);
		return toBeReturned;
	}


	/**
	 * Executes a single operation on an array of nodes by the same
	 * NodeActionhandler instance.
	 * 
	 * @param handler
	 * @param nodesHandled
	 * @return NodeActionResult
	 */
	public abstract NodeActionResult execute(NodeActionHandler handler, Node[] nodesHandled);

	/**
	 * The first result that is not SUCCEEDED is returned, otherwise the last result; an empty
	 * list yields SUCCEEDED.
	 */
	private NodeActionResult aggregateResults(List results)
	{
		NodeActionResult aggregatedResult = null;
		Iterator it = results.iterator();
		while(it.hasNext())
		{
			aggregatedResult = (NodeActionResult)it.next();
			if(aggregatedResult != null && !NodeActionResult.SUCCEEDED.equals(aggregatedResult))
			{
				break;
			}
		}
		return (aggregatedResult==null) ? NodeActionResult.SUCCEEDED : aggregatedResult;
	}	

}
