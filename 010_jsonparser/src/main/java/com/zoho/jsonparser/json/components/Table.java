/*
 * Holds one table definition in memory: its name, a map from column name to data type, an ordered
 * column name list, primary and foreign key maps, and a parent flag. MetaData.getTable fills it
 * and MetaData.updateTable writes it back. Each key map stores a column name as its value. A
 * column counts as a lookup column when it appears as a value in either map, and lookup columns
 * cannot be removed. Getters return the live maps, and setters keep the caller's map or list
 * rather than a copy.
 */
package com.zoho.jsonparser.json.components;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

/**
 * Internal implementation of {@code ZJSONTable}, used to store table informations
 * like { Name , columns , primary key , foreign key }
 */
class Table extends ZJSONTable
{
    private String tableName;
    private HashMap<String,String> primaryKey = new HashMap();
    private HashMap<String,String> foreignKey = new HashMap();
    private HashMap<String,String> columns = new HashMap();
    /**
     * Kept apart from columns, because addColumn and removeColumn change only the map; this list
     * can therefore fall out of step with it.
     */
    private List<String> columnsList = new ArrayList();
    private boolean isParentTable;
    @Override
    public void addPrimaryKey(String tableName, String colName)
    {
        this.primaryKey.put(tableName,colName);
    }
    @Override
    public void removePrimaryKey(String tableName, String colName)
    {
        // The two-argument remove drops the entry only when the key maps to exactly this column
        // name.
        this.primaryKey.remove( tableName, colName);
    }
    @Override
    public void removeAllPrimaryKey()
    {
        this.primaryKey.clear();
    }
    @Override
    public void addForeignKey(String tableName, String colName)
    {
        this.foreignKey.put(tableName,colName);
    }
    @Override
    public void removeForeignKey(String tableName, String colName)
    {
        this.foreignKey.remove(tableName,colName);
    }
    @Override
    public void removeAllForeignKey(){

        this.foreignKey.clear();

    }
    @Override
    public HashMap<String,String> getPrimaryKey()
    {
        return this.primaryKey;
    }
    @Override
    public void setPrimaryKey(HashMap<String,String> primaryKey)
    {
        this.primaryKey = primaryKey;
    }
    @Override
    public HashMap<String,String> getForeignKey(){
        return this.foreignKey;
    }
    @Override
    public void setForeignKey(HashMap<String,String> foreignKey){
        this.foreignKey = foreignKey;
    }
    @Override
    public HashMap<String,String> getColumns()
    {
        return this.columns;
    }
    @Override
    public void setColumns(HashMap<String,String> columns){
        this.columns = columns;
    }

    @Override
    public boolean IsParentTable(){
        return this.isParentTable;
    }

    @Override
    public void setIsParentTable(boolean parentTable){
        this.isParentTable = parentTable;
    }

    @Override
    public String getTableName()
    {
        return this.tableName;
    }
    @Override
    public void setTableName(String tableName)
    {
        this.tableName = tableName;
    }
    @Override
    public List<String> getColumnsList(){
        return this.columnsList;
    }
    @Override
    public void setColumnsList(List<String> columnsList){
        this.columnsList = columnsList;
    }
    @Override
    public boolean addColumn(String columnName, String datatype)
    {
        // Always returns true; an existing column name has its data type replaced.
        this.columns.put(columnName,datatype);
        return true;
    }
    @Override
    public boolean removeColumn(String columnName)
    {
        // Lookup columns and unknown names both return false and leave the map unchanged.
        if( ( ! isLookUpColumn( columnName ) ) && this.columns.containsKey( columnName ) ) {
            this.columns.remove(columnName);
            return true;
        }
        return false;
    }
    @Override
    public boolean addColumns(HashMap<String,String> columns){
        columns.forEach((key,value) -> {
            this.addColumn(key,value);
        });
        return true;
    }
    @Override
    public boolean removeColumns(List<String> columns)
    {
        // The whole list is checked first, so a single lookup column makes the call remove
        // nothing. Otherwise each name is removed, unknown names are skipped, and the result is
        // true.
        if( containsLookUpColumn( columns ) ){
            return false;
        }
        for(String column : columns )
        {
            this.removeColumn(column);
        }
        return true;
    }

    @Override
    public List<ZJSONColumn> getZJSONColumns(){
        List<ZJSONColumn> columnList = new ArrayList<>();
        // Built fresh on each call from the map, so the order follows the HashMap, not
        // columnsList, and edits to the returned Column objects do not reach this table.
        this.columns.forEach(( key, value) -> {
            ZJSONColumn zajsonColumn = new Column();
            zajsonColumn.setColumnName(key);
            zajsonColumn.setColumnType(value);
            zajsonColumn.setLookUp(this.isLookUpColumn(key));
            columnList.add(zajsonColumn);
        });
        return columnList;
    }
    @Override
    public boolean isLookUpColumn(String columnName) {
        return ( isPrimaryKey( columnName ) || isForeignKey( columnName ) );
    }
    @Override
    public boolean isPrimaryKey(String columnName) {
        // Matches values only. With primaryKey {"orders" → "id"}, isPrimaryKey("id") is true and
        // isPrimaryKey("orders") is false. A null value in the map throws NullPointerException.
        return this.primaryKey.entrySet().stream().anyMatch( hm -> hm.getValue().equals( columnName ) );
    }
    @Override
    public boolean isForeignKey(String columnName) {
        return this.foreignKey.entrySet().stream().anyMatch( hm -> hm.getValue().equals( columnName ) );
    }
    @Override
    public boolean containsLookUpColumn(List columns) {
        // The raw List is cast per element, so a non-String element throws ClassCastException.
        for( String column : (List<String>) columns ){
            if( isLookUpColumn( column ) ){
                return true;
            }
        }
        return false;
    }
}
