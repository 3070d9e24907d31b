package com.zoho.jsonparser.json.components.util;

import com.zoho.jsonparser.fetcher.DataFetcherTable;
import com.zoho.jsonparser.fetcher.ZJSONResultHandler;
import com.zoho.jsonparser.json.adapter.JSONOrderedObject;
import com.zoho.jsonparser.json.components.ZJSONMetaData;

import java.io.OutputStreamWriter;
import java.io.Writer;
import java.util.HashMap;
import java.util.List;
import java.util.Set;

import org.apache.commons.csv.CSVPrinter;
import org.apache.commons.csv.CSVStrategy;
import org.json.simple.JSONArray;

/**
 * This class serves to utility methods for the normalization of the json
 * <p> It contains necessary methods for Normalization of the JSON .
 */
class ZJSONNormalizerMethods implements ZJSONManagerConstants
{
    /**
     * Check whether we should process the record
     */
    public static boolean checkJsonToProcess( ZJSONNormalizerParam param , long overAllCount )
    {
        // The limit check runs before the range check and wins over it. With limit 10, startIndex
        // 5 and endIndex 20, a count of 15 is rejected. A limit of -1 disables this check.
        if( param.getLimit() > -1 && overAllCount > param.getLimit() )
        {
            return false;
        }
        else if( param.getEndIndex() > -1)
        {
            // Both ends of the range are inclusive. With startIndex 5 and endIndex 8, counts 5 to
            // 8 pass. When endIndex is -1, startIndex is ignored and every count within the limit
            // passes.
            return ( param.getStartIndex() <= overAllCount && overAllCount <= param.getEndIndex() );
        }
        return true;
    }

    /** To add columnName from temp column names to column if not exists
     * @param column column Names
     * @param tempColumnNames temp column Names
     * @return JSONOrderedObject column names after adding column names
     */
    public static JSONOrderedObject addColumnNames(JSONOrderedObject column , JSONOrderedObject tempColumnNames )
    {
        // Returns tempColumnNames itself, not a copy. Later puts into the result therefore also
        // change the caller's map.
        if( column == null )
        {
            return tempColumnNames;
        }
        // Only names not yet present are added, so an existing column keeps its first recorded
        // value even if this batch carries a different one. tempColumnNames must not be null here.
        for( String colName : (Set<String>) tempColumnNames.keySet() )
        {
            if( ! column.containsKey( colName ))
            {
                column.put( colName , tempColumnNames.get( colName ));
            }
        }
        return column;
    }

    /** To flatten the json
     * @param data json to flatten
     * @param parentKey names of the enclosing keys, joined with "." as column name prefix
     * @param normalizedJson flattened json to add to
     * @return JSONOrderedObject  flattened json
     */
    public static JSONOrderedObject flattenJson( Object data , List<String> parentKey , JSONOrderedObject normalizedJson )
    {
        // Nested objects become dotted column names. For example {"a":{"b":1},"c":2} yields
        // "a.b"=1 and "c"=2. Arrays and scalars are stored as-is. Data that is not an object
        // leaves normalizedJson unchanged.
        normalizedJson = normalizedJson == null ? new JSONOrderedObject() : normalizedJson;
        if( data instanceof JSONOrderedObject )
        {
            Set<String> keys = ((JSONOrderedObject) data).keySet();
            for( String keyName : keys )
            {
                if( ((JSONOrderedObject) data).get( keyName ) instanceof JSONOrderedObject )
                {
                    // parentKey is one mutable path shared across the recursion, so it cannot be
                    // an immutable list. Pushing before the call and popping after keeps the
                    // prefix right for later siblings.
                    parentKey.add( keyName );
                    normalizedJson = flattenJson( ((JSONOrderedObject) data).get( keyName ) , parentKey ,  normalizedJson );
                    parentKey.remove( parentKey.size() -1 );
                }
                else {
                    StringBuilder col = new StringBuilder();
                    for( String s : parentKey )
                    {
                            col.append(s).append(".");
                    }
                    col.append(keyName);
                    // Keys that flatten to the same dotted name overwrite each other. A literal
                    // key "a.b" collides with a nested a→b, and the last one wins.
                    normalizedJson.put(col.toString(), ((JSONOrderedObject) data).get( keyName ));
                }
            }
        }
        return normalizedJson;
    }

    /**
     * To write into CSV file
     * @param data the data to write in to CSV file
     * @param columnList columns of the table
     * @param outputStreamWriter  file writer
     * @param strategy strategy
     * @param writeHeader boolean value representing whether include header or not
     */
    public static void writeCSVFile(Object data , List<String> columnList , OutputStreamWriter outputStreamWriter , CSVStrategy strategy , boolean writeHeader) throws Exception
    {
        // A fresh CSVPrinter is built on the caller's writer for each call. The writer is flushed
        // but never closed, so later batches can keep appending to it.
        Writer fw = outputStreamWriter;
        CSVPrinter writer = new CSVPrinter( fw );
        writer.setStrategy( strategy );
        // The header is written even when data is null, so a table with no rows in the first batch
        // still gets its header line.
        if( writeHeader )
        {
            writeColumnHeader(writer , columnList );
        }
        if (data!=null)
        {
            writeData( writer , data , columnList );
        }
        fw.flush();
    }

    /**
     * To write column in CSV file
     * @param columnList columns of the table
     * @param writer  file writer
     */
    public static void writeColumnHeader( CSVPrinter writer , List<String> columnList )
    {
        columnList.stream().map(String::toString).forEach(writer::print);
        writer.println();
    }

