/*
 * Builds a template for indexed collections in one of two modes. If the definition has a VALUE
 * child, one value rule covers every element. Otherwise each INDEX child becomes a component keyed
 * by the index range parsed from its name. Only one of indexValueMap and homogenousArrayRule is
 * set per instance, and getData writes back whichever is present.
 */
package com.zoho.waf.core.template;

import com.zoho.waf.agent.WAFAgentRuleEngineManager;
import com.zoho.waf.agent.WAFApp;
import com.zoho.waf.api.error.APIException;
import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.rule.ValueRule;
import com.zoho.waf.core.template.error.TemplateErrorCode;
import com.zoho.waf.core.template.error.TemplateException;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.util.Range;
import com.zoho.waf.util.RangeUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;

public class IndexValueTemplate extends Template{


	private Map<Range,TemplateComponent> indexValueMap;
	private Rule homogenousArrayRule;
	
	private static final Logger LOGGER = Logger.getLogger( IndexValueTemplate.class.getName());
	
	public IndexValueTemplate(WAFApp app,DataFormat dataFormat) throws TemplateException {
		super(dataFormat);
		DataFormat ruleDataFormat = dataFormat.getFirstChildAsFormat("VALUE");
		// When VALUE is present, INDEX children are never read, so indexValueMap stays null.
		if(ruleDataFormat != null) {
			try {
				// The cast requires the rule engine to return a ValueRule for this definition;
				// only RuleException is converted into a TemplateException.
				homogenousArrayRule = (ValueRule) WAFAgentRuleEngineManager.getInstance().getRuleInstance(null, ruleDataFormat);
			}catch(RuleException e) {
				LOGGER.log(Level.SEVERE, "Invalid Homogenous Array rule:{0}", ruleDataFormat);
				throw new TemplateException(TemplateErrorCode.HOMOGENOUS_ARRAY_RULE_INITIALIZATION_FAILED, e);
			}
		}else {
			initIndexValueMap(app, dataFormat.getAllChildAsFormat("INDEX"));
		}
		
	}

	
	private void initIndexValueMap(WAFApp app,Collection<DataFormat> components) throws TemplateException {
		// A null INDEX collection leaves indexValueMap null, which getData treats as having no
		// components.
		if(components != null) {
			TemplateComponent component = null;
			indexValueMap = new HashMap<>();
			for (DataFormat componentData : components) {
				try {
					component = new TemplateComponent(app,componentData);
				} catch (APIException | RuleException e) {
					throw new TemplateException(TemplateErrorCode.TEMPLATE_COMPONENT_INITIALIZATION_FAILED, e);
				}
				// The component name is parsed as an INT range and bounded by the template's
				// maximum size. That range becomes the map key, so components whose names give
				// equal keys replace each other, and the last one wins.
				component.setPosition(RangeUtil.createRange(component.getName(), TypeDefinition.TYPE.INT), super.getMaxSize());
				indexValueMap.put(component.getPosition(),component);
			}
		}
	}
	
	public Map<Range,TemplateComponent> getIndexMap(){
		return indexValueMap;
	}
	
	public Rule getHomogenousArrayRule() {
		return homogenousArrayRule;
	}
	
	@Override
	public DataFormat getData(FormatFactory formatter) {
		DataFormat data = super.getData(formatter);
		if(indexValueMap != null) {
			Collection<DataFormat> components = new ArrayList<>();
			for (TemplateComponent component : indexValueMap.values()) {
				components.add(component.getData(formatter));
			}
			data.putChildViaFormat("INDEX", components);
		}
		if(homogenousArrayRule != null) {
			// Unlike the INDEX components, the rule object itself is stored here rather than its
			// formatted data.
			data.put("VALUE", homogenousArrayRule);
		}
		return data;
	}
	
}
