/*
 * Exercises the channel search screen opened from the main screen's left menu: the tag page in a
 * WebView, keyword results, error handling, and a reply that arrives after the screen is closed.
 * openSearch stores the activity, the search fragment's view and its WebView in fields that every
 * test and the search helper read, so it must run first in each test. The WebView is driven
 * through its Robolectric shadow. Tests call the client's onPageFinished or onReceivedError
 * directly, read the last loaded URL, and invoke the JavaScript interface registered as "phone" by
 * hand.
 */
package net.valvato.retie.fragment;

import static java.util.Arrays.asList;
import static net.valvato.retie.MainScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v4.app.FragmentManager;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ListView;

import net.valvato.retie.R;
import net.valvato.retie.activity.MainActivity;
import net.valvato.retie.model.submodel.ChannelItem;
import net.valvato.standin.StandIn;
import net.valvato.standin.StandInRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowWebView;

/** Search channels from the left menu. */
@RunWith(StandInRunner.class)
public class SearchTest {

	private MainActivity main;
	private View page;
	private WebView web;

	/**
	 * Opens the search with the title bar's left button and then the search button on the decor
	 * view. The fragment is found by the tag equal to its class name.
	 */
	private void openSearch() {
		main = start();
		click(main.findViewById(R.id.title_bar), R.id.left_btn);
		click(main.getWindow().getDecorView(), R.id.search_btn);
		page = fm().findFragmentByTag(SearchFragment.class.getName()).getView();
		web = (WebView) page.findViewById(R.id.source_webview);
	}

	private FragmentManager fm() {
		return main.getSupportFragmentManager();
	}

	/**
	 * Types the words, taps the search button box, and waits until some shown text contains the
	 * given string. A caller can therefore pass a result row's name or a "no result" message
	 * alike.
	 */
	private void search(String words, String shows) {
		((EditText) page.findViewById(R.id.subscribe_search_url)).setText(words);
		click(page, R.id.subscribe_seach_btn_box);
		waitFor(() -> shownTexts(page).contains(shows), shows);
	}

	@Test
	public void tagsAndKeywordSearch() throws Exception {
		openSearch();
		ShadowWebView sw = shadowOf(web);
		// The first load is the article-view template page. Only after its onPageFinished does the
		// fragment load a javascript: URL that calls load with the recommendsearch address.
		String template = sw.getLastLoadedUrl();
		assertTrue(template, template.contains("c=view") && template.contains("a=articleview"));
		sw.getWebViewClient().onPageFinished(web, template);
		assertTrue(sw.getLastLoadedUrl(), sw.getLastLoadedUrl().matches("javascript:load\\('http://retie\\.example/.*a=recommendsearch.*#tag'\\)"));
		((SearchFragment.SearchJsInterface) sw.getJavascriptInterface("phone")).showWin("6", "电影");
		settle(5);
		SearchTagViewFragment tag = (SearchTagViewFragment) fm().findFragmentByTag(SearchTagViewFragment.class.getName());
		assertTrue(shownTexts(tag.getView()).contains("电影"));
		tag.dismiss();

		search("电", "电影");
		ListView list = (ListView) page.findViewById(R.id.subscribe_listview);
		ChannelItem row = (ChannelItem) list.getItemAtPosition(0);
		// Packing the count, name and follow flag into one list compares all three at once. 电
		// gives a single unfollowed 电影 row, and 游 a single followed 游戏 row.
		assertEquals(asList(1, "电影", false), asList(list.getCount(), row.getName(), row.isFollowed()));
		search("游", "游戏");
		row = (ChannelItem) list.getItemAtPosition(0);
		assertEquals(asList(1, "游戏", true), asList(list.getCount(), row.getName(), row.isFollowed()));
		// Tapping a result row opens the same tag view that the bridge opened, this time for 游戏.
		list.performItemClick(list.getChildAt(0), 0, 0);
		settle(5);
		assertTrue(shownTexts(fm().findFragmentByTag(SearchTagViewFragment.class.getName()).getView()).contains("游戏"));

		search("无此", "暂无结果");
	}

	@Test
	public void tagPageShowsAgainAfterAFailedLoad() throws Exception {
		openSearch();
		ShadowWebView sw = shadowOf(web);
		// Error code -2 with net::ERR_FAILED makes the load count as failed; after the following
		// onPageFinished the WebView is hidden.
		sw.getWebViewClient().onReceivedError(web, -2, "net::ERR_FAILED", sw.getLastLoadedUrl());
		sw.getWebViewClient().onPageFinished(web, sw.getLastLoadedUrl());
		assertEquals(View.GONE, web.getVisibility());
		((EditText) page.findViewById(R.id.subscribe_search_url)).setText("x");
		((EditText) page.findViewById(R.id.subscribe_search_url)).setText("");
		// Setting the input to "x" and then back to empty is what the test expects to reload the
		// tag page. After settling and a new onPageFinished, the WebView is visible again and the
		// last URL is a javascript load call.
		settle(3);
		sw.getWebViewClient().onPageFinished(web, sw.getLastLoadedUrl());
		assertEquals(View.VISIBLE, web.getVisibility());
		assertTrue(sw.getLastLoadedUrl().startsWith("javascript:load("));
	}

	@Test
	public void failedSearchShowsTheErrorPage() throws Exception {
		openSearch();
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		settle(3);
		// After setDown(true), the search is expected to show the app's default error text instead
		// of results.
		StandIn.get().setDown(true);
		search("电", main.getString(R.string.default_error_text));
	}

	@Test
	public void aReplyAfterTheSearchIsClosedIsDropped() throws Exception {
		openSearch();
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		settle(3);
		((EditText) page.findViewById(R.id.subscribe_search_url)).setText("电");
		page.findViewById(R.id.subscribe_seach_btn_box).performClick();
		((SearchFragment) fm().findFragmentByTag(SearchFragment.class.getName())).dismiss();
		// The search fragment is dismissed and its transaction flushed before the search request
		// is even seen, so the reply arrives for a closed screen. The test passes if nothing
		// throws and the fragment stays gone.
		fm().executePendingTransactions();
		waitFor(() -> StandIn.get().lastRequest("channel", "search") != null, "the search request");
		settle(5);
		assertNull(fm().findFragmentByTag(SearchFragment.class.getName()));
	}
}
