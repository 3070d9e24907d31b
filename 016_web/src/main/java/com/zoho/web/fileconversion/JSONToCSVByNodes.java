package com.zoho.web.fileconversion;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.csv.CSVPrinter;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Flattens a JSON document into rows of the given nodes (columns), following the given paths:
 * each object of an array on a path gives its own rows, sibling arrays are combined row by row
 * (every row of one with every row of the other) and the values of the enclosing objects are
 * repeated on each row. Rows are printed to the CSVPrinter, else kept in list.
 */
public class JSONToCSVByNodes {

    List<List<Comparable>> list = new ArrayList<>();
    Object rootJSonObj;

    private final List<JSONNode> nodes;
    private final Map<JSONNode, Integer> columnIndex = new HashMap<>();
    private final Set<JSONNode> pathNodes = new HashSet<>();
    private final boolean printRows;
    private final CSVPrinter csvPrinter;

    JSONToCSVByNodes(List<JSONNode> nodes, LinkedHashSet<JSONNode> path, JSONNode endNode, Object rootJSonObj, boolean parseAll, boolean printRows) {
        this(nodes, Collections.singletonList(path), Collections.singleton(endNode), rootJSonObj, parseAll, printRows, null);
    }

    JSONToCSVByNodes(List<JSONNode> nodes, List<LinkedHashSet<JSONNode>> paths, Set<JSONNode> endNodes, Object rootJSonObj, boolean parseAll, boolean printRows, CSVPrinter csvPrinter) {
        this.nodes = nodes;
        this.rootJSonObj = rootJSonObj;
        // parseAll (no column filter) needs no own handling: the rows only hold the given nodes
        this.printRows = printRows;
        this.csvPrinter = csvPrinter;
        for (int i = 0; i < nodes.size(); i++) {
            columnIndex.put(nodes.get(i), i);
        }
        for (Set<JSONNode> path : paths) {
            pathNodes.addAll(path);
        }
        for (JSONNode endNode : endNodes) {
            if (endNode != null) {
                pathNodes.addAll(endNode.getParentList());
            }
        }
    }

    void readAndWrite() {
        List<Comparable[]> rows;
        if (rootJSonObj instanceof JSONObject) {
            rows = rowsOfObject((JSONObject) rootJSonObj, JSONNode.NULL_NODE);
        } else if (rootJSonObj instanceof JSONArray) {
            rows = rowsOfArray((JSONArray) rootJSonObj, JSONNode.NULL_NODE);
        } else {
            return;
        }
        for (Comparable[] row : rows) {
            if (printRows && csvPrinter != null) {
                for (Comparable value : row) {
                    csvPrinter.print(value == null ? "" : value.toString());
                }
                csvPrinter.println();
            } else {
                list.add(new ArrayList<>(Arrays.asList(row)));
            }
        }
    }

    private List<Comparable[]> rowsOfObject(JSONObject obj, JSONNode parent) {
        List<Comparable[]> rows = new ArrayList<>();
        rows.add(new Comparable[nodes.size()]);
        for (String key : obj.keySet()) {
            Object value = obj.opt(key);
            JSONNode node = new JSONNode(key, parent);
            if (value instanceof JSONObject) {
                if (pathNodes.contains(node)) {
                    rows = combine(rows, rowsOfObject((JSONObject) value, node));
                }
            } else if (value instanceof JSONArray) {
                rows = combine(rows, rowsOfArray((JSONArray) value, node));
            } else {
                Integer col = columnIndex.get(node);
                if (col != null) {
                    for (Comparable[] row : rows) {
                        row[col] = toComparable(value);
                    }
                }
            }
        }
        return rows;
    }

    private List<Comparable[]> rowsOfArray(JSONArray arr, JSONNode node) {
        List<Comparable[]> rows = new ArrayList<>();
        Comparable[] values = new Comparable[nodes.size()];
        boolean onPath = pathNodes.contains(node);
        for (int i = 0; i < arr.length(); i++) {
            Object value = arr.opt(i);
            if (value instanceof JSONObject) {
                if (onPath) {
                    rows.addAll(rowsOfObject((JSONObject) value, node));
                }
            } else if (value instanceof JSONArray) {
                rows.addAll(rowsOfArray((JSONArray) value, node));
            } else {
                Integer col = columnIndex.get(new JSONNode(node.getKey() + "_" + i, node.getParent()));
                if (col != null) {
                    values[col] = toComparable(value);
                }
            }
        }
        if (rows.isEmpty()) {
            rows.add(values);
        } else {
            rows = combine(rows, Collections.singletonList(values));
        }
        return rows;
    }

    // every row of the first list completed with every row of the second
    private static List<Comparable[]> combine(List<Comparable[]> rows, List<Comparable[]> others) {
        if (others.isEmpty()) {
            return rows;
        }
        List<Comparable[]> result = new ArrayList<>(rows.size() * others.size());
        for (Comparable[] row : rows) {
            for (Comparable[] other : others) {
                Comparable[] merged = row.clone();
                for (int i = 0; i < other.length; i++) {
                    if (other[i] != null) {
                        merged[i] = other[i];
                    }
                }
                result.add(merged);
            }
        }
        return result;
    }

    private static Comparable toComparable(Object value) {
        if (value == null || value == JSONObject.NULL) {
            return null;
        }
        return value instanceof Comparable ? (Comparable) value : value.toString();
    }
}
