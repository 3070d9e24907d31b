/*
 * Turns configuration data into rule objects and pairs each rule with the validator, parser,
 * action or transformer that acts on it. A private enum maps every data TYPE to a rule class, a
 * validator class and, for some types, a parser class. A static block indexes these by TYPE, so
 * each factory method can look a class up and build it by reflection through an agreed constructor
 * signature. Rules are built either from a DataFormat description or, in learning mode, from a
 * sample value whose type is discovered. Subclasses supply regexes, named lists, templates and,
 * optionally, IP groups.
 */
package com.zoho.waf.core.rule;

import com.zoho.waf.core.condition.OPERATOR;
import com.zoho.waf.core.parser.DomainParser;
import com.zoho.waf.core.parser.IPParser;
import com.zoho.waf.core.parser.Parser;
import com.zoho.waf.core.parser.csv.ApacheCommonsCSVParser;
import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.parser.geoip.ZohoGeoIPParser;
import com.zoho.waf.core.parser.useragent.UAUseragentParser;
import com.zoho.waf.core.rule.action.Action;
import com.zoho.waf.core.rule.action.RuleAction;
import com.zoho.waf.core.rule.transformer.SplitTransformer;
import com.zoho.waf.core.rule.transformer.Transformer;
import com.zoho.waf.core.template.JSONArrayTemplateValidator;
import com.zoho.waf.core.template.JSONObjectTemplateValidator;
import com.zoho.waf.core.template.PropertiesTemplateValidator;
import com.zoho.waf.core.template.Template;
import com.zoho.waf.core.type.IP;
import com.zoho.waf.core.type.IPGroup;
import com.zoho.waf.core.type.def.TypeDefinition.TYPE;
import com.zoho.waf.core.util.TypeDiscovery;
import com.zoho.waf.core.validator.ArrayValidator;
import com.zoho.waf.core.validator.BlobValidator;
import com.zoho.waf.core.validator.BooleanValidator;
import com.zoho.waf.core.validator.CSVValidator;
import com.zoho.waf.core.validator.CharacterValidator;
import com.zoho.waf.core.validator.CollectionInputValidator;
import com.zoho.waf.core.validator.DiskFileValidator;
import com.zoho.waf.core.validator.DomainValidator;
import com.zoho.waf.core.validator.FileValidator;
import com.zoho.waf.core.validator.FormDataValidator;
import com.zoho.waf.core.validator.GPSCoordinateValidator;
import com.zoho.waf.core.validator.GeoIPValidator;
import com.zoho.waf.core.validator.HttpRequestValidator;
import com.zoho.waf.core.validator.HttpResponseValidator;
import com.zoho.waf.core.validator.IPValidator;
import com.zoho.waf.core.validator.IndexValuePairRuleSetValidator;
import com.zoho.waf.core.validator.IndexValuePairValidator;
import com.zoho.waf.core.validator.JSONArrayValidator;
import com.zoho.waf.core.validator.JSONObjectValidator;
import com.zoho.waf.core.validator.KeyValuePairRuleSetValidator;
import com.zoho.waf.core.validator.KeyValuePairValidator;
import com.zoho.waf.core.validator.MapValidator;
import com.zoho.waf.core.validator.NumericValidator;
import com.zoho.waf.core.validator.PropertiesValidator;
import com.zoho.waf.core.validator.RuleComponentSetValidator;
import com.zoho.waf.core.validator.RuleSetValidator;
import com.zoho.waf.core.validator.UploadFileValidator;
import com.zoho.waf.core.validator.UrlValidator;
import com.zoho.waf.core.validator.UserAgentValidator;
import com.zoho.waf.core.validator.Validator;
import com.zoho.waf.core.validator.ValueValidator;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.format.DataFormat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public abstract class RuleEngineManager {

	private static final Logger LOGGER = Logger.getLogger(RuleEngineManager.class.getName());  
	/**
	 * Filled once in the static block below from every RULE_MANAGER constant, keyed by TYPE. If
	 * two constants shared a TYPE, the later put would replace the earlier one. A TYPE with no
	 * constant looks up as null.
	 */
	private static final Map<TYPE,RULE_MANAGER> RULE_ENGINE_MANAGER = new HashMap();
	static{
		for(RULE_MANAGER manager : RULE_MANAGER.values())
		{
			RULE_ENGINE_MANAGER.put(manager.getType(), manager);
		}
	}
	
	/**
	 * Each constant binds one TYPE to the classes built for it. Rule classes are instantiated
	 * through a (RuleEngineManager, Rule, DataFormat) constructor. In learning they use
	 * (RuleEngineManager, Rule, String, Object), or (RuleEngineManager, Rule, String) for RuleSet
	 * types. Validators are built through (rule class, Object).
	 */
	private enum RULE_MANAGER implements RuleManager {

		BLOB(TYPE.BLOB, BlobRule.class,BlobValidator.class),

		COLLECTION(TYPE.COLLECTION, CollectionInputRule.class,CollectionInputValidator.class),
		MAP(TYPE.MAP, MapCollectionRule.class,MapValidator.class),
		CSV(TYPE.CSV,CSVRule.class,CSVValidator.class,ApacheCommonsCSVParser.class),
		PROPERTIES(TYPE.PROPERTIES,PropertiesRule.class,PropertiesValidator.class),
		ARRAY(TYPE.ARRAY,ArrayRule.class,ArrayValidator.class),
		JSON_OBJECT(TYPE.JSONOBJECT,JSONObjectRule.class, JSONObjectValidator.class ),
		JSON_ARRAY(TYPE.JSONARRAY, JSONArrayRule.class, JSONArrayValidator.class),
		IP(TYPE.IP,IPRule.class, IPValidator.class,IPParser.class),
		STRING(TYPE.STRING, ValueRule.class, ValueValidator.class),
		CHAR(TYPE.CHAR, CharacterRule.class, CharacterValidator.class),
		HTTP_REQUEST(TYPE.HTTP_REQUEST,HttpRequestRule.class, HttpRequestValidator.class),
		HTTP_RESPONSE(TYPE.HTTP_RESPONSE,HttpResponseRule.class,HttpResponseValidator.class),
		KEY_VALUE_PAIR(TYPE.KEY_VALUE_PAIR,KeyValuePairRule.class, KeyValuePairValidator.class),
		INDEX_VALUE_PAIR(TYPE.INDEX_VALUE_PAIR,IndexValuePairRule.class, IndexValuePairValidator.class),
		BOOLEAN(TYPE.BOOLEAN,BooleanRule.class, BooleanValidator.class),
		/**
		 * All six numeric TYPEs, BIGINT through SHORT, share NumericRule and NumericValidator.
		 */
		BIGINT(TYPE.BIGINT,NumericRule.class, NumericValidator.class),
		DOUBLE(TYPE.DOUBLE,NumericRule.class, NumericValidator.class),
		FLOAT(TYPE.FLOAT,NumericRule.class, NumericValidator.class),
		INT(TYPE.INT,NumericRule.class,NumericValidator.class),
		LONG(TYPE.LONG,NumericRule.class,NumericValidator.class),
		SHORT(TYPE.SHORT,NumericRule.class,NumericValidator.class),
		DOMAIN(TYPE.DOMAIN,DomainRule.class,DomainValidator.class,DomainParser.class),
		FORM_DATA(TYPE.FORM_DATA,FormDataRule.class,FormDataValidator.class),
		FILE(TYPE.FILE,FileRule.class,FileValidator.class),
		DISK_FILE(TYPE.DISK_FILE,DiskFileRule.class,DiskFileValidator.class),
		UPLOADED_FILE(TYPE.UPLOADED_FILE,UploadFileRule.class,UploadFileValidator.class),
		GEO_IP(TYPE.GEO_IP,GeoIPRule.class,GeoIPValidator.class,ZohoGeoIPParser.class),
		GPS_COORDINATE(TYPE.GPS_COORDINATE,GPSCoordinateRule.class,GPSCoordinateValidator.class),
		USERAGENT(TYPE.USERAGENT,UserAgentRule.class,UserAgentValidator.class,UAUseragentParser.class),
		URL(TYPE.URL,UrlRule.class,UrlValidator.class),
		RULESET(TYPE.RULESET,RuleSet.class,RuleSetValidator.class),
		KEY_VALUE_PAIR_SET(TYPE.KEY_VALUE_PAIR_SET,KeyValuePairRuleSet.class,KeyValuePairRuleSetValidator.class),
		INDEX_VALUE_PAIR_SET(TYPE.INDEX_VALUE_PAIR_SET,IndexValuePairRuleSet.class,IndexValuePairRuleSetValidator.class),
		RULE_COMPONENT_SET(TYPE.RULE_COMPONENT_SET,RuleComponentSet.class,RuleComponentSetValidator.class);

		private TYPE type;
		private Class<? extends Rule> rule;
		private Class<? extends Validator> validator;
		private Class<? extends Parser> parser;
		
		private RULE_MANAGER(TYPE type,Class<? extends Rule> rule,Class<? extends Validator> validator,Class<? extends Parser> parser)
		{
			this.type = type;
			this.rule = rule;
			this.validator = validator;
			this.parser = parser;
		}

		/**
		 * Types built with this constructor leave parser null, and getParserInstance then throws
		 * for them. Only CSV, IP, DOMAIN, GEO_IP and USERAGENT name a parser.
		 */
		private RULE_MANAGER(TYPE type,Class<? extends Rule> rule,Class<? extends Validator> validator)
		{
			this.type = type;
			this.rule = rule;
			this.validator = validator;
		}
		@Override
		public Class<? extends Parser> getParser()
		{
			return parser;
		}
	
		@Override
		public TYPE getType()
		{
			return type;
		}
	
		@Override
		public Class<? extends Rule> getRule()
		{
			return rule;
		}
		
		@Override
		public Class<? extends Validator> getValidator()
		{
			return validator;
		}
	}

	/**
	 * Builds a top-level rule with no parent; see the next overload for how the TYPE entry is
	 * read.
	 */
	public Rule getRuleInstance(DataFormat dataFormat) throws RuleException {
		return getRuleInstance(null,dataFormat);
	}

	public Rule getRuleInstance(Rule parent,DataFormat dataFormat) throws RuleException {

		String type = dataFormat.getString("TYPE");

		if(type != null)
		{
			// The TYPE string goes through StringUtil.toUpperCase before matching. A name with no
			// enum constant makes valueOf throw IllegalArgumentException rather than
			// RuleException.
			TYPE typeObj = TYPE.valueOf(TYPE.class, StringUtil.toUpperCase(type));
			return getRuleInstance(parent,typeObj,dataFormat);
		}
		// A description without a TYPE entry yields null instead of an error, so callers must
		// handle a missing rule.
		return null;

	}

	public Rule getRuleInstance(Rule parent,TYPE type,DataFormat dataFormat) throws RuleException
	{
		Class<? extends Rule> classOfRule = getRuleManager(type).getRule();

		try {
			// Every rule class must declare exactly this constructor signature. A missing
			// constructor, an access failure, or an exception thrown inside the constructor
			// (wrapped as InvocationTargetException) all surface as RULE_INITIALIZATION_FAILED
			// with the cause attached.
			return classOfRule.getDeclaredConstructor(RuleEngineManager.class,Rule.class,DataFormat.class).newInstance(this,parent,dataFormat);
		} catch (ReflectiveOperationException e) {
			LOGGER.log(Level.SEVERE, "Rule instance creation failed. Rule Type: {0}",type);
			throw new RuleException(RuleErrorCode.RULE_INITIALIZATION_FAILED,e);
		}

	}

	/**
	 * The new rule takes the parent's name, or a null name when there is no parent.
	 */
	public Rule getRuleWithLearning(Rule parent, Object value) {

		return getRuleWithLearning(parent,parent!=null?parent.getName():null, value);
	}

	public Rule getRuleWithLearning(Rule parent, String name, Object value) {
		// The raw value is first converted to a typed object, and that object's TYPE picks the
		// rule class, so the rule is shaped by the sample rather than by configuration.
		Object object = TypeDiscovery.getTypeObject(value);
		TYPE type = TypeDiscovery.objectToType(object);
		Class<? extends Rule> classOfRule = getRuleManager(type).getRule();


		try {
			// Rule sets are built empty from a name and then filled from the sample by
			// createAndUpdate. Single rules receive the sample in their constructor and only call
			// create. In both paths the mode is set to LEARNING before that call.
			if(RuleSet.class.isAssignableFrom(classOfRule)) {
				RuleSet policy = (RuleSet) classOfRule.getDeclaredConstructor(RuleEngineManager.class,Rule.class,String.class).newInstance(this,parent,name);
				policy.setMode(Mode.LEARNING);
				policy.createAndUpdate(object);
				return policy;
			}
			Rule rule = (Rule) classOfRule.getDeclaredConstructor(RuleEngineManager.class,Rule.class,String.class,Object.class).newInstance(this,parent,name,object);
			rule.setMode(Mode.LEARNING);
			rule.create();
			return rule;

		} catch (Exception e) {
			// Any failure, reflective or thrown by create or createAndUpdate, is rethrown
			// unchecked, which is why this method declares no RuleException.
			throw new RuntimeException(e);
		}
	}

	/**
	 * Resolves the rule stored under key in object. An inline child description is built in full;
	 * otherwise a numeric id stored under key plus "_RULE_ID" becomes a ValueRule that refers to
	 * that id. With neither present the result is null.
	 */
	public Rule getRuleInstance(Rule parent, DataFormat object, String key,boolean isLearnAllowed) throws RuleException {
		DataFormat representationObject = object.getFirstChildAsFormat(key);
		Rule rule = null;
		if (representationObject != null) {
			rule = getRuleInstance(parent,representationObject);
		}
		else
		{
			// Example: key "PARAM" looks up "PARAM_RULE_ID", and a stored Long 42 gives a
			// ValueRule built with the identifier "42".
			String identifier = getRuleId(key,object);
			if (identifier != null) {
				rule = new ValueRule(this, parent, identifier);
			}
		}
		// When learning is not allowed, a rule with no mode or with LEARNING mode is forced to
		// CONTROL, and any other mode is kept. When learning is allowed, the mode is left as it
		// is, including null.
		if(rule != null) {
			if(rule.getMode() == null) {
				if(!isLearnAllowed) {
					rule.setMode(Mode.CONTROL);
				}
			}
			else if(rule.getMode() == Mode.LEARNING && !isLearnAllowed) {
				rule.setMode(Mode.CONTROL);
			}
		}
		
		return rule;
	}


	private String getRuleId(String key, DataFormat object) {
		Object id = object.get(getNameByID(key));
		// Only a Long counts as an id; an Integer or String stored under the same key yields null.
		if (id != null && id instanceof Long) {
			return Long.toString((Long) id);
		}
		return null;
	}

	/**
	 * Shared naming rule for id entries: "NAME" maps to "NAME_RULE_ID".
	 */
	public String getNameByID(String name) {
		return name + "_RULE_ID";
	}

	/**
	 * Chooses the validator first by the rule's class and then by its associated TYPE. A rule
	 * whose class matches no branch, or whose TYPE is null, ends in ERROR_VALIDATOR_NOT_FOUND.
	 */
	public Validator getValidatorInstance(Rule rule, Object input) throws RuleException {
		if(rule == null)
		{
			LOGGER.log(Level.SEVERE,"Null Rule passed");
			throw new RuleException(RuleErrorCode.ERROR_VALIDATOR_NOT_FOUND);
		}
		// CollectionInputRule must be tested before ValueRule. It is passed below where a
		// ValueRule is expected, so it is a ValueRule subtype and would otherwise fall into the
		// ValueRule branch.
		if (rule instanceof CollectionInputRule) {
			CollectionInputRule collectionInputRule = (CollectionInputRule) rule;
			TYPE type = collectionInputRule.getAssociatedType();
			if (type != null) {
				// A TEMPLATE_MATCH operator swaps the TYPE's regular validator for a template
				// validator, which exists only for JSON object, JSON array and properties types.
				if(OPERATOR.TEMPLATE_MATCH.equals(collectionInputRule.getOperator()))
				{
					return newTemplateValidatorInstance(type,ValueRule.class,collectionInputRule,input);
				}
				// The mapped validator must declare a constructor taking exactly
				// CollectionInputRule and Object, because getDeclaredConstructor matches parameter
				// types exactly.
				return newValidatorInstance(type, CollectionInputRule.class, rule,input);
			}
		} else if (rule instanceof ValueRule) {
			ValueRule valueRule = (ValueRule) rule;
			TYPE type = valueRule.getAssociatedType();
			if (type != null) {
				return newValidatorInstance(type, ValueRule.class, rule,input);
			}
		}
		else if(rule instanceof RuleSet)
		{
			RuleSet ruleset = (RuleSet)rule;
			return getRuleSetValidatorInstance(ruleset, input);
		}
		else if(rule instanceof BlobRule)
		{
			return new BlobValidator(rule, input);
		}
		LOGGER.log(Level.SEVERE,"Validator not found for the Rule Class: {0}",rule.getClass().getTypeName());
		throw new RuleException(RuleErrorCode.ERROR_VALIDATOR_NOT_FOUND);

	}
	
	/**
	 * Uses the rule set's own TYPE rather than a class test. The mapped validator is built with a
	 * (RuleSet, Object) constructor and cast, so the TYPE must map to a RuleSetValidator subclass
	 * or the cast throws ClassCastException.
	 */
	public RuleSetValidator getRuleSetValidatorInstance(RuleSet ruleset, Object input) throws RuleException {
		TYPE type = ruleset.getRuleSetType();
		if (type != null) {
			return (RuleSetValidator)newValidatorInstance(type, RuleSet.class,ruleset,input);
		}
		LOGGER.log(Level.SEVERE,"Rule Set Validator not found for the Rule Set Class: {0}",ruleset.getClass().getTypeName());
		throw new RuleException(RuleErrorCode.ERROR_VALIDATOR_NOT_FOUND);
	}

	private Validator newTemplateValidatorInstance(TYPE type, Class<?> ruleClass, ValueRule rule, Object input) throws RuleException
	{
		// Any other TYPE under TEMPLATE_MATCH ends in TEMPLATE_VALIDATOR_NOT_FOUND.
		switch (type) {
			case JSONOBJECT:
				return new JSONObjectTemplateValidator(rule,input);
			case JSONARRAY:
				return new JSONArrayTemplateValidator(rule,input);
			case PROPERTIES:
				return new PropertiesTemplateValidator(rule,input);
			default:
				LOGGER.log(Level.SEVERE," Template Validator not found for the type: {0}",type);
				throw new RuleException(RuleErrorCode.TEMPLATE_VALIDATOR_NOT_FOUND);
		}
	}

	private Validator newValidatorInstance(TYPE type, Class<?> ruleClass,Rule rule, Object input) throws RuleException  {
		// ruleClass names the constructor's first parameter type, which may be a supertype of the
		// rule's actual class.
		Class<? extends Validator> classOfRule = getRuleManager(type).getValidator();
		try {
			return classOfRule.getDeclaredConstructor(ruleClass, Object.class).newInstance(rule,input);
		} catch (ReflectiveOperationException e) {
			LOGGER.log(Level.SEVERE,"Validator initialization failed. Rule Type: {0}",type);
			throw new RuleException(RuleErrorCode.VALIDATOR_INITIALIZATION_FAILED,e);
		}
	}

	/**
	 * Protected so subclasses can reach the TYPE table; returns null for a TYPE that has no
	 * RULE_MANAGER constant.
	 */
	protected RuleManager getRuleManager(TYPE type) {
		return RULE_ENGINE_MANAGER.get(type);
	}

	public  Parser getParserInstance(TYPE type,String input) throws ParseException {
		Class<? extends Parser> classOfParser = getRuleManager(type).getParser();
		try
		{
			// Types registered without a parser reach this check and get
			// PARSER_INITIALIZATION_FAILED, the same code as a reflective failure.
			if(classOfParser == null)
			{
				LOGGER.log(Level.SEVERE, "Parser is not found for the type:{0}", type);
				throw new ParseException(ParseErrorCode.PARSER_INITIALIZATION_FAILED);
			}
			// Each parser class is built from the raw input string through a single-String
			// constructor.
			return classOfParser.getDeclaredConstructor(String.class).newInstance(input);
		}
		catch(ReflectiveOperationException e)
		{
			LOGGER.log(Level.SEVERE, "Parser is not found for the type:{0}", type);
			throw new ParseException(ParseErrorCode.PARSER_INITIALIZATION_FAILED);
		}
	}

	
	/**
	 * Subclasses resolve the named expressions, lists and templates that rules reference; this
	 * class keeps no store of its own for them.
	 */
	public abstract Pattern getRegex(String expression);

	public abstract List<String> getList(String name);
	
	/**
	 * EVENT, COUNT and RULE all produce the same RuleAction, which receives this manager and the
	 * whole description. Any other ACTION_TYPE, or a missing TYPE entry, ends in
	 * INVALID_ACTION_TYPE. An unrecognised name makes valueOf throw IllegalArgumentException.
	 */
	public Action getActionInstance(DataFormat actionRO) throws RuleException
	{
		String type = actionRO.getString("TYPE");
		if(type != null)
		{
			Action.ACTION_TYPE typeObj = Action.ACTION_TYPE.valueOf(StringUtil.toUpperCase(type));
			switch (typeObj) {
			case EVENT: 
			case COUNT :
			case RULE: 
				return new RuleAction(this,actionRO);
			default :break;

			}
		}
		LOGGER.log(Level.SEVERE,"Invalid Action Type:{0} for WAFAgentRuleEngineManager",type );
		throw new RuleException(RuleErrorCode.INVALID_ACTION_TYPE);
	}
	
	/**
	 * Reads TRANSFORMER_TYPE rather than TYPE. SPLIT is the only type that produces a transformer,
	 * and every other outcome follows the same error path as getActionInstance.
	 */
	public Transformer getTransformerInstance(DataFormat object) throws RuleException
	{
		String typeAsString = object.getString("TRANSFORMER_TYPE");
		if(typeAsString != null)
		{
			Transformer.TRANSFORMER_TYPE type = Transformer.TRANSFORMER_TYPE.valueOf(StringUtil.toUpperCase(typeAsString));
			switch(type)
			{
				case SPLIT : return new SplitTransformer(object);
				default : break;
			}
		}
		LOGGER.log(Level.SEVERE,"Invalid Trans formerType:{0} for WAFAgentRuleEngineManager",typeAsString );
		throw new RuleException(RuleErrorCode.INVALID_TRANSFORMER_TYPE);
	}
	
	public abstract Template getTemplate(String name);
	/**
	 * Returns null here, so unless a subclass overrides it, hasIPGroup is false and
	 * ipGroupContains throws for every id.
	 */
	public IPGroup getIPGroup(long id) {
		return null;
	}

	/**
	 * A missing group is an error rather than a non-match: the caller gets
	 * ERROR_RULE_IP_CONFIGURATION_NOT_FOUND instead of false.
	 */
	public boolean ipGroupContains(long groupID, IP ip) throws RuleException {
		IPGroup ipGroup = getIPGroup(groupID);
		if(ipGroup == null) {
			LOGGER.log(Level.SEVERE, "IP group not found. Group ID: {0}", groupID);
			throw new RuleException(RuleErrorCode.ERROR_RULE_IP_CONFIGURATION_NOT_FOUND);
		}
		return ipGroup.contains(ip);
	}

	public boolean hasIPGroup(long groupID) {
		return getIPGroup(groupID) != null;
	}
}
