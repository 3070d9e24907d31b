/*
 * Keeps one report client per owner ZUID and uses it to send the agent's server calls. getInstance
 * looks up the client for a ZUID in a shared static map, or builds one with per-ZUID or default
 * credentials, server URL, proxy and read timeout. removeInstance drops a client so the next
 * lookup rebuilds it. Each task method goes through processRequest, which builds the HTTP method
 * with parameters and headers and sends it tagged with an action name. handleResponse then uses
 * that name to return either the response headers alone or the headers plus the body.
 */
package com.zoho.agent.framework;

import com.adventnet.zoho.client.report.ParseException;
import com.adventnet.zoho.client.report.ReportClient;
import com.adventnet.zoho.client.report.ServerException;
import com.zoho.agent.framework.communication.DataSenderConstants;
import com.zoho.agent.utils.AgentCommunicationUtil;
import com.zoho.agent.utils.AgentConstants;
import com.zoho.agent.utils.AgentTask;

import java.io.File;
import java.io.IOException;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.NameValuePair;

public class ZAClient extends ReportClient implements DataSenderConstants {

    private static final Logger LOGGER = Logger.getLogger(ZAClient.class.getName());
    /**
     * Client cache keyed by ZUID, where -1 is the key used when no OWNERZUID is configured; it is
     * shared by all threads, so new entries are created only while holding the class lock.
     */
    private static volatile ConcurrentHashMap<Long, ZAClient> zaClientMap = new ConcurrentHashMap<>();

    private ZAClient(String clientid, String clientsecret, String refreshToken) {
        super(clientid, clientsecret, refreshToken);
    }

    public static ZAClient getInstance() throws Exception {
        // A missing OWNERZUID maps to -1, which makes setClientVariable fall back to the default
        // credentials; a present value is trimmed first, so " 123 " gives 123, but a non-numeric
        // value throws NumberFormatException.
        Long ownerZuid = (AgentConstants.getAgentConfig().getProperty("OWNERZUID") != null)
                ? Long.parseLong(AgentConstants.getAgentConfig().getProperty("OWNERZUID").trim()) : -1L;
        return ZAClient.getInstance(ownerZuid);
    }

    public static ZAClient getInstance(Long ZUID) throws Exception {
        // Double-checked lookup: the unlocked check keeps the cached path lock-free, and the
        // second check inside the lock stops two threads that both saw null from each building a
        // client.
        if (zaClientMap.get(ZUID) == null) {
            synchronized (ZAClient.class) {
                if (zaClientMap.get(ZUID) == null) {
                    // setClientVariable puts the new client into this same map and returns it, so
                    // the assignment leaves the field pointing at the same object.
                    zaClientMap = setClientVariable(ZUID);
                }
            }
            // Runs whenever the first check saw no client, including for a thread that waited on
            // the lock while another thread built it; HTTPSOCKETREADTIMEOUT must hold an integer
            // or NumberFormatException is thrown.
            zaClientMap.get(ZUID).setReadTimeout(Integer.parseInt(AgentConstants.getAgentConfig().getProperty("HTTPSOCKETREADTIMEOUT")));
        }
        return zaClientMap.get(ZUID);
    }

    /**
     * After removal the next getInstance for this ZUID builds a new client, reading the
     * credentials, server URL, proxy and timeout again.
     */
    public static void removeInstance(Long ZUID) throws Exception {
        if (zaClientMap.get(ZUID) != null) {
            zaClientMap.remove(ZUID);
        }
    }

