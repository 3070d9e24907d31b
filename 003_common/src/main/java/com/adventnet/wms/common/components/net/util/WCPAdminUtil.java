package com.adventnet.wms.common.components.net.util;

import com.adventnet.wms.common.CommonUtil;
import com.adventnet.wms.common.HttpConnection;
import com.adventnet.wms.common.components.net.WCPAPIDispatcher;
import com.adventnet.wms.common.components.net.WCPConfManager;

import java.util.ArrayList;
import java.util.Hashtable;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Talks to the WMS admin server of an api (the admin URL a connection pool is created with): the
 * dispatcher seeds (the servers a pool connects to) and the api's access token.
 * The admin server is called with GET and the parameters opr (wcpseeds or wcpaccesstoken), apiname,
 * prd, blog and for the seeds poolname and context; it answers in wrapped data: a list of server
 * addresses, or the token.
 */
public class WCPAdminUtil {

    private static final Logger LOGGER = Logger.getLogger(WCPAdminUtil.class.getName());

    private static String prd = null;
    private static final Hashtable<String, String> adminURLMap = new Hashtable<String, String>();
    private static final Hashtable<String, String> buildLogMap = new Hashtable<String, String>();

    public static void setPrd(String prdName) {
        prd = prdName;
    }

    public static void registerSecurity(String apiName, String adminURL, String buildLog) {
        if (apiName == null) {
            return;
        }
        if (!CommonUtil.isEmpty(adminURL)) {
            adminURLMap.put(apiName, adminURL);
        }
        if (buildLog != null) {
            buildLogMap.put(apiName, buildLog);
        }
    }

    /**
     * Asks the admin server of the api for the seeds of the pool and hands them to the pool.
     */
    public static void refreshWCPDispatcherSeedsList(String poolName, String apiName, String context) {
        Object seeds = callAdmin(apiName, "wcpseeds", poolName, context);
        if (seeds instanceof List && !((List) seeds).isEmpty()) {
            List<String> seedsList = new ArrayList<String>();
            for (Object seed : (List) seeds) {
                seedsList.add(String.valueOf(seed));
            }
            try {
                WCPAPIDispatcher.setSeedList(poolName, seedsList);
            } catch (Exception ex) {
                LOGGER.log(Level.WARNING, "WCPERR--> setting the seeds failed. poolName=" + poolName + " seeds=" + seedsList, ex);
            }
        }
    }

    /**
     * Fetches the access token of the api from its admin server; true if one was got.
     */
    public static boolean updateAccessToken(String apiName) {
        Object token = callAdmin(apiName, "wcpaccesstoken", null, null);
        if (token == null || CommonUtil.isEmpty(String.valueOf(token))) {
            return false;
        }
        WCPConfManager.setAccessToken(apiName, String.valueOf(token));
        return true;
    }

    public static String isNewEncryptionEnabled() {
        return "false";
    }

    private static Object callAdmin(String apiName, String opr, String poolName, String context) {
        String adminURL = apiName == null ? null : adminURLMap.get(apiName);
        if (adminURL == null) {
            LOGGER.fine("WCP--> no admin URL registered. apiName=" + apiName + " opr=" + opr);
            return null;
        }
        Hashtable<String, String> params = new Hashtable<String, String>();
        params.put("opr", opr);
        params.put("apiname", apiName);
        if (prd != null) {
            params.put("prd", prd);
        }
        if (buildLogMap.get(apiName) != null) {
            params.put("blog", buildLogMap.get(apiName));
        }
        if (poolName != null) {
            params.put("poolname", poolName);
        }
        if (context != null) {
            params.put("context", context);
        }
        try {
            return new HttpConnection(adminURL).doGet(params, null);
        } catch (Exception ex) {
            LOGGER.log(Level.WARNING, "WCPERR--> admin call failed. apiName=" + apiName + " opr=" + opr, ex);
            return null;
        }
    }
}
