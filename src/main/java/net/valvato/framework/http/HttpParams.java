package net.valvato.framework.http;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.HashMap;
import java.util.Map;

/**
 * Name/value pairs of a request, plus file parts (name to local file path) for a multipart POST.
 * Values may be of any type; String.valueOf gives the text sent.
 */
public class HttpParams {

    final HashMap<String, Object> mParams;
    final HashMap<String, Object> mFiles;

    public HttpParams(HashMap<String, Object> params) {
        this(params, null);
    }

    public HttpParams(HashMap<String, Object> params, HashMap<String, Object> files) {
        mParams = params == null ? new HashMap<String, Object>() : params;
        mFiles = files == null ? new HashMap<String, Object>() : files;
    }

    /**
     * The params (not the files) URL-encoded as UTF-8 and joined with "&", for example "a=1&b=x%20y".
     */
    public String getQueryString() {
        StringBuilder sb = new StringBuilder();
        try {
            for (Map.Entry<String, Object> entry : mParams.entrySet()) {
                if (sb.length() > 0) {
                    sb.append('&');
                }
                sb.append(URLEncoder.encode(entry.getKey(), "UTF-8")).append('=')
                        .append(URLEncoder.encode(String.valueOf(entry.getValue()), "UTF-8"));
            }
        } catch (UnsupportedEncodingException e) {
            // UTF-8 is always supported.
            throw new AssertionError(e);
        }
        return sb.toString();
    }

    boolean hasFiles() {
        return !mFiles.isEmpty();
    }
}
