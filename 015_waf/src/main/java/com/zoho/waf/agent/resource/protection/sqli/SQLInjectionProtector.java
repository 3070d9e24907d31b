/*
 * Guards SQL query strings against injection with the same two finders used for paths: payload
 * substring matching and attack taints on the query object. An error counts as suspicious only
 * when the parent agrees and the error code appears in a fixed table whose message patterns match
 * the error text. Every event built here carries the query after SQLQueryUtil.removeLiterals, and
 * failed-execution events also carry the error code and message.
 */
package com.zoho.waf.agent.resource.protection.sqli;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.resource.protection.ResourceAccessProtector;
import com.zoho.waf.agent.resource.protection.ResourceAttackProtection;
import com.zoho.waf.agent.resource.protection.sqli.util.SQLQueryUtil;
import com.zoho.waf.core.attack.Attack;
import com.zoho.waf.core.attack.AttackMeta;
import com.zoho.waf.core.attack.protection.error.AttackProtectionErrorCode;
import com.zoho.waf.core.attack.protection.error.AttackProtectionException;
import com.zoho.waf.core.event.resource.DBResourceAccessEvent;
import com.zoho.waf.core.event.resource.ResourceAccessEvent;

import java.util.Arrays;
import java.util.Collection;
import java.util.Map;
import java.util.Set;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

public class SQLInjectionProtector extends ResourceAccessProtector<String, SQLError> {

    /**
     * Built once when the class loads; Collectors.toMap throws IllegalStateException on a
     * duplicate key, so two constants sharing an error code would make class initialisation fail.
     */
    public final static Map<String, SUSPICIOUS_SQL_ERROR> ERROR_NO_TO_SUSPICIOUS_ERROR_MAP = Arrays.asList(SUSPICIOUS_SQL_ERROR.values())
            .stream().collect(Collectors.toMap(SUSPICIOUS_SQL_ERROR::getErrorCode, Function.identity()));

    /**
     * Each constant pairs one error code with one or more compiled message regexes; the error is
     * suspicious if any one of them is found in the message.
     */
    private static enum SUSPICIOUS_SQL_ERROR {

        SYNTAX_ERROR("1064", ".* near '.*' at line \\d*"),
        /**
         * Several patterns are held in a Set from toSet, which gives no iteration order, but only
         * whether some pattern matches is used, so order has no effect.
         */
        UNKNOWN_COLUMN_ERROR("1054", "Unknown column '.*' in 'order clause'", "Unknown column '.*' in 'group statement'"),
        COLUMN_COUNT_MISMATCH("1222", "The used SELECT statements have a different number of columns"),
        OPERATION_COLUMN_COUNT_MISMATCH("1241", "Operand should contain \\d* column\\(s\\)");

        private String errorCode;
        private Set<Pattern> errorMessagePatterns;

        SUSPICIOUS_SQL_ERROR(String errorCode, String... patterns) {
            this.errorCode = errorCode;
            // Patterns are compiled once per constant here rather than on every error check.
            this.errorMessagePatterns = Arrays.asList(patterns).stream().map(Pattern::compile).collect(Collectors.toSet());
        }

        public String getErrorCode() {
            return errorCode;
        }

        public Set<Pattern> getErrorMessagePatterns() {
            return errorMessagePatterns;
        }

    }

    public SQLInjectionProtector(WAFAgentProxy agentProxy, ResourceAttackProtection sqlInjectionProtection,
                                 String query) throws AttackProtectionException {
        super(agentProxy, sqlInjectionProtection, query);
    }

    @Override
    protected AttackMeta getAttackMeta() {
        return AttackMeta.SQL_INJECTION;
    }

    @Override
    protected AttackProtectionErrorCode getAttackBlockErrorCode() {
        return AttackProtectionErrorCode.SQL_INJECTION_ATTACK_BLOCKED;
    }

