package com.zoho.waf.agent.tip;

import com.zoho.security.antimalware.nanofilter.FilterOptions;
import com.zoho.security.antimalware.nanofilter.NanoFilter;

import java.io.DataInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.concurrent.locks.ReentrantLock;

import org.roaringbitmap.longlong.Roaring64NavigableMap;

/**
 * Manages BufferReader instances for reading TIP agent from Files.
 * This class provides methods to obtain or create BufferReader instances
 * for different types of indicator.
 *
 */
public class BufferReaderManager {

    /**
     * BufferReader instance
     */
    private static BufferReader ipv4Reader;

    /**
     * BufferReader instance
     */
    private static BufferReader certInIpv4Reader;

    /**
     * BufferReader instance
     */
    private static BufferReader ipv6Reader;
    /**
     * BufferReader instance
     */
    private static BufferReader csIPv6Reader;

    /**
     * BufferReader instance
     */
    private static BufferReader certInIPv6Reader;

    /**
     * BufferReader instance
     */
    private static BufferReader domainReader;

    /**
     * BufferReader instance
     */
    private static BufferReader csDomainReader;

    /**
     * BufferReader instance
     */
    private static BufferReader certInDomainReader;

    /**
     * BufferReader instance
     */
    private static BufferReader urlReader;

    /**
     * BufferReader instance
     */
    private static BufferReader csUrlReader;

    /**
     * BufferReader instance
     */
    private static BufferReader certInUrlReader;

    /**
     * BufferReader instance
     */
    private static BufferReader torIPv6Reader;

    /**
     * BufferReader instance
     */
    private static BufferReader nciipcIPv4Reader;

    /**
     * BufferReader instance
     */
    private static BufferReader nciipcIPv6Reader;

    /**
     * BufferReader instance
     */
    private static BufferReader nciipcDomainReader;

    /**
     * BufferReader instance
     */
    private static BufferReader nciipcUrlReader;

    /**
     * BufferReader instance
     */
    private static BufferReader rbiIPv4Reader;

    /**
     * BufferReader instance
     */
    private static BufferReader rbiIPv6Reader;

    /**
     * BufferReader instance
     */
    private static BufferReader rbiDomainReader;

    /**
     * BufferReader instance
     */
    private static BufferReader rbiUrlReader;

    /**
     * BufferReader instance
     */
    private static BufferReader zohoIPv4Reader;

    /**
     * BufferReader instance
     */
    private static BufferReader zohoIPv6Reader;

    /**
     * BufferReader instance
     */
    private static BufferReader zohoDomainReader;

    /**
     * BufferReader instance
     */
    private static BufferReader zohoUrlReader;

    /**
     * Roaring64NavigableMap instance
     */
    private static Roaring64NavigableMap torIPv4BitMap;

    /**
     * Roaring64NavigableMap instance
     */
    private static Roaring64NavigableMap csIPv4BitMap;

    /**
     * NanoFilter instance
     */
    private static NanoFilter communityFileHashMain;

    /**
     * NanoFilter instance
     */
    private static NanoFilter communityFileHashDaily;

    /**
     * NanoFilter instance
     */
    private static NanoFilter premiumFileHashMain;

    /**
     * NanoFilter instance
     */
    private static NanoFilter premiumFileHashDaily;

    /**
     * IPv4 Read Lock
     */
    private static final ReentrantLock IPV4_LOCK = new ReentrantLock();

    /**
     * IPv6 Read Lock
     */
    private static final ReentrantLock IPV6_LOCK = new ReentrantLock();

    /**
     * Domain Read Lock
     */
    private static final ReentrantLock DOMAIN_LOCK = new ReentrantLock();

    /**
     * URL Read Lock
     */
    private static final ReentrantLock URL_LOCK = new ReentrantLock();

    /**
     * CS IPv4 Read Lock
     */
    private static final ReentrantLock CS_IPV4_LOCK = new ReentrantLock();

    /**
     * CS IPv6 Read Lock
     */
    private static final ReentrantLock CS_IPV6_LOCK = new ReentrantLock();

