/*
 * Runs OWASP dependency-check analyzers over the application's dependency files and builds JSON
 * evidence for each package and each embedded pom.xml. It then posts that evidence through
 * WAFAgentServerPostCall to the package identifier endpoint. A static initializer builds one
 * shared engine and analyzer set; if setup fails they stay null and nothing is collected.
 * getPackageListfromLocalCacheStore should run before sendEvidence, since it sets the cache store
 * used for saving and loads path-to-SHA1 pairs so unchanged packages are skipped. After a
 * successful post, sent packages are marked in WAFAgentDependencyCollector and the SHA1 map is
 * written back to the cache.
 */
package com.zoho.waf.agent;

import com.google.common.collect.ImmutableList;
import com.zoho.waf.agent.call.WAFAgentServerPostCall;
import com.zoho.waf.agent.call.error.WAFAgentServerCallException;
import com.zoho.waf.agent.store.WAFLocalCacheStore;
import com.zoho.waf.dependencycheck.WAFAgentDependencyCollector;
import com.zoho.waf.util.JSONUtil;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.error.GeneralException;
import com.zoho.waf.util.format.DataFormat;

import java.io.File;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;
import org.owasp.dependencycheck.Engine;
import org.owasp.dependencycheck.analyzer.FileNameAnalyzer;
import org.owasp.dependencycheck.analyzer.HintAnalyzer;
import org.owasp.dependencycheck.analyzer.JarAnalyzer;
import org.owasp.dependencycheck.analyzer.VersionFilterAnalyzer;
import org.owasp.dependencycheck.dependency.Dependency;
import org.owasp.dependencycheck.dependency.Evidence;
import org.owasp.dependencycheck.dependency.EvidenceType;
import org.owasp.dependencycheck.utils.Settings;

/**
* This class collects evidence for component vulnerability check using dependency-check utility
* and posts the collected evidence to the server.
*
*/


public class WAFAgentDependencyEvidenceNotifier extends WAFAgentServerPostCall {
	
	private static final Logger LOGGER = Logger.getLogger(WAFAgentDependencyEvidenceNotifier.class.getName());
	
	private enum DEPENDENCY_TYPE
	{
		JAR, SHADED_JAR, FILE;
	} 
	
	/**
	 * The scratch directory given to dependency-check is placed under the JVM's java.io.tmpdir.
	 */
	private static final String TEMP_DIR_PATH = System.getProperty("java.io.tmpdir")+"/"+"dependency_check_temp_dir";
	
	private static final Engine ENGINE;
	
	private static final FileNameAnalyzer FILE_NAME_ANALYZER;
	
	private static final JarAnalyzer JAR_ANALYZER;
	
	private static final HintAnalyzer HINT_ANALYZER;
	
	private static final VersionFilterAnalyzer VERSION_FILTER_ANALYZER;
	
	private static final String NAME = "Name";
	
	private static final String SOURCE = "Source";
	
	private static final String VALUE = "Value";
	
	private static final String CONFIDENCE = "Confidence";
	
	private static final String FILE_TYPE = "Type";
	
	private static final String SOFTWARE_IDENTIFIERS = "SoftwareIdentifiers";
	
	private static final String VENDOR_WEIGHTINGS =  "VendorWeightings";
	
	private static final String PRODUCT_WEIGHTINGS = "ProductWeightings";
	
	private static final String VERSION = "Version";
	
	private static final String SHA_1 = "SHA1";
	
	private static final String FILE = "File";
	
	/**
	 * Evidence entries with these exact names are left out of the JSON sent to the server.
	 */
	private static final List<String> EXCLUDE_EVIDENCE = ImmutableList.of("developer id" , "developer email" , "developer name");
	
	private static final String SERVICE = "service";
	
	private static final String IP = "ip";
	
	private static final String EVIDENCE = "evidence";
	
	private static final String SHADED = "shaded";
	
	private static final String POM = "pom.xml";
	
	private static WAFLocalCacheStore localCacheStore;
	
