/*
 * Turns one stat definition, a JSON array of metadata, tag keys, string field keys and numeric
 * field keys, into InfluxDB line-protocol text and hands each line to StatsDispatchManager. The
 * constructor precomputes one key prefix per slot, so every write interleaves those prefixes with
 * value bytes in slot order. Values either go out at once (dispatchData, dispatchUpdatedData) or
 * build up in a tree of maps keyed by tag and string-field values, whose leaves hold AtomicLong
 * sums or RangeCounters (addData, addRangeData). getStatsData detaches that tree, and
 * dispatchDataAccumulated walks it depth-first, writing a line when it reaches a leaf. Most
 * failures are counted through StatsDB.recordError rather than thrown.
 */
package com.adventnet.wms.common.stats.influx;

import com.adventnet.wms.common.components.constants.ComponentConstants;
import com.adventnet.wms.common.counters.RangeCounter;
import com.adventnet.wms.common.stats.influx.conf.StatsConf;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicLong;

import org.json.JSONArray;

public class StatRecord 
{ 
    /**
     * stattype, db and rp are passed unchanged to StatsDispatchManager with every line; rp becomes
     * an empty string when the definition leaves it null.
     */
    private String stattype=null,db=null,rp=null,statkey=null;
    /**
     * Slots run tags first, then string fields from strFieldStartingPos, then numeric fields from
     * nonStrFieldStartingPos; keylength is the slot count, and datalength is the fixed byte
     * estimate of one line, used only as the initial buffer capacity.
     */
    private int strFieldStartingPos=-1,nonStrFieldStartingPos=-1,datalength=0,keylength=0;
    private boolean instantDispatch=false;
    /**
     * -1 means the definition gave no sample time; isSampleTimeAvailable tests for it.
     */
    private long sampleTimeInMills=-1;
    private boolean rangeData=false; 
    /**
     * Default bounds given to each new RangeCounter; metadata entries 6 and 7 override them.
     */
    private long minrange=1000,maxrange =2*60*1000; 
    private int rangeDataType=1;
    private JSONArray nonStrFieldKeys=null;
    /**
     * Root of the accumulation tree: each level is keyed by an encoded tag or string-field value,
     * and the deepest level holds a "fields" map from numeric key to AtomicLong or RangeCounter;
     * the keys actually stored are strings.
     */
    private ConcurrentHashMap<Long, ConcurrentHashMap> statsDataMap = new ConcurrentHashMap<>();


    private byte[] msr=null;
    /**
     * One prefix per slot in slot order, such as ",host=" or " state=".
     */
    private byte[][] tagAndFieldKeyBytes=null;

    private static final byte[] SPACE = " ".getBytes();
    private static final byte[] NEWLINE = "\n".getBytes();
    /**
     * Evaluated once at class initialisation, so every line carries the server IP StatsConf
     * returned at that moment.
     */
    private static final byte[] SERVERIP = (",serverip="+StatsConf.getServerIp()).getBytes(); 

    private boolean excludeServerIP=false;

    /**
     * When true, range records also yield a second line with percentage ranges under the
     * measurement name plus "_hp".
     */
    private boolean highPrecisionRange = true;
    
    private JSONArray jsonDef;
    
