package com.zoho.waf.dependencycheck;

import java.io.File;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The jar files the app runs with (class path), each marked once its dependency evidence has been sent.
 */
public final class WAFAgentDependencyCollector {

	private static final Map<String, Boolean> DEPENDENCY_LIST = new ConcurrentHashMap<>();

	static {
		String classPath = System.getProperty("java.class.path", ""); //No I18N
		for (String entry : classPath.split(File.pathSeparator)) {
			if (entry.endsWith(".jar") && new File(entry).isFile()) {
				DEPENDENCY_LIST.put(new File(entry).getAbsolutePath(), Boolean.FALSE);
			}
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
