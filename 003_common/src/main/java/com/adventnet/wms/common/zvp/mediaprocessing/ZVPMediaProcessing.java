/*
 * Builds a media-processing request and carries it as one nested Hashtable. The constructor checks
 * the input file meta, then stores the id, the module, an input table and an empty configuration
 * table. addMediaProcessingOutput adds output entries, each keyed by a colon-joined format string.
 * The getters read straight from that table. exportDataToHashtable and importDataFromHashtable
 * pass the same table instance in and out, while toString and convertToMediaProcessing go through
 * HttpDataWraper's string form. Call doMandatoryParamCheck only after at least one output has been
 * added, because the outputs entry does not exist until then.
 */
package com.adventnet.wms.common.zvp.mediaprocessing;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.zvp.ZVPException;
import com.adventnet.wms.common.zvp.ZVPMediaFormat;

import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.Set;

public class ZVPMediaProcessing {

  /**
   * Keys are ZVPMediaProcessingConstants values plus the literal "clientDetails". Being a
   * Hashtable, it rejects null keys and values, so a null argument to any setter here throws
   * NullPointerException.
   */
  Hashtable data = new Hashtable();	// this will hold all the information to do a file conversion

  /**
   * Top-level keys that doMandatoryParamCheck requires, checked in insertion order, so the first
   * missing one is the one reported. Configuration, clientDetails and add_info are not among them.
   */
  private static Set mandatoryParams = new LinkedHashSet();

  static
  {
    mandatoryParams.add(ZVPMediaProcessingConstants.MEDIA_PROCESSING_ID.getValue());
    mandatoryParams.add(ZVPMediaProcessingConstants.MODULE.getValue());
    mandatoryParams.add(ZVPMediaProcessingConstants.INPUT.getValue());
    mandatoryParams.add(ZVPMediaProcessingConstants.OUTPUTS.getValue());
  }
  /**
   * Creates a new ZVPMediaProcessing object for the module specified by <code>module</code> argument
   * @param mediaProcessingId unique ID for this Media Processing
   * @param module the module this Media Processing belongs to
   * @param inputFileMeta the file meta data of input file to be transcoded
   */

  public ZVPMediaProcessing(String mediaProcessingId, ZVPMediaProcessingConstants module, ZVPMediaProcessingFileMeta inputFileMeta) throws ZVPException
  {
    // A null id throws NullPointerException from Hashtable.put. A null module throws earlier, when
    // getValue is called on it.
    data.put(ZVPMediaProcessingConstants.MEDIA_PROCESSING_ID.getValue(), mediaProcessingId);
    data.put(ZVPMediaProcessingConstants.MODULE.getValue(), module.getValue());
    // The input meta is checked before any of its fields are copied. If it throws, the caller
    // never receives the object, even though the id and module are already stored.
    inputFileMeta.doMandatoryParamCheck();
    // Format and size are copied to the input level as well as sitting inside the storage table.
    // getInputFileFormat and getInputFileSize read these copies, not the storage entry.
    Hashtable input = new Hashtable();
    input.put(ZVPMediaProcessingConstants.FILE_FORMAT.getValue(), inputFileMeta.getFileFormat());
    input.put(ZVPMediaProcessingConstants.FILE_SIZE.getValue(), inputFileMeta.getFileSize());
    input.put(ZVPMediaProcessingConstants.STORAGE_DETAILS.getValue(), inputFileMeta.exportDataToHashtable());
    data.put(ZVPMediaProcessingConstants.INPUT.getValue(), input);
    // Created empty here so that setUltrafastConfiguration can cast and write into it. Outputs
    // stays absent until the first addMediaProcessingOutput.
    data.put(ZVPMediaProcessingConstants.CONFIGURATION.getValue(), new Hashtable());
  }

  /**
   * Sets the client details of this request
   * @param clientPRD
   * @param isZohoCorp
   * @throws NullPointerException
   */
  public void setClientDetails(String clientPRD, boolean isZohoCorp) throws NullPointerException
  {
    // Stored under literal keys rather than constants. clientPRD must be non-null; the boolean is
    // autoboxed.
    Hashtable clientDetails = new Hashtable();
    clientDetails.put("clientPrd",clientPRD);
    clientDetails.put("isZohoCorpUser", isZohoCorp);
    data.put("clientDetails", clientDetails);
  }

  /**
   * Wraps the given table as is, with no validation; only importDataFromHashtable calls it.
   */
  private ZVPMediaProcessing(Hashtable data)
  {
    this.data = data;
  }