    /**
     * CS Domain Read Lock
     */
    private static final ReentrantLock CS_DOMAIN_LOCK = new ReentrantLock();

    /**
     * CS URL Read Lock
     */
    private static final ReentrantLock CS_URL_LOCK = new ReentrantLock();

    /**
     * Certin IPv4 Read Lock
     */
    private static final ReentrantLock CERT_IN_IPV4_LOCK = new ReentrantLock();

    /**
     * Certin IPv6 Read Lock
     */
    private static final ReentrantLock CERT_IN_IPV6_LOCK = new ReentrantLock();

    /**
     * Certin Domain Read Lock
     */
    private static final ReentrantLock CERT_IN_DOMAIN_LOCK = new ReentrantLock();

    /**
     * Certin URL Read Lock
     */
    private static final ReentrantLock CERT_IN_URL_LOCK = new ReentrantLock();

    /**
     * Tor IPv4 Read Lock
     */
    private static final ReentrantLock TOR_IPV4_LOCK = new ReentrantLock();

    /**
     * Tor IPv6 Read Lock
     */
    private static final ReentrantLock TOR_IPV6_LOCK = new ReentrantLock();

    /**
     * NCIIPC IPv4 Read Lock
     */
    private static final ReentrantLock NCIIPC_IPV4_LOCK = new ReentrantLock();

    /**
     * NCIIPC IPv6 Read Lock
     */
    private static final ReentrantLock NCIIPC_IPV6_LOCK = new ReentrantLock();

    /**
     * NCIIPC Domain Read Lock
     */
    private static final ReentrantLock NCIIPC_DOMAIN_LOCK = new ReentrantLock();

    /**
     * NCIIPC URL Read Lock
     */
    private static final ReentrantLock NCIIPC_URL_LOCK = new ReentrantLock();

    /**
     * Community File Hash Main Lock
     */
    private static final ReentrantLock COMMUNITY_FILEHASH_MAIN_LOCK = new ReentrantLock();

    /**
     * Community File Hash Daily Lock
     */
    private static final ReentrantLock COMMUNITY_FILEHASH_DAILY_LOCK = new ReentrantLock();

    /**
     * Premium File Hash Main Lock
     */
    private static final ReentrantLock PREMIUM_FILEHASH_MAIN_LOCK = new ReentrantLock();

    /**
     * Premium File Hash Daily Lock
     */
    private static final ReentrantLock PREMIUM_FILEHASH_DAILY_LOCK = new ReentrantLock();

    /**
     * RBI IPv4 Read Lock
     */
    private static final ReentrantLock RBI_IPV4_LOCK = new ReentrantLock();

    /**
     * RBI IPv6 Read Lock
     */
    private static final ReentrantLock RBI_IPV6_LOCK = new ReentrantLock();

    /**
     * RBI Domain Read Lock
     */
    private static final ReentrantLock RBI_DOMAIN_LOCK = new ReentrantLock();

    /**
     * RBI URL Read Lock
     */
    private static final ReentrantLock RBI_URL_LOCK = new ReentrantLock();

    /**
     * Zoho IPv4 Read Lock
     */
    private static final ReentrantLock ZOHO_IPV4_LOCK = new ReentrantLock();

    /**
     * Zoho IPv6 Read Lock
     */
    private static final ReentrantLock ZOHO_IPV6_LOCK = new ReentrantLock();

    /**
     * Zoho Domain Read Lock
     */
    private static final ReentrantLock ZOHO_DOMAIN_LOCK = new ReentrantLock();

    /**
     * Zoho URL Read Lock
     */
    private static final ReentrantLock ZOHO_URL_LOCK = new ReentrantLock();

    /**
     * Indicator File location.
     */
    private static final String FOLDER_PATH = TIPAgentManager.getDirectoryPath();

