package com.adventnet.wms.common.zvp.mediaprocessing;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.zvp.ZVPException;

import java.util.Hashtable;
import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Object wrapper to store output transformation details.<br>
 * 
 * An output object is created with a file format string.
 * Associated media settings and file details (storage information) are set using the below methods. 
 * The file details are bundled into ZVPMediaProcessingFileMeta and then transformed using 
 * <code>exportDataToHashtable</code> method into an output object.<br> 
 *  
 * @see ZVPMediaProcessingFileMeta
 * @see ZVPMediaProcessingOutput
 */
public class ZVPMediaProcessingOutput {

	/**
	 * The wrapped table itself, not a copy. exportDataToHashtable returns it and
	 * importDataFromHashtable adopts the caller's table, so changes through either side show in
	 * both.
	 */
	Hashtable data;

	/**
	 * Keys required by doMandatoryParamCheck. Insertion order is kept, so when both are missing
	 * the file format is the one reported.
	 */
	private static Set mandatoryParams = new LinkedHashSet();
	static {
		mandatoryParams.add(ZVPMediaProcessingConstants.FILE_FORMAT.getValue());
		mandatoryParams.add(ZVPMediaProcessingConstants.STORAGE_DETAILS.getValue());
	}
	
	/**
	 * Adopts the given table as is, without seeding media settings or checking keys. A null table
	 * makes every accessor throw NullPointerException.
	 */
	private ZVPMediaProcessingOutput(Hashtable data) throws java.lang.NullPointerException {
		this.data =	data;
	}

	/**
	 * Constructs an output object with its file format.
	 * @param mediaFormatString The file format of the transcoded asset 
	 * @throws java.lang.NullPointerException Thrown if input is null
	 */
	public ZVPMediaProcessingOutput(String mediaFormatString) throws java.lang.NullPointerException {
		data = new Hashtable();
		// Hashtable rejects null values, so a null format throws here, as the javadoc states.
		data.put(ZVPMediaProcessingConstants.FILE_FORMAT.getValue(), mediaFormatString);		
		// Seeded empty so the codec and resolution setters can write into it without a null check.
		// Storage details are not seeded, so the mandatory check fails until setOutputFileMeta is
		// called.
		data.put(ZVPMediaProcessingConstants.MEDIA_SETTINGS.getValue(), new Hashtable());
	}

	/**
	 * Wrapper method to set media settings in an output object. The media setting params
	 * are contained in a hashtable and set all at once using this method. Its members can
	 * be individually set using the media processing string constants.
	 * @param mediaSettings The media settings hashtable object
	 * @throws java.lang.NullPointerException Thrown if input is null
	 */
	public void setMediaSettings(Hashtable mediaSettings) throws java.lang.NullPointerException {
		// Replaces the whole settings table, so codecs or resolution set earlier are dropped.
		data.put(ZVPMediaProcessingConstants.MEDIA_SETTINGS.getValue(), mediaSettings);
	}	
	
	/**
	 * Method to set the transcoded audio codec. 
	 * @param audioCodec The audio codec to set
	 * @throws java.lang.NullPointerException Thrown if input is null
	 */
	public void setAudioCodec(String audioCodec) throws java.lang.NullPointerException {
		((Hashtable)data.get(ZVPMediaProcessingConstants.MEDIA_SETTINGS.getValue())).put(ZVPMediaProcessingConstants.AUDIO_CODEC.getValue(), audioCodec);		
	}	

	/**
	 * Method to set the transcoded video codec.
	 * @param videoCodec The video codec to set
	 * @throws java.lang.NullPointerException Thrown if input is null
	 */
	public void setVideoCodec(String videoCodec) throws java.lang.NullPointerException {
		((Hashtable)data.get(ZVPMediaProcessingConstants.MEDIA_SETTINGS.getValue())).put(ZVPMediaProcessingConstants.VIDEO_CODEC.getValue(), videoCodec);		
	}	

	/**
	 * Method to set the transcoded resolution of the asset. 
	 * @param resolution The resolution of the asset
	 * @throws java.lang.NullPointerException Thrown if input is null
	 */
	public void setResolution(String resolution) throws java.lang.NullPointerException {
		((Hashtable)data.get(ZVPMediaProcessingConstants.MEDIA_SETTINGS.getValue())).put(ZVPMediaProcessingConstants.RESOLUTION.getValue(), resolution);		
	}	

	/**
	 * Returns the file format of the transcoded asset set in an output object.
	 * @return String The file format set
	 */
	public String getFileFormat() {
		return (String)data.get(ZVPMediaProcessingConstants.FILE_FORMAT.getValue());		
	}

