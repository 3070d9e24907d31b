package com.zoho.web.fileconversion;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONObject;
import org.json.JSONTokener;

/**
 * Builds the key tree of a JSON document: one JSONNode per leaf value (column), keyed by its
 * flattened key, and the paths from the deepest objects holding leaves up to the root.
 * Arrays add no level to the tree: objects inside an array hang under the array's key, and
 * primitive array elements become the columns key_0, key_1... beside the array's key.
 */
public class JSONNodeGenerator {

    Map<String, JSONNode> keyValMap = new LinkedHashMap<>();
    List<LinkedHashSet<JSONNode>> pathList;
    private File jsonFile;
    private Object rootJsonObj;

    JSONNodeGenerator() {
    }

    JSONNodeGenerator(File jsonFile) {
        this.jsonFile = jsonFile;
    }

    JSONNodeGenerator(JSONObject jsonObj) {
        this.rootJsonObj = jsonObj;
        addNodes(jsonObj, JSONNode.NULL_NODE, "");
    }

    void generateNodes() throws IOException {
        if (rootJsonObj == null && jsonFile != null) {
            try (Reader reader = new BufferedReader(new InputStreamReader(new FileInputStream(jsonFile), StandardCharsets.UTF_8))) {
                rootJsonObj = new JSONTokener(reader).nextValue();
            }
        }
        keyValMap.clear();
        pathList = null;
        addNodes(rootJsonObj, JSONNode.NULL_NODE, "");
    }

    private void addNodes(Object value, JSONNode parent, String baseKey) {
        if (value instanceof JSONArray) {
            addArrayNodes((JSONArray) value, parent, baseKey);
        } else if (value instanceof JSONObject) {
            JSONObject obj = (JSONObject) value;
            for (String key : obj.keySet()) {
                String updatedKey = baseKey.equals("") ? key : baseKey + "_" + key;
                JSONNode node = constructNode(parent, key);
                Object child = obj.opt(key);
                if (child instanceof JSONArray || child instanceof JSONObject) {
                    addNodes(child, node, updatedKey);
                } else {
                    addData(node, updatedKey, child);
                }
            }
        }
    }

    private void addArrayNodes(JSONArray arr, JSONNode parent, String baseKey) {
        for (int i = 0; i < arr.length(); i++) {
            Object child = arr.opt(i);
            if (child instanceof JSONArray || child instanceof JSONObject) {
                addNodes(child, parent, baseKey);
            } else {
                addData(constructNode(parent.getParent(), parent.getKey() + "_" + i), baseKey + "_" + i, child);
            }
        }
    }

    JSONNode constructNode(JSONNode parent, String key) {
        return new JSONNode(key, parent);
    }

    void addData(JSONNode node, String key, Object valToAdd) {
        if (!keyValMap.containsKey(key)) {
            keyValMap.put(key, node);
        }
    }

    // the object a leaf belongs to (primitives of a root array have none: the root stands for it)
    private static JSONNode holderOf(JSONNode leaf) {
        return leaf.getParent() == null ? JSONNode.NULL_NODE : leaf.getParent();
    }

    /**
     * @return for each deepest object holding leaves, its parent list (itself up to the root)
     */
    List<LinkedHashSet<JSONNode>> getEndNodePath() {
        if (pathList == null) {
            Set<JSONNode> holders = new LinkedHashSet<>();
            for (JSONNode leaf : keyValMap.values()) {
                holders.add(holderOf(leaf));
            }
            Set<JSONNode> ancestors = new HashSet<>();
            for (JSONNode holder : holders) {
                for (JSONNode par = holder.getParent(); par != null; par = par.getParent()) {
                    ancestors.add(par);
                }
            }
            pathList = new ArrayList<>();
            for (JSONNode holder : holders) {
                if (!ancestors.contains(holder)) {
                    pathList.add(holder.getParentList());
                }
            }
        }
        return pathList;
    }

    /**
     * @return the leaves (columns) held by the objects of the path, from the root down to its end
     */
    List<JSONNode> getNodes(LinkedHashSet<JSONNode> path) {
        List<JSONNode> fromRoot = new ArrayList<>(path);
        Collections.reverse(fromRoot);
        Set<JSONNode> nodes = new LinkedHashSet<>();
        for (JSONNode holder : fromRoot) {
            for (JSONNode leaf : keyValMap.values()) {
                if (holder.equals(holderOf(leaf))) {
                    nodes.add(leaf);
                }
            }
        }
        return new ArrayList<>(nodes);
    }

    Object getRootJsonObj() {
        return rootJsonObj;
    }
}
