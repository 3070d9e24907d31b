package com.zoho.agent.system.duckdb.queries.AgentConfig;

/**
 * SQL for the AgentConfigProp name/value table. Parameters bind by position: the name first, then
 * the value where one is needed.
 */
public interface AgentConfigQuery {

    // Fetching the value of the property
    public static final String FETCH_CONFIG_PROP_VALUE = "SELECT Config_Prop_Value FROM AgentConfigProp WHERE Config_Prop_Name = ?";

    // Fetching all properties as key-value pairs
    public static final String FETCH_ALL_CONFIG_PROP = "SELECT Config_Prop_Name, Config_Prop_Value FROM AgentConfigProp";

    // Adding new properties
    public static final String ADD_NEW_CONFIG_PROP = "INSERT INTO AgentConfigProp (Config_Prop_Name, Config_Prop_Value) VALUES (?, ?)";

    // Deleting a property
    public static final String DELETE_CONFIG_PROP = "DELETE FROM AgentConfigProp WHERE Config_Prop_Name = ?";

}
