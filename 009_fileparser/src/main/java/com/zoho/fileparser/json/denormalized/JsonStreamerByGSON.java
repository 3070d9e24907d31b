/*
 * Streams JSON text with a Gson JsonReader and registers a node for every scalar path it meets;
 * outside parsing mode it also rebuilds the same values as org.json objects and arrays.
 * getParseFileAndGetNodes walks the top level and hands each array or object to parseJsonArray or
 * parseJsonObject. Those two methods recurse into each other, passing down a parent node and an
 * underscore-joined key, and report each leaf through addData. addData fills keyValMap and sets
 * the shared flags. nodes_Generated turns on after the first root object closes, and isParsing
 * turns on when a new key appears after that, which stops further JSON building.
 */
package com.zoho.fileparser.json.denormalized;

import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonToken;

import java.io.IOException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class JsonStreamerByGSON extends JSONNodeGenerator {
    protected JsonReader jr;
    /**
     * Set when an object with an empty base key closes, which ends the loop in parseJsonArray;
     * getParseFileAndGetNodes resets it after each top-level value.
     */
    protected boolean next_Object_Parsed = false;
    boolean isParsing; // 2 pass for creating nodes and another for accumulating data
    boolean nodes_Generated; // if true nodes are already generated

    JsonStreamerByGSON(JsonReader jr){
        this.jr = jr;
        // Lenient mode lets the reader accept several top-level values in one stream, which the
        // loop in getParseFileAndGetNodes relies on.
        jr.setLenient(true);
    }

    // parse will happen twice if not parsed in first pass.
    // parse only if keyValMap is not filled for a key.
    void getParseFileAndGetNodes() throws IOException, JSONException {
        JsonToken next_token = null;
        while(jr.hasNext() && !JsonToken.END_DOCUMENT.equals(next_token)){
            next_token = jr.peek();
            if(JsonToken.BEGIN_ARRAY.equals(next_token)){
                parseJsonArray(jr,JSONNode.NULL_NODE,"",true);
                next_Object_Parsed = false;
            }
            else if(JsonToken.BEGIN_OBJECT.equals(next_token)){
                parseJsonObject(jr,JSONNode.NULL_NODE,"");
                next_Object_Parsed = false;
            }
            else if (JsonToken.NULL.equals(next_token) || JsonToken.STRING.equals(next_token)
                    || JsonToken.NUMBER.equals(next_token) || JsonToken.BOOLEAN.equals(next_token)){
                // Bare scalars at the top level produce no node and are skipped.
                jr.skipValue();
            }
        }
    }

    /**
     * valToAdd is ignored, and only the first node seen for a key is kept. After nodes_Generated
     * is set, a key that was not seen before switches on parsing mode and clears nodes_Generated,
     * so later new keys are recorded by the first branch.
     */
    @Override
    void addData(JSONNode node, String key, Object valToAdd){
        Object oldVal = keyValMap.get(key);
        if(oldVal == null && !nodes_Generated){
            keyValMap.put(key,node);
        }
        else if(oldVal == null){
//         This condition can occur for following cases:
//          1. Base key is parsed
//          2. Base key and other nodes are co-related.
            isParsing = true;
            nodes_Generated = false;
            keyValMap.put(key,node);
        }
//        Nothing to do if it is already containing the node.
    }

    /**
     * Returns the built JSONArray, or null in parsing mode. For a root array outside parsing mode
     * it returns the first element object as soon as that object is parsed. The index i counts
     * every element, including nulls and nested values.
     */
    Object parseJsonArray(JsonReader jr, JSONNode parent, String baseKey,boolean from_root) throws IOException, JSONException {
        JSONArray jArr = null;
        if(!isParsing) {
            jArr = new JSONArray();
        }
        jr.beginArray();
        JsonToken next_token = null;
        int i = 0;
        while(!next_Object_Parsed && jr.hasNext() && !JsonToken.END_DOCUMENT.equals(next_token)){
            next_token = jr.peek();
            if(JsonToken.BEGIN_ARRAY.equals(next_token)){
                // Nested arrays are kept in jArr only below the root; at the root their result is
                // dropped.
                if(!isParsing && !from_root && jArr!=null){
                    jArr.put(parseJsonArray(jr, parent, baseKey,false));
                }
                else{
                    parseJsonArray(jr, parent, baseKey,from_root);
                }
            }

            else if(JsonToken.BEGIN_OBJECT.equals(next_token)){
                if(!isParsing && !from_root && jArr!=null){
                    jArr.put(parseJsonObject(jr, parent, baseKey));
                }
                else{
                    if(!isParsing){
                        // Returning here leaves the array open. The element object has set
                        // next_Object_Parsed, and getParseFileAndGetNodes then reads the remaining
                        // elements as top-level values.
                        return parseJsonObject(jr, parent, baseKey);
                    }
                    parseJsonObject(jr, parent, baseKey);
                }
            }

            else if(JsonToken.STRING.equals(next_token)){
                // An element key appends its index, so base key "order_tags" at index 2 gives
                // "order_tags_2". The node is created beside the array node, under its parent, so
                // an array keyed "tags" gives "tags_2".
                String updatedKey = baseKey+"_"+i;
                JSONNode newNode = constructNode(parent.getParent(), parent.getKey()+"_"+i);
                addData(newNode, updatedKey, null);
                if(!isParsing && jArr!=null){
                    // JSONArray.put with an index pads any gap with JSONObject.NULL, so slots left
                    // by skipped nulls stay null.
                    jArr.put(i, jr.nextString());
                }
                else{
                    jr.skipValue();
                }
            }

            else if(JsonToken.BOOLEAN.equals(next_token)){
                String updatedKey = baseKey+"_"+i;
                JSONNode newNode = constructNode(parent.getParent(), parent.getKey()+"_"+i);
                addData(newNode, updatedKey, null);
                if(!isParsing && jArr!=null){
                    jArr.put(i,jr.nextBoolean());
                }
                else{
                    jr.skipValue();
                }
            }

            else if(JsonToken.NUMBER.equals(next_token)){
                String updatedKey = baseKey+"_"+i;
                JSONNode newNode = constructNode(parent.getParent(), parent.getKey()+"_"+i);
                addData(newNode, updatedKey, null);
                if(!isParsing && jArr!=null){
                    // Numbers are read as text, keeping their written form instead of converting
                    // to a Java number.
                    jArr.put(i,jr.nextString());
                }
                else{
                    jr.skipValue();
                }
            }

            else if(JsonToken.NULL.equals(next_token)){
                // Null elements get no node, but i still advances, so later elements keep their
                // indexes.
                jr.skipValue();
            }
            i++;
        }
        // The closing token is consumed only when the loop reached the last element; after an
        // early stop on next_Object_Parsed, elements remain and the array stays open.
        if(!jr.hasNext()) {
            next_token = jr.peek();
            if(JsonToken.END_ARRAY.equals(next_token)){
                jr.endArray();
            } else if(JsonToken.END_OBJECT.equals(next_token)) {
                jr.endObject();
            }
        }
        return jArr;
    }

    /**
     * Returns the rebuilt object, or null when parsing mode was on at entry. If the mode turns on
     * midway, later values are no longer put into the partly built object.
     */
    JSONObject parseJsonObject(JsonReader jr, JSONNode parent, String baseKey) throws IOException, JSONException {
        jr.beginObject();

        JSONObject jObj = null;
        if(!isParsing) {
            jObj = new JSONObject();
        }

        JsonToken next_token = null;
        while(jr.hasNext() && !JsonToken.END_DOCUMENT.equals(next_token)){
            next_token = jr.peek();
            JSONNode node = null;
            String updatedKey = null;
            String key = null;
            if(JsonToken.NAME.equals(next_token)){
                key = jr.nextName();
                // Key "city" inside base key "address" gives "address_city", while a key at the
                // root stays as it is.
                updatedKey = baseKey.isEmpty()? key : baseKey+"_"+key;
                node = constructNode(parent, key);
                next_token = jr.peek();
            }

            if(JsonToken.BEGIN_ARRAY.equals(next_token)){
                if(!isParsing && jObj!=null){
                    jObj.put(key,parseJsonArray(jr, node, updatedKey,false));
                }
                else{
                    parseJsonArray(jr, node, updatedKey,false);
                }
            }

            else if(JsonToken.BEGIN_OBJECT.equals(next_token)){
                if(!isParsing && jObj!=null){
                    jObj.put(key,parseJsonObject(jr, node, updatedKey));
                }
                else{
                    parseJsonObject(jr, node,updatedKey);
                }
            }

            else {
                // Every non-container value, including null, registers its node here before the
                // chain below reads or skips it.
                addData(node, updatedKey, null);
            }

            if(JsonToken.STRING.equals(next_token)){
                if(!isParsing && jObj!=null){
                    jObj.put(key, jr.nextString());
                }
                else{
                    jr.skipValue();
                }
            }

            else if(JsonToken.BOOLEAN.equals(next_token)){
                if(!isParsing && jObj!=null){
                    jObj.put(key, jr.nextBoolean());
                }
                else{
                    jr.skipValue();
                }
            }

            else if(JsonToken.NUMBER.equals(next_token)){
                if(!isParsing && jObj!=null){
                    jObj.put(key,jr.nextString());
                }
                else{
                    jr.skipValue();
                }
            }

            else if(JsonToken.NULL.equals(next_token)){
                if(!isParsing && jObj!=null){
                    // JSON null is stored as JSONObject.NULL, because org.json removes a key that
                    // is put with a Java null.
                    jObj.put(key,JSONObject.NULL);
                }

                jr.skipValue();
            }
        }
        if(!jr.hasNext()) {
            next_token = jr.peek();
            if(JsonToken.END_ARRAY.equals(next_token)){
                jr.endArray();
            } else if(JsonToken.END_OBJECT.equals(next_token)) {
                jr.endObject();
            }
            // An empty base key marks a root-level object. Closing it finishes node collection
            // unless parsing mode is on, and stops the enclosing root array loop.
            if(baseKey.isEmpty()){
                if(!isParsing)
                    nodes_Generated = true;
                next_Object_Parsed = true;
                return jObj;
            }
        }
        return jObj;
    }
}
