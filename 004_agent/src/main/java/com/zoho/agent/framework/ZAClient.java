package com.zoho.agent.framework;

import com.adventnet.zoho.client.report.ParseException;
import com.adventnet.zoho.client.report.ReportClient;
import com.adventnet.zoho.client.report.ReportClientHelper;
import com.adventnet.zoho.client.report.ServerException;
import com.zoho.agent.framework.communication.DataSenderConstants;
import com.zoho.agent.system.duckdb.AgentConfigCache;
import com.zoho.agent.utils.AgentCommunicationUtil;
import com.zoho.agent.utils.AgentTask;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.http.Header;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpRequestBase;
import org.apache.http.impl.client.HttpClientBuilder;

/**
 * ReportClient subclass with one cached instance per ZUID, each carrying that ZUID's OAuth
 * credentials, server URL and proxy settings.
 */
public class ZAClient extends ReportClient implements DataSenderConstants{
    private static final Logger LOGGER = Logger.getLogger(ZAClient.class.getName());
    /**
     * Keyed by ZUID, with -1 used when no owner ZUID is configured. ConcurrentHashMap accepts no
     * null keys, so callers must pass a non-null ZUID.
     */
    private static volatile ConcurrentHashMap<Long, ZAClient> zaClientMap = new ConcurrentHashMap<>();

    private ZAClient(String clientId, String clientSecret, String refreshToken) {
        super(clientId, clientSecret, refreshToken);
    }

    /**
     * Returns the ZAClient instance for the configured owner ZUID, or for -1
     * when no owner ZUID is configured
     *
     * @throws Exception if the client could not be created
     */
    public static ZAClient getInstance() throws Exception {
        // OWNERZUID is trimmed before parsing, so " 123 " resolves to 123. A value that is not a
        // number throws NumberFormatException to the caller.
        Long ownerZuId = AgentConfigCache.getConfigProperty("OWNERZUID", null) != null ? Long.parseLong(AgentConfigCache.getConfigProperty("OWNERZUID").trim()) : -1;
        return getInstance(ownerZuId);
    }

    public static ZAClient getInstance(Long zuId) throws Exception {
        // Double-checked creation: the lock is taken only on a miss. The inner re-check keeps two
        // threads from building separate clients for one ZUID.
        if(zaClientMap.get(zuId) == null) {
            synchronized(ZAClient.class) {
                if( zaClientMap.get(zuId) == null ) {
                    // setClientVariable inserts into zaClientMap itself and returns that same map,
                    // so this assignment leaves the field on the same map.
                    zaClientMap = setClientVariable(zuId);
                }
            }
            // Runs for every thread that saw the miss, including one whose client was built by
            // another thread. HTTPSOCKETREADTIMEOUT must hold an integer, or parseInt throws here.
            zaClientMap.get(zuId).setReadTimeout(Integer.parseInt(AgentConfigCache.getConfigProperty("HTTPSOCKETREADTIMEOUT")));
        }
        return zaClientMap.get(zuId);
    }

    /**
     * Dropping the entry makes the next getInstance build a new client, rereading credentials,
     * server URL and proxy settings.
     */
    public static void removeInstance(Long zuId) throws Exception {
        if(zaClientMap.get(zuId) != null) {
            zaClientMap.remove(zuId);
        }
    }

