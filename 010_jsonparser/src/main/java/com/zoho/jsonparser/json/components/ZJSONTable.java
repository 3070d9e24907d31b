package com.zoho.jsonparser.json.components;

import java.util.HashMap;
import java.util.List;

/** This class is used to handle the table details 
 */
public abstract class ZJSONTable {

    /** To add primary key
     * @param columnName  name of the column which is treated as primary key
     * @param keyName primary key name   */
    public abstract void addPrimaryKey( String columnName , String keyName );
    /** To remove primary key
     * @param columnName  name of the column
     * @param primaryKeyName primary key name   */
    public abstract void removePrimaryKey( String columnName , String primaryKeyName );
    /** To remove all primary keys of a Table */
    public abstract void removeAllPrimaryKey();
    /** To add foreign key
     * @param columnName  name of the column which is treated as foreign key
     * @param keyName foreign key name   */
    public abstract void addForeignKey( String columnName , String keyName );
    /** To remove foreign key
     * @param columnName  name of the column
     * @param foreignKeyName  foreign key name   */
    public abstract void removeForeignKey( String columnName , String foreignKeyName );
    /** To remove all foreign keys of a Table */
    public abstract void removeAllForeignKey();
    /**To add the columnName and dataType of that particular column that are existed in a particular table schema
     * @param columnName  column name
     * @param dataType  data type of the specified column  */
    public abstract boolean addColumn( String columnName , String dataType );
    /**To remove the column
     * @param columnName  column name
     * @return boolean  if column exists it will return true , otherwise false    */
    public abstract boolean removeColumn( String columnName );
    /**To add columns that are as HashMap format which is in the form of [columnName , dataType]
     * @param columns list of columns in the form of HashMap   [ columnName , dataType ]  */
    public abstract boolean addColumns( HashMap<String , String> columns );
    /**To remove the given columns
     * @param columns list of columns that needs to be removed */
    public abstract boolean removeColumns( List<String> columns );

    /**To get primary key
     * @return HashMap  primary key HashMap which contains columnName and primary key name */
    public abstract HashMap<String , String> getPrimaryKey();
    /**To set primary key
     * @param primaryKey primary key HashMap which contains columnName and primary key name */
    public abstract void setPrimaryKey( HashMap<String , String> primaryKey );
    /**To get foreign key
     * @return HashMap  foreign key
     */
    public abstract HashMap<String , String> getForeignKey();
    /**To set foreign key
     * @param foreignKey  foreign key HashMap which contains columnName and foreign key name as key value pair
     */
    public abstract void setForeignKey( HashMap<String , String> foreignKey );

    /** To get the columns of a particular table
     * @return columns    HashMap   [ columnName , dataType ]  */
    public abstract HashMap<String , String> getColumns();
    /** To set the columns of a particular table
     * @param columns    HashMap   [ columnName , dataType ]  */
    public abstract void setColumns( HashMap<String , String> columns );

    /** To get the table whether it is a parent table or child table */
    public abstract boolean IsParentTable();
    /** To set the table whether it is a parent table or child table
     * @param isParent boolean value  represents the table is parent table or not */
    public abstract void setIsParentTable( boolean isParent );

    /** To get the table name   */
    public abstract String getTableName();
    /** To set the table name  */
    public abstract void setTableName( String tableName );

    /** To get list having all column details
     * @return column details     returning ZJSONColumn List   [{ columnName : id , dataType : String }, { columnName : name , dataType : String }]  */
    public abstract List<ZJSONColumn> getZJSONColumns();

    /** To check whether a column is look up column
     * @param columnName  column name
     * @return boolean value of whether it is lookup column or not  */
    public abstract boolean isLookUpColumn( String columnName );
    /** To check whether a column is primary key or not
     * @param columnName  column name
     * @return boolean value of whether it is primary or not  */
    public abstract boolean isPrimaryKey( String columnName );
    /** To check whether a column is foreign key or not
     * @param columnName  column name
     * @return boolean value of whether it is foreign or not  */
    public abstract boolean isForeignKey( String columnName );
    /** To check whether a table contains look up column
     * @param tempColumns  temp columns
     * @return boolean value of whether it contains a look up column or not  */
    public abstract boolean containsLookUpColumn(List tempColumns );
    /** To get list of columns
     * @return columnsList  returning all columns  */
    public abstract List<String> getColumnsList();
    /** To set the list of columns
     **/
    public abstract void setColumnsList(List<String> columns);

    /** Used to convert ZJSONTable to String format  */
    public String toString() {
        // Only the table name is returned, so columns and keys never show in log output. If no
        // name has been set, this returns null.
        return getTableName();
    }

}