    /**
     * Get indicator specific binary stream
     *
     * @param ind indicator type.
     */
    public static BufferReader getBufferReader(Indicators ind) {
        // The getter takes no lock and returns whatever reference the field holds now. This is
        // null until the matching setter has succeeded once. A setter replaces the field with a
        // new reader and never changes the old one, so a reference already returned keeps its own
        // mapping.
        return switch (ind) {
            case CS_DOMAIN -> csDomainReader;
            case CS_IPV6 -> csIPv6Reader;
            case CS_URL -> csUrlReader;
            case CERT_IN_IPV4 -> certInIpv4Reader;
            case CERT_IN_DOMAIN -> certInDomainReader;
            case CERT_IN_IPV6 -> certInIPv6Reader;
            case CERT_IN_URL -> certInUrlReader;
            case DOMAIN -> domainReader;
            case IPV4 -> ipv4Reader;
            case IPV6 -> ipv6Reader;
            case URL -> urlReader;
            case TOR_IPV6 -> torIPv6Reader;
            case NCIIPC_IPV4 -> nciipcIPv4Reader;
            case NCIIPC_IPV6 -> nciipcIPv6Reader;
            case NCIIPC_DOMAIN -> nciipcDomainReader;
            case NCIIPC_URL -> nciipcUrlReader;
            case RBI_IPV4 -> rbiIPv4Reader;
            case RBI_IPV6 -> rbiIPv6Reader;
            case RBI_DOMAIN -> rbiDomainReader;
            case RBI_URL -> rbiUrlReader;
            case ZOHO_IPV4 -> zohoIPv4Reader;
            case ZOHO_IPV6 -> zohoIPv6Reader;
            case ZOHO_DOMAIN -> zohoDomainReader;
            case ZOHO_URL -> zohoUrlReader;
            // TOR_IPV4 and CS_IPV4 are served by the bitmap getters, and the file hash types by
            // getNanoFilter. Those types, and any other type without a case, get null here.
            default -> null;
        };
    }

    /**
     * Get NanoFilter object
     *
     * @param ind NanoFilter type.
     */
    public static NanoFilter getNanoFilter(Indicators ind) {
        return switch (ind) {
            case COMMUNITY_FILEHASH_DAILY -> communityFileHashDaily;
            case COMMUNITY_FILEHASH_MAIN -> communityFileHashMain;
            case PREMIUM_FILEHASH_DAILY -> premiumFileHashDaily;
            case PREMIUM_FILEHASH_MAIN -> premiumFileHashMain;
            // Every type other than the four file hash types gets null, as does any filter whose
            // setter has not yet succeeded.
            default -> null;
        };
    }

    /**
    * Get TOR IPv4 RoaringBitMap object
    */
    public static Roaring64NavigableMap getTorIPv4BitMap() {
        // This stays null until setTorIPv4 has deserialized the file at least once.
        return torIPv4BitMap;
    }

    /**
    * Get CS IPv4 RoaringBitMap object
    */
   public static Roaring64NavigableMap getCsIPv4BitMap() {
    // This stays null until setCsIPv4 has deserialized the file at least once.
    return csIPv4BitMap;
   }

    /**
     * Return the file to which the indicator write or read file stream
     *
     * @param indicators indicator type.
     * @return return the file to which the indicator write or read file stream.
     * @throws TIPAgentException when the indicator file does not exist
     */
    private static File getFile(Indicators indicators) throws TIPAgentException{
        // No separator is inserted, so the directory path must already end with one. Directory
        // "d/" and type "t" give "d/t.bin".
        File file = new File(FOLDER_PATH + indicators.getIndicatorType() + ".bin");
        // A missing file is reported as "not ready" instead of an I/O error. The file can still
        // disappear before it is opened, in which case the later open throws IOException.
        if(!file.exists()){
            throw new TIPAgentException(TIPAgentException.TIPAgentErrorCode.INDICATOR_NOT_READY.getMessage());
        }
        return file;
    }

    /**
     * Create a BufferReader encapsulating the file path on which file transfer happens
     *
     * @param indicators indicator type.
     * @throws TIPAgentException when creating BufferReader
     */
    private static BufferReader getReader(Indicators indicators) throws IOException, TIPAgentException {
        File file = getFile(indicators);
        // Key size and metadata count come from the indicator type. They must match how the file
        // was written, or every record boundary is misread.
        return new BufferReader(file, indicators.getIndicatorSize(), indicators.getNumberOfMeta());
    }

