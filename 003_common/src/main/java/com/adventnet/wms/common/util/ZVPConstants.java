/*
 * Constants for conference, recording, streaming and media-processing code: string keys for
 * payload and parameter fields, int data-mode codes, and nested enums that pair each constant with
 * a wire string or a numeric code. Two parameter enums work out which keys a request must carry,
 * and cache the result in sets held by each enum constant. The status enums store an event code
 * together with the module code their constructors read from ZVPModules, so a status always
 * carries its module. Three status enums index their constants by event code in a static map. Two
 * of them resolve unlisted codes by range (1 to 50 in progress, 51 to 100 success, anything else
 * failure), while the third falls back to one fixed constant.
 */
package com.adventnet.wms.common.util;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Set;

/**
 * Has no instance state; every member is a static constant or a nested enum, and nested enums are
 * implicitly static.
 */
public class ZVPConstants {
	
	/**
	 * Each key is the literal string used as a field or parameter name, so changing a value
	 * changes the text that every user of the constant writes or looks up, while the Java name
	 * itself can be renamed freely.
	 */
	public static final String CALLID = "callid";
	public static final String USERID = "userid";
	public static final String MODULE = "module";
	public static final String EVENT = "event";
	public static final String EVENT_TYPE = "eventType";
	public static final String EVENT_DATA = "eventData";
	public static final String ERROR_CODE = "errorCode";
	public static final String ERROR_MSG = "errorMessage";
	public static final String ERROR_TYPE = "errorType";
	public static final String EVENT_INFO = "eventInfo";
	public static final String SID = "sid";
	public static final String REC_ID = "recordingId";
	public static final String PARTICIPANT_ID = "participantid";
	public static final String REC_DETAILS = "recordingDetails";
	public static final String STREAMING_ID = "streamingId";
	public static final String SUCCESS = "success";
	public static final String FAILURE = "failure";
	public static final String IN_PROGRESS = "inprogress";
	public static final String HANDLE_EVENT = "handleevent";
	public static final String ACTION_ID = "actionid";
	public static final String REQUEST_ID = "requestid";
	public static final String API_NAME="apiName";
	public static final String PRD = "prd";
	public static final String VERSION = "version";
	public static final String OPR = "opr";
	public static final String CALLBACK_OPR = "callback_opr";
	public static final String DATA = "data";
	public static final String RKEY = "rkey";
	public static final String STATUS = "status";
	public static final String RECORDING_STATUS = "recording_status";
	public static final String RECORDING_STATUS_CHANGE = "recording_status_change";
	public static final String PREPROCESSING = "preprocessing";
	public static final String PREPROCESSING_COMPLETE = "preprocessing_complete";
	public static final String POSTPROCESSING = "postprocessing";
	public static final String POSTPROCESSING_COMPLETE = "postprocessing_complete";
	public static final String PREPROCESSING_STATUS = "preprocessing_status";
	public static final String POSTPROCESSING_STATUS = "postprocessing_status";
	public static final String TRANSCRIPTION_STATUS = "transcription_status";
	public static final String MEDIARECORDING = "media_recording";
	public static final String PREPROCESSING_DETAILS = "preprocessing_details";
	public static final String POSTPROCESSING_DETAILS = "postprocessing_details";
	public static final String TRANSCRIPTION_DETAILS = "transcription_details";
	public static final String RECORDINGID_LIST = "recordingid_list";
	public static final String RECORDING_LIST = "recordinglist";
	public static final String RECORDING_EVENT = "recording_event";
	public static final String TRANSFER_MEDIA_START = "transfermediastart";
	public static final String TRANSFER_MEDIA = "transfermedia";
	public static final String RECORDING_START_TIME = "recording_start_time";
	public static final String RECORDING_STOP_TIME = "recording_stop_time";
	public static final String X_CLIENT_DETAILS = "x-client-details";
	public static final String FEATURE_LIST = "feature-list";
	public static final String CLEAR_LAYOUT_CACHE = "clear_layout_cache";
	public static final String DATAMODE="datamode";
	/**
	 * The data-mode codes fill the consecutive range 50 to 54, with NO_DATAMODE the lowest; they
	 * are plain ints, so nothing here rejects a value outside that range.
	 */
	public static final int NO_DATAMODE = 50;
	public static final int AUDIO = 51;
	public static final int VIDEO = 52;
	public static final int SCREEN_SHARE = 53;
	public static final int DATACHANNEL = 54;
	public static final String MEDIA_STREAM="mediastream";
	public static final String UPSTREAM="upstream";
	public static final String DOWNSTREAM="dowmstream";
	public static final String INPUT_TYPE_MEDIA="media_input";
	public static final String INPUT_TYPE_RTMP="rtmp_input";
	public static final String LAYOUT_TITLE = "layoutTitle";
	public static final String LAYOUT_ID = "layoutID";
	public static final String CUSTOM_LAYOUT_INFO = "customLayoutInfo";
	public static final String CLIENT_DETAILS = "clientDetails";
	public static final String MEDIA_FILE_META = "mediaFileMeta";
	public static final String CLIENT_PRD = "clientPrd";
	public static final String IS_ZOHO_CORP = "isZohoCorpUser";
	public static final String ORGID = "orgID";
	public static final String HOST_ZUID = "hostZuid";
	public static final String IS_REC_TRANSCRIPTION_ENABLED = "isRecordingTranscriptionEnabled";
	public static final String NOT_AVAILABLE = "notAvailable";
	public static final String RETRYSTATUS = "retryStatus";
	public static final String IS_RNN_DENOISING_ENABLED = "isRNNDeNoisingEnabled";
	public static final String SESSION_TERMINATION_REASON = "sessionTerminationReason";
	public static final String MEDIA_PROCESSING = "mediaprocessing";
	/**
	 * The four operation names here and the five callback names that follow are separate strings;
	 * the callbacks cover started, completed, failed, cleared and aborted, and none corresponds to
	 * the status query.
	 */
	public static final String OPR_INITIATE_MEDIA_PROCESSING = "initiate_media_processing";
	public static final String OPR_ABORT_MEDIA_PROCESSING = "abort_media_processing";
	public static final String OPR_CLEAR_MEDIA_PROCESSING = "clear_media_processing";
	public static final String OPR_GET_MEDIA_PROCESSING_STATUS = "get_media_processing_status";
	public static final String MEDIA_PROCESSING_COMPLETED_CALLBACK = "media_processing_completed";
	public static final String MEDIA_PROCESSING_FAILED_CALLBACK = "media_processing_failed";
	public static final String MEDIA_PROCESSING_STARTED_CALLBACK = "media_processing_started";
	public static final String MEDIA_PROCESSING_CLEARED_CALLBACK = "media_processing_cleared";
	public static final String MEDIA_PROCESSING_ABORTED_CALLBACK = "media_processing_aborted";
	public static final String MEDIA_PROCESSING_ID = "mp_id";
	/**
	 * Each constant pairs a parameter key with a flag that says whether a request must include it;
	 * only CALLID, PRD and USERID are flagged true.
	 */
	public static enum ZVPStreamingConstants{
		GET_MANDATORY_LIST("getmandatorylist",false),
		CALLID("callid",true),
		PRD("prd",true),
		USERID("userid",true),
		TYPE("type",false),
		ORGID("orgid",false),
		IAM_SERVICE_NAME("iamservicename",false),
		STREAMING_ID("streamingid",false),
		ADDINFO("addinfo",false),
		STATUS("status",false),
		USER_DETAILS("userdetails",false),
		MESSAGE("message",false),
		LAYOUT_DETAILS("layout_details",false),
		AUDIO_CHUNK_COUNT("audiochunkcount",false),
		VIDEO_CHUNK_COUNT("videochunkcount",false),
		END_TIME("endtime",false),
		TITLE("title",false),
		RESTREAMING_INFO("restreaminginfo",false);
		
