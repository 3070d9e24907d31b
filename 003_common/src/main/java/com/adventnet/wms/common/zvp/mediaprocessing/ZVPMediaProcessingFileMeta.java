/*
 * Describes where an input or output file is stored, as a flat Hashtable keyed by
 * ZVPMediaProcessingConstants values. Static factories fill the table for one storage layout and
 * set two flags. doMandatoryParamCheck picks its required key lists from those flags and the
 * stored type. ZVPMediaProcessing embeds the table itself in its request, but the flags live only
 * in fields, so exportDataToHashtable and importDataFromHashtable carry the keys without the input
 * or default-storage marks.
 */
package com.adventnet.wms.common.zvp.mediaprocessing;

import com.adventnet.wms.common.HttpDataWraper;
import com.adventnet.wms.common.zvp.ZVPException;

import java.util.Arrays;
import java.util.Hashtable;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 *
 * This object represents the storage details of input and output file of Media Processing request
 */
public class ZVPMediaProcessingFileMeta
{

  /**
   * The private setters write here. Because it is a Hashtable, passing null to a factory for any
   * string field throws NullPointerException during construction.
   */
  private Hashtable data = new Hashtable();

  /**
   * Maps "input_" or "output_" plus "common", "dfs", "stratus" or "wfs" to lists of required
   * constants. The check unions the common list with one storage list.
   */
  private static LinkedHashMap mandatoryParams = new LinkedHashMap();
    
  /**
   * Set by the input factories; decides between the input_ and output_ lists.
   */
  private boolean isInputFileMeta = false;

  /**
   * Set only by the type-only output factory. When it is true on an output meta, the check needs
   * nothing but a type.
   */
  private boolean isZVPOutputStorageEnabled = false;

  static
  {
    mandatoryParams.put("input_common", Arrays.asList(new ZVPMediaProcessingConstants[]
    {
      ZVPMediaProcessingConstants.TYPE,ZVPMediaProcessingConstants.FILE_FORMAT, ZVPMediaProcessingConstants.FILE_PATH,ZVPMediaProcessingConstants.FILE_SIZE
    }));

    // For an input of type DFS, the full required set, common keys first, is type, fileformat,
    // filepath, filesize, blockid, orgid, servicename, eartoken.
    mandatoryParams.put("input_dfs", Arrays.asList(new ZVPMediaProcessingConstants[]
    {
      ZVPMediaProcessingConstants.BLOCK_ID, ZVPMediaProcessingConstants.ORG_ID, ZVPMediaProcessingConstants.SERVICE_NAME, ZVPMediaProcessingConstants.EAR_TOKEN
    }));

    mandatoryParams.put("input_stratus", Arrays.asList(new ZVPMediaProcessingConstants[]
    {
      ZVPMediaProcessingConstants.BUCKET_NAME
    }));

    mandatoryParams.put("input_wfs", Arrays.asList(new ZVPMediaProcessingConstants[]
    {
      ZVPMediaProcessingConstants.FD_STRING
    }));

    // Unlike inputs, outputs need no format or size.
    mandatoryParams.put("output_common", Arrays.asList(new ZVPMediaProcessingConstants[]
    {
      ZVPMediaProcessingConstants.TYPE, ZVPMediaProcessingConstants.FILE_PATH
    }));

    mandatoryParams.put("output_dfs", Arrays.asList(new ZVPMediaProcessingConstants[]
    {
      ZVPMediaProcessingConstants.ORG_ID, ZVPMediaProcessingConstants.SERVICE_NAME, ZVPMediaProcessingConstants.EAR_TOKEN
    }));

    mandatoryParams.put("output_stratus", Arrays.asList(new ZVPMediaProcessingConstants[]
    {
      ZVPMediaProcessingConstants.BUCKET_NAME
    }));

    // Empty, so a wfs output needs only type and filepath.
    mandatoryParams.put("output_wfs", Arrays.asList(new Object[]
    {
      
    }));
}

  /**
   * Wraps the caller's table without copying it; both flags stay false.
   */
  private ZVPMediaProcessingFileMeta(Hashtable data)
  {
    this.data = data;
  }

  private ZVPMediaProcessingFileMeta(){

  }

  private void setAsInputFileMeta(){
      isInputFileMeta = true;
  }

  public String getType()
  {
    return (String)data.get(ZVPMediaProcessingConstants.TYPE.getValue());
  }

  public String getFilePath()
  {
    return (String)data.get(ZVPMediaProcessingConstants.FILE_PATH.getValue());
  }

  public String getBlockId()
  {
    return (String)data.get(ZVPMediaProcessingConstants.BLOCK_ID.getValue());
  }

  public String getOrgId()
  {
    return (String)data.get(ZVPMediaProcessingConstants.ORG_ID.getValue());
  }

