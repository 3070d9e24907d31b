package com.adventnet.wms.common.stats.influx;

import com.adventnet.wms.common.HttpConnection;

import java.io.ByteArrayOutputStream;
import java.net.URLEncoder;
import java.util.Hashtable;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Sends the line-protocol lines of the stats to the InfluxDB write endpoint
 * (POST {wms.stats.influx.url}/write?db=..&rp=..&precision=ns), batched per database and retention
 * policy, twice a second.
 */
public class StatsDispatchManager
{
    private static final Logger LOGGER = Logger.getLogger(StatsDispatchManager.class.getName());
    private static final ConcurrentHashMap<String, ByteArrayOutputStream> batches = new ConcurrentHashMap<>();
    private static Thread sender;

    public static void dispatch(String db, String rp, String statType, byte[] line, String measurement) throws Exception
    {
        if (System.getProperty("wms.stats.influx.url") == null) {
            throw new Exception("No InfluxDB url (wms.stats.influx.url) to send " + statType + " stats of " + measurement);
        }
        ByteArrayOutputStream batch = batches.computeIfAbsent(db + "\n" + (rp == null ? "" : rp), k -> new ByteArrayOutputStream());
        synchronized (batch) {
            batch.write(line);
        }
        startSender();
    }

    private static synchronized void startSender()
    {
        if (sender != null) {
            return;
        }
        sender = new Thread("StatsDispatchManager-sender") {
            @Override
            public void run() {
                while (true) {
                    try {
                        Thread.sleep(500);
                        send();
                    } catch (InterruptedException e) {
                        return;
                    } catch (Exception e) {
                        LOGGER.log(Level.WARNING, "Sending stats to InfluxDB failed", e);
                    }
                }
            }
        };
        sender.setDaemon(true);
        sender.start();
    }

    private static void send() throws Exception
    {
        for (Map.Entry<String, ByteArrayOutputStream> entry : batches.entrySet()) {
            String lines;
            ByteArrayOutputStream batch = entry.getValue();
            synchronized (batch) {
                if (batch.size() == 0) {
                    continue;
                }
                lines = batch.toString("UTF-8");
                batch.reset();
            }
            String[] dbAndRp = entry.getKey().split("\n", 2);
            String url = System.getProperty("wms.stats.influx.url") + "/write?db=" + URLEncoder.encode(dbAndRp[0], "UTF-8") + "&precision=ns";
            if (!dbAndRp[1].isEmpty()) {
                url += "&rp=" + URLEncoder.encode(dbAndRp[1], "UTF-8");
            }
            Hashtable<String, String> headers = new Hashtable<>();
            headers.put("Content-Type", "text/plain; charset=utf-8");
            try {
                new HttpConnection(url).doPost(lines, headers);
            } catch (Exception e) {
                LOGGER.log(Level.WARNING, "InfluxDB write failed db=" + dbAndRp[0], e);
            }
        }
    }
}
