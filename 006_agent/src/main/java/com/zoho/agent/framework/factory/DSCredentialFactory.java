/*
 * Maps a credential map to a DataSourceCredential, picking the class by its ds_Cred_Type value.
 */
package com.zoho.agent.framework.factory;

import com.zoho.agent.datasource.credential.DataSourceCredential;
import com.zoho.agent.datasource.sql.credential.SQLCredential;
import com.zoho.agent.utils.AgentConstants;

import java.util.Map;

/**
 * <code>DSCredentialFactory</code> is used for getting {@link DataSourceCredential} object based on the parameter passed.
 *
 */
public class DSCredentialFactory {

    public static DataSourceCredential getDataSourceCredential(Map<String,String> credMap){
        DataSourceCredential toReturn = null;

        // A map without ds_Cred_Type throws NullPointerException here; any type other than
        // SQLCredential returns null.
        if(credMap.get("ds_Cred_Type").equals(AgentConstants.CredType.SQLCredential.toString())){
            toReturn = new SQLCredential(credMap);
        }
        return toReturn;
    }
}
