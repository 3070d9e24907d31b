/*
 * Names one element of a path through nested JSON: a key plus an optional parent, so a chain of
 * nodes spells the path from the root. Nodes are equal by path: hashCode hashes the dot-joined
 * whole key, equals compares the root-first key lists, and both values are cached on first use.
 * NULL_NODE is a shared sentinel that equals only itself and is treated like no parent by
 * getWholeKey.
 */
package com.zoho.web.fileconversion;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;

public class JSONNode {
    public static final JSONNode NULL_NODE = new JSONNode("");
    private final String key;
    private final JSONNode parent;
    private String str = null;
    private int hc = -1;
    private ArrayList dataList = null;

    JSONNode(String name) {
        this(name, null);
    }

    JSONNode(String name, JSONNode parent) {
        this.key = name;
        this.parent = parent;
    }

    public String getKey() {
        return this.key;
    }

    JSONNode getParent() {
        return this.parent;
    }

    private boolean parentNotNullCheck() {
        return this.parent != null && this.parent != NULL_NODE;
    }

    /**
     * Example: a node b whose parent is a node a with no parent gives a.b.
     */
    public String getWholeKey() {
        return this.parentNotNullCheck() ? this.parent.getWholeKey() + "." + this.key : this.key;
    }

    /**
     * Returns this node first, then each ancestor, nearest first, up to the root.
     */
    LinkedHashSet<JSONNode> getParentList() {
        LinkedHashSet<JSONNode> plList = new LinkedHashSet<>();
        plList.add(this);

        for(JSONNode tempParent = this.parent; tempParent != null; tempParent = tempParent.getParent()) {
            plList.add(tempParent);
        }

        return plList;
    }

    /**
     * Builds the root-first key list once by copying the parent's list and appending this key;
     * later calls return the same list.
     */
    ArrayList getDataList() {
        if (this.dataList == null) {
            if (this.parent != null) {
                this.dataList = (ArrayList)this.parent.getDataList().clone();
            } else {
                this.dataList = new ArrayList();
            }

            this.dataList.add(this.key);
        }

        return this.dataList;
    }

    /**
     * Recurses to the root before adding, so keys land in the list root first.
     */
    private void addKey(List dataList) {
        if (this.parent != null) {
            this.parent.addKey(dataList);
        }

        dataList.add(this.key);
    }

    @Override
    public String toString() {
        if (this.str == null) {
            // Example: the path a, b renders as ["a","b"]; the text is computed once.
            JSONArray ar = new JSONArray(this.getDataList());
            this.str = ar.toString();
        }

        return this.str;
    }

    @Override
    public int hashCode() {
        // -1 means not yet computed, so a whole key that hashes to -1 is rehashed on every call.
        if (this.hc == -1) {
            this.hc = this.getWholeKey().hashCode();
        }

        return this.hc;
    }

    @Override
    public boolean equals(Object ob) {
        if (this == NULL_NODE) {
            return ob == NULL_NODE;
        } else if (ob instanceof JSONNode && this.hashCode() == ob.hashCode()) {
            JSONNode ip = (JSONNode)ob;
            return this.getDataList().equals(ip.getDataList());
        } else {
            return false;
        }
    }

    /**
     * Walks up from the nearest parent and returns true at the first ancestor equal to node; the
     * node itself is not tested.
     */
    boolean isDescendant(JSONNode node) {
        JSONNode pr = this;
        while (pr.parent != null) {
            pr = pr.parent;
            if (node.equals(pr)) {
                return true;
            }
        }

        return false;
    }
}
