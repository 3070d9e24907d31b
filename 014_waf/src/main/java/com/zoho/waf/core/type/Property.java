package com.zoho.waf.core.type;

/**
 * A derived fact of a value (implemented by the *_PROPERTY enums of the type definitions), like an IP being internal.
 */
public interface Property {

	String getName();

	/**
	 * @return true if a rule may be learned for this property in learning mode.
	 */
	boolean isAllowedForLearn();
}
