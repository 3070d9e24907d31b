/*
 * Agent-side singleton rule engine manager that plugs agent lookups into RuleEngineManager. For
 * the IP and DOMAIN types it supplies its own rule, validator and parser classes through the
 * AGENT_MANAGER enum, and other types fall back to the superclass. Actions, regex patterns, attack
 * indicator lists, templates and IP groups are resolved through the WAFAgentProxy passed to init.
 * init must run once before getInstance: getInstance throws while the instance is null, and a
 * second successful init throws RULE_ENGINE_MANAGER_ALREADY_INITIALIZED.
 */
package com.zoho.waf.agent;

import com.zoho.waf.agent.attack_indicators.AttackIndicatorList;
import com.zoho.waf.core.parser.DomainParser;
import com.zoho.waf.core.parser.IPParser;
import com.zoho.waf.agent.core.rule.action.EventAction;
import com.zoho.waf.core.parser.Parser;
import com.zoho.waf.core.rule.DomainRule;
import com.zoho.waf.core.rule.IPRule;
import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.rule.RuleEngineManager;
import com.zoho.waf.core.rule.RuleErrorCode;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.rule.RuleManager;
import com.zoho.waf.core.rule.action.Action;
import com.zoho.waf.core.rule.action.AllowAction;
import com.zoho.waf.core.rule.action.BlockAction;
import com.zoho.waf.core.rule.action.CaptchaAction;
import com.zoho.waf.core.rule.action.error.ActionException;
import com.zoho.waf.core.template.Template;
import com.zoho.waf.core.type.IP;
import com.zoho.waf.core.type.def.TypeDefinition;
import com.zoho.waf.core.validator.DomainValidator;
import com.zoho.waf.core.validator.IPValidator;
import com.zoho.waf.core.validator.Validator;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.format.DataFormat;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.logging.Level;
import java.util.logging.Logger;
import java.util.regex.Pattern;

public class WAFAgentRuleEngineManager extends RuleEngineManager {

    private static final Logger LOGGER = Logger.getLogger(WAFAgentRuleEngineManager.class.getName());
    private WAFAgentProxy wafAgentProxy;

    /**
     * Filled once by the static block from every AGENT_MANAGER constant, keyed by its type, and
     * read by getRuleManager.
     */
    private static final Map<TypeDefinition.TYPE, AGENT_MANAGER> AGENT_TYPE_MANAGER = new HashMap<>();
    /**
     * Set only by init and null until then.
     */
    private static WAFAgentRuleEngineManager wafAgentRuleEngineManager;

    static {
        // Map each type to its agent rule manager
        for (AGENT_MANAGER manager : AGENT_MANAGER.values()) {
            AGENT_TYPE_MANAGER.put(manager.getType(), manager);
        }
    }

    /**
     * Each constant ties one type to the classes the rule engine uses to build its rules,
     * validators and parsers.
     */
    private enum AGENT_MANAGER implements RuleManager {
        IP(TypeDefinition.TYPE.IP, IPRule.class, IPValidator.class, IPParser.class),
        DOMAIN(TypeDefinition.TYPE.DOMAIN, DomainRule.class, DomainValidator.class, DomainParser.class);

        private TypeDefinition.TYPE type;
        private Class<? extends Rule> rule;
        private Class<? extends Validator> validator;
        private Class<? extends Parser> parser;

        private AGENT_MANAGER(TypeDefinition.TYPE type, Class<? extends Rule> rule, Class<? extends Validator> validator,
            Class<? extends Parser> parser) {
            this.type = type;
            this.rule = rule;
            this.validator = validator;
            this.parser = parser;
        }

        /**
         * Leaves parser null, so getParser returns null for any constant built through this
         * constructor.
         */
        private AGENT_MANAGER(TypeDefinition.TYPE type, Class<? extends Rule> rule, Class<? extends Validator> validator) {
            this.type = type;
            this.rule = rule;
            this.validator = validator;
        }

        @Override
        public TypeDefinition.TYPE getType() {
            return type;
        }

        @Override
        public Class<? extends Rule> getRule() {
            return rule;
        }

        @Override
        public Class<? extends Validator> getValidator() {
            return validator;
        }

        @Override
        public Class<? extends Parser> getParser() {
            return parser;
        }
    }

