// Stand-in for the Zoho security library's checked zip entry (com.zoho.security.validator.zip), over java.util.zip.
package com.zoho.security.validator.zip;

import java.util.zip.ZipEntry;

public class ZSecZipEntry {

    private final ZipEntry entry;

    public ZSecZipEntry(ZipEntry entry) {
        this.entry = entry;
    }

    public String getName() {
        return entry.getName();
    }

    public boolean isDirectory() {
        return entry.isDirectory();
    }

    ZipEntry getZipEntry() {
        return entry;
    }
}
