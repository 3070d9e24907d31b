package com.adventnet.wms.common.zvp.mediaprocessing;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.zvp.ZVPException;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Object wrapper to store media processing response.
 * <br>
 *
 * The response object can be in one of 3 formats - common, complete and error.
 * <br>
 * <UL>
 * <br>
 * <li>Common</li> - Created with media processing id
 * <br>
 * <li>Complete</li> - Upon completion of processing
 * <br>
 * <li>Error</li> - Upon failure/error
 * <br>
 * </UL>
 *
 * @see ZVPMediaProcessingFileMeta
 * @see ZVPMediaProcessingOutput
 */
public class ZVPMediaProcessingResponse{

    /**
     * The live backing table. exportDataToHashtable returns it directly, and
     * importDataFromHashtable adopts the caller's table without copying.
     */
    Hashtable data;

    /**
     * Map containing Mandatory Parameters for each type of response
     */

    private static LinkedHashMap mandatoryParams = new LinkedHashMap();
    static {
        // Maps each response type to constants, not key strings; doMandatoryParamCheck converts
        // them with getValue. The public constructor always sets INPUT and OUTPUTS, so on that
        // path a complete response can only lack PROGRESS or DURATION beyond the common keys.
        mandatoryParams.put("common", Arrays.asList(ZVPMediaProcessingConstants.MEDIA_PROCESSING_ID, ZVPMediaProcessingConstants.JOB_STATUS));
        mandatoryParams.put("complete",Arrays.asList(ZVPMediaProcessingConstants.PROGRESS, ZVPMediaProcessingConstants.INPUT, ZVPMediaProcessingConstants.OUTPUTS, ZVPMediaProcessingConstants.DURATION));
        mandatoryParams.put("error",Arrays.asList(ZVPMediaProcessingConstants.ERROR_CODE, ZVPMediaProcessingConstants.ERROR_MESSAGE, ZVPMediaProcessingConstants.ERROR_INFO));
    }

    /**
	 * Represents a response of common response type. Its mandatory fields are the
	 * media processing id and the job status.
	 */
    public static final String COMMON_EVENT_RESPONSE = "common";
	
	/**
	 * Represents a response corresponding to a operation which is completed.
	 */
    public static final String COMPLETE_RESPONSE = "complete";
    
	/**
	 * Represents a response which occured due to an error
	 */
    public static final String FAILURE_RESPONSE = "error";

    /**
     * Initializes a ZVPMediaProcessingResponse object with the input mediaProcessingId and module.
     * Also sets ZVPMediaProcessingConstants.INPUT and ZVPMediaProcessingConstants.OUTPUTS as hashtables.
     *
     * @param mediaProcessingId Media Processing Operation Id
     * @param module Media Processing Operation Module
     * @see ZVPMediaProcessingConstants
     */
    public ZVPMediaProcessingResponse(String mediaProcessingId, ZVPMediaProcessingConstants module){
        // Seeds INPUT and OUTPUTS with empty tables so the output setters and getInputStatus never
        // read a null table. A null module or id throws NullPointerException.
        data = new Hashtable();
        data.put(ZVPMediaProcessingConstants.MODULE.getValue(), module.getValue());
        data.put(ZVPMediaProcessingConstants.MEDIA_PROCESSING_ID.getValue(), mediaProcessingId);
        data.put(ZVPMediaProcessingConstants.INPUT.getValue(), new Hashtable());
        data.put(ZVPMediaProcessingConstants.OUTPUTS.getValue(), new Hashtable());
    }

    /**
     * Imported tables are not seeded. If OUTPUTS or INPUT is absent, the accessors for it throw
     * NullPointerException.
     */
    private ZVPMediaProcessingResponse(Hashtable data){
        this.data = data;
    }

    /**
     * Sets the duration of the job.
     * @param duration duration of the job
     */
    public void setDuration(int duration){
        data.put(ZVPMediaProcessingConstants.DURATION.getValue(), duration);
    }

    /**
     * Sets the creation time of the job.
     * @param date creation time of the job
     */
    public void setCreatedTime(String date){
        data.put(ZVPMediaProcessingConstants.CREATED_TIME.getValue(), date);
    }

