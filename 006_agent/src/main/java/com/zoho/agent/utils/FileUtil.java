/*
 * Static helpers for the agent's local files. They create files together with their parent
 * folders, build unique CSV, ZIP and JSON paths under the data folder, and delete files or whole
 * folder trees. They also open fresh output streams, read text with a line and size cap, and read
 * or write whole UTF-8 files. Zip extraction opens the archive through a sanitizing wrapper and
 * checks that every entry resolves inside the destination. The class holds no state beyond its
 * logger and constants.
 */
package com.zoho.agent.utils;

import com.zoho.agent.datasource.sql.errorcode.LocalDatabaseErrorCodes;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.security.api.wrapper.ZipFileWrapper;
import com.zoho.security.validator.zip.ZSecZipEntry;
import com.zoho.security.validator.zip.ZSecZipFile;
import com.zoho.security.validator.zip.ZipSanitizerRule;

import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Objects;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

public class FileUtil {
    private static final String DOTZIP = ".zip";
    private static final String DOTCSV = ".csv";
    private static final String DOTJSON = ".json";
    private static final Logger LOGGER = Logger.getLogger(FileUtil.class.getName());

    /**
     * To create the file if it not exist
     *
     * @param fileName : File Path name
     */
    public static File createFile(String fileName) {
        File file = new File(fileName);
        checkAndCreateFile(file);
        return file;
    }

    /**
     * To create the file with the given file object
     *
     * @param file: File Object
     */
    public static void checkAndCreateFile(File file) {
        if (file != null) {
            // The path must have a parent directory, because getParentFile() is dereferenced here
            // without a null check.
            if (!file.getParentFile().exists()) {
                file.getParentFile().mkdirs();
            }
            // Overload resolution picks the private createFile(File), not the public
            // createFile(String), so this call does not loop back.
            createFile(file);
        }
    }

    /**
     * To check and create the file with given files path.
     *
     * @param file: Files Path
     */
    public static void checkAndCreateFile(File... file) {
        Arrays.stream(file).forEach(filePath -> checkAndCreateFile(filePath));
    }

    /**
     * A failure is only logged, so callers cannot tell whether the file now exists.
     */
    private static void createFile(File file) {
        try {
            if (!file.exists()) {
                file.createNewFile();
            }
        } catch (IOException e) {
            LOGGER.log(Level.SEVERE, "Exception occurred while creating a new file", e);
        }
    }

    public static String getCSVFileName() {
        return AgentConstants.DATA_FOLDER_PATH + File.separator + UUID.randomUUID() + DOTCSV;
    }

    public static String getCSVFileName(String tableName) {
        // A random UUID makes each call return a distinct name; table "orders" gives
        // DATA_FOLDER_PATH/orders_<uuid>.csv.
        return AgentConstants.DATA_FOLDER_PATH + File.separator + tableName + "_" + UUID.randomUUID() + DOTCSV;
    }

    public static String getZIPFileName(String tableName) {
        return AgentConstants.DATA_FOLDER_PATH + File.separator + tableName + "_" + UUID.randomUUID() + DOTZIP;
    }

    public static String getJSONFileName(String tableName) {
        return AgentConstants.DATA_FOLDER_PATH + File.separator + tableName + "_" + UUID.randomUUID() + DOTJSON;
    }

    /**
     * To delete the file or folder if it exists
     * @param path
     */
    public static void deleteFileIfExists(String... path) {
        // Null strings are filtered out here; the File varargs form passes nulls on, and the
        // single-file method then ignores them.
        Arrays.stream(path).filter(filePath -> filePath != null).forEach(filePath -> deleteFileIfExists(new File(filePath)));
    }

    /**
     * To delete the collection of path
     * @param path
     */
    public static void deleteFileIfExists(File... path) {
        Arrays.stream(path).forEach(filePath -> deleteFileIfExists(filePath));
    }

    /**
     * To delete the file or folder and do the recursive until it has files
     *
     * @param file : File or folder
     */
    public static void deleteFileIfExists(File file) {
        if (file != null && file.exists()) {
            if (file.isDirectory()) {
                // Children are deleted first because File.delete fails on a non-empty directory;
                // requireNonNull throws if listFiles returns null.
                Arrays.stream(Objects.requireNonNull(file.listFiles())).forEach(FileUtil::deleteFileIfExists);
            }
            // A failed delete is silent; only success is logged.
            if (file.delete()) {
                LOGGER.log(Level.FINE, "Deleting the file/folder :: {0}", file.getAbsolutePath());
            }
        }
    }

    public static boolean checkFileExists(File file) {
        return file != null && file.exists();
    }

    public static FileOutputStream getOutputStream(String filePath, boolean append, boolean createNewFile)
            throws Exception {
        File file = new File(filePath);
        // With createNewFile true, an existing file is deleted and recreated, so the stream always
        // starts on an empty file whatever append says; with false, an existing file is an error.
        if (file.exists() && createNewFile) {
            file.delete();
        } else if (file.exists() && !createNewFile) {
            throw new Exception("File with same name already exists");
        }
        // A bare file name has no parent, so directory creation is skipped.
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        file.createNewFile();
        return new FileOutputStream(file, append);
    }

