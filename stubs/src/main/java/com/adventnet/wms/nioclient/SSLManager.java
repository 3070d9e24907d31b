// Stands in for the maker's WMS NIO client library (com.adventnet.wms.nioclient): the TLS setup of the
// client connections. The SSL context is the JDK's default one (its trust store is the JVM's, settable by
// javax.net.ssl.trustStore); a connection is made only to a host among the valid domains, when they are set.
package com.adventnet.wms.nioclient;

import java.security.GeneralSecurityException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Set;
import java.util.stream.Collectors;

import javax.net.ssl.SSLContext;

public class SSLManager {

    private static volatile Set<String> validDomains = Collections.emptySet();
    private static volatile SSLContext sslContext;

    private SSLManager() {
    }

    /** Comma separated host names the client may connect to. */
    public static void setValidDomains(String domains) {
        validDomains = domains == null ? Collections.emptySet()
                : Arrays.stream(domains.split(",")).map(String::trim).filter(d -> !d.isEmpty()).map(String::toLowerCase).collect(Collectors.toSet());
    }

    public static boolean isValidDomain(String host) {
        return validDomains.isEmpty() || (host != null && validDomains.contains(host.toLowerCase()));
    }

    public static void initializeClientManager() throws GeneralSecurityException {
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(null, null, null);
        sslContext = context;
    }

    public static SSLContext getSSLContext() throws GeneralSecurityException {
        if (sslContext == null) {
            initializeClientManager();
        }
        return sslContext;
    }
}
