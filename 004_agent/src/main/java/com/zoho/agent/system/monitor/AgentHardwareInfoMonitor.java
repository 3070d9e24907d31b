/*
 * Collects a snapshot of the host's OS, CPU, memory, firmware, baseboard and application-disk
 * details through OSHI and JVM system properties, and logs it as a readable report when run.
 * getSystemHardwareInfo fills one JSONObject by calling a put helper per section. The section
 * helpers catch their own failures and write JSONObject.NULL for their keys, so one failing probe
 * does not stop the rest. run passes that object to buildReadableHardwareReport, which reads the
 * same key constants back and prints N/A or -1 for null or missing entries.
 */
package com.zoho.agent.system.monitor;

import java.io.File;
import java.time.ZonedDateTime;
import java.util.List;
import java.util.logging.Level;
import java.util.logging.Logger;

import org.json.JSONArray;
import org.json.JSONObject;

import oshi.SystemInfo;
import oshi.hardware.Baseboard;
import oshi.hardware.CentralProcessor;
import oshi.hardware.Firmware;
import oshi.hardware.GlobalMemory;
import oshi.hardware.HWDiskStore;
import oshi.hardware.HWPartition;
import oshi.hardware.HardwareAbstractionLayer;
import oshi.software.os.OperatingSystem;

public class AgentHardwareInfoMonitor implements Runnable {

    private static final Logger LOGGER = Logger.getLogger(AgentHardwareInfoMonitor.class.getName());
    private static final String OS_NAME = "os_name";
    private static final String OS_VERSION = "os_version";
    private static final String OS_ARCH = "os_arch";
    private static final String SYSTEM_BITNESS = "system_bitness";
    private static final String CPU_MODEL = "cpu_model";
    private static final String CPU_LOGICAL_COUNT = "cpu_logical_cores";
    private static final String CPU_PHYSICAL_COUNT = "cpu_physical_cores";
    private static final String TOTAL_MEMORY = "total_memory_mb";
    private static final String AVAILABLE_MEMORY = "available_memory_mb";
    private static final String USED_MEMORY = "used_memory_mb";
    private static final String MEMORY_USED_PERCENT = "memory_used_percent";
    private static final String FIRMWARE_MANUFACTURER = "firmware_manufacturer";
    private static final String FIRMWARE_VERSION = "firmware_version";
    private static final String BASEBOARD_MANUFACTURER = "baseboard_manufacturer";
    private static final String BASEBOARD_MODEL = "baseboard_model";
    private static final String DISK_INFO = "disks";
    private static final String SYSTEM_UPTIME_SECONDS = "system_uptime";
    private static final String SYSTEM_STARTUP_TIME = "system_startup_time";
    private static final String CPU_LOAD_PERCENT = "cpu_load_percent";
    private static final String CPU_LOAD_AVERAGE = "cpu_load_average";
    private static final String CPU_FREQ_MHZ = "cpu_frequency_mhz";


    /**
     * Builds a fresh SystemInfo on every call, so each result reflects current values. Arguments
     * such as hardware.getProcessor() are evaluated here, before the helper's own try. An
     * exception there lands in the outer catch, skips the remaining sections and returns whatever
     * keys were already filled.
     */
    public static JSONObject getSystemHardwareInfo() {
        JSONObject result = new JSONObject();
        try {
            SystemInfo systemInfo = new SystemInfo();
            HardwareAbstractionLayer hardware = systemInfo.getHardware();

            putOSInfo(result, systemInfo);
            putArchInfo(result);
            putCPUInfo(result, hardware.getProcessor());
            putMemoryInfo(result, hardware.getMemory());
            putFirmwareInfo(result, hardware.getComputerSystem().getFirmware());
            putBaseboardInfo(result, hardware.getComputerSystem().getBaseboard());
            putDiskInfo(result, hardware.getDiskStores());

        } catch (Exception e) {
            LOGGER.log(Level.SEVERE, "Error retrieving system hardware info", e);
        }
        return result;
    }