	/**
	 * Returns the audio codec of the transcoded asset set in an output object.
	 * @return String The audio codec set
	 * @throws java.lang.NullPointerException Thrown if media settings are not set
	 */
	public String getAudioCodec() throws java.lang.NullPointerException {
		// On an imported table without media settings, the lookup yields null and the chained get
		// throws NullPointerException.
		return (String)((Hashtable)data.get(ZVPMediaProcessingConstants.MEDIA_SETTINGS.getValue())).get(ZVPMediaProcessingConstants.AUDIO_CODEC.getValue());		
	}	

	/**
	 * Returns the video codec of the transcoded asset set in an output object.
	 * @return String The video codec set
	 * @throws java.lang.NullPointerException Thrown if media settings are not set
	 */
	public String getVideoCodec() throws java.lang.NullPointerException {
		return (String)((Hashtable)data.get(ZVPMediaProcessingConstants.MEDIA_SETTINGS.getValue())).get(ZVPMediaProcessingConstants.VIDEO_CODEC.getValue());		
	}	

	/**
	 * Returns the resolution of the transcoded asset set in an output object.
	 * @return String The resolution set
	 * @throws java.lang.NullPointerException Thrown if media settings are not set
	 */
	public String getResolution() throws java.lang.NullPointerException {
		return (String)((Hashtable)data.get(ZVPMediaProcessingConstants.MEDIA_SETTINGS.getValue())).get(ZVPMediaProcessingConstants.RESOLUTION.getValue());		
	}

	/**
	 * Returns the media settings of the transcoded asset as hashtable set in an output object.
	 * @return Hashtable The media settings
	 */
	public Hashtable getMediaSettings() throws java.lang.NullPointerException {
		return (Hashtable)data.get(ZVPMediaProcessingConstants.MEDIA_SETTINGS.getValue());		
	}

	/**
	 * Returns the file size in bytes of the transcoded asset set in an output object.
	 * @return long The file size set
	 */
	public long getFileSize() {
		// Throws NullPointerException when no size is stored; there is no -1 fallback here.
		return ((Number)data.get(ZVPMediaProcessingConstants.FILE_SIZE.getValue())).longValue(); // a Long reads back from wrapped data as Integer when small
	}

	/**
	 * Returns the status of output transcoding set in an output object.
	 * @return String The output status set
	 */
	public String getOutputStatus() {
		return (String)data.get(ZVPMediaProcessingConstants.STATUS.getValue());		
	}

	/**
	 * Returns the file meta details of the transcoded asset set in an output object.
	 * @return ZVPMediaProcessingFileMeta The file details set
	 * @see ZVPMediaProcessingFileMeta
	 */
	public ZVPMediaProcessingFileMeta getOutputFileMeta() throws java.lang.NullPointerException {
		Hashtable fileMeta = (Hashtable)data.get(ZVPMediaProcessingConstants.STORAGE_DETAILS.getValue());		
		return ZVPMediaProcessingFileMeta.importDataFromHashtable(fileMeta);
	}

	/**
	 * Method to specify file meta details of the output.
	 * @param zvpMediaProcessingFileMeta The file meta specified in ZVPMediaProcessingFileMeta object
	 * @throws java.lang.NullPointerException Thrown if input is null
	 * @see ZVPMediaProcessingFileMeta
	 */
	public void setOutputFileMeta(ZVPMediaProcessingFileMeta zvpMediaProcessingFileMeta) throws java.lang.NullPointerException, ZVPException {		
		// The check runs before the put, so incomplete file meta is rejected and any earlier
		// storage details stay in place.
		zvpMediaProcessingFileMeta.doMandatoryParamCheck();
		data.put(ZVPMediaProcessingConstants.STORAGE_DETAILS.getValue(), zvpMediaProcessingFileMeta.exportDataToHashtable());		
	}

	/**
	 * Method to transform an output object into hashtable
	 * @return Hashtable The output object transformed into hashtable
	 */
	public Hashtable exportDataToHashtable() {
		return data;
	}
	
	/**
	 * Static method to import hashtable into an output object
	 * @param data The output details stored in a hashtable object
	 * @return ZVPMediaProcessingOutput The output object created from the input hashtable
	 */
	public static ZVPMediaProcessingOutput importDataFromHashtable(Hashtable data) throws java.lang.NullPointerException {
		return new ZVPMediaProcessingOutput(data);
	}

	/**
	 * Stops at the first missing key. The message names that key and appends the whole object in
	 * its string form.
	 */
	public void doMandatoryParamCheck() throws ZVPException {
		for(Object key : mandatoryParams) {
			if(data.containsKey(key)) {
				continue;
			}
			throw new ZVPException("Mandatory Param Missing "+key+" "+this);
		}
	}
	
	/**
	 * The parsed value must be a Hashtable, or the cast throws ClassCastException.
	 */
	public static ZVPMediaProcessingOutput convertToMediaProcessingOutput(String obj) {
		Hashtable confObj = (Hashtable) HttpDataWraper.getObject(obj);
		return ZVPMediaProcessingOutput.importDataFromHashtable(confObj);
	}
		
	public String toString() {
		return HttpDataWraper.getString(data);
	}
	
}
