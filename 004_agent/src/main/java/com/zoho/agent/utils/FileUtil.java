/*
 * Static file helpers for the agent: creating files and folders, building unique data-file names,
 * recursive deletion with retries, opening readers that may honour a byte order mark, reading
 * files or samples of them as strings, and unpacking zip archives through a sanitizing zip
 * wrapper. The methods share only the constants and the logger. The String and array overloads of
 * the create and delete methods skip null entries and pass each item to the single-File version.
 * getFileAsString reads through getInputStreamReaderBasedOnBOMCharset, so its charset handling
 * follows that method and the READ_FILE_USING_BOM_INPUTSTREAM setting.
 */
package com.zoho.agent.utils;

import com.zoho.agent.datasource.sql.errorcode.LocalDatabaseErrorCodes;
import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.system.duckdb.AgentConfigCache;
import com.zoho.security.api.wrapper.ZipFileWrapper;
import com.zoho.security.validator.zip.ZSecZipEntry;
import com.zoho.security.validator.zip.ZSecZipFile;
import com.zoho.security.validator.zip.ZipSanitizerRule;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.UnsupportedEncodingException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.UUID;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.apache.commons.io.ByteOrderMark;
import org.apache.commons.io.input.BOMInputStream;

public class FileUtil {

    private static final String DOTCSV = ".csv";
    private static final String DOTJSON = ".json";
    private static final String DOTZIP = ".zip";
    /**
     * forceDeleteFileIfExists makes up to 5 attempts with a 500 ms sleep after each failure, so it
     * waits at most about 2.5 seconds before handing the path to the background cleaner.
     */
    private static final int MAX_DELETE_ATTEMPTS = 5;
    private static final long RETRY_DELAY_MS = 500;
    /**
     * BOMInputStream detects only these marks; any other leading bytes are left in the stream as
     * ordinary data.
     */
    private static final ByteOrderMark[] byteOrderMarks = {
            ByteOrderMark.UTF_8, ByteOrderMark.UTF_16LE,
            ByteOrderMark.UTF_16BE, ByteOrderMark.UTF_32LE, ByteOrderMark.UTF_32BE};

    private static final Logger LOGGER = Logger.getLogger(FileUtil.class.getName());

    public static File createFile(String fileName) {
        File file = new File(fileName);
        checkAndCreateFile(file);
        return file;
    }

    /**
     * Missing parent directories are created first so that createNewFile does not fail on a
     * missing parent. A null file is ignored, and the result of mkdirs is not checked.
     */
    public static void checkAndCreateFile(File file) {
        if (file != null) {
            if (file.getParentFile() != null && file.getParentFile().exists() == false) {
                file.getParentFile().mkdirs();
            }
            createFile(file);
        }
    }

    /**
     * If a regular file already sits at this path, nothing is created and no error is raised.
     */
    public static void checkAndCreateFolder (String folderPath) throws Exception {

        Path path = Paths.get(folderPath);
        if (!Files.exists(path)) {
            Files.createDirectories(path);
        }
    }

    public static void checkAndCreateFile(File... file) {
        Arrays.stream(file).forEach(filePath -> checkAndCreateFile(filePath));
    }

    /**
     * An existing file is left untouched. An IOException is only logged, so callers learn of a
     * failure only by checking exists afterwards.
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

    /**
     * The nano time and a random UUID together make the name unique even for two calls in the same
     * nanosecond, for example DATA_FOLDER_PATH/CSV_<nanos>_<uuid>.csv. Only the path is built; no
     * file is created.
     */
    public static String getCSVFileName() {
        return AgentConstants.DATA_FOLDER_PATH + File.separator + "CSV_" + System.nanoTime() + "_" + UUID.randomUUID() + DOTCSV;
    }

    public static String getZIPFileName() {
        return AgentConstants.DATA_FOLDER_PATH + File.separator + "ZIP_" + System.nanoTime() + "_" + UUID.randomUUID() + DOTZIP;
    }

