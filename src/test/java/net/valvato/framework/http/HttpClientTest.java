/*
 * Exercises HttpClient.getInstance() against an embedded loopback HttpServer, which every request
 * reaches through the http.proxyHost and http.proxyPort system properties, so URLs can name a host
 * that does not exist. The server echoes the method, raw query, Content-Type and body joined by
 * bars, which lets each test compare the exact wire form of GET queries, form posts, multipart
 * uploads and downloads. A listener on the shared client logs success, download and failure events
 * into mReports, and tearDown detaches it and clears the proxy properties because the client
 * instance outlives each test.
 */
package net.valvato.framework.http;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Requests go to a made-up host through the JVM proxy settings, which point at a loopback server
 * that answers "method|query|content type|body" (and 404 for /missing).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class HttpClientTest {

    /**
     * The trailing ? lets a test append a command such as c=comment&a=add straight onto the URL.
     */
    private static final String URL = "http://retie.example/index.php?";

    @Rule
    public TemporaryFolder mFolder = new TemporaryFolder();

    private HttpServer mServer;
    private final List<String> mReports = new ArrayList<String>();
    private final HttpClient mClient = HttpClient.getInstance();

    @Before
    public void setUp() throws IOException {
        // Port 0 asks the system for a free port, read back from getAddress when the proxy is set;
        // the second 0 keeps the default connection backlog.
        mServer = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        mServer.createContext("/", new HttpHandler() {

            @Override
            public void handle(HttpExchange exchange) throws IOException {
                byte[] answer = (exchange.getRequestMethod() + "|" + exchange.getRequestURI().getRawQuery()
                        + "|" + exchange.getRequestHeaders().getFirst("Content-Type") + "|"
                        + new String(readAll(exchange.getRequestBody()), "UTF-8")).getBytes("UTF-8");
                // Any path other than /missing answers 200, while /missing answers 404 with the
                // same echo body, so the download test can see a non-2xx status treated as a
                // failure.
                boolean missing = exchange.getRequestURI().getPath().equals("/missing");
                // The length is the byte count of the UTF-8 answer, which can differ from its
                // character count.
                exchange.sendResponseHeaders(missing ? 404 : 200, answer.length);
                OutputStream out = exchange.getResponseBody();
                out.write(answer);
                out.close();
            }
        });
        mServer.start();
        System.setProperty("http.proxyHost", InetAddress.getLoopbackAddress().getHostAddress());
        System.setProperty("http.proxyPort", String.valueOf(mServer.getAddress().getPort()));
        mClient.setHttpConnStateListener(new HttpConnStateListener() {

            @Override
            public void onRequestSuccess() {
                mReports.add("success");
            }

            @Override
            public void onDownloadFinish(File file) {
                mReports.add("download:" + file.getName());
            }

            @Override
            public void onConnectionFailed() {
                mReports.add("failed");
            }
        });
    }

    @After
    public void tearDown() {
        mClient.setHttpConnStateListener(null);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        mServer.stop(0);
    }

    private static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        int n;
        while ((n = in.read(buffer)) != -1) {
            out.write(buffer, 0, n);
        }
        return out.toByteArray();
    }

    /**
     * Builds a map from alternating keys and values; for example, params("q", "a b&c") gives {q=a
     * b&c}. An odd count throws on the last key.
     */
    private static HashMap<String, Object> params(Object... pairs) {
        HashMap<String, Object> map = new HashMap<String, Object>();
        for (int i = 0; i < pairs.length; i += 2) {
            map.put((String) pairs[i], pairs[i + 1]);
        }
        return map;
    }

    @Test
    public void getAppendsTheEncodedQueryToTheUrl() {
        HttpResponse response = mClient.get(URL, new HttpParams(params("q", "a b&c")));
        assertNull(response.exception);
        // The space becomes + and & becomes %26, giving q=a+b%26c; a GET sends no Content-Type,
        // which the server prints as null, and an empty body.
        assertEquals("GET|q=a+b%26c|null|", response.responseBody);
        assertEquals("[success]", mReports.toString());
    }

    @Test
    public void postSendsAFormBody() {
        HttpResponse response = mClient.post(URL + "c=comment&a=add", new HttpParams(params("message", "hi there")));
        // The command stays in the query while the parameters move into a urlencoded form body.
        assertEquals("POST|c=comment&a=add|application/x-www-form-urlencoded; charset=UTF-8|message=hi+there",
                response.responseBody);
    }

    @Test
    public void postWithFilesSendsMultipart() throws IOException {
        File picture = mFolder.newFile("p.jpg");
        FileOutputStream out = new FileOutputStream(picture);
        out.write("JPEGDATA".getBytes("UTF-8"));
        out.close();
        HttpResponse response = mClient.post(URL,
                new HttpParams(params("tId", 7), params("attach[0]", picture.getAbsolutePath())));
        String body = response.responseBody;
        assertTrue(body, body.startsWith("POST||multipart/form-data; boundary="));
        assertTrue(body, body.contains("name=\"tId\"\r\n\r\n7\r\n"));
        // The file part is named p.jpg with an image/jpeg type and carries the raw file bytes,
        // followed by CRLF before the next boundary.
        assertTrue(body, body.contains("name=\"attach[0]\"; filename=\"p.jpg\"\r\nContent-Type: image/jpeg\r\n\r\nJPEGDATA\r\n"));
    }

    @Test
    public void downloadWritesTheFileAndANon2xxAnswerIsAFailure() throws IOException {
        File file = new File(mFolder.getRoot(), "cache/img");
        // The cache folder does not exist yet, so the download must create it; the saved file
        // holds the echo of a GET with no query.
        assertNull(mClient.download("http://retie.example/img", file).exception);
        assertArrayEquals("GET|null|null|".getBytes("UTF-8"), Files.readAllBytes(file.toPath()));

        File missing = new File(mFolder.getRoot(), "cache/missing");
        HttpResponse response = mClient.download("http://retie.example/missing", missing);
        assertNotNull(response.exception);
        // A 404 leaves no file behind.
        assertFalse(missing.exists());
        // A successful download reports both download and success, in that order, and the 404 adds
        // a single failed.
        assertEquals("[download:img, success, failed]", mReports.toString());
    }

    @Test
    public void aRefusedConnectionEndsInExceptionAndIsReported() {
        // Stopping the server first makes the proxy refuse the connection, so the client returns
        // an exception with no body and reports failed.
        mServer.stop(0);
        HttpResponse response = mClient.get(URL, new HttpParams(params("c", "update")));
        assertNotNull(response.exception);
        assertNull(response.responseBody);
        assertEquals("[failed]", mReports.toString());
    }
}
