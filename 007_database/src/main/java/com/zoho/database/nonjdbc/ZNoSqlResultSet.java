/*
 * Closeable, iterator-style result of a NoSQL query over elements of type T. It can also stream
 * its rows into a file under a maximum size, optionally by offset and limit.
 */
package com.zoho.database.nonjdbc;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.Consumer;

/**
 * Result of a NoSQL query
 * 
 *
 */

public interface ZNoSqlResultSet<T> extends AutoCloseable {
  void writeResultInFile(FileOutputStream fileOutPutStream, Long offset, Long limit, Long fileMaxSize) throws IOException;

  void write(FileOutputStream fileOutputStream, Long fileMaxSize) throws IOException;

  void forEachRemaining(Consumer<? super T> action);

  boolean hasNext();

  T next();
}
