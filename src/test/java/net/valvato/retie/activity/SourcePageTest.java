/*
 * Drives SourceArticleActivity the way ArticleActivity opens it. One test follows a link, goes
 * back and forward, and refreshes. The others check that a load error finishes the screen, and
 * that an https link is loaded in place while the page keeps pace with the activity's pause and
 * resume. The WebView shadow does not run its client on its own, so each test calls the
 * WebViewClient callbacks itself.
 */
package net.valvato.retie.activity;

import static net.valvato.retie.ArticlePageSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import net.valvato.retie.R;
import net.valvato.standin.StandInRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;
import org.robolectric.android.controller.ActivityController;

/** The article's source page in SourceArticleActivity. */
@RunWith(StandInRunner.class)
public class SourcePageTest {

	/**
	 * PAGE is the article's source address, and NEXT is a link followed from it.
	 */
	private static final String PAGE = "http://bbs.shancheng.example/?aId=101", NEXT = "http://bbs.shancheng.example/next";

	@Test
	public void browseSourcePage() throws Exception {
		// The source page is reached the way the article page reaches it: JsObject.viewSource
		// starts an activity, and that Intent is then handed to Robolectric to build the source
		// screen.
		ArticleActivity a = openArticle(101);
		((ArticleActivity.JsObject) page(a)).viewSource(PAGE);
		Intent next = shadowOf(a).getNextStartedActivity();
		SourceArticleActivity s = Robolectric.buildActivity(SourceArticleActivity.class, next).setup().get();
		WebView w = (WebView) s.findViewById(R.id.source_webview);
		ShadowWebView sw = shadowOf(w);
		// The screen loads the passed URL with "&ext=standin" appended, so later history checks
		// compare against that longer form.
		assertEquals(PAGE + "&ext=standin", sw.getLastLoadedUrl());
		// The WebView's part: each load enters the history and finishes; a link is offered first.
		WebViewClient client = sw.getWebViewClient();
		// Pushing the entry and then finishing the page mirrors a real load; the back button state
		// asserted below is only read after onPageFinished.
		sw.pushEntryToHistory(sw.getLastLoadedUrl());
		client.onPageFinished(w, sw.getLastLoadedUrl());
		// Returning true means the client handles the link itself, by loading NEXT into the same
		// WebView instead of leaving the app.
		assertTrue(client.shouldOverrideUrlLoading(w, NEXT));
		assertEquals(NEXT, sw.getLastLoadedUrl());
		sw.pushEntryToHistory(NEXT);
		client.onPageFinished(w, NEXT);
		// With two history entries the back button is enabled; with only the first one there would
		// be nothing to go back to.
		assertTrue(s.findViewById(R.id.bw_back_btn).isEnabled());

		// Back and forward move the shadow's current entry between the two pushed URLs, which
		// getUrl then reports.
		s.findViewById(R.id.bw_back_btn).performClick();
		assertEquals(PAGE + "&ext=standin", w.getUrl());
		s.findViewById(R.id.bw_forward_btn).performClick();
		assertEquals(NEXT, w.getUrl());
		// Zero before the click, so the refresh button is shown to cause exactly one reload.
		assertEquals(0, sw.getReloadInvocations());
		s.findViewById(R.id.bw_refresh_btn).performClick();
		assertEquals(1, sw.getReloadInvocations());
	}

	@Test
	public void loadErrorClosesThePage() {
		// The "url" extra is all the screen needs, so no article is opened here.
		SourceArticleActivity s = Robolectric.buildActivity(SourceArticleActivity.class, new Intent().putExtra("url", PAGE)).setup().get();
		WebView w = (WebView) s.findViewById(R.id.source_webview);
		// A host lookup failure reported for the page itself must show the failure toast and close
		// the screen.
		shadowOf(w).getWebViewClient().onReceivedError(w, WebViewClient.ERROR_HOST_LOOKUP, "no host", PAGE);
		assertEquals("加载失败", toast());
		assertTrue(s.isFinishing());
	}

	@Test
	public void aSecureLinkLoadsAndThePageResumesWithTheScreen() {
		// The controller is kept so the activity can be paused and resumed afterwards.
		ActivityController<SourceArticleActivity> c = Robolectric.buildActivity(SourceArticleActivity.class, new Intent().putExtra("url", PAGE)).setup();
		WebView w = (WebView) c.get().findViewById(R.id.source_webview);
		// An https link on the same site is also taken over and loaded in place.
		assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, "https://bbs.shancheng.example/s"));
		assertEquals("https://bbs.shancheng.example/s", shadowOf(w).getLastLoadedUrl());
		c.pause().resume();
		// After pause then resume, the WebView has received its own onResume.
		assertTrue(shadowOf(w).wasOnResumeCalled());
	}
}
