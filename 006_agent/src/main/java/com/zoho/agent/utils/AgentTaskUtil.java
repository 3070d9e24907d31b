/*
 * Checks method arguments and signals a bad one by throwing ZRAgentException with code
 * ILLEGAL_ARGUMENT_PASSED and an IllegalArgumentException as the cause. Each method walks its
 * arguments in order and stops at the first failure; nothing is returned on success.
 */
package com.zoho.agent.utils;

import com.zoho.agent.exception.ZRAgentException;
import com.zoho.agent.exception.errorcode.ZRAgentErrorCodes;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Objects;

public class AgentTaskUtil implements ZRAgentErrorCodes {

  /**
   * A null string fails through nullValidate before the empty check; whitespace-only strings such
   * as " " pass.
   */
  public static void stringValidate(String... strings) {
    Arrays.stream(strings).forEach(string -> {
      nullValidate(string);
      if (string.isEmpty()) {
        throw new ZRAgentException(ILLEGAL_ARGUMENT_PASSED, null, new IllegalArgumentException("String is empty " + string));
      }
    });
  }

  /**
   * Only negative values fail, so 0 passes; e.g. (5, -1, 3) throws on -1.
   */
  public static void longValidate(long... longs) {
    Arrays.stream(longs).filter(l -> l < 0).forEach(l -> {
          throw new ZRAgentException(ILLEGAL_ARGUMENT_PASSED, null, new IllegalArgumentException("argument is invalid " + l));
        }
    );
  }

  /**
   * Each map must be non-null and hold at least one entry; the null check covers all maps before
   * any emptiness check.
   */
  public static void mapValidate(Map<?, ?>... maps) {
    nullValidate(maps);
    Arrays.stream(maps).filter(Map::isEmpty).forEach(map -> {
          throw new ZRAgentException(ILLEGAL_ARGUMENT_PASSED, null, new IllegalArgumentException("map passed is empty " + map));
        }
    );
  }

  /**
   * Calling with no arguments passes.
   */
  public static void nullValidate(Object... objects) {
    Arrays.stream(objects).filter(Objects::isNull).forEach(object -> {
          throw new ZRAgentException(ILLEGAL_ARGUMENT_PASSED, null, new IllegalArgumentException("null is passed as an argument"));
        }
    );
  }

  /**
   * Same rule as mapValidate, applied to lists.
   */
  public static void listValidate(List<?>... lists) {
    nullValidate(lists);
    Arrays.stream(lists).filter(List::isEmpty).forEach(list -> {
          throw new ZRAgentException(ILLEGAL_ARGUMENT_PASSED, null, new IllegalArgumentException("list passed is empty"));
        }
    );
  }
}
