/*
 * Guards a file path against path traversal with two finders. One flags the path when it contains
 * a payload already detected at the request source, and the other collects attack taints attached
 * to the path object. For each finding it builds a FileResourceAccessEvent labelled as an attack
 * or an attempt, for before execution, successful execution, or execution that failed with an
 * error message. The parent decides which finder and which event factory is used.
 */
package com.zoho.waf.agent.resource.protection.pathtraversal;

import com.zoho.waf.agent.WAFAgentProxy;
import com.zoho.waf.agent.resource.protection.ResourceAccessProtector;
import com.zoho.waf.agent.resource.protection.ResourceAttackProtection;
import com.zoho.waf.core.attack.Attack;
import com.zoho.waf.core.attack.AttackMeta;
import com.zoho.waf.core.attack.protection.error.AttackProtectionErrorCode;
import com.zoho.waf.core.attack.protection.error.AttackProtectionException;
import com.zoho.waf.core.event.resource.FileResourceAccessEvent;
import com.zoho.waf.core.event.resource.ResourceAccessEvent;

import java.util.Collection;

public class PathTraversalProtector extends ResourceAccessProtector<String, String> {

    public PathTraversalProtector(WAFAgentProxy agentProxy, ResourceAttackProtection ssfAttackProtection,
                                 String path) throws AttackProtectionException {
        super(agentProxy, ssfAttackProtection, path);
    }

    @Override
    protected AttackMeta getAttackMeta() {
        return AttackMeta.PATH_TRAVERSAL;
    }

    @Override
    protected AttackProtectionErrorCode getAttackBlockErrorCode() {
        return AttackProtectionErrorCode.PATH_TRAVERSAL_ATTACK_BLOCKED;
    }

    @Override
    protected PayloadPresentStrategy<String> getPayloadPresentBasedAttackFinderStategry(String path) {
        return new PayloadPresentStrategy<String>(this.getDetectedAttacksAtSource(), path) {
            @Override
            protected boolean resourceCarriesPayload(String path, String payload) {
                // This is a plain case-sensitive substring test: a payload "../" matches "a/../b",
                // but it does not match a path that holds the same text in another encoding.
                return path.contains(payload);
            }
        };
    }

    @Override
    protected AttackTaintStrategy<String> getTaintBasedAttackFinderStrategy(String path) {
        return new AttackTaintStrategy<String>(path) {
            @Override
            protected Collection<Attack> getAttackTaintsFromResource(String path) {
                // The anonymous class reaches the protector's own getAttackTaintsFromObject
                // through the qualified this, so taints are looked up on the same path object that
                // was passed in.
                return PathTraversalProtector.this.getAttackTaintsFromObject(path);
            }
        };
    }

    @Override
    protected FileResourceAccessEvent newAttackEventOnBeforeExecution(Attack attack, String path) {
        // The null is cast to the status enum to pick the constructor that takes a status rather
        // than an error message string; no status is set because the access has not run yet.
        return new FileResourceAccessEvent("Path Traversal Attack", attack, path, (ResourceAccessEvent.RESOURCE_ACCESS_STATUS) null);
    }

    @Override
    protected FileResourceAccessEvent newAttackAttemptEventOnAfterExecution(Attack attack, String path) {
        // Attempt and attack events here differ only in their label; both record the path with
        // status SUCCESS.
        return new FileResourceAccessEvent("Path Traversal Attempt", attack, path, ResourceAccessEvent.RESOURCE_ACCESS_STATUS.SUCCESS);
    }

    @Override
    protected FileResourceAccessEvent newAttackAttemptEventOnAfterExecution(Attack attack, String path, String errorMessage) {
        // This overload records the error message from a failed access in place of a status.
        return new FileResourceAccessEvent("Path Traversal Attempt", attack, path, errorMessage);
    }

    @Override
    protected FileResourceAccessEvent newAttackEventOnAfterExecution(Attack attack, String path) {
        return new FileResourceAccessEvent("Path Traversal Attack", attack, path, ResourceAccessEvent.RESOURCE_ACCESS_STATUS.SUCCESS);
    }

    @Override
    protected FileResourceAccessEvent newAttackEventOnAfterExecution(Attack attack, String path, String errorMessage) {
        return new FileResourceAccessEvent("Path Traversal Attack", attack, path, errorMessage);
    }
}