    private static ConcurrentHashMap<Long, ZAClient> setClientVariable(Long zuid) {
        String clientId;
        String clientSecret;
        String refreshToken;
        // Per-ZUID credentials are used only when the ZUID is not -1 and a client id is stored for
        // it; otherwise the default credentials are used, and that client is still cached under
        // this ZUID.
        if (zuid != -1 && AgentCommunicationUtil.getClientID(zuid) != null) {
            clientId = AgentCommunicationUtil.getClientID(zuid);
            clientSecret = AgentCommunicationUtil.getClientSecret(zuid);
            refreshToken = AgentCommunicationUtil.getRefreshToken(zuid);
        } else {
            LOGGER.log(Level.INFO, "OAuth Client details not found. So setting default client details for ZUID : {0} ", zuid);
            clientId = AgentCommunicationUtil.getClientID();
            clientSecret = AgentCommunicationUtil.getClientSecret();
            refreshToken = AgentCommunicationUtil.getRefreshToken();
        }
        ZAClient zaClient = new ZAClient(clientId, clientSecret, refreshToken);
        zaClient.setReportServerURL(AgentCommunicationUtil.getServerURL());
        if (AgentCommunicationUtil.isProxyNeeded()) {
            // The proxy port is parsed as an int, so a non-numeric port throws
            // NumberFormatException before the client reaches the cache.
            zaClient.setProxy(AgentCommunicationUtil.getProxyHost(), Integer.parseInt(AgentCommunicationUtil.getProxyPort()), AgentCommunicationUtil.getProxyUser(), AgentCommunicationUtil.getProxyPassword(), "BOTH");
        }
        zaClientMap.put(zuid, zaClient);
        return zaClientMap;
    }

    /**
     * Like the task methods below, this only supplies its AgentTask name and the XML response type
     * to processRequest; in handleResponse that name decides whether the caller gets headers only
     * or headers and body.
     */
    public HashMap<?, ?> registerAgent(String tableURI, Map<?, ?> paramValues, NameValuePair[] headerValues) throws IOException, ServerException, ParseException {
        return processRequest(tableURI, paramValues, headerValues, AgentTask.REGISTERAGENT.name(), "XML");
    }

    public HashMap<?, ?> configDataReceiver(String tableURI, Map<?, ?> paramValues, NameValuePair[] headerValues) throws IOException, ServerException, ParseException {
        return processRequest(tableURI, paramValues, headerValues, AgentTask.CONFIGDATARECEIVER.name(), "XML");
    }

    public HashMap<?, ?> agentStatusCheck(String tableURI, Map<?, ?> paramValues, NameValuePair[] headerValues) throws IOException, ServerException, ParseException {
        return processRequest(tableURI, paramValues, headerValues, AgentTask.AGENTSTATUSCHECK.name(), "XML");
    }

    public HashMap<?, ?> taskDataSender(String tableURI, Map<?, ?> paramValues, NameValuePair[] headerValues) throws IOException, ServerException, ParseException {
        return processRequest(tableURI, paramValues, headerValues, AgentTask.TASKDATASENDER.name(), "XML");
    }

    public HashMap<?, ?> updateDownloader(String tableURI, Map<?, ?> paramValues, NameValuePair[] headerValues) throws IOException, ServerException, ParseException {
        return processRequest(tableURI, paramValues, headerValues, AgentTask.UPDATEDOWNLOADER.name(), "XML");
    }

    /**
     * The action is logged and passed to sendRequest, and handleResponse matches it to pick the
     * response shape; the result is cast to HashMap, which fits the maps that getHeaders and
     * getResponseAsMap build.
     */
    public HashMap<?, ?> processRequest(String tableURI, Map<?, ?> paramValues, NameValuePair[] headerValues, String action, String responseType) throws IOException, ServerException, ParseException {
        LOGGER.log(Level.INFO, "[ Processing Request ] - {0}", action);
        HttpClient client = getClient(tableURI);
        HttpMethod meth = AgentCommunicationUtil.addParamsAndHeaders(tableURI, responseType, paramValues, headerValues);
        return (HashMap) sendRequest(client, meth, action, null);
    }

    public HashMap<?, ?> logFileUploader(String tableURI, Map<?, ?> paramValues, NameValuePair[] headerValues, File logFile) throws IOException, ServerException, ParseException {
        LOGGER.log(Level.INFO, "[ Processing Request ] - Log Flie Uploader");
        HttpClient client = getClient(tableURI);
        // Uses the overload of addParamsAndHeaders that also attaches logFile; LOGFILEUPLOADER is
        // in the headers-only group in handleResponse, so the result holds only the response
        // headers.
        HttpMethod meth = AgentCommunicationUtil.addParamsAndHeaders(tableURI, "XML", paramValues, headerValues, logFile);
        return (HashMap) sendRequest(client, meth, AgentTask.LOGFILEUPLOADER.name(), null);
    }

