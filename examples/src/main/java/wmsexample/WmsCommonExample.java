package wmsexample;

import com.adventnet.wms.common.HttpConnection;
import com.adventnet.wms.common.components.net.WCPAPIDispatcher;
import com.adventnet.wms.common.components.net.WCPClientConnPoolConfig;
import com.adventnet.wms.common.components.net.servlet.WCPRequest;
import com.adventnet.wms.common.components.net.servlet.WCPResponse;
import com.adventnet.wms.common.stats.influx.StatsDB;
import com.adventnet.wms.common.zvp.ZVPMediaFormat;
import com.adventnet.wms.common.zvp.mediaprocessing.ZVPMediaProcessing;
import com.adventnet.wms.common.zvp.mediaprocessing.ZVPMediaProcessingConstants;
import com.adventnet.wms.common.zvp.mediaprocessing.ZVPMediaProcessingFileMeta;
import influxdb.InfluxDBStandIn;
import wmsserver.WmsServerStandIn;

/**
 * 003_common in use, against the stand-ins of the WMS server and of InfluxDB (both started here, on free ports):
 * a WCP connection pool sends a request and data, the WCP stats go to InfluxDB, an admin call goes over
 * HttpConnection and a ZVP media processing request travels as wrapped data.
 */
public class WmsCommonExample {

    public static void main(String[] args) throws Exception {
        WmsServerStandIn wms = new WmsServerStandIn(0, "example-token");
        InfluxDBStandIn influx = new InfluxDBStandIn(0);
        System.setProperty("wms.stats.influx.url", influx.getURL());
        System.setProperty("wms.stats.interval", "1000");

        WCPAPIDispatcher.initialize();
        new WCPClientConnPoolConfig("examplepool", "examplectx", "exampleprd", "exampleapi")
                .setAdminURL(wms.getAdminURL()).setBuildLog("example-build").setPort(wms.getPort()).create();

        WCPRequest request = new WCPRequest("example/hello");
        request.addParam("name", "world");
        WCPResponse response = WCPAPIDispatcher.sendRequest("examplepool", request, null).get();
        System.out.println("WCP response " + response.getResponseCode() + ": " + response.getResponseData());

        WCPAPIDispatcher.sendData("examplepool", "{\"event\":\"example\"}");
        Thread.sleep(500);
        System.out.println("WMS server received: " + wms.received());

        System.out.println("Admin seeds over HttpConnection: " + new HttpConnection(wms.getAdminURL() + "?opr=wcpseeds").doGet());

        ZVPMediaProcessing mp = new ZVPMediaProcessing("example-1", ZVPMediaProcessingConstants.MODULE_FILE_CONVERSION,
                ZVPMediaProcessingFileMeta.getFileConversionInputFileMeta(ZVPMediaProcessingConstants.STORAGE_TYPE_STRATUS, "mov", 2048L, "bucket", "/in/a.mov"));
        mp.addMediaProcessingOutput(new ZVPMediaFormat("mp4", "aac", "h264", "720p"),
                ZVPMediaProcessingFileMeta.getFileConversionOutputFileMeta(ZVPMediaProcessingConstants.STORAGE_TYPE_DFS, "/out/a.mp4", "org", "svc", "ear"));
        ZVPMediaProcessing received = ZVPMediaProcessing.convertToMediaProcessing(mp.toString());
        System.out.println("ZVP request read back: id=" + received.getMediaProcessingId() + " size=" + received.getInputFileSize() + " outputs=" + received.getMediaProcessingOutputSet());

        StatsDB.addData("wcp_error", "example", "exampleapi", "exampleprd", "examplepool", "none", "127.0.0.1", 1);
        Thread.sleep(3000);
        System.out.println("InfluxDB lines:");
        influx.lines("qos_wcp_api").forEach(line -> System.out.println("  " + line));

        wms.stop();
        influx.stop();
        System.exit(0);
    }
}
