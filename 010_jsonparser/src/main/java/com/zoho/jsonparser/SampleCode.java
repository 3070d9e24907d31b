/*
 * Shows two ways to normalize one JSON file into tables and fetch their rows, each building its
 * own normalizer with a batch count of 500. Both read the metadata first, because the fetcher is
 * built from it and from the same file path. Every table is then registered with its full column
 * list before execute() runs the fetch. normUsingStream sends each table to its own CSV file,
 * while normUsingAdapter pushes every table's data to a WriteAdapter.
 */
package com.zoho.jsonparser;

import com.zoho.jsonparser.fetcher.ZJSONDataFetcher;
import com.zoho.jsonparser.json.components.ZJSONMetaData;
import com.zoho.jsonparser.json.components.ZJSONNormalizer;
import com.zoho.jsonparser.json.components.ZJSONTable;

import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.OutputStreamWriter;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

class SampleCode {

  static void normUsingAdapter() {

    String jsonFilePath = "/Users/sample-user/Projects/analytics/sample_files/Json/1l.json";
    String name = "listandreviewjson";
    ZJSONNormalizer zajsonNormalizer = ZJSONManager.getJSONNormalizer(jsonFilePath, name, 500L);
    ZJSONMetaData metaData = zajsonNormalizer.getMetaData(500L);
    ZJSONDataFetcher zajsonDataFetcher = zajsonNormalizer.getJSONDataFetcher(metaData, jsonFilePath);

    // Copies the table names into a new list so the loop can walk them by index, and that index
    // also numbers the output files in normUsingStream.
    List<String> tablesList = new ArrayList<>(metaData.getTablesList());

    for (int i = 0; i < tablesList.size(); i++) {
      String tleName = tablesList.get(i);
      ZJSONTable zajsonTable = metaData.getTable(tleName);
      // Registering with a handler rather than a writer makes the table a push-model entry.
      zajsonDataFetcher.addTableToFetch(tleName, zajsonTable.getColumnsList(), new WriteAdapter());
    }
    zajsonDataFetcher.execute();
  }

  static void normUsingStream() throws FileNotFoundException {

    String jsonFilePath = "/Users/sample-user/Projects/analytics/sample_files/Json/1l.json";
    String name = "listandreviewjson";
    ZJSONNormalizer zajsonNormalizer = ZJSONManager.getJSONNormalizer(jsonFilePath, name, 500L);
    ZJSONMetaData metaData = zajsonNormalizer.getMetaData(500L);
    ZJSONDataFetcher zajsonDataFetcher = zajsonNormalizer.getJSONDataFetcher(metaData, jsonFilePath);

    List<String> tablesList = new ArrayList<>(metaData.getTablesList());

    for (int i = 0; i < tablesList.size(); i++) {
      String tleName = tablesList.get(i);
      ZJSONTable zajsonTable = metaData.getTable(tleName);
      // The file is named by the table's position in the list, so the first table goes to
      // test_0.csv and the second to test_1.csv.
      String filePath = "/Users/sample-user/Desktop/test_" + i + ".csv";
      // Opens the file in append mode, so running the sample again adds rows after the existing
      // ones instead of replacing the file.
      OutputStreamWriter os = new OutputStreamWriter(new FileOutputStream(filePath, true), StandardCharsets.UTF_8);
      zajsonDataFetcher.addTableToFetch(tleName, zajsonTable.getColumnsList(), os);
    }
    zajsonDataFetcher.execute();
  }

  public static void main(String[] args) throws FileNotFoundException {
    // The stream run goes first, and each run builds its own normalizer and fetcher.
    normUsingStream();
    normUsingAdapter();
  }

}
