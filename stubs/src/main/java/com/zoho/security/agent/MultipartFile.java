// Stand-in for the Zoho security framework's MultipartFile (not published): a file part of a multipart
// request made through URLWrapper. Only the members that this product calls.
package com.zoho.security.agent;

import java.io.File;

public class MultipartFile
{
    public final String name;
    public final File file;
    public final String contentType;

    public MultipartFile(String name, File file, String contentType)
    {
        this.name = name;
        this.file = file;
        this.contentType = contentType;
    }
}
