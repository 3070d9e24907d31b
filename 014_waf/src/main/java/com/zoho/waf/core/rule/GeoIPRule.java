/*
 * Rule for a geolocated IP address built from four component rules: country code, region, city and
 * coordinate. They are read from a DataFormat in initComponentRules or set one by one through
 * setComponentRule, which also registers them with the parent class. getComponentRule returns them
 * by component. A reference may be given as a colon-separated string that setReference turns into
 * a GeoIP, and getData writes that reference and each non-null component rule back out.
 */
package com.zoho.waf.core.rule;

import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.type.GeoIP;
import com.zoho.waf.core.type.OperatorInterface;
import com.zoho.waf.core.type.def.GeoIPDefinition;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

public class GeoIPRule extends ValueRule {
    /**
     * Name returned by getResourceName for this rule kind.
     */
    private static final String RESOURCE_NAME = "wgeoiprule";
    private Rule countryCodeRule;
	private Rule regionRule;
	private Rule cityRule;
	private Rule coordinateRule;
	public GeoIPRule(RuleEngineManager ruleEngineManager,Rule parent, DataFormat object) throws RuleException {
		super(ruleEngineManager, parent, object);
	}

	@Override
    protected void initComponentRules(DataFormat object) throws RuleException {
        super.initComponentRules(object);
        this.countryCodeRule = this.initComponentRule(GeoIPDefinition.GEO_IP_COMPONENT.COUNTRY_CODE, object);
        this.regionRule = this.initComponentRule(GeoIPDefinition.GEO_IP_COMPONENT.REGION, object);
        this.cityRule = this.initComponentRule(GeoIPDefinition.GEO_IP_COMPONENT.CITY, object);
        // The coordinate is held as a single component rule, not as separate latitude and
        // longitude rules.
        this.coordinateRule = this.initComponentRule(GeoIPDefinition.GEO_IP_COMPONENT.COORDINATE, object);
	}

    @Override
    public Rule getComponentRule(Component component) {
        if (component instanceof GeoIPDefinition.GEO_IP_COMPONENT) {
            GeoIPDefinition.GEO_IP_COMPONENT locComponent = (GeoIPDefinition.GEO_IP_COMPONENT) component;
            switch (locComponent) {
                case COUNTRY_CODE:
                    return countryCodeRule;

                case REGION:
                    return regionRule;

                case CITY:
                    return cityRule;

                case COORDINATE:
                    return coordinateRule;
            }
        }
        // Components of other types get null without a lookup in ValueRule.
        return null;
    }

    @Override
    public void setComponentRule(Component component, Rule subComponentRule) {
        // Only GEO_IP_COMPONENT values are handled; any other component is dropped without being
        // registered.
        if (component instanceof GeoIPDefinition.GEO_IP_COMPONENT) {
            GeoIPDefinition.GEO_IP_COMPONENT locComponent = (GeoIPDefinition.GEO_IP_COMPONENT) component;
            switch (locComponent) {
                case COUNTRY_CODE:
                    countryCodeRule = subComponentRule;
			break;
                case REGION:
                    regionRule = subComponentRule;
			break;
                case CITY:
                    cityRule = subComponentRule;
			break;
                case COORDINATE:
                    coordinateRule = subComponentRule;
			break;
            }
            // Registration follows the field assignment, so the typed getter and the parent's
            // component handling see the same rule.
            this.addComponentRule(locComponent, subComponentRule);
        }
    }

	@Override
    public TypeDefinition.TYPE getAssociatedType() {
        return TypeDefinition.TYPE.GEO_IP;
	}

	@Override
    protected void setReference(Object ref, OperatorInterface opr)  throws RuleException {
		// Only a String with an operator present is parsed here; everything else goes to
		// ValueRule.
		if(opr != null && ref instanceof String) {
            String referenceStr = (String) ref;
			// The whole string is lower-cased before splitting, so the text fields are stored in
			// lower case; e.g. "A:B:C:D:13.08:80.27" yields "a", "b", "c", "d" plus 13.08 and
			// 80.27 parsed as doubles.
			String[] referenceValues = StringUtil.toLowerCase(referenceStr).split(":");
			// Any other part count, such as five fields, leaves the reference unchanged;
			// non-numeric coordinates make parseDouble throw NumberFormatException.
			if (referenceValues.length == 6) {
                // four text fields followed by latitude and longitude
                this.setReference(new GeoIP(referenceValues[0], referenceValues[1], referenceValues[2], referenceValues[3],
                        Double.parseDouble(referenceValues[4]), Double.parseDouble(referenceValues[5])));
			}
        } else {
            super.setReference(ref, opr);
		}
	}

	public String getResourceName() {
		return RESOURCE_NAME;
	}


	public Rule getCountryCodeRule() {
		return countryCodeRule;
	}

	public Rule getRegionRule() {
		return regionRule;
	}

	public Rule getCityRule() {
		return cityRule;
	}

	public Rule getCoordinateRule() {
		return coordinateRule;
	}

	@Override
    public DataFormat getData(FormatFactory formatter) {
        DataFormat object = super.getData(formatter);
		Object ref = this.getReference();
		if(ref != null && ref instanceof GeoIP) {
			GeoIP refLoc = (GeoIP) ref;
			// Replaces the parent's REFERENCE entry with the GeoIP's own string form.
			object.put("REFERENCE", refLoc.toString());
		}

		// Iterating the enum values writes the components in their declaration order, skipping
		// those left null.
		for(GeoIPDefinition.GEO_IP_COMPONENT component: GeoIPDefinition.GEO_IP_COMPONENT.values()){
			switch (component) {
			case COUNTRY_CODE:
				if(countryCodeRule != null) {
                    object.putChildViaFormat(GeoIPDefinition.GEO_IP_COMPONENT.COUNTRY_CODE.getName(), this.countryCodeRule.getData(formatter));
				}
				break;
			case REGION:
				if(regionRule != null) {
                    object.putChildViaFormat(GeoIPDefinition.GEO_IP_COMPONENT.REGION.getName(), this.regionRule.getData(formatter));
				}
				break;
			case CITY:
				if(cityRule != null) {
                    object.putChildViaFormat(GeoIPDefinition.GEO_IP_COMPONENT.CITY.getName(), this.cityRule.getData(formatter));
				}
				break;
			case COORDINATE:
				if(coordinateRule != null) {
                    object.putChildViaFormat(GeoIPDefinition.GEO_IP_COMPONENT.COORDINATE.getName(), this.coordinateRule.getData(formatter));
				}
				break;
            default:
                break;
			}
		}
		return object;
	}

}