	/**
	 * Maps a package path to the SHA1 of the version already sent. It is static, so it is shared
	 * by all instances, and a ConcurrentHashMap.
	 */
	private static Map<String, String> storedPackagesList  = new ConcurrentHashMap<>();
	
	/**
	 * Holds package path to flag, taken from WAFAgentDependencyCollector. Only entries whose flag
	 * is false are analyzed.
	 */
	private static Map<String , Boolean> dependencyList;
	
	
	static 
	{
		// Locals let each static final be assigned exactly once whether or not setup throws;
		// anything not reached before an exception stays null.
		Settings settings = null;
		Engine engine = null;
		FileNameAnalyzer fileNameAnalyzer = null;
		JarAnalyzer jarAnalyzer = null;
		HintAnalyzer hintAnalyzer = null;
		VersionFilterAnalyzer versionFilterAnalyzer = null;

		try
		{
			settings = new Settings();
			settings.setString("hints.file", "dependencycheck-base-hint.xml");
			settings.setString("temp.directory", TEMP_DIR_PATH);
			engine = new Engine(Engine.Mode.EVIDENCE_COLLECTION, settings);
			fileNameAnalyzer = new FileNameAnalyzer();
			jarAnalyzer = new JarAnalyzer();
			// The jar and hint analyzers are initialized with the settings and prepared against
			// the engine before use. The file name and version filter analyzers are used as
			// constructed.
			jarAnalyzer.initialize(settings);
			jarAnalyzer.prepareFileTypeAnalyzer(engine);
			hintAnalyzer = new HintAnalyzer();
			hintAnalyzer.initialize(settings);
			hintAnalyzer.prepare(engine);
			versionFilterAnalyzer = new VersionFilterAnalyzer();
		}
		catch(Exception e)
		{
			LOGGER.log(Level.SEVERE, "Exception while loading Properties for OWASP Dependency-check", e);
		}
		ENGINE = engine;
		FILE_NAME_ANALYZER = fileNameAnalyzer;
		JAR_ANALYZER = jarAnalyzer;
		HINT_ANALYZER = hintAnalyzer;
		VERSION_FILTER_ANALYZER = versionFilterAnalyzer;
		dependencyList = WAFAgentDependencyCollector.getDependencyList();

	}
	
