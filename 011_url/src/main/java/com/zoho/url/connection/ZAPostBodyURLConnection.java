/*
 * Builds a POST body from name/value pairs, either as one '&'-joined string from handleParams or,
 * once multipart entities are set, as a multipart form sent by handleMultipart. The multipart
 * array switches between the two: while it is set, handleParams returns null. handleMultipart then
 * sends the body parameters and entity parts through the URL wrapper or writes the multipart
 * stream itself to the raw URLConnection, as useWrapper decides.
 */
package com.zoho.url.connection;

import com.zoho.security.agent.MultipartFile;
import com.zoho.url.parameter.ZAURLParameter;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;

/**
 * Class to send post requests
 */
public class ZAPostBodyURLConnection extends ZADefaultURLConnection {

    /**
     * Kept in insertion order; duplicate names are allowed and each becomes its own pair or part.
     */
    protected ArrayList<ZAURLParameter> bodyParameters = new ArrayList<>();
    /**
     * Null means a plain joined body; any non-null array, even an empty one, selects the multipart
     * path.
     */
    protected ZAMultipartEntity[] multipartEntities;

    /**
     * Constructor for ZAPostBodyURLConnection
     *
     * @param useWrapper  - whether to use the urlWrapper to handle external connection or not
     * @param isPublicUrl - whether the host is in the public domain or not
     * @param url         - String - String url which will be used
     * @param timeOut     - int - timeout for both read and connection time out
     * @param method      - String - type of http method
     */
    public ZAPostBodyURLConnection(boolean useWrapper, boolean isPublicUrl, String url, int timeOut, String method) {
        super(useWrapper, isPublicUrl, url, timeOut, method);
    }

    /**
     * Method to add param for the payload
     *
     * @param paramName  - String - name of the param
     * @param paramValue - String - value of the param
     */
    public void addBodyParam(String paramName, String paramValue) {
        bodyParameters.add(new ZAURLParameter(paramName, paramValue));
    }

    /**
     * Method to add multipart parameters
     *
     * @param multipartEntities - ZAMultipartEntity[]
     */
    public void setMultipartEntity(ZAMultipartEntity[] multipartEntities) {
        this.multipartEntities = multipartEntities;
    }

    @Override
    protected String handleParams() throws Exception {
        // Returns null so that handleMultipart sends the body instead of a joined string.
        if (multipartEntities != null) {
            return null;
        }
        StringBuilder bodyParams = new StringBuilder();
        for (ZAURLParameter parameter : bodyParameters) {
            bodyParams.append((bodyParams.length() == 0) ? "" : "&");
            bodyParams.append(parameter.getURLParameter());
        }
        // An empty list gives null rather than an empty string, while two parameters give their
        // encodings joined as 'first&second'.
        return (bodyParams.length() > 0) ? bodyParams.toString() : null;
    }