    private static void putOSInfo(JSONObject result, SystemInfo systemInfo) {
        try {
            OperatingSystem os = systemInfo.getOperatingSystem();

            // The OS name comes from the JVM property, while the version comes from OSHI.
            result.put(OS_NAME, System.getProperty("os.name"));
            result.put(OS_VERSION, os.getVersionInfo().getVersion());

            long uptimeSecs = os.getSystemUptime();
            result.put(SYSTEM_UPTIME_SECONDS, formatUptime(uptimeSecs));
            // Startup time is derived as now minus uptime and written as an ISO-8601 UTC instant,
            // e.g. an uptime of 3600 at 10:00Z gives 09:00Z.
            result.put(SYSTEM_STARTUP_TIME, ZonedDateTime.now().minusSeconds(uptimeSecs).toInstant().toString());

        } catch (Exception e) {
            // Puts the property-based name again and resets the other three keys to NULL,
            // overwriting any that were set before the failure.
            putSafe(result, OS_NAME, System.getProperty("os.name"));
            putNullSafe(result, OS_VERSION, SYSTEM_UPTIME_SECONDS, SYSTEM_STARTUP_TIME);
        }
    }

    private static void putArchInfo(JSONObject result) {
        putSafe(result, OS_ARCH, System.getProperty("os.arch"));
        // sun.arch.data.model reports the JVM's data model, such as 32 or 64; "-" is used when the
        // property is absent.
        putSafe(result, SYSTEM_BITNESS, System.getProperty("sun.arch.data.model", "-"));
    }

    private static void putCPUInfo(JSONObject result, CentralProcessor processor) {
        try {
            // All values are read before any put, so a failure part way leaves no partial CPU keys
            // before the catch nulls all six.
            String model = processor.getProcessorIdentifier().getName();
            int logicalCount = processor.getLogicalProcessorCount();
            int physicalCount = processor.getPhysicalProcessorCount();

            // CPU load needs two tick samples. This blocks the calling thread for 100 ms between
            // them, and an interrupt during the sleep lands in the catch. The load between ticks
            // is a fraction from 0 to 1, scaled here to a percent.
            long[] prevTicks = processor.getSystemCpuLoadTicks();
            Thread.sleep(100);
            double cpuLoad = processor.getSystemCpuLoadBetweenTicks(prevTicks) * 100;

            double[] loadAverages = processor.getSystemLoadAverage(1);
            // OSHI returns a negative value where the one-minute load average is unavailable, so
            // -1 marks that case and it is written as NULL below.
            double loadAverage = (loadAverages != null && loadAverages.length > 0) ? loadAverages[0] : -1.0;

            long frequency = processor.getProcessorIdentifier().getVendorFreq();

            putSafe(result, CPU_MODEL, model);
            putSafe(result, CPU_LOGICAL_COUNT, logicalCount);
            putSafe(result, CPU_PHYSICAL_COUNT, physicalCount);
            putSafe(result, CPU_LOAD_PERCENT, String.format("%.2f", cpuLoad));
            putSafe(result, CPU_LOAD_AVERAGE,
                    (loadAverage >= 0) ? String.format("%.2f", loadAverage) : JSONObject.NULL);
            // The vendor frequency is in Hz and integer-divided to MHz, e.g. 2_400_000_000 becomes
            // 2400; a non-positive value becomes NULL.
            putSafe(result, CPU_FREQ_MHZ,
                    frequency > 0 ? frequency / 1_000_000 : JSONObject.NULL);

        } catch (Exception e) {
            putNullSafe(result, CPU_MODEL, CPU_LOGICAL_COUNT, CPU_PHYSICAL_COUNT, CPU_LOAD_PERCENT, CPU_LOAD_AVERAGE, CPU_FREQ_MHZ);
        }
    }

    private static void putMemoryInfo(JSONObject result, GlobalMemory memory) {
        try {
            long total = memory.getTotal();
            long available = memory.getAvailable();
            long used = total - available;
            // Example: total 8_589_934_592 and available 2_147_483_648 bytes give used
            // 6_442_450_944, 75.00 percent, and 8192/2048/6144 MB. A zero total gives 0 instead of
            // dividing by zero. The percent strings use the default locale, so the decimal
            // separator can be a comma.
            double percentUsed = total > 0 ? (double) used / total * 100 : 0;

            putSafe(result, TOTAL_MEMORY, bytesToMB(total));
            putSafe(result, AVAILABLE_MEMORY, bytesToMB(available));
            putSafe(result, USED_MEMORY, bytesToMB(used));
            putSafe(result, MEMORY_USED_PERCENT, String.format("%.2f", percentUsed));

        } catch (Exception e) {
            putNullSafe(result, TOTAL_MEMORY, AVAILABLE_MEMORY, USED_MEMORY, MEMORY_USED_PERCENT);
        }
    }