		String value;
		boolean ismandatory;
		/**
		 * keySet and oprkeySet are instance fields, so every enum constant holds its own pair of
		 * caches; calling getMandatoryList on CALLID and on TITLE builds two separate sets with
		 * the same contents.
		 */
		Set<String> keySet = new HashSet<String>(); 
		Set<String> oprkeySet = new HashSet<String>(); 
        private ZVPStreamingConstants(String value,boolean ismandatory) {
        	this.value=value;
        	this.ismandatory=ismandatory;
        }
        public String getValue() 
        { 
            return value; 
        }
        public boolean isMandatoryParam() {
        	return ismandatory;
        }
        // Builds the mandatory key set once and reuses it on later calls
        public Set<String> getMandatoryList(String opr)
		{
        	// A null or empty opr selects the full mandatory list; any other string selects the
        	// shorter operation list, and the text of opr is never inspected beyond that.
        	if(opr == null || opr.isEmpty()) {
        		// The set is filled only while it is empty, and at least one constant is flagged,
        		// so after the first fill the loop is skipped and the same set instance is
        		// returned every time.
        		if(keySet.isEmpty()) {
    			// Walks values() in declaration order and adds each flagged key, giving callid,
    			// prd and userid.
    			for(ZVPStreamingConstants key: ZVPStreamingConstants.values())
				{
					if(key.isMandatoryParam()) {
						keySet.add(key.getValue());
					}
				}
        		return keySet;
        		}
				return keySet;
        	}
        	else if(oprkeySet.isEmpty()){	
					// With a non-empty opr only callid and userid are required and prd is dropped;
					// this set is also filled once and then returned as is.
					oprkeySet.add(CALLID.getValue());
					oprkeySet.add(USERID.getValue());
    	return oprkeySet;
        	}
        	else 
    	return oprkeySet;
		}
	}
	
