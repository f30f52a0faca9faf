/*
 * Runs BaseApi's request, caching, response-handling and queueing paths against a real local HTTP
 * server. The server is made the JVM's HTTP proxy, so every plain-http request from the APIs lands
 * on it whatever host it names. Each test sets the reply through sStatus and sBody, then reads
 * back the decoded params of what was sent. Callbacks reach the tests through Recorder, and
 * waitFor polls while idling the main looper, since listeners are called back there.
 */
package net.valvato.retie.api;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.valvato.framework.asynctask.AsyncListener;
import net.valvato.framework.listener.StatusListener;
import net.valvato.framework.statusmonitor.StatusMonitor;
import net.valvato.retie.Config;
import net.valvato.retie.model.ArticleChannelModel;
import net.valvato.retie.model.ChannelsModel;
import net.valvato.retie.model.submodel.SysItem;
import net.valvato.retie.storage.ApiTrusteeDBHelper;
import net.valvato.retie.storage.CacheDBHelper;
import net.valvato.retie.storage.GlobalDBHelper;

import org.json.JSONObject;
import org.junit.AfterClass;
import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * BaseApi against a loopback server that the JVM reaches as its HTTP proxy. The server answers
 * every request with sStatus and sBody and records its query and form params.
 */
@RunWith(RobolectricTestRunner.class)
public class BaseApiTest {

    /**
     * These are shared between the test thread and the server's handler thread. sRequests is a
     * synchronized list, and the reply fields are volatile so that a change made by a test is seen
     * by the next request.
     */
    private static HttpServer sServer;
    private static final List<Map<String, String>> sRequests = Collections.synchronizedList(new ArrayList<Map<String, String>>());
    private static volatile int sStatus;
    private static volatile String sBody;

    @BeforeClass
    public static void startServer() throws Exception {
        sStatus = 200;
        sBody = "{\"code\":0,\"msg\":\"\",\"res\":{}}";
        // Port 0 lets the system pick a free port, which is read back for the proxy setting.
        sServer = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        sServer.createContext("/", exchange -> {
            Map<String, String> params = new HashMap<String, String>();
            InputStream in = exchange.getRequestBody();
            ByteArrayOutputStream body = new ByteArrayOutputStream();
            in.transferTo(body);
            // The query string and the form body are joined with "&" and parsed together. With no
            // query, getRawQuery() gives null, which becomes the text "null". That has no "=" and
            // is skipped, as is an empty body.
            for (String part : (exchange.getRequestURI().getRawQuery() + "&" + body.toString("UTF-8")).split("&")) {
                // The limit of 2 keeps later "=" signs in the value. For example, "data=a=b" gives
                // key "data" and value "a=b".
                String[] kv = part.split("=", 2);
                if (kv.length == 2) {
                    // URLDecoder also turns "+" into a space, so the recorded values equal the
                    // strings the client encoded.
                    params.put(URLDecoder.decode(kv[0], "UTF-8"), URLDecoder.decode(kv[1], "UTF-8"));
                }
            }
            sRequests.add(params);
            byte[] bytes = sBody.getBytes("UTF-8");
            // The exact byte length is sent as the content length, and the stream is closed to end
            // the exchange.
            exchange.sendResponseHeaders(sStatus, bytes.length);
            OutputStream out = exchange.getResponseBody();
            out.write(bytes);
            out.close();
        });
        sServer.start();
        // Only http.* properties are set, so requests go through this server only for http URLs.
        // nonProxyHosts is cleared so that no host bypasses the proxy.
        System.setProperty("http.proxyHost", "127.0.0.1");
        System.setProperty("http.proxyPort", String.valueOf(sServer.getAddress().getPort()));
        System.clearProperty("http.nonProxyHosts");
    }

    @AfterClass
    public static void stopServer() {
        sServer.stop(0);
        System.clearProperty("http.proxyHost");
        System.clearProperty("http.proxyPort");
    }

    @Before
    public void reset() {
        // Only the status and the record are reset. sBody keeps the last test's value, so a test
        // that reads the reply sets it first.
        sStatus = 200;
        sRequests.clear();
    }

    /** Records the callbacks in order, and the models they carried. */
    static class Recorder<T> implements AsyncListener<T> {
        /**
         * The two lists are filled in parallel for progress and succeed calls. A failure adds an
         * event but no model.
         */
        final List<String> events = new ArrayList<String>();
        final List<T> models = new ArrayList<T>();