    /**
     * Sets the completed time of the job.
     * @param date completed time of the job
     */
    public void setCompletedTime(String date){
        data.put(ZVPMediaProcessingConstants.COMPLETED_TIME.getValue(), date);
    }

    /**
     * Sets the status of the job.
     * @param status the status to set
     * @see ZVPMediaProcessingConstants
     */
    public void setJobStatus(ZVPMediaProcessingConstants status){
        data.put(ZVPMediaProcessingConstants.JOB_STATUS.getValue(), status.getValue());
    }

    /**
     * Sets the progress of the job.
     * @param progress the progress to set
     * @see ZVPMediaProcessingConstants
     */
    public void setProgress(int progress){
        data.put(ZVPMediaProcessingConstants.PROGRESS.getValue(), progress);
    }

    /**
     * Sets the status of the input.
     * @param inputStatus the status to set
     * @throws java.lang.NullPointerException Thrown if status is null
     * @see ZVPMediaProcessingConstants
     */
    public void setInputStatus(ZVPMediaProcessingConstants inputStatus) {
        Hashtable inputMap = new Hashtable();
        inputMap.put(ZVPMediaProcessingConstants.STATUS.getValue(), inputStatus.getValue());
        // Replaces the whole INPUT table, so any other keys stored under it are dropped.
        data.put(ZVPMediaProcessingConstants.INPUT.getValue(), inputMap);
    }

    /**
     * Creates an empty output profile for the specified format, if none exists yet
     * @param mediaFormat the format of the output to create
     */
    private void createOutputProfile(String mediaFormat){
        // Creates a format's table only once, so status, type, file format and size can be set in
        // any order and accumulate.
        if(!((Hashtable)data.get(ZVPMediaProcessingConstants.OUTPUTS.getValue())).containsKey(mediaFormat)){
            ((Hashtable)data.get(ZVPMediaProcessingConstants.OUTPUTS.getValue())).put(mediaFormat, new Hashtable());
        }
    }

    /**  Sets the status of the specified output, with the given format
     * @param mediaFormat the format of the output to set status
     * @param status the status to set for the specified output
     * @see ZVPMediaProcessingConstants
     */
    public void setOutputStatus(String mediaFormat, ZVPMediaProcessingConstants status){
        createOutputProfile(mediaFormat);
        ((Hashtable)((Hashtable)data.get(ZVPMediaProcessingConstants.OUTPUTS.getValue())).get(mediaFormat)).put(ZVPMediaProcessingConstants.STATUS.getValue(), status.getValue());
    }

    /**  Sets the type of the specified output, with the given format
     * @param mediaFormat the format of the output to set type
     * @param type the type to set for the specified output
     * @see ZVPMediaProcessingConstants
     */
    public void setOutputType(String mediaFormat, ZVPMediaProcessingConstants type){
        createOutputProfile(mediaFormat);
        ((Hashtable)((Hashtable)data.get(ZVPMediaProcessingConstants.OUTPUTS.getValue())).get(mediaFormat)).put(ZVPMediaProcessingConstants.TYPE.getValue(), type.getValue());
    }

    /**  Sets the file format of the specified output, with the given format string
     * @param mediaFormat the format of the output to set file format
     * @param fileFormat the file format for the specified output
     * @see ZVPMediaProcessingConstants
     */
    public void setOutputFileFormat(String mediaFormat, String fileFormat){
        createOutputProfile(mediaFormat);
        ((Hashtable)((Hashtable) data.get(ZVPMediaProcessingConstants.OUTPUTS.getValue())).get(mediaFormat)).put(ZVPMediaProcessingConstants.FILE_FORMAT.getValue(), fileFormat);
    }

    /**  Sets the file size of the specified output, with the given format string
     * @param mediaFormat the format of the output to set file size
     * @param fileSize the file size for the specified output
     * @see ZVPMediaProcessingConstants
     */
    public void setOutputFileSize(String mediaFormat, long fileSize){
        createOutputProfile(mediaFormat);
        ((Hashtable)((Hashtable) data.get(ZVPMediaProcessingConstants.OUTPUTS.getValue())).get(mediaFormat)).put(ZVPMediaProcessingConstants.FILE_SIZE.getValue(), fileSize);
    }