    /**
     * Expects def as [metadata, tags, stringFields, numericFields], with metadata as [stattype,
     * db, rp, measurement, instantDispatch, rangeData, minrange, maxrange, sampleTime,
     * excludeServerIP, highPrecisionRange, rangeDataType]. Entries from rp on, except the
     * measurement, may be null or absent and keep their defaults; malformed JSON or a missing
     * required entry throws from here.
     */
    public StatRecord(String key, String def) throws Exception
    {
        this.statkey=key;
        this.jsonDef = new JSONArray(def);
        JSONArray metaData = jsonDef.getJSONArray(0);
        JSONArray tags = jsonDef.getJSONArray(1);
        JSONArray strFields = jsonDef.getJSONArray(2);
        this.nonStrFieldKeys = jsonDef.getJSONArray(3);
        stattype=metaData.getString(0);
        db=metaData.getString(1);
        if (!metaData.isNull(2)) {
            rp = metaData.getString(2);
        } else {
            rp = "";
        }
        msr = metaData.getString(3).getBytes();
        
        if (!metaData.isNull(4))
            this.instantDispatch = metaData.getBoolean(4);
        else
            instantDispatch = false;
        
        if (!metaData.isNull(5))
            this.rangeData = metaData.getBoolean(5);
        
        if (!metaData.isNull(6))
            this.minrange = metaData.getLong(6);
        if (!metaData.isNull(7))
            this.maxrange = metaData.getLong(7);
        if (!metaData.isNull(8))
            this.sampleTimeInMills = metaData.getLong(8);
        if(!metaData.isNull(9)){
            this.excludeServerIP = metaData.getBoolean(9);
        }
        if(!metaData.isNull(10)) {
        	this.highPrecisionRange = metaData.getBoolean(10);
        }
        if (!metaData.isNull(11)) {
            this.rangeDataType = metaData.getInt(11);
        }
        if(excludeServerIP){//-- Will remove server IP column if excluded
            datalength=msr.length+21;
        } else{
            datalength=msr.length+SERVERIP.length+21; //21 length is for extra spaces + timestamp length
        }
        keylength=tags.length()+strFields.length()+this.nonStrFieldKeys.length();
        tagAndFieldKeyBytes=new byte[keylength][];
        // These calls must stay in this order: strFieldStartingPos is still -1 during the tag
        // call, so every tag gets a comma prefix, and it has to be set before the string-field
        // call so that call's first key gets the space separating tags from fields.
        addKeyBytes(0,tags);
        strFieldStartingPos=tags.length();
        addKeyBytes(strFieldStartingPos,strFields);
        // With no string fields, nonStrFieldStartingPos equals strFieldStartingPos, so the first
        // numeric field takes the space prefix instead.
        nonStrFieldStartingPos=tags.length()+strFields.length();
        addKeyBytes(nonStrFieldStartingPos,this.nonStrFieldKeys);
    }
    
    protected JSONArray getStatDef() {
        return this.jsonDef;
    }

    /**
     * Stores a prefix for each key in consecutive slots from frompostion and adds its length to
     * datalength. Only the slot equal to strFieldStartingPos gets a leading space; all others get
     * a comma. Example: tags [host], string fields [state], numeric [count] give ",host=", "
     * state=", ",count=".
     */
    private void addKeyBytes(int frompostion, JSONArray keys)
    {
        try 
        {
            for(int i=0; i<keys.length(); i++)
            {
                byte[] keybyte=null;
                if(strFieldStartingPos == frompostion){
                    keybyte=(" "+keys.get(i)+"=").getBytes();
                }else{
                    keybyte=(","+keys.get(i)+"=").getBytes();
                }
                tagAndFieldKeyBytes[frompostion++]=keybyte;
                datalength+=keybyte.length;
            }
        } 
        catch(Exception e)
        {
            StatsDB.recordError(ComponentConstants.StatsDB.getModuleCode(),ComponentConstants.StatsDB.STATRECORD_COL_HEADER_MALFORMED.getErrorCode(), 1);
        }
    }
    

    /**
     * Adds one sample to the tree. values[0] is not read; values[i] belongs to slot i-1. Tag and
     * string-field values select or create nested maps, and numeric values are parsed as long and
     * added to that path's AtomicLong. Example: with tags [host] and numeric [count, bytes],
     * calling addData(x, "h1", 3, 100) twice yields {"h1": {"fields": {count: 6, bytes: 200}}}.
     */
    protected void addData(Object ... values)
    {

        try 
        { 
            int nonStrFieldPos=0;
            ConcurrentHashMap tempStatsMap = statsDataMap;
            for(int i=1; i<values.length; i++) 
            {
                String value = ""+values[i];
                // Only tag slots are escaped; other values just lose their spaces.
                value = encodeValue(value, i <= this.strFieldStartingPos);
                // An empty value ends the sample through the catch below, where it is counted;
                // anything earlier slots of this call created or added stays.
                if(value.isEmpty()){
                    throw new Exception("NULL value for "+new String(tagAndFieldKeyBytes[i-1]));
                }
                if(i <= values.length-this.nonStrFieldKeys.length() && tempStatsMap.containsKey(value)){ // tags
                    tempStatsMap=(ConcurrentHashMap)tempStatsMap.get(value);
                }else if(i >= values.length-this.nonStrFieldKeys.length()){ 
                    ConcurrentHashMap nonStrFieldsMap=(ConcurrentHashMap)tempStatsMap.get("fields");
                    if(nonStrFieldsMap == null){
                        nonStrFieldsMap = new ConcurrentHashMap();
                        tempStatsMap.put("fields", nonStrFieldsMap);
                    }
                    Object notStrFieldKey = this.nonStrFieldKeys.get(nonStrFieldPos); 
                    AtomicLong al = (AtomicLong)nonStrFieldsMap.get(notStrFieldKey);
                    if(al == null)
                    {
                        al = new AtomicLong(0L);
                        nonStrFieldsMap.put(notStrFieldKey, al);
                    }
                    nonStrFieldPos++;
                    // A literal "null", which a null argument turns into, still creates the
                    // counter, so the field is dispatched as 0.
                    if(!value.equals("null") && !value.isEmpty()) {
                        // A non-integer such as "1.5" throws NumberFormatException, which is only
                        // counted.
                        al.addAndGet(Long.parseLong(value));
                    }
                }else{
                    // An unseen tag or string-field value starts a new branch one level down.
                    ConcurrentHashMap temp=new ConcurrentHashMap();
                    tempStatsMap.put(value,temp);
                    tempStatsMap = temp;
                }            
            }             
        } 
        catch(Exception e)
        {
            StatsDB.recordError(ComponentConstants.StatsDB.getModuleCode(),ComponentConstants.StatsDB.STATRECORD_ERR_IN_ADD_DATA.getErrorCode(), 1);
        }
    }


