/*
 * Loads security policy XML files into one root WAFPolicy per identifier, held in a static map.
 * init resolves a comma-separated path list against a server home and collects matching files into
 * a shared static list. It then parses each file into the identifier's root policy, resolves
 * referred policies and records the load time. reInitConfiguration compares file modification
 * times with that time and reloads when a file is newer. The file list and timestamp are static
 * and not keyed, so every identifier shares them.
 */
package com.zoho.waf.old.rule.policy;

import com.zoho.waf.core.util.CoreFileUtil;
import com.zoho.waf.old.rule.Configuration;
import com.zoho.waf.old.rule.Rule;
import com.zoho.waf.old.rule.RuleException;
import com.zoho.waf.old.util.error.SystemConfigurationException;
import com.zoho.waf.old.util.error.SystemErrorCode;
import com.zoho.waf.util.XMLUtil;
import com.zoho.waf.util.xml.DOMParserAPI;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.xml.parsers.DocumentBuilder;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.SAXException;

public class WAFPolicy extends Policy {

	/**
	 * initConfig creates an entry on the first file for an identifier, and each later file's root
	 * element is passed to that same entry's init.
	 */
	private static Map<String,WAFPolicy> rootConfig = new HashMap<String,WAFPolicy>(); 
	/**
	 * This list is not cleared by reset, so it grows across init calls. The contains checks keep
	 * duplicates out, and list order is parse order.
	 */
	private static List<File> configurationFiles=new ArrayList<File>();
	
	private static final Logger LOGGER = Logger.getLogger(WAFPolicy.class.getName());  
	
	/**
	 * Set to -1 until the first load, so any existing file counts as newer than it.
	 */
	private static long lastUpdatedTime = -1;
	
	private static String configPath;
	private static String config;
	
	
	public WAFPolicy(Rule parent, Element element) {
		super(parent, element, Policy.POLICY_TYPE.ROOT);
		initFlattenedMap();
	}
	
	public static void init(String identifier,String filePath_config ) throws RuleException,WAFPolicyException , SystemConfigurationException{
		init(identifier,"", filePath_config);	
	}
	
	public static void init(String identifier,String serverHome,String filePathConfig) throws RuleException,WAFPolicyException , SystemConfigurationException{
		configPath = filePathConfig; 
		// The separator is appended first, so a home of "srv" and a path of "conf/security.xml"
		// join as "srv/conf/security.xml" on a slash platform.
		if(!serverHome.endsWith(File.separator)){
			serverHome = serverHome + File.separator;
		}
		
		// Dropping the existing root means the files below build a fresh policy for this
		// identifier.
		reset(identifier);
		if(filePathConfig!=null){
			String[] filePaths=filePathConfig.split(",");
			for (String filePath : filePaths) {
				File file=new File(serverHome+filePath.trim());
				if(file.isDirectory()){
					for (File childfile : file.listFiles()) {
						if(childfile.isFile() && !(configurationFiles.contains(childfile)) && "security-http-headerpolicy.xml".equals(childfile.getName()))
						{	
							// Inserted at index 0, so the header policy file is parsed before
							// every file already collected, even files from earlier paths.
							configurationFiles.add(0,childfile); 
						}
						else if(childfile.isFile() && !(configurationFiles.contains(childfile)) && childfile.getName().startsWith("security") && childfile.getName().endsWith(".xml"))
							{ 
								configurationFiles.add(childfile); 
							}
					}
				}
				else if(file.exists()){
					// A directly named file must match security*.xml or init fails. A directory
					// scan just skips non-matching files.
					validateFileName(file.getName(),"security",".xml");
					if(!configurationFiles.contains(file))
					configurationFiles.add(file);
				}else {
					LOGGER.log(Level.INFO,
							"The file \"{0}\" not found in , server home : {1}  ",
							new Object[] { file.getName(), serverHome });
				}
			}
		}

		// Policies are parsed before the temp folders are checked, so a temp-folder failure
		// surfaces only after loading.
		initConfigFiles(identifier,serverHome);
		initTempFolder();
	}

	private static void initTempFolder() throws SystemConfigurationException {
		// Create Temp Dir
		if (CoreFileUtil.tempDirectory == null) {
			throw new SystemConfigurationException(
					SystemErrorCode.ERROR_TEMP_DIRECTORY_CREATION,
					"System property \"java.io.tmpdir\" is null");
		}

		File tmpDir = new File(CoreFileUtil.tempDirectory);
		if (!tmpDir.isDirectory()) {
			// mkdirs creates missing parents too. The upload folder below uses mkdir because its
			// parent exists by then.
			if (!tmpDir.mkdirs()) {
				throw new SystemConfigurationException(
						SystemErrorCode.ERROR_TEMP_DIRECTORY_CREATION,
						"Failed to create temp directory :"
								+ CoreFileUtil.tempDirectory);
			}
		}

		// Create file upload directory
		File tempFileUploadDir = new File(CoreFileUtil.tempDirectory,
				"waf_fileupload");
		if (!tempFileUploadDir.isDirectory()) {
			if (!tempFileUploadDir.mkdir()) {
				throw new SystemConfigurationException(
						SystemErrorCode.ERROR_TEMP_DIRECTORY_CREATION,
						"Failed to create file upload directory \"waf_fileupload\" under temporary directory \""
								+ CoreFileUtil.tempDirectory + "\"");
			}
		}
	}