    public static String getJSONFileName() {
        return AgentConstants.DATA_FOLDER_PATH + File.separator + "JSON_" + System.nanoTime() + "_" + UUID.randomUUID() + DOTJSON;
    }

    public static void deleteFileIfExists(String... paths) {
        if (paths == null) return;
        for (String path : paths) {
            if (path != null) deleteFileIfExists(new File(path));
        }
    }

    public static void deleteFileIfExists(File... files) {
        if (files == null) return;
        for (File file : files) {
            if (file != null) deleteFileIfExists(file);
        }
    }

    /**
     * Children are removed depth-first because File.delete fails on a non-empty directory. If
     * listFiles returns null, the children are skipped and the delete below fails and is logged.
     * Failures are only logged and never thrown.
     */
    public static void deleteFileIfExists(File file) {
        if (file == null || !file.exists()) return;

        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    deleteFileIfExists(child);
                }
            }
        }

        if (file.delete()) {
            LOGGER.log(Level.FINE, "Deleted: {0}", file.getAbsolutePath());
        } else {
            LOGGER.log(Level.WARNING, "Unable to delete: {0}", file.getAbsolutePath());
        }
    }

    public static void forceDeleteFileIfExists(String... paths) {
        if (paths == null) return;
        for (String path : paths) {
            if (path != null) forceDeleteFileIfExists(new File(path));
        }
    }

    public static void forceDeleteFileIfExists(File... files) {
        if (files == null) return;
        for (File file : files) {
            if (file != null) forceDeleteFileIfExists(file);
        }
    }

    /**
     * Uses the same depth-first walk as deleteFileIfExists, but retries each entry and falls back
     * to a scheduled cleanup instead of giving up.
     */
    public static void forceDeleteFileIfExists(File file) {
        if (file == null || !file.exists()) return;

        if (file.isDirectory()) {
            File[] children = file.listFiles();
            if (children != null) {
                for (File child : children) {
                    forceDeleteFileIfExists(child);
                }
            }
        }

        int attempt = 1;
        // Files.deleteIfExists throws rather than returning false, for example on a locked file or
        // a non-empty directory. That sends control to the sleep-and-retry branch, and the method
        // returns on the first success.
        while (attempt <= MAX_DELETE_ATTEMPTS && file.exists()) {
            try {
                Files.deleteIfExists(file.toPath());
                LOGGER.log(Level.FINE, "Force-deleted: {0}", file.getAbsolutePath());
                return;
            } catch (Exception ex) {
                LOGGER.log(Level.FINE, "Delete attempt {0} failed for {1}", new Object[]{attempt, file.getAbsolutePath()});
                try {
                    Thread.sleep(RETRY_DELAY_MS);
                } catch (InterruptedException e) {
                    // The interrupt flag is restored and the retries stop. The file then falls
                    // through to the scheduled cleanup below.
                    Thread.currentThread().interrupt();
                    LOGGER.log(Level.WARNING, "Thread interrupted during deletion of: {0}", file.getAbsolutePath());
                    break;
                }
                attempt++;
            }
        }

        // Reached after five failed attempts or after an interrupt. The absolute path is passed to
        // AsyncFileCleaner with a delay argument of 60.
        if (file.exists()) {
            LOGGER.log(Level.WARNING, "Force delete failed, scheduling cleanup: {0}", file.getAbsolutePath());
            AsyncFileCleaner.scheduleFileForDeletion(60L, file.getAbsolutePath());
        }
    }

    public static boolean checkFileExists(File file) {
        return file != null && file.exists();
    }

    /**
     * With createNewFile true, an existing file is deleted and recreated empty, so append has no
     * effect on its old content. With createNewFile false, an existing file causes an exception,
     * and only a missing file is created.
     */
    public static FileOutputStream getOutputStream(String filePath, boolean append, boolean createNewFile) throws Exception {
        File file = new File(filePath);
        if (file.exists() && createNewFile) {
            file.delete();
        } else if (file.exists() && !createNewFile) {
            throw new Exception("File with same name already exists");
        }
        if (file.getParentFile() != null) {
            file.getParentFile().mkdirs();
        }
        file.createNewFile();
        return new FileOutputStream(file, append);
    }

    public static InputStreamReader getInputStreamReaderBasedOnBOMCharset(String file, boolean detectBOM) throws IOException, ZRAgentException {
        return getInputStreamReaderBasedOnBOMCharset(new File(file), detectBOM);
    }

    /**
     * The BOM path is used only when detectBOM is true and the READ_FILE_USING_BOM_INPUTSTREAM
     * setting, which defaults to false, is "true". When a mark is found, the reader uses its
     * charset and the mark bytes are skipped. Otherwise the probe stream is closed and the file is
     * reopened with the platform default charset.
     */
    public static InputStreamReader getInputStreamReaderBasedOnBOMCharset(File file, boolean detectBOM) throws IOException, ZRAgentException {
        BOMInputStream bomInputStream = null;
        try {
            if (detectBOM && Boolean.parseBoolean(AgentConfigCache.getConfigProperty("READ_FILE_USING_BOM_INPUTSTREAM", "false"))) {
                bomInputStream = new BOMInputStream(new BufferedInputStream(new FileInputStream(file)), byteOrderMarks);
                if (bomInputStream != null && bomInputStream.hasBOM()) {
                    return new InputStreamReader(bomInputStream, bomInputStream.getBOMCharsetName());
                }
                if (bomInputStream != null) {
                    try {
                        bomInputStream.close();
                    } catch (IOException ioe) {
                        LOGGER.log(Level.INFO, "Error occured while closing InputStream : ", ioe);
                    }
                }
                return new InputStreamReader(new FileInputStream(file));
            }
            return new InputStreamReader(new FileInputStream(file));
        } catch (FileNotFoundException fne) {
            throw new ZRAgentException(LocalDatabaseErrorCodes.FILE_NOT_FOUND);
        } catch (UnsupportedEncodingException uex) {
            if (bomInputStream != null) {
                try {
                    bomInputStream.close();
                } catch (IOException ioe) {
                    LOGGER.log(Level.INFO, "Error occured while closing InputStream : ", ioe);
                }
            }
            LOGGER.log(Level.INFO, "Error occured while creating InputStreamReader : ", uex);
            return new InputStreamReader(new FileInputStream(file));
        }
    }

    /**
     * Lines are joined with "\n" and no trailing newline is added. Reading stops after
     * numberOfLines lines, or runs unlimited when numberOfLines is -1. It also stops as soon as
     * the text exceeds SAMPLEDATASIZE, so the result can overshoot that limit by up to one line.
     * For example, with the lines a, b, c and numberOfLines 2 the result is "a\nb". A value of 0
     * never equals the count, so it behaves like no line limit.
     */
    public static String getFileAsString(String fileName, int numberOfLines, boolean detectBOM) throws Exception {
        StringBuilder data = new StringBuilder();
        int maxsize = Integer.parseInt(AgentConfigCache.getConfigProperty("SAMPLEDATASIZE"));
        try (BufferedReader bufferedReader = new BufferedReader(getInputStreamReaderBasedOnBOMCharset(fileName, detectBOM))) {
            String line;
            boolean firstLine = true;
            int count = 0;
            while ((line = bufferedReader.readLine()) != null) {
                if (!firstLine) {
                    data.append("\n");
                } else {
                    firstLine = false;
                }
                data.append(line);
                count++;
                // Breaks only when a limit is set (not -1) and exactly that many lines have been
                // read.
                if (!((numberOfLines == -1) || count != numberOfLines)) {
                    break;
                }
                if (data.length() > maxsize) {
                    break;
                }
            }
        }
        return data.toString();
    }

    /**
     * Decodes with the platform default charset, unlike getStringFromFile, which always uses
     * UTF-8.
     */
    public static String readFileAsString(String filePath) throws Exception {
        byte[] jsonBytes = Files.readAllBytes(Paths.get(filePath));
        return new String(jsonBytes);
    }

    public static String readFileAsString(Path path) throws Exception {
        byte[] jsonBytes = Files.readAllBytes(path);
        return new String(jsonBytes);
    }

    /**
     * This method is for extracting the ZIP file
     */
    public static void extractFiles(String source, String dest) throws IOException {
        long time = System.currentTimeMillis();
        LOGGER.log(Level.INFO, "[ Extracting - {0}] [ START ] [ TIME : {1}]", new Object[]{source, time});
        try {
            File f = new File(source);
            File df = new File(dest);
            // The destination is created before the source is checked, so a missing zip still
            // leaves an empty destination folder.
            if (!df.exists()) {
                df.mkdirs();
            }
            // A missing archive is only logged, and the method then returns normally without
            // throwing.
            if (!f.exists()) {
                LOGGER.log(Level.WARNING, "Zip file {0} not exists!!!!!", source);
            } else {
                ZipSanitizerRule rule = new ZipSanitizerRule();
                ZipFileWrapper zipWrapper = null;
                ZSecZipFile safeZipFile = null;
                try {
                    // The rule is given an empty blocked-extension list and null blocked content
                    // types before the wrapper is built from it.
                    rule.setBlockedExtensions(new ArrayList<>());
                    rule.setBlockedContentTypes(null);
                    zipWrapper = new ZipFileWrapper(f, (String) null, rule, true);
                    safeZipFile = zipWrapper.getZSecZipFile();
                    Enumeration<ZSecZipEntry> en = safeZipFile.entries();
                    while (en.hasMoreElements()) {
                        ZSecZipEntry entry = en.nextElement();
                        // The output path is the destination path joined with the entry name
                        // exactly as the archive stores it.
                        File enFile = new File(df.getPath() + File.separator + entry.getName());
                        LOGGER.log(Level.INFO, "Extracting {0}", enFile.getPath());
                        if (entry.isDirectory()) {
                            enFile.mkdir();
                        } else {
                            // Parent folders are created for each file entry because an entry may
                            // appear before, or without, a directory entry for its folder.
                            enFile.getParentFile().mkdirs();
                            try (
                                    InputStream in = safeZipFile.getInputStream(entry);
                                    BufferedOutputStream bos = new BufferedOutputStream(new FileOutputStream(enFile));
                            ) {
                                byte[] buf = new byte[2048];
                                int len;
                                // read returns -1 at the end of the entry, and a zero-length read
                                // writes nothing.
                                while ((len = in.read(buf)) >= 0) {
                                    bos.write(buf, 0, len);
                                }
                            }
                        }
                    }
                } finally {
                    // Closing the wrapper in finally releases the archive even when an entry
                    // fails. Each entry's streams are closed by the try-with-resources above.
                    if (zipWrapper != null) {
                        zipWrapper.close();
                    }
                }
            }
            LOGGER.log(Level.INFO, "[ Extracting - {0}] [ STOPPED ] [ TOTAL TIME : {1}]", new Object[]{source, System.currentTimeMillis() - time});
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Exception occurred while extracting the zip file", ex);
            throw new IOException("Extraction of " + source + " failed", ex);
        }
    }

    /**
     * Returns null for a missing file instead of throwing, and decodes the content as UTF-8.
     */
    public static String getStringFromFile(File file) throws Exception {
        if (file.exists()) {
            return new String(Files.readAllBytes(file.toPath()), StandardCharsets.UTF_8);
        } else {
            return null;
        }
    }

    /**
     * Files.write with no options creates the file or truncates an existing one. The parent
     * directory must already exist.
     */
    public static void writeStringToFile(File file, String data) throws Exception {
        Files.write(file.toPath(), data.getBytes(StandardCharsets.UTF_8));
    }
}
