/*
 * Rolling window that also issues a CAPTCHA on violation. While a challenge is pending every
 * request is refused, even after the lock time has passed. verifyHip clears the challenge on a
 * correct answer, replaces it with a fresh one on a wrong answer, and returns true when none is
 * pending.
 */
package com.zoho.waf.agent.ratelimiter.agent;

import com.zoho.waf.api.captcha.Captcha;
import com.zoho.waf.api.captcha.CaptchaProvider;
import com.zoho.waf.api.protection.rateLimitRule.RollingWindowRateLimitRule;

public class AgentRollingWindowHipLock extends AgentRollingWindow {

    public AgentRollingWindowHipLock(int threshold, int duration, int lockPeriod) {
        super(threshold, duration, lockPeriod);
    }

    public AgentRollingWindowHipLock(RollingWindowRateLimitRule rateLimitRule) {
        super(rateLimitRule);
    }

    @Override
    protected boolean preViolationCheck(long time) {
        // This stays true until verifyHip accepts an answer, since clearState is never reached
        // while this check refuses.
        if(captcha != null)
            return true;
        return super.preViolationCheck(time);
    }

    @Override
    protected void violationAction(long time) {
        super.violationAction(time);
        // Generated after the parent sets the lock, so the base class sees a non-null captcha and
        // puts the challenge in the lock info.
        captcha = generateHip();
    }

    @Override
    protected void clearState() {
        super.clearState();
        captcha = null;
    }

    private Captcha generateHip() {
        return CaptchaProvider.generateCAPTCHA(CaptchaProvider.CAPTCHA_PROVIDER.JCAPTCHA);
    }

    @Override
    public boolean verifyHip(String userHipCode) {
        // Read once, so the same challenge object is both checked and compared.
        Captcha oldCaptcha = captcha;
        if(oldCaptcha != null) {
            CaptchaProvider captchaProvider = oldCaptcha.getCaptchaProvider();
            if(captchaProvider.verifyCaptcha(oldCaptcha, userHipCode)) {
                captcha = null;
                return true;
            }
            else {
                captcha = generateHip();
                return false;
            }
        }
        return true;
    }

    public String getHipDigest() {
        return captcha.getCaptchaDigest();
    }
}
