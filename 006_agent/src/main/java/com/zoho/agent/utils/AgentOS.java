/*
 * Identifies the running operating system by a fixed integer code, using the platform flags of
 * commons-lang SystemUtils, which are evaluated once when the enum loads.
 */
package com.zoho.agent.utils;

import java.util.Arrays;

import org.apache.commons.lang3.SystemUtils;

public enum AgentOS {

    Windows(0, SystemUtils.IS_OS_WINDOWS),
    Linux(1, SystemUtils.IS_OS_LINUX),
    Mac(2, SystemUtils.IS_OS_MAC),
    /**
     * Flagged only when none of the three flags above holds.
     */
    Unknown(3, !SystemUtils.IS_OS_WINDOWS && !SystemUtils.IS_OS_LINUX && !SystemUtils.IS_OS_MAC);

    int osInt;
    boolean isCurrentPlatform;
    AgentOS(int os, boolean isCurrentPlatform) {
        this.osInt = os;
        this.isCurrentPlatform = isCurrentPlatform;
    }

    /**
     * Returns the code of the first constant flagged for this platform, in declaration order
     * (Windows 0, Linux 1, Mac 2), falling back to Unknown's 3.
     */
    public static int getOS() {
        return Arrays.stream(AgentOS.values()).filter(agentOS -> agentOS.isCurrentPlatform).findFirst().orElse(Unknown).osInt;
    }
}