	/**
	 * Laid out like ZVPStreamingConstants, except that RECORDING_ID is flagged mandatory too, so
	 * the full list has four keys and the operation list has three.
	 */
	public static enum ZVPRecordingConstants{
		GET_MANDATORY_LIST("getmandatorylist",false),
		CALLID("callid",true),
		PRD("prd",true),
		USERID("userid",true),
		INPUT_TYPE("input_type",false),
		IAM_SERVICE_NAME("iamservicename",false),
		FILE_DETAILS("file_details",false),
		TYPE("type",false),
		EAR_TOKEN("eartoken",false),
		VOD_ENABLED("vodEnabled",false),
		DFS_COMPRESSION("dfscompression",false),
		EAR_COMPRESSION("earcompression",false),
		STORAGE_SCOPE("storagescope",false),
		RECORDING_ID("recordingId",true),
		STATUS("status",false),
		USER_DETAILS("userdetails",false),
		ADDINFO("addinfo",false),
		MESSAGE("message",false),
		RECORDING_LIST("recordingList", false),
		RECORDING_ID_LIST("recordingIdList", false),
		LAYOUT_DETAILS("layoutdetails", false),
		VODSTRING("vodstring", false),
		IS_FORCE_DELETE("isForceDelete", false),
		TIME("time",false);
		
		String value;
		boolean mandatorycheck;
		/**
		 * These are per-constant caches, as in the streaming enum; getMandatoryList returns the
		 * field itself, so a caller that adds or removes keys changes what every later call on the
		 * same constant returns.
		 */
		Set<String> keySet = new HashSet<String>(); 
		Set<String> oprkeySet = new HashSet<String>();
		
		private ZVPRecordingConstants(String value,boolean mandatorycheck) {
			this.value=value;
			this.mandatorycheck=mandatorycheck;
		}
		public String getValue() 
        { 
            return value; 
        }
		
        public boolean isMandatoryParam() {
        	return mandatorycheck;
        }
		
		// Builds the mandatory key set once and reuses it on later calls
		public Set<String> getMandatoryList(String opr) {
			 // Example: getMandatoryList(null) and getMandatoryList("") both return callid, prd,
			 // userid and recordingId, while getMandatoryList("stop") returns callid, userid and
			 // recordingId.
			 if (opr == null || opr.isEmpty()) {
				 if(keySet.isEmpty()) {
		               for (ZVPRecordingConstants key: ZVPRecordingConstants.values())
			           {
			        	   if(key.isMandatoryParam()) {
			        		   keySet.add(key.getValue());
			        	   }
			           }
		               return keySet;
				 }
	               return keySet;		           
		     } else if (oprkeySet.isEmpty()) {
		    	   // Once an operation is given, prd is no longer required but recordingId still
		    	   // is; the streaming variant never adds recordingId.
		    	   oprkeySet.add(CALLID.getValue());
		    	   oprkeySet.add(USERID.getValue());
		    	   oprkeySet.add(RECORDING_ID.getValue());		    	   
		           return oprkeySet;
		     }else {
		    	 return oprkeySet;
		    	 }
		}
		
	}
	
