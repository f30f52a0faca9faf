// Stand-in for the app's backend (the retie.example and notify.example hosts). An
// in-process HTTP server on a loopback port that the JVM's http proxy settings point at, so the app's
// own URLs reach it unchanged. It answers every command from standin/seed.json, keeps per-user state
// in memory, serves the placeholder images, the article template page and the hot-tags page
// (tags.example), and never checks sig.
package net.valvato.standin;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Predicate;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Runs a single lazily created HTTP server. get() loads the seed data, binds an ephemeral loopback
 * port and points the JVM's http proxy properties at it, so plain HTTP requests from the same JVM
 * reach handle(). handle() holds the instance lock while it logs the merged query, form or
 * multipart parameters and then routes the request in one of four ways: image paths go to packaged
 * resources or earlier uploads, the article view gets an HTML template, the tags host gets a
 * generated anchor page, and anything else goes through answer() and call(). answer() keys state
 * to a User by uin, else imei, else "guest", and wraps each known command's res in a code/msg/sys
 * envelope; an unknown command returns an envelope with an empty res and no sys. The public test
 * methods read or tweak that shared state, and reset() rebuilds it from the seed.
 */
public class StandIn implements HttpHandler {
	private static final int PAGE = 5;
	private static final String EXT = "standin";
	private static StandIn sInstance;

	private HttpServer mServer;
	private JSONObject mSeed;
	private String mImg;
	private LinkedHashMap<Integer, JSONObject> mArticles;
	/** Every comment, newest first; "user" is its author's key. */
	private ArrayList<JSONObject> mComments;
	private HashMap<Integer, HashSet<String>> mPraisers, mDiggers;
	private HashMap<String, User> mUsers;
	/** Notices (no "to") and notifications aimed at one user ("to"), oldest first. */
	private ArrayList<JSONObject> mNotes;
	private HashMap<String, byte[]> mUploads;
	private ArrayList<Map<String, String>> mRequests;
	private ArrayList<String> mShares, mPosts, mDelayed;
	private String mLbs, mLastUser;
	private int mNextId, mPrompt;
	private int mChannelVer;
	private boolean mDown;

	private static class User {
		String name;
		ArrayList<Integer> follows = new ArrayList<Integer>();
		ArrayList<Integer> favorites = new ArrayList<Integer>();
		ArrayList<Integer> sites = new ArrayList<Integer>();
		/** my/at entries, newest first. */
		ArrayList<JSONObject> at = new ArrayList<JSONObject>();
		int unread;
	}

	/** The one server of the JVM, started on first use; the http proxy properties point at it. */
	public static synchronized StandIn get() {
		if (sInstance == null) {
			try {
				StandIn s = new StandIn();
				s.reset();
				InetAddress loopback = InetAddress.getLoopbackAddress();
				s.mServer = HttpServer.create(new InetSocketAddress(loopback, 0), 0);
				s.mServer.createContext("/", s);
				s.mServer.start();
				System.setProperty("http.proxyHost", loopback.getHostAddress());
				System.setProperty("http.proxyPort", String.valueOf(s.port()));
				System.setProperty("http.nonProxyHosts", "");
				sInstance = s;
			} catch (IOException e) {
				throw new IllegalStateException(e);
			}
		}
		return sInstance;
	}

	public int port() {
		return mServer.getAddress().getPort();
	}

	// ---- test-facing state ----------------------------------------------------------------

