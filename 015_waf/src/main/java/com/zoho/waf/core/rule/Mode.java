package com.zoho.waf.core.rule;

/**
 * LEARNING rules learn from the inputs they do not match; CONTROL rules only validate.
 */
public enum Mode {
	LEARNING, CONTROL
}