	/**
	 * Termination reasons use the consecutive codes 10 to 22, each with a snake_case message; the
	 * constructor takes the code first, getValue returns the message and getCode returns the
	 * number.
	 */
	public static enum SessionTerminationConstants{		
		API_TRIGGERED(10,"api_triggered"),
		TTL_EXPIRED(11,"ttl_expired"),
		SESSION_EXPIRED(12,"session_expired"),
		SERVER_TRIGGERED(13,"server_triggered"),
		USER_KICKED_OUT(14,"user_kicked_out"),
		SS_USER_NOT_IN_SPOTLIGHT(15,"ss_user_not_in_spotlight"),
		SS_USER_REMOVED_FROM_SPOTLIGHT(16,"ss_user_removed_from_spotlight"),
		USER_REJOINED(17,"user_rejoined"),
		NEGOTIATE_FAILURE(18,"negotiate_failure"),
		HOST_UNAVAILABLE(19,"host_unavailable"),
		COHOSTS_UNAVAILABLE(20,"cohosts_unavailable"),
		UPSTREAM_INACTIVE_CALL(21,"upstream_inactive_call"),
		USER_INACTIVE(22,"user_inactive");
		
		String msg;
		int code;
		
		private SessionTerminationConstants(int code, String value) {
			this.code=code;
			this.msg=value;
		}
		
		public String getValue() 
        { 
            return msg; 
        }
		
		public int getCode() {			
			return code;			
		}
		
	}
	
	/**
	 * Holds two kinds of string: dotted operation names under "conference.", and bare field keys
	 * that equal the top-level PRD, CALLID, USERID, VERSION, OPR, DATA, RKEY and EVENT constants.
	 * The two copies are separate literals, so editing one does not update the other.
	 */
	public static enum ZVPMediaApiConstants{
		START_RECORDING("conference.startrecording"),
		STOP_RECORDING("conference.stoprecording"),
		START_STREAMING("conference.startstreaming"),
		STOP_STREAMING("conference.stopstreaming"),
		TRANSFER_MEDIA("conference.transfermedia"),
		TRANSFER_MEDIA_STATUS("conference.transfermediastatus"),
		CLEAR_MEDIA("conference.clearmedia"),
		CLEAR_LAYOUT_CACHE("conference.clearlayoutcache"),
		SWITCHTOVIDEO_CONFERENCE("conference.switchtovideoconference"),
		LISTENER_ERROR("conference.listenererror"),
		PRD("prd"),
		CALLID("callid"),
		USERID("userid"),
		VERSION("version"),
		OPR("opr"),
		DATA("data"),
		RKEY("rkey"),
		EVENT("event");
        String value;
        
		private ZVPMediaApiConstants(String value) {
        	this.value=value;
        }
        
        public String getValue() 
        { 
            return value; 
        }
	}
	
	/**
	 * getVersion gives 1.1 or 1.2 as a boxed Double for numeric comparison, while getValue is only
	 * a display label; the literals are autoboxed when passed to the constructor.
	 */
	public static enum ZVPMediaApiVersion{
		VERSION_1_1(1.1, "version 1.1"),
		VERSION_1_2(1.2, "version 1.2");
		
        Double version;
        String value;
        
        private ZVPMediaApiVersion(Double version,String value) {
        	this.version=version;
        	this.value=value;
        }
        
        public String getValue() 
        { 
            return value; 
        }
        public Double getVersion() 
        { 
            return version; 
        }
	} 

	/**
	 * Conference event codes come in two bands, 1 to 10 and 101 to 105. The module number is a
	 * literal 1 rather than a reference to ZVPModules, so it matches ZVPModules.CONFERENCE only by
	 * value.
	 */
	public static enum ConferenceEvent{
		INITIATE_CONFERENCE(1),
		JOIN_CONFERENCE(2),
		USER_CONNECTED(3),
		NEGOTIATION_COMPLETE(4),
		RECONNECTION_SUCCESS(5),
		MUTE_STATUS(6),
		LAYOUT_SWITCH(7),
		SESSION_DISCONNECTED(8),
		LEAVE_CONFERENCE(9),
		END_CONFERENCE(10),
		INITIATE_SUCCESS(101),
		JOIN_SUCCESS(102),
		OFFER_SET_SUCCESSFULL(103),
		ICE_CANDIDATE_SUCCESS(104),
		ANSWER_SET_SUCCESSFULL(105);
		
	    private final int value;
        /**
         * module is the same for every constant; as a final field with an initializer, it needs no
         * constructor argument.
         */
        private final int module=1;
        
        ConferenceEvent(final int val) {value = val;}

        public int getValue() 
        { 
            return value; 
        }
        
        public int getModule()
        {
        	return module;
        }
        
        /**
         * Returns the decimal text of the code, for example "102" for JOIN_SUCCESS.
         */
        public String getStringValue() 
        { 
            return String.valueOf(value); 
        }
	}
	
