// Stand-in for the Zoho security library's zip file wrapper (com.zoho.security.api.wrapper): opens an archive
// (in the given charset, UTF-8 when null) and checks it against a ZipSanitizerRule.
package com.zoho.security.api.wrapper;

import com.zoho.security.validator.zip.ZSecZipFile;
import com.zoho.security.validator.zip.ZipSanitizerRule;

import java.io.File;
import java.io.IOException;
import java.nio.charset.Charset;
import java.nio.charset.StandardCharsets;
import java.util.zip.ZipFile;

public class ZipFileWrapper {

    private final ZipFile zipFile;
    private final ZSecZipFile zSecZipFile;

    public ZipFileWrapper(File file, String charsetName, ZipSanitizerRule rule, boolean failOnViolation) throws IOException {
        this.zipFile = new ZipFile(file, charsetName == null ? StandardCharsets.UTF_8 : Charset.forName(charsetName));
        try {
            this.zSecZipFile = new ZSecZipFile(zipFile, rule, failOnViolation);
        } catch (IOException e) {
            zipFile.close();
            throw e;
        }
    }

    public ZSecZipFile getZSecZipFile() {
        return zSecZipFile;
    }

    public void close() throws IOException {
        zipFile.close();
    }
}
