package com.adventnet.wms.common.components.net.util;

import com.adventnet.wms.common.HttpDataWraper;

import java.io.ByteArrayOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.Hashtable;

/**
 * One WCP packet: its type, the type of its payload (for an ack, the type of the packet acknowledged),
 * its id, string headers and the payload bytes.
 * On the wire (WCPPacketizer) a packet is the line "packetType,payloadType,packetId,headerLength\n",
 * then the headers as wrapped data (headerLength UTF-8 bytes), then the payload.
 */
public class WCPPacket {

    private final int packetType;
    private final int payLoadType;
    private long packetId;
    private final Hashtable<String, String> headers;
    private final byte[] payLoad;
    private long netInTime = -1;
    private long queueInTime = -1;
    private long qTime = -1;

    WCPPacket(long packetId, int packetType, int payLoadType, Hashtable<String, String> headers, byte[] payLoad) {
        this.packetId = packetId;
        this.packetType = packetType;
        this.payLoadType = payLoadType;
        this.headers = headers != null ? headers : new Hashtable<String, String>();
        this.payLoad = payLoad != null ? payLoad : new byte[0];
    }

    public int getPacketType() {
        return packetType;
    }

    public int getPayLoadType() {
        return payLoadType;
    }

    public long getPacketId() {
        return packetId;
    }

    public void setPacketId(long packetId) {
        this.packetId = packetId;
    }

    public String getHeader(String key) {
        return headers.get(key);
    }

    public Hashtable<String, String> getHeaderAsTable() {
        return headers;
    }

    public void addHeader(String key, String value) {
        headers.put(key, value);
    }

    public byte[] getPayLoadData() {
        return payLoad;
    }

    public long getNetInTime() {
        return netInTime;
    }

    public void setNetInTime(long netInTime) {
        this.netInTime = netInTime;
    }

    public long getQueueInTime() {
        return queueInTime;
    }

    public void setQueueInTime(long queueInTime) {
        this.queueInTime = queueInTime;
    }

    public void setQTime(long qTime) {
        this.qTime = qTime;
    }

    public byte[] getCompletePacketData() {
        byte[] header = HttpDataWraper.getString(headers).getBytes(StandardCharsets.UTF_8);
        ByteArrayOutputStream out = new ByteArrayOutputStream(header.length + payLoad.length + 32);
        byte[] line = (packetType + "," + payLoadType + "," + packetId + "," + header.length + "\n").getBytes(StandardCharsets.UTF_8);
        out.write(line, 0, line.length);
        out.write(header, 0, header.length);
        out.write(payLoad, 0, payLoad.length);
        return out.toByteArray();
    }

    @Override
    public String toString() {
        return "WCPPacket[type=" + packetType + ",payLoadType=" + payLoadType + ",id=" + packetId + ",headers=" + headers + ",size=" + payLoad.length + "]";
    }
}
