package net.valvato.framework.http;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.util.Map;

/**
 * The one HTTP client of the process. Requests run on the caller's thread and never throw: a
 * failure is returned in HttpResponse.exception. Each request is reported to the single
 * HttpConnStateListener, on the same thread. HttpURLConnection is used, so the JVM's proxy
 * settings (http.proxyHost / http.proxyPort) apply.
 */
public class HttpClient {

    public enum Method {
        GET, POST
    }

    private static final int CONNECT_TIMEOUT = 15 * 1000;
    private static final int READ_TIMEOUT = 30 * 1000;

    private static HttpClient mInstance;

    private volatile HttpConnStateListener mListener;

    private HttpClient() {
    }

    public static synchronized HttpClient getInstance() {
        if (mInstance == null) {
            mInstance = new HttpClient();
        }
        return mInstance;
    }

    /**
     * Replaces the previous listener; null removes it.
     */
    public void setHttpConnStateListener(HttpConnStateListener listener) {
        mListener = listener;
    }

    /**
     * GET url followed directly by the encoded params, so url must already end in "?" (or "&").
     */
    public HttpResponse get(String url, HttpParams params) {
        return request(params == null ? url : url + params.getQueryString(), null);
    }

    /**
     * POST of params to url: a form body, or multipart/form-data when params has file parts.
     */
    public HttpResponse post(String url, HttpParams params) {
        return request(url, params == null ? new HttpParams(null) : params);
    }

    /**
     * GETs url into file (parent directories are created). On success onDownloadFinish(file)
     * is reported; on failure the partial file is deleted. responseBody stays null.
     */
    public HttpResponse download(String url, File file) {
        HttpResponse response = new HttpResponse();
        HttpURLConnection conn = null;
        try {
            conn = open(url);
            InputStream in = checkResponse(conn, url);
            File parent = file.getParentFile();
            if (parent != null) {
                parent.mkdirs();
            }
            OutputStream out = new FileOutputStream(file);
            try {
                copy(in, out);
            } finally {
                in.close();
                out.close();
            }
        } catch (Exception e) {
            response.exception = e;
            file.delete();
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        HttpConnStateListener listener = mListener;
        if (response.exception == null && listener != null) {
            listener.onDownloadFinish(file);
        }
        report(response);
        return response;
    }

    /**
     * A null body means GET.
     */
    private HttpResponse request(String url, HttpParams body) {
        HttpResponse response = new HttpResponse();
        HttpURLConnection conn = null;
        try {
            conn = open(url);
            if (body != null) {
                conn.setRequestMethod("POST");
                conn.setDoOutput(true);
                if (body.hasFiles()) {
                    writeMultipart(conn, body);
                } else {
                    conn.setRequestProperty("Content-Type",
                            "application/x-www-form-urlencoded; charset=UTF-8");
                    OutputStream out = conn.getOutputStream();
                    out.write(body.getQueryString().getBytes("UTF-8"));
                    out.close();
                }
            }
            InputStream in = checkResponse(conn, url);
            ByteArrayOutputStream bytes = new ByteArrayOutputStream();
            try {
                copy(in, bytes);
            } finally {
                in.close();
            }
            response.responseBody = bytes.toString("UTF-8");
        } catch (Exception e) {
            response.exception = e;
        } finally {
            if (conn != null) {
                conn.disconnect();
            }
        }
        report(response);
        return response;
    }

    private HttpURLConnection open(String url) throws IOException {
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
        conn.setConnectTimeout(CONNECT_TIMEOUT);
        conn.setReadTimeout(READ_TIMEOUT);
        return conn;
    }

    /**
     * Returns the body stream of a 2xx answer; any other status is an IOException.
     */
    private InputStream checkResponse(HttpURLConnection conn, String url) throws IOException {
        int code = conn.getResponseCode();
        if (code < 200 || code > 299) {
            throw new IOException("HTTP " + code + " for " + url);
        }
        return conn.getInputStream();
    }

    private void writeMultipart(HttpURLConnection conn, HttpParams body) throws IOException {
        String boundary = "----HttpClient" + System.currentTimeMillis();
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        OutputStream out = conn.getOutputStream();
        try {
            for (Map.Entry<String, Object> entry : body.mParams.entrySet()) {
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                        + entry.getKey() + "\"\r\n\r\n" + entry.getValue() + "\r\n").getBytes("UTF-8"));
            }
            for (Map.Entry<String, Object> entry : body.mFiles.entrySet()) {
                File file = new File(String.valueOf(entry.getValue()));
                String type = URLConnection.guessContentTypeFromName(file.getName());
                out.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\""
                        + entry.getKey() + "\"; filename=\"" + file.getName() + "\"\r\nContent-Type: "
                        + (type == null ? "application/octet-stream" : type) + "\r\n\r\n")
                        .getBytes("UTF-8"));
                InputStream in = new FileInputStream(file);
                try {
                    copy(in, out);
                } finally {
                    in.close();
                }
                out.write("\r\n".getBytes("UTF-8"));
            }
            out.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        } finally {
            out.close();
        }
    }

    private static void copy(InputStream in, OutputStream out) throws IOException {
        byte[] buffer = new byte[8192];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
    }

    private void report(HttpResponse response) {
        HttpConnStateListener listener = mListener;
        if (listener == null) {
            return;
        }
        if (response.exception == null) {
            listener.onRequestSuccess();
        } else {
            listener.onConnectionFailed();
        }
    }
}