  public String getMediaProcessingId()
  {
    return (String)data.get(ZVPMediaProcessingConstants.MEDIA_PROCESSING_ID.getValue());
  }

	public String getModule()
	{
		return (String)data.get(ZVPMediaProcessingConstants.MODULE.getValue());
	}

	public ZVPMediaProcessingFileMeta getInputFileMeta()
	{
		// Rebuilds a file meta around the stored storage table itself, so changes made through the
		// returned object show up in this request's data. The meta's input flag is not restored.
		return ZVPMediaProcessingFileMeta.importDataFromHashtable((Hashtable)((Hashtable)data.get(ZVPMediaProcessingConstants.INPUT.getValue())).get(ZVPMediaProcessingConstants.STORAGE_DETAILS.getValue()));
	}

  public String getInputFileFormat()
  {
    return (String)((Hashtable)data.get(ZVPMediaProcessingConstants.INPUT.getValue())).get(ZVPMediaProcessingConstants.FILE_FORMAT.getValue());
  }

  public long getInputFileSize()
  {
    // -1 marks an absent size. The constructor always stores a value, which is -1 when the meta
    // had none, so the null case arises only for imported tables.
    if(((Hashtable)data.get(ZVPMediaProcessingConstants.INPUT.getValue())).get(ZVPMediaProcessingConstants.FILE_SIZE.getValue())== null){
        return -1;
    }
    return ((Number)((Hashtable)data.get(ZVPMediaProcessingConstants.INPUT.getValue())).get(ZVPMediaProcessingConstants.FILE_SIZE.getValue())).longValue(); // a Long reads back from wrapped data as Integer when small
  }


	// Outputs
	/**
	 * Adds a desired output format with the high level Video and Audio codec and resolution specified.
	 * @param mediaFormat - {@link com.adventnet.wms.common.zvp.ZVPMediaFormat}
	 * @param outputFileMeta
	 * @throws ZVPException
	 */
	public void addMediaProcessingOutput(ZVPMediaFormat mediaFormat, ZVPMediaProcessingFileMeta outputFileMeta) throws ZVPException
	{
		// Created lazily: the first call sets up the outputs table that
		// getMediaProcessingOutputSet and getMediaProcessingOutput depend on.
		if(!data.containsKey(ZVPMediaProcessingConstants.OUTPUTS.getValue())) data.put(ZVPMediaProcessingConstants.OUTPUTS.getValue(), new Hashtable());
		String container = mediaFormat.getContainer();
		// Container is the only required part of the format; a null audio codec, video codec or
		// resolution is simply skipped.
		if(container == null) throw new ZVPException("MediaFormat Container is Null");
		String audioCodec = mediaFormat.getAudioCodec();
		String videoCodec = mediaFormat.getVideoCodec();
		String resolution = mediaFormat.getResolution();
		ZVPMediaProcessingOutput processingOutput = new ZVPMediaProcessingOutput(container);
		processingOutput.setOutputFileMeta(outputFileMeta);
		// The key joins the non-null parts with colons in a fixed order. For example, container
		// mp4, audio aac, no video and resolution 720p give "mp4:aac:720p". Adding the same
		// combination again replaces the earlier output.
		String mediaFormatString = container;
		if(audioCodec != null)
		{
			processingOutput.setAudioCodec(audioCodec);
			mediaFormatString +=  ":"+audioCodec;
		}
		if(videoCodec != null)
		{
			processingOutput.setVideoCodec(videoCodec);
			mediaFormatString +=  ":"+videoCodec;
		}
		if(resolution != null)
		{
			processingOutput.setResolution(resolution);
			mediaFormatString +=  ":"+resolution;
		}
		
		// Rejects an output whose format is hlsvod, alone or as the first colon part, when its
		// meta's storage type is the Stratus value. This runs before the put, so a rejected output
		// is never stored, though the outputs table may already have been created.
		doSecondaryEvaluation(processingOutput.getFileFormat(), processingOutput, "hlsvod", ZVPMediaProcessingConstants.STORAGE_TYPE_STRATUS.getValue(), false);
		((Hashtable)data.get(ZVPMediaProcessingConstants.OUTPUTS.getValue())).put(mediaFormatString, processingOutput.exportDataToHashtable());
	}

	/**
	 * Expects the colon-joined key built by addMediaProcessingOutput; an unknown key passes null
	 * to the import.
	 */
	public ZVPMediaProcessingOutput getMediaProcessingOutput(String mediaFormat)
	{
		return ZVPMediaProcessingOutput.importDataFromHashtable((Hashtable)((Hashtable)data.get(ZVPMediaProcessingConstants.OUTPUTS.getValue())).get(mediaFormat));
	}