    private static void putFirmwareInfo(JSONObject result, Firmware firmware) {
        try {
            putSafe(result, FIRMWARE_MANUFACTURER, firmware.getManufacturer());
            putSafe(result, FIRMWARE_VERSION, firmware.getVersion());

        } catch (Exception e) {
            putNullSafe(result, FIRMWARE_MANUFACTURER, FIRMWARE_VERSION);
        }
    }

    private static void putBaseboardInfo(JSONObject result, Baseboard baseboard) {
        try {
            putSafe(result, BASEBOARD_MANUFACTURER, baseboard.getManufacturer());
            putSafe(result, BASEBOARD_MODEL, baseboard.getModel());

        } catch (Exception e) {
            putNullSafe(result, BASEBOARD_MANUFACTURER, BASEBOARD_MODEL);
        }
    }

    /**
     * Reports only the disk that holds the filesystem root of the working directory, not every
     * disk.
     */
    private static void putDiskInfo(JSONObject result, List<HWDiskStore> disks) {
        try {
            String appPath = System.getProperty("user.dir");
            File appDir = new File(appPath);
            // e.g. a user.dir of C:\agent gives root C:\, and /opt/agent gives /.
            File root = appDir.getAbsoluteFile().toPath().getRoot().toFile();

            long totalSpace = root.getTotalSpace();
            // Usable space is what this JVM may write, which can be less than the raw free space;
            // used space is derived from it.
            long freeSpace = root.getUsableSpace();
            long usedSpace = totalSpace - freeSpace;
            double usedPercent = totalSpace > 0 ? (double) usedSpace / totalSpace * 100 : 0;

            JSONArray diskArray = new JSONArray();

            for (HWDiskStore disk : disks) {
                for (HWPartition partition : disk.getPartitions()) {
                    // Mount points are compared with the root path case-insensitively, and null
                    // mount points are skipped.
                    if (partition.getMountPoint() != null && partition.getMountPoint().equalsIgnoreCase(root.getAbsolutePath())) {
                        JSONObject diskJson = new JSONObject();
                        putSafe(diskJson, "name", disk.getName());
                        putSafe(diskJson, "model", disk.getModel());

                        // Sizes come from the root File, not from the partition, so every matching
                        // disk carries the same space figures.
                        putSafe(diskJson, "size_mb", bytesToMB(totalSpace));
                        putSafe(diskJson, "free_space_mb", bytesToMB(freeSpace));
                        putSafe(diskJson, "used_space_mb", bytesToMB(usedSpace));
                        putSafe(diskJson, "used_percent", String.format("%.2f", usedPercent));

                        putSafe(diskJson, "reads", disk.getReads());
                        putSafe(diskJson, "writes", disk.getWrites());

                        diskArray.put(diskJson);
                        // Stops scanning this disk's partitions after the first match, so each
                        // disk adds at most one entry, though several disks can match.
                        break;
                    }
                }
            }

            // An empty array is replaced with NULL so the report prints N/A.
            putSafe(result, DISK_INFO, diskArray.length() > 0 ? diskArray : JSONObject.NULL);

        } catch (Exception e) {
            putSafe(result, DISK_INFO, JSONObject.NULL);
        }
    }

    /**
     * Logs and swallows put errors, such as org.json rejecting a null key or a non-finite number,
     * so one bad value cannot abort a section. A null value makes org.json remove the key rather
     * than store it, which is why putNullSafe writes JSONObject.NULL instead.
     */
    private static void putSafe(JSONObject json, String key, Object value) {
        try {
            json.put(key, value);
        } catch (Exception e) {
            LOGGER.warning("Failed to put key: " + key + ", reason: " + e.getMessage());
        }
    }

    /**
     * Keeps each key present with JSONObject.NULL, which the report's opt readers turn into N/A or
     * -1.
     */
    private static void putNullSafe(JSONObject result, String... keys) {
        for (String key : keys) {
            putSafe(result, key, JSONObject.NULL);
        }
    }

    /**
     * Integer division truncates, e.g. 1_572_864 bytes gives 1.
     */
    private static long bytesToMB(long bytes) {
        return bytes / (1024 * 1024);
    }

    /**
     * Hours are not wrapped into days, e.g. 90061 seconds gives 25h:01m:01s.
     */
    private static String formatUptime(long seconds) {
        long hours = seconds / 3600;
        long minutes = (seconds % 3600) / 60;
        long secs = seconds % 60;
        return String.format("%02dh:%02dm:%02ds", hours, minutes, secs);
    }

