/*
 * Message type codes, each paired with a fixed integer exposed through value. Codes may be
 * negative.
 */
package com.zoho.agent.system.dms.status;

public enum MType {

  EMPTY_KEY(-2),
  DCSWITCH_RECONNECT(-1),
  SESSION_CLOSE(-11),
  AUTH_FAIL(-5),
  ACKNOWLEDGEMENT(0),
  DOS_BLOCK(660),
  SERVICE_DOWN(670);

  public final int value;

  MType(int value) {
    this.value = value;
  }

}
