package com.zoho.agent.system.duckdb;

import com.zoho.agent.system.duckdb.queries.AgentConfig.AgentConfigQuery;
import com.zoho.agent.utils.AgentConstants;
import com.zoho.agent.utils.AgentUtils;

import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.ReentrantReadWriteLock;
import java.util.logging.Level;
import java.util.logging.Logger;

/**
 * Cache class for Agent Config properties.
 */
public class AgentConfigCache implements DuckDBConstants, AgentConfigQuery {

    /**
     * Guarded by LOCK as well: loads clear and refill the map under the write lock, so readers
     * never see it half-filled.
     */
    private static final ConcurrentHashMap<String, String> CONFIG_CACHE = new ConcurrentHashMap<>();
    private static final Logger LOGGER = Logger.getLogger(AgentConfigCache.class.getName());
    private static final ReentrantReadWriteLock LOCK = new ReentrantReadWriteLock();


     /**
     * Loads configuration properties into the internal cache.
     * If DuckDB config flow is enabled, attempts to load from database; otherwise, loads from file only.
     * Acquires a write lock to ensure thread safety during cache updates.
     */
    public static void loadConfigProperties() {
      
        // The write lock is reentrant, so ensureCacheIsLoaded() can call this while it already
        // holds the lock.
        LOCK.writeLock().lock();
        try {
            Map<String, String> tempConfigMap = new HashMap<>();
            Properties agentConfig = AgentConstants.loadAgentConfig();

            // An absent flag counts as enabled.
            boolean duckDbEnabled = Boolean.parseBoolean(
                agentConfig.getProperty("ENABLE_DUCK_DB_META_FLOW", "true")
            );

            if (!duckDbEnabled) {
              
                mergePropertiesToMap(agentConfig, tempConfigMap);
                updateConfigCache(tempConfigMap);
                LOGGER.log(Level.INFO, "DuckDB meta flow is disabled. Loaded properties from file only. Total: {0}", CONFIG_CACHE.size());
                return;
            }

            String dbFilePath = DuckDBUtil.getDBFilePath(MetaDBNames.AgentConfig.getName());
            Path dbPath = Paths.get(dbFilePath);

            if (Files.exists(dbPath)) {
                // While maintenance runs the database is not read, so only file properties are
                // loaded this time.
                if (AgentPurgeOldTaskDetails.isMaintenanceInProgress()) {
                    LOGGER.log(Level.WARNING, "Database file {0} is under maintenance.", dbFilePath);
                } else {
                    loadConfigFromDatabase(tempConfigMap);
                }
            } else {
                LOGGER.log(Level.WARNING, "Database file {0} is not present.", dbFilePath);
            }

            // Merged after the database rows and only where absent, so a database value wins over
            // a file value for the same key.
            mergePropertiesToMap(agentConfig, tempConfigMap);
            updateConfigCache(tempConfigMap);
            LOGGER.log(Level.INFO, "Configuration properties loaded. Total: {0}", CONFIG_CACHE.size());
        } finally {
            LOCK.writeLock().unlock();
        }
    }

