/*
 * Holds one detected live attack, keeping only the attack meta's ID plus the API, rule, source IP
 * and start time, and renders it as a keyed record through a FormatFactory.
 */
package com.zoho.waf.agent.attack;

import com.zoho.waf.core.attack.AttackMeta;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.DataFormattable;
import com.zoho.waf.util.format.FormatFactory;

public class LiveAttack implements DataFormattable {

    private static final String ATTACK_META_ID = "ATTACK_META_ID";
    private static final String API_ID = "API_ID";
    private static final String RULE_ID = "RULE_ID";
    private static final String SOURCE_IP = "SOURCE_IP";
    private static final String START_TIME = "START_TIME";

    private final String attackMetaId;
    private final long apiId;
    private final long ruleId;
    private final String sourceIP;
    private final long startTime;

    public LiveAttack(AttackMeta attackMeta, long apiId, long ruleId, String sourceIP, long startTime) {
        // attackMeta must not be null; only its ID is stored, so later changes to that meta object
        // are not seen here.
        this.attackMetaId = attackMeta.getId();
        this.apiId = apiId;
        this.ruleId = ruleId;
        this.sourceIP = sourceIP;
        this.startTime = startTime;
    }

    public String getAttackMetaId() {
        return attackMetaId;
    }

    public long getApiId() {
        return apiId;
    }

    public long getRuleId() {
        return ruleId;
    }

    public String getSourceIP() {
        return sourceIP;
    }

    public long getStartTime() {
        return startTime;
    }

    @Override
    public DataFormat getData(FormatFactory formatter) {
        DataFormat data = formatter.newInstance();
        if(getAttackMetaId() != null) {
            data.put(ATTACK_META_ID, getAttackMetaId());
        }
        if(getApiId() != -1) {
            data.put(API_ID, getApiId());
        }
        if(getRuleId() != -1) {
            data.put(RULE_ID, getRuleId());
        }
        if(getSourceIP() != null) {
            data.put(SOURCE_IP, getSourceIP());
        }
        if(getStartTime() != -1) {
            data.put(START_TIME, getStartTime());
        }
        return data;
    }
}
