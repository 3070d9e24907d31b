/*
 * Wraps a metadata JSON object whose "tables" entry maps each table name to a definition with
 * optional "keys" (holding "primaryKey" and "foreignKey" maps), "columns" (each column mapping to
 * an object with a "dataType" entry) and "isParentTable". getTable reads one definition into a
 * fresh Table, and updateTable writes a Table back in the same layout, replacing any entry of that
 * name. containsTable, getTablesList and getParentTableName query the same map. The table methods
 * read "tables" through getMetaJSONObject on each call, so a later setMetaJSONObject changes what
 * they see. They cast "tables" with no null check, so the object must hold that entry.
 */
package com.zoho.jsonparser.json.components;

import com.zoho.jsonparser.json.adapter.JSONOrderedObject;
import com.zoho.jsonparser.json.components.util.ZJSONManagerConstants;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

/**
 * Internal implementation of {@code ZJSONMetaData}, backed by a metadata json object holding the table definitions
 */
class MetaData extends ZJSONMetaData implements ZJSONManagerConstants
{
    /**
     * The backing object is held by reference, so changes made by updateTable and deleteTable land
     * in the object the caller passed in.
     */
    private JSONOrderedObject metaJSONObject;
    public MetaData(JSONOrderedObject metaJSONObject)
    {
        this.metaJSONObject = metaJSONObject;
    }
    /**
     * Only wraps the given object; it does not check that a "tables" entry exists.
     */
    public static ZJSONMetaData getZJSONMetaData(JSONOrderedObject metaJSONObject)
    {
        ZJSONMetaData obj = new MetaData(metaJSONObject);
        return obj;
    }
    @Override
    public JSONOrderedObject getMetaJSONObject()
    {
        return metaJSONObject;
    }

    @Override
    public void setMetaJSONObject( JSONOrderedObject metaJSONObject){
        this.metaJSONObject = metaJSONObject;
    }
    @Override
    public Set<String> getTablesList()
    {
        JSONOrderedObject tableslist = (JSONOrderedObject) this.getMetaJSONObject().get("tables");
        Set<String> tables = tableslist.keySet();
        return tables;
    }

    @Override
    public ZJSONTable getTable( String tableName)
    {
        // The Table is created before the lookup, but it is returned only when the name exists; an
        // unknown name yields null.
        ZJSONTable zajsonTable =  new Table();
        JSONOrderedObject tableslist = (JSONOrderedObject) this.getMetaJSONObject().get("tables");
        if(tableslist.containsKey(tableName))
        {
            JSONOrderedObject table = (JSONOrderedObject) tableslist.get(tableName);
            if(table.containsKey("keys"))
            {
                JSONOrderedObject keys = (JSONOrderedObject) table.get("keys");
                if(keys.containsKey("primaryKey"))
                {
                    JSONOrderedObject pkKey = (JSONOrderedObject) keys.get("primaryKey");
                    // Each primary key value is stored through toString, so a non-string value is
                    // kept as its string form, and a null value throws NullPointerException.
                    for(String key: (Set<String>) pkKey.keySet())
                    {
                        zajsonTable.addPrimaryKey(key, pkKey.get(key).toString());
                    }
                }
                if(keys.containsKey("foreignKey"))
                {
                    JSONOrderedObject fkKey = (JSONOrderedObject) keys.get("foreignKey");
                    for(String key: (Set<String>) fkKey.keySet())
                    {
                        zajsonTable.addForeignKey(key, fkKey.get(key).toString());
                    }
                }
            }
            if(table.containsKey("columns"))
            {
                // Column names are collected into col in iteration order while addColumn fills
                // Table's HashMap, which does not keep order; setColumnsList keeps that order.
                JSONOrderedObject columnsList = (JSONOrderedObject) table.get("columns");
                Iterator<String> it = columnsList.keySet().iterator();
                List<String> col = new ArrayList<>();
                while (it.hasNext())
                {
                    String key = it.next();
                    JSONOrderedObject datatype = (JSONOrderedObject) columnsList.get(key);
                    // Each column definition must be an object with a "dataType" entry; a missing
                    // entry throws NullPointerException at toString.
                    zajsonTable.addColumn( key, datatype.get("dataType").toString());
                    col.add(key);
                }
                zajsonTable.setColumnsList(col);
            }
            // When the flag is absent, the Table keeps its default of false.
            if(table.containsKey("isParentTable")){
                zajsonTable.setIsParentTable((Boolean) table.get("isParentTable"));
            }
            zajsonTable.setTableName(tableName);
            return zajsonTable;
        }
        return null;
    }

