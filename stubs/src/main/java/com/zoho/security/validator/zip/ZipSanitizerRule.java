// Stand-in for the Zoho security library's zip sanitizer rule (com.zoho.security.validator.zip):
// the file extensions and content types an archive may not hold.
package com.zoho.security.validator.zip;

import java.net.URLConnection;
import java.util.List;
import java.util.Locale;

public class ZipSanitizerRule {

    private List<String> blockedExtensions;
    private List<String> blockedContentTypes;

    public void setBlockedExtensions(List<String> blockedExtensions) {
        this.blockedExtensions = blockedExtensions;
    }

    public void setBlockedContentTypes(List<String> blockedContentTypes) {
        this.blockedContentTypes = blockedContentTypes;
    }

    /** Why the entry of this name is not allowed, or null when it is. */
    public String getViolation(String entryName) {
        String name = entryName.replace('\\', '/');
        String fileName = name.substring(name.lastIndexOf('/') + 1).toLowerCase(Locale.ROOT);
        if (blockedExtensions != null && fileName.contains(".")) {
            String extension = fileName.substring(fileName.lastIndexOf('.') + 1);
            for (String blocked : blockedExtensions) {
                if (blocked != null && extension.equals(blocked.toLowerCase(Locale.ROOT).replaceFirst("^\\.", ""))) {
                    return "blocked extension " + extension;
                }
            }
        }
        String contentType = URLConnection.guessContentTypeFromName(fileName);
        if (blockedContentTypes != null && contentType != null && blockedContentTypes.contains(contentType)) {
            return "blocked content type " + contentType;
        }
        return null;
    }
}