    /**
     * Credentials are resolved in this order: the ZUID's own OAuth client, then the owner ZUID's,
     * then the default client. The map entry is added before returning.
     */
    private static ConcurrentHashMap<Long, ZAClient> setClientVariable(Long zuId) {
        String clientId;
        String clientSecret;
        String refreshToken;
        // Only the client ID decides which branch is taken; secret and refresh token are read as
        // they come. A -1 ZUID never takes this branch. The ZUID is unboxed here, so it must be
        // non-null.
        if(zuId != -1 && AgentCommunicationUtil.getClientID(zuId) != null) {
            clientId = AgentCommunicationUtil.getClientID(zuId);
            clientSecret = AgentCommunicationUtil.getClientSecret(zuId);
            refreshToken = AgentCommunicationUtil.getRefreshToken(zuId);
        }
        else if(AgentConfigCache.getConfigProperty("OWNERZUID") != null && AgentCommunicationUtil.getClientID(Long.parseLong(AgentConfigCache.getConfigProperty("OWNERZUID"))) != null) {
            LOGGER.log(Level.INFO,"User OAuth Client details not found. So setting Owner client details for ZUID : {0} ",zuId);
            Long ownerZuid = Long.parseLong(AgentConfigCache.getConfigProperty("OWNERZUID"));
            clientId = AgentCommunicationUtil.getClientID(ownerZuid);
            clientSecret = AgentCommunicationUtil.getClientSecret(ownerZuid);
            refreshToken = AgentCommunicationUtil.getRefreshToken(ownerZuid);
        }
        else {
            LOGGER.log(Level.INFO,"OAuth Client details not found. So setting default client details for ZUID : {0} ",zuId);
            clientId = AgentCommunicationUtil.getClientID();
            clientSecret = AgentCommunicationUtil.getClientSecret();
            refreshToken = AgentCommunicationUtil.getRefreshToken();
        }
        ZAClient zaClient = new ZAClient(clientId, clientSecret , refreshToken);
        // URL and proxy are fixed when the client is built. Later config changes reach a cached
        // client only after removeInstance.
        zaClient.setReportServerURL(AgentCommunicationUtil.getServerURL());
        if(AgentCommunicationUtil.isProxyNeeded()) {
            // The proxy port must parse as an integer, or client creation fails.
            zaClient.setProxy(AgentCommunicationUtil.getProxyHost(), Integer.parseInt(AgentCommunicationUtil.getProxyPort()), AgentCommunicationUtil.getProxyUser(), AgentCommunicationUtil.getProxyPassword(),"BOTH");
        }
        zaClientMap.put(zuId,  zaClient);
        return zaClientMap;
    }

    /**
     * Method to register Agent with ZACN Server
     *
     * @param tableURI    - The zoho zacn service url
     * @param paramValues - Parameter required while registering agent
     * @return HashMap
     * @throws IOException
     * @throws ServerException
     * @throws ParseException
     */
    public HashMap<?, ?> registerAgent(String tableURI, Map<?, ?> paramValues) throws IOException, ServerException, ParseException {
        return processRequest(tableURI, paramValues, AgentTask.REGISTERAGENT.name(), "XML");
    }

    /**
     * Method to get DataReceiver Configuration
     *
     * @param tableURI    - The zoho zacn service url
     * @param paramValues - Parameter required to get receiver configuration
     * @return HashMap
     * @throws IOException
     * @throws ServerException
     * @throws ParseException
     */
    public HashMap<?, ?> configDataReceiver(String tableURI, Map<?, ?> paramValues) throws IOException, ServerException, ParseException {
        return processRequest(tableURI, paramValues, AgentTask.CONFIGDATARECEIVER.name(), "XML");
    }

    /**
     * Method to check the Agent status
     *
     * @param tableURI    - The zoho zacn service url
     * @param paramValues - Parameter required to check the Agent status
     * @return HashMap
     * @throws IOException
     * @throws ServerException
     * @throws ParseException
     */
    public HashMap<?, ?> agentStatusCheck(String tableURI, Map<?, ?> paramValues) throws IOException, ServerException, ParseException {
        return processRequest(tableURI, paramValues, AgentTask.AGENTSTATUSCHECK.name(), "XML");
    }

    /**
     * Method to send the Resource utilised data
     *
     * @param tableURI    - The zoho zacn service url
     * @param paramValues - Parameter required to send the resource utilised data
     * @return HashMap
     * @throws IOException
     * @throws ServerException
     * @throws ParseException
     */
    public HashMap<?, ?> taskDataSender(String tableURI, Map<?, ?> paramValues) throws IOException, ServerException, ParseException {
        return processRequest(tableURI, paramValues, AgentTask.TASKDATASENDER.name(), "XML");
    }

