/*
 * Checks an API request's remote address against a RemoteIPProtectionRule. checkProtection wraps
 * the address in an IP backed by the agent proxy, then applies the Tor, internal-only and
 * malicious checks in that order. Each failed check throws an APIValidationException, and Tor and
 * malicious rejections are first recorded as blocked AppAPIAccessEvents with the transaction. Only
 * when all three pass is the optional IP rule evaluated, and its match result becomes the return
 * value.
 */
package com.zoho.waf.api.protection;

import com.zoho.waf.agent.WAFAPITransaction;
import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.core.type.IP;
import com.zoho.waf.api.error.APIParseException;
import com.zoho.waf.api.error.APIValidationErrorCode;
import com.zoho.waf.api.error.APIValidationException;
import com.zoho.waf.api.type.HttpAPIDefinition;
import com.zoho.waf.core.event.AppAPIAccessEvent;
import com.zoho.waf.core.parser.error.ParseErrorCode;
import com.zoho.waf.core.parser.error.ParseException;
import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.rule.RuleException;
import com.zoho.waf.core.validator.Validator;
import com.zoho.waf.core.validator.error.ValidationException;

import java.util.logging.Level;
import java.util.logging.Logger;

public class RemoteIPProtectionValidator extends APIProtectionValidator
{
    private static final Logger LOGGER = Logger.getLogger(RemoteIPProtectionValidator.class.getName());
    private static final String TOR_IP_ACCESS_BLOCKED = "Tor IP Access Blocked";
    private static final String MALICIOUS_IP_ACCESS_BLOCKED = "Malicious IP Access Blocked";

    public static final String GREY_LISTED_REMOTE_IP_EVENT_NAME = "Grey Listed Remote IP";
    public static final String BLACK_LISTED_REMOTE_IP_EVENT_NAME = "Black Listed Remote IP";
    public static final String NON_WHITE_LISTED_REMOTE_IP_EVENT_NAME = "Non White Listed Remote IP";

    private RemoteIPProtectionRule config;

    /**
     * Passed into every IP built here, so that IP's Tor, internal and malicious lookups go through
     * the agent.
     */
    WAFAgentProxy agentProxy;

    public RemoteIPProtectionValidator(WAFAgentProxy agentProxy, RemoteIPProtectionRule config, HttpAPIDefinition apiDefinition) {
        super(config, apiDefinition);
        this.agentProxy = agentProxy;
        this.config = config;
    }

    @Override
    public boolean checkProtection() throws APIParseException, APIValidationException, RuleException {
        String remoteIP = apiDefinition.getRemoteAddr();
        String uri = apiDefinition.getPath();
        String method = apiDefinition.getMethod();
        Rule remoteIpRule = config.getRemoteIPRule();

        IP ip = new IP(remoteIP, agentProxy);
        // Each flag is tested first, and && short-circuits, so ip.isTor() is only called when Tor
        // blocking is enabled; the same holds for the two checks below.
        if (config.isBlockTorAccess() && ip.isTor()) {
            LOGGER.log(Level.SEVERE, "API via tor access is not allowed. Http API : {0}, Method : {1}, Remote IP : {2}", new Object[] { uri, method, remoteIP });
            AppAPIAccessEvent apiAccessEvent = new AppAPIAccessEvent(TOR_IP_ACCESS_BLOCKED, apiDefinition);
            WAFAPITransaction.getInstance().trackBlockedEvent(apiAccessEvent);
            throw new APIValidationException(APIValidationErrorCode.TOR_ACCESS_NOT_ALLOWED);
        }

        // The internal-only failure is logged and thrown without tracking a blocked event, unlike
        // the Tor and malicious branches.
        if (config.isInternal() && !ip.isInternal()) {
            LOGGER.log(Level.SEVERE, "External Ips are not allowed ,Http API : {0}, Method : {1}, Remote IP : {2}", new Object[] { uri, method, remoteIP });
            throw new APIValidationException(APIValidationErrorCode.EXTERNAL_IP_NOT_ALLOWED);
        }

        if (config.isBlockMalicious() && ip.isMalicious()) {
            LOGGER.log(Level.SEVERE, "Malicious Ip not allowed ,Http API : {0}, Method : {1}, Remote IP : {2}", new Object[] { uri, method, remoteIP });
            AppAPIAccessEvent apiAccessEvent = new AppAPIAccessEvent(MALICIOUS_IP_ACCESS_BLOCKED, apiDefinition);
            WAFAPITransaction.getInstance().trackBlockedEvent(apiAccessEvent);
            throw new APIValidationException(APIValidationErrorCode.MALICIOUS_IP_NOT_ALLOWED);
        }

        // Without an IP rule, the request passes as soon as the flag checks have not thrown, so
        // the method returns true.
        if (remoteIpRule != null) {
            try {
                // Returns whether the IP matched the configured rule. A non-match returns false
                // rather than throwing, so the caller decides what to do with it.
                return Validator.validate(remoteIpRule, ip).isMatched();
            } catch (ParseException e) {
                LOGGER.log(Level.SEVERE, "Remote IP parsing failed with exception. Http API : {0}, Method : {1}, Remote-IP: {2}, exception {3}", new Object[] { uri, method, remoteIP, e });
                throw new APIParseException(ParseErrorCode.REMOTE_IP_PARSING_FAILED, e);
            } catch (ValidationException e) {
                LOGGER.log(Level.SEVERE, "Remote IP validation failed with exception. Http API : {0}, Method : {1}, Remote-IP: {2}, exception {3}", new Object[] { uri, method, remoteIP, e });
                throw new APIValidationException(APIValidationErrorCode.REMOTE_IP_VALIDATION_FAILED);
            }
        }
        return true;
    }
}