	/** Back to the seed data: every user, comment, post, log and failure mode is dropped. */
	public synchronized void reset() {
		try (InputStream in = StandIn.class.getResourceAsStream("/standin/seed.json")) {
			mSeed = new JSONObject(new String(in.readAllBytes(), StandardCharsets.UTF_8));
			mImg = mSeed.getString("img");
			mArticles = new LinkedHashMap<Integer, JSONObject>();
			JSONArray a = mSeed.getJSONArray("articles");
			for (int i = 0; i < a.length(); i++) {
				mArticles.put(a.getJSONObject(i).getInt("aId"), a.getJSONObject(i));
			}
			mComments = new ArrayList<JSONObject>();
			JSONArray c = mSeed.getJSONArray("comments");
			for (int i = c.length() - 1; i >= 0; i--) {
				mComments.add(c.getJSONObject(i));
			}
			mNotes = new ArrayList<JSONObject>();
			JSONArray n = mSeed.getJSONArray("notices");
			for (int i = 0; i < n.length(); i++) {
				mNotes.add(n.getJSONObject(i).put("noId", i + 1));
			}
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		mPraisers = new HashMap<Integer, HashSet<String>>();
		mDiggers = new HashMap<Integer, HashSet<String>>();
		mUsers = new HashMap<String, User>();
		mUploads = new HashMap<String, byte[]>();
		mRequests = new ArrayList<Map<String, String>>();
		mShares = new ArrayList<String>();
		mPosts = new ArrayList<String>();
		mDelayed = new ArrayList<String>();
		mLbs = null;
		mLastUser = null;
		mNextId = 1000;
		mPrompt = 0;
		mChannelVer = 1;
		mDown = false;
	}

	/** While down, every request is answered with HTTP 500. */
	public synchronized void setDown(boolean down) {
		mDown = down;
	}

	/** The sys.prompt of every answer (-1 asks for the title bar's tip). */
	public synchronized void setPrompt(int prompt) {
		mPrompt = prompt;
	}

	/** Adds an article in seed.json's shape, e.g. a new post or another pinned one ("top":1). */
	public synchronized void addArticle(String json) {
		try {
			JSONObject a = new JSONObject(json);
			mArticles.put(a.getInt("aId"), a);
		} catch (JSONException e) {
			throw new IllegalArgumentException(e);
		}
	}

	/** The version update/check and index/start offer. */
	public synchronized void setVersion(int versionId, int force) {
		try {
			mSeed.getJSONObject("version").put("versionId", versionId).put("force", force);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}

	/** The channel version every answer's sys carries (the old tab screen refetches its channels when it grows). */
	public synchronized void setChannelVersion(int version) {
		mChannelVer = version;
	}

	/** Every request since the last reset: query and body params merged, files as "<n bytes>". */
	public synchronized List<Map<String, String>> requests() {
		return new ArrayList<Map<String, String>>(mRequests);
	}

	/** The requests of command c=c&a=a, oldest first. */
	public synchronized List<Map<String, String>> requests(String c, String a) {
		ArrayList<Map<String, String>> out = new ArrayList<Map<String, String>>();
		for (Map<String, String> r : mRequests) {
			if (c.equals(r.get("c")) && a.equals(r.get("a"))) {
				out.add(r);
			}
		}
		return out;
	}

	/** The last request of command c=c&a=a, or null. */
	public synchronized Map<String, String> lastRequest(String c, String a) {
		List<Map<String, String>> sent = requests(c, a);
		return sent.isEmpty() ? null : sent.get(sent.size() - 1);
	}

	/** The user key (uin, else imei, else "guest") of the last request. */
	public synchronized String lastUser() {
		return mLastUser;
	}

	public synchronized List<Integer> follows(String user) {
		return new ArrayList<Integer>(user(user).follows);
	}

	/** Newest first. */
	public synchronized List<Integer> favorites(String user) {
		return new ArrayList<Integer>(user(user).favorites);
	}

	public synchronized List<Integer> sites(String user) {
		return new ArrayList<Integer>(user(user).sites);
	}

	/** The aIds the user praises. */
	public synchronized List<Integer> praises(String user) {
		ArrayList<Integer> l = new ArrayList<Integer>();
		for (Map.Entry<Integer, HashSet<String>> e : mPraisers.entrySet()) {
			if (e.getValue().contains(user)) {
				l.add(e.getKey());
			}
		}
		return l;
	}

	/** The cIds the user digs. */
	public synchronized List<Integer> digs(String user) {
		ArrayList<Integer> l = new ArrayList<Integer>();
		for (Map.Entry<Integer, HashSet<String>> e : mDiggers.entrySet()) {
			if (e.getValue().contains(user)) {
				l.add(e.getKey());
			}
		}
		return l;
	}

	/** The article's comments as "cId user: content", newest first. */
	public synchronized List<String> comments(int aId) {
		ArrayList<String> l = new ArrayList<String>();
		for (JSONObject c : comments(c -> c.optInt("aId") == aId)) {
			l.add(c.optInt("commentId") + " " + c.optString("commentUser") + ": " + c.optString("commentContent"));
		}
		return l;
	}

	/** "aId to content" per share: share/zone and share/t, and update/dc share reports (no content). */
	public synchronized List<String> shares() {
		return new ArrayList<String>(mShares);
	}

	/** The JSON text of each article created by article/add. */
	public synchronized List<String> posts() {
		return new ArrayList<String>(mPosts);
	}

	/** "operation flag content" per replayed delayed operation. */
	public synchronized List<String> delayed() {
		return new ArrayList<String>(mDelayed);
	}

	/** "lon,lat" of the last location upload (update/dc), or null. */
	public synchronized String lbs() {
		return mLbs;
	}

	// ---- HTTP -----------------------------------------------------------------------------

	@Override
	public void handle(HttpExchange ex) throws IOException {
		int status = 200;
		String type = "application/json; charset=utf-8";
		byte[] out;
		try {
			synchronized (this) {
				URI uri = ex.getRequestURI();
				String path = uri.getRawPath() == null ? "/" : uri.getRawPath();
				byte[] body = ex.getRequestBody().readAllBytes();
				if (mDown) {
					status = 500;
					out = new byte[0];
				} else if (path.startsWith("/standin/") || path.startsWith("/qzone/")) {
					out = image(path);
					type = path.endsWith(".gif") ? "image/gif" : path.endsWith(".jpg") ? "image/jpeg" : "image/png";
					if (out == null) {
						status = 404;
						out = new byte[0];
					}
				} else {
					LinkedHashMap<String, String> p = new LinkedHashMap<String, String>();
					HashMap<String, byte[]> files = new HashMap<String, byte[]>();
					form(uri.getRawQuery(), p);
					String ct = ex.getRequestHeaders().getFirst("Content-Type");
					if (ct != null && ct.startsWith("multipart/")) {
						multipart(body, ct, p, files);
					} else {
						form(new String(body, StandardCharsets.UTF_8), p);
					}
					LinkedHashMap<String, String> log = new LinkedHashMap<String, String>(p);
					for (Map.Entry<String, byte[]> f : files.entrySet()) {
						log.put(f.getKey(), "<" + f.getValue().length + " bytes>");
					}
					mRequests.add(log);
					if ("view".equals(p.get("c")) && "articleview".equals(p.get("a"))) {
						type = "text/html; charset=utf-8";
						out = resource("articleview.html");
					} else if ("tags.example".equals(uri.getHost())) {
						type = "text/html; charset=utf-8";
						out = tags().getBytes(StandardCharsets.UTF_8);
					} else {
						out = answer(p, files).getBytes(StandardCharsets.UTF_8);
					}
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
			status = 500;
			out = String.valueOf(e).getBytes(StandardCharsets.UTF_8);
		}
		ex.getResponseHeaders().set("Content-Type", type);
		ex.sendResponseHeaders(status, out.length == 0 ? -1 : out.length);
		if (out.length > 0) {
			ex.getResponseBody().write(out);
		}
		ex.close();
	}

	/**
	 * The hot-tags page (http://tags.example/list): an anchor per site in the shape SearchFragmentOld reads. href and
	 * link are the same, so the app's rewrite of link also makes the anchor's href call its showWin.
	 */
	private String tags() throws JSONException {
		StringBuilder html = new StringBuilder("<html><head><meta charset=\"utf-8\"></head><body>\n");
		for (JSONObject s : list(mSeed.getJSONArray("sites"))) {
			html.append("<a href=\"").append(s.getString("sURL")).append("\" link=\"").append(s.getString("sURL")).append("\" appcode=\"")
					.append(s.getInt("sId")).append("\">").append(s.getString("sName")).append("</a>\n");
		}
		return html.append("</body></html>").toString();
	}

	private byte[] image(String path) throws IOException {
		if (path.startsWith("/qzone/")) {
			return resource("qlogo.png");
		}
		String name = path.substring("/standin/".length());
		return mUploads.containsKey(name) ? mUploads.get(name) : name.contains("/") ? null : resource(name);
	}

	private static byte[] resource(String name) throws IOException {
		try (InputStream in = StandIn.class.getResourceAsStream("/standin/" + name)) {
			return in == null ? null : in.readAllBytes();
		}
	}

	private static void form(String s, Map<String, String> p) {
		if (s == null || s.isEmpty()) {
			return;
		}
		for (String kv : s.split("&")) {
			int eq = kv.indexOf('=');
			if (eq > 0) {
				p.put(URLDecoder.decode(kv.substring(0, eq), StandardCharsets.UTF_8),
						URLDecoder.decode(kv.substring(eq + 1), StandardCharsets.UTF_8));
			}
		}
	}

	private static void multipart(byte[] body, String ct, Map<String, String> p, Map<String, byte[]> files) {
		String bound = "--" + ct.substring(ct.indexOf("boundary=") + 9);
		String s = new String(body, StandardCharsets.ISO_8859_1);
		Pattern name = Pattern.compile("name=\"([^\"]*)\"");
		for (int at = s.indexOf(bound), next; at >= 0; at = next) {
			next = s.indexOf(bound, at + bound.length());
			if (next < 0) {
				break;
			}
			String part = s.substring(at + bound.length() + 2, next - 2);
			int split = part.indexOf("\r\n\r\n");
			String head = part.substring(0, split);
			byte[] data = part.substring(split + 4).getBytes(StandardCharsets.ISO_8859_1);
			Matcher m = name.matcher(head);
			m.find();
			if (head.contains("filename=")) {
				files.put(m.group(1), data);
			} else {
				p.put(m.group(1), new String(data, StandardCharsets.UTF_8));
			}
		}
	}

	// ---- commands -------------------------------------------------------------------------

	private String answer(Map<String, String> p, Map<String, byte[]> files) throws Exception {
		String uk = key(p);
		User u = user(uk);
		mLastUser = uk;
		if (p.containsKey("uin") && !p.get("uin").isEmpty()) {
			u.name = p.get("uin");
		}
		JSONObject res = call(p.get("c") + "/" + p.get("a"), p, files, uk);
		if (res == null) {
			return "{\"code\":0,\"msg\":\"\",\"res\":{}}";
		}
		JSONObject sys = new JSONObject().put("channel", mChannelVer).put("splash", mSeed.getJSONObject("splash").getInt("splashId"))
				.put("authkey", "standinkey").put("my", u.unread).put("prompt", mPrompt).put("view", 1);
		return new JSONObject().put("code", 0).put("msg", "").put("sys", sys).put("res", res).toString();
	}

	/** The res of one command, or null for an unknown one. */
	private JSONObject call(String ca, Map<String, String> p, Map<String, byte[]> files, String uk) throws Exception {
		User u = user(uk);
		JSONObject res = new JSONObject();
		int aId = num(p, "aId");
		JSONObject art = mArticles.get(aId);
		switch (ca) {
		case "index/start": {
			int cnId = 0;
			for (JSONObject c : list(mSeed.getJSONArray("channels"))) {
				if (c.optInt("public") == 1) {
					cnId = c.getInt("cnId");
					break;
				}
			}
			HashMap<String, String> first = new HashMap<String, String>();
			first.put("cnId", String.valueOf(cnId));
			return res.put("articlechannel", call("article/channel", first, files, uk).put("ext", ""))
					.put("channelmyfollow", call("channel/myfollow", p, files, uk))
					.put("updatecheck", call("update/check", p, files, uk))
					.put("updatesplash", call("update/splash", p, files, uk));
		}
		case "update/check":
			return new JSONObject(mSeed.getJSONObject("version").toString());
		case "update/splash":
			return new JSONObject(mSeed.getJSONObject("splash").toString());
		case "update/dc": {
			JSONObject d = new JSONObject(p.get("data"));
			if ("lbs".equals(d.optString("type"))) {
				mLbs = d.optString("lon") + "," + d.optString("lat");
			} else if ("share".equals(d.optString("type"))) {
				mShares.add(d.optString("aId") + " " + d.optString("to") + " ");
			}
			return res;
		}
		case "update/delay":
			replay(new JSONObject(p.get("data")), uk);
			return res;
		case "article/channel": {
			int cnId = num(p, "cnId");
			long dateline = p.containsKey("dateline") ? Long.parseLong(p.get("dateline")) : now();
			List<JSONObject> feed = articles(a -> a.optInt("cnId") == cnId && !a.has("tId") && a.optInt("top") == 0);
			int total = 0;
			for (JSONObject a : feed) {
				total += p.containsKey("dateline") && a.optLong("posted") > dateline ? 1 : 0;
			}
			res.put("cnId", cnId).put("dateline", now()).put("total", total).put("atnum", u.unread).put("ext", EXT)
					.put("followed", u.follows.contains(cnId) || channel(cnId).optInt("public") == 1 ? 1 : 0)
					.put("articles", page(arts(feed, uk), p, res, "-1"))
					.put("articlesTop", new JSONArray(arts(articles(a -> a.optInt("cnId") == cnId && a.optInt("top") == 1), uk)));
			return res;
		}
		case "article/site": {
			JSONObject s = site(num(p, "sId"));
			res.put("cnId", 0).put("followed", u.sites.contains(num(p, "sId")) ? 1 : 0).put("sName", s.optString("sName"))
					.put("sURL", s.optString("sURL")).put("ext", EXT)
					.put("article", page(arts(articles(a -> a.optInt("sId") == num(p, "sId") && !a.has("tId")), uk), p, res, "-1"));
			return res;
		}
		case "article/topic": {
			JSONObject t = topic(num(p, "tId"));
			res = new JSONObject(t, new String[] { "tId", "subject", "imageWidth", "imageHeight", "summary", "titleName", "allowPosted" });
			JSONArray posts = page(arts(articles(a -> a.optInt("tId") == t.optInt("tId")), uk), p, res, "-1");
			return res.put("imageURL", img(t.optString("imageURL"))).put("ext", EXT).put("sort", 1)
					.put("topicTypes", new JSONArray().put(new JSONObject().put("title", t.optString("title")).put("articles", posts)));
		}
		case "article/view": {
			JSONObject s = site(art.optInt("sId"));
			JSONObject a = art(art, uk);
			res = new JSONObject(a, new String[] { "aId", "cnId", "sId", "sName", "subject", "posted", "author", "praises", "isPraised", "commentNum" });
			JSONArray content = new JSONArray();
			if (art.has("content")) {
				for (JSONObject c : list(art.getJSONArray("content"))) {
					c = new JSONObject(c.toString()).put("value", "text".equals(c.optString("type")) ? c.getString("value") : img(c.getString("value")));
					content.put(c.has("src") ? c.put("src", img(c.getString("src"))) : c);
				}
			} else {
				content.put(new JSONObject().put("type", "text").put("value", art.optString("summary")));
				for (int i = 0; art.has("images") && i < art.getJSONArray("images").length(); i++) {
					content.put(new JSONObject().put("type", "img").put("value", img(art.getJSONArray("images").getString(i))).put("w", 200).put("h", 120));
				}
			}
			JSONArray hot = new JSONArray(), recent = new JSONArray();
			List<JSONObject> cs = comments(c -> c.optInt("aId") == aId);
			for (JSONObject c : cs) {
				if (recent.length() < 10) {
					recent.put(com(c, uk));
				}
			}
			cs.sort(Comparator.comparingInt(c -> -digs(c)));
			for (JSONObject c : cs) {
				if (hot.length() < 3 && digs(c) > 0) {
					hot.put(com(c, uk));
				}
			}
			JSONArray imgs = a.getJSONArray("images");
			return res.put("sLogo", img(s.optString("sLogo"))).put("source", s.optString("sName"))
					.put("sourceURL", s.optString("sURL") + "?aId=" + aId).put("sFollows", follows(s))
					.put("followed", u.sites.contains(art.optInt("sId")) ? 1 : 0).put("isFavorite", a.getInt("isfavorite")).put("ext", EXT)
					.put("content", content).put("commentsHot", hot).put("commentsRecently", recent)
					.put("share", new JSONObject().put("subject", art.optString("subject")).put("summary", art.optString("summary"))
							.put("image", imgs.length() > 0 ? imgs.getJSONObject(0).getString("imageURL") : img("p1.png"))
							.put("url", "http://retie.example/view.php?tid=" + aId));
		}
		case "article/praise":
		case "article/unpraise":
			if (ca.endsWith("/praise")) {
				set(mPraisers, aId).add(uk);
			} else {
				set(mPraisers, aId).remove(uk);
			}
			return res.put("aId", aId).put("praises", art(art, uk).getInt("praises")).put("ext", EXT);
		case "article/add": {
			JSONObject t = topic(num(p, "tId"));
			JSONArray imgs = new JSONArray();
			for (int i = 0; files.containsKey("attach[" + i + "]"); i++) {
				String name = "up/" + (mUploads.size() + 1) + ".jpg";
				mUploads.put(name, files.get("attach[" + i + "]"));
				imgs.put(name);
			}
			String msg = p.get("message");
			JSONObject a = new JSONObject().put("aId", mNextId++).put("aType", imgs.length() == 0 ? 0 : imgs.length() < 3 ? 1 : 3)
					.put("cnId", t.optInt("cnId")).put("sId", t.optInt("sId")).put("tId", t.getInt("tId")).put("subject", msg.split("\n")[0])
					.put("summary", msg).put("posted", now()).put("author", u.name).put("images", imgs);
			mArticles.put(a.getInt("aId"), a);
			mPosts.add(art(a, uk).toString());
			return res.put("tId", t.getInt("tId")).put("article", art(a, uk)).put("ext", EXT);
		}
		case "comment/list": {
			JSONObject a = art(art, uk);
			res = new JSONObject(a, new String[] { "aId", "cnId", "sId", "sName", "subject", "posted", "commentNum" });
			return res.put("total", a.getInt("commentNum")).put("isFavorite", a.getInt("isfavorite")).put("ext", EXT)
					.put("commentsRecently", page(coms(comments(c -> c.optInt("aId") == aId), uk), p, res, "-1"));
		}
		case "comment/add": {
			JSONObject target = comment(num(p, "commentId"));
			JSONObject c = new JSONObject().put("commentId", mNextId++).put("aId", aId).put("user", uk).put("commentUser", u.name)
					.put("commentContent", p.get("content")).put("commentTimestamp", now()).put("commentDigs", 0);
			if (target != null) {
				c.put("quoteId", target.getInt("commentId"));
			}
			mComments.add(0, c);
			if (target != null) {
				tell(target.getString("user"), com(c, target.getString("user")).put("type", 1), c.getInt("commentId"),
						u.name + "回复了你：" + p.get("content"));
			}
			return res.put("cId", c.getInt("commentId")).put("sId", art.optInt("sId")).put("aId", aId).put("commentId", c.getInt("commentId"))
					.put("content", p.get("content")).put("qLogo", img("qlogo.png")).put("ext", EXT);
		}
		case "comment/dig":
		case "comment/undig": {
			JSONObject c = comment(num(p, "cId"));
			if (ca.endsWith("/undig")) {
				set(mDiggers, num(p, "cId")).remove(uk);
			} else if (set(mDiggers, num(p, "cId")).add(uk)) {
				String owner = c.getString("user");
				tell(owner, com(c, owner).put("type", 2).put("commentUser", u.name).put("commentTimestamp", now()),
						c.getInt("commentId"), u.name + "顶了你的评论");
			}
			return res.put("cId", c.getInt("commentId")).put("sId", art.optInt("sId")).put("aId", aId)
					.put("commentDigs", digs(c)).put("ext", EXT);
		}
		case "favorite/add":
		case "favorite/del":
			u.favorites.remove((Integer) aId);
			if (ca.endsWith("/add")) {
				u.favorites.add(0, aId);
			}
			return art(art, uk).put("ext", EXT);
		case "favorite/my": {
			ArrayList<JSONObject> favs = new ArrayList<JSONObject>();
			for (int id : u.favorites) {
				favs.add(art(mArticles.get(id), uk));
			}
			return res.put("ext", EXT).put("articles", page(favs, p, res, "0"));
		}
		case "share/zone":
		case "share/t":
			mShares.add(aId + " " + p.get("a") + " " + p.get("content"));
			return res.put("aId", String.valueOf(aId));
		case "my/at": {
			JSONArray data = page(u.at, p, res, "0");
			u.unread = 0;
			return res.put("ext", EXT).put("data", data);
		}
		case "my/comment":
			return res.put("ext", EXT).put("data", page(coms(comments(c -> uk.equals(c.optString("user"))), uk), p, res, "0"));
		case "notification/get":
			for (JSONObject n : mNotes) {
				if (n.getInt("noId") == num(p, "noId")) {
					return new JSONObject(n, new String[] { "aId", "subject", "summary", "noId" }).put("ext", EXT);
				}
			}
			return res.put("noId", num(p, "noId")).put("ext", EXT);
		case "notification/list": {
			int last = num(p, "noId");
			JSONArray data = new JSONArray();
			for (JSONObject n : mNotes) {
				int t = n.getInt("type");
				if (n.getInt("noId") > last && uk.equals(n.optString("to", uk))
						&& !(t == 1 && "0".equals(p.get("reply"))) && !(t == 2 && "0".equals(p.get("dig")))) {
					data.put(new JSONObject(n, new String[] { "type", "aId", "subject", "summary", "cId" }).put("ext", EXT));
					last = n.getInt("noId");
				}
			}
			return res.put("noId", String.valueOf(Math.max(last, 0))).put("spaced", mSeed.optInt("spaced", 600)).put("ext", "").put("data", data);
		}
		case "subscription/add":
		case "subscription/del": {
			int sId = num(p, "sId");
			u.sites.remove((Integer) sId);
			if (ca.endsWith("/add")) {
				u.sites.add(sId);
			}
			return res.put("sId", sId).put("sName", site(sId).optString("sName")).put("followed", u.sites.contains(sId) ? 1 : 0).put("ext", EXT);
		}
		case "subscription/my": {
			JSONArray sites = new JSONArray();
			for (int sId : u.sites) {
				sites.put(siteOut(site(sId), uk));
			}
			return res.put("ext", EXT).put("sites", sites);
		}
		case "subscription/sites":
		case "subscription/search": {
			int cat = num(p, "categoryId");
			String words = p.containsKey("words") ? p.get("words") : "";
			ArrayList<JSONObject> sites = new ArrayList<JSONObject>();
			for (JSONObject s : list(mSeed.getJSONArray("sites"))) {
				if (ca.endsWith("/sites") ? s.optInt("categoryId") == cat : s.optString("sName").contains(words)) {
					sites.add(siteOut(s, uk));
				}
			}
			for (JSONObject c : list(mSeed.getJSONArray("categories"))) {
				if (ca.endsWith("/sites") && c.getInt("categoryId") == cat) {
					res.put("categoryId", cat).put("categoryName", c.getString("categoryName"));
				}
			}
			return res.put("ext", EXT).put("sites", page(sites, p, res, "-1"));
		}
		case "subscription/categories":
			return res.put("ext", EXT).put("categories", mSeed.getJSONArray("categories"));
		case "channel/myfollow": {
			JSONArray pub = new JSONArray(), mine = new JSONArray(), rec = new JSONArray();
			for (int cnId : u.follows) {
				mine.put(chan(channel(cnId), u));
			}
			for (JSONObject c : list(mSeed.getJSONArray("channels"))) {
				if (c.optInt("public") == 1) {
					pub.put(chan(c, u));
				} else if (!u.follows.contains(c.getInt("cnId"))) {
					rec.put(chan(c, u));
				}
			}
			return res.put("channels", pub).put("myfollow", mine).put("recommend", rec);
		}
		case "channel/recommend":
		case "channel/recommendsearch":
			return res.put("channels", call("channel/myfollow", p, files, uk).getJSONArray("recommend"));
		case "channel/search": {
			String words = p.containsKey("words") ? p.get("words") : "";
			ArrayList<JSONObject> found = new ArrayList<JSONObject>();
			for (JSONObject c : list(mSeed.getJSONArray("channels"))) {
				if (c.getString("cnName").contains(words)) {
					found.add(chan(c, u));
				}
			}
			return res.put("channels", page(found, p, res, "-1"));
		}
		case "channel/add": {
			int cnId = num(p, "cnId");
			if (!u.follows.contains(cnId)) {
				u.follows.add(cnId);
			}
			return res.put("channels", chan(channel(cnId), u)).put("ext", EXT);
		}
		case "channel/updatefollow": {
			JSONObject d = new JSONObject(p.get("data"));
			u.follows.clear();
			for (int i = 0; i < d.getJSONArray("followcnIds").length(); i++) {
				u.follows.add(d.getJSONArray("followcnIds").getInt(i));
			}
			for (int i = 0; i < d.getJSONArray("unfollowcnIds").length(); i++) {
				u.follows.remove((Integer) d.getJSONArray("unfollowcnIds").getInt(i));
			}
			return res;
		}
		case "portal/channel": {
			JSONArray chans = new JSONArray();
			for (JSONObject c : list(mSeed.getJSONArray("channels"))) {
				chans.put(new JSONObject().put("cnId", c.getInt("cnId")).put("name", c.getString("cnName")));
			}
			return res.put("channels", chans);
		}
		default:
			return null;
		}
	}

	/** Replays update/delay's stored operations as the commands they stand for. */
	private void replay(JSONObject data, String uk) throws Exception {
		for (Iterator<String> ops = data.keys(); ops.hasNext();) {
			String op = ops.next();
			for (JSONObject row : list(data.getJSONArray(op))) {
				String content = row.optString("content");
				int flag = Integer.parseInt(row.optString("flag", "0"));
				mDelayed.add(op + " " + flag + " " + content);
				HashMap<String, String> q = new HashMap<String, String>();
				if (content.startsWith("{")) {
					JSONObject o = new JSONObject(content);
					for (Iterator<String> k = o.keys(); k.hasNext();) {
						String key = k.next();
						q.put(key, String.valueOf(o.get(key)));
					}
				} else {
					q.put(op.equals("subscription") ? flag == 2 ? "cnId" : "sId" : "aId", content);
				}
				String ca = op.equals("article") ? flag > 0 ? "article/praise" : "article/unpraise"
						: op.equals("favorite") ? flag > 0 ? "favorite/add" : "favorite/del"
						: op.equals("comment") ? q.containsKey("content") ? "comment/add" : flag > 0 ? "comment/dig" : "comment/undig"
						: flag == 2 ? "channel/add" : flag > 0 ? "subscription/add" : "subscription/del";
				call(ca, q, new HashMap<String, byte[]>(), uk);
			}
		}
	}

	/** A my/at entry and a notification for the owner of a comment. */
	private void tell(String owner, JSONObject entry, int cId, String summary) throws JSONException {
		User o = user(owner);
		o.at.add(0, entry);
		o.unread++;
		mNotes.add(new JSONObject().put("noId", mNotes.size() + 1).put("to", owner).put("type", entry.getInt("type"))
				.put("aId", entry.getInt("aId")).put("subject", entry.getString("subject")).put("summary", summary).put("cId", cId));
	}

	// ---- shapes ---------------------------------------------------------------------------

	/** ArticleItem with the live counters as this user sees them. */
	private JSONObject art(JSONObject a, String uk) throws JSONException {
		int aId = a.getInt("aId");
		JSONObject s = site(a.optInt("sId"));
		JSONObject o = new JSONObject(a, new String[] { "aId", "aType", "cnId", "sId", "subject", "summary", "posted", "author", "aSpecial" });
		o.put("sName", s.optString("sName")).put("iconURL", img(s.optString("sLogo", "logo.png")))
				.put("cnName", channel(a.optInt("cnId")).optString("cnName")).put("authorQlogo", img("qlogo.png"))
				.put("commentNum", comments(c -> c.optInt("aId") == aId).size())
				.put("praises", a.optInt("praises") + set(mPraisers, aId).size())
				.put("isPraised", set(mPraisers, aId).contains(uk) ? 1 : 0)
				.put("isfavorite", user(uk).favorites.contains(aId) ? 1 : 0);
		JSONArray imgs = new JSONArray();
		for (int i = 0; a.has("images") && i < a.getJSONArray("images").length(); i++) {
			imgs.put(new JSONObject().put("imageURL", img(a.getJSONArray("images").getString(i))));
		}
		JSONArray last = new JSONArray();
		for (JSONObject c : comments(c -> c.optInt("aId") == aId)) {
			if (last.length() < 2) {
				last.put(com(c, uk));
			}
		}
		return o.put("images", imgs).put("lastComments", last);
	}

	/** CommentItem as this user sees it. */
	private JSONObject com(JSONObject c, String uk) throws JSONException {
		int cId = c.getInt("commentId");
		JSONObject o = new JSONObject(c, new String[] { "commentId", "aId", "commentUser", "commentContent", "commentTimestamp" });
		JSONArray names = new JSONArray();
		for (String d : set(mDiggers, cId)) {
			names.put(user(d).name);
		}
		o.put("commentDigs", digs(c)).put("digged", set(mDiggers, cId).contains(uk) ? 1 : 0).put("qLogo", img("qlogo.png"))
				.put("subject", mArticles.get(c.getInt("aId")).optString("subject")).put("type", 0)
				.put("nickname", c.getString("commentUser")).put("tips", "").put("digUsers", names);
		JSONObject q = comment(c.optInt("quoteId"));
		if (q != null) {
			o.put("quoteuser", q.getString("commentUser")).put("quote", new JSONArray().put(
					new JSONObject(q, new String[] { "commentId", "commentUser", "commentContent", "commentTimestamp" })));
		}
		return o;
	}

	private JSONObject siteOut(JSONObject s, String uk) throws JSONException {
		int sId = s.getInt("sId");
		List<JSONObject> latest = articles(a -> a.optInt("sId") == sId);
		return new JSONObject(s, new String[] { "sId", "sName", "sURL" }).put("sLogo", img(s.optString("sLogo")))
				.put("follows", follows(s)).put("new", 0).put("subject", latest.isEmpty() ? "" : latest.get(0).optString("subject"))
				.put("posted", latest.isEmpty() ? 0 : latest.get(0).optLong("posted")).put("followed", user(uk).sites.contains(sId) ? 1 : 0);
	}

	private JSONObject chan(JSONObject c, User u) throws JSONException {
		int cnId = c.getInt("cnId");
		return new JSONObject().put("cnId", cnId).put("cnName", c.getString("cnName"))
				.put("followd", c.optInt("public") == 1 || u.follows.contains(cnId) ? 1 : 0);
	}

	/** Paging: start is an offset, current the next one or the end marker. */
	private static JSONArray page(List<JSONObject> items, Map<String, String> p, JSONObject res, String end) throws JSONException {
		int start = num(p, "start"), count = num(p, "count") > 0 ? num(p, "count") : PAGE;
		JSONArray a = new JSONArray();
		for (int i = start; i < Math.min(items.size(), start + count); i++) {
			a.put(items.get(i));
		}
		res.put("current", start + count < items.size() ? String.valueOf(start + count) : end);
		return a;
	}

	// ---- lookups --------------------------------------------------------------------------

	private static String key(Map<String, String> p) {
		String uin = p.get("uin"), imei = p.get("imei");
		return uin != null && !uin.isEmpty() ? uin : imei != null && !imei.isEmpty() ? imei : "guest";
	}

	private User user(String key) {
		User u = mUsers.get(key);
		if (u == null) {
			u = new User();
			u.name = "游客";
			try {
				for (int i = 0; i < mSeed.getJSONArray("follows").length(); i++) {
					u.follows.add(mSeed.getJSONArray("follows").getInt(i));
				}
			} catch (JSONException e) {
				throw new IllegalStateException(e);
			}
			mUsers.put(key, u);
		}
		return u;
	}

	private List<JSONObject> articles(Predicate<JSONObject> f) {
		ArrayList<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject a : mArticles.values()) {
			if (f.test(a)) {
				l.add(a);
			}
		}
		l.sort(Comparator.comparingLong(a -> -a.optLong("posted")));
		return l;
	}

	private List<JSONObject> arts(List<JSONObject> l, String uk) throws JSONException {
		ArrayList<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject a : l) {
			out.add(art(a, uk));
		}
		return out;
	}

	private List<JSONObject> comments(Predicate<JSONObject> f) {
		ArrayList<JSONObject> l = new ArrayList<JSONObject>();
		for (JSONObject c : mComments) {
			if (f.test(c)) {
				l.add(c);
			}
		}
		return l;
	}

	private List<JSONObject> coms(List<JSONObject> l, String uk) throws JSONException {
		ArrayList<JSONObject> out = new ArrayList<JSONObject>();
		for (JSONObject c : l) {
			out.add(com(c, uk));
		}
		return out;
	}

	private JSONObject comment(int cId) {
		for (JSONObject c : mComments) {
			if (c.optInt("commentId") == cId) {
				return c;
			}
		}
		return null;
	}

	private int digs(JSONObject c) {
		return c.optInt("commentDigs") + set(mDiggers, c.optInt("commentId")).size();
	}

	private int follows(JSONObject site) {
		int n = site.optInt("follows");
		for (User u : mUsers.values()) {
			n += u.sites.contains(site.optInt("sId")) ? 1 : 0;
		}
		return n;
	}

	private JSONObject find(String list, String key, int id) {
		for (JSONObject o : list(mSeed.optJSONArray(list))) {
			if (o.optInt(key) == id) {
				return o;
			}
		}
		return new JSONObject();
	}

	private JSONObject channel(int cnId) {
		return find("channels", "cnId", cnId);
	}

	private JSONObject site(int sId) {
		return find("sites", "sId", sId);
	}

	private JSONObject topic(int tId) {
		return find("topics", "tId", tId);
	}

	private String img(String name) {
		return name.startsWith("http") ? name : mImg + name;
	}

	private static List<JSONObject> list(JSONArray a) {
		ArrayList<JSONObject> l = new ArrayList<JSONObject>();
		for (int i = 0; i < a.length(); i++) {
			l.add(a.optJSONObject(i));
		}
		return l;
	}

	private static HashSet<String> set(HashMap<Integer, HashSet<String>> m, int id) {
		return m.computeIfAbsent(id, k -> new HashSet<String>());
	}

	private static int num(Map<String, String> p, String key) {
		try {
			return Integer.parseInt(p.get(key));
		} catch (NumberFormatException e) {
			return 0;
		}
	}

	private static long now() {
		return System.currentTimeMillis() / 1000;
	}
}
