package com.zoho.waf.agent.tip;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The {@code BufferReader} class represents a reader for binary indicator data
 * read from a file. It provides methods for searching through the binary data
 * and retrieving information about matching IP addresses, urls or domains.
 *
 * <p>The binary stream includes additional metadata bytes for each search indicator.</p>
 *
 * @see RandomAccessFile
 */
public class BufferReader {

    /**
     * Mode used while creating RandomAccessFile instance
     */
    private static final String MODE = "r";

    /**
     * Reading always begins from index 0 of the file.
     */
    private static final int INITIAL_BUFFER_POSITION = 0;

    private final RandomAccessFile file;

    /**
     * Buffer pointing to the file content.
     */
    private final ByteBuffer buffer;

    /**
     * Size of the file in bytes.
     */
    private final long fileSize;

    /**
     * Size of one indicator record in bytes, including its metadata.
     */
    private final int indicatorSize;

    /**
     * Size of the indicator key in bytes, excluding its metadata.
     */
    private final int keySize;

    /**
     * Constructs a BufferReader object for reading data from the provided file.
     *
     * @param f                the file to read data from.
     * @param byteSize         the size of the byte data.
     * @param containsMetaData whether the file contains metadata.
     * @throws IOException If an I/O error occurs.
     */
    public BufferReader(File f, int byteSize, boolean containsMetaData) throws IOException {
        // Records are fixed width: the key, then two metadata bytes when present. A 4-byte key
        // with metadata gives 6-byte records.
        indicatorSize = byteSize + (containsMetaData ? 2 : 0);
        keySize = byteSize;
        file = new RandomAccessFile(f, MODE);
        fileSize = file.getChannel().size();
        // The whole file is mapped read-only in one piece. FileChannel.map rejects sizes above
        // Integer.MAX_VALUE, which keeps the int casts in the search in range.
        buffer = file.getChannel().map(FileChannel.MapMode.READ_ONLY, INITIAL_BUFFER_POSITION, fileSize);
    }

    /**
     * Constructs a BufferReader object for reading data from the provided file.
     *
     * @param f         the file to read data from.
     * @param byteSize  the size of the byte data.
     * @param metaCount number of metadata fields in the file.
     * @throws IOException If an I/O error occurs.
     */
    public BufferReader(File f, int byteSize, int metaCount) throws IOException {
        indicatorSize = byteSize + metaCount;
        keySize = byteSize;
        file = new RandomAccessFile(f, MODE);
        fileSize = file.getChannel().size();
        buffer = file.getChannel().map(FileChannel.MapMode.READ_ONLY, INITIAL_BUFFER_POSITION, fileSize);
    }

    /**
     * Searches for the given byte array in the binary data and returns the type and Confidence score.
     *
     * @param bytes The byte array to search for.
     * @return The type and Confidence score as a list, or an empty list if not found.
     */
    public List<Byte> search(byte[] bytes, boolean unsignedCmpRequired) {
        long low = 0;
        // This is the record count minus one. An empty file gives -1, so the loop never runs and
        // the result is empty. Trailing bytes that do not fill a whole record are ignored.
        long high = fileSize / indicatorSize - 1;
        return searchIndicator(low, high, bytes, unsignedCmpRequired);
    }

    /**
     * Helper method for binary search.
     *
     * @param low   The lowest index.
     * @param high  The highest index.
     * @param bytes The byte array to search for.
     * @return The type and Confidence score as a list, or an empty list if not found.
     */
    private List<Byte> searchIndicator(long low, long high, byte[] bytes, boolean unsignedCmpRequired) {
        while (low <= high) {
            // mid is the byte offset of the middle record, not its index. With 6-byte records, low
            // 0 and high 9 give record 4 at offset 24.
            long mid = (low + ((high - low) / 2)) * indicatorSize;
            // The file must be sorted ascending by key in the byte order selected here, signed or
            // unsigned, or present keys can be missed.
            if (unsignedCmpRequired ? unsignedCompare(bytes, (int) mid) == 0 : compare(bytes, (int) mid) == 0) {
                // The last two bytes of the matched record are returned as type, then confidence
                // score.
                return getType(buffer.get((int)mid + (indicatorSize-2)), buffer.get((int)mid + (indicatorSize-1)));
            }
            // A negative result means the stored key sorts before the search key, so the search
            // moves to the upper half.
            if (unsignedCmpRequired ? unsignedCompare(bytes, (int) mid) < 0 : compare(bytes, (int) mid) < 0) {
                // Dividing the offset by the record size recovers the record index.
                low = (mid / indicatorSize) + 1;
            } else {
                high = (mid / indicatorSize) - 1;
            }
        }
        return Collections.emptyList();
    }

    /**
     * Compares a given byte array with a section of the buffer starting at the specified index.
     * This method treats the byte arrays as signed values.
     *
     * @param bytes the byte array to compare with the buffer
     * @param index the starting index in the buffer for comparison
     * @return a negative integer, zero, or a positive integer if the specified section of the buffer
     * is lexicographically less than, equal to, or greater than the byte array
     */
    private int compare(byte[] bytes, int index) {
        // Only keySize bytes are compared. Extra bytes in a longer search array are ignored, and a
        // shorter one throws ArrayIndexOutOfBoundsException.
        for (int i = 0; i < keySize; i++) {
            if (buffer.get(index) < bytes[i]) {
                return -1;
            } else if (buffer.get(index) > bytes[i]) {
                return 1;
            }
            index++;
        }
        return 0;
    }

    /**
     * Compares a given byte array with a section of the buffer starting at the specified index.
     * This method treats the byte arrays as unsigned values.
     *
     * @param bytes the byte array to compare with the buffer
     * @param index the starting index in the buffer for comparison
     * @return a negative integer, zero, or a positive integer if the specified section of the buffer
     * is lexicographically less than, equal to, or greater than the byte array
     */
    private int unsignedCompare(byte[] bytes, int index) {
        for (int i = 0; i < keySize; i++) {
            // Here 0x80 sorts after 0x7F, while in compare it sorts before, because Java bytes are
            // signed.
            int cmp = ByteArrayComparator.compareUnsigned(buffer.get(index), bytes[i]);
            if (cmp != 0) return cmp;
            index++;
        }
        return 0;
    }

    /**
     * Returns a new list with the type at index 0 and the confidence score at index 1.
     */
    private List<Byte> getType(byte type, byte confScore) {
        List<Byte> result = new ArrayList<>();
        result.add(type);
        result.add(confScore);
        return result;
    }
}