    /**
     * Return File path for Nano Filter Object
     *
     * @param filterName Name of the NanoFilter object
     * @return NanoFilter Path
     * @throws TIPAgentException when the filter file does not exist
     */
    private static String getNanoFilterPath(String filterName) throws IOException, TIPAgentException {
        // This follows the same naming rule as getFile, but returns the path string, because the
        // NanoFilter constructor takes a path.
        String path = FOLDER_PATH + filterName + ".bin";
        File file = new File(path);
        if(!file.exists()){
            throw new TIPAgentException(TIPAgentException.TIPAgentErrorCode.INDICATOR_NOT_READY.getMessage());
        }
        return path;
    }

    /**
     * Set up IPv4 FileChannel
     *
     * @throws TIPAgentException when creating BufferReader
     */
    public static void setIPv4() throws IOException, TIPAgentException {
        // Each indicator has its own lock, so two reloads of the same indicator run one after the
        // other, while different indicators reload independently. Getters do not take these locks.
        IPV4_LOCK.lock();
        try {
           // The field is assigned only after the new reader is fully built. If getReader throws,
           // the previous reader stays in place and the lock is still released in the finally
           // block.
           ipv4Reader = getReader(Indicators.IPV4);
        } finally {
            IPV4_LOCK.unlock();
        }
    }

    /**
     * Set up CERTIN IPv4 FileChannel
     *
     * @throws TIPAgentException when creating BufferReader
     */
    public static void setCertInIPv4() throws IOException, TIPAgentException {
        // This uses the same pattern as setIPv4, with its own lock and field.
        CERT_IN_IPV4_LOCK.lock();
        try {
            certInIpv4Reader = getReader(Indicators.CERT_IN_IPV4);
        } finally {
            CERT_IN_IPV4_LOCK.unlock();
        }
    }

    /**
     * Set up IPv6 FileChannel
     */
    public static void setIPv6() throws IOException, TIPAgentException {
        IPV6_LOCK.lock();
        try {
            // This uses the same pattern as setIPv4. A failure keeps the previous IPv6 reader.
            ipv6Reader = getReader(Indicators.IPV6);
        } finally {
            IPV6_LOCK.unlock();
        }
    }

    /**
     * Set up CS IPv6 FileChannel
     *
     * @throws TIPAgentException when creating BufferReader
     */
    public static void setCsIPv6() throws IOException, TIPAgentException {
        CS_IPV6_LOCK.lock();
        try {
            // This uses the same pattern as setIPv4, for the CS IPv6 file.
            csIPv6Reader = getReader(Indicators.CS_IPV6);
        } finally {
            CS_IPV6_LOCK.unlock();
        }
    }

    /**
     * Set up CERTIN IPv6 FileChannel
     *
     * @throws TIPAgentException when creating BufferReader
     */
    public static void setCertInIPv6() throws IOException, TIPAgentException {
        CERT_IN_IPV6_LOCK.lock();
        try {
           certInIPv6Reader = getReader(Indicators.CERT_IN_IPV6);
        } finally {
            CERT_IN_IPV6_LOCK.unlock();
        }
    }

    /**
     * Set up Domain FileChannel
     */
    public static void setDomain() throws IOException, TIPAgentException {
        DOMAIN_LOCK.lock();
        try {
            // This uses the same pattern as setIPv4. A failure keeps the previous domain reader.
            domainReader = getReader(Indicators.DOMAIN);
        } finally {
            DOMAIN_LOCK.unlock();
        }
    }

    /**
     * Set up CS Domain FileChannel
     *
     * @throws TIPAgentException when creating BufferReader
     */
    public static void setCsDomain() throws IOException, TIPAgentException {
        CS_DOMAIN_LOCK.lock();
        try {
            csDomainReader = getReader(Indicators.CS_DOMAIN);
        } finally {
            CS_DOMAIN_LOCK.unlock();
        }
    }

