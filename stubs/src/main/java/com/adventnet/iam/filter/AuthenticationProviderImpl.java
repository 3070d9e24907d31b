// Stand-in for the IAM (accounts) authentication provider: the public keys of the services it knows come from the
// settings iam.service.publickey.<service> and iam.service.publickey.<service>.<label>.
package com.adventnet.iam.filter;

public class AuthenticationProviderImpl {

    public String getServicePublicKey(String serviceName) {
        return System.getProperty("iam.service.publickey." + serviceName);
    }

    public String getServicePublicKey(String serviceName, String keyLabel) {
        return System.getProperty("iam.service.publickey." + serviceName + "." + keyLabel);
    }
}