    /**
     * Method to download the latest Agent update
     *
     * @param tableURI    - The zoho zacn service url
     * @param paramValues - Parameter required to download the latest Agent update
     * @return HashMap
     * @throws IOException
     * @throws ServerException
     * @throws ParseException
     */
    public HashMap<?, ?> updateDownloader(String tableURI, Map<?, ?> paramValues) throws IOException, ServerException, ParseException {
        return processRequest(tableURI, paramValues, AgentTask.UPDATEDOWNLOADER.name(), "XML");
    }

    /**
     * Method to process any action specified in the given action variable
     *
     * @param tableURI     - The zoho zacn service url
     * @param paramValues - Parameters required to process the any given action
     * @param action       - The action to be processed
     * @param responseType - The response type expected from the server
     * @return HashMap
     * @throws IOException
     * @throws ServerException
     * @throws ParseException
     */
    public HashMap<?, ?> processRequest(String tableURI, Map<?, ?> paramValues,
                                        String action, String responseType) throws IOException, ServerException, ParseException {
        // Sends the request with no attached file and no callback data. The cast holds because
        // handleResponseForAgent returns a HashMap or null for the listed actions, so callers must
        // handle null.
        LOGGER.log(Level.INFO, "[ Processing Request ] - {0}", action);
        HttpClientBuilder client = getClientBuilder(tableURI);
        HttpPost meth = AgentCommunicationUtil.addParams(tableURI, action, responseType, paramValues, null);
        return (HashMap<?, ?>) sendRequestForAgent(client, meth, action, null);
    }

    /**
     * Method to Upload the Agent Data to ZACN server
     *
     * @param tableURI    - The zoho zacn service url
     * @param paramValues - Parameters required to upload the Agent data
     * @param logFile     - The file to upload
     * @return HashMap
     * @throws IOException
     * @throws ServerException
     * @throws ParseException
     */
    public HashMap<?, ?> logFileUploader(String tableURI, Map<?, ?> paramValues, File logFile) throws IOException, ServerException, ParseException {
        LOGGER.log(Level.INFO, "[ Processing Request ] - Log File Uploader");
        HttpClientBuilder client = getClientBuilder(tableURI);
        HttpPost meth = AgentCommunicationUtil.addParams(tableURI, AgentTask.LOGFILEUPLOADER.name(), "XML", paramValues, logFile);
        return (HashMap<?, ?>) sendRequestForAgent(client, meth, AgentTask.LOGFILEUPLOADER.name(), null);
    }

    public HashMap<?, ?> metaQueryReader(String tableURI, Map<?, ?> paramValues, String metaFile) throws IOException, ServerException, ParseException {
        LOGGER.log(Level.INFO, "[ Processing Request ] - Meta Query Reader");
        HttpClientBuilder client = getClientBuilder(tableURI);
        // The path is wrapped as given, with no existence check here.
        HttpPost meth = AgentCommunicationUtil.addParams(tableURI, AgentTask.AGENTMETAQUERYREADER.name(), "XML", paramValues, new File(metaFile));
        return (HashMap<?, ?>) sendRequestForAgent(client, meth, AgentTask.AGENTMETAQUERYREADER.name(), null);
    }

    /**
     * Method to get configured data center domains
     *
     * @param tableURI    - Url of the data sender
     * @param paramValues - Parameters required to get data center domains
     * @return HashMap
     * @throws IOException
     * @throws ServerException
     * @throws ParseException
     */
    public HashMap<?, ?> getDMSDomains(String tableURI, Map<?, ?> paramValues) throws IOException, ServerException, ParseException {
        return processRequest(tableURI, paramValues, AgentTask.GETDMSDOMAINS.name(), "XML");
    }

