/*
 * Holds a remote-IP protection rule's settings, parsed from a DataFormat. These are an optional
 * nested IP rule under REMOTE_IP and three boolean flags for Tor blocking, internal-only access
 * and malicious-IP blocking. The constructor and update read the same keys, and getData writes
 * them back. RemoteIPProtectionValidator reads the getters to decide whether a request's remote
 * address passes.
 */
package com.zoho.waf.api.protection;

import com.zoho.waf.agent.WAFAgentRuleEngineManager;
import com.zoho.waf.agent.WAFApp;
import com.zoho.waf.api.error.APIException;
import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.rule.RuleErrorCode;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.type.def.IPDefinition;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RemoteIPProtectionRule extends HttpAPIProtectionRule
{
    private static final Logger LOGGER = Logger.getLogger(RemoteIPProtectionRule.class.getName());
    private static final String REMOTE_IP = "REMOTE_IP";
    private static final String BLOCK_TOR_ACCESS = "BLOCK_TOR_ACCESS";
    private static final String BLOCK_MALICIOUS = "BLOCK_MALICIOUS";

    /**
     * Built by the rule engine from the REMOTE_IP child, and null when that child is absent.
     */
    private Rule remoteIpRule;
    private boolean blockTorAccess;
    private boolean isInternal;
    private boolean isBlockMalicious;
    
    public RemoteIPProtectionRule(WAFApp app, DataFormat data) throws RuleException, APIException {
        super(app, data);
        DataFormat ipRuleData = data.getFirstChildAsFormat(REMOTE_IP);
        if(ipRuleData != null){
            this.remoteIpRule = WAFAgentRuleEngineManager.getInstance().getRuleInstance(ipRuleData);
        }
        this.blockTorAccess = WAFCommonUtil.toBoolean(data.get(BLOCK_TOR_ACCESS));
        this.isInternal = WAFCommonUtil.toBoolean(data.get(IPDefinition.IP_PROPERTY.INTERNAL.name()));
        this.isBlockMalicious = WAFCommonUtil.toBoolean(data.get(BLOCK_MALICIOUS));
        // Construction fails only when there is nothing to check: no usable IP rule and all three
        // flags false. For example, an empty IP rule with BLOCK_TOR_ACCESS true is accepted,
        // because the Tor check alone gives the rule work to do.
        if((remoteIpRule == null || remoteIpRule.isEmptyRule()) && ! (isBlockMalicious || blockTorAccess || isInternal)){
            LOGGER.log(Level.SEVERE, "Remote IP protectionRule \"{0}\" with rule auto ID \"{1}\" is empty", new Object[]{getName(), String.valueOf(getRuleAutoId())});
            throw new RuleException(RuleErrorCode.RULE_INITIALIZATION_FAILED);
        }
    }
    
    public Rule getRemoteIPRule()
    {
        return remoteIpRule;
    }
    
    public boolean isBlockTorAccess(){
        return blockTorAccess;
    }
    
    public boolean isInternal(){
        return isInternal;
    }
    
    public boolean isBlockMalicious(){
        return isBlockMalicious;
    }
    
    @Override
    public void update(DataFormat data) throws RuleException, APIException {
        super.update(data);
        DataFormat ipRuleData = data.getFirstChildAsFormat(REMOTE_IP);
        // Unlike the constructor, a missing REMOTE_IP child clears any earlier IP rule to null. No
        // emptiness check is made here, so an update is accepted even with no IP rule and all
        // flags false.
        this.remoteIpRule = ipRuleData != null ? WAFAgentRuleEngineManager.getInstance().getRuleInstance(ipRuleData) : null;
        this.blockTorAccess = WAFCommonUtil.toBoolean(data.get(BLOCK_TOR_ACCESS));
        this.isInternal = WAFCommonUtil.toBoolean(data.get(IPDefinition.IP_PROPERTY.INTERNAL.name()));
        this.isBlockMalicious = WAFCommonUtil.toBoolean(data.get(BLOCK_MALICIOUS));
    }
    
    @Override
    public DataFormat getData(FormatFactory formatter) {
        // Only the parts that are set are written: the nested rule when present and each flag only
        // when true. A false flag is left out of the output entirely.
        DataFormat data = super.getData(formatter);
        if(getRemoteIPRule() != null){
            data.putChildViaFormat(REMOTE_IP, getRemoteIPRule().getData(formatter));
        }
        if(blockTorAccess) {
            data.put(BLOCK_TOR_ACCESS, blockTorAccess);
        }
        if(isInternal) {
            data.put(IPDefinition.IP_PROPERTY.INTERNAL.name(), isInternal);
        }
        if(isBlockMalicious) {
            data.put(BLOCK_MALICIOUS, isBlockMalicious);
        }
        return data;
    }
}
