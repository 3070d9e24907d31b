/*
 * Agent connection states, stored elsewhere by ordinal, so reordering constants changes the stored
 * values.
 */
package com.zoho.agent.system.dms.status;

public enum AgentStatus {

  ACTIVE,
  AUTH_FAILED,
  DOS_TEMP,
  DOS_PERM,
  SERVICE_DOWN,
  ON_CONNECT_ERROR

}