    /**
     * Same walk as addData, but leaves are RangeCounters built from minrange, maxrange and
     * highPrecisionRange, and empty values are not rejected.
     */
    protected void addRangeData(Object... values)
    {

        try 
        { 
            int nonStrFieldPos=0;
            ConcurrentHashMap tempStatsMap = statsDataMap;
            for(int i=1; i<values.length; i++) 
            {
                String value = ""+values[i];
                value = encodeValue(value, i <= this.strFieldStartingPos);
                if(i<=values.length-this.nonStrFieldKeys.length() && tempStatsMap.containsKey(value)){ // tags
                    tempStatsMap=(ConcurrentHashMap)tempStatsMap.get(value);
                }else if(i>=values.length-this.nonStrFieldKeys.length()){ 
                    ConcurrentHashMap nonStrFieldsMap=(ConcurrentHashMap)tempStatsMap.get("fields");
                    if(nonStrFieldsMap==null){
                        nonStrFieldsMap=new ConcurrentHashMap();
                        tempStatsMap.put("fields",nonStrFieldsMap);
                    }
                    Object notStrFieldKey = this.nonStrFieldKeys.get(nonStrFieldPos); 
                    RangeCounter rangeCounter=(RangeCounter)nonStrFieldsMap.get(notStrFieldKey);
                    if(rangeCounter==null)
                    {
                        rangeCounter=new RangeCounter(minrange,maxrange,highPrecisionRange);
                        nonStrFieldsMap.put(notStrFieldKey, rangeCounter);
                    }
                    
                    nonStrFieldPos++;
                    if(!value.equals("null") && !value.isEmpty()) {
                        rangeCounter.add(Long.parseLong(value));
                        // Stops at the first non-null numeric value, so one call feeds at most one
                        // counter; dispatch reads only the first numeric key for range records.
                        return;
                    }
                    
                }else{
                    ConcurrentHashMap temp=new ConcurrentHashMap();
                    tempStatsMap.put(value,temp);
                    tempStatsMap = temp;
                }            
            }             
        } 
        catch(Exception e)
        {
            StatsDB.recordError(ComponentConstants.StatsDB.getModuleCode(),ComponentConstants.StatsDB.STATRECORD_ERR_IN_ADD_DATA.getErrorCode(), 1);
        }
    }
    
