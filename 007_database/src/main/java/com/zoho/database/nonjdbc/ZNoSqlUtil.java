/*
 * Streams documents from an iterator into a file as a JSON array, converting each with
 * ZNoSqlJsonConverter and separating them with commas. It stops with an IOException once the file
 * passes a size cap. One overload writes through a buffered writer and flushes every flushCount
 * documents; another fills a ByteBuffer and writes it to a FileChannel; the Iterable overload
 * delegates to the first. None of them closes the stream or channel.
 */
package com.zoho.database.nonjdbc;

import com.zoho.database.nonjdbc.converter.ZNoSqlJsonConverter;
import com.zoho.jsonparser.json.adapter.JSONOrderedObject;

import java.io.BufferedOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStreamWriter;
import java.nio.ByteBuffer;
import java.nio.channels.FileChannel;
import java.util.Iterator;
import java.util.Objects;

public class ZNoSqlUtil {
	
	public void writeDocumentIntoFile(Iterator iterator, FileOutputStream fos, Long size, Long flushCount, Long fileMaxSize) throws IOException {
		
		boolean wroteFirst = Boolean.FALSE;
		size = size == null ? Long.MAX_VALUE : size;
		long count = 0L;
		OutputStreamWriter writer = new OutputStreamWriter(new BufferedOutputStream(fos));

		writer.write("[\n");

		// A null size means no cap. Because count is raised before the test, exactly size
		// documents are consumed, and size 0 writes just the brackets.
		while (iterator.hasNext() && ++count <= size) {

			JSONOrderedObject data = ZNoSqlJsonConverter.convert(iterator.next());
			if(wroteFirst){
				writer.write(",\n");
			} else {
				wroteFirst = Boolean.TRUE;
			}

			writer.write(Objects.requireNonNull(data).toJSONString());

			// The file size is checked only at these flushes; with flushCount 100, that is after
			// documents 100, 200 and so on.
			if (count % flushCount == 0) {
				writer.flush();
				if (fos.getChannel().size() > fileMaxSize) {
					throw new IOException("File size exceeded the limit.");
				}
			}
		}

		writer.write("\n]\n");
		writer.flush();
	}

	public void writeDocumentIntoFile(Iterator iterator, FileChannel channel, Long size, Integer bufferSize, Long fileMaxSize) throws IOException {
		
		boolean wroteFirst = Boolean.FALSE;
		size = size == null ? Long.MAX_VALUE : size;
		bufferSize = bufferSize == null ? 10240 : bufferSize;
		long count = 0L;
		ByteBuffer buffer = ByteBuffer.allocate(bufferSize);

		buffer.put("[\n".getBytes());
		buffer.flip();
		channel.write(buffer);
		buffer.clear();


		while (iterator.hasNext() && ++count <= size) {
			JSONOrderedObject data = ZNoSqlJsonConverter.convert(iterator.next());
			if(wroteFirst){
				buffer.put(",\n".getBytes());
			} else {
				wroteFirst = Boolean.TRUE;
			}
			byte[] bytes = Objects.requireNonNull(data).toJSONString().getBytes();
			// A document that does not fit in the remaining space forces the buffer out first; if
			// it is still larger than the whole buffer, it is written directly.
			if (bytes.length > buffer.remaining()) {
				buffer.flip();
				channel.write(buffer);
				buffer.clear();
			}
			if (bytes.length > buffer.remaining()) {
				channel.write(ByteBuffer.wrap(bytes));
				if (fileMaxSize != null && channel.size() > fileMaxSize) {
					throw new IOException("File size exceeded the limit.");
				}
			} else {
				buffer.put(bytes);
			}

			// write out once the buffer is three quarters full
			if (buffer.position() >= bufferSize * 0.75) {
				buffer.flip();
				channel.write(buffer);
				buffer.clear();
				if (fileMaxSize != null && channel.size() > fileMaxSize) {
					throw new IOException("File size exceeded the limit.");
				}
			}
		}
		// These tail bytes are written without a further size check.
		buffer.put("\n]\n".getBytes());
		buffer.flip();
		channel.write(buffer);

	}

	public void writeDocumentIntoFile(Iterable iterable, FileOutputStream fos, Long size, Long flushCount, Long fileMaxSize) throws IOException {
		writeDocumentIntoFile(iterable.iterator(), fos, size, flushCount, fileMaxSize);
	}
}
