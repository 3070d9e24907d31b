package com.zoho.jsonparser;

import com.zoho.jsonparser.json.components.ZJSONNormalizer;

import java.io.InputStream;

/**
 * The ZJSONManager is a Entrypoint for initiating JSON processing operations.
 * It provides static methods for getting instances of ZJSONNormalizer single table.
 *
 */
public abstract class ZJSONManager extends ZJSONNormalizer {

  /**
   * Retrieves a ZJSONNormalizer instance based on the provided file path and JSON name.
   *
   * @param filePath  The path of the JSON file.
   * @param jsonName  The name of the JSON.
   * @return          A ZJSONNormalizer instance.
   */
  public static ZJSONNormalizer getJSONNormalizer(String filePath, String jsonName) {
    // Overloads without a batch count pass 1, and those without a primary key key pass null.
    return ZJSONNormalizer.getInstance(filePath, null, jsonName, 1L);
  }

  /**
   * Retrieves a ZJSONNormalizer instance based on the provided file path, primary key key, and JSON name.
   *
   * @param filePath  The path of the JSON file.
   * @param pkKey     The primary key key.
   * @param jsonName  The name of the JSON.
   * @return          A ZJSONNormalizer instance.
   */
  public static ZJSONNormalizer getJSONNormalizer(String filePath, String pkKey, String jsonName) {
    // pkKey goes through as given; passing null makes the same call as the overload without it.
    return ZJSONNormalizer.getInstance(filePath, pkKey, jsonName, 1L);
  }

  /**
   * Retrieves a ZJSONNormalizer instance based on the provided file path, JSON name, and batch count.
   *
   * @param filePath      The path of the JSON file.
   * @param jsonName      The name of the JSON.
   * @param batchCount    The size of the batch.
   * @return              A ZJSONNormalizer instance.
   */
  public static ZJSONNormalizer getJSONNormalizer(String filePath, String jsonName, long batchCount) {
    // The batch count is passed through unchanged, with no range check here.
    return ZJSONNormalizer.getInstance(filePath, null, jsonName, batchCount);
  }

  /**
   * Retrieves a ZJSONNormalizer instance based on the provided file path, primary key key, JSON name, and batch count.
   *
   * @param filePath     The path of the JSON file.
   * @param pkKey        The primary key key. If no primary key key is needed, provide null.
   * @param jsonName     The name of the JSON.
   * @param batchCount   The size of the batch.
   * @return             A ZJSONNormalizer instance.
   */
  public static ZJSONNormalizer getJSONNormalizer(String filePath, String pkKey, String jsonName, long batchCount) {
    // All file-path overloads end in this same getInstance call, differing only in defaults.
    return ZJSONNormalizer.getInstance(filePath, pkKey, jsonName, batchCount);
  }

  /**
   * Retrieves a ZJSONNormalizer instance based on the provided input stream and JSON name.
   *
   * @param inputStream  The input stream of the JSON.
   * @param jsonName     The name of the JSON.
   * @return             A ZJSONNormalizer instance.
   */
  public static ZJSONNormalizer getJSONNormalizer(InputStream inputStream, String jsonName) {
    // Stream overloads mirror the file-path ones and default the same way: null primary key key
    // and batch count 1.
    return ZJSONNormalizer.getInstance(inputStream, null, jsonName, 1L);
  }

  /**
   * Retrieves a ZJSONNormalizer instance based on the provided input stream, primary key key, and JSON name.
   *
   * @param inputStream  The input stream of the JSON.
   * @param pkKey        The primary key key.
   * @param jsonName     The name of the JSON.
   * @return             A ZJSONNormalizer instance.
   */
  public static ZJSONNormalizer getJSONNormalizer(InputStream inputStream, String pkKey, String jsonName) {
    return ZJSONNormalizer.getInstance(inputStream, pkKey, jsonName, 1L);
  }

  /**
   * Retrieves a ZJSONNormalizer instance based on the provided input stream, JSON name, and batch count.
   *
   * @param inputStream  The input stream of the JSON.
   * @param jsonName     The name of the JSON.
   * @param batchCount   The size of the batch.
   * @return             A ZJSONNormalizer instance.
   */
  public static ZJSONNormalizer getJSONNormalizer(InputStream inputStream, String jsonName, long batchCount) {
    return ZJSONNormalizer.getInstance(inputStream, null, jsonName, batchCount);
  }

  /**
   * Retrieves a ZJSONNormalizer instance based on the provided input stream, primary key key, JSON name, and batch count.
   *
   * @param inputStream  The input stream of the JSON.
   * @param pkKey        The primary key key. If no primary key key is needed, provide null.
   * @param jsonName     The name of the JSON.
   * @param batchCount   The size of the batch.
   * @return             A ZJSONNormalizer instance.
   */
  public static ZJSONNormalizer getJSONNormalizer(InputStream inputStream, String pkKey, String jsonName, long batchCount) {
    // All stream overloads end in this getInstance call; the stream is handed over as given.
    return ZJSONNormalizer.getInstance(inputStream, pkKey, jsonName, batchCount);
  }

}