    /**
     * Writes one line immediately instead of accumulating. Unlike dispatchData, tag values are
     * escaped and a null argument drops its key and value from the line instead of becoming 0; the
     * positions are recorded for sendUpdatedDataToDispatcher.
     */
    protected void dispatchUpdatedData(long timeMillis, Object ... values)
    {
        ArrayList<Integer> nullValuesPos = new ArrayList<Integer> ();
        int length=datalength;
        byte[][] tempValBuf= new byte[values.length-1][];
        try
        {
            for(int i=1; i < values.length; i++)
            {
                if(values[i] == null) { //Instead of zero-filling, null pos is saved
                    tempValBuf[i-1] = "".getBytes();
                    nullValuesPos.add((i-1));
                    continue;
                }
                String value=""+values[i];
                value = encodeValue(value, i <= this.strFieldStartingPos);
                // A value that encodes to empty or reads "null" drops the whole line when its
                // 1-based index i is below nonStrFieldStartingPos; from there on it is written as
                // 0.
                if(value.equals("null") || value.isEmpty()) 
                {
                    if(i < this.nonStrFieldStartingPos){ //empty tags or str fields are ignored
                        return;
                    }else{
                        value="0";
                    }
                }
                tempValBuf[i-1]=value.getBytes();
                length+=tempValBuf[i-1].length;
            }
        
            // Milliseconds become nanoseconds: 1500 ms gives "1500000000".
            byte[] timeNanos=(""+timeMillis*1000000).getBytes();
            sendUpdatedDataToDispatcher(new ByteArrayOutputStream(length), tempValBuf,timeNanos,nullValuesPos);
        }
        catch(ArrayIndexOutOfBoundsException e)
        {
            StatsDB.recordError(ComponentConstants.StatsDB.getModuleCode(),ComponentConstants.StatsDB.STATRECORD_ARRAY_OUT_OF_BOUNDS_EXCEPTION.getErrorCode(), 1);
        }
        catch(Exception  e)
        {
            StatsDB.recordError(ComponentConstants.StatsDB.getModuleCode(),ComponentConstants.StatsDB.STATRECORD_STRING_TO_BYTE_CONVERSION_ERROR.getErrorCode(), 1);
        }
    }
    
    /**
     * Returns the live tree, which concurrent addData calls keep changing; getStatsData is the
     * call that detaches it.
     */
    public ConcurrentHashMap getStats()
    {
    	return this.statsDataMap;
    }
    
    /**
     * Swaps in an empty tree and returns the old one, so each accumulated value belongs to exactly
     * one returned tree.
     */
    protected synchronized ConcurrentHashMap getStatsData()
    {
        ConcurrentHashMap stats=this.statsDataMap;
        this.statsDataMap=new ConcurrentHashMap<Long, ConcurrentHashMap>();
        return stats;
    }

    /**
     * hlevel is not used; the walk always starts at level 0 with a fresh slot buffer of keylength
     * entries. timems is used as the nanosecond timestamp without further scaling.
     */
    protected void dispatchDataAccumulated(int hlevel,ConcurrentHashMap stats,long timems)
    {
        dispatchDataAccumulated(0, new byte[keylength][], (byte[][]) null, stats, timems);
    }
    
