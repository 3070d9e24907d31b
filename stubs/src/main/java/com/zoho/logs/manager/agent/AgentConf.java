// Stand-in for the Zoho Logs agent configuration: the service whose logs are written, from the setting zohologs.service.
package com.zoho.logs.manager.agent;

public class AgentConf {

    public static final AgentConf globalConf = new AgentConf();

    public String getServiceName() {
        String service = System.getProperty("zohologs.service");
        if (service == null) {
            throw new IllegalStateException("zohologs.service is not set");
        }
        return service;
    }
}
