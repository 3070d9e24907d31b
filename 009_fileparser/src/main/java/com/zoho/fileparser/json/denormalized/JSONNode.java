/*
 * Names a position in a JSON tree by its key and parent, with NULL_NODE as the shared root. Two
 * nodes are equal when their root-first key lists match, and the hash comes from the dotted path.
 * The string, the hash and the key list are each computed once and cached.
 */
package com.zoho.fileparser.json.denormalized;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;

import org.json.JSONArray;

public class JSONNode
{
    public static final JSONNode NULL_NODE = new JSONNode("");

    private final String key;

    private final JSONNode parent;

    /**
     * hc uses -1 to mean not yet computed, so a path whose hash is -1 is recomputed on each call.
     */
    private String str = null;
    private int hc = -1;
    private ArrayList dataList = null;

    JSONNode(String name)
    {
        this(name, null);
    }

    JSONNode(String name, JSONNode parent)
    {
        key = name;
        this.parent = parent;
    }

    public String getKey()
    {
        return key;
    }

    JSONNode getParent()
    {
        return parent;
    }

    private boolean parentNotNullCheck()
    {
        return parent != null && parent != NULL_NODE;
    }

    /**
     * Dotted path that leaves out NULL_NODE: a under NULL_NODE with child b gives "a.b".
     */
    public String getWholeKey()
    {
        if (parentNotNullCheck())
        {
            return parent.getWholeKey() + "." + key;
        }
        else
        {
            return key;
        }
    }

    /**
     * The node itself first, then each ancestor up to the top, NULL_NODE included.
     */
    LinkedHashSet<JSONNode> getParentList()
    {
        LinkedHashSet<JSONNode> plList = new LinkedHashSet<>();
        plList.add(this);
        JSONNode tempParent = parent;
        while (tempParent != null)
        {
            plList.add(tempParent);
            tempParent = tempParent.getParent();
        }
        return plList;
    }

    /**
     * Root-first keys, including the root's, cloned from the parent's cache so the parent's list
     * stays untouched. The cached list itself is returned, so callers must not modify it.
     */
    ArrayList getDataList()
    {
        if (dataList == null)
        {
            if (parent != null)
            {
                dataList = (ArrayList) parent.getDataList().clone();
            }
            else
            {
                dataList = new ArrayList();
            }
            dataList.add(key);
        }
        return dataList;
    }

    private void addKey(List dataList)
    {
        if (parent != null)
        {
            parent.addKey(dataList);
        }
        dataList.add(key);
    }

    @Override
    public String toString()
    {
        if (str == null)
        {
            JSONArray jsonArray = new JSONArray(getDataList());
            str = jsonArray.toString();
        }
        return str;
    }

    @Override
    public int hashCode()
    {
        if (hc == -1)
        {
            hc = getWholeKey().hashCode();
        }
        return hc;
    }

    @Override
    public boolean equals(Object other)
    {
        if (this == NULL_NODE)
        {
            return other == NULL_NODE;
        }
        else if (other instanceof JSONNode)
        {
            // A single key "a.b" hashes like the chain a, b; the key-list comparison below tells
            // them apart.
            if (this.hashCode() != other.hashCode())
            {
                return false;
            }
            JSONNode otherNode = (JSONNode) other;
            return this.getDataList().equals(otherNode.getDataList());
        }
        else
        {
            return false;
        }
    }

    /**
     * True only for a strict ancestor; a node is not its own descendant.
     */
    boolean isDescendant(JSONNode node)
    {
        JSONNode current = this;
        while (current.parent != null)
        {
            current = current.parent;
            if (node.equals(current))
            {
                return true;
            }
        }
        return false;
    }
}
