package com.zoho.waf.agent.tip;

import java.util.Comparator;

/**
 * This orders byte arrays by signed byte values, compared one by one. When one array is a prefix
 * of the other, the shorter one comes first.
 */
public class ByteArrayComparator implements Comparator<byte[]> {

    public int compare(byte[] byteArray1, byte[] byteArray2) {
        return compareBytes(byteArray1, byteArray2);
    }

    private int compareBytes(byte[] byteArray1, byte[] byteArray2) {
        // Bytes are compared as signed values here, so 0x80 (-128) sorts before 0x00.
        for (int i = 0; i < Math.min(byteArray1.length, byteArray2.length); i++) {
            if (byteArray1[i] < byteArray2[i]) {
                return -1;
            } else if (byteArray1[i] > byteArray2[i]) {
                return 1;
            }
        }
        // When all shared bytes are equal, length decides, so {1} comes before {1, 0}.
        return Integer.compare(byteArray1.length, byteArray2.length);
    }

    /**
     * Compares two signed bytes as unsigned.
     * @param x The first byte (interpreted as unsigned)
     * @param y The second byte (interpreted as unsigned)
     * @return A negative value if x < y, zero if x == y, or a positive value if x > y.
     */
    public static int compareUnsigned(byte x, byte y) {
        // Masking turns -1 into 255 and -128 into 128, so 0xFF sorts last.
        return Integer.compare(x & 0xFF, y & 0xFF);
    }

}