    /**
     * Writes each key's bytes into temp at its depth; one temp array serves all branches, which
     * works because a line is sent before a sibling overwrites those slots. hptemp mirrors temp
     * for the high-precision copy.
     */
    private void dispatchDataAccumulated(int hlevel,byte[][] temp,byte[][] hptemp,ConcurrentHashMap stats,long timems)
    {	
        int length=datalength;
        
        // Only high-precision range records need the second buffer; otherwise hptemp stays null
        // and no "_hp" line is sent.
        if(this.rangeData && this.highPrecisionRange && hptemp == null) {
        	hptemp = new byte[keylength][];
        }
        
        try
        {
        	final Enumeration enu = stats.keys();
            while(enu.hasMoreElements())
            {
            	final Object key= enu.nextElement();
            	final ConcurrentHashMap keymap= (ConcurrentHashMap)stats.get(key);
            	
            	if(!key.equals("fields")) {
                	byte[] keyBytes = (""+key).getBytes();
                	if(this.rangeData && this.highPrecisionRange) {
                		hptemp[hlevel] = keyBytes;
                	}
                	temp[hlevel]= keyBytes;
                    // length only sizes the output stream and keeps growing across siblings, which
                    // affects allocation alone.
                    length+=keyBytes.length;
            	}
                
                // A key with a subtree is descended into; the "fields" key, or a key with an empty
                // map when there are no numeric fields, ends the path here.
                if(!key.equals("fields") && (this.nonStrFieldKeys.length()!=0 || !keymap.isEmpty()))
                {
                    // timems++ gives this child the current value and raises it for the next
                    // sibling, so siblings at one level get t, t+1, and so on.
                    dispatchDataAccumulated(hlevel+1,temp,hptemp,keymap,timems++);
                    continue;
                }    
                
                final byte[] timens = Long.toString(timems).getBytes();
                
                // The formatted range string fills the slot at the current depth, expected to be
                // the last slot; sendDataToDispatcher skips that slot's key prefix, and the
                // string's own leading space separates tags from the range fields.
                if(rangeData) {
                    final String fieldname = nonStrFieldKeys.getString(0);
                    final RangeCounter rangecounter = (RangeCounter)keymap.get(fieldname);
                    temp[hlevel] = getRangeStat(rangecounter.getSpread()).getBytes();
                    
                    if(this.highPrecisionRange) {
                    	hptemp[hlevel] = getRangeStat(rangecounter.getPercentageRange()).getBytes();
                    }
                }
                else {
	                for(int i = 0; i < this.nonStrFieldKeys.length(); i++) 
	                {                	
	                   final String fieldname = this.nonStrFieldKeys.getString(i);
	                   AtomicLong adder = (AtomicLong)keymap.get(fieldname);
	                   // Sums are written as doubles, so 5 becomes "5.0"; a missing counter throws
	                   // here and is counted.
	                   byte[] fieldBytes =(""+adder.doubleValue()).getBytes();
	                   if(this.rangeData && this.highPrecisionRange) {
	                	   hptemp[hlevel] = fieldBytes;
	                   }
	                   temp[hlevel++] = fieldBytes;
	                   length += fieldBytes.length;
	                }
                }
                
                sendDataToDispatcher(new ByteArrayOutputStream(length), temp,timens);
                
                if(hptemp!=null) {
                    sendDataToDispatcher(new ByteArrayOutputStream(length), hptemp, timens, true);
                }
                
                return;
            }
        }
        
        catch(ArrayIndexOutOfBoundsException e)
        {
            StatsDB.recordError(ComponentConstants.StatsDB.getModuleCode(),ComponentConstants.StatsDB.STATRECORD_ARRAY_OUT_OF_BOUNDS_EXCEPTION.getErrorCode(), 1);
        }
        catch(Exception e)
        {
        	StatsDB.recordError(ComponentConstants.StatsDB.getModuleCode(),ComponentConstants.StatsDB.STATRECORD_STRING_TO_BYTE_CONVERSION_ERROR.getErrorCode(), 1);
        }
    }
    