        public void onProgressUpdate(T result, boolean isCache) {
            events.add("progress " + isCache);
            models.add(result);
        }

        public void onSucceed(T result, boolean isCache) {
            events.add("succeed " + isCache);
            models.add(result);
        }

        public void onFailed(String error) {
            events.add("failed");
        }

        boolean finished() {
            // A cached success ("succeed true") does not count as finished, because the network
            // answer may still follow.
            return events.contains("succeed false") || events.contains("failed");
        }
    }

    private static void waitFor(BooleanSupplier condition) throws InterruptedException {
        // This polls for up to 1000 rounds of 10 ms, about ten seconds. Each round idles the main
        // looper so that posted callbacks run. The last check asserts, so a timeout fails the
        // test.
        for (int i = 0; i < 1000 && !condition.getAsBoolean(); i++) {
            Thread.sleep(10);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertTrue(condition.getAsBoolean());
    }

    private static List<Map<String, String>> requests(String action) {
        List<Map<String, String>> found = new ArrayList<Map<String, String>>();
        // A synchronized list must be locked by hand while iterating, or a request arriving
        // meanwhile could break the loop.
        synchronized (sRequests) {
            for (Map<String, String> request : sRequests) {
                if (action.equals(request.get("a"))) {
                    found.add(request);
                }
            }
        }
        return found;
    }

    private static Recorder<ChannelsModel> search(String words) throws InterruptedException {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("words", words);
        Recorder<ChannelsModel> listener = new Recorder<ChannelsModel>();
        new ChannelSearchApi(false, false).asyncRequest(params, listener);
        waitFor(listener::finished);
        return listener;
    }

    @Test
    public void requestCarriesCommandCommonParamsAndSig() throws Exception {
        sBody = "{\"code\":0,\"msg\":\"\",\"res\":{\"channels\":[{\"cnId\":3,\"cnName\":\"tea\"}]}}";
        Recorder<ChannelsModel> listener = search("tea");
        assertEquals(Arrays.asList("succeed false"), listener.events);
        assertEquals(3, listener.models.get(0).getChannels().get(0).getCnId());

        Map<String, String> sent = requests("search").get(0);
        assertEquals("channel", sent.get("c"));
        assertEquals("tea", sent.get("words"));
        // Besides its own params, every request carries the common device, user and client fields.
        assertTrue(sent.keySet().containsAll(Arrays.asList("ts", "imei", "uin", "skey", "ver", "res", "net", "tag")));
        // The sig is recomputed from the other params exactly as the server received them. It
        // matches only if signParams covers the same keys and values the client sent.
        HashMap<String, Object> unsigned = new HashMap<String, Object>(sent);
        unsigned.remove("sig");
        assertEquals(BaseApi.signParams(unsigned, true), sent.get("sig"));
    }

    @Test
    public void cachedModelComesFirstAndAFailureKeepsTheCache() throws Exception {
        ArticleChannelApi api = new ArticleChannelApi(true, true);
        // The cache key is derived from the channel id.
        String key = api.getCacheKey(4);
        // Pre-seeded the way SplashActivity does it: a serialized model, not JSON.
        CacheDBHelper.getInstance().saveSerializeObject(key, ArticleChannelModel.parseJson("{\"cnId\":4,\"current\":\"S\"}"));
        String network = "{\"code\":0,\"msg\":\"\",\"res\":{\"cnId\":4,\"current\":\"N\",\"articles\":[],\"articlesTop\":[]}}";
        sBody = network;
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("cnId", 4);
        params.put("ext", "x");

        Recorder<ArticleChannelModel> first = new Recorder<ArticleChannelModel>();
        api.asyncRequest(params, first);
        waitFor(first::finished);
        // The cached model is delivered first as progress with isCache true, then the network
        // model as success.
        assertEquals(Arrays.asList("progress true", "succeed false"), first.events);
        assertEquals("S", first.models.get(0).getCurrent());
        assertEquals("N", first.models.get(1).getCurrent());
        // After a successful load, the cache holds the raw response text, replacing the serialized
        // seed.
        assertEquals(network, CacheDBHelper.getInstance().get(key));

        // A 503 makes the network request fail.
        sStatus = 503;
        Recorder<ArticleChannelModel> second = new Recorder<ArticleChannelModel>();
        api.asyncRequest(params, second);
        waitFor(second::finished);
        // The cached model, now "N", is still delivered before the failure, and the failure leaves
        // the cache untouched.
        assertEquals(Arrays.asList("progress true", "failed"), second.events);
        assertEquals("N", second.models.get(0).getCurrent());
        assertEquals(network, CacheDBHelper.getInstance().get(key));
    }

    @Test
    public void failedTrusteeRequestIsStoredAndFlushedInOneDelayRequest() throws Exception {
        // Clearing isFlushing too, so a flush left running by an earlier test cannot make this
        // flush a no-op.
        ApiTrusteeDBHelper.getInstance().deleteAll();
        ApiTrustee.getInstance().isFlushing = false;
        sStatus = 503;
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("aId", 7);
        params.put("cId", 9);
        ApiTrustee.getInstance().execute(new CommentDigApi(false, false), params, null, ApiTrustee.COMMENT);
        // The failed dig is kept as one stored row rather than dropped.
        waitFor(() -> ApiTrusteeDBHelper.getInstance().getCount() == 1);

        sStatus = 200;
        sBody = "{\"code\":0,\"msg\":\"\",\"res\":{}}";
        ApiTrustee.getInstance().flush();
        waitFor(() -> ApiTrusteeDBHelper.getInstance().getCount() == 0);
        List<Map<String, String>> delays = requests("delay");
        // The flush sends all stored rows in a single "delay" request.
        assertEquals(1, delays.size());
        // The "data" param is JSON grouped by kind. The comment row has flag 1 and keeps the
        // original params as a JSON string, here with cId 9.
        JSONObject row = new JSONObject(delays.get(0).get("data")).getJSONArray("comment").getJSONObject(0);
        assertEquals(1, row.getInt("flag"));
        assertEquals(9, new JSONObject(row.getString("content")).getInt("cId"));
    }

    @Test
    public void sysOfAResponseReachesConfigAndTheStatusMark() throws Exception {
        // A one-element array, because the anonymous listener can only capture effectively final
        // locals.
        final SysItem[] marked = new SysItem[1];
        StatusListener statusListener = new StatusListener() {
            public void onReceiveStatusAlarm(String msg, View.OnClickListener action, boolean autoClose, long duration) {
            }

            public void onReceiveStatusMark(SysItem sys) {
                marked[0] = sys;
            }

            public void onDismissStatusAlarm() {
            }
        };
        // The listener is registered only around this request, so the "sys" block handled here is
        // the one that gets recorded.
        StatusMonitor.getInstance().registerListener(StatusMonitor.ALARM_STATE, statusListener);
        // The "sys" fields map as follows: "view" to HTML_TEMPLATE_VERSION, "channel" to
        // CLOUD_CHANNEL_VERSION, "authkey" to PRIVATE_KEY and the stored auth key, and the rest
        // goes to the status mark, checked through getMy.
        sBody = "{\"code\":0,\"msg\":\"\",\"sys\":{\"channel\":6,\"splash\":5,\"authkey\":\"K42\",\"my\":2,\"prompt\":-1,\"view\":9},"
                + "\"res\":{\"channels\":[]}}";
        search("tea");
        StatusMonitor.getInstance().unRegisterListener(StatusMonitor.ALARM_STATE, statusListener);

        assertEquals(9, Config.HTML_TEMPLATE_VERSION);
        assertEquals(6, Config.CLOUD_CHANNEL_VERSION);
        assertEquals("K42", Config.PRIVATE_KEY);
        assertEquals("K42", GlobalDBHelper.getInstance().getAuthKey());
        assertEquals(2, marked[0].getMy());
    }

    @Test
    public void getUrlLeavesOutTheExcludedKeys() {
        HashMap<String, Object> params = new HashMap<String, Object>();
        params.put("c", "view");
        params.put("a", "articleview");
        // The set lists param keys to leave out of the URL; here that is "ts".
        String url = BaseApi.getUrl(params, new HashSet<String>(Arrays.asList("ts")));
        assertTrue(url.startsWith(BaseApi.DEFAULT_URL));
        // The common params and the sig are still added, so only the excluded key is missing.
        assertTrue(url.contains("c=view") && url.contains("imei=") && url.contains("sig="));
        assertFalse(url.contains("ts="));
    }
}
