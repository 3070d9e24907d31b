package com.adventnet.wms.common.stats.influx;

import com.adventnet.wms.common.stats.influx.conf.StatsConf;
import influxdb.InfluxDBStandIn;
import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;

import java.util.Hashtable;
import java.util.List;
import java.util.stream.Collectors;

import static org.junit.jupiter.api.Assertions.*;

/**
 * Influx stats: StatsDB sums the stats of each interval in their StatRecord and sends them as AppStats,
 * counts range stats in ranges and percentiles, sends instant stats at once; StatsDispatchManager writes
 * the lines to the InfluxDB stand-in.
 */
class InfluxStatsTest {

    static InfluxDBStandIn influx;

    @BeforeAll
    static void start() throws Exception {
        influx = new InfluxDBStandIn(0);
        System.setProperty("wms.stats.influx.url", influx.getURL());
        System.setProperty("wms.stats.interval", "1000");
    }

    @AfterAll
    static void stop() {
        influx.stop();
    }

    private static List<String> waitForLines(String measurement, int count) throws InterruptedException {
        long until = System.currentTimeMillis() + 10000;
        List<String> found;
        do {
            Thread.sleep(100);
            found = influx.lines("shopdb").stream().filter(l -> l.startsWith(measurement + ",")).collect(Collectors.toList());
        } while (found.size() < count && System.currentTimeMillis() < until);
        return found;
    }

    @Test
    void summedRangeAndInstantStatsReachInflux() throws Exception {
        Hashtable<String, String> defs = new Hashtable<>();
        defs.put("api_hits", "[[\"qos\",\"shopdb\",\"\",\"api_hits\",false],[\"api\",\"status\"],[\"client\"],[\"count\",\"time\"]]");
        defs.put("api_time", "[[\"qos\",\"shopdb\",\"\",\"api_time\",false,true,100,1000,,true],[\"api\"],[],[\"time\"]]");
        defs.put("api_upload", "[[\"qos\",\"shopdb\",\"\",\"api_upload\",true],[\"api\"],[\"client\"],[\"size\"]]");
        assertTrue(StatsConf.loadStatsKeyDef(defs));
        StatsDB.initialize();
        String serverIp = StatsConf.getServerIp();

        StatsDB.addData("api_hits", "search", "ok", "10.0.0.1", 1, 30);
        StatsDB.addData("api_hits", "search", "ok", "10.0.0.1", 1, 20);
        StatsDB.addData("api_hits", "search", "fail", "10.0.0.1", 1, 5);
        StatsDB.addData("api_time", "search", 150);
        StatsDB.addData("api_time", "search", 180);
        StatsDB.addData("api_time", "search", 700);
        StatsDB.addData("api_time", "search", 5000);
        StatsDB.addData("api_upload", "import", "10.0.0.2", 2048);

        // instant: one line per call, at once
        List<String> upload = waitForLines("api_upload", 1);
        assertEquals(1, upload.size(), influx.lines("shopdb").toString());
        assertTrue(upload.get(0).matches("api_upload,serverip=" + serverIp.replace(".", "\\.") + ",api=import client=\"10\\.0\\.0\\.2\",size=2048 \\d+"), upload.get(0));

        // summed per series over the interval
        List<String> hits = waitForLines("api_hits", 2);
        assertEquals(2, hits.size(), hits.toString());
        String ok = hits.stream().filter(l -> l.contains("status=ok")).findFirst().orElseThrow();
        assertTrue(ok.matches("api_hits,serverip=" + serverIp.replace(".", "\\.") + ",api=search,status=ok client=\"10\\.0\\.0\\.1\",count=2\\.0,time=50\\.0 \\d+"), ok);
        assertTrue(hits.stream().anyMatch(l -> l.contains("status=fail") && l.contains("count=1.0,time=5.0")), hits.toString());

        // ranges (100, 200, 400, 800, 1000, above) and, high precision, the percentiles; no server ip (excluded)
        List<String> times = waitForLines("api_time", 1);
        assertTrue(times.get(0).startsWith("api_time,api=search le_100=0,le_200=2,le_400=0,le_800=1,le_1000=0,gt_1000=1 "), times.toString());
        List<String> percentiles = waitForLines("api_time_hp", 1);
        assertTrue(percentiles.get(0).startsWith("api_time_hp,api=search 50.0=180,90.0=5000,95.0=5000,99.0=5000 "), percentiles.toString());

        // the next interval sends only what was added since
        StatsDB.addData("api_hits", "search", "ok", "10.0.0.1", 1, 7);
        List<String> later = waitForLines("api_hits", 3);
        assertEquals(3, later.size(), later.toString());
        assertTrue(later.get(2).contains("count=1.0,time=7.0"), later.toString());
    }
}
