package com.zoho.waf.core.type;

/**
 * A derived fact of a value (implemented by the *_PROPERTY enums of the type definitions), like an IP being internal.
 */
public interface Property {

	/**
	 * The constant's name (given by the enum).
	 */
	String name();

	default String getName() {
		return name();
	}

	/**
	 * @return true if a rule may be learned for this property in learning mode.
	 */
	default boolean isAllowedForLearn() {
		return true;
	}
}