	private static void initConfigFiles(String identifier,String serverHome) throws WAFPolicyException {
		for(File configFile:configurationFiles)
		{
			// The first failing file stops the loop and is reported as one invalid-policy error.
			// Files already parsed stay merged in the root.
			try{
				initConfig(identifier,configFile);
			}catch(Exception e){				
				LOGGER.log(Level.INFO, "Exception occurred while init the file {0}, server home : {1} , Exception {2} ",
							new Object[] {configFile.getName(), serverHome, e.getMessage() });
				throw new WAFPolicyException(WAFPolicyErrorCode.ERROR_POLICY_INVALID);
			}
		}	
		// With an empty file list, no entry exists and post-processing is skipped, but the load
		// time is still updated.
		if(rootConfig.containsKey(identifier))
		doPostProcess(identifier);
		lastUpdatedTime = System.currentTimeMillis();			
		LOGGER.log(Level.INFO, "WAF CONFIGURATIONS LOADED SUCCESSFULLY : {0} ",
				new Object[] { configPath });
		
	}

	private static void doPostProcess(String identifier) throws WAFPolicyException {
		rootConfig.get(identifier).handleReferredPolicies();
	}
	
	public static void initConfig(String identifier,File configFile) throws RuleException,WAFPolicyException{

		Document document = null;
			try {
				document = XMLUtil.parse(configFile);
			} catch (SAXException e) {
				LOGGER.log(Level.SEVERE, e.getMessage());
			} catch (IOException e) {
				LOGGER.log(Level.SEVERE, e.getMessage());
			}
			//Initialize the new DOM element to the rootconfig.
			Element root = document.getDocumentElement();
			initConfig(identifier,root);
	}
	
	public static void initConfig(String identifier,Element root) throws RuleException,WAFPolicyException{
		
		// Only the first file builds the root, from its own element. Every root element, including
		// that one, is then passed to init.
		if(!rootConfig.containsKey(identifier))
		{
			WAFPolicy wafpolicy = new WAFPolicy(null, root);
			rootConfig.put(identifier, wafpolicy);
		}
		if(root!=null){ //root can be null if nothing is there to parse
			rootConfig.get(identifier).init(root);
		}
	}
	
	static void validateFileName(String fileName, String prefix, String suffix) throws RuleException,WAFPolicyException {
		if(fileName.startsWith(prefix) && fileName.endsWith(suffix)){
			return;
		}
		LOGGER.log(Level.SEVERE,"The name of the {1} file should starts with \"{0}\" and ends with \"{1}\". Hence \"{2}\" is not allowed",new Object[]{prefix,suffix,fileName});
		throw new WAFPolicyException(WAFPolicyErrorCode.ERROR_POLICY_FILE_NAME_STANDARD_VIOLATION);	
	}

	public static WAFPolicy getRootConfig(String identifier) {
			if(rootConfig.containsKey(identifier)){
				return rootConfig.get(identifier);	
			}
			else{
				return null;
			}		
	}
	
	public static WAFPolicy setOrGetRootConfig(String identifier)
	{
		WAFPolicy policy = getRootConfig(identifier);
		if(policy != null)
		{
			return policy;
		}
		else
		{
			// When nothing was loaded, an empty root with validation.mode set to learning is
			// stored, so later lookups return the same object.
			WAFPolicy learnPolicy = new WAFPolicy(null, null);
			learnPolicy.setConfiguration(new Configuration("validation.mode", "learning"));
			rootConfig.put(identifier, learnPolicy);
			return learnPolicy;
		}
	}

	


	/**
	 * Builds a document whose root is a waf element filled by toXML(Element, Document). A
	 * serialization failure returns null.
	 */
	public String toXML() {
		DocumentBuilder docBuilder = DOMParserAPI.getDocumentBuilder();
		// Create a new document.
		Document doc = docBuilder.newDocument();
		Element waf = doc.createElement("waf");
		toXML(waf, doc);
		doc.appendChild(waf);
		try {
			return XMLUtil.toString(doc);
		} catch (Exception e) {
		}
		return null;
	}

	public static void reset(String identifier)
	{
		if(rootConfig.containsKey(identifier)){
			// The flattened map is reset before the entry is removed, so the dropped policy is
			// emptied as well.
			rootConfig.get(identifier).resetFlattenedMap();
			rootConfig.remove(identifier);
		}
	}
	
	public synchronized static boolean reInitConfiguration(String identifier) throws Exception{

		long lastModifiedTime = -1;
		// Finds the newest modification time among the files, skipping
		// security-waflearnedpolicy.xml, so changes to that file never trigger a reload. With a
		// last load at 1000 and files modified at 900 and 1200, the loop breaks at 1200, and a
		// reload follows.
		for (File f : configurationFiles) {
			
			if(f.getName().equals("security-waflearnedpolicy.xml"))
				continue;
			
			if(lastModifiedTime<f.lastModified())
				lastModifiedTime = f.lastModified();
			
			if(lastUpdatedTime<lastModifiedTime)
				break;
		}
		// Equal times count as unchanged.
		if (lastUpdatedTime >= lastModifiedTime)
			return false;
		
		if(lastUpdatedTime < lastModifiedTime){
			reset(identifier);
			initConfigFiles(identifier,identifier);
			return true;
		}else{
			return false;
		}
	}
}
