package com.zoho.url.connection;

import java.io.File;

/**
 * One part of a multipart request: a file, or a comment (text) when there is no file
 */
public class ZAMultipartEntity {

    private final File file;
    private final String charset;
    private final String contentType;
    private final String contentDisposition;
    private final String contentTransferEncoding;
    private final String comment;

    public ZAMultipartEntity(File file, String charset, String contentType, String contentDisposition, String contentTransferEncoding, String comment) {
        this.file = file;
        this.charset = charset;
        this.contentType = contentType;
        this.contentDisposition = contentDisposition;
        this.contentTransferEncoding = contentTransferEncoding;
        this.comment = comment;
    }

    public File getFile() {
        return file;
    }

    public String getCharset() {
        return charset;
    }

    public String getContentType() {
        return contentType;
    }

    public String getContentDisposition() {
        return contentDisposition;
    }

    public String getContentTransferEncoding() {
        return contentTransferEncoding;
    }

    public String getComment() {
        return comment;
    }
}
