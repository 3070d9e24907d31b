/*
 * Turns a MongoDB Document, a Jackson JsonNode or a Cassandra driver Row into a JSONOrderedObject,
 * with nested maps becoming JSONOrderedObjects and lists becoming JSONArrays. convert picks one of
 * three recursive walkers by the input's runtime type, and each walker builds a fresh result. The
 * JsonNode walker switches on the Jackson node type. The Row and Document walkers switch on each
 * value's simple class name: they turn nulls into empty strings, dates into dd/MM/yyyy HH:mm:ss
 * text and Integer or Long into Long, and they cut unknown types to text of at most 10000
 * characters.
 */
package com.zoho.database.nonjdbc.converter;

import com.datastax.oss.driver.api.core.cql.Row;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.node.JsonNodeType;
import com.zoho.database.nonjdbc.ZNoSqlConstants;
import com.zoho.jsonparser.json.adapter.JSONOrderedObject;

import java.text.SimpleDateFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.regex.Pattern;

import org.bson.Document;
import org.bson.types.Decimal128;
import org.bson.types.ObjectId;
import org.json.simple.JSONArray;

/**
 * Every method is static and builds its output from new local objects, so calls share no state,
 * and each SimpleDateFormat is created per value rather than held in a field.
 */
public class ZNoSqlJsonConverter implements ZNoSqlConstants {
    /**
     * @param data - Document or JsonNode or Row Object
     * @return converted json object out of Mongo Document object, JsonNode
     * object or Cassandra Row object, null for any other type
     */
    public static JSONOrderedObject convert(Object data) {
        // The checks run in this order and the first match wins; a null argument fails every
        // instanceof test and falls through to the null return.
        if (data instanceof Document) {
            return iterateDocumentJsonObject(data);
        } else if (data instanceof JsonNode) {
            return iterateJsonNodeObject(data);
        } else if (data instanceof Row) {
            return iterateRowObject(data);
        }
        // Any other type, such as a plain HashMap or a String, yields null rather than an
        // exception, so callers must check the result.
        return null;
    }

    /**
     * @param data - JsonNode object passed by handler function
     * @return Converted JSONOrderedObject from JsonNode object
     */
    private static JSONOrderedObject iterateJsonNodeObject(Object data) {
        JSONOrderedObject jsonObject = new JSONOrderedObject();
        JsonNode jsonNode = (JsonNode) data;
        // Each object member is mapped by node type, and OBJECT and ARRAY values recurse, so
        // nested trees convert fully at the cost of one stack frame per level.
        jsonNode.fields().forEachRemaining(entry -> {
            final String key = entry.getKey();
            final JsonNode value = entry.getValue();
            // The type is compared by enum name strings, so the chain below acts as a switch on
            // JsonNodeType.
            String jsonNodeType = value.getNodeType().name();

            if (jsonNodeType.equals(JsonNodeType.BOOLEAN.name())) {
                jsonObject.put(key, value.asBoolean());
            } else if (jsonNodeType.equals(JsonNodeType.NULL.name()) || jsonNodeType.equals(JsonNodeType.MISSING.name())) {
                // JSON null and missing nodes both become an empty string, so the output cannot
                // tell them apart from a real empty string value.
                jsonObject.put(key, "");
            } else if (jsonNodeType.equals(JsonNodeType.OBJECT.name())) {
                jsonObject.put(key, iterateJsonNodeObject(value));
            } else if (jsonNodeType.equals(JsonNodeType.NUMBER.name())) {
                // isIntegralNumber already covers int, long and short nodes as well as big
                // integers, so a value like 3 is put as the Long 3.
                if (value.isIntegralNumber() || value.isInt() || value.isLong() || value.isShort()) {
                    jsonObject.put(key, value.asLong());
                } else if (value.isFloat() || value.isDouble()) {
                    jsonObject.put(key, value.asDouble());
                } else {
                    // Numeric nodes that are neither integral nor float or double, for example a
                    // decimal node holding 1.10, are stored as their text, here the string 1.10.
                    jsonObject.put(key, value.asText());
                }
            } else if (jsonNodeType.equals(JsonNodeType.ARRAY.name())) {
                jsonObject.put(key, iterateJsonNodeArray(value));
            } else {
                // Remaining kinds, such as text and binary nodes, go through asText with an empty
                // default.
                jsonObject.put(key, value.asText(""));
            }
        });

        return jsonObject;
    }

