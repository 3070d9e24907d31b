package com.zoho.jsonparser.json.components;

/**
 * Column of a normalised table
 */
public class Column extends ZJSONColumn
{
    private String columnName;
    private String columnType;
    private boolean lookUp;

    @Override
    public String getColumnName() { return columnName; }

    @Override
    public void setColumnName(String columnName) { this.columnName = columnName; }

    @Override
    public String getColumnType() { return columnType; }

    @Override
    public void setColumnType(String columnType) { this.columnType = columnType; }

    @Override
    public boolean isLookUp() { return lookUp; }

    @Override
    public void setLookUp(boolean lookUp) { this.lookUp = lookUp; }
}