    /**
     * Set up CERTIN Domain FileChannel
     *
     * @throws TIPAgentException when creating BufferReader
     */
    public static void setCertInDomain() throws IOException, TIPAgentException {
        CERT_IN_DOMAIN_LOCK.lock();
        try {
            certInDomainReader = getReader(Indicators.CERT_IN_DOMAIN);
        } finally {
            CERT_IN_DOMAIN_LOCK.unlock();
        }
    }

    /**
     * Set up URL FileChannel
     *
     * @throws TIPAgentException when creating BufferReader
     */
    public static void setUrl() throws IOException, TIPAgentException {
        URL_LOCK.lock();
        try {
            // This uses the same pattern as setIPv4. A failure keeps the previous URL reader.
            urlReader = getReader(Indicators.URL);
        } finally {
            URL_LOCK.unlock();
        }
    }

    /**
     * Set up CS URL FileChannel
     *
     * @throws TIPAgentException when creating BufferReader
     */
    public static void setCsUrl() throws IOException, TIPAgentException {
        CS_URL_LOCK.lock();
        try {
            csUrlReader = getReader(Indicators.CS_URL);
        } finally {
            CS_URL_LOCK.unlock();
        }
    }

    /**
     * Set up CERT IN URL FileChannel
     *
     * @throws TIPAgentException when creating BufferReader
     */
    public static void setCertInUrl() throws IOException, TIPAgentException {
        CERT_IN_URL_LOCK.lock();
        try {
            certInUrlReader = getReader(Indicators.CERT_IN_URL);
        } finally {
            CERT_IN_URL_LOCK.unlock();
        }
    }

     /**
     * Set up TOR IPv6 FileChannel
     *
     * @throws TIPAgentException when creating BufferReader
     */
    public static void setTorIPv6() throws IOException, TIPAgentException {
        TOR_IPV6_LOCK.lock();
        try {
            torIPv6Reader = getReader(Indicators.TOR_IPV6);
        } finally {
            TOR_IPV6_LOCK.unlock();
        }
    }

    /**
    * Set up RoaringBitMap FileChannel
    *
    * @throws TIPAgentException when creating RoaringBitMap FileChannel
    */
   public static void setTorIPv4() throws IOException, TIPAgentException {
       TOR_IPV4_LOCK.lock();
       try {
        // This file is read as a serialized Roaring64NavigableMap, not as fixed-width records, so
        // getReader is not used.
        File torIPFile = getFile(Indicators.TOR_IPV4);
        Roaring64NavigableMap bitMap = new Roaring64NavigableMap();
        try (DataInputStream in = new DataInputStream(new FileInputStream(torIPFile))) {
            // The map is filled in a local variable first. getTorIPv4BitMap therefore never
            // returns a half-loaded map, and a deserialize failure leaves the previous map in
            // place.
            bitMap.deserialize(in);
        }
        // The stream is already closed when the field is assigned, so nothing holds the file open
        // afterwards.
        torIPv4BitMap = bitMap;
       } finally {
           TOR_IPV4_LOCK.unlock();
       }
   }

    /**
     * Set up RoaringBitMap FileChannel
     *
     * @throws TIPAgentException when creating RoaringBitMap FileChannel
     */
    public static void setCsIPv4() throws IOException, TIPAgentException {
        CS_IPV4_LOCK.lock();
        try {
         // The CS IPv4 file is also a serialized Roaring64NavigableMap, not fixed-width records.
         File csIPv4File = getFile(Indicators.CS_IPV4);
         Roaring64NavigableMap bitMap = new Roaring64NavigableMap();
         try (DataInputStream in = new DataInputStream(new FileInputStream(csIPv4File))) {
             // The map is filled in a local variable first, so getCsIPv4BitMap never sees a
             // partial map. A deserialize failure keeps the previous one.
             bitMap.deserialize(in);
         }
         csIPv4BitMap = bitMap;
        } finally {
            CS_IPV4_LOCK.unlock();
        }
    }

