/*
 * Base for rules that are built either from a name alone or from stored rule data. initialize
 * reads the common attributes from that data, and getData writes them back. initExpression then
 * decides how sub rules combine: the plain words AND or OR set logicalOperator, other text is
 * parsed into a logicalExpression whose tags are looked up in tagToRuleMap, and a missing
 * expression means AND. Sub rules are registered with addRule under their tag, and actions are
 * split by match criteria into true and false lists. create, update and the property rule
 * accessors do nothing here, and getReference and getOperator return null.
 */
package com.zoho.waf.core.rule;

import com.zoho.waf.core.attack.Attack;
import com.zoho.waf.core.condition.LogicalExpression;
import com.zoho.waf.core.condition.LogicalOperator;
import com.zoho.waf.core.condition.OPERATOR;
import com.zoho.waf.core.condition.parser.ExpressionParser;
import com.zoho.waf.core.condition.parser.StringExpressionParser;
import com.zoho.waf.core.condition.parser.error.ExpressionParseException;
import com.zoho.waf.core.rule.action.Action;
import com.zoho.waf.core.type.Property;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.date.DateFormat;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.DataFormattable;
import com.zoho.waf.util.format.FormatFactory;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.stream.Collectors;

/**
 * Base class of all rules.
 * <p>
 * Common attributes read from the rule data:
 * <pre>
 * "RULE_AUTO_ID":1,	// auto increment id
 * "NAME":"RULE_NAME",
 * "TAG":"TAG_NAME",	// used to refer sub rules; falls back to the name when not given
 * "ENABLED":true,	// optional; enabled by default
 * "MODE":"LEARNING",	// optional
 * "EXPRESSION":"TAG1 OR (TAG2 AND TAG3)",	// optional; when not given, the rules are ANDed together
 * "ACTION":[...],
 * "ATTACK":"ATTACK1,ATTACK2",
 * "EXPIRY_TIME":"yyyy-MM-dd HH:mm:ss.S"
 * </pre>
 */
public class Rule implements Condition, DataFormattable
{
	private static final Logger LOGGER	= Logger.getLogger(Rule.class.getName());

	private static final String RULE_AUTO_ID = "RULE_AUTO_ID";
	private static final String NAME = "NAME";
	private static final String TAG = "TAG";
	private static final String ENABLED = "ENABLED";
	private static final String MODE = "MODE";
	private static final String EXPRESSION = "EXPRESSION";
	private static final String ACTION = "ACTION";
	private static final String ATTACK = "ATTACK";
	private static final String EXPIRY_TIME = "EXPIRY_TIME";
	private static final String PRIORITY = "PRIORITY";

	/**
	 * Enclosing rule, or null for a top-level rule; mode is inherited from it.
	 */
	protected Rule parent;
    /**
     * -1 means no id was read, and getData then leaves it out.
     */
    protected long ruleAutoId = -1;
	protected String name;
    protected String tag;
	private boolean enabled = true;
	protected Mode mode;
	/**
	 * -1 means the rule never expires; isExpired and getData both treat it that way.
	 */
	private long expiryTime = -1;
	/**
	 * -1 means no priority was given.
	 */
	private int priority = -1;
	protected List<Action> actions;
	/**
	 * Subsets of actions, split in addAction by each action's getMatchCriteria().
	 */
	protected List<Action> trueActions;
    protected List<Action> falseActions;
	/**
	 * Sub rules keyed by tag; the map is created on the first addRule.
	 */
	protected Map<String, Rule> tagToRuleMap;

	private String expression;
    private LogicalExpression logicalExpression;
    protected LogicalOperator logicalOperator;

	private RuleEngineManager ruleEngineManager;
	protected List<com.zoho.waf.core.attack.AttackMeta> attacks;

	/**
	 * Every constructor chains to this one, so a null manager always ends construction with a
	 * RuleException.
	 */
	public Rule(RuleEngineManager ruleEngineManager) throws RuleException
	{
		this.ruleEngineManager = ruleEngineManager;

		if(this.ruleEngineManager == null)
		{
			LOGGER.log(Level.SEVERE,"Rule Engine Manager Initialization failed for rule:{0}",this);
			throw new RuleException(RuleErrorCode.RULE_ENGINE_MANAGER_INITIALIZATION_FAILED);
		}
	}

	public Rule(RuleEngineManager ruleEngineManager, Rule parent, String name) throws RuleException
	{
		this(ruleEngineManager);

		this.parent	= parent;
		this.name	= name;
		// Without stored data, the mode is copied from the parent, or set to LEARNING for a
		// top-level rule.
		this.mode = (parent != null ? parent.getMode() : Mode.LEARNING);
	}

	public Rule(RuleEngineManager ruleEngineManager, Rule parent, String name, DataFormat data) throws RuleException
	{
		// An explicit name, when given, overrides the NAME read from the data.
		this(ruleEngineManager, parent, data);

		if(name != null)
		{
			this.name = name;
		}
	}