  public String getServiceName()
  {
    return (String)data.get(ZVPMediaProcessingConstants.SERVICE_NAME.getValue());
  }

  public String getEARToken()
  {
    return (String)data.get(ZVPMediaProcessingConstants.EAR_TOKEN.getValue());
  }

  public String getFileFormat()
  {
    return (String)data.get(ZVPMediaProcessingConstants.FILE_FORMAT.getValue());
  }

  /**
   * -1 marks an absent size; every factory that takes a size stores one.
   */
  public long getFileSize()
  {
    if(!data.containsKey(ZVPMediaProcessingConstants.FILE_SIZE.getValue())){
        return -1;
    }
    return ((Number)data.get(ZVPMediaProcessingConstants.FILE_SIZE.getValue())).longValue(); // a Long reads back from wrapped data as Integer when small
  }

  private String getFDString()
  {
    return (String)data.get(ZVPMediaProcessingConstants.FD_STRING.getValue());
  }

  public String getBucketName()
  {
    return (String)data.get(ZVPMediaProcessingConstants.BUCKET_NAME.getValue());
  }

  private void setType(String type) throws NullPointerException
  {
    data.put(ZVPMediaProcessingConstants.TYPE.getValue(), type);
  }

  private void setFilePath(String filePath) throws NullPointerException
  {
    data.put(ZVPMediaProcessingConstants.FILE_PATH.getValue(), filePath);
  }

  private void setBlockId(String blockId) throws NullPointerException
  {
    data.put(ZVPMediaProcessingConstants.BLOCK_ID.getValue(), blockId);
  }

  private void setOrgId(String orgId) throws NullPointerException
  {
    data.put(ZVPMediaProcessingConstants.ORG_ID.getValue(), orgId);
  }

  private void setServiceName(String serviceName) throws NullPointerException
  {
    data.put(ZVPMediaProcessingConstants.SERVICE_NAME.getValue(), serviceName);
  }

  private void setEARToken(String earToken) throws NullPointerException
  {
    data.put(ZVPMediaProcessingConstants.EAR_TOKEN.getValue(), earToken);
  }

  private void setFileFormat(String fileFormat) throws NullPointerException
  {
    data.put(ZVPMediaProcessingConstants.FILE_FORMAT.getValue(), fileFormat);
  }

  private void setBucketName(String bucketName) throws NullPointerException
  {
    data.put(ZVPMediaProcessingConstants.BUCKET_NAME.getValue(), bucketName);
  }

  private void setFileSize(long fileSize) throws NullPointerException
  {
    // The long is autoboxed to Long before it is stored.
    data.put(ZVPMediaProcessingConstants.FILE_SIZE.getValue(), fileSize);
  }

  private void setFDString(String fdString)
  {
    data.put(ZVPMediaProcessingConstants.FD_STRING.getValue(), fdString);
  }

  public Hashtable exportDataToHashtable()
  {
    return data;
  }

  /**
   * Both flags keep their false defaults, so a rebuilt meta is checked against the output_ lists
   * even when the table came from an input meta.
   */
  public static ZVPMediaProcessingFileMeta importDataFromHashtable(Hashtable data)
  {
    ZVPMediaProcessingFileMeta fileMeta= new ZVPMediaProcessingFileMeta(data);
    return fileMeta;
  }

  // INPUT FILE META
  public static ZVPMediaProcessingFileMeta getFileConversionInputFileMeta(ZVPMediaProcessingConstants storageType, String fileFormat, long fileSize, String filePath, String blockId, String orgId, String serviceName, String earToken)
  {
    // Fills the DFS-style input fields and sets no bucket name or fd string. The storageType
    // passed still decides which storage list the check uses.
    ZVPMediaProcessingFileMeta fileMeta = new ZVPMediaProcessingFileMeta();
    fileMeta.setAsInputFileMeta();
    fileMeta.setType(storageType.getValue());
    fileMeta.setFilePath(filePath);
    fileMeta.setBlockId(blockId);
    fileMeta.setOrgId(orgId);
    fileMeta.setServiceName(serviceName);
    fileMeta.setEARToken(earToken);
    fileMeta.setFileFormat(fileFormat);
    fileMeta.setFileSize(fileSize);
    return fileMeta;
  }
public static ZVPMediaProcessingFileMeta getFileConversionInputFileMeta(ZVPMediaProcessingConstants storageType, String fdString)
  {
    // Sets only the type and the fd string, and marks the meta as an input.
    ZVPMediaProcessingFileMeta fileMeta = new ZVPMediaProcessingFileMeta();
    fileMeta.setType(storageType.getValue());
    fileMeta.setFDString(fdString);
    fileMeta.setAsInputFileMeta();
    return fileMeta;
  }
public static ZVPMediaProcessingFileMeta getFileConversionInputFileMeta(ZVPMediaProcessingConstants storageType,String fileFormat, long fileSize, String bucketName, String filePath)
{
    // Bucket-based input: sets format, size, path and bucket name, but no block, org, service or
    // token fields.
    ZVPMediaProcessingFileMeta fileMeta = new ZVPMediaProcessingFileMeta();
    fileMeta.setAsInputFileMeta();
    fileMeta.setType(storageType.getValue());
    fileMeta.setFileFormat(fileFormat);
    fileMeta.setFileSize(fileSize);
    fileMeta.setFilePath(filePath);
    fileMeta.setBucketName(bucketName);
    return fileMeta;
}