	/**
	 * Codes 1 to 5 with the literal module 2, which equals ZVPModules.RECORDING by value.
	 * StreamingEvent reuses codes 1 and 2, so an event is identified by the pair of module and
	 * code, not by the code alone.
	 */
	public static enum RecordingEvent{
		START_RECORDING(1),
		STOP_RECORDING(2),
		RECORDING_DETAILS(3),
		RECORDING_COMPLETED(4),
		POSTPROCESSING_COMPLETED(5);
		
	    private final int value;
        private final int module=2;
        
        RecordingEvent(final int val) {value = val;}

        public int getValue() 
        { 
            return value; 
        }
        
        public int getModule()
        {
        	return module;
        }
        
        public String getStringValue() 
        { 
            return String.valueOf(value); 
        }
	}

	/**
	 * The literal module 3 matches ZVPModules.STREAMING by value only.
	 */
	public static enum StreamingEvent{
		START_STREAMING(1),
		STOP_STREAMING(2);
		
	    private final int value;
        private final int module=3;
        
        StreamingEvent(final int val) {value = val;}

        public int getValue() 
        { 
            return value; 
        }
        
        public int getModule()
        {
        	return module;
        }
        
        public String getStringValue() 
        { 
            return String.valueOf(value); 
        }
	}
	
	/**
	 * Each value equals its constant's name(), so valueOf on a received string finds the same
	 * constant as matching on getValue would; the two agree only while names and values are kept
	 * identical.
	 */
	public static enum TransferMediaStatus{
		COMPLETED("COMPLETED"),
		FAILED("FAILED"),
		YET_TO_START("YET_TO_START"),
		IN_PROGRESS("IN_PROGRESS"),
		INVALID_CALLID("INVALID_CALLID"),
		INVALID_RECID("INVALID_RECID");
		
		String value;
		
		private TransferMediaStatus(String value) {
			this.value=value;
	    }
		
		public String getValue() 
        { 
            return value; 
        }
	}

	/**
	 * Module numbers run from 1 to 9. The status enums below read moduleCode directly in their
	 * constructors, which compiles because all these enums are nested in one top-level class;
	 * renumbering a module changes every status enum that copies its code.
	 */
	public static enum ZVPModules{
		CONFERENCE(1),
		RECORDING(2),
		STREAMING(3),
		FILECONVERSION(4),
		PREPROCESSING(5),
		POSTPROCESSING(6),
		TRANSCRIPTION(7),
		MEDIAPROCESSING(8),
		DATADELETION(9);
		
		private final int moduleCode;
		
		ZVPModules(int code){
			moduleCode = code;
		}
		
		public String getStringValue() 
        { 
            return String.valueOf(moduleCode); 
        }
		
		public int getModulecode() {
			return moduleCode;
		}
	}
	
	/**
	 * Preprocessing codes fall in bands: 1 to 3 before completion, 51 and 52 for completion, 101
	 * to 103 for failures, and 0 for an unknown status. Every constant gets moduleCode 5 from
	 * ZVPModules.PREPROCESSING.
	 */
	public static enum ZVPPreprocessingStatus{
		YET_TO_START(1),
		IN_PROGRESS(2),
		PRE_PROCESSING_WAIT(3),
		COMPLETED(51),
		COMPLETED_PARTIAL_DATA(52),
		FAILED_NO_CLIENT_DATA(101),
		FAILED_DATA_NOT_SUFFICIENT(102),
		FAILED_INTERNAL_ERROR(103),
		STATUS_NOT_AVAILABLE(0);	
		
		private final int eventCode;
		private final int moduleCode;
		
		ZVPPreprocessingStatus(int code){
			eventCode = code;
			// The first read of ZVPModules here triggers that enum's initialization; ZVPModules
			// refers to none of the status enums, so the two initializations cannot form a cycle.
			moduleCode = ZVPModules.PREPROCESSING.moduleCode;
		}
		
		public String getStringValue() 
        { 
            return String.valueOf(eventCode); 
        }
		
		public int getEventcode() {
			return eventCode;
		}
		
		public int getModuleCode() {
			return moduleCode;
		}
	}
	
