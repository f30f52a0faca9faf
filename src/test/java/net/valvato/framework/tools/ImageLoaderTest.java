/*
 * Tests ImageLoader's forced load through real HTTP. setUp renders an 8×6 PNG, serves it from a
 * loopback HttpServer set as the JVM's HTTP proxy, counts HttpClient's download finishes through
 * its state listener, and empties the image cache. tearDown removes the proxy properties and the
 * listener and stops the server. load() starts a load and spins the main looper until the callback
 * has run on the main thread. The tests then compare server hits, download counts and the cache
 * file.
 */
package net.valvato.framework.tools;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Context;
import android.graphics.Bitmap;
import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.concurrent.atomic.AtomicInteger;

import net.valvato.framework.http.HttpClient;
import net.valvato.framework.http.HttpConnStateListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

/**
 * ImageLoader against a loopback server that the JVM reaches as its HTTP proxy. The server
 * serves one PNG at /pic.png and counts the requests for it; other paths are 404.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class ImageLoaderTest {

    /**
     * Any host name works, because the proxy sends every plain HTTP request to the loopback server
     * and the request path picks the handler.
     */
    private static final String PIC_URL = "http://img.example/pic.png";

    private HttpServer mServer;
    private byte[] mPng;
    /**
     * mHits counts requests the server received; mDownloads counts HttpClient's onDownloadFinish
     * calls.
     */
    private final AtomicInteger mHits = new AtomicInteger();
    private final AtomicInteger mDownloads = new AtomicInteger();
    private final Context mContext = RuntimeEnvironment.getApplication();

    /**
     * Written by the load callback while load() idles the looper, and read after load returns.
     */
    private String mUri;
    private Bitmap mBitmap;
    private boolean mDone;

    @Before
    public void setUp() throws Exception {
        ByteArrayOutputStream png = new ByteArrayOutputStream();
        // PNG is lossless, so the quality argument has no effect; these bytes are both what the
        // server sends and what the cache must hold.
        Bitmap.createBitmap(8, 6, Bitmap.Config.ARGB_8888).compress(Bitmap.CompressFormat.PNG, 100, png);
        mPng = png.toByteArray();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        // Port 0 takes any free port, and backlog 0 uses the system default.
        mServer = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
        mServer.createContext("/pic.png", exchange -> {
            mHits.incrementAndGet();
            // The exact length is sent, so the client reads the whole body.
            exchange.sendResponseHeaders(200, mPng.length);
            OutputStream out = exchange.getResponseBody();
            out.write(mPng);
            out.close();
        });
        mServer.start();
        // Routes the test's plain HTTP URLs to the loopback server; clearing nonProxyHosts leaves
        // no host excluded from the proxy.
        System.setProperty("http.proxyHost", loopback.getHostAddress());
        System.setProperty("http.proxyPort", String.valueOf(mServer.getAddress().getPort()));
        System.clearProperty("http.nonProxyHosts");
        HttpClient.getInstance().setHttpConnStateListener(new HttpConnStateListener() {
            public void onRequestSuccess() {
            }

            public void onDownloadFinish(File file) {
                mDownloads.incrementAndGet();
            }

            public void onConnectionFailed() {
            }
        });
        // With the cache emptied, the first load in each test must download.
        ImageLoader.cleanImageCache(mContext);
    }

    @After
    public void tearDown() {
        // Removing the listener stops later tests from counting into this instance.
        HttpClient.getInstance().setHttpConnStateListener(null);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
        mServer.stop(0);
    }

    /** Starts a forced load and runs the main looper until the listener is called (at most 5 s). */
    private void load(String url, View target) throws InterruptedException {
        mDone = false;
        ImageLoader.loadImageForce(mContext, url, target, new ImageLoader.ImageLoaderListener() {
            public void onLoadingComplete(String imageUri, View targetView, Bitmap loadedImage) {
                assertEquals(Looper.getMainLooper().getThread(), Thread.currentThread());
                mUri = imageUri;
                mBitmap = loadedImage;
                mDone = true;
            }
        });
        // The download runs on another thread, so the deadline is in real time and each round also
        // sleeps.
        long deadline = System.currentTimeMillis() + 5000;
        while (!mDone && System.currentTimeMillis() < deadline) {
            Thread.sleep(10);
            // The listener is called on the main looper, so each round idles it to let the posted
            // callback run.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // The callback must report the same URL that was requested.
        assertEquals(url, mUri);
    }

    @Test
    public void secondLoadReadsTheCachedBytesWithoutAnotherDownload() throws Exception {
        View target = new View(mContext);
        load(PIC_URL, target);
        assertEquals(8, mBitmap.getWidth());
        // The loader hands the bitmap to the listener and does not set the target's background.
        assertNull(target.getBackground());
        // parseImageUrl gives the cache file path for the URL; its bytes must equal the served
        // PNG.
        assertArrayEquals(mPng, ImageLoader.loadImageBytes(ImageLoader.parseImageUrl(mContext, PIC_URL)));
        assertEquals(1, mDownloads.get());

        load(PIC_URL, target);
        assertNotNull(mBitmap);
        // The second load is served from the cache: still one server hit and one download.
        assertEquals(1, mHits.get());
        assertEquals(1, mDownloads.get());
    }

    @Test
    public void failedDownloadGivesNullAndLeavesNoCacheFile() throws Exception {
        // The server has no context for this path, so it answers 404.
        String url = "http://img.example/missing.png";
        load(url, null);
        assertNull(mBitmap);
        assertEquals(0, mDownloads.get());
        // After the failure no file exists at the path the URL maps to.
        assertFalse(new File(ImageLoader.parseImageUrl(mContext, url)).exists());
    }
}
