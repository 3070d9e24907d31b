package com.zoho.waf.core.type;

/**
 * A named part of a structured value (implemented by the *_COMPONENT enums of the type definitions).
 * A rule can hold one sub rule per component.
 */
public interface Component {

	/**
	 * The constant's name (given by the enum).
	 */
	String name();

	default String getName() {
		return name();
	}

	/**
	 * @return true if a rule may be learned for this component in learning mode.
	 */
	default boolean isAllowedForLearn() {
		return true;
	}
}