   /**
     * Set up NCIIPC IPv4 FileChannel
     *
     * @throws TIPAgentException when creating BufferReader
     */
    public static void setNCIIPCIPv4() throws IOException, TIPAgentException {
        NCIIPC_IPV4_LOCK.lock();
        try {
            // This uses the same pattern as setIPv4, with its own lock, so an NCIIPC reload does
            // not wait on other indicators.
            nciipcIPv4Reader = getReader(Indicators.NCIIPC_IPV4);
        } finally {
            NCIIPC_IPV4_LOCK.unlock();
        }
    }

    /**
     * Set up NCIIPC IPv6 FileChannel
     *
     * @throws TIPAgentException when creating BufferReader
     */
    public static void setNCIIPCIPv6() throws IOException, TIPAgentException {
        NCIIPC_IPV6_LOCK.lock();
        try {
            nciipcIPv6Reader = getReader(Indicators.NCIIPC_IPV6);
        } finally {
            NCIIPC_IPV6_LOCK.unlock();
        }
    }

    /**
     * Set up NCIIPC Domain FileChannel
     *
     * @throws TIPAgentException when creating BufferReader
     */
    public static void setNCIIPCDomain() throws IOException, TIPAgentException {
        NCIIPC_DOMAIN_LOCK.lock();
        try {
            nciipcDomainReader = getReader(Indicators.NCIIPC_DOMAIN);
        } finally {
            NCIIPC_DOMAIN_LOCK.unlock();
        }
    }

    /**
     * Set up NCIIPC URL FileChannel
     *
     * @throws TIPAgentException when creating BufferReader
     */
    public static void setNCIIPCUrl() throws IOException, TIPAgentException {
        NCIIPC_URL_LOCK.lock();
        try {
            nciipcUrlReader = getReader(Indicators.NCIIPC_URL);
        } finally {
            NCIIPC_URL_LOCK.unlock();
        }
    }

    /**
     * Set up RBI IPv4 FileChannel
     *
     * @throws TIPAgentException when creating BufferReader
     */
    public static void setRBIIPv4() throws IOException, TIPAgentException {
        RBI_IPV4_LOCK.lock();
        try {
            // This uses the same pattern as setIPv4, with its own lock, so an RBI reload does not
            // wait on other indicators.
            rbiIPv4Reader = getReader(Indicators.RBI_IPV4);
        } finally {
            RBI_IPV4_LOCK.unlock();
        }
    }

    /**
     * Set up RBI IPv6 FileChannel
     *
     * @throws TIPAgentException when creating BufferReader
     */
    public static void setRBIIPv6() throws IOException, TIPAgentException {
        RBI_IPV6_LOCK.lock();
        try {
            rbiIPv6Reader = getReader(Indicators.RBI_IPV6);
        } finally {
            RBI_IPV6_LOCK.unlock();
        }
    }

    /**
     * Set up RBI Domain FileChannel
     *
     * @throws TIPAgentException when creating BufferReader
     */
    public static void setRBIDomain() throws IOException, TIPAgentException {
        RBI_DOMAIN_LOCK.lock();
        try {
            rbiDomainReader = getReader(Indicators.RBI_DOMAIN);
        } finally {
            RBI_DOMAIN_LOCK.unlock();
        }
    }

    /**
     * Set up RBI URL FileChannel
     *
     * @throws TIPAgentException when creating BufferReader
     */
    public static void setRBIUrl() throws IOException, TIPAgentException {
        RBI_URL_LOCK.lock();
        try {
            rbiUrlReader = getReader(Indicators.RBI_URL);
        } finally {
            RBI_URL_LOCK.unlock();
        }
    }

    /**
     * Set up Zoho IPv4 FileChannel
     *
     * @throws TIPAgentException when creating BufferReader
     */
    public static void setZohoIPv4() throws IOException, TIPAgentException {
        ZOHO_IPV4_LOCK.lock();
        try {
            // This uses the same pattern as setIPv4, with its own lock and field.
            zohoIPv4Reader = getReader(Indicators.ZOHO_IPV4);
        } finally {
            ZOHO_IPV4_LOCK.unlock();
        }
    }