	public Rule(RuleEngineManager ruleEngineManager, Rule parent, DataFormat object) throws RuleException
	{
		this(ruleEngineManager);

		this.parent = parent;

		if (object != null)
		{
			// initialize must run first, because initExpression reads the expression it stores.
			initialize(object);
			initExpression();
		}
	}

	/**
	 * Reads the common attributes. An unknown ATTACK or MODE name makes the enum valueOf call
	 * throw IllegalArgumentException; MODE is upper-cased first, so "learning" maps to LEARNING.
	 */
	protected void initialize(DataFormat object) throws RuleException
	{
		this.ruleAutoId = WAFCommonUtil.toLong(object.get(RULE_AUTO_ID));

		this.name = object.getString(NAME);
        this.tag = object.getString(TAG);

		Object enabled = object.get(ENABLED);
		// ENABLED defaults to true when it is missing or rejected by isValid.
		this.enabled = WAFCommonUtil.isValid(enabled) ? WAFCommonUtil.toBoolean(enabled) : true;

		Collection<DataFormat> actionROs = object.getAllChildAsFormat(ACTION);
		if (actionROs != null && !actionROs.isEmpty())
		{
			// The three action lists exist only when ACTION has entries, and addAction relies on
			// them.
			actions = new ArrayList<>(actionROs.size());
			trueActions = new ArrayList<>();
			falseActions = new ArrayList<>();

			for(DataFormat actionRO : actionROs)
			{
				com.zoho.waf.core.rule.action.Action action = ruleEngineManager.getActionInstance(actionRO);
				addAction(action);
			}
		}

		String attackNamesAsString = object.getString(ATTACK);
		if(attackNamesAsString != null)
		{
			List<String> attackNames = StringUtil.splitToList(",", attackNamesAsString);
			attacks = new ArrayList<>(attackNames.size());
			for(String attackName : attackNames)
			{
				attacks.add(com.zoho.waf.core.attack.AttackMeta.valueOf(attackName));
			}
		}

		// When MODE is absent, mode stays null and isLearningModeEnabled defers to the parent.
		Object modeStr = object.get(MODE);
		if (modeStr != null)
		{
			mode = Mode.valueOf(StringUtil.toUpperCase(modeStr.toString()));
		}

		String expressionStr = object.getString(EXPRESSION);
		if (expressionStr != null)
		{
			expression = expressionStr;
		}

		Object expiryTime = object.get(EXPIRY_TIME);
		if (expiryTime != null)
		{
			this.expiryTime = DateFormat.yyyy_hyphen_MM_hyphen_dd_space_HH_colon_mm_colon_ss_dot_S.parse(String.valueOf(expiryTime));
		}

		// The long value is narrowed to int, so values beyond the int range wrap.
		this.priority = (int) WAFCommonUtil.toLong(object.get(PRIORITY));
	}

    public Rule getPropertyRule(Property property)
    {
        return null;
    }

    public void setPropertyRule(Property property, Rule rule)
    {

    }

	/**
	 * Parse failures are rethrown unchecked, with the ERROR_RULE_EXPRESSION_INVALID name as the
	 * message.
	 */
	private void initExpression()
	{
		if (expression != null)
		{
			// Only the exact upper-case words AND or OR select a single operator for all sub
			// rules; anything else is parsed as an expression.
			if (expression.equals(LogicalOperator.AND.name()))
			{
				logicalOperator = LogicalOperator.AND;
			}
			else if (expression.equals(LogicalOperator.OR.name()))
			{
				logicalOperator = LogicalOperator.OR;
			}
			else
			{
				// The parser resolves each tag in the expression through tagToRuleMap, so the tags
				// must match sub rules registered by addRule.
				ExpressionParser parser = new StringExpressionParser(tagToRuleMap::get);
				try
				{
					logicalExpression = parser.parse(expression);
				}
				catch(ExpressionParseException e)
				{
					throw new RuntimeException(RuleErrorCode.ERROR_RULE_EXPRESSION_INVALID.name(), e);
				}
			}
		}
		else
		{
			logicalOperator = LogicalOperator.AND;
		}
	}

	public Rule getParent()
	{
		return parent;
	}

    /**
     * Returns the ruleId of the rule.
     *
     * @return - ruleId
     */
    public long getRuleAutoId()
    {
        return ruleAutoId;
    }

	/**
	 * This Method will return the rule name
	 *
	 * @return name
	 */
	public String getName()
	{
		return name;
	}

	public Mode getMode()
	{
		return mode;
	}

	public boolean isEnabled()
	{
		return enabled;
	}

	public boolean isExpired()
	{
		// Expired once the stored time is earlier than System.currentTimeMillis().
		return expiryTime == -1 ? false : expiryTime < System.currentTimeMillis();
	}

	public LogicalExpression getLogicalExpression()
	{
		return logicalExpression;
	}

