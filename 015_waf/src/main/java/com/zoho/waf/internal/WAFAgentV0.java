package com.zoho.waf.internal;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.api.http.WAFAppHttpAPIConfiguration;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import javax.servlet.FilterConfig;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * The security XML configuration (v0) of the security filter the agent runs in: the files named by the init
 * parameter "security.config.files" (comma separated, relative to the web app), else WEB-INF/security*.xml.
 * When the app has http APIs, the hashes of these files are pushed to the WAF server so that it knows which
 * configuration the APIs come with.
 */
public class WAFAgentV0 {

	private static final Logger LOGGER = Logger.getLogger(WAFAgentV0.class.getName());
	private static final String SECURITY_CONFIG_FILES = "security.config.files"; //No I18N

	private static WAFAgentV0 instance;

	private final WAFAgentProxy agentProxy;
	private final List<File> securityFiles;
	private WAFAppHttpAPIConfiguration httpAPIConfiguration;

	private WAFAgentV0(WAFAgentProxy agentProxy, List<File> securityFiles) {
		this.agentProxy = agentProxy;
		this.securityFiles = securityFiles;
	}

	public static synchronized WAFAgentV0 getInstance(WAFAgentProxy agentProxy, FilterConfig filterConfig) {
		if (instance == null || instance.agentProxy != agentProxy) {
			instance = new WAFAgentV0(agentProxy, findSecurityFiles(filterConfig));
		}
		return instance;
	}

	private static List<File> findSecurityFiles(FilterConfig filterConfig) {
		List<File> files = new ArrayList<>();
		String webAppDir = filterConfig.getServletContext() != null ? filterConfig.getServletContext().getRealPath("/") : null;
		File baseDir = webAppDir != null ? new File(webAppDir) : new File(".");
		String configFiles = filterConfig.getInitParameter(SECURITY_CONFIG_FILES);
		if (configFiles != null) {
			for (String name : configFiles.split(",")) {
				File file = new File(name.trim());
				file = file.isAbsolute() ? file : new File(baseDir, name.trim());
				if (file.isFile()) {
					files.add(file);
				} else {
					LOGGER.log(Level.WARNING, "Security config file not found: {0}", file);
				}
			}
		} else {
			File[] defaults = new File(baseDir, "WEB-INF").listFiles((dir, name) -> name.startsWith("security") && name.endsWith(".xml")); //No I18N
			if (defaults != null) {
				for (File file : defaults) {
					files.add(file);
				}
			}
		}
		return files;
	}

	public boolean isInitialised() {
		return !securityFiles.isEmpty();
	}

	public void initHttpAPIConfiguration(WAFAppHttpAPIConfiguration httpAPIConfiguration) {
		this.httpAPIConfiguration = httpAPIConfiguration;
		if (agentProxy.getWAFServerHost() == null) {
			return;
		}
		try {
			new WAFAgentV0SecurityXMLPush(agentProxy, getSecurityFileHashes()).push();
		} catch (Exception e) {
			LOGGER.log(Level.SEVERE, "Security XML hashes push failed. Exception: {0}", e.getMessage());
		}
	}

	public WAFAppHttpAPIConfiguration getHttpAPIConfiguration() {
		return httpAPIConfiguration;
	}

	/**
	 * @return [{"NAME": file name, "HASH": SHA-256 of the content}] of the security files
	 */
	JSONArray getSecurityFileHashes() throws IOException {
		JSONArray hashes = new JSONArray();
		for (File file : securityFiles) {
			try {
				byte[] digest = MessageDigest.getInstance("SHA-256").digest(Files.readAllBytes(file.toPath())); //No I18N
				StringBuilder hex = new StringBuilder();
				for (byte b : digest) {
					hex.append(String.format("%02x", b));
				}
				hashes.put(new JSONObject().put("NAME", file.getName()).put("HASH", hex.toString())); //No I18N
			} catch (NoSuchAlgorithmException e) {
				throw new IllegalStateException(e);
			}
		}
		return hashes;
	}
}