	/**
	 * Uses the same banding with more steps: 2 to 4 in progress, 51 to 53 completed, 101 to 104
	 * stage errors, 151 to 154 further failures, and 0 unknown, all under module code 6.
	 */
	public static enum ZVPPostprocessingStatus{
		YET_TO_START(1),
		TRANSCODING_INPROGRESS(2),
		MUXING_INPROGRESS(3),
		STORAGE_INPROGRESS(4),
		TRANSCODING_COMPLETED(51),
		MUXING_COMPLETED(52),
		STORAGE_COMPLETED(53),
		TRANSCODING_ERROR(101),
		STORAGE_ERROR(102),
		MUXING_ERROR(103),
		FAILED_INTERNAL_ERROR(104),
		FAILED_NO_CLIENT_DATA(151),
		FAILED_DATA_NOT_SUFFICIENT(152),
		DISPATCH_ERROR(153),
		FAILED_BACKUPDATA_NOT_AVAILABLE(154),
		STATUS_NOT_AVAILABLE(0);
		
		private final int eventCode;
		private final int moduleCode;
		
		ZVPPostprocessingStatus(int code){
			eventCode = code;
			moduleCode = ZVPModules.POSTPROCESSING.moduleCode;
		}
		
		public String getStringValue() 
        { 
            return String.valueOf(eventCode); 
        }
		
		public int getEventcode() {
			return eventCode;
		}
		
		public int getModuleCode() {
			return moduleCode;
		}
	}
	
	/**
	 * Module code 7; the failures sit at 101 and at 151 to 152, so every code above 100 here is an
	 * outcome other than success.
	 */
	public static enum ZVPTranscriptionStatus{
		TRANSCRIPTION_INPROGRESS(1),
		TRANSCRIPTION_COMPLETED(51),
		TRANSCRIPTION_ERROR(101),
		TRANSCRIPTION_DATA_EMPTY(151),
		TRANSCRIPTION_EXPIRED(152),
		STATUS_NOT_AVAILABLE(0);
		
		private final int eventCode;
		private final int moduleCode;
		
		ZVPTranscriptionStatus(int code){
			eventCode = code;
			moduleCode = ZVPModules.TRANSCRIPTION.moduleCode;
		}
		
		public String getStringValue() 
        { 
            return String.valueOf(eventCode); 
        }
		
		public int getEventcode() {
			return eventCode;
		}
		
		public int getModuleCode() {
			return moduleCode;
		}
	}
	
	/**
	 * Start and stop recording share module code 2 and the same numbers 1, 51 and 101, so only the
	 * enum type tells a start result from a stop result.
	 */
	public static enum StartRecordingStatus{
		START_RECORDING_INPROGRESS(1),
		START_RECORDING_SUCCESS(51),
		START_RECORDING_FAILED(101);
		
		private final int eventCode;
		private final int moduleCode;
		
		StartRecordingStatus(int code){
			eventCode = code;
			moduleCode = ZVPModules.RECORDING.moduleCode;
		}
		
		public String getStringValue() 
        { 
            return String.valueOf(eventCode); 
        }
		
		public int getEventcode() {
			return eventCode;
		}
		
		public int getModuleCode() {
			return moduleCode;
		}
	}
	
	public static enum StopRecordingStatus{
		STOP_RECORDING_INPROGRESS(1),
		STOP_RECORDING_SUCCESS(51),
		STOP_RECORDING_FAILED(101);
		
		private final int eventCode;
		private final int moduleCode;
		
		StopRecordingStatus(int code){
			eventCode = code;
			moduleCode = ZVPModules.RECORDING.moduleCode;
		}
		
		public String getStringValue() 
        { 
            return String.valueOf(eventCode); 
        }
		
		public int getEventcode() {
			return eventCode;
		}
		
		public int getModuleCode() {
			return moduleCode;
		}
	}
	
	/**
	 * Takes module code 6 from POSTPROCESSING instead of having a module of its own, so it shares
	 * that module with ZVPPostprocessingStatus, and both use 51 and 101 with different meanings.
	 */
	public static enum TransferMediaApiStatus{
		TRANSFER_MEDIA_INPROGRESS(1),
		TRANSFER_MEDIA_SUCCESS(51),
		TRANSFER_MEDIA_FAILED(101),
		TRANSFER_MEDIA_ALREADY_STARTED(102);
		
		private final int eventCode;
		private final int moduleCode;
		
		TransferMediaApiStatus(int code){
			eventCode = code;
			moduleCode = ZVPModules.POSTPROCESSING.moduleCode;
		}
		
		public String getStringValue() 
        { 
            return String.valueOf(eventCode); 
        }
		
		public int getEventcode() {
			return eventCode;
		}
		
		public int getModuleCode() {
			return moduleCode;
		}
	}
	
