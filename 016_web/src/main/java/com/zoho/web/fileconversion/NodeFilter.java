package com.zoho.web.fileconversion;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Picks from a row's nodes those in the allowed set, keeping allNodes order; returns null rather
 * than an empty list.
 */
public class NodeFilter {

	private final Set<JSONNode> endNodes;
	private final Set<JSONNode> allowedNodes;

	/**
	 * Construct NodeFilter with a set of allowed JSONNodes (i.e Allowed columns)
	 *
	 * @param allowedNodes
	 */
	NodeFilter(Set<JSONNode> allowedNodes) {
		endNodes = ZWebFileConversion.findEndNodes(allowedNodes);
		this.allowedNodes = allowedNodes;
	}

	/**
	 * Will do processing here and return filtered JSONNodes
	 *
	 * @param allNodes
	 * @param path
	 * @return null if nothing can be returned or List of JSONNodes filtered and allowed
	 */
	public List<JSONNode> getFilteredNodes(List<JSONNode> allNodes, Set<JSONNode> path) {

		// Drop the first end node that lies on this path
		for (Iterator<JSONNode> ite = endNodes.iterator(); ite.hasNext(); ) {
			JSONNode endNode = ite.next();
			if (path.contains(endNode)) {
				// endNodes persists across calls, so each matching call removes one more end node
				// for this instance.
				ite.remove();
				break;
			}
		}

		// now check for allowed
		List<JSONNode> filteredNodes = new ArrayList<>();
		for (JSONNode node : allNodes) {
			if (allowedNodes.contains(node)) {
				filteredNodes.add(node);
			}
		}

		if (filteredNodes.isEmpty()) {
			return null;
		}
		return filteredNodes;
	}
}
