/*
 * Decides whether a blocking rule action actually throws. When a request is handled, doAction
 * passes it to the parent ThrowAction only if isActiveMode reports true, so a passive action, or
 * an active one still inside its activation delay, lets the request through. The constructor reads
 * the mode and delay settings from a DataFormat and computes a first activated flag. isActiveMode
 * rechecks the delay on each call and latches the flag once it turns true. getData writes the
 * settings back, including the start time, so a rebuilt action resumes the same delay.
 */
package com.zoho.waf.core.rule.action;

import com.zoho.waf.core.rule.Rule;
import com.zoho.waf.core.rule.action.error.ActionErrorCode;
import com.zoho.waf.core.rule.action.error.ActionException;
import com.zoho.waf.core.validator.ValidationResult;
import com.zoho.waf.core.validator.error.ValidationException;
import com.zoho.waf.util.StringUtil;
import com.zoho.waf.util.WAFCommonUtil;
import com.zoho.waf.util.format.DataFormat;
import com.zoho.waf.util.format.FormatFactory;

import java.util.logging.Level;
import java.util.logging.Logger;

public class BlockAction extends ThrowAction {

    private static final Logger LOGGER = Logger.getLogger(BlockAction.class.getName());

    private static final String BLOCK_MODE_STRING       = "BLOCK_MODE";
    private static final String ACTIVATION_DELAY        = "ACTIVATION_DELAY";
    private static final String ACTIVATION_DELAY_EXPIRY = "ACTIVATION_DELAY_EXPIRY";
    private static final String ACTIVATION_DELAY_START_TIME = "ACTIVATION_DELAY_START_TIME";

    private enum BLOCK_MODE {
        ACTIVE, PASSIVE
    }

    /**
     * Fixed at construction; ACTIVE when the config has no BLOCK_MODE entry.
     */
    private final BLOCK_MODE blockMode;
    /**
     * In these three fields -1 means not configured. Delay and start time are milliseconds,
     * because the start time is added to the delay and compared with System.currentTimeMillis; the
     * expiry is an absolute epoch-millisecond time.
     */
    private int activationDelay = -1;
    private long activationDelayExpiry = -1L;
    private long activationDelayStartTime = -1L;
    /**
     * Latches: once true it is never reset, so later calls skip the time checks. It stays false in
     * PASSIVE mode.
     */
    private boolean isActivated;

    public BlockAction(DataFormat dataFormat) throws ActionException {
        super(dataFormat);
        matchCriteria = true;
        String blockModeAsString = dataFormat.getString(BLOCK_MODE_STRING);
        if (blockModeAsString != null) {
            // Enum.valueOf throws IllegalArgumentException for any text that, after upper-casing,
            // is neither ACTIVE nor PASSIVE.
            blockMode = BLOCK_MODE.valueOf(StringUtil.toUpperCase(blockModeAsString));
        }
        else {
            blockMode = BLOCK_MODE.ACTIVE;
        }
        if (blockMode == BLOCK_MODE.ACTIVE) {
            activationDelay = WAFCommonUtil.toInt(dataFormat.get(ACTIVATION_DELAY));
            if (activationDelay != -1) {
                activationDelayExpiry = WAFCommonUtil.toLong(dataFormat.get(ACTIVATION_DELAY_EXPIRY));
                // A delay without an absolute expiry is rejected, so every configured delay has a
                // fixed latest activation time.
                if (activationDelayExpiry == -1L) {
                    LOGGER.log(Level.SEVERE, "Invalid or No activation delay expiry provided, it is mandatory to configure when activation delay configured. Action Name: {0}, Activation Delay: {1}", new Object[] {getName(), getActivationDelay()});
                    throw new ActionException(ActionErrorCode.INVALID_ACTIVATION_DELAY);
                }
                activationDelayStartTime = WAFCommonUtil.toLong(dataFormat.get(ACTIVATION_DELAY_START_TIME));
                if (activationDelayStartTime == -1L) {
                    // Without a stored start time the delay counts from construction. getData
                    // saves this value, so a reload keeps the original start.
                    activationDelayStartTime = System.currentTimeMillis();
                }
                // Example with start 1000, delay 500 and expiry 5000: at 1400 neither check holds
                // and isActivated stays false; at 1600 the delay is exceeded because 1600 > 1500.
                isActivated = isActivationDelayExpired(System.currentTimeMillis()) || isActivationDelayExceeded(System.currentTimeMillis());
            }
            else {
                isActivated = true;
            }
        }
    }

    @Override
    public ACTION_TYPE getType() {
        return ACTION_TYPE.BLOCK;
    }

    public BLOCK_MODE getBlockMode() {
        return blockMode;
    }

    public int getActivationDelay() {
        return activationDelay;
    }

    public long getActivationDelayExpiry() {
        return activationDelayExpiry;
    }

    public boolean isActiveMode() {
        if (getBlockMode() == BLOCK_MODE.ACTIVE) {
            if (isActivated) {
                return true;
            }
            else if (getActivationDelay() != -1) {
                long currentTimeMillies = System.currentTimeMillis();
                if (isActivationDelayExpired(currentTimeMillies)) {
                    isActivated = true;
                    LOGGER.log(Level.INFO, "Active mode is activated as delay expired. Action Name: {0}, Expiry: {1}, Activated Time: {2}", new Object[] {getName(), getActivationDelayExpiry(), currentTimeMillies});
                    return isActivated;
                }
                else if (isActivationDelayExceeded(currentTimeMillies)) {
                    LOGGER.log(Level.INFO, "Active mode is activated as delay exceeded. Action Name: {0}, Start Time: {1}, Delay: {2}, Activated Time: {3}", new Object[] {getName(), activationDelayStartTime, getActivationDelay(), currentTimeMillies});
                    isActivated = true;
                    return isActivated;
                }
            }
        }
        return false;
    }

    private boolean isActivationDelayExceeded(long currentTimeMillies) {
        // Strictly greater, so the instant start + delay itself still counts as inside the delay.
        return (currentTimeMillies > activationDelayStartTime + getActivationDelay());
    }

    private boolean isActivationDelayExpired(long currentTimeMillies) {
        // Inclusive, unlike the delay check: activation happens at the expiry instant itself.
        return (currentTimeMillies >= getActivationDelayExpiry());
    }

    @Override
    public void doAction(Object input, Rule rule, ValidationResult result) throws ValidationException {
        if (isActiveMode()) {
            super.doAction(input, rule, result);
        }
    }

    @Override
    public DataFormat getData(FormatFactory formatter) {
        DataFormat data = super.getData(formatter);
        // Only non-default values are written, so reading this data back through the constructor
        // gives the same settings.
        if (getBlockMode() != BLOCK_MODE.ACTIVE) {
            data.put(BLOCK_MODE_STRING, getBlockMode());
        }
        if (getActivationDelay() != -1) {
            data.put(ACTIVATION_DELAY, getActivationDelay());
        }
        if (getActivationDelayExpiry() != -1L) {
            data.put(ACTIVATION_DELAY_EXPIRY, getActivationDelayExpiry());
        }
        if (activationDelayStartTime != -1L) {
            data.put(ACTIVATION_DELAY_START_TIME, activationDelayStartTime);
        }
        return data;
    }
}