    /**
     * Writes one line at once from raw values: values[0] is not read, values are not escaped, only
     * spaces are removed, and timems is turned from milliseconds into nanoseconds. Null, "null" or
     * empty values at a 1-based index below nonStrFieldStartingPos drop the line; later ones
     * become 0.
     */
    protected void dispatchData(long timems,Object ... values)
    {
        int length=datalength;
        byte[][] tempValBuf= new byte[values.length-1][];
        try
        {
            for(int i=1;i<values.length;i++)
            {
                String value=""+values[i];
                value = value.replace(" ", "");
                if(value.equals("null") || value.isEmpty()) 
                {
                    if(i < this.nonStrFieldStartingPos) {
                        return;
                    }
                    else{
                        value="0";
                    }
                }
                tempValBuf[i-1]=value.getBytes();
                length+=tempValBuf[i-1].length;
            }
        
            byte[] timens=(""+timems*1000000).getBytes();
            sendDataToDispatcher(new ByteArrayOutputStream(length), tempValBuf,timens);
        }
        catch(ArrayIndexOutOfBoundsException e)
        {
            StatsDB.recordError(ComponentConstants.StatsDB.getModuleCode(),ComponentConstants.StatsDB.STATRECORD_ARRAY_OUT_OF_BOUNDS_EXCEPTION.getErrorCode(), 1);
        }
        catch(Exception  e)
        {
            StatsDB.recordError(ComponentConstants.StatsDB.getModuleCode(),ComponentConstants.StatsDB.STATRECORD_STRING_TO_BYTE_CONVERSION_ERROR.getErrorCode(), 1);
        }
    }
    /**
     * Normal line; the four-argument form adds "_hp" for the high-precision copy.
     */
    private void sendDataToDispatcher(ByteArrayOutputStream bos,byte[][] values,byte[] timens) {
        sendDataToDispatcher(bos, values, timens, false);
    }
    /**
     * Builds measurement, optional serverip tag, then each slot's prefix and value, a space, the
     * timestamp and a newline. Example: measurement cpu, tags [host], string fields [state],
     * numeric [count], values h1, up, 5 give cpu,serverip=…,host=h1 state="up",count=5 followed by
     * the timestamp.
     */
    private void sendDataToDispatcher(ByteArrayOutputStream bos,byte[][] values,byte[] timens, boolean highPrecision)
    {
        String measurement = new String(msr);

        try
        {
            if(highPrecision) {
                measurement = measurement + "_hp";
            }
            
            bos.write(measurement.getBytes());

            if(!excludeServerIP){
                bos.write(SERVERIP);
            }

            for(int k=0;k<this.tagAndFieldKeyBytes.length;k++)
            {
                // Range records leave out the last key prefix because the range string supplies
                // its own field names and separator.
                if(!this.rangeData || k!=this.tagAndFieldKeyBytes.length-1){
                    bos.write(this.tagAndFieldKeyBytes[k]);
                }
                // Values in string-field slots are quoted; tags and numeric fields are written
                // bare.
                if(k < this.strFieldStartingPos || k >= this.nonStrFieldStartingPos)
                {
                    bos.write(values[k]);
                }
                else
                {
                    bos.write("\"".getBytes());
                    bos.write(values[k]);
                    bos.write("\"".getBytes());
                }
            }     
            bos.write(SPACE);
            bos.write(timens);
            bos.write(NEWLINE);
            try 
            {
                // The measurement name is passed separately, so "_hp" lines are dispatched under
                // their own name.
                StatsDispatchManager.dispatch(db, rp, stattype, bos.toByteArray(),measurement);
            } 
            catch (Exception e) 
            {
                StatsDB.recordError(ComponentConstants.StatsDB.getModuleCode(),ComponentConstants.StatsDB.STATRECORD_SEND_DATA_TO_DISPATCHER_ERROR.getErrorCode(), 1);
            } 
            finally
            {
                try 
                {
                    // Closing a ByteArrayOutputStream has no effect; the empty catch only
                    // satisfies the checked IOException.
                    bos.close();
                } 
                catch (IOException e) 
                {
                }    
            }
        }
        catch(ArrayIndexOutOfBoundsException e)
        {
            StatsDB.recordError(ComponentConstants.StatsDB.getModuleCode(),ComponentConstants.StatsDB.STATRECORD_OUTOFBOUNDSEXCEPTION_IN_ADD_DATA.getErrorCode(), 1);
        }
        catch(Exception e)
        {
            StatsDB.recordError(ComponentConstants.StatsDB.getModuleCode(),ComponentConstants.StatsDB.STATRECORD_DISPTACH_UNKNOWN_ERR.getErrorCode(), 1);
        }

    }
    /**
     * Like sendDataToDispatcher but skips slots listed in nullValuesPos and never adds "_hp". When
     * the first string-field slot is null its space-prefixed key is lost, so the next key written
     * has its commas turned into spaces.
     */
    private void sendUpdatedDataToDispatcher(ByteArrayOutputStream bos,byte[][] values,byte[] timeNanos, ArrayList<Integer> nullValuesPos)
    {
        int spaceAddedAt=-1;
        boolean isSpaceNeeded=false;
        // spaceAddedAt is the slot that must take over the space and moves past further null
        // slots. Example: string fields start at slot 1; if slots 1 and 2 are null, slot 3's ",b="
        // is written as " b=".
        if(nullValuesPos.contains(this.strFieldStartingPos)){
            isSpaceNeeded=true;
            spaceAddedAt=this.strFieldStartingPos+1;
        }
        try
        {
            bos.write(msr);
            if(!excludeServerIP){
                bos.write(SERVERIP);
            }
            for(int k=0;k<this.tagAndFieldKeyBytes.length;k++)
            {
                if(nullValuesPos.contains(k)){ //null values are skipped
                    if(isSpaceNeeded && k == spaceAddedAt){
                        spaceAddedAt++;
                        continue;
                    }
                    else{
                        continue;
                    }
                }
                if(!this.rangeData || k!=this.tagAndFieldKeyBytes.length-1){
                    if(isSpaceNeeded && k == spaceAddedAt){
                        String fieldName = new String(this.tagAndFieldKeyBytes[k]);
                        fieldName = fieldName.replace(",", " ");
                        bos.write(fieldName.getBytes());
                        isSpaceNeeded=false;
                        spaceAddedAt=-1;
                    }else{
                        bos.write(this.tagAndFieldKeyBytes[k]);
                    }
                }
                if(k < this.strFieldStartingPos || k >= this.nonStrFieldStartingPos)
                {
                    bos.write(values[k]);
                }
                else
                {
                    bos.write("\"".getBytes());
                    bos.write(values[k]);
                    bos.write("\"".getBytes());
                }
            }     
            bos.write(SPACE);
            bos.write(timeNanos);
            bos.write(NEWLINE);
            try 
            {
                StatsDispatchManager.dispatch(db, rp, stattype, bos.toByteArray(), new String(msr));
            } 
            catch (Exception e) 
            {
                StatsDB.recordError(ComponentConstants.StatsDB.getModuleCode(),ComponentConstants.StatsDB.STATRECORD_SEND_DATA_TO_DISPATCHER_ERROR.getErrorCode(), 1);
            } 
            finally
            {
                try 
                {
                    bos.close();
                } 
                catch (IOException e) 
                {
                }    
            }
        }
        catch(ArrayIndexOutOfBoundsException e)
        {
            StatsDB.recordError(ComponentConstants.StatsDB.getModuleCode(),ComponentConstants.StatsDB.STATRECORD_OUTOFBOUNDSEXCEPTION_IN_ADD_DATA.getErrorCode(), 1);
        }
        catch(Exception e)
        {
            StatsDB.recordError(ComponentConstants.StatsDB.getModuleCode(),ComponentConstants.StatsDB.STATRECORD_DISPTACH_UNKNOWN_ERR.getErrorCode(), 1);
        }

    }
    