	public Set getMediaProcessingOutputSet()
	{
		// Returns the live key view of the outputs table, not a copy.
		return ((Hashtable)data.get(ZVPMediaProcessingConstants.OUTPUTS.getValue())).keySet();
	}

	/**
	 * Stores "1" or "0", the string isUltraFastEnabled compares against.
	 */
	public void setUltrafastConfiguration(boolean value)
	{
		((Hashtable)data.get(ZVPMediaProcessingConstants.CONFIGURATION.getValue())).put(ZVPMediaProcessingConstants.ULTRAFAST.getValue(), value ? "1" : "0");
	}

    public boolean isUltraFastEnabled()
	{
		Hashtable config = (Hashtable)data.get(ZVPMediaProcessingConstants.CONFIGURATION.getValue());
        // Unlike the setter, this tolerates a table with no configuration entry and answers false.
        if(config != null && config.containsKey(ZVPMediaProcessingConstants.ULTRAFAST.getValue()))
            return config.get(ZVPMediaProcessingConstants.ULTRAFAST.getValue()).equals("1");
        else
            return false;

    }
    /**
    * Sets the additional information of this request, ZVP doesn't perform any validation to these value
    * @param additionalInfo Additional information to be stored with this request
    * @throws NullPointerException
    */

    public void setAdditionalInfo(Hashtable additionalInfo) throws NullPointerException
    {
        // Stored without validation; a null table throws NullPointerException from Hashtable.put.
        data.put(ZVPMediaProcessingConstants.ADD_INFO.getValue(), additionalInfo);
    }

    public Hashtable exportDataToHashtable()
    {
      // Returns the live table, so anything a caller changes in it changes this request.
      return data;
    }

  public static ZVPMediaProcessing importDataFromHashtable(Hashtable data)
  {
    return new ZVPMediaProcessing( data);
  }

    public void doMandatoryParamCheck() throws ZVPException
    {
		// containsKey is tested first, so getMediaProcessingOutputSet is never called on a missing
		// outputs entry. The messages embed the whole request through toString.
		if(!data.containsKey(ZVPMediaProcessingConstants.OUTPUTS.getValue()) || getMediaProcessingOutputSet().size() < 1) throw new ZVPException("No Outputs are set, add atleast one output - "+this);

        for (Iterator Iterator = mandatoryParams.iterator(); Iterator.hasNext(); )
        {
            String  param = (String)Iterator.next();
            if(!data.containsKey(param)) throw new ZVPException("Mandatory Param Missing "+param+" - "+this);
        }
  	}
  	
  	/**
  	 * mustContain flips the rule: false forbids targetStorage for matching formats, true requires
  	 * it. The match accepts the exact format or a colon form whose first part equals targetFormat.
  	 * So "hlsvod" and "hlsvod:720p" match, while "hlsvodx" and "mp4:hlsvod" do not.
  	 */
  	private void doSecondaryEvaluation(String outputType, ZVPMediaProcessingOutput processingOutput, String targetFormat, String targetStorage, boolean mustContain) throws ZVPException
	{
		// secondary evaluation
		// outputType : flv:vp6:hq (OR) flv:hq...
		// when type just "flv" => Only the first matches
		if((outputType.equals(targetFormat) || outputType.contains(":")) && outputType.split(":")[0].equals(targetFormat))
		{
			ZVPMediaProcessingFileMeta fileMeta = processingOutput.getOutputFileMeta();
			// For a matching format, the output's file meta and its type must be non-null, because
			// getType().equals is called on them.
			if(fileMeta.getType().equals(targetStorage) && !mustContain 
			|| (!fileMeta.getType().equals(targetStorage) && mustContain))
				throw new ZVPException("Secondary Evaluation Failed | Bad option | Output Format : "+outputType+" - Storage : "+fileMeta.getType()+" | "+(mustContain?"Reqd. : "+targetStorage:""));
		}
	}
	
	public static ZVPMediaProcessing convertToMediaProcessing(String httpWrappedDataString)
  	{
		// The decoded object is cast straight to Hashtable and wrapped without checks;
		// doMandatoryParamCheck is the way to validate it.
		Hashtable hashtable = (Hashtable)HttpDataWraper.getObject(httpWrappedDataString);
		return importDataFromHashtable( hashtable);
  	}

	public String toString()
	{
		return HttpDataWraper.getString(data);
	}
}
//*********************************END OF FILE*******************************************