    @Override
    public void updateTable( ZJSONTable zajsonTable)
    {
        JSONOrderedObject meta = this.getMetaJSONObject();
        JSONOrderedObject tableslist = (JSONOrderedObject) meta.get("tables");
        // The definition is rebuilt from scratch, so any entry besides keys, columns and
        // isParentTable is dropped when the table is replaced below.
        JSONOrderedObject table = new JSONOrderedObject();
        JSONOrderedObject keys = new JSONOrderedObject();
        JSONOrderedObject primaryKey = new JSONOrderedObject();
        JSONOrderedObject foreignKey = new JSONOrderedObject();
        HashMap<String,String> pkKey = zajsonTable.getPrimaryKey();
        pkKey.forEach((key,value) -> {
            primaryKey.put(key,value);
        });
        HashMap<String,String> fkKey = zajsonTable.getForeignKey();
        fkKey.forEach((key,value) -> {
            foreignKey.put(key,value);
        });
        // Empty key maps are left out. getTable then finds no "primaryKey" or "foreignKey", which
        // gives the same empty maps.
        if (primaryKey.size()>0) {
            keys.put("primaryKey",primaryKey);
        }
        if (foreignKey.size()>0) {
            keys.put("foreignKey",foreignKey);
        }
        JSONOrderedObject columns = new JSONOrderedObject();
        HashMap<String,String> col = zajsonTable.getColumns();
        // Columns are written in HashMap order, not from getColumnsList, so the stored column
        // order can differ from the list the Table held.
        col.forEach((key,value) -> {
            JSONOrderedObject dataType = new JSONOrderedObject();
            dataType.put("dataType", value);
            columns.put(key,dataType);
        });
        if(keys.size()>0){
            table.put("keys", keys);
        }
        if (columns.size()>0) {
            table.put("columns", columns);
        }
        // The flag is always written, as true or false.
        if(zajsonTable.IsParentTable()){
            table.put("isParentTable", true);
        }
        else{
            table.put("isParentTable", false);
        }
        // Overwrites any existing table with the same name; "tables" is the same object read
        // above.
        tableslist.put(zajsonTable.getTableName(), table);
        meta.put("tables",tableslist);
        this.setMetaJSONObject(meta);
    }
    /**
     * Returns true and removes the entry only when containsTable finds the name; otherwise the
     * metadata is left unchanged.
     */
    private boolean deleteTable( String tableName){
        JSONOrderedObject meta = this.getMetaJSONObject();
        JSONOrderedObject tableslist = (JSONOrderedObject) meta.get("tables");
        if(containsTable(tableName)) {
            tableslist.remove(tableName);
            meta.put("tables", tableslist);
            this.setMetaJSONObject(meta);
            return true;
        }
        return false;
    }

    @Override
    public boolean containsTable( String tableName){
        JSONOrderedObject meta = this.getMetaJSONObject();
        JSONOrderedObject tableslist = (JSONOrderedObject) meta.get("tables");
        return tableslist.containsKey(tableName);
    }
    @Override
    public String getParentTableName() {
        // Returns the first table flagged as parent in the key set's iteration order, or null when
        // none is flagged. Each step builds a full Table through getTable.
        Set tablesList = this.getTablesList();
        for (String tableName : (Set<String>) tablesList){
            ZJSONTable zajsonTable = this.getTable(tableName);
            if(zajsonTable.IsParentTable())
                return tableName;
        }
        return null;
    }

}