  // OUTPUT FILE META
  public static ZVPMediaProcessingFileMeta getFileConversionOutputFileMeta(ZVPMediaProcessingConstants storageType, String filePath, String orgId, String serviceName, String earToken)
  {
    // Output counterpart of the DFS-style factory; it stores no block id, format or size, matching
    // the output_common and output_dfs lists.
    ZVPMediaProcessingFileMeta fileMeta = new ZVPMediaProcessingFileMeta();
    fileMeta.setType(storageType.getValue());
    fileMeta.setFilePath(filePath);
    fileMeta.setOrgId(orgId);
    fileMeta.setServiceName(serviceName);
    fileMeta.setEARToken(earToken);
    return fileMeta;
  }
 
public static ZVPMediaProcessingFileMeta getFileConversionOutputFileMeta(ZVPMediaProcessingConstants storageType, String bucketName, String filePath)
  {
    // Bucket-based output, matching the output_stratus list.
    ZVPMediaProcessingFileMeta fileMeta = new ZVPMediaProcessingFileMeta();
    fileMeta.setType(storageType.getValue());
    fileMeta.setFilePath(filePath);
    fileMeta.setBucketName(bucketName);
    return fileMeta;
  }
 // When storage type is ZVP by default
  public static ZVPMediaProcessingFileMeta getFileConversionOutputFileMeta(ZVPMediaProcessingConstants storageType)
  {
    // Stores only the type. The flag makes doMandatoryParamCheck skip the key lists for this meta,
    // but it is lost on export and import.
    ZVPMediaProcessingFileMeta fileMeta = new ZVPMediaProcessingFileMeta();
    fileMeta.setType(storageType.getValue());
    fileMeta.isZVPOutputStorageEnabled = true;
    return fileMeta;
  }

  public void doMandatoryParamCheck() throws ZVPException
  {
    // Only an output meta from the type-only factory takes this branch.
    if (!isInputFileMeta && isZVPOutputStorageEnabled)    //No I18N
    {
        if (getType() == null)
        {
            throw new ZVPException("Storage Type Missing");
        }
    }
    else
    {
        // Every other meta, including any rebuilt by importDataFromHashtable, goes through the
        // lists. A stored type is required here, since equalsIgnoreCase is called on it below.
        String fileMetaType = isInputFileMeta ? "input_" : "output_";   //No I18N
        // Any type other than stratus or dfs, in any case, falls to the wfs lists. For example, an
        // output with type "WFS" is checked only for type and filepath.
        String storageType = getType().equalsIgnoreCase("stratus") ? "stratus" : (getType().equalsIgnoreCase("dfs") ? "dfs" : "wfs");    //No I18N
        // The LinkedHashSet drops a constant that appears in both lists and keeps the common-first
        // order, so the first missing key found follows that order.
        Set mandatorySet = new LinkedHashSet();
        for (Iterator iterator = ((List) mandatoryParams.get(fileMetaType + "common")).iterator(); iterator.hasNext();)
        {
            mandatorySet.add(iterator.next());
        }
        for (Iterator iterator = ((List) mandatoryParams.get(fileMetaType + storageType)).iterator(); iterator.hasNext();)
        {
            mandatorySet.add(iterator.next());
        }
        for (Iterator Iterator = mandatorySet.iterator(); Iterator.hasNext();)
        {
            String param = ((ZVPMediaProcessingConstants)Iterator.next()).getValue();

            // Only key presence is tested; a Hashtable cannot hold null values, so a present key
            // always has a value.
            if(!data.containsKey(param)){
                throw new ZVPException("Mandatory Param Missing "+param+" "+this);
            }
            
        }
    }
  }

  public static ZVPMediaProcessingFileMeta convertToMediaProcessingFileMeta(String httpWrappedDataString) {
    // Decodes the string with HttpDataWraper and wraps the result without validation; both flags
    // stay false.
    Hashtable hashtable = (Hashtable)HttpDataWraper.getObject(httpWrappedDataString);
    return importDataFromHashtable( hashtable);
  }


  /**
   * Renders the table through HttpDataWraper; the check's error messages include this text.
   */
  public String toString()
  {
    return HttpDataWraper.getString(data);
  }
}
//*********************************END OF FILE*******************************************
