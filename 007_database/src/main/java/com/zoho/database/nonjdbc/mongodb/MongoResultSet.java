/*
 * Wraps a driver cursor as a ZNoSqlResultSet. Iteration calls go straight to the cursor. Both
 * write methods stream the remaining documents to a file through the inherited
 * writeDocumentIntoFile and then close the cursor, so after a write the result set cannot be read
 * again.
 */
package com.zoho.database.nonjdbc.mongodb;

import com.mongodb.client.MongoCursor;
import com.zoho.database.nonjdbc.ZNoSqlConstants;
import com.zoho.database.nonjdbc.ZNoSqlResultSet;

import java.io.FileOutputStream;
import java.io.IOException;
import java.util.function.Consumer;

import org.bson.Document;

class MongoResultSet implements ZNoSqlResultSet<Document>, ZNoSqlConstants {

	private final MongoDBUtil mongoDBUtil = MongoDBUtil.getInstance();
	private final MongoCursor<Document> mongoCursor;

	public MongoResultSet(MongoCursor<Document> mongoCursor) {
		this.mongoCursor = mongoCursor;
	}

	public MongoCursor<Document> getMongoCursor() {
		return mongoCursor;
	}

    @Override
	public void writeResultInFile(FileOutputStream writer, Long size, Long flushRowCount, Long maxFileSize) throws IOException {
		mongoDBUtil.writeDocumentIntoFile(this.getMongoCursor(), writer, size, flushRowCount, maxFileSize);
        // If writing throws, this close is skipped, and the cursor stays open until close is
        // called.
        this.close();
	}

    @Override
	public void write(FileOutputStream writer, Long maxFileSize) throws IOException {
		// Passes no size and a fixed flush count of 100 rows.
		mongoDBUtil.writeDocumentIntoFile(this.getMongoCursor(), writer, null, 100L,
				maxFileSize);
        this.close();
	}

    @Override
	public void close() {
		if (this.getMongoCursor() != null) {
			this.getMongoCursor().close();
		}
	}

	@Override
	public void forEachRemaining(Consumer<? super Document> action) {
		this.mongoCursor.forEachRemaining(action);
	}

	@Override
	public boolean hasNext() {
		return this.getMongoCursor().hasNext();
	}

	@Override
	public Document next() {
		return this.getMongoCursor().next();
	}

}
