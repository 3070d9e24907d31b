package com.zoho.fileparser.json.denormalized;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Narrows each record's nodes to the allowed set, consuming one end node per call.
 */
public class NodeFilterFileUtil {
    private final Set<JSONNode> endNodes;
    private final Set<JSONNode> allowedNodes;

    NodeFilterFileUtil(Set<JSONNode> allowedNodes){
        endNodes = JSONDenormalizedParser.findEndNodes(allowedNodes);
        this.allowedNodes = allowedNodes;
    }

    /**
     * <p>
     * Removes the first end node found in the given path set from the end node set,
     * then filters the given node list based on the allowed node set.
     * NULL is returned if the output list is empty.
     * </p>
     * @param allNodes A List of all nodes that was provided for the recent record
     * @param path A Set of nodes traversed to reach the recent record, This may or may not be filtered
     * @return Nodes from the given list that are present in the allowed node set
     */
    List<JSONNode> getFilteredNodes(List<JSONNode> allNodes, Set<JSONNode> path) {
        Iterator<JSONNode> ite = endNodes.iterator();
        while (ite.hasNext()){
            JSONNode endNode = ite.next();
            // At most one end node is removed per call. This mutates the set returned by
            // findEndNodes.
            if(path.contains(endNode)){
                ite.remove();
                break;
            }
        }
        List<JSONNode> filteredNodes = new ArrayList<>();
        // The output keeps the order of allNodes, including duplicates.
        for(JSONNode node : allNodes) {
            if(allowedNodes.contains(node)) {
                filteredNodes.add(node);
            }
        }
        // Callers get null, not an empty list, when nothing is allowed.
        if(filteredNodes.isEmpty()){
            return null;
        }
        return filteredNodes;
    }
}