    /**  Sets the number of successes of processing in any given media processing operation
     * @param successCount the number at which to set success count
     * @see ZVPMediaProcessingConstants
     */
    public void setJobSuccessCount(int successCount){
        data.put(ZVPMediaProcessingConstants.SUCCESS_COUNT.getValue(), successCount);
    }

    /**  Sets the number of failures of processing in any given media processing operation
     * @param failureCount the number at which to set failure count
     * @see ZVPMediaProcessingConstants
     */
    public void setJobFailureCount(int failureCount){
        data.put(ZVPMediaProcessingConstants.FAILURE_COUNT.getValue(), failureCount);
    }

    /**  Return the media processing id corresponding to this response
     * @see ZVPMediaProcessingConstants
     */
    public String getMediaProcessingId(){
        return (String)data.get(ZVPMediaProcessingConstants.MEDIA_PROCESSING_ID.getValue());
    }


    /**  Return the module corresponding to this response
     * @see ZVPMediaProcessingConstants
     */
    public String getModule(){
        return (String)data.get(ZVPMediaProcessingConstants.MODULE.getValue());
    }

    /**  Return the total duration of the media processing operation
     * @see ZVPMediaProcessingConstants
     */
    public int getDuration(){
        // -1 means the key is absent; a stored -1 reads the same.
        if(!data.containsKey(ZVPMediaProcessingConstants.DURATION.getValue())){
            return -1;
        }
        return (Integer)data.get(ZVPMediaProcessingConstants.DURATION.getValue());
    }

    /**  Return the creation time of the media processing operation
     * @see ZVPMediaProcessingConstants
     */
    public String getCreatedTime(){
        return (String)data.get(ZVPMediaProcessingConstants.CREATED_TIME.getValue());
    }

    /**  Return the completion time of the media processing operation
     * @see ZVPMediaProcessingConstants
     */
    public String getCompletedTime(){
        return (String)data.get(ZVPMediaProcessingConstants.COMPLETED_TIME.getValue());
    }

    /**  Return the status of the zvp Send Job
     * @see ZVPMediaProcessingConstants
     */
    public String getJobStatus(){
        return (String)data.get(ZVPMediaProcessingConstants.JOB_STATUS.getValue());
    }

    /**  Return the progress of the zvp Send Job
     * @see ZVPMediaProcessingConstants
     */
    public int getProgress(){
        if(!data.containsKey(ZVPMediaProcessingConstants.PROGRESS.getValue())){
            return -1;
        }
        return (Integer)data.get(ZVPMediaProcessingConstants.PROGRESS.getValue());
    }

    /**  Return the status of the zvp Send Job Input
     * @see ZVPMediaProcessingConstants
     */
    public String getInputStatus(){
        return (String)((Hashtable)data.get(ZVPMediaProcessingConstants.INPUT.getValue())).get(ZVPMediaProcessingConstants.STATUS.getValue());
    }

    /**  Return hashtable of all possible output profiles
     * @see ZVPMediaProcessingConstants
     */
    public Hashtable getOutputsAsHashtable(){
        return (Hashtable)data.get(ZVPMediaProcessingConstants.OUTPUTS.getValue());
    }

    /**  Return the status of the given output profile
     * @param mediaFormat the format of the output to get status
     * @see ZVPMediaProcessingConstants
     */
    public String getOutputStatus(String mediaFormat){
        // Getters never create a profile. An unknown format throws NullPointerException here,
        // unlike the setters.
        return (String)((Hashtable)((Hashtable)data.get(ZVPMediaProcessingConstants.OUTPUTS.getValue())).get(mediaFormat)).get(ZVPMediaProcessingConstants.STATUS.getValue());
    }

    /**  Return the type of the given output profile
     * @param mediaFormat the format of the output to get type
     * @see ZVPMediaProcessingConstants
     */
    public String getOutputType(String mediaFormat){
        return (String)((Hashtable)((Hashtable)data.get(ZVPMediaProcessingConstants.OUTPUTS.getValue())).get(mediaFormat)).get(ZVPMediaProcessingConstants.TYPE.getValue());
    }

    /**  Return the file format of the given output profile
     * @param mediaFormat the format of the output to get file format
     * @see ZVPMediaProcessingConstants
     */
    public String getOutputFileFormat(String mediaFormat){
        return (String)((Hashtable)((Hashtable) data.get(ZVPMediaProcessingConstants.OUTPUTS.getValue())).get(mediaFormat)).get(ZVPMediaProcessingConstants.FILE_FORMAT.getValue());
    }

