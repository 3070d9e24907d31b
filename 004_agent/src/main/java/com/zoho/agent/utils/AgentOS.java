/*
 * Identifies the operating system the agent runs on as an integer code. Each constant records,
 * when the class loads, whether commons-lang SystemUtils reports that platform, and UNKNOWN's flag
 * is always true.
 */
package com.zoho.agent.utils;

import java.util.EnumSet;

import org.apache.commons.lang3.SystemUtils;

public enum AgentOS
{
    WINDOWS(0, SystemUtils.IS_OS_WINDOWS),
    LINUX(1, SystemUtils.IS_OS_LINUX),
    MAC(2, SystemUtils.IS_OS_MAC),
    UNKNOWN(3, true);
    
    private final int osInt;
    private final boolean isCurrentPlatform;
    
    private AgentOS(int osInt, boolean isCurrentPlatform)
    {
        this.osInt = osInt;
        this.isCurrentPlatform = isCurrentPlatform;
    }
    
    /**
     * Scans constants in declaration order and returns the code of the first whose flag is set, so
     * WINDOWS 0, LINUX 1 and MAC 2 win over UNKNOWN 3, which is reached only when none of those
     * match.
     */
    public static int getOS()
    {
        return EnumSet.allOf(AgentOS.class).stream()
                                           .filter(os -> os.isCurrentPlatform)
                                           .findFirst().orElse(AgentOS.UNKNOWN)
                                           .osInt;
    }
    
    public int getOsInt()
    {
        return osInt;
    }
    
}