    /**
     * Method to notify Agent Update Failure details to ZACN server
     *
     * @param tableURI    - Url of the data sender
     * @param paramValues - Parameters required to notify Agent Update Failure details to ZACN server
     * @return HashMap
     * @throws IOException
     * @throws ServerException
     * @throws ParseException
     */
    public HashMap<?, ?> notifyUpdateFailure(String tableURI, Map<?, ?> paramValues) throws IOException, ServerException, ParseException {
        return processRequest(tableURI, paramValues, AgentTask.AGENTUPDATEFAILURENOTIFIER.name(), "XML");
    }

    /**
     * Method to check if any updation is required for JRE in Agent
     *
     * @param tableURI    - Url of the data sender
     * @param paramValues - Parameters required to check JRE version
     * @return HashMap
     * @throws IOException
     * @throws ServerException
     * @throws ParseException
     */
    public HashMap<?, ?> checkJreUpdate(String tableURI, Map<?, ?> paramValues) throws IOException, ServerException, ParseException {
        return processRequest(tableURI, paramValues, AgentTask.CHECKJREUPDATE.name(), "XML");
    }

    public HashMap<?, ?> getProxyMsg(String tableURI, Map<?, ?> paramValues) throws IOException, ServerException, ParseException {
        return processRequest(tableURI, paramValues, AgentTask.GETPROXYMESSAGE.name(), "XML");
    }

    public HashMap<?, ?> updateMonitorStatus(String tableURI, Map<?, ?> paramValues) throws IOException, ServerException, ParseException {
        return processRequest(tableURI, paramValues, AgentTask.AGENTMONITOR.name(), "XML");
    }

    /**
     * Dispatches on the action name. Upload and update style actions return only response headers
     * and leave the body unread. Query style actions return headers plus the body string. Any
     * other action goes to ReportClient. Any exception is logged and turned into a null result.
     */
    protected Object handleResponseForAgent(HttpRequestBase request, Header[] headers, InputStream responseAsStream, String action, Object callBackData) throws IOException, ParseException {
        try {
            if (Arrays.stream(new AgentTask[]{AgentTask.REGISTERAGENT, AgentTask.TASKDATASENDER,
                            AgentTask.LOGFILEUPLOADER, AgentTask.UPDATEDOWNLOADER, AgentTask.CHECKJREUPDATE, AgentTask.AGENTMETAQUERYREADER})
                    .anyMatch(value -> value.name().equals(action))) {
                return getHeaders(headers);
            } else if (Arrays.stream(new AgentTask[]{AgentTask.CONFIGDATARECEIVER, AgentTask.AGENTSTATUSCHECK,
                            AgentTask.GETDMSDOMAINS, AgentTask.AGENTUPDATEFAILURENOTIFIER, AgentTask.GETPROXYMESSAGE, AgentTask.AGENTMONITOR})
                    .anyMatch(value -> value.name().equals(action))) {
                return getResponseAsMap(headers, responseAsStream);
            } else {
                return super.handleResponse(request, responseAsStream, action, callBackData);
            }
        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error occurred while handling the response", e);
        }
        return null;
    }

    /**
     * headers must be non-null. When a header name repeats, the last value wins, so two Set-Cookie
     * headers leave only the second.
     */
    public Map<?, ?> getHeaders(Header[] headers) {
        HashMap<String, String> headerMap = new HashMap<>();
        for (Header header : headers) {
            headerMap.put(header.getName(), header.getValue());
        }
        return headerMap;
    }

    /**
     * Returns headers under RESPONSE_HEADER and the whole body as a string under RESPONSE_STRING.
     */
    public Map<?, ?> getResponseAsMap(Header[] headers, InputStream responseAsStream) throws Exception {
        HashMap resMap = new HashMap();
        HashMap<?, ?> resHeaderMap = (HashMap<?, ?>) getHeaders(headers);
        String resString = ReportClientHelper.getStringResponse(responseAsStream);
        resMap.put(RESPONSE_HEADER, resHeaderMap);
        resMap.put(RESPONSE_STRING, resString);
        return resMap;
    }
}