    @Override
    protected boolean isSuspiciousError(SQLError error) {
        // The && short-circuits, so the code and message table is consulted only after the parent
        // check passes.
        return
                super.isSuspiciousError(error) &&
                        suspiciousSQLError(error.getErrorCode(), error.getErrorMessage());
    }

    private boolean suspiciousSQLError(String errorCode, String errorMessage) {
        // An error code that is not in the table yields null and so is never suspicious, whatever
        // its message says.
        SUSPICIOUS_SQL_ERROR suspiciousSQLError = ERROR_NO_TO_SUSPICIOUS_ERROR_MAP.get(errorCode);
        if(suspiciousSQLError != null) {
            Set<Pattern> messagePatterns = suspiciousSQLError.getErrorMessagePatterns();
            Pattern matchedPattern = matchSQLMessage(messagePatterns, errorMessage);
            if (matchedPattern != null) {
                return true;
            }
        }
        return false;
    }

    private Pattern matchSQLMessage(Set<Pattern> patterns, String sqlMessage) {
        for(Pattern pattern : patterns) {
            if(pattern.matcher(sqlMessage).find()) {
                return pattern;
            }
        }
        return null;
    }

    @Override
    protected PayloadPresentStrategy<String> getPayloadPresentBasedAttackFinderStategry(String query) {
        return new PayloadPresentStrategy<String>(this.getDetectedAttacksAtSource(), query) {
            @Override
            protected boolean resourceCarriesPayload(String query, String payload) {
                // A plain case-sensitive substring test of the raw query: a detected payload "' OR
                // 1=1" matches any query that contains exactly that text.
                return query.contains(payload);
            }
        };
    }

    @Override
    protected AttackTaintStrategy<String> getTaintBasedAttackFinderStrategy(String query) {
        return new AttackTaintStrategy<String>(query) {
            @Override
            protected Collection<Attack> getAttackTaintsFromResource(String query) {
                // The qualified this calls the protector's own taint lookup for the query object
                // that was passed in.
                return SQLInjectionProtector.this.getAttackTaintsFromObject(query);
            }
        };
    }

    @Override
    protected DBResourceAccessEvent newAttackEventOnBeforeExecution(Attack attack, String query) {
        // The null is cast to the status enum to pick the status constructor; the query is passed
        // through SQLQueryUtil.removeLiterals before it goes on the event.
        return new DBResourceAccessEvent("SQL Injection Attack", attack,
                SQLQueryUtil.removeLiterals(query), (ResourceAccessEvent.RESOURCE_ACCESS_STATUS) null);
    }

    @Override
    protected DBResourceAccessEvent newAttackAttemptEventOnAfterExecution(Attack attack, String query) {
        return new DBResourceAccessEvent("SQL Injection Attempt", attack,
                SQLQueryUtil.removeLiterals(query), ResourceAccessEvent.RESOURCE_ACCESS_STATUS.SUCCESS);
    }

    @Override
    protected DBResourceAccessEvent newAttackAttemptEventOnAfterExecution(Attack attack, String query,
                                                                          SQLError sqlError) {
        // For a failed execution, the event takes the code and message from the SQLError in place
        // of a status.
        return new DBResourceAccessEvent("SQL Injection Attempt", attack,
                SQLQueryUtil.removeLiterals(query), sqlError.getErrorCode(),
                sqlError.getErrorMessage());
    }

    @Override
    protected DBResourceAccessEvent newAttackEventOnAfterExecution(Attack attack, String query) {
        return new DBResourceAccessEvent("SQL Injection Attack", attack,
                SQLQueryUtil.removeLiterals(query), ResourceAccessEvent.RESOURCE_ACCESS_STATUS.SUCCESS);
    }

    @Override
    protected DBResourceAccessEvent newAttackEventOnAfterExecution(Attack attack, String query, SQLError sqlError) {
        // The same as the attempt overload above, except for the "SQL Injection Attack" label.
        return new DBResourceAccessEvent("SQL Injection Attack", attack,
                SQLQueryUtil.removeLiterals(query), sqlError.getErrorCode(),
                sqlError.getErrorMessage());
    }
}
