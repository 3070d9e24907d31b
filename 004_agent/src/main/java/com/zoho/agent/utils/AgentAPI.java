/*
 * Names each agent server endpoint and holds its servlet path, which starts with a slash and
 * carries no scheme, host or port.
 */
package com.zoho.agent.utils;

public enum AgentAPI {

    REGISTER_AGENT("/servlets/ZRAgentServlet/RegisterZRAgent"),
    CONFIG_DATA_RECEIVER("/servlets/ZRAgentServlet/TaskDataReceiver"),
    FILE_UPLOADER("/servlets/ZRAgentServlet/DataAgentHandler"),
    TASK_DATA_SENDER("/servlets/ZRAgentServlet/TaskResponseHandler"),
    AGENT_UPDATE("/servlets/ZRAgentServlet/UpdateAgent"),
    GET_DMS_DOMAIN("/servlets/ZRAgentServlet/GetDmsDomains"),
    GET_PROXY_MESSAGE("/servlets/ZRAgentServlet/GetProxyMessage"),
    AGENT_STATUS_CHECK("/servlets/ZRAgentServlet/ZRAgentStatusCheck"),
    AGENT_META_QUERY_READER("/servlets/ZRAgentServlet/AgentMetaQueryReader"),
    UPDATE_MONITOR_STATUS("/servlets/ZRAgentServlet/AgentMonitorStatus"),
    AGENT_UPDATE_FAILURE_NOTIFIER("/servlets/ZRAgentServlet/AgentUpdateFailureNotifier");
    
    /**
     * A relative path, so a full request URL needs a base such as the one built by
     * AgentCommunicationUtil.getServerURL in front of it.
     */
    private final String url;

    private AgentAPI(String url)
    {
        this.url = url;
    }
    
    public String getUrl()
    {
        return url;
    }
}