    /**
     * Set up Zoho IPv6 FileChannel
     *
     * @throws TIPAgentException when creating BufferReader
     */
    public static void setZohoIPv6() throws IOException, TIPAgentException {
        ZOHO_IPV6_LOCK.lock();
        try {
            zohoIPv6Reader = getReader(Indicators.ZOHO_IPV6);
        } finally {
            ZOHO_IPV6_LOCK.unlock();
        }
    }

    /**
     * Set up Zoho Domain FileChannel
     *
     * @throws TIPAgentException when creating BufferReader
     */
    public static void setZohoDomain() throws IOException, TIPAgentException {
        ZOHO_DOMAIN_LOCK.lock();
        try {
            zohoDomainReader = getReader(Indicators.ZOHO_DOMAIN);
        } finally {
            ZOHO_DOMAIN_LOCK.unlock();
        }
    }

    /**
     * Set up Zoho URL FileChannel
     *
     * @throws TIPAgentException when creating BufferReader
     */
    public static void setZohoUrl() throws IOException, TIPAgentException {
        ZOHO_URL_LOCK.lock();
        try {
            zohoUrlReader = getReader(Indicators.ZOHO_URL);
        } finally {
            ZOHO_URL_LOCK.unlock();
        }
    }

    /**
     * Set up Community Filehash main NanoFilter object
     *
     * @throws TIPAgentException when creating NanoFilter object
     */
    public static void setCommunityFileHashMain() throws IOException, TIPAgentException {
        COMMUNITY_FILEHASH_MAIN_LOCK.lock();
        try {
            // The filter is fully built before it is assigned. If building it throws, the previous
            // filter stays in place and the lock is still released.
            communityFileHashMain = getNanoFilterObject(Indicators.COMMUNITY_FILEHASH_MAIN);
        } finally {
            COMMUNITY_FILEHASH_MAIN_LOCK.unlock();
        }
    }

    /**
     * Set up Community Filehash daily NanoFilter object
     *
     * @throws TIPAgentException when creating NanoFilter object
     */
    public static void setCommunityFileHashDaily() throws IOException, TIPAgentException {
        COMMUNITY_FILEHASH_DAILY_LOCK.lock();
        try {
            communityFileHashDaily = getNanoFilterObject(Indicators.COMMUNITY_FILEHASH_DAILY);
        } finally {
            COMMUNITY_FILEHASH_DAILY_LOCK.unlock();
        }
    }

    /**
     * Set up Premium Filehash main NanoFilter object
     *
     * @throws TIPAgentException when creating NanoFilter object
     */
    public static void setPremiumFileHashMain() throws IOException, TIPAgentException {
        PREMIUM_FILEHASH_MAIN_LOCK.lock();
        try {
            premiumFileHashMain = getNanoFilterObject(Indicators.PREMIUM_FILEHASH_MAIN);
        } finally {
            PREMIUM_FILEHASH_MAIN_LOCK.unlock();
        }
    }

    /**
     * Set up Premium Filehash daily NanoFilter object
     *
     * @throws TIPAgentException when creating NanoFilter object
     */
    public static void setPremiumFileHashDaily() throws IOException, TIPAgentException {
        PREMIUM_FILEHASH_DAILY_LOCK.lock();
        try {
            premiumFileHashDaily = getNanoFilterObject(Indicators.PREMIUM_FILEHASH_DAILY);
        } finally {
            PREMIUM_FILEHASH_DAILY_LOCK.unlock();
        }
    }

    /**
     * NanoFilter Object for FileHash Objects
     *
     * @param ind Indicator type
     * @return Nanofilter object
     * @throws TIPAgentException when creating NanoFilter object
     */
    private static NanoFilter getNanoFilterObject(Indicators ind) throws IOException, TIPAgentException {
        // Every file hash type is loaded as a BLOOM-type NanoFilter from "<type>.bin" in the
        // indicator folder. A missing file is reported as not ready.
        return new NanoFilter(FilterOptions.NanoFilterType.BLOOM, getNanoFilterPath(ind.getIndicatorType()));
    }
}