     /**
     * Merges properties from the given Properties object into the provided map.
     *
     * @param properties The properties to merge.
     * @param target     The target map to merge into.
     */
    private static void mergePropertiesToMap(Properties properties, Map<String, String> target) {
        // putIfAbsent keeps any key already in the target; keys and values are turned into strings
        // with String.valueOf.
        properties.forEach((k, v) -> target.putIfAbsent(String.valueOf(k), String.valueOf(v)));
    }
      /**
     * Replaces the current configuration cache with the provided map.
     *
     * @param newConfig The new configuration map.
     */
    private static void updateConfigCache(Map<String, String> newConfig) {
        // Clear then putAll is only atomic for readers because callers hold the write lock.
        CONFIG_CACHE.clear();
        CONFIG_CACHE.putAll(newConfig);
    }
     /**
     * Loads configuration properties from the database.
     *
     * @param tempConfigMap The temporary map to store loaded properties.
     */
    private static void loadConfigFromDatabase(Map<String, String> tempConfigMap) {
        
        try (Connection conn = DuckDBUtil.getConnection(MetaDBNames.AgentConfig.getName());
             PreparedStatement ps = conn.prepareStatement("SELECT Config_Prop_Name, Config_Prop_Value FROM AgentConfigProp");
             ResultSet rs = ps.executeQuery()) {
            while (rs.next()) {
                // If a name appears in several rows, the last row read wins.
                tempConfigMap.put(rs.getString(1), rs.getString(2));
            }
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "Failed to load config properties.", e);
        }
    }

    /**
     * Returns a copy of the entire configuration property cache.
     * Ensures the cache is loaded before returning the result.
     * Acquires a read lock for thread safety.
     * @return a copy of the configuration properties, or an empty map if none are cached
     */
    public static Map<String, String> getAllConfigProp(){
        ensureCacheIsLoaded();
        LOCK.readLock().lock();
        try {
            // Returns a copy so callers cannot change the cache; an empty cache gives an immutable
            // empty map.
            return CONFIG_CACHE.isEmpty() ? Collections.emptyMap() : new HashMap<>(CONFIG_CACHE);
        } finally {
            LOCK.readLock().unlock();
        }
    }


     /**
     * Retrieves a configuration property by key. If not found, returns the provided default value.
     * Ensures the cache is loaded before returning the result.
     * Acquires a read lock for thread safety.
     * @param key the configuration key to retrieve
     * @param defaultValue the value to return if the key is not present
     * @return the configuration value or the default value if not found
     */
    public static String getConfigProperty(String key, String defaultValue) {
        // A null or blank key returns the default without loading the cache.
        if (key == null || key.isBlank()) {
            LOGGER.log(Level.WARNING, "Invalid key provided.");
            return defaultValue;
        }
        ensureCacheIsLoaded();
        LOCK.readLock().lock();
        try {
            // The default is returned only when the key is absent, not when the value is empty.
            return CONFIG_CACHE.getOrDefault(key, defaultValue);
        } finally {
            LOCK.readLock().unlock();
        }
    }

     /**
     * Retrieves a configuration property by key. Returns null if not found.
     * @param key the configuration key to retrieve
     * @return the configuration value or null if not found
     */
    public static String getConfigProperty(String key) {
        return getConfigProperty(key, null);
    }

     /**
     * Updates or adds a configuration property in the in-memory cache.
     * Acquires a write lock for thread safety.
     * @param key the configuration key
     * @param value the configuration value to be updated or added
     */
    public static void updateConfigCache(String key, String value) {
        // Null values are rejected because ConcurrentHashMap does not accept them.
        if (key == null || key.isBlank() || value == null) {
            LOGGER.log(Level.WARNING, "Invalid key or value.");
            return;
        }
        LOCK.writeLock().lock();
        try {
            CONFIG_CACHE.put(key, value);
            LOGGER.log(Level.INFO, "Cache updated for key: {0}", key);
        } finally {
            LOCK.writeLock().unlock();
        }
    }

    /**
     * Updates a configuration property in both the persistent storage (file or DB) and the in-memory cache.
     * Only logs a warning if key or value is invalid.
     * @param key the configuration key
     * @param value the configuration value to update
     */
    public static void updateConfigProperty(String key, String value) {
        if (key == null || key.isBlank() || value == null) {
            LOGGER.log(Level.WARNING, "Invalid key or value.");
            return;
        }
        // An absent flag parses as false, so the file is written unless the flag is exactly "true"
        // (any case).
        if (!Boolean.parseBoolean(getConfigProperty("DISABLE_CONFIG_FILE_UPDATE"))) {
            AgentUtils.modifyPropertyFile(AgentConstants.AGENT_SERVER_CONF_FILE, key, value, "ADD_PROPERTY");
        } else {
            updateDatabaseConfig(key, value);
        }
        // The cache is updated even if the database write failed, since that failure is only
        // logged.
        updateConfigCache(key, value);
    }

     /**
     * Updates a configuration property in the database.
     * Deletes the old entry and inserts the new one within a transaction.
     * @param key the configuration key
     * @param value the configuration value
     */
    private static void updateDatabaseConfig(String key, String value) {
        try (Connection conn = DuckDBUtil.getConnection(MetaDBNames.AgentConfig.getName())) {
            // Delete and insert are committed together, so the key is never left missing or
            // duplicated.
            conn.setAutoCommit(false);
            try (PreparedStatement deleteStmt = conn.prepareStatement("DELETE FROM AgentConfigProp WHERE Config_Prop_Name = ?");
                 PreparedStatement insertStmt = conn.prepareStatement("INSERT INTO AgentConfigProp (Config_Prop_Name, Config_Prop_Value) VALUES (?, ?)")) {

                deleteStmt.setString(1, key);
                deleteStmt.executeUpdate();

                insertStmt.setString(1, key);
                insertStmt.setString(2, value);
                insertStmt.executeUpdate();

                conn.commit();
                LOGGER.log(Level.INFO, "DB updated for key: {0}", key);
            } catch (SQLException e) {
                // Rollback leaves the earlier row in place.
                conn.rollback();
                LOGGER.log(Level.SEVERE, "Transaction rolled back for key: " + key, e);
            }
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "DB update failed for key: " + key, e);
        }
    }

     /**
     * Deletes a configuration property from the file, or from the database when file updates are disabled.
     * Also removes the property from the in-memory cache.
     * @param propName the name of the configuration property to delete
     */
    public static void deleteAgentConfigProp(String propName) {
        if (propName == null || propName.isBlank()) {
            LOGGER.log(Level.WARNING, "Invalid property name.");
            return;
        }
        if (!Boolean.parseBoolean(getConfigProperty("DISABLE_CONFIG_FILE_UPDATE"))) {
            AgentUtils.modifyPropertyFile(AgentConstants.AGENT_SERVER_CONF_FILE, propName, null, "DELETE_PROPERTY");
        } else {
            deleteDatabaseConfig(propName);
        }
        // The cache entry is removed even if the database delete failed, since that failure is
        // only logged.
        deleteConfigCache(propName);
    }

     /**
     * Deletes a configuration property from the database.
     * @param propName the name of the configuration property to delete
     */
    private static void deleteDatabaseConfig(String propName) {
        try (Connection conn = DuckDBUtil.getConnection(MetaDBNames.AgentConfig.getName());
             PreparedStatement deleteStmt = conn.prepareStatement("DELETE FROM AgentConfigProp WHERE Config_Prop_Name = ?")) {

            deleteStmt.setString(1, propName);
            deleteStmt.executeUpdate();
        } catch (SQLException e) {
            LOGGER.log(Level.SEVERE, "DB delete failed for: " + propName, e);
        }
    }

    /**
     * Removes a configuration property from the in-memory cache.
     * @param propName the name of the configuration property to remove
     */
    public static void deleteConfigCache(String propName) {
        if (propName == null || propName.isBlank()) {
            LOGGER.log(Level.WARNING, "Invalid property name.");
            return;
        }
        LOCK.writeLock().lock();
        try {
            CONFIG_CACHE.remove(propName);
            LOGGER.log(Level.INFO, "Cache deleted for: {0}", propName);
        } finally {
            LOCK.writeLock().unlock();
        }
    }

    /**
     * Ensures that the configuration cache is loaded.
     * If the cache is empty, it loads the configuration properties from file or database.
     * Uses a write lock to ensure thread safety during cache initialization.
     */
    private static void ensureCacheIsLoaded() {
        // Unlocked check as a fast path; the second check under the write lock makes only one
        // thread load. If file and database are both empty, every call reloads.
        if (CONFIG_CACHE.isEmpty()) {
            LOCK.writeLock().lock();
            try {
                if (CONFIG_CACHE.isEmpty()) {
                    // Works because the write lock is reentrant; loadConfigProperties() locks it
                    // again.
                    loadConfigProperties();
                }
            } finally {
                LOCK.writeLock().unlock();
            }
        }
    }
}