	public WAFAgentDependencyEvidenceNotifier(WAFAgentProxy agent) {
		super(agent, "/waf/agent/appPackageIdentifierServlet");
	}

	
	/**
	 * Sets the static cache store that storeProcessedPackagesToLocal writes to, then loads
	 * Name/SHA1 pairs from it. If reading fails, the failure is logged and the map keeps whatever
	 * it held.
	 */
	public static void getPackageListfromLocalCacheStore(WAFLocalCacheStore wafLocalCacheStore)
	{
		localCacheStore = wafLocalCacheStore;
		Collection<DataFormat> storedPackages = null; 
		try {
			storedPackages = localCacheStore.getEvidenceProcessedAppPackages();
		if(storedPackages!=null)
		{
			for(DataFormat storedPackage : storedPackages)
			{
				storedPackagesList.put(storedPackage.getString(NAME), storedPackage.getString(SHA_1));
			}
		}
		}catch (GeneralException e) {
			LOGGER.log(Level.SEVERE, "Failed to retrieve list of packages whose evidence already processed", e);
		} 
		
	  
	}
	 
	
	/**
	 * This method collects evidence for component vulnerability check using dependency-check utility
	 * using , FILE_NAME_ANALYZER, JAR_ANALYZER, HINT_ANALYZER, VERSION_FILTER_ANALYZER
	 * One JSONObject is added for each package file, keyed by its path,
	 * and one for each pom.xml found within the package, keyed by the pom.xml path.
	 * 
	 * @return JSONObject - evidence collected for components, or null if the engine could not be loaded
	* 
	*/
	private JSONObject collectEvidence() {
		
		// A null engine means the static setup failed, and sendEvidence then posts nothing.
		if(ENGINE == null)
		{
			return null;
		}
		JSONObject result = new JSONObject();
		Iterator<Map.Entry<String, Boolean>> dependencies = dependencyList.entrySet().iterator();
		while(dependencies.hasNext()) {
			Map.Entry<String, Boolean> entry = dependencies.next();
			String dependencyJar = entry.getKey();
			String fileType = DEPENDENCY_TYPE.JAR.name();
			try {
				if(!entry.getValue()) {
					Dependency  dependency = new Dependency(new File(dependencyJar));
					
					// checking whether this package's evidences were already processed
					if(storedPackagesList.containsKey(dependencyJar))
					{
						// A package is skipped only when the same path was stored with the same
						// SHA1. If the file at that path changed, its SHA1 differs and it is
						// analyzed and sent again.
						if(storedPackagesList.get(dependencyJar).equals(dependency.getSha1sum()))
						{
							WAFAgentDependencyCollector.updateDependencyList(dependencyJar);  // prevents again sending of package's evidences
							continue; // if evidences already processed for this package abandon further processing of evidences for this package
						}
					}	
					
					// Runs the analyzers in this order on the single package, filling the
					// dependency's evidence.
					FILE_NAME_ANALYZER.analyze(dependency, ENGINE);
					JAR_ANALYZER.analyzeDependency(dependency, ENGINE);
					HINT_ANALYZER.analyze(dependency, ENGINE);
					VERSION_FILTER_ANALYZER.analyze(dependency, ENGINE);
					
					String fileName = dependency.getFileName();
					
					

					// Every dependency currently held by the shared engine is inspected and then
					// removed, so none carries over to the next package.
					for(Dependency pomDependency : ENGINE.getDependencies()) {
						
						String pomFileName = pomDependency.getFileName();
						String pomFilePath = pomDependency.getFilePath();
						// Collecting evidences for the pom.xml file within the package
						if(pomFileName.contains(POM) && pomFilePath.contains(POM) ) {
							// The first '/'-separated segment of the pom's file name must equal
							// the package file name; for example, "a.jar/META-INF/pom.xml" matches
							// the package "a.jar".
							List<String> tempList = StringUtil.splitToList('/', pomFileName);
							if(tempList.get(0).equals(fileName)) {
								// A pom whose version is "shaded" marks the package as shaded
								// instead of producing its own entry.
								if(pomDependency.getVersion().equals(SHADED)) {
									fileType = DEPENDENCY_TYPE.SHADED_JAR.name();
								}
								else {
									JSONObject evidenceJsonObject = constructJSONObjectFromEvidence(pomDependency,DEPENDENCY_TYPE.FILE.name());
									if(!evidenceJsonObject.isEmpty()) {
										result.put(pomFilePath, evidenceJsonObject); // keyed by the pom.xml path
									}
								}
							 }
							}
						ENGINE.removeDependency(pomDependency);
					}
					// The type starts as JAR, becomes FILE for names not ending in .jar, and
					// SHADED_JAR overrides both, so "x-shaded.zip" ends as SHADED_JAR.
					if(!fileName.endsWith(".jar")) {
						fileType = DEPENDENCY_TYPE.FILE.name();
					}
					if(fileName.contains(SHADED)) {
						fileType = DEPENDENCY_TYPE.SHADED_JAR.name();
					}
					JSONObject evidenceJsonObject = constructJSONObjectFromEvidence(dependency, fileType);
					if(!evidenceJsonObject.isEmpty()) {
						result.put(dependencyJar, evidenceJsonObject);
					}
					}
			}catch(Exception t) {
				// A failure in one package is logged and the loop moves on, so the other packages
				// are still collected.
				LOGGER.log(Level.SEVERE, "Failed to collect evidence for " + dependencyJar, t);
			} 
		}
		return result;
	}

	
	private JSONObject constructJSONObjectFromEvidence(Dependency dependency, String fileType) {
		
		JSONObject evidenceJsonObject = new JSONObject();
		// Each EvidenceType gets its own key even when its array ends up empty.
		for(EvidenceType evidenceType : EvidenceType.values()) {
			JSONArray jsonArray   = new JSONArray();
			for(Evidence evidence : dependency.getEvidence(evidenceType)) {
				String evidenceName = evidence.getName();
				if(EXCLUDE_EVIDENCE.contains(evidenceName)) {	// rejects evidence with name present in exclude_evidences
					continue;
				}
				JSONObject jsonObject = new JSONObject();
				jsonObject.put(NAME, evidenceName);
				jsonObject.put(SOURCE,evidence.getSource());
				jsonObject.put(VALUE,evidence.getValue());
				jsonObject.put(CONFIDENCE,evidence.getConfidence());
				jsonArray.put(jsonObject);	
			}
			evidenceJsonObject.put(evidenceType.name(), jsonArray);
		}	
		// The package-level fields are added after the per-type arrays. SHA1 is always among them,
		// and sendEvidence reads it back.
		if(!evidenceJsonObject.isEmpty()) {   // adds additional values if evidences present in the JSONObject
			evidenceJsonObject.put(FILE_TYPE, fileType);
			evidenceJsonObject.put(FILE, dependency.getFileName());
			evidenceJsonObject.put(SHA_1 , dependency.getSha1sum());
			evidenceJsonObject.put(VENDOR_WEIGHTINGS,dependency.getVendorWeightings());
			evidenceJsonObject.put(PRODUCT_WEIGHTINGS,dependency.getProductWeightings());
			evidenceJsonObject.put(NAME, dependency.getName());
			evidenceJsonObject.put(VERSION,dependency.getVersion());
			evidenceJsonObject.put(SOFTWARE_IDENTIFIERS, dependency.getSoftwareIdentifiers());
		}
		return evidenceJsonObject;
	}






