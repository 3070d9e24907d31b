package com.zoho.fileparser.json.denormalized;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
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
 * Flattens a JSON value into rows of the given column nodes. Each object gives one row of its values; an array of
 * objects above a column gives one row per element, joined with the values of the objects around it, and two such
 * arrays side by side give every pairing of their rows (as {@link DataHolderUtil#merge} joins the rows of two paths).
 * The rows go to the CSV printer when there is one, else to {@link #list}.
 */
public class JSONToCSVByNodes {

    List<List<Comparable>> list = new ArrayList<>();
    Object rootJSonObj;
    private final Map<JSONNode, Integer> columnIndex = new HashMap<>();
    private final Set<JSONNode> parentNodes = new HashSet<>();
    private final int columnCount;
    private final CSVPrinter csvPrinter;

    JSONToCSVByNodes(List<JSONNode> nodes, LinkedHashSet<JSONNode> path, JSONNode endNode, Object rootJSonObj, boolean parseAll, boolean isStreaming) {
        this(nodes, List.of(path), Set.of(endNode), rootJSonObj, parseAll, isStreaming, null);
    }

    /**
     * The paths and end nodes name the parent nodes of the columns; the rows split on the arrays at every parent node
     * of a column, which are found from the columns themselves.
     */
    JSONToCSVByNodes(List<JSONNode> nodes, List<LinkedHashSet<JSONNode>> paths, Set<JSONNode> endNodes, Object rootJSonObj, boolean parseAll, boolean isStreaming, CSVPrinter csvPrinter) {
        this.rootJSonObj = rootJSonObj;
        this.csvPrinter = csvPrinter;
        this.columnCount = nodes.size();
        for (int i = 0; i < nodes.size(); i++) {
            columnIndex.put(nodes.get(i), i);
            JSONNode parent = nodes.get(i).getParent();
            while (parent != null) {
                parentNodes.add(parent);
                parent = parent.getParent();
            }
        }
    }

    void readAndWrite() throws IOException {
        for (Comparable[] row : getRows(rootJSonObj, JSONNode.NULL_NODE)) {
            if (csvPrinter != null) {
                JSONDenormalizedParser.writeSingleRowAsCSV(csvPrinter, Arrays.asList(row));
            } else {
                list.add(new ArrayList<>(Arrays.asList(row)));
            }
        }
    }

    private List<Comparable[]> getRows(Object value, JSONNode node) {
        List<Comparable[]> rows = new ArrayList<>();
        if (value instanceof JSONArray) {
            for (Object element : (JSONArray) value) {
                rows.addAll(getRows(element, node));
            }
        } else if (value instanceof JSONObject) {
            JSONObject jsonObject = (JSONObject) value;
            rows.add(new Comparable[columnCount]);
            for (String key : jsonObject.keySet()) {
                Object child = jsonObject.get(key);
                JSONNode childNode = new JSONNode(key, node);
                if (child instanceof JSONArray) {
                    JSONArray array = (JSONArray) child;
                    for (int i = 0; i < array.length(); i++) {
                        setValue(rows, new JSONNode(key + "_" + i, node), array.get(i));
                    }
                } else {
                    setValue(rows, childNode, child);
                }
                if ((child instanceof JSONArray || child instanceof JSONObject) && parentNodes.contains(childNode)) {
                    rows = join(rows, getRows(child, childNode));
                }
            }
        }
        return rows;
    }

    private void setValue(List<Comparable[]> rows, JSONNode node, Object value) {
        Integer index = columnIndex.get(node);
        if (index == null || value == JSONObject.NULL || value instanceof JSONObject || value instanceof JSONArray) {
            return;
        }
        for (Comparable[] row : rows) {
            row[index] = value.toString();
        }
    }

    private List<Comparable[]> join(List<Comparable[]> rows, List<Comparable[]> childRows) {
        if (childRows.isEmpty()) {
            return rows;
        }
        List<Comparable[]> joined = new ArrayList<>(rows.size() * childRows.size());
        for (Comparable[] row : rows) {
            for (Comparable[] childRow : childRows) {
                Comparable[] newRow = row.clone();
                for (int i = 0; i < columnCount; i++) {
                    if (childRow[i] != null) {
                        newRow[i] = childRow[i];
                    }
                }
                joined.add(newRow);
            }
        }
        return joined;
    }
}
