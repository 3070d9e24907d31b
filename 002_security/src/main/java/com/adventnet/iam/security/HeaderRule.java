/*
 * Validates a header value by handing it to a ParameterRule built from the header's XML element,
 * and uses that rule's parameter name as the header name. Subclasses get a rule from the element
 * constructor, or call setHeaderRule after the no-arg constructor; validate returns null while no
 * rule is set.
 */
package com.adventnet.iam.security;

import org.w3c.dom.Element;

public abstract  class HeaderRule {
    
    private ParameterRule headerRule;

    public HeaderRule() {
    }

    public HeaderRule(Element headerElement) {
        this.headerRule = new ParameterRule(headerElement);
        // Header values go through the parameter rule, but its store-value flag is switched off.
        this.headerRule.storeParameterValue = false;
    }
    

    /**
     * @return the headerRule
     */
    public ParameterRule getHeaderRule() {
        return headerRule;
    }

    /**
     * @param headerRule the headerRule to set
     */
    public void setHeaderRule(ParameterRule headerRule) {
        this.headerRule = headerRule;
    }

    /**
     * For validation of Headers, this method can be used.
     * 
     * @param securedRequest
     * @param headerValue
     * @return The validated value.
     */
    public String validate(SecurityRequestWrapper securedRequest, String headerValue) {
        String validated_header_value = null;
        if (this.headerRule != null) {
            if (this.headerRule.isSplitDefined()) {
                // Every split piece is validated, but only the last piece's result is returned;
                // with a comma split pattern, "a,b" yields the value validated from "b".
                for (String value : this.headerRule.getSplitPattern().split(headerValue)) {
                    validated_header_value = this.headerRule.validateParamValue(securedRequest, getHeaderName(), value, null);
                }
            } else {
                validated_header_value = this.headerRule.validateParamValue(securedRequest, getHeaderName(), headerValue, null);
            }
        }
        return validated_header_value;
    }
    
    public String getHeaderName() {
        // This needs a rule to be set, unlike validate, which tolerates a null rule.
        return getHeaderRule().getParamName();
    }

    @Override
    public String toString() {
        return this.headerRule.toString();
    }
}