	/**
	 * Module code 9, with codes 1, 51 and 101 to 104; getStatusString maps any int to one of these
	 * constants, trying an exact match first.
	 */
	public static enum DataDeletionStatus{
		INPROGRESS(1),
		DELETION_SUCCESS(51),
		DELETION_FAILURE(101),
		REQUESTS_THROTTLED(102),
		INTERNAL_API_ERROR(103),
		SESSION_ALREADY_EXISTS(104);
		
		private final int eventCode;
		private final int moduleCode;
		/**
		 * The map is declared after the constants, so it is still null while their constructors
		 * run; that is why it is filled in the static block below and not in the constructor.
		 */
		private static final HashMap<Integer, DataDeletionStatus> DELETION_STATUS_MAP = new HashMap<>();
		
		DataDeletionStatus(int code){
			eventCode = code;
			moduleCode = ZVPModules.DATADELETION.moduleCode;
		}
		
		public String getStringValue() 
        { 
            return String.valueOf(eventCode); 
        }
		
		public int getEventcode() {
			return eventCode;
		}
		
		public int getModuleCode() {
			return moduleCode;
		}

        static {
            // Indexes every constant by its event code; the codes are distinct, so no entry
            // overwrites another.
            for (DataDeletionStatus eventString : DataDeletionStatus.values()) {
                DELETION_STATUS_MAP.put(eventString.getEventcode(), eventString);
            }
        }
		
		public static DataDeletionStatus getStatusString(int errorcode) {
			// getOrDefault evaluates getDefaultStatusString before the lookup, even when the code
			// is present, but uses that result only on a miss. Example: 103 returns
			// INTERNAL_API_ERROR from the map, while 75 misses and falls back to DELETION_SUCCESS.
			return DELETION_STATUS_MAP.getOrDefault(errorcode, getDefaultStatusString(errorcode));
		}
		
		public static DataDeletionStatus getDefaultStatusString(int errorcode) {
			// The range fallback gives INPROGRESS for 1 to 50 and DELETION_SUCCESS for 51 to 100.
			// Everything else gives DELETION_FAILURE, including 0, negatives and codes above 100
			// such as 150.
			if (errorcode > 0 && errorcode <= 50) {
				return INPROGRESS;
			} else if (errorcode > 50 && errorcode <=100) {
				return DELETION_SUCCESS;
			} else {
				return DELETION_FAILURE;
			}
		}
	}
	
	/**
	 * Module code 4; failures run from 101 to 112, and SESSION_ALREADY_EXISTS uses 151.
	 */
	public static enum FileConversionStatus{
		INPROGRESS(1),
		STORAGE_COMPLETED(51),
		FILE_CONVERSION_ERROR(101),
		UNSUPPORTED_OUTPUT_FORMAT(102),
		INVALID_DFS_PATH(103),
		UNSUPPORTED_INPUT_FORMAT(104),
		INPUT_FILE_NOT_FOUND(105),
		INVALID_STORAGE_TYPE(106),
		INTERNAL_ERROR(107),
		TRANSCODING_ERROR(108),
		MUXING_ERROR(109),
		STORAGE_ERROR(110),
		REQUESTS_THROTTLED(111),
		INTERNAL_API_ERROR(112),
		SESSION_ALREADY_EXISTS(151);
		
		private final int eventCode;
		private final int moduleCode;
		/**
		 * Follows the same late-declared map pattern as DataDeletionStatus and is filled in the
		 * static block after the constants exist.
		 */
		private static final HashMap<Integer, FileConversionStatus> FILE_CONVERSION_STATUS_MAP = new HashMap<>();
		
		FileConversionStatus(int code){
			eventCode = code;
			moduleCode = ZVPModules.FILECONVERSION.moduleCode;
		}
		
		public String getStringValue() 
        { 
            return String.valueOf(eventCode); 
        }
		
		public int getEventcode() {
			return eventCode;
		}
		
		public int getModuleCode() {
			return moduleCode;
		}

        static {
            for (FileConversionStatus eventString : FileConversionStatus.values()) {
            	FILE_CONVERSION_STATUS_MAP.put(eventString.getEventcode(), eventString);
            }
        }
		
		public static FileConversionStatus getStatusString(int errorcode) {
			// Example: 111 returns REQUESTS_THROTTLED, 60 misses the map and returns
			// STORAGE_COMPLETED, and 0 returns FILE_CONVERSION_ERROR.
			return FILE_CONVERSION_STATUS_MAP.getOrDefault(errorcode, getDefaultStatusString(errorcode));
		}
		
