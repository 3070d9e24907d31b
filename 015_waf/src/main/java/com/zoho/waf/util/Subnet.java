/*
 * Subnet keeps a network address as IPv4 bytes, along with the count of fully masked bytes and a
 * mask for the partial byte; isInRange turns a candidate into bytes and compares them through
 * IPUtil.isSubnetMatches.
 */
package com.zoho.waf.util;

public class Subnet {
    private final byte[] cidrAddress;
    private final int nMaskFullBytes;
    private final byte lastByte;
    private int cidr;

    public Subnet(long ipAddress, int cidr) {
        this.cidr = cidr;
        nMaskFullBytes = cidr / 8;
        // Top (cidr % 8) bits set, e.g. cidr 20: 0xFF00 >> 4 = 0x0FF0, cast to 0xF0; cidr 24 gives
        // 0x00.
        byte finalByte = (byte) (0xFF00 >> (cidr & 0x07));
        this.lastByte = finalByte;
        cidrAddress = IPUtil.ipv4LongToByteArray(ipAddress);
        if (cidrAddress.length * 8 < cidr) {
            throw new IllegalArgumentException(
                String.format("IP address %s is too short for bitmask of length %d",
                    ipAddress, cidr));
        }
    }

    public boolean isInRange(long address) {
        byte[] remAddr = IPUtil.ipv4LongToByteArray(address);
        return IPUtil.isSubnetMatches(cidrAddress, remAddr, nMaskFullBytes, lastByte);
    }

    public int getCIDR() {
        return cidr;
    }
 }