    /**  Return the file size of the given output profile, or -1 if it is not set
     * @param mediaFormat the format of the output to get file size
     * @see ZVPMediaProcessingConstants
     */
    public long getOutputFileSize(String mediaFormat){
        // The -1 fallback covers only a missing size in an existing profile. An unknown format
        // still throws NullPointerException.
        if(((Hashtable)((Hashtable) data.get(ZVPMediaProcessingConstants.OUTPUTS.getValue())).get(mediaFormat)).get(ZVPMediaProcessingConstants.FILE_SIZE.getValue()) == null) {
            return -1;
        }else {
            return ((Number)((Hashtable)((Hashtable) data.get(ZVPMediaProcessingConstants.OUTPUTS.getValue())).get(mediaFormat)).get(ZVPMediaProcessingConstants.FILE_SIZE.getValue())).longValue(); // a Long reads back from wrapped data as Integer when small
        }
    }

    /**  Return the number of successes of processing in any given media processing operation
     * @see ZVPMediaProcessingConstants
     */
    public int getJobSuccessCount(){
        if(!data.containsKey(ZVPMediaProcessingConstants.SUCCESS_COUNT.getValue())){
            return -1;
        }
        return (Integer)data.get(ZVPMediaProcessingConstants.SUCCESS_COUNT.getValue());
    }

    /**  Return the number of failures of processing in any given media processing operation
     * @see ZVPMediaProcessingConstants
     */
    public int getJobFailureCount(){
        if(!data.containsKey(ZVPMediaProcessingConstants.FAILURE_COUNT.getValue())){
            return -1;
        }
        return (Integer)data.get(ZVPMediaProcessingConstants.FAILURE_COUNT.getValue());
    }

    /**  Add an output profile after checking its mandatory params
     * @see ZVPMediaProcessingConstants
     * @see ZVPMediaProcessingOutput
     */
    public void addMediaProcessingOutputDetails(ZVPMediaProcessingOutput output) throws ZVPException {
        // The check runs before insertion. Outputs are keyed by file format, so adding a second
        // output with the same format replaces the first. The Hashtable overload skips this check.
        output.doMandatoryParamCheck();
        ((Hashtable)data.get(ZVPMediaProcessingConstants.OUTPUTS.getValue())).put(output.getFileFormat(), output.exportDataToHashtable());
    }

    /**  Add an output profile from a hashtable
     *  @param outputDetails hashtable consisting of details such as type status etc. of an Output profile
     */
    public void addMediaProcessingOutputDetails(Hashtable outputDetails) throws ZVPException {
        ((Hashtable)data.get(ZVPMediaProcessingConstants.OUTPUTS.getValue())).put(outputDetails.get(ZVPMediaProcessingConstants.FILE_FORMAT.getValue()), outputDetails);
    }

    /**  Get detailed information of a given output profile, as a ZVPMediaProcessingOutput object
     * @see ZVPMediaProcessingConstants
     * @see ZVPMediaProcessingOutput
     */
    public ZVPMediaProcessingOutput getMediaProcessingOutput(String mediaFormat){
        // Wraps the stored table without copying, so setters on the returned output write into
        // this response. An unknown format yields an output around null.
        return ZVPMediaProcessingOutput.importDataFromHashtable((Hashtable)((Hashtable)data.get(ZVPMediaProcessingConstants.OUTPUTS.getValue())).get(mediaFormat));
    }

    /**  Get set consisting of all ouput profiles belonging to this media processing operation
     */
    public Set getMediaProcessingOutputSet(){
        // A key view backed by the outputs table; adding or removing outputs changes it.
        return ((Hashtable)data.get(ZVPMediaProcessingConstants.OUTPUTS.getValue())).keySet();
    }

    /**  Get error code of this media processing operation, or 0 if it is not set
     */
    public int getErrorCode(){
            // Absence reads as 0 here, not -1 as for the other numeric getters.
            if(!data.containsKey(ZVPMediaProcessingConstants.ERROR_CODE.getValue())){
            return 0;
        }
        return (Integer)data.get(ZVPMediaProcessingConstants.ERROR_CODE.getValue());
    }