    public static String getFileAsString(String fileName, boolean isUTF, int numberOfLines) throws Exception {
        StringBuilder sb = new StringBuilder();
        // SAMPLEDATASIZE caps the characters read; a missing or non-numeric value makes parseInt
        // throw before the file is opened.
        int maxsize = Integer.parseInt(AgentConstants.getAgentConfig().getProperty("SAMPLEDATASIZE"));
        try (FileInputStream inputStream = new FileInputStream(fileName)) {
            // When isUTF is false, the reader uses the platform default charset.
            try (BufferedReader in = isUTF ? new BufferedReader(new InputStreamReader(inputStream, StandardCharsets.UTF_8)) : new BufferedReader(new InputStreamReader(inputStream));) {
                String str;
                boolean firstLine = true;
                int count = 0;
                while ((str = in.readLine()) != null) {
                    // Lines are joined with "\n" and no trailing newline, so "\r\n" endings come
                    // back as "\n".
                    if (!firstLine) {
                        sb.append("\n");
                    } else {
                        firstLine = false;
                    }
                    sb.append(str);
                    count++;
                    // -1 means no line limit. The size check runs after appending, so the crossing
                    // line is kept: with maxsize 10 and lines "abcdef", "ghijk", the length after
                    // the second line is 12 and those 12 characters are returned.
                    if ((numberOfLines != -1 && (count == numberOfLines)) || sb.length() > maxsize) {
                        break;
                    }
                }
            }
        } catch (FileNotFoundException fne) {
            // Only a missing file maps to the agent error code; other IOExceptions propagate
            // unchanged.
            throw new ZRAgentException(LocalDatabaseErrorCodes.FILE_NOT_FOUND);
        }
        return sb.toString();
    }

    public static String getFileAsString(String filePath, int lines) throws Exception {
        // Reads with the platform default charset.
        return getFileAsString(filePath, false, lines);
    }

    public static void extractFiles(String source, String dest) throws IOException {
        long time = System.currentTimeMillis();
        LOGGER.log(Level.INFO, "[ Extracting - {0}] [ START ] [ TIME : {1}]", new Object[]{source, time});
        try {
            File f = new File(source);
            File df = new File(dest);
            // The destination is created even when the source zip turns out to be absent.
            if (!df.exists()) {
                df.mkdirs();
            }
            if (!f.exists()) {
                // A missing source is only warned about, and the method returns normally.
                LOGGER.log(Level.WARNING, "Zip file {0} not exists!!!!!", source);
            } else {
                ZipSanitizerRule rule = new ZipSanitizerRule();
                ZipFileWrapper zipWrapper = null;
                try {
                    // The rule has an empty blocked-extension list and no blocked content types
                    // before it goes into the wrapper.
                    rule.setBlockedExtensions(new ArrayList<>());
                    rule.setBlockedContentTypes(null);
                    zipWrapper = new ZipFileWrapper(f, (String) null, rule, true);
                    ZSecZipFile safeZipFile = zipWrapper.getZSecZipFile();
                    // The canonical destination is the prefix that each entry's resolved path must
                    // start with.
                    Path destPath = df.getCanonicalFile().toPath();

                    Enumeration<ZSecZipEntry> en = safeZipFile.entries();
                    while (en.hasMoreElements()) {
                        ZSecZipEntry entry = en.nextElement();
                        File enFile = new File(df.getPath() + File.separator + entry.getName());
                        // Canonicalizing resolves ".." and symbolic links, so an entry such as
                        // "../x" lands outside destPath and aborts the whole extraction; entries
                        // written before it stay on disk.
                        if (!enFile.getCanonicalFile().toPath().startsWith(destPath)) {
                            throw new IOException("Zip entry is outside of the target directory: " + entry.getName());
                        }
                        LOGGER.log(Level.INFO, "Extracting {0}", enFile.getPath());
                        if (entry.isDirectory()) {
                            enFile.mkdir();
                            continue;
                        }
                        // Parent folders are created here because an archive may list a file
                        // without a separate entry for its folder.
                        enFile.getParentFile().mkdirs();
                        try (InputStream in = safeZipFile.getInputStream(entry); BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(enFile))) {
                            byte[] buf = new byte[2048];
                            int len;
                            // read returns -1 at end of stream; a zero-length read writes nothing
                            // and the loop continues.
                            while ((len = in.read(buf)) >= 0) {
                                bos.write(buf, 0, len);
                            }
                        }
                    }
                } finally {
                    // The wrapper is closed on success and on failure alike.
                    if (zipWrapper != null) {
                        zipWrapper.close();
                    }
                }
            }
            LOGGER.log(Level.INFO, "[ Extracting - {0}] [ STOPPED ] [ TOTAL TIME : {1}]", new Object[]{source, System.currentTimeMillis() - time});
        } catch (Exception ex) {
            // Any failure, including the containment IOException, is logged and rethrown as an
            // IOException naming the source.
            LOGGER.log(Level.SEVERE, "Exception occurred while extracting the zip file", ex);
            throw new IOException("Extraction of " + source + " failed", ex);
        }
    }

    public static String getStringFromFile(File file) throws Exception {
        // Returns null for a missing file instead of throwing, and decodes the content as UTF-8.
        if (file.exists()) {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        }
        return null;
    }

    public static void writeStringToFile(File file, String data) throws Exception {
        // Files.write with no options creates the file or truncates it; the parent folder must
        // already exist.
        Files.write(file.toPath(), data.getBytes(StandardCharsets.UTF_8));
    }
}
