package com.zoho.waf.core.template;

import com.zoho.waf.agent.WAFApp;
import com.zoho.waf.api.error.APIException;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.template.error.TemplateErrorCode;
import com.zoho.waf.core.template.error.TemplateException;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * A named structure an input must follow (rule operator TEMPLATE_MATCH): the rule of each key of a key-value input
 * (JSON object, properties), or of each index of an array input (see {@link IndexValueTemplate}),
 * and the largest number of entries allowed.
 */
public class Template {

	protected static final String NAME = "NAME";
	protected static final String TYPE = "TYPE";
	protected static final String MAX_SIZE = "MAX_SIZE";
	protected static final String KEY = "KEY";

	private final String name;
	private final String type;
	private final int maxSize;
	private Map<String, TemplateComponent> keyValueMap;

	public Template(DataFormat dataFormat) {
		this.name = dataFormat.getString(NAME);
		this.type = dataFormat.getString(TYPE);
		Object maxSizeObj = dataFormat.get(MAX_SIZE);
		this.maxSize = WAFCommonUtil.isValid(maxSizeObj) ? Integer.parseInt(String.valueOf(maxSizeObj).trim()) : -1;
	}

	/**
	 * Builds the template of the given type: an index-value template for arrays, otherwise a key-value template.
	 */
	public static Template getInstance(WAFApp app, String type, DataFormat dataFormat) throws TemplateException {
		String typeName = type != null ? StringUtil.toUpperCase(type) : null;
		if (TypeDefinition.TYPE.JSONARRAY.name().equals(typeName) || TypeDefinition.TYPE.ARRAY.name().equals(typeName)) {
			return new IndexValueTemplate(app, dataFormat);
		}
		Template template = new Template(dataFormat);
		template.initKeyValueMap(app, dataFormat.getAllChildAsFormat(KEY));
		return template;
	}

	private void initKeyValueMap(WAFApp app, Collection<DataFormat> components) throws TemplateException {
		if (components != null) {
			keyValueMap = new LinkedHashMap<>();
			for (DataFormat componentData : components) {
				try {
					TemplateComponent component = new TemplateComponent(app, componentData);
					keyValueMap.put(component.getName(), component);
				} catch (APIException | RuleException e) {
					throw new TemplateException(TemplateErrorCode.TEMPLATE_COMPONENT_INITIALIZATION_FAILED, e);
				}
			}
		}
	}

	public String getTemplateName() {
		return name;
	}

	public String getType() {
		return type;
	}

	/**
	 * @return the largest number of entries of an input, or -1 if not limited
	 */
	public int getMaxSize() {
		return maxSize;
	}

	/**
	 * @return the component defined for the key, or null if the template does not allow the key
	 */
	public TemplateComponent getComponent(String key) {
		return keyValueMap != null ? keyValueMap.get(key) : null;
	}

	public DataFormat getData(FormatFactory formatter) {
		DataFormat data = formatter.newInstance();
		data.put(NAME, name);
		data.put(TYPE, type);
		if (maxSize != -1) {
			data.put(MAX_SIZE, maxSize);
		}
		if (keyValueMap != null) {
			Collection<DataFormat> components = new ArrayList<>();
			for (TemplateComponent component : keyValueMap.values()) {
				components.add(component.getData(formatter));
			}
			data.putChildViaFormat(KEY, components);
		}
		return data;
	}
}
