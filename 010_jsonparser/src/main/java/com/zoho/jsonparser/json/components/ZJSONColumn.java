package com.zoho.jsonparser.json.components;

/**
 * Column implementation class
 */
public abstract class ZJSONColumn
{
    /**
     * To get the columnName.
     *
     * @return It returns string
     */
    public abstract String getColumnName();

    /**
     * To set the columnName.
     *
     * @param columnName
     */
    public abstract void setColumnName(String columnName);

    /**
     * To get Column Type
     *
     * @return It returns string
     */
    public abstract String getColumnType();

    /**
     * To set Column Type
     *
     * @param columnType
     */
    public abstract void setColumnType(String columnType );

    /**
     * To check whether the colum is look up or not
     *
     * @return It returns boolean
     */
    public abstract boolean isLookUp();

    /**
     * To set whether the column is look up
     *
     * @param lookUp
     */
    public abstract void setLookUp( boolean lookUp );

    /**
     * To get readable format of column
     *
     * @return It returns string
     */
    @Override
    public String toString()
    {
        // Gives, for example, "[ Column name : id , Column Data Type : int Is Lookup column :
        // false ]". There is no comma before "Is Lookup".
        return "[ Column name : " + this.getColumnName() + " , Column Data Type : " + this.getColumnType() + " Is Lookup column : " + this.isLookUp() + " ]";
    }
}
