// Stand-in for the Zoho security library's checked zip file (com.zoho.security.validator.zip), over java.util.zip:
// lists and reads only the entries its rule allows.
package com.zoho.security.validator.zip;

import java.io.IOException;
import java.io.InputStream;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipException;
import java.util.zip.ZipFile;

public class ZSecZipFile {

    private final ZipFile zipFile;
    private final ZipSanitizerRule rule;

    /** With failOnViolation, an archive holding an entry the rule blocks is refused; else such entries are left out. */
    public ZSecZipFile(ZipFile zipFile, ZipSanitizerRule rule, boolean failOnViolation) throws ZipException {
        this.zipFile = zipFile;
        this.rule = rule;
        if (failOnViolation) {
            for (Enumeration<? extends java.util.zip.ZipEntry> en = zipFile.entries(); en.hasMoreElements(); ) {
                String name = en.nextElement().getName();
                String violation = rule.getViolation(name);
                if (violation != null) {
                    throw new ZipException("Zip entry " + name + " not allowed: " + violation);
                }
            }
        }
    }

    public Enumeration<ZSecZipEntry> entries() {
        List<ZSecZipEntry> allowed = zipFile.stream()
                .filter(entry -> rule.getViolation(entry.getName()) == null)
                .map(ZSecZipEntry::new)
                .collect(Collectors.toList());
        return Collections.enumeration(allowed);
    }

    public InputStream getInputStream(ZSecZipEntry entry) throws IOException {
        String violation = rule.getViolation(entry.getName());
        if (violation != null) {
            throw new ZipException("Zip entry " + entry.getName() + " not allowed: " + violation);
        }
        return zipFile.getInputStream(entry.getZipEntry());
    }

    public void close() throws IOException {
        zipFile.close();
    }
}
