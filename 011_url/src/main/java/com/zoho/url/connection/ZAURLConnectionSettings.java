/*
 * Hooks that a connection can be given for checks and network setup. Each has a default: no
 * private-IP check, no proxy, no custom trust managers. validateUrl rejects a URL whose host
 * resolves to a wildcard, loopback, link-local, site-local or multicast address.
 */
package com.zoho.url.connection;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Proxy;
import java.net.URL;

import javax.net.ssl.TrustManager;

public interface ZAURLConnectionSettings {

    default boolean needPrivateIpCheck() throws Exception {
        return false;
    }

    default void validateUrl(String url) throws Exception {
        URL url1 = new URL(url);
        if (isPrivateIp(url1.getHost())) {
            throw new IOException("Private ip found");
        }
    }

    default boolean isPrivateIp(String host) throws Exception {
        // Only the single address that getByName returns is tested, and an unresolvable host
        // throws.
        InetAddress inetAddress = InetAddress.getByName(host);
        return inetAddress.isAnyLocalAddress() || inetAddress.isLoopbackAddress() || inetAddress.isLinkLocalAddress()
                || inetAddress.isSiteLocalAddress() || inetAddress.isMulticastAddress();
    }

    default Proxy getProxy() throws Exception {
        return null;
    }

    default TrustManager[] getTrustManager() throws Exception {
        return null;
    }

}
