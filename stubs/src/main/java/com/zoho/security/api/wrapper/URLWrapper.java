// Stand-in for the Zoho security framework's URLWrapper (not published): builds an outgoing HTTP request
// (method, timeouts, headers, body or multipart parts) and opens it over java.net.HttpURLConnection.
// Only the members that this product calls.
package com.zoho.security.api.wrapper;

import com.zoho.security.agent.MultipartFile;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.Proxy;
import java.net.URL;
import java.net.URLConnection;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

public class URLWrapper
{
    private final String url;
    private final boolean followRedirects;
    private final Map<String, String> headers = new LinkedHashMap<>();
    private String method = "GET";
    private int connectTimeout;
    private int readTimeout;
    private int maxRedirects;
    private boolean doOutput;
    private String postData;
    private ArrayList<MultipartFile> multipartFiles;
    private HashMap<String, String> multipartParams;

    public URLWrapper(String url)
    {
        this(url, false);
    }

    public URLWrapper(String url, boolean followRedirects)
    {
        this.url = url;
        this.followRedirects = followRedirects;
    }

    public void setRequestMethod(String method) { this.method = method; }

    public void setConnectTimeout(int connectTimeout) { this.connectTimeout = connectTimeout; }

    public void setReadTimeout(int readTimeout) { this.readTimeout = readTimeout; }

    public void setMaxRedirects(int maxRedirects) { this.maxRedirects = maxRedirects; }

    public void setDoOutput(boolean doOutput) { this.doOutput = doOutput; }

    public void setPostData(String postData) { this.postData = postData; }

    public void setRequestProperty(String name, String value) { headers.put(name, value); }

    public void setMultipartFiles(ArrayList<MultipartFile> multipartFiles) { this.multipartFiles = multipartFiles; }

    public void setMultipartParams(HashMap<String, String> multipartParams) { this.multipartParams = multipartParams; }

    /**
     * Opens the connection and sends the request body; the caller reads the response from the returned connection.
     */
    public URLConnection openURLConnection(Proxy proxy) throws Exception
    {
        URL target = new URL(url);
        HttpURLConnection conn = (HttpURLConnection) (proxy != null ? target.openConnection(proxy) : target.openConnection());
        conn.setRequestMethod(method);
        conn.setConnectTimeout(connectTimeout);
        conn.setReadTimeout(readTimeout);
        conn.setInstanceFollowRedirects(followRedirects || maxRedirects > 0);
        headers.forEach(conn::setRequestProperty);
        boolean multipart = multipartFiles != null || multipartParams != null;
        if (!doOutput || (postData == null && !multipart))
        {
            return conn;
        }
        conn.setDoOutput(true);
        String boundary = "----URLWrapper" + System.nanoTime();
        if (multipart)
        {
            conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        }
        try (OutputStream out = conn.getOutputStream())
        {
            if (!multipart)
            {
                out.write(postData.getBytes(StandardCharsets.UTF_8));
                return conn;
            }
            if (multipartParams != null)
            {
                for (Map.Entry<String, String> param : multipartParams.entrySet())
                {
                    out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + param.getKey() + "\"\r\n\r\n"
                            + param.getValue() + "\r\n").getBytes(StandardCharsets.UTF_8));
                }
            }
            if (multipartFiles != null)
            {
                for (MultipartFile part : multipartFiles)
                {
                    out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + part.name + "\"; filename=\"" + part.file.getName()
                            + "\"\r\nContent-Type: " + (part.contentType != null ? part.contentType : "application/octet-stream") + "\r\n\r\n").getBytes(StandardCharsets.UTF_8));
                    out.write(Files.readAllBytes(part.file.toPath()));
                    out.write("\r\n".getBytes(StandardCharsets.UTF_8));
                }
            }
            out.write(("--" + boundary + "--\r\n").getBytes(StandardCharsets.UTF_8));
        }
        return conn;
    }
}
