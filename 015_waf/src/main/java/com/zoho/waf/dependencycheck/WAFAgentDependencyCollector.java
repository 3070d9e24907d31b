package com.zoho.waf.dependencycheck;

import java.io.File;
import java.net.URISyntaxException;
import java.net.URL;
import java.net.URLClassLoader;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The jar files the app runs with (class path, and the jars of its class loaders), each marked once its dependency
 * evidence has been sent.
 */
public final class WAFAgentDependencyCollector {

	private static final Map<String, Boolean> DEPENDENCY_LIST = new ConcurrentHashMap<>();

	static {
		String classPath = System.getProperty("java.class.path", ""); //No I18N
		for (String entry : classPath.split(File.pathSeparator)) {
			addJar(new File(entry));
		}
		// the jars of the web app (WEB-INF/lib) and of the loaders above it
		for (ClassLoader loader = WAFAgentDependencyCollector.class.getClassLoader(); loader != null; loader = loader.getParent()) {
			if (loader instanceof URLClassLoader) {
				for (URL url : ((URLClassLoader) loader).getURLs()) {
					if ("file".equals(url.getProtocol())) { //No I18N
						try {
							addJar(new File(url.toURI()));
						} catch (URISyntaxException | IllegalArgumentException e) {
							// not a local file
						}
					}
				}
			}
		}
	}

	private static void addJar(File file) {
		if (file.getName().endsWith(".jar") && file.isFile()) {
			DEPENDENCY_LIST.putIfAbsent(file.getAbsolutePath(), Boolean.FALSE);
		}
	}

	private WAFAgentDependencyCollector() {
	}

	/**
	 * @return jar path -> whether its evidence has been processed
	 */
	public static Map<String, Boolean> getDependencyList() {
		return DEPENDENCY_LIST;
	}

	public static void updateDependencyList(String dependencyJar) {
		DEPENDENCY_LIST.put(dependencyJar, Boolean.TRUE);
	}
}