    public HashMap<?, ?> getDMSDomains(String tableURI, Map<?, ?> paramValues, NameValuePair[] headerValues) throws IOException, ServerException, ParseException {
        return processRequest(tableURI, paramValues, headerValues, AgentTask.GETDMSDOMAINS.name(), "XML");
    }

    public HashMap<?, ?> notifyUpdateFailure(String tableURI, Map<?, ?> paramValues, NameValuePair[] headerValues) throws IOException, ServerException, ParseException {
        return processRequest(tableURI, paramValues, headerValues, AgentTask.AGENTUPDATEFAILURENOTIFIER.name(), "XML");
    }

    public HashMap<?, ?> checkJreUpdate(String tableURI, Map<?, ?> paramValues, NameValuePair[] headerValues) throws IOException, ServerException, ParseException {
        return processRequest(tableURI, paramValues, headerValues, AgentTask.CHECKJREUPDATE.name(), "XML");
    }

    public HashMap<?, ?> getProxyMsg(String tableURI, Map<?, ?> paramValues, NameValuePair[] headerValues) throws IOException, ServerException, ParseException {
        return processRequest(tableURI, paramValues, headerValues, AgentTask.GETPROXYMESSAGE.name(), "XML");
    }

    public HashMap<?, ?> updateMonitorStatus(String tableURI, Map<?, ?> paramValues, NameValuePair[] headerValues) throws IOException, ServerException, ParseException {
        return processRequest(tableURI, paramValues, headerValues, AgentTask.AGENTMONITOR.name(), "XML");
    }

    @Override
    protected Object handleResponse(HttpMethod method, String action, Object callBackData) {
        try {
            // Actions whose result is carried in the response headers; for REGISTERAGENT, for
            // example, the caller gets a map of header name to value and the body is not read
            // here.
            if (Arrays.stream(new AgentTask[]{AgentTask.REGISTERAGENT, AgentTask.TASKDATASENDER, AgentTask.LOGFILEUPLOADER, AgentTask.UPDATEDOWNLOADER, AgentTask.CHECKJREUPDATE}).anyMatch((value) -> value.name().equals(action))) {
                return getHeaders(method);
            } else if (Arrays.stream(new AgentTask[]{AgentTask.CONFIGDATARECEIVER, AgentTask.AGENTSTATUSCHECK, AgentTask.GETDMSDOMAINS, AgentTask.AGENTUPDATEFAILURENOTIFIER, AgentTask.GETPROXYMESSAGE, AgentTask.AGENTMONITOR}).anyMatch((value) -> value.name().equals(action))) {
                return getResponseAsMap(method);
            }
            return super.handleResponse(method, action, callBackData);
        } catch (Exception e) {
            // A failure while reading the response is logged and becomes a null result instead of
            // an exception, so callers of the task methods must handle null.
            LOGGER.log(Level.SEVERE, "Error occurred while handling the response", e);
        }
        return null;
    }

    public Map<?, ?> getHeaders(HttpMethod method) {
        Map headerMap = new HashMap<String, String>();
        Header[] headers = method.getResponseHeaders();
        // Headers are flattened into name to value; if a name appears twice, the later header's
        // value replaces the earlier one.
        for (Header header : headers) {
            headerMap.put(header.getName(), header.getValue());
        }
        return headerMap;
    }

    public String getResponseString(HttpMethod method) throws Exception {
        return method.getResponseBodyAsString();
    }

    public Map<?, ?> getResponseAsMap(HttpMethod method) throws Exception {
        HashMap resMap = new HashMap();
        HashMap<?, ?> resHeaderMap = (HashMap) getHeaders(method);
        String resString = getResponseString(method);
        resMap.put("RESPONSE_HEADER", resHeaderMap);
        resMap.put("RESPONSE_STRING", resString);
        return resMap;
    }

}
