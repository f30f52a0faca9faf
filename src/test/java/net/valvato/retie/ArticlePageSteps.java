package net.valvato.retie;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;
import android.widget.Toast;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.valvato.retie.activity.ArticleActivity;
import net.valvato.retie.api.ApiFactory;
import net.valvato.standin.StandIn;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.ShadowWebView;

/**
 * Steps the article-page tests share: run the main looper while the app's workers talk to the stand-in, play
 * the part of the page (its load ends, then it calls the bridge), find and tap views.
 */
public final class ArticlePageSteps {

	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		// Up to 300 rounds of 100 ms looper time plus 50 ms of real sleep, about 30 s of looper
		// time, checking after each idle; on a timeout it throws AssertionError.
		for (int i = 0; i < 300; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	public static ShadowWebView pageLoaded(WebView web) throws InterruptedException {
		ShadowWebView w = shadowOf(web);
		waitFor(() -> w.getLastLoadedUrl() != null);
		// Reports the page finished with the URL that was actually loaded.
		w.getWebViewClient().onPageFinished(web, w.getLastLoadedUrl());
		return w;
	}

	public static ArticleActivity openArticle(int aId) throws InterruptedException {
		ArticleActivity a = Robolectric.buildActivity(ArticleActivity.class, new Intent().putExtra("aId", aId)).setup().get();
		ShadowWebView w = pageLoaded((WebView) a.findViewById(R.id.webview));
		// The article view is called by loading a javascript: URL, so the last loaded URL shows
		// that the call was made.
		waitFor(() -> w.getLastLoadedUrl().startsWith("javascript:articleView("));
		return a;
	}

	public static Object page(Object root) {
		// "phone" is the name under which the page's bridge object is registered on the WebView.
		return web(root).getJavascriptInterface("phone");
	}

	public static ShadowWebView web(Object root) {
		return shadowOf((WebView) view(root, R.id.webview));
	}

	public static View view(Object root, int id) {
		// The id is looked up under the root, whether the root is an Activity or a View.
		return root instanceof Activity ? ((Activity) root).findViewById(id) : ((View) root).findViewById(id);
	}

	public static String text(Object root, int id) {
		return ((TextView) view(root, id)).getText().toString();
	}

	public static <T> List<T> find(View v, Class<T> type) {
		// Depth-first search: the root first, then each child subtree in index order.
		ArrayList<T> out = new ArrayList<T>();
		if (type.isInstance(v)) {
			out.add(type.cast(v));
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			out.addAll(find(((ViewGroup) v).getChildAt(i), type));
		}
		return out;
	}

	public static void tap(View v) {
		long t = SystemClock.uptimeMillis();
		// Down and up share one event time, so the pair reads as a quick tap at (1, 1) in the
		// view.
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
	}

	public static String toast() {
		Toast t = ShadowToast.getLatestToast();
		// Uses toast_text when the latest toast has a custom view; otherwise it falls back to the
		// plain toast text, which is null if no toast was shown.
		View v = t == null || t.getView() == null ? null : t.getView().findViewById(R.id.toast_text);
		return v != null ? ((TextView) v).getText().toString() : ShadowToast.getTextOfLatestToast();
	}

	public static Map<String, String> sent(String c, String a) {
		return StandIn.get().lastRequest(c, a);
	}

	public static HashMap<String, Object> params(Object... kv) {
		HashMap<String, Object> p = new HashMap<String, Object>();
		// Keys and values come in pairs; an odd number of arguments runs past the array on the
		// last key, and a non-String key fails the cast.
		for (int i = 0; i < kv.length; i += 2) {
			p.put((String) kv[i], kv[i + 1]);
		}
		return p;
	}

	public static void comment(int aId, String content) throws Exception {
		// A synchronous add through the app's API, with aId as the first parameter map and content
		// as the second.
		ApiFactory.getInstance().getCommentAddApi(false, false).syncRequest(params("aId", aId), params("content", content), null);
	}
}
