package com.adventnet.iam.security;

import java.util.logging.Level;
import java.util.logging.Logger;

import org.roaringbitmap.longlong.Roaring64NavigableMap;

/**
 * This class is used to check whether a remote IP address is blacklisted or not.
 */
public class IPBlacklistUtil {
	
	static final Logger LOGGER = Logger.getLogger(IPBlacklistUtil.class.getName());
	
	public static Roaring64NavigableMap torIPBitMap;

	/**
	 * Method to compare entries in bitmap if remote address is found in blacklist
	 * 
	 * @param remoteIP Client's remote IP address
	 * 
	 * @return representing if remote address is found in blacklist
	 * 
	 */
	static boolean isBlacklistedIP(String remoteIP){
        if(SecurityUtil.isValid(remoteIP)) {
            // Non-IPv4 input, such as IPv6, is logged and treated as not blacklisted.
            if(!IPUtil.isValidIPv4(remoteIP)) {
                LOGGER.log(Level.WARNING, "Remote address : {0} is not IPv4 Format", remoteIP);
            }else if(!IPUtil.isPrivateIP(remoteIP)){
                // Only public IPv4 addresses are looked up. Until torIPBitMap is loaded, no
                // address counts as blacklisted.
                return (torIPBitMap != null) && torIPBitMap.contains(IPUtil.IP_LONG(remoteIP));
            }
        }
        return false;
	}
}