    /**  Return error message of this media processing operation
     */
    public String getErrorMessage(){
        return (String)data.get(ZVPMediaProcessingConstants.ERROR_MESSAGE.getValue());
    }

    /**  Get error info of this media processing operation
     */
    public Hashtable getErrorInfo(){
        return (Hashtable)data.get(ZVPMediaProcessingConstants.ERROR_INFO.getValue());
    }

    /**  Get additional info of the job
     */
    public Hashtable getAdditionalInfo(){
        return (Hashtable)data.get(ZVPMediaProcessingConstants.ADD_INFO.getValue());
    }

    /**
     * Method to transform a response object into hashtable
     * @return Hashtable The response object transformed into hashtable
     */
    public Hashtable exportDataToHashtable() {
        return data;
    }

    /**
     * Static method to import hashtable into a response object
     * @param data The response details stored in a hashtable object
     * @return ZVPMediaProcessingResponse The response object created from the input hashtable
     */
    public static ZVPMediaProcessingResponse importDataFromHashtable(Hashtable data) {
        return new ZVPMediaProcessingResponse(data);
    }

    /**
     * The parsed value must be a Hashtable, or the cast throws ClassCastException.
     */
    public static ZVPMediaProcessingResponse convertToMediaProcessingResponse(String obj) {
        Hashtable confObj = (Hashtable) HttpDataWraper.getObject(obj);
        return ZVPMediaProcessingResponse.importDataFromHashtable(confObj);
    }

    public String toString() {
        return HttpDataWraper.getString(data);
    }
    
 // CHECK all mandatory params with constants defined as a set.
    
    public String doMandatoryParamCheck(String responseType) {

        // Every outcome comes back as a string: "success", a bracketed list of missing top-level
        // keys, a ZVPException message, or "failure". Callers must compare against these literals.
        try {

            // Keeps the common keys first and collapses duplicates, so missing keys are reported
            // in a stable order.
            Set s = new LinkedHashSet();

            // The common keys are always checked. Any responseType other than complete or error
            // checks only these. A null responseType throws at the equals below, which the catch
            // turns into "failure".
            for (Object obj : (List) mandatoryParams.get(COMMON_EVENT_RESPONSE)) {
                s.add(obj);
            }
            if(responseType.equals(COMPLETE_RESPONSE)) {
                for (Object obj : (List) mandatoryParams.get(COMPLETE_RESPONSE)) {
                    s.add(obj);
                }
            }
            if(responseType.equals(FAILURE_RESPONSE)) {
                for (Object obj : (List) mandatoryParams.get(FAILURE_RESPONSE)) {
                    s.add(obj);
                }
            }

            ArrayList missingParamsList = new ArrayList();

            for (Object key : s) {
                String keyStr = ((ZVPMediaProcessingConstants)key).getValue();
                if(data.containsKey(keyStr)) {
                    continue;
                }
                missingParamsList.add(keyStr);
            }

            // All missing top-level keys are reported together. For example, with PROGRESS and
            // DURATION missing, the result is the two key strings in brackets, as
            // ArrayList.toString prints them.
            if(missingParamsList.size()>0){
                return missingParamsList.toString();
            }

           //Response Mandatory check done succesfully now check for OutputFileMeta
            if(responseType.equals(COMPLETE_RESPONSE)) {
                // Outputs are checked only after every top-level key is present. The first failing
                // output ends the check with its ZVPException message.
                Set outputKeySet = getMediaProcessingOutputSet();
                for (Object format : outputKeySet) {
                    String formatString = (String) format;
                    ZVPMediaProcessingOutput output = getMediaProcessingOutput(formatString);
                    // Must run first. It ensures STORAGE_DETAILS exists before getOutputFileMeta
                    // reads it.
                    output.doMandatoryParamCheck();
                    output.getOutputFileMeta().doMandatoryParamCheck();
                }
            }
            return "success";

        }catch (Exception ex) {
            // Other exceptions, such as a ClassCastException from a malformed imported table,
            // collapse to "failure" with no detail.
            if(ex instanceof ZVPException) {
                return ex.getMessage();
            }else {
                return "failure";
            }
        }
    }

}
