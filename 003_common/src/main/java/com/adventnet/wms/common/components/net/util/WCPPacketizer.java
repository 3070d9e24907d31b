package com.adventnet.wms.common.components.net.util;

import com.adventnet.wms.common.HttpDataWraper;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.Hashtable;

/**
 * Builds WCP packets and reads them back from their wire form (see WCPPacket).
 */
public class WCPPacketizer {

    /**
     * An ack of the packet packetId whose type was ackedPacketType.
     */
    public static WCPPacket getPacketFromData(long packetId, int packetType, int ackedPacketType) {
        return new WCPPacket(packetId, packetType, ackedPacketType, null, null);
    }

    public static WCPPacket getPacketFromData(long packetId, int packetType, long time, Hashtable<String, String> header, int dataType, String data) throws Exception {
        return getPacketFromData(packetId, packetType, time, header, dataType, data == null ? null : data.getBytes("UTF-8"));
    }

    /**
     * A packet of packetType carrying data; dataType is the type of the payload (-1: none given);
     * a time other than 0 goes in the "time" header.
     */
    public static WCPPacket getPacketFromData(long packetId, int packetType, long time, Hashtable<String, String> header, int dataType, byte[] data) {
        Hashtable<String, String> headers = header != null ? new Hashtable<String, String>(header) : new Hashtable<String, String>();
        if (time > 0) {
            headers.put("time", Long.toString(time));
        }
        return new WCPPacket(packetId, packetType, dataType, headers, data);
    }

    /**
     * Reads a packet from its wire form; null if the bytes are not a packet (a ping or hold frame).
     */
    public static WCPPacket getDataFromPacket(byte[] data) {
        if (data == null) {
            return null;
        }
        int eol = -1;
        for (int i = 0; i < data.length && i < 64; i++) {
            if (data[i] == '\n') {
                eol = i;
                break;
            }
        }
        if (eol < 0) {
            return null;
        }
        String[] line = new String(data, 0, eol, StandardCharsets.UTF_8).split(",");
        if (line.length != 4) {
            return null;
        }
        int packetType = Integer.parseInt(line[0]);
        int payLoadType = Integer.parseInt(line[1]);
        long packetId = Long.parseLong(line[2]);
        int headerLength = Integer.parseInt(line[3]);
        int start = eol + 1;
        Hashtable<String, String> headers = new Hashtable<String, String>();
        if (headerLength > 0) {
            Object table = HttpDataWraper.getObject(new String(data, start, headerLength, StandardCharsets.UTF_8));
            if (table instanceof Hashtable) {
                for (Object key : ((Hashtable) table).keySet()) {
                    headers.put(String.valueOf(key), String.valueOf(((Hashtable) table).get(key)));
                }
            }
        }
        WCPPacket packet = new WCPPacket(packetId, packetType, payLoadType, headers, Arrays.copyOfRange(data, start + headerLength, data.length));
        String time = headers.get("time");
        if (time != null) {
            packet.setNetInTime(WCPUtil.parseLong(time, -1));
        }
        return packet;
    }
}
