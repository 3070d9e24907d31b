/*
 * Fixed set of string values shared by the media-processing classes: storage type names, job
 * status names, operation names, and the keys of the request and file meta tables. Each value is
 * read through getValue.
 */
package com.adventnet.wms.common.zvp.mediaprocessing;

/**
 *This enum type consists of the keys, values and statuses used in Media Processing requests.
 */
public enum ZVPMediaProcessingConstants
{
    // Storage Types
    STORAGE_TYPE_DFS("DFS"), STORAGE_TYPE_WFS("WFS"), STORAGE_TYPE_STRATUS("Stratus"),
    // Event types
    YET_TO_START("YET_TO_START"), STARTING("STARTING"), IN_PROGRESS("IN_PROGRESS"), PARTIALLY_COMPLETED("PARTIALLY_COMPLETED"), QUEUED("QUEUED"),
    JOB_PROCESSING("JOB_PROCESSING"),INPUT_TRANSFERRING("INPUT_TRANSFERRING"),INPUT_TRANSFERRED("INPUT_TRANSFERRED"), TRANSCODING("TRANSCODING"), TRANSCODED("TRANSCODED"),
	MULTI_VARIANTS_TRANSCODING("MULTI_VARIANTS_TRANSCODING"),    
	OUPUT_PACKAGING("OUPUT_PACKAGING"),	OUTPUT_PACKAGED("OUTPUT_PACKAGED"), 
	COMPLETED("COMPLETED"), FAILED("FAILED"),DROPPED("DROPPED"),
	MEDIA_PROCESSING_RESPONSE("media_processing_response"),
    MODULE_FILE_CONVERSION("file_conversion"), MODULE("module"), EVENT_MODULE("event_module"), EVENT_DATA("event_data"),
    STATUS("status"),ERROR_CODE("error_code"), ERROR_MESSAGE("error_message"), ERROR_INFO("error_info"), ADD_INFO("add_info"), DURATION("duration"),CREATED_TIME("created_time"),COMPLETED_TIME("completed_time"),
    /**
     * JOB_STATUS and STATUS share the value "status", so both name the same table key.
     */
    JOB_STATUS("status"), PROGRESS("progress"), CONFIGURATION("configuration"), ULTRAFAST("ultrafast"),
    /**
     * AUDIO_CODEC and VIDEO_CODEC contain a colon, the same separator ZVPMediaProcessing uses when
     * it builds output keys.
     */
    AUDIO_CODEC("audio:codec"), VIDEO_CODEC("video:codec"), RESOLUTION("resolution"),
    OPR_INITIATE("initiate_fileconversion"), OPR_ABORT("abort_fileconversion"), OPR_CLEAR_MEDIA("clearmedia_fileconversion"), OPR_STATUS("getfileconversionstatus"),
    INPUT("input"), OUTPUTS("outputs"), MEDIA_PROCESSING_ID("mp_id"),
    /**
     * File metas store a STORAGE_TYPE_ value under TYPE. Their check compares it
     * case-insensitively with "stratus" and "dfs" and treats any other value as wfs.
     */
    TYPE("type"), BLOCK_ID("blockid"), ORG_ID("orgid"), SERVICE_NAME("servicename"), EAR_TOKEN("eartoken"), BUCKET_NAME("bucketname"), FILE_PATH("filepath"), FILE_FORMAT("fileformat"), STORAGE_DETAILS("storage"),
    MEDIA_SETTINGS("mediasettings"), SUCCESS_COUNT("success_count"), FAILURE_COUNT("failure_count"), FD_STRING("fdstring"), FILE_SIZE("filesize");

    /**
     * Package-visible and non-final; getValue is the read path the other classes use.
     */
    String value;

    ZVPMediaProcessingConstants(String value)
    {
        this.value = value;
    }

    public String getValue()
    {
        return value;
    }
}

//*****************************END OF FILE**********************************
