package com.zoho.waf.core.type.def;

import com.zoho.waf.core.type.Component;
import com.zoho.waf.core.type.Property;
import com.zoho.waf.core.validator.ParsedObject;

import java.util.Map;

/**
 * An IP address value. Its properties tell what kind of address it is (internal, trusted, bot, tor, proxy...).
 */
public interface IPDefinition extends StringDefinition {

	enum IP_PROPERTY implements Property {
		ANONYMOUS, BOT, INTERNAL, MALICIOUS, PROXY, TOR, TRUSTED;
	}

	boolean isInternal();

	boolean isTrusted();

	boolean isBot();

	boolean isTor();

	boolean isMalicious();

	boolean isProxy();

	@Override
	Object getValue();

	@Override
	void setParsedComponentValue(Component component, ParsedObject componentValue);

	@Override
	ParsedObject getParsedComponentValue(Component component);

	@Override
	default Map<String, Property> getProperties() {
		return TypeDefinition.toPropertyMap(IP_PROPERTY.values());
	}

	@Override
	default Object getProperty(Property property) {
		if (property instanceof IP_PROPERTY) {
			switch ((IP_PROPERTY) property) {
			case ANONYMOUS:
				return isProxy() || isTor();
			case BOT:
				return isBot();
			case INTERNAL:
				return isInternal();
			case MALICIOUS:
				return isMalicious();
			case PROXY:
				return isProxy();
			case TOR:
				return isTor();
			case TRUSTED:
				return isTrusted();
			default:
				break;
			}
		}
		return null;
	}
}