    /**
     * @param node - JsonNode Array object passed by iterateJsonNodeObject method
     * @return Converted JSONArray from JsonNode array object
     */
    private static JSONArray iterateJsonNodeArray(JsonNode node) {
        JSONArray data = new JSONArray();
        // Mirrors the object walker element by element and keeps array order; nested arrays
        // recurse here and nested objects go back to iterateJsonNodeObject.
        node.forEach(value -> {
            String jsonNodeType = value.getNodeType().name();

            if (jsonNodeType.equals(JsonNodeType.BOOLEAN.name())) {
                data.add(value.asBoolean());
            } else if (jsonNodeType.equals(JsonNodeType.NULL.name()) || jsonNodeType.equals(JsonNodeType.MISSING.name())) {
                data.add("");
            } else if (jsonNodeType.equals(JsonNodeType.OBJECT.name())) {
                data.add(iterateJsonNodeObject(value));
            } else if (jsonNodeType.equals(JsonNodeType.NUMBER.name())) {
                if (value.isIntegralNumber() || value.isInt() || value.isLong() || value.isShort()) {
                    data.add(value.asLong());
                } else if (value.isFloat() || value.isDouble()) {
                    data.add(value.asDouble());
                } else {
                    data.add(value.asText());
                }
            } else if (jsonNodeType.equals(JsonNodeType.ARRAY.name())) {
                data.add(iterateJsonNodeArray(value));
            } else {
                data.add(value.asText(""));
            }
        });
        return data;
    }

    /**
     * @param row - Cassandra Row object passed by handler function
     * @return Converted JSONOrderedObject from Row object
     */
    private static JSONOrderedObject iterateRowObject(Object row) {
        JSONOrderedObject convertedCassandraRow = new JSONOrderedObject();
        ((Row) row).getColumnDefinitions().forEach(columnDefinition -> {
            String key = columnDefinition.getName().toString();
            // The value is fetched by the column's identifier, and that identifier's string form
            // becomes the output key.
            Object value = ((Row) row).getObject(columnDefinition.getName());

            if (value == null) {
                // A null column is stored as an empty string, so every defined column still
                // appears in the output.
                convertedCassandraRow.put(key, "");
            } else {
                // Dispatch compares simple class names, so only exact classes match: a subclass
                // such as java.sql.Timestamp reports Timestamp, not Date, and ends in the final
                // text branch.
                String className = value.getClass().getSimpleName();
                if (className.equals(String.class.getSimpleName()) || className.equals(Boolean.class.getSimpleName())) {
                    // Booleans are stored as text, so true becomes the string true.
                    convertedCassandraRow.put(key, String.valueOf(value));
                } else if (className.equals(Date.class.getSimpleName())) {
                    // A new formatter is built for each value and renders in the JVM's default
                    // time zone, so the same moment can print differently on hosts set to
                    // different zones.
                    SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                    convertedCassandraRow.put(key, formatter.format(value));
                } else if (className.equals(Instant.class.getSimpleName())) {
                    SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                    // DateFormat.format accepts a Number as epoch milliseconds, so the Instant is
                    // turned into millis instead of into a Date.
                    convertedCassandraRow.put(key, formatter.format(((Instant) value).toEpochMilli()));
                } else if (className.equals(Integer.class.getSimpleName()) || className.equals(Long.class.getSimpleName())) {
                    // The string round trip widens an Integer such as 7 to the Long 7, so all
                    // Integer and Long columns come out as Long.
                    convertedCassandraRow.put(key, Long.valueOf(String.valueOf(value)));
                } else if (className.equals(Double.class.getSimpleName())) {
                    String integerPattern = "[0-9]*.0";
                    // The double's text is matched against the pattern; 12.0 matches and is
                    // truncated through long and widened back to 12.0, while 2.5 does not match
                    // and is stored as 2.5, so a double is stored either way.
                    boolean intFlag = Pattern.matches(integerPattern, String.valueOf(value));
                    convertedCassandraRow.put(key, intFlag ? (double) (Double.valueOf(String.valueOf(value))).longValue() : (Double.valueOf(String.valueOf(value))).doubleValue());
                } else if (className.equals(Decimal128.class.getSimpleName())) {
                    // Decimal128 values are passed through unconverted.
                    convertedCassandraRow.put(key, value);
                } else if (className.equals(ArrayList.class.getSimpleName())) {
                    convertedCassandraRow.put(key, iterateRowArrayObject((ArrayList) value));
                } else if (className.equals(LinkedHashMap.class.getSimpleName())) {
                    convertedCassandraRow.put(key, iterateRowJSONObject((LinkedHashMap) value));
                } else if (className.equals(LinkedHashSet.class.getSimpleName())) {
                    // A set is copied into a list so its elements reuse the array walker, in the
                    // set's iteration order.
                    convertedCassandraRow.put(key, iterateRowArrayObject(new ArrayList((LinkedHashSet) value)));
                } else {
                    // Anything else is stored as its toString text cut to at most 10000
                    // characters; a 12000-character value keeps its first 10000, and Math.min
                    // keeps shorter text whole.
                    convertedCassandraRow.put(key, String.valueOf(value).substring(0, Math.min(String.valueOf(value).length(), 10000)));
                }
            }
        });
        return convertedCassandraRow;
    }

