/*
 * Rule for a GPS coordinate, with optional latitude and longitude component rules and a reference
 * that can be given as a "latitude:longitude" string. Component rules come from a DataFormat in
 * initComponentRules or through setComponentRule, which keeps each typed field and the parent's
 * component registry together. getComponentRule reads the fields back. getData serialises the
 * reference through GPSCoordinate.toString and appends whichever component rules are set.
 */
package com.zoho.waf.core.rule;

import com.zoho.waf.core.condition.OPERATOR;
import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.type.GPSCoordinate;
import com.zoho.waf.core.type.OperatorInterface;
import com.zoho.waf.core.type.def.GPSCoordinateDefinition;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

public class GPSCoordinateRule extends ValueRule {
	private Rule latitudeRule;
	private Rule longitudeRule;

	public GPSCoordinateRule(RuleEngineManager ruleEngineManager,Rule parent, DataFormat object) throws RuleException {
		super(ruleEngineManager,parent, object);
	}

    /**
     * The operator is applied after the parent constructor has finished, and only when one is
     * given, so passing null keeps the operator the parent constructor produced.
     */
    public GPSCoordinateRule(RuleEngineManager ruleEngineManager, Rule parent, DataFormat object, OPERATOR operator) throws RuleException {
		super(ruleEngineManager,parent,object);
        if(operator != null) {
            this.setOperator(operator);
        }
	}

	@Override
    protected void initComponentRules(DataFormat object) throws RuleException {
        super.initComponentRules(object);
        this.latitudeRule = this.initComponentRule(GPSCoordinateDefinition.GPS_COORDINATE_COMPONENT.LATITUDE, object);
        this.longitudeRule = this.initComponentRule(GPSCoordinateDefinition.GPS_COORDINATE_COMPONENT.LONGITUDE, object);
	}

    @Override
    public void setComponentRule(Component component, Rule subComponentRule) {
        // Components of any other type are ignored here, and neither a field nor the registry
        // changes.
        if (component instanceof GPSCoordinateDefinition.GPS_COORDINATE_COMPONENT) {
            GPSCoordinateDefinition.GPS_COORDINATE_COMPONENT coordCompoennt = (GPSCoordinateDefinition.GPS_COORDINATE_COMPONENT) component;

            switch (coordCompoennt) {
                case LATITUDE:
                this.latitudeRule = subComponentRule;
                break;
                case LONGITUDE:
                this.longitudeRule = subComponentRule;
                break;
            }
            // Registering after the switch hands the parent's component handling the same rule
            // that the typed field now holds.
            addComponentRule(coordCompoennt, subComponentRule);
        }
    }

    @Override
    public Rule getComponentRule(Component component) {
        if (component instanceof GPSCoordinateDefinition.GPS_COORDINATE_COMPONENT) {
            GPSCoordinateDefinition.GPS_COORDINATE_COMPONENT coordCompoennt = (GPSCoordinateDefinition.GPS_COORDINATE_COMPONENT) component;

            switch (coordCompoennt) {
                case LATITUDE:
                return this.latitudeRule;
                case LONGITUDE:
                return this.longitudeRule;
            }
        }
        // Non-GPS components get null rather than a lookup in ValueRule.
        return null;
    }
	
	@Override
    protected void setReference(Object ref, OperatorInterface opr)  throws RuleException {
		// The string form is parsed only when an operator is present; e.g. "12.5:-45.25" splits
		// into two parts and becomes GPSCoordinate(12.5, -45.25), while a non-numeric part makes
		// parseDouble throw NumberFormatException.
		if(opr != null && ref instanceof String) {
            String reference = (String) ref;
            String[] referenceComponentValues = reference.split(":");
            // A string with any other number of parts, such as "12.5" or "1:2:3", sets nothing and
            // leaves the previous reference in place.
            if (referenceComponentValues.length == 2) {
                this.setReference(new GPSCoordinate(Double.parseDouble(referenceComponentValues[0]),
                        Double.parseDouble(referenceComponentValues[1])));
		}
        } else {
            // Non-string references, and any reference with a null operator, go to ValueRule's own
            // handling.
            super.setReference(ref, opr);
		}
	}

	@Override
    public TypeDefinition.TYPE getAssociatedType() {
        return TypeDefinition.TYPE.GPS_COORDINATE;
	}

	public Rule getLatitudeRule() {
		return latitudeRule;
	}

	public Rule getLongitudeRule() {
		return longitudeRule;
	}

	@Override
    public DataFormat getData(FormatFactory formatter) {
        DataFormat representationObject = super.getData(formatter);

		Object ref = this.getReference();
		if(ref != null && ref instanceof GPSCoordinate) {
		    GPSCoordinate coords = (GPSCoordinate) ref;
			// This overwrites any REFERENCE value the parent wrote, so a GPSCoordinate reference
			// is stored in its own string form.
			representationObject.put("REFERENCE", coords.toString());
		}
		// Walking the enum values writes the components in their declaration order, skipping those
		// left null.
		for(GPSCoordinateDefinition.GPS_COORDINATE_COMPONENT component: GPSCoordinateDefinition.GPS_COORDINATE_COMPONENT.values()){
			switch (component) {
			case LATITUDE:
				if(latitudeRule != null) {
                    representationObject.putChildViaFormat(GPSCoordinateDefinition.GPS_COORDINATE_COMPONENT.LATITUDE.getName(), this.latitudeRule.getData(formatter));
				}
				break;
			case LONGITUDE:
				if(longitudeRule != null) {
                    representationObject.putChildViaFormat(GPSCoordinateDefinition.GPS_COORDINATE_COMPONENT.LONGITUDE.getName(), this.longitudeRule.getData( formatter));
				}
				break;
            default:
                break;
			}
		}
		return representationObject;
	}
}