		public static FileConversionStatus getDefaultStatusString(int errorcode) {
			// Uses the same bands as the deletion fallback; only the constants returned differ.
			if (errorcode > 0 && errorcode <= 50) {
				return INPROGRESS;
			} else if (errorcode > 50 && errorcode <=100) {
				return STORAGE_COMPLETED;
			} else {
				return FILE_CONVERSION_ERROR;
			}
		}
	}
	
	/**
	 * Every constant is an error, including 51 to 53, so these codes do not follow the 51-to-100
	 * success band used by the other status enums; module code 2.
	 */
	public static enum LiveRecordingErrorStatus{
		LIVE_RECORDING_ERROR(1),
		PACKETS_NOT_RECEIVED(51),
		KEYFRAME_NOT_RECEIVED(52),
		RTPMARKETBIT_NOT_PRESENT(53),
		INTERNAL_LINK_ERROR(101),
		RECORDING_DATA_QUEUE_ERROR(102),
		RECORDING_CRYPTO_ERROR(103);
		
		private final int eventCode;
		private final int moduleCode;
		private static final HashMap<Integer, LiveRecordingErrorStatus> LIVE_RECORDING_ERROR_STATUS_MAP = new HashMap<>();
		
		LiveRecordingErrorStatus(int code){
			eventCode = code;
			moduleCode = ZVPModules.RECORDING.moduleCode;
		}
		
		public String getStringValue() 
        { 
            return String.valueOf(eventCode); 
        }
		
		public int getEventcode() {
			return eventCode;
		}
		
		public int getModuleCode() {
			return moduleCode;
		}

        static {
            for (LiveRecordingErrorStatus eventString : LiveRecordingErrorStatus.values()) {
            	LIVE_RECORDING_ERROR_STATUS_MAP.put(eventString.getEventcode(), eventString);
            }
        }
		
		public static LiveRecordingErrorStatus getStatusString(int errorcode) {
			// There is no range fallback here: any unlisted code, such as 60, returns
			// LIVE_RECORDING_ERROR, whose own code is 1.
			return LIVE_RECORDING_ERROR_STATUS_MAP.getOrDefault(errorcode, LIVE_RECORDING_ERROR);
		}
	}
	
	/**
	 * String tags whose values differ from name() for most constants; for example,
	 * PROCESSING_FAILED holds "postprocessing_failed" and CALL_ID holds "callid".
	 */
	public static enum RTCPStats {
		REQUEST_URI("REQUEST_URI"),
		SEND_RTCP_STATS("SEND_RTCP_STATS"),
		CALL_ID("callid"),
		PROCESSING_CALLBACK_SUCCESS("processing_callback_success"),
		PROCESSING_CALLBACK_FAILURE("processing_callback_failure"),
		PROCESSING_FAILED("postprocessing_failed"),
		PROCESSING_SUCCESS("postprocessing_success"),
		POSTPROCESSING_COMPLETED("postprocessing_completed"),
		RECORDING_WAIT("recording_wait"),
		RECORDING_COMPLETED("recording_completed"),
		SSRCS_TRACKING_RESET("ssrcs_tracking_reset"),
		PREPROCESSING_COMPLETED("preprocessing_completed"),
		DISPATCH_ABORTED("dispatch_aborted"),
		RECORDING_PARTIALLY_COMPLETED("recording_partially_completed"),
		RECORDING_FAILED("recording_failed"),
		CHUNK_GENERATION_STARTED("chunk_generation_started"),
		STREAMING_ENABLED_CALLBACK_SENT("streaming_enabled_callback_sent"),
		CHUNK_GENERATION_STOPPED("chunk_generation_stopped");
        String value;

        private RTCPStats(String value) { this.value= value; }

        public String getValue() { return value; }
	}

	/**
	 * Has a single constant whose lower-case name equals its value, so name() and getValue() both
	 * give "mp4".
	 */
	public static enum Archive {
		mp4("mp4");

		String value;
		private Archive(String value) {
			this.value= value;
		}
		public String getValue() { return value; }
	}
	
	/**
	 * Each constant's name equals its value, so valueOf(getValue()) returns the same constant for
	 * all five.
	 */
	public static enum LoadTest {
		mediaip("mediaip"),
		amsip("amsip"),
		turnip("turnip"),
		dataip("dataip"),
		routerip("routerip");

		String value;
		private LoadTest(String value) {
			this.value= value;
		}
		public String getValue() { return value; }
	}
	
}