    /**
     * To write row data in CSV file
     * @param data the data to write in to CSV file
     * @param writer  file writer
     */
    public static void writeData( CSVPrinter writer , Object data , List<String> columnList )
    {
        // A single object is written as one row. Anything else is cast to a JSONArray of objects,
        // and any other type throws ClassCastException.
        if( data instanceof JSONOrderedObject )
        {
            writeRowData(writer , (JSONOrderedObject) data , columnList );
        }
        else {
            ((JSONArray) data).forEach(value -> writeRowData( writer , (JSONOrderedObject) value , columnList));
        }
    }

    /**
     * To write data in CSV file
     * @param data the data to write in to CSV file
     * @param writer  file writer
     */
    public static void writeRowData( CSVPrinter writer , JSONOrderedObject data , List<String> columnList )
    {
        // Cells follow columnList order, so each row lines up with the header. Missing keys and
        // null values both become empty cells. Other values are written through toString.
        columnList.stream()
                .map(colName -> data.containsKey(colName) ? (data.get(colName) != null ? data.get( colName ).toString() : "") : "")
                .forEach(writer::print);
        writer.println();
    }

    /**
     * To write data in to files
     * @param param normalizer parameters holding the data fetchers and CSV settings
     * @param jsonData normalized data for each table */
    public static void writeDataToFile( ZJSONNormalizerParam param , HashMap<String,Object> jsonData , long batchCount ) throws Exception
    {

        List<DataFetcherTable> jsonDataFetchers = param.getJsonDataFetchers();
        for( DataFetcherTable table : jsonDataFetchers )
        {
            JSONOrderedObject tempData = ( JSONOrderedObject ) jsonData.get( table.getTableName() );
            // A table with no columns is skipped entirely: no handler call, no rows and no header.
            if( ! (table.getColumns() == null || table.getColumns().size() == 0 )) {
                CSVStrategy strategy;
                if( table.isPushModel() )
                {
                    final ZJSONResultHandler handler = table.getHandler();
                    // The handler gets null when this table has no data in the current batch.
                    handler.handleData( table.getColumns() , tempData!=null ? tempData.get( DATA ) : null );
                }
                else
                {
                    strategy = new CSVStrategy(param.getDelimiter() ,
                                               param.getEncapsulator(),
                                               CSVStrategy.COMMENTS_DISABLED ,
                                               true,
                                               false,
                                               true);
                    // The header goes only into the first batch. With batchCount 2 or more, rows
                    // are appended without repeating it, even when includeHeader is true.
                    writeCSVFile( tempData!=null ? tempData.get( DATA ) : null ,
                                  table.getColumns(),
                                  table.getOutputStreamWriter(),
                                  strategy,
                                  batchCount <= 1 && param.isIncludeHeader());
                }

            }
        }
        // After writing, every data array is emptied in place so the next batch starts with no
        // rows, while the table entries and their column maps stay. Single-object data is left
        // untouched. Every entry must hold a DATA value, or the JSONArray cast fails.
        jsonData.forEach((key, value) -> {
            JSONOrderedObject tempData = (JSONOrderedObject) jsonData.get(key);
            Object tempValue = tempData.get(DATA);
            if (!(tempValue instanceof JSONOrderedObject))
            {
                while (((JSONArray) tempValue).size() > 0)
                {
                    ((JSONArray) tempValue).remove(0);
                }
            }
        });

    }

    /**
     * To build the meta data from the normalized data
     * @param param normalizer parameters
     * @param jsonData normalized data for each table
     * @param metaData setting the processed meta data*/
    public static ZJSONMetaData writeMetaData(JSONOrderedObject metaData , HashMap<String,Object> jsonData , ZJSONNormalizerParam param )
    {
        // A table already in metaData gets this batch's columns merged into its earlier ones, so a
        // column seen in any batch is kept. createMetaData then replaces the whole entry, so KEYS
        // and the parent flag come from the latest batch.
        jsonData.forEach(( key, value) ->
        {
            JSONOrderedObject tempData = ( JSONOrderedObject ) value;
            JSONOrderedObject columns;
            if( metaData.containsKey( key ))
            {
                columns = addColumnNames( (JSONOrderedObject) ( (JSONOrderedObject) metaData.get(key)).get( COLUMNS ) , (JSONOrderedObject) tempData.get( COLUMN ));
            }
            else
            {
                columns = (JSONOrderedObject) tempData.get( COLUMN );
            }
            // A table counts as the parent only when its key equals jsonName exactly, and jsonName
            // must not be null.
            createMetaData( key , tempData.get( METADATA ) , columns , param.getJsonName().equals( key ) , metaData );

        });

        // The tables are wrapped under TABLES. The input path is added only for a non-empty file
        // name, so stream-based runs carry none.
        JSONOrderedObject meta = new JSONOrderedObject();
        meta.put( TABLES , metaData );
        if( param.getFileName() != null && ! param.getFileName().isEmpty() )
        {
            meta.put(INPUT_FILE, param.getFileName() );
        }
        return ZJSONMetaData.getInstance( meta );
    }

    /**
     * creating meta data
     * @param keyName  specify the key
     * @param keyRelation  specify the value
     * @param columns  specify the value
     * @param isParentTable  specify the value
     * @param metaData  specify the table
     * @return metaData  getting after processing the meta data
     */
    public static JSONOrderedObject createMetaData( String keyName , Object keyRelation , Object columns ,  boolean isParentTable , JSONOrderedObject metaData)
    {
        // Any existing entry for keyName is replaced, not merged. The metaData passed in is
        // changed and returned.
        JSONOrderedObject data = new JSONOrderedObject();
        data.put( KEYS , keyRelation );
        data.put( COLUMNS , columns );
        data.put( IS_PARENT_TABLE , isParentTable );
        metaData.put( keyName , data );
        return metaData;
    }



}