    protected boolean isInstantDispatch(){
        
        return instantDispatch;
    }
    
    protected boolean isRangeData(){
        
        return this.rangeData;
    }
    
    protected boolean isSampleTimeAvailable(){
        
        return this.sampleTimeInMills != -1;
    }
    
    protected long getSampleTimeInMills(){
        return this.sampleTimeInMills;
    }

    /**
     * Formats getSpread output: each entry's "re" and "count" become re=count, comma-separated
     * between a leading and a trailing space. Example: entries (100, 3) and (200, 1) give "
     * 100=3,200=1 "; an empty list gives " ".
     */
    private static String getRangeStat(ArrayList spreads)
    {
        final StringBuilder sb = new StringBuilder(" ");   
        for (int i=0;i<spreads.size();i++)
        {
            Hashtable ht = (Hashtable) spreads.get(i);
            sb.append(ht.get("re"));
            sb.append("=");
            sb.append(ht.get("count"));
            if(i==spreads.size()-1){
                sb.append(" ");
            }
            else{
                sb.append(",");
            }
        }
        return sb.toString();
    }
    
    /**
     * Formats the percentage map the same way in insertion order; Double keys print with a
     * decimal, so {50.0=3, 90.0=1} gives " 50.0=3,90.0=1 ". On an empty map deleteCharAt removes
     * the leading space, so the result is still " ".
     */
    private static String getRangeStat(LinkedHashMap<Double, Long> spreads) 
    {
    	StringBuilder sb = new StringBuilder(" ");   
    	
    	Set<Double> keySet = spreads.keySet();
    	
    	for(Double key : keySet) {
    		sb.append(key).append("=").append(spreads.get(key)).append(",");
    	}
    	
    	sb.deleteCharAt(sb.length() - 1);
    	sb.append(" ");
    	
    	return sb.toString();
    }
    
    /**
     * Escapes tag values; values in other slots only lose their spaces.
     */
    private String encodeValue( String value, boolean isTag){
        if(isTag){
	       return  encodeValue(value);
	    }
	    return value.replace(" ", "");
    }
    
    /**
     * Drops spaces and puts a backslash before each comma and equals sign, so "a b,c=d" becomes
     * "ab\,c\=d". Values starting with { or [ come back unchanged, spaces included.
     */
    private String encodeValue( String value ){
        try{
            if(value.startsWith("{") || value.startsWith("[") ){
                return value;
            }
            StringBuilder stringBuilder = new StringBuilder();

            value.chars()
               .mapToObj(item -> (char) item)
               .forEach( n -> {
                   if(n != ' ') {
                           if (n == ',' || n == '=') {
                                  stringBuilder.append("\\");
                           }
                           stringBuilder.append(n);
                        }
                });

                return stringBuilder.toString();
          }catch(Exception e){
           StatsDB.addData("statsdberror" ,"encodeValue",value, StatsDB.getPrd() ,"stats_error",1);
           StatsDB.recordError(ComponentConstants.StatsDB.getModuleCode(),ComponentConstants.StatsDB.ENCODE_VALUE_EXCEPTION.getErrorCode(), 1);
        }
        return value;
    }
}
