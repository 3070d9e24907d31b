package com.zoho.waf.core.type;

/**
 * Format in which the reference value of a rule is given (list, regex, range, template...).
 */
public interface ReferenceFormat {
}
