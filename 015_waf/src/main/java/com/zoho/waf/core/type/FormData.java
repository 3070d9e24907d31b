/*
 * Holds one form-data part for validation: its field name, optional file name, headers and
 * content. Content may be a String, a byte array or an InputStream, and getInputStream turns it
 * into a stream once and caches it. Validators read each component through
 * getParsedComponentValue, which wraps the raw value in a ParsedObject on first request and caches
 * it per component. They write results back through setValidatedComponentValue, which overwrites
 * the matching field. Headers map a name to an array of values, and the single-value getter
 * returns the first of them.
 */
package com.zoho.waf.core.type;

import com.zoho.waf.core.type.def.FormDataDefinition;
import com.zoho.waf.core.type.util.TypeInstanceUtil;
import com.zoho.waf.core.validator.ParsedObject;
import com.zoho.waf.util.constant.CommonConstant;
import com.zoho.waf.util.format.DataFormat;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public class FormData implements FormDataDefinition {

    private static final String CONTENT_TYPE = "Content-Type";

    /**
     * Created lazily when the first component is cached; null until then.
     */
    protected Map<Component, ParsedObject> parsedComponents;
    protected String fieldName, fileName, contentType;
    protected Map<String, String[]> headers;
    protected Object content;
    protected InputStream inputStream;

    public FormData() {

    }

    public FormData(String fieldName) {
        this.fieldName = fieldName;
    }

    /**
     * The keys read are the FORM_DATA_COMPONENT constant names, and the headers come from the
     * HEADER child format.
     */
    public FormData(DataFormat dataFormat) throws IOException {
        fieldName = dataFormat.getString(FormDataDefinition.FORM_DATA_COMPONENT.FIELD_NAME.name());
        fileName = dataFormat.getString(FormDataDefinition.FORM_DATA_COMPONENT.FILE_NAME.name());
        content = dataFormat.get(FormDataDefinition.FORM_DATA_COMPONENT.CONTENT.name());
        if (content instanceof String) {
            // The stream is built here from the string's bytes, so getInputStream returns this one
            // instead of building another.
            inputStream = new ByteArrayInputStream(((String) content).getBytes());
        }
        headers = TypeInstanceUtil.newMap(dataFormat.getFirstChildAsFormat(FormDataDefinition.FORM_DATA_COMPONENT.HEADER.name()));
        // contentType is derived only here; later header changes through addHeader or
        // setValidatedComponentValue leave it as it was.
        contentType = getContentType(headers);
    }

    private static String getContentType(Map<String, String[]> headers) {
        if (headers.containsKey(CONTENT_TYPE)) {
            // Only the first Content-Type value is used; returns null when the header is absent.
            return headers.get(CONTENT_TYPE)[0];
        }
        return null;
    }
    @Override
    public String getFieldName() {
        return fieldName;
    }

    public void setFileName(String fileName) {
        this.fileName = fileName;
    }

    @Override
    public String getFileName() {
        return fileName;
    }

    /**
     * Replaces any existing values for the name, unlike the single-value overload, which appends.
     */
    public void addHeader(String name, String[] value) {
        if (headers == null) {
            headers = new HashMap<>();
        }
        headers.put(name, value);
    }

    public void addHeader(String name, String value) {
        if (headers == null) {
            headers = new HashMap<>();
        }
        if (!headers.containsKey(name)) {
            headers.put(name, new String[0]);
        }
        String[] values = headers.get(name);
        // Grows the array by one copy per call, e.g. the values ["a"] plus "b" become ["a", "b"].
        values = Arrays.copyOf(values, values.length + 1);
        values[values.length - 1] = value;
        headers.put(name, values);
    }

    @Override
    public String getHeader(String name) {
        if (headers != null) {
            String[] values = headers.get(name);
            if (values != null) {
                return values[0];
            }
        }
        return null;
    }

    @Override
    public Collection<String> getHeaders(String name) {
        if (headers != null) {
            String[] values = headers.get(name);
            if (values != null) {
                // Arrays.asList gives a fixed-size list backed by the stored array, so an element
                // set through the list changes the header.
                return Arrays.asList(values);
            }
        }
        return null;
    }

    @Override
    public Collection<String> getHeaderNames() {
        if (headers != null) {
            // Returns the map's live key set, not a copy.
            return headers.keySet();
        }
        return null;
    }
    
    public Map<String, String[]> getHeaders() {
        return headers;
    }

    @Override
    public Object getValue() {
        return null;
    }

    public void setContentType(String contentType) {
        this.contentType = contentType;
    }

    @Override
    public String getContentType() {
        return contentType;
    }

    public void setContent(Object content) {
        this.content = content;
    }

    @Override
    public Object getContent() {
        return content;
    }

    @Override
    public InputStream getInputStream() throws IOException {
        if (inputStream == null) {
            // Content of any other type, or null content, leaves the stream null.
            if (content instanceof String) {
                inputStream = new ByteArrayInputStream(((String) content).getBytes(CommonConstant.STD_CHARSET));
            }
            else if (content instanceof byte[]) {
                inputStream = new ByteArrayInputStream((byte[]) content);
            }
            else if (content instanceof InputStream) {
                // The content stream itself is handed out, so whatever one caller reads is no
                // longer available to later callers of the same stream.
                inputStream = (InputStream) content;
            }
        }
        return inputStream;
    }

    public void setInputStream(InputStream inputStream) {
        this.inputStream = inputStream;
    }

    @Override
    public void setParsedComponentValue(Component component, ParsedObject componentValue) {
        if (parsedComponents == null) {
            parsedComponents = new HashMap<>();
        }
        parsedComponents.put(component, componentValue);
    }

    @Override
    public ParsedObject getParsedComponentValue(Component component) {
        if (component instanceof FormDataDefinition.FORM_DATA_COMPONENT) {
            FormDataDefinition.FORM_DATA_COMPONENT partComponent = (FormDataDefinition.FORM_DATA_COMPONENT) component;
            ParsedObject parsedObject = parsedComponents != null ? parsedComponents.get(partComponent) : null;
            // A cached value wins over the current fields, so setters called after the first
            // lookup are not seen here.
            if (parsedObject == null) {
                Object obj = null;
                switch (partComponent) {
                    case FIELD_NAME:
                        obj = getFieldName();
                        break;
                    case HEADER:
                        obj = getHeaders();
                        break; 
                    case FILE_NAME:
                        obj = getFileName();
                        break;
                    case CONTENT:
                        obj = getContent();
                        break;
                    default:
                        break;
                }
                parsedObject = new ParsedObject(obj);
                setParsedComponentValue(partComponent, parsedObject);
            }
            return parsedObject;
        }
        return null;
    }

    @Override
    public void setValidatedComponentValue(Component component, Object value) {
        if (component instanceof FormDataDefinition.FORM_DATA_COMPONENT) {
            FormDataDefinition.FORM_DATA_COMPONENT partComponent = (FormDataDefinition.FORM_DATA_COMPONENT) component;
            switch (partComponent) {
                case FIELD_NAME:
                    fieldName = (String) value;
                    break;
                case HEADER:
                    // Unchecked cast: the value must be a Map<String, String[]>, or a
                    // ClassCastException appears later when the headers are used.
                    headers = (Map<String, String[]>)value;
                    break; 
                case FILE_NAME:
                    fileName = (String) value;
                    break;
                case CONTENT:
                    content = value;
                    // Clears the cached stream so the next getInputStream call rebuilds it from
                    // the new content.
                    inputStream = null;
                    break;
                default:
                    break;
            }
        }
    }

    @Override
    public Object getValidatedComponentValue(Component component) {
        if (component instanceof FormDataDefinition.FORM_DATA_COMPONENT) {
            FormDataDefinition.FORM_DATA_COMPONENT partComponent = (FormDataDefinition.FORM_DATA_COMPONENT) component;
            switch (partComponent) {
                case FIELD_NAME:
                    return getFieldName();
                case HEADER:
                    return getHeaders();
                case FILE_NAME:
                    return getFileName();
                case CONTENT:
                    return getContent();
                default:
                    break;
            }
        }
        return null;
    }
}