    /**
     * @param data - LinkedHashMap object passed by iterateRowObject method
     * @return Converted JSONOrderedObject from LinkedHashMap object
     */
    private static JSONOrderedObject iterateRowJSONObject(HashMap<String, Object> data) {
        JSONOrderedObject jsonOrderedObject = new JSONOrderedObject();
        // Applies the same branch rules as iterateRowObject to map values nested in a row,
        // recursing into nested maps, lists and sets.
        data.entrySet().stream().forEach(entry -> {
            // Keys pass through String.valueOf because the raw casts at the call sites let
            // non-string keys through; an Integer key 5 becomes the key 5 as text.
            String key = String.valueOf((Object) entry.getKey());
            Object value = entry.getValue();
            if (value == null) {
                jsonOrderedObject.put(key, "");
            } else {
                String className = value.getClass().getSimpleName();
                if (className.equals(String.class.getSimpleName()) || className.equals(Boolean.class.getSimpleName())) {
                    jsonOrderedObject.put(key, String.valueOf(value));
                } else if (className.equals(Date.class.getSimpleName())) {
                    SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                    jsonOrderedObject.put(key, formatter.format(value));
                } else if (className.equals(Instant.class.getSimpleName())) {
                    SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                    jsonOrderedObject.put(key, formatter.format(((Instant) value).toEpochMilli()));
                } else if (className.equals(Integer.class.getSimpleName()) || className.equals(Long.class.getSimpleName())) {
                    jsonOrderedObject.put(key, Long.valueOf(String.valueOf(value)));
                } else if (className.equals(Double.class.getSimpleName())) {
                    String integerPattern = "[0-9]*.0";
                    boolean intFlag = Pattern.matches(integerPattern, String.valueOf(value));
                    jsonOrderedObject.put(key, intFlag ? (double) (Double.valueOf(String.valueOf(value))).longValue() : (Double.valueOf(String.valueOf(value))).doubleValue());
                } else if (className.equals(Decimal128.class.getSimpleName())) {
                    jsonOrderedObject.put(key, value);
                } else if (className.equals(ArrayList.class.getSimpleName())) {
                    jsonOrderedObject.put(key, iterateRowArrayObject((ArrayList) value));
                } else if (className.equals(LinkedHashMap.class.getSimpleName())) {
                    jsonOrderedObject.put(key, iterateRowJSONObject((LinkedHashMap) value));
                } else if (className.equals(LinkedHashSet.class.getSimpleName())) {
                    jsonOrderedObject.put(key, iterateRowArrayObject(new ArrayList((LinkedHashSet) value)));
                } else {
                    jsonOrderedObject.put(key, String.valueOf(value).substring(0, Math.min(String.valueOf(value).length(), 10000)));
                }
            }
        });
        return jsonOrderedObject;
    }

    /**
     * @param data - ArrayList object passed by iterateRowObject method
     * @return Converted JSONArray from ArrayList
     */
    private static JSONArray iterateRowArrayObject(ArrayList data) {
        JSONArray rowArray = new JSONArray();
        // Nulls are swapped for empty strings before dispatch because getClass on null would
        // throw; each empty string then takes the String branch and is added as an empty string.
        data.stream().map(value -> value != null ? value : "").forEach(value -> {
            String className = value.getClass().getSimpleName();
            if (className.equals(String.class.getSimpleName()) || className.equals(Boolean.class.getSimpleName())) {
                rowArray.add(String.valueOf(value));
            } else if (className.equals(Date.class.getSimpleName())) {
                SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                rowArray.add(formatter.format(value));
            } else if (className.equals(Instant.class.getSimpleName())) {
                SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                rowArray.add(formatter.format(((Instant) value).toEpochMilli()));
            } else if (className.equals(Integer.class.getSimpleName()) || className.equals(Long.class.getSimpleName())) {
                rowArray.add(Long.valueOf(String.valueOf(value)));
            } else if (className.equals(Double.class.getSimpleName())) {
                String integerPattern = "[0-9]*.0";
                boolean intFlag = Pattern.matches(integerPattern, String.valueOf(value));
                rowArray.add(intFlag ? (double) (Double.valueOf(String.valueOf(value))).longValue() : (Double.valueOf(String.valueOf(value))).doubleValue());
            } else if (className.equals(Decimal128.class.getSimpleName())) {
                rowArray.add(value);
            } else if (className.equals(ArrayList.class.getSimpleName())) {
                rowArray.add(iterateRowArrayObject((ArrayList) value));
            } else if (className.equals(LinkedHashMap.class.getSimpleName())) {
                rowArray.add(iterateRowJSONObject((LinkedHashMap) value));
            } else if (className.equals(LinkedHashSet.class.getSimpleName())) {
                rowArray.add(iterateRowArrayObject(new ArrayList((LinkedHashSet) value)));
            } else {
                rowArray.add(String.valueOf(value).substring(0, Math.min(String.valueOf(value).length(), 10000)));
            }
        });
        return rowArray;
    }

