package com.zoho.fileparser.json.denormalized;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;

import java.io.File;
import java.io.FileReader;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Builds the tree of {@link JSONNode}s of a JSON document: one leaf node for each key that holds a value, and the
 * parent nodes of the objects and arrays above them. Objects inside an array hang under the node of the array's key,
 * so that the rows of an array share their columns; the values of an array of primitives become the columns key_0, key_1, ...
 */
public class JSONNodeGenerator {

    /** leaf nodes by their key path (keys joined with "_"), in the order they were first met */
    Map<String, JSONNode> keyValMap = new LinkedHashMap<>();
    /** the paths from each deepest parent node up to the root, made by {@link #getEndNodePath()} */
    List<LinkedHashSet<JSONNode>> pathList;
    Object rootJsonObj;
    private File jsonFile;

    JSONNodeGenerator() {
    }

    JSONNodeGenerator(File jsonFile) {
        this.jsonFile = jsonFile;
    }

    /**
     * Reads the JSON file: keeps its content as the root object (org.json objects and arrays) and builds its nodes.
     */
    void generateNodes() throws Exception {
        try (Reader reader = new FileReader(jsonFile)) {
            rootJsonObj = readValue(JsonParser.parseReader(reader), JSONNode.NULL_NODE, "");
        }
    }

    private Object readValue(JsonElement element, JSONNode node, String baseKey) {
        if (element.isJsonObject()) {
            JSONObject jsonObject = new JSONObject();
            for (Map.Entry<String, JsonElement> entry : element.getAsJsonObject().entrySet()) {
                String key = entry.getKey();
                String updatedKey = baseKey.isEmpty() ? key : baseKey + "_" + key;
                JSONNode childNode = constructNode(node, key);
                JsonElement value = entry.getValue();
                if (value.isJsonObject() || value.isJsonArray()) {
                    jsonObject.put(key, readValue(value, childNode, updatedKey));
                } else {
                    addData(childNode, updatedKey, null);
                    jsonObject.put(key, value.isJsonNull() ? JSONObject.NULL : value.getAsString());
                }
            }
            return jsonObject;
        }
        if (element.isJsonArray()) {
            JSONArray jsonArray = new JSONArray();
            int i = 0;
            for (JsonElement value : element.getAsJsonArray()) {
                if (value.isJsonObject() || value.isJsonArray()) {
                    jsonArray.put(readValue(value, node, baseKey));
                } else if (value.isJsonNull()) {
                    jsonArray.put(JSONObject.NULL);
                } else {
                    addData(constructNode(node.getParent(), node.getKey() + "_" + i), baseKey + "_" + i, null);
                    jsonArray.put(value.getAsString());
                }
                i++;
            }
            return jsonArray;
        }
        return element.isJsonNull() ? JSONObject.NULL : element.getAsString();
    }

    JSONNode constructNode(JSONNode parent, String key) {
        return new JSONNode(key, parent);
    }

    /**
     * Records a leaf node under its key path, the first time the path is met.
     */
    void addData(JSONNode node, String key, Object valToAdd) {
        keyValMap.putIfAbsent(key, node);
    }

    Object getRootJsonObj() {
        return rootJsonObj;
    }

    /**
     * Gives, for each deepest parent node (one that holds values and has no such node below it), the set of nodes
     * from it up to the root.
     */
    List<LinkedHashSet<JSONNode>> getEndNodePath() {
        if (pathList == null) {
            Set<JSONNode> parents = new LinkedHashSet<>();
            for (JSONNode leaf : keyValMap.values()) {
                if (leaf.getParent() != null) {
                    parents.add(leaf.getParent());
                }
            }
            pathList = new ArrayList<>();
            for (JSONNode parent : parents) {
                boolean deepest = true;
                for (JSONNode other : parents) {
                    if (other.isDescendant(parent)) {
                        deepest = false;
                        break;
                    }
                }
                if (deepest) {
                    pathList.add(parent.getParentList());
                }
            }
        }
        return pathList;
    }

    /**
     * Gives the leaf nodes whose parent is on the given path, in the order they were met.
     */
    List<JSONNode> getNodes(LinkedHashSet<JSONNode> path) {
        List<JSONNode> nodes = new ArrayList<>();
        for (JSONNode leaf : keyValMap.values()) {
            if (path.contains(leaf.getParent())) {
                nodes.add(leaf);
            }
        }
        return nodes;
    }
}
