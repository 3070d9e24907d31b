package com.zoho.waf.core.type.def;

import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.type.Property;
import com.zoho.waf.core.validator.ParsedObject;

import java.util.Map;

/**
 * A domain name value. Its components are the top, second and lower level domain labels.
 */
public interface DomainDefinition extends StringDefinition {

	enum DOMAIN_COMPONENT implements Component {
		TLD, SLD, LLD;
	}

	enum DOMAIN_PROPERTY implements Property {
		MALICIOUS, INTERNAL, TRUSTED;
	}

	@Override
	Object getValue();

	String getTLD();

	String getSLD();

	String getLLD();

	boolean isInternal();

	boolean isTrusted();

	boolean isMalicious();

	@Override
	void setParsedComponentValue(Component component, ParsedObject componentValue);

	@Override
	default ParsedObject getParsedComponentValue(Component component) {
		if (component instanceof DOMAIN_COMPONENT) {
			switch ((DOMAIN_COMPONENT) component) {
			case TLD:
				return new ParsedObject(getTLD());
			case SLD:
				return new ParsedObject(getSLD());
			case LLD:
				return new ParsedObject(getLLD());
			default:
				break;
			}
		}
		return new ParsedObject(null);
	}

	@Override
	default Map<Integer, Component> getComponents() {
		return TypeDefinition.toComponentMap(DOMAIN_COMPONENT.values());
	}

	@Override
	default Map<String, Property> getProperties() {
		return TypeDefinition.toPropertyMap(DOMAIN_PROPERTY.values());
	}

	@Override
	default Object getProperty(Property property) {
		if (property instanceof DOMAIN_PROPERTY) {
			switch ((DOMAIN_PROPERTY) property) {
			case MALICIOUS:
				return isMalicious();
			case INTERNAL:
				return isInternal();
			case TRUSTED:
				return isTrusted();
			default:
				break;
			}
		}
		return null;
	}
}