	public LogicalOperator getLogicalOperator()
	{
		return logicalOperator;
	}

	/**
	 * The rule's own mode wins. A null mode defers up the parent chain, and a top-level rule
	 * without a mode is not learning.
	 */
	public boolean isLearningModeEnabled()
	{
		if (mode != null)
		{
			return Mode.LEARNING.equals(getMode());
		}
		else if(getParent() != null)
		{
			return getParent().isLearningModeEnabled();
		}
		return false;
	}

	/**
	 * Keyed by getTag(), so a rule without a TAG is stored under its name, and a later rule with
	 * the same tag replaces the earlier one.
	 */
	protected void addRule(Rule rule)
	{
		if(tagToRuleMap == null)
		{
			tagToRuleMap = new HashMap<>();
		}
		tagToRuleMap.put(rule.getTag(), rule);
	}

	public Rule getRuleByTag(String tagName)
	{
		if(tagToRuleMap == null)
		{
			return null;
		}
		return tagToRuleMap.get(tagName);
	}

	public Map<String, Rule> getTagToRuleMap()
	{
		return tagToRuleMap;
	}

	/**
	 * Returns the name of the rule if the tag name not exists
	 *
	 * @return the tag name of the rule
	 */
	@Override
	public String getTag()
	{
		return tag != null ? tag : getName();
	}

	protected void setMode(Mode learning)
	{
		this.mode = learning;
	}

	/**
	 * Returns the value set for a rule
	 *
	 * @return Object
	 */
	@Override
	public Object getReference()
	{
		return null;
	}

	/**
	 * Returns Operator for a rule
	 *
	 * @return - constant of {@link com.zoho.waf.core.condition.OPERATOR}
	 */
	@Override
	public OPERATOR getOperator()
	{
		return null;
	}

	/**
	 * Precondition: the action lists exist, which initialize ensures only when ACTION had entries.
	 */
	protected void addAction(Action action)
	{
		actions.add(action);
		if(action.getMatchCriteria())
		{
			trueActions.add(action);
		}
		else
		{
			falseActions.add(action);
		}
	}

	public List<Action> getActions()
	{
		return actions;
	}

	public List<com.zoho.waf.core.attack.AttackMeta> getAttacks()
	{
		return attacks;
	}

	public List<Action> getTrueActions()
	{
		return trueActions;
	}

	public List<Action> getFalseActions()
	{
		return falseActions;
	}

	public RuleEngineManager getRuleEngineManager()
	{
		return ruleEngineManager;
	}

	public long getExpiryTime()
	{
		return expiryTime;
	}

	/**
	 * Returns the order of the rule in its policy (lower first); -1 when not given.
	 */
	public int getPriority()
	{
		return priority;
	}

	/**
	 * Returns true if the rule checks nothing: no operator and no sub rules.
	 */
	public boolean isEmptyRule()
	{
		// getOperator is null in this class, so only sub rules make a rule non-empty; a subclass
		// that returns an operator changes this.
		return getOperator() == null && (tagToRuleMap == null || tagToRuleMap.isEmpty());
	}

	public void create() throws RuleException
	{

	}

	/**
	 * Updates this rule with the given input. Does nothing by default.
	 */
	public void update(Object input) throws RuleException
	{

	}

	/**
	 * Writes only attributes that differ from their defaults. An enabled rule gets no ENABLED key,
	 * and ids, priorities and expiry times of -1 are left out.
	 */
	public DataFormat getData(FormatFactory formatter)
	{
		DataFormat object = formatter.newInstance();

		if(ruleAutoId != -1)
		{
			object.put(RULE_AUTO_ID, ruleAutoId);
		}
		if(name != null)
		{
			object.put(NAME, name);
		}
		if(tag != null)
		{
			object.put(TAG, tag);
		}
		if(!enabled)
		{
			object.put(ENABLED, enabled);
		}
		if(mode != null)
		{
			object.put(MODE, mode);
		}
		if(expression != null)
		{
			object.put(EXPRESSION, expression);
		}
		if(actions != null)
		{
			object.putChildViaFormat(ACTION, actions.stream().map(action -> action.getData(formatter)).collect(Collectors.toList()));
		}
		if(attacks != null && !attacks.isEmpty())
		{
			String attacksAsString = attacks.stream().map(Enum::name).collect(Collectors.joining(","));
			object.put(ATTACK, attacksAsString);
		}
		if(priority != -1)
		{
			object.put(PRIORITY, priority);
		}
		if(expiryTime != -1)
		{
			object.put(EXPIRY_TIME, DateFormat.yyyy_hyphen_MM_hyphen_dd_space_HH_colon_mm_colon_ss_dot_S.format(expiryTime));
		}
		return object;
	}

	@Override
	public String toString()
	{
		// Renders the JSON form produced by getData.
		return getData(FormatFactory.JSON).getOriginal().toString();
	}
}