    private WAFAgentRuleEngineManager(WAFAgentProxy wafAgentProxy) {
        this.wafAgentProxy = wafAgentProxy;
    }

    /**
     * If the constructor throws, the error is logged and the field is set to null. In that case
     * getInstance keeps throwing, and a later init call is not rejected.
     */
    public static void init(WAFAgentProxy wafAgentProxy) throws RuleException {
        if (wafAgentRuleEngineManager == null) {
            WAFAgentRuleEngineManager agentRuleEngineManager = null;
            try {
                agentRuleEngineManager = new WAFAgentRuleEngineManager(wafAgentProxy);
            } catch (Throwable e) {
                LOGGER.log(Level.SEVERE, "Exception while loading the WAFAgentRuleEngineManager :{0}", e);
            }
            wafAgentRuleEngineManager = agentRuleEngineManager;
        } else {
            LOGGER.log(Level.SEVERE, "Agent Rule Engine Manager can be initialized only once");
            throw new RuleException(RuleErrorCode.RULE_ENGINE_MANAGER_ALREADY_INITIALIZED);
        }
    }

    @Override
    protected RuleManager getRuleManager(TypeDefinition.TYPE type) {
        // For example TYPE.IP resolves to AGENT_MANAGER.IP, which gives IPRule, IPValidator and
        // IPParser. Types without a constant go to the superclass.
        AGENT_MANAGER agentManager = AGENT_TYPE_MANAGER.get(type);
        if (agentManager != null) {
            return agentManager;
        }
        return super.getRuleManager(type);
    }

    @Override
    public Action getActionInstance(DataFormat actionRO) throws ActionException, RuleException {
        String type = actionRO.getString("TYPE");
        if (type != null) {
            // The type is upper-cased, so "block" maps to BLOCK. Enum valueOf throws
            // IllegalArgumentException for a name that has no constant.
            Action.ACTION_TYPE typeObj = Action.ACTION_TYPE.valueOf(StringUtil.toUpperCase(type));
            switch (typeObj) {
                case ALLOW:
                    return new AllowAction(actionRO);
                case BLOCK:
                    return new BlockAction(actionRO);
                case CAPTCHA:
                    return new CaptchaAction(actionRO);
                case EVENT:
                    // EVENT is the only action here that receives the proxy.
                    return new EventAction(wafAgentProxy, actionRO);
                default:
                    break;
            }
        }
        // Reached when TYPE is missing or names an action type not handled above.
        return super.getActionInstance(actionRO);
    }

    @Override
    public Pattern getRegex(String key) {
        // An app-level pattern takes precedence, and the portal is consulted only when the app has
        // none for the key.
        Pattern pattern = wafAgentProxy.getWAFAppRegex(key);
        if (pattern == null) {
            pattern = wafAgentProxy.getWAFPortalRegex(key);
        }
        return pattern;
    }

    @Override
    public List<String> getList(String key) {
        // Returns null when attack indicator lists are disabled or no list exists for the key.
        if (wafAgentProxy.isAttackIndicatorListsEnabled()) {
            AttackIndicatorList attackIndicatorList = (AttackIndicatorList) wafAgentProxy.getAttackIndicatorLists().get(key);
            if (attackIndicatorList != null) {
                return attackIndicatorList.getAttackIndicators();
            }
        }
        return null;
    }

    public static WAFAgentRuleEngineManager getInstance() throws RuleException {
        if (wafAgentRuleEngineManager == null) {
            throw new RuleException(RuleErrorCode.RULE_ENGINE_MANAGER_INITIALIZATION_FAILED);
        }
        return wafAgentRuleEngineManager;
    }

    @Override
    public Template getTemplate(String templateName) {
        return wafAgentProxy.getWAFApp().getTemplate(templateName);
    }

    @Override
    public boolean ipGroupContains(long groupID, IP ip) throws RuleException {
        // A null answer from the portal is reported as not contained.
        Boolean result = wafAgentProxy.getWAFPortal().ipGroupContains(groupID, ip);
        if (result != null) {
            return result;
        }
        return false;
    }

    @Override
    public boolean hasIPGroup(long groupID) {
        return wafAgentProxy.getWAFPortal().hasGroup(groupID);
    }

}