    /**
     * @param data - MongoDB Document object passed by handler function
     * @return Converted JSONOrderedObject from Document object
     */
    private static JSONOrderedObject iterateDocumentJsonObject(Object data) {
        JSONOrderedObject jsonObject = new JSONOrderedObject();
        // The input is wrapped in a new Document and its entries are walked with forEach; nested
        // Documents recurse here and ArrayLists go to iterateDocumentJsonArray.
        new Document((Map<String, Object>) data).forEach((keyName, value) -> {
            if (value == null) {
                jsonObject.put(keyName, "");
            } else {
                String className = value.getClass().getSimpleName();
                // ObjectId values are stored as their string form, alongside String and Boolean
                // values.
                if (className.equals(String.class.getSimpleName()) || className.equals(ObjectId.class.getSimpleName()) || className.equals(Boolean.class.getSimpleName())) {
                    jsonObject.put(keyName, String.valueOf(value));
                } else if (className.equals(Date.class.getSimpleName())) {
                    SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                    jsonObject.put(keyName, formatter.format(value));
                } else if (className.equals(Integer.class.getSimpleName()) || className.equals(Long.class.getSimpleName())) {
                    jsonObject.put(keyName, Long.valueOf(String.valueOf(value)));
                } else if (className.equals(Double.class.getSimpleName())) {
                    String integerPattern = "[0-9]*.0";
                    boolean intFlag = Pattern.matches(integerPattern, String.valueOf(value));
                    jsonObject.put(keyName, intFlag ? (double) (Double.valueOf(String.valueOf(value))).longValue() : (Double.valueOf(String.valueOf(value))).doubleValue());
                } else if (className.equals(Decimal128.class.getSimpleName())) {
                    jsonObject.put(keyName, value);
                } else if (className.equals(ArrayList.class.getSimpleName())) {
                    // Only an exact ArrayList is walked as an array; any other List class goes to
                    // the final text branch.
                    jsonObject.put(keyName, iterateDocumentJsonArray((ArrayList) value));
                } else if (className.equals(Document.class.getSimpleName())) {
                    jsonObject.put(keyName, iterateDocumentJsonObject(value));
                } else {
                    jsonObject.put(keyName, String.valueOf(value).substring(0, Math.min(String.valueOf(value).length(), 10000)));
                }
            }
        });
        return jsonObject;
    }

    /**
     * @param jsonArray - ArrayList object passed by iterateDocumentJsonObject method
     * @return Converted JSONArray from ArrayList
     */
    private static JSONArray iterateDocumentJsonArray(ArrayList jsonArray) {
        JSONArray data = new JSONArray();
        // Nulls become empty strings as in iterateRowArrayObject; Decimal128 is checked before
        // Double here, which changes nothing because the simple names differ.
        jsonArray.stream().map(value -> value != null ? value : "").forEach(value -> {
            String className = value.getClass().getSimpleName();
            if (className.equals(String.class.getSimpleName()) || className.equals(ObjectId.class.getSimpleName()) || className.equals(Boolean.class.getSimpleName())) {
                data.add(String.valueOf(value));
            } else if (className.equals(Date.class.getSimpleName())) {
                SimpleDateFormat formatter = new SimpleDateFormat("dd/MM/yyyy HH:mm:ss");
                data.add(formatter.format(value));
            } else if (className.equals(Integer.class.getSimpleName()) || className.equals(Long.class.getSimpleName())) {
                data.add(Long.valueOf(String.valueOf(value)));
            } else if (className.equals(Decimal128.class.getSimpleName())) {
                data.add(value);
            } else if (className.equals(Double.class.getSimpleName())) {
                String integerPattern = "[0-9]*.0";
                boolean intFlag = Pattern.matches(integerPattern, String.valueOf(value));
                data.add(intFlag ? (double) (Double.valueOf(String.valueOf(value))).longValue() : (Double.valueOf(String.valueOf(value))).doubleValue());
            } else if (className.equals(ArrayList.class.getSimpleName())) {
                data.add(iterateDocumentJsonArray((ArrayList) value));
            } else if (className.equals(Document.class.getSimpleName())) {
                // An embedded Document element goes back to the object walker, so an array of
                // subdocuments becomes an array of JSONOrderedObjects.
                data.add(iterateDocumentJsonObject(value));
            } else {
                data.add(String.valueOf(value).substring(0, Math.min(String.valueOf(value).length(), 10000)));
            }
        });
        return data;
    }
}