    @Override
    protected void handleMultipart() throws Exception {
        if (multipartEntities != null) {

            //Using urlWrapper for external connection
            if (useWrapper) {
                urlWrapper.setDoOutput(true);
                ArrayList<MultipartFile> multipartFileList = new ArrayList<>();

                // On the wrapper path only each entity's File is passed on, with the file's name
                // and a probed content type. The entity's header fields and comment are not used
                // here.
                for (ZAMultipartEntity multipartEntity : multipartEntities) {
                    File fileObj = multipartEntity.getFile();
                    if (fileObj != null) {
                        // Files.probeContentType can return null when the type cannot be
                        // determined, so the MultipartFile may carry a null type.
                        multipartFileList.add(new MultipartFile(fileObj.getName(), fileObj, Files.probeContentType(fileObj.toPath())));
                    }
                }
                if (!multipartFileList.isEmpty()) {
                    urlWrapper.setMultipartFiles(multipartFileList);
                }
                if (!bodyParameters.isEmpty()) {
                    // A map keeps one value per name, so for duplicate names the last added value
                    // wins.
                    HashMap<String, String> bodyParamMap = new HashMap<>();
                    for (ZAURLParameter parameter : bodyParameters) {
                        bodyParamMap.put(parameter.getParamName(), parameter.getParamValue());
                    }
                    urlWrapper.setMultipartParams(bodyParamMap);
                }
            } else {
                // The current millisecond count becomes the boundary. With a value of 123 the
                // header is 'multipart/form-data; boundary=123', each part opens with CRLF
                // '--123', and the body ends with CRLF '--123--'.
                long boundary = System.currentTimeMillis();
                String newLine = "\r\n";
                String twoHyphens = "--";
                urlConnection.setDoOutput(true);
                urlConnection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
                // The stream is closed when this block ends; body parameters are written before
                // any entity parts.
                try (OutputStream outputStream = urlConnection.getOutputStream()) {
                    //Handling body parameters if any
                    if (!bodyParameters.isEmpty()) {
                        for (ZAURLParameter parameter : bodyParameters) {
                            // Each parameter becomes a text part: a delimiter, a
                            // Content-Disposition line with the name, a UTF-8 text Content-Type, a
                            // blank line, then the value written as is.
                            outputStream.write((newLine + twoHyphens + boundary).getBytes(StandardCharsets.UTF_8));
                            outputStream.write((newLine + "Content-Disposition: form-data; name=\"" + parameter.getParamName() + "\"").getBytes(StandardCharsets.UTF_8));
                            outputStream.write((newLine + "Content-Type: text/plain; charset=UTF-8").getBytes(StandardCharsets.UTF_8));
                            outputStream.write(newLine.getBytes(StandardCharsets.UTF_8));
                            outputStream.write((newLine + parameter.getParamValue()).getBytes(StandardCharsets.UTF_8));
                        }
                    }
                    //Appending multiparts if any
                    if (multipartEntities != null) {
                        for (ZAMultipartEntity multipartEntity : multipartEntities) {
                            File fileObj = multipartEntity.getFile();
                            String charset = multipartEntity.getCharset();
                            String contentType = multipartEntity.getContentType();
                            String contentDisposition = multipartEntity.getContentDisposition();
                            String contentTransferEncoding = multipartEntity.getContentTransferEncoding();
                            String comment = multipartEntity.getComment();

                            //Start multipart
                            if (contentDisposition != null || contentType != null || charset != null || contentTransferEncoding != null) {
                                outputStream.write((newLine + twoHyphens + boundary).getBytes(StandardCharsets.UTF_8));
                            }
                            if (contentDisposition != null) {
                                outputStream.write((newLine + "Content-Disposition: " + contentDisposition).getBytes(StandardCharsets.UTF_8));
                            }
                            if (contentType != null) {
                                outputStream.write((newLine + "Content-Type: " + contentType).getBytes(StandardCharsets.UTF_8));
                                // A charset is appended only to a Content-Type line; a charset
                                // alone still opens the part but writes no header for it.
                                if (charset != null) {
                                    outputStream.write(("; charset=" + charset).getBytes(StandardCharsets.UTF_8));
                                }
                            }
                            if (contentTransferEncoding != null) {
                                outputStream.write((newLine + "Content-Transfer-Encoding: " + contentTransferEncoding).getBytes(StandardCharsets.UTF_8));
                            }
                            // This CRLF ends the last header line; the CRLF before the file
                            // content or comment then makes the blank line that separates headers
                            // from content.
                            if (contentDisposition != null || contentType != null || charset != null || contentTransferEncoding != null) {
                                outputStream.write(newLine.getBytes(StandardCharsets.UTF_8));
                            }

                            if (fileObj != null) {
                                outputStream.write(newLine.getBytes(StandardCharsets.UTF_8));
                                // The file is copied in 4096-byte chunks, so it is never held
                                // whole in memory.
                                try (FileInputStream fileInputStream = new FileInputStream(fileObj)) {
                                    int bytesRead;
                                    byte[] buffer = new byte[4096];
                                    while ((bytesRead = fileInputStream.read(buffer)) != -1) {
                                        outputStream.write(buffer, 0, bytesRead);
                                    }
                                }
                            } else if (comment != null) {
                                outputStream.write((newLine + comment).getBytes(StandardCharsets.UTF_8));
                            }
                        }
                    }
                    // The closing delimiter is written even when there are no parameters or
                    // entities.
                    outputStream.write((newLine + twoHyphens + boundary + twoHyphens).getBytes(StandardCharsets.UTF_8));
                } catch (Exception e) {
                    throw e;
                }
            }
        }
    }
}
