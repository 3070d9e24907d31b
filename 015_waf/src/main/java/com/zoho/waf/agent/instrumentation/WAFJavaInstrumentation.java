package com.zoho.waf.agent.instrumentation;

import com.zoho.waf.util.format.DataFormat;

/**
 * A method of a class the agent instruments, and the executor (WAFExecutor class) the instrumentation calls around it
 * (JAVA_INSTRUMENATION_CONFIG records of the app).
 */
public class WAFJavaInstrumentation {

	private final String className;
	private final String methodName;
	private final String executorClassName;

	public WAFJavaInstrumentation(DataFormat data) {
		this.className = data.getString("CLASS_NAME");
		this.methodName = data.getString("METHOD_NAME");
		this.executorClassName = data.getString("EXECUTOR");
	}

	@Override
	public String toString() {
		return className + "#" + methodName + " -> " + executorClassName;
	}
}