	/**
	 * The body carries the portal id, app name, agent IP and the evidence JSON as one string, and
	 * must be filled before doCall.
	 */
	private void initBodyParams(JSONObject evidence) {
		addPortalIDToBodyParam();
		addBodyParam(SERVICE, getAgentProxy().getWAFApp().getName());
		addBodyParam(IP, getAgentProxy().getWAFAgent().getIp());
		addBodyParam(EVIDENCE, evidence.toString());
	}

	public void sendEvidence() {
		
		JSONObject result  = collectEvidence();
		// Nothing is posted when the engine is missing or no package produced evidence.
		if(result != null && !result.isEmpty()) {
			initBodyParams(result);
			try {
				doCall();
				for(String dependencyJar : result.keySet())  // keys of result are package paths or pom.xml paths; pom.xml entries are skipped
				{
					// Only package keys are marked and stored. pom.xml keys exist only to carry
					// evidence in the post.
					if(!dependencyJar.contains(POM)) {
						WAFAgentDependencyCollector.updateDependencyList(dependencyJar);
						storedPackagesList.put(dependencyJar, result.getJSONObject(dependencyJar).getString(SHA_1));
					}		
					
				}
				storeProcessedPackagesToLocal();
				LOGGER.log(Level.INFO, "WAF Agent dependency evidence notification completed");
			} catch (WAFAgentServerCallException e) {
				// On failure nothing is marked or stored, so the next run analyzes and sends the
				// same packages again.
				LOGGER.log(Level.SEVERE, "WAF Agent dependency evidence notification failed", e);
			}
		}
	}


	
	
/**
 * 
 * store the list of packages whose evidence already processed into local cache.
 * 
*/

	private void storeProcessedPackagesToLocal() {
		// Writes the whole map, not just the newly sent packages, as Name/SHA1 objects, the same
		// keys getPackageListfromLocalCacheStore reads back.
		Iterator<Map.Entry<String,String>> processedPackages = storedPackagesList.entrySet().iterator();
		JSONArray packagesArray = new JSONArray();
		while(processedPackages.hasNext()) {
			Map.Entry<String,String> processedPackage = processedPackages.next();
			JSONObject packageInfoObject = new JSONObject();
			packageInfoObject.put(NAME, processedPackage.getKey());
			packageInfoObject.put(SHA_1, processedPackage.getValue());
			packagesArray.put(packageInfoObject);
		}
		localCacheStore.storeEvidenceProcessedAppPackages(JSONUtil.toDataFormat(packagesArray));
	}

}
