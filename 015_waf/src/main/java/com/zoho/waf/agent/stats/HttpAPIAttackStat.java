/*
 * Grouping key for attack stats under HTTP_API_ATTACK. It gives one entry per path, method, action
 * parameter, rule id, attack name and WAF status within one start timestamp. Unlike the access
 * key, it stores the attack as its name string, so equal compares the attack by value.
 */
package com.zoho.waf.agent.stats;

import com.zoho.waf.api.http.WAFStatus;
import com.zoho.waf.core.attack.AttackMeta;
import com.zoho.waf.util.HashCodeUtil;
import com.zoho.waf.util.stats.StatsKeyBase;

import java.util.Objects;

public class HttpAPIAttackStat extends StatsKeyBase {

  public final String path;
  public final String method;
  public final String actionParam;
  public final long ruleAutoId;
  public final String attack;
  public final WAFStatus wafStatus;

  /**
   * The no-argument super constructor supplies the start timestamp, so callers cannot set it.
   * attackMeta must not be null, because its name is read here.
   */
  public HttpAPIAttackStat(String path, String method, String actinoParam, long ruleAutoId, AttackMeta attackMeta, WAFStatus wafStatus) {
    super();
    this.path = path;
    this.method = method;
    this.actionParam = actinoParam;
    this.ruleAutoId = ruleAutoId;
    this.attack = attackMeta.name();
    this.wafStatus = wafStatus;
  }

  @Override
  public AgentStatMeasurement getMeasurement() {
    return AgentStatMeasurement.HTTP_API_ATTACK;
  }

  @Override
  public int hash() {
    // Covers the same seven values that equal compares, so equal keys produce equal hashes.
    return HashCodeUtil.hash(startTimestamp, path, method, actionParam, ruleAutoId, HashCodeUtil.hash(attack), HashCodeUtil.hash(wafStatus));
  }

  @Override
  public boolean equal(Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    HttpAPIAttackStat that = (HttpAPIAttackStat) o;

    if (startTimestamp != that.startTimestamp) {
      return false;
    }

    if (!Objects.equals(path, that.path)) {
      return false;
    }

    if (!Objects.equals(method, that.method)) {
      return false;
    }

    if (!Objects.equals(actionParam, that.actionParam)) {
      return false;
    }

    if (ruleAutoId != that.ruleAutoId) {
      return false;
    }

    if (!Objects.equals(attack, that.attack)) {
      return false;
    }

    if (wafStatus != that.wafStatus) {
      return false;
    }

    return true;
  }

}