    /**
     * Logs one INFO report per run, and logs any failure at SEVERE instead of throwing it.
     */
    @Override
    public void run() {
        try {
            JSONObject hardwareInfo = getSystemHardwareInfo();
            String report = buildReadableHardwareReport(hardwareInfo);
            LOGGER.log(Level.INFO, report);
        } catch (Exception ex) {
            LOGGER.log(Level.SEVERE, "Error generating hardware info report", ex);
        }
    }

    /**
     * optString turns JSONObject.NULL and missing keys into N/A and converts numbers to text.
     * optLong falls back to -1, so the memory and disk lines print -1 MB when those values failed.
     */
    private String buildReadableHardwareReport(JSONObject info) throws Exception {
        StringBuilder sb = new StringBuilder();
        sb.append("\n--- Agent Hardware Info Report ---\n");

        sb.append(String.format("OS                : %s %s (%s, %s-bit)\n",
                info.optString(OS_NAME, "N/A"),
                info.optString(OS_VERSION, "N/A"),
                info.optString(OS_ARCH, "N/A"),
                info.optString(SYSTEM_BITNESS, "N/A")));

        sb.append(String.format("Uptime            : %s (Started at %s)\n",
                info.optString(SYSTEM_UPTIME_SECONDS, "N/A"),
                info.optString(SYSTEM_STARTUP_TIME, "N/A")));

        sb.append("\nCPU Info:\n");
        sb.append(String.format("  Model           : %s\n", info.optString(CPU_MODEL, "N/A")));
        sb.append(String.format("  Logical Cores   : %s\n", info.optString(CPU_LOGICAL_COUNT, "N/A")));
        sb.append(String.format("  Physical Cores  : %s\n", info.optString(CPU_PHYSICAL_COUNT, "N/A")));
        // %% emits a literal percent sign in the formatted output.
        sb.append(String.format("  Load %%          : %s%%\n", info.optString(CPU_LOAD_PERCENT, "N/A")));
        sb.append(String.format("  Load Avg        : %s\n", info.optString(CPU_LOAD_AVERAGE, "N/A")));
        sb.append(String.format("  Frequency       : %s MHz\n", info.optString(CPU_FREQ_MHZ, "N/A")));

        sb.append("\nMemory Info:\n");
        sb.append(String.format("  Total Memory    : %s MB\n", info.optLong(TOTAL_MEMORY, -1)));
        sb.append(String.format("  Available       : %s MB\n", info.optLong(AVAILABLE_MEMORY, -1)));
        sb.append(String.format("  Used            : %s MB (%s%%)\n",
                info.optLong(USED_MEMORY, -1),
                info.optString(MEMORY_USED_PERCENT, "N/A")));

        sb.append("\nFirmware:\n");
        sb.append(String.format("  Manufacturer    : %s\n", info.optString(FIRMWARE_MANUFACTURER, "N/A")));
        sb.append(String.format("  Version         : %s\n", info.optString(FIRMWARE_VERSION, "N/A")));

        sb.append("\nBaseboard:\n");
        sb.append(String.format("  Manufacturer    : %s\n", info.optString(BASEBOARD_MANUFACTURER, "N/A")));
        sb.append(String.format("  Model           : %s\n", info.optString(BASEBOARD_MODEL, "N/A")));

        // optJSONArray yields null for JSONObject.NULL or a missing key, which selects the N/A
        // branch.
        JSONArray disks = info.optJSONArray(DISK_INFO);
        if (disks != null && disks.length() > 0) {
            sb.append("\nDisk Info:\n");
            for (int i = 0; i < disks.length(); i++) {
                JSONObject disk = disks.getJSONObject(i);
                sb.append(String.format("  Disk %d:\n", i + 1));
                sb.append(String.format("    Name           : %s\n", disk.optString("name", "N/A")));
                sb.append(String.format("    Model          : %s\n", disk.optString("model", "N/A")));
                sb.append(String.format("    Size           : %s MB\n", disk.optLong("size_mb", -1)));
                sb.append(String.format("    Free Space     : %s MB\n", disk.optLong("free_space_mb", -1)));
                sb.append(String.format("    Used Space     : %s MB (%s%%)\n",
                        disk.optLong("used_space_mb", -1),
                        disk.optString("used_percent", "N/A")));
                sb.append(String.format("    Reads          : %s\n", disk.optLong("reads", -1)));
                sb.append(String.format("    Writes         : %s\n", disk.optLong("writes", -1)));
            }
        } else {
            sb.append("\nDisk Info         : N/A\n");
        }

        sb.append("----------------------------------");
        return sb.toString();
    }
}
