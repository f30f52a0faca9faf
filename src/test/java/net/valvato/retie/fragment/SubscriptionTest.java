/*
 * Tests the old main screen's subscription tab: the user's site list and its edit mode, the
 * subscription centre with categories and paging, site search with its hot-tag WebView, and a
 * site's article page. subscriptionTab builds MainActivityOld on tab index 1 after forgetCaches.
 * centre opens the subscription centre from the empty tab, and most tests start there. Each
 * subscribe or unsubscribe is checked against StandIn's site list for the last user. Each button's
 * state is checked by mark, which reads the drawable resource the button's image was created from.
 * Fragments shown as dialogs are found by dialog, in the host's child fragment manager by their
 * class-name tag.
 */
package net.valvato.retie.fragment;

import static net.valvato.retie.OldUi.click;
import static net.valvato.retie.OldUi.forgetCaches;
import static net.valvato.retie.OldUi.request;
import static net.valvato.retie.OldUi.row;
import static net.valvato.retie.OldUi.text;
import static net.valvato.retie.OldUi.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.valvato.retie.R;
import net.valvato.retie.activity.MainActivityOld;
import net.valvato.retie.api.ApiFactory;
import net.valvato.retie.view.ArticleBaseItemView;
import net.valvato.retie.view.SiteItemView;
import net.valvato.retie.view.SiteSearchItemView;
import net.valvato.retie.view.SubscriptionItemView;
import net.valvato.standin.StandIn;
import net.valvato.standin.StandInRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/** The subscription-site screens of the old 订阅 tab. */
@RunWith(StandInRunner.class)
public class SubscriptionTest {

	/**
	 * The "defaultindex" extra of 1 opens the activity on the subscription tab. forgetCaches runs
	 * before setup starts the activity.
	 */
	private static MainActivityOld subscriptionTab() {
		forgetCaches();
		return Robolectric.buildActivity(MainActivityOld.class, new Intent().putExtra("defaultindex", 1)).setup().get();
	}

	/**
	 * Subscribes site sId through the API directly, bypassing the UI. It returns the user StandIn
	 * saw last, so a test can seed subscriptions and learn whose site list to check.
	 */
	private static String subscribe(int sId) throws Exception {
		HashMap<String, Object> p = new HashMap<String, Object>();
		p.put("sId", sId);
		ApiFactory.getInstance().getSubscriptionAddApi(false, false).syncRequest(p, null, null);
		return StandIn.get().lastUser();
	}

	@Test
	public void mySitesListTheSubscribedSitesAndEditModeUnsubscribes() throws Exception {
		// Sites 7 and 8 are seeded before the tab is built, so both can appear on its first load.
		subscribe(7);
		String user = subscribe(8);
		MainActivityOld main = subscriptionTab();
		View root = main.findViewById(R.id.tag_container);
		waitFor("my two sites", () -> text(root, "山城论坛") != null && text(root, "江南社区") != null);

		click(root, "编辑");
		waitFor("edit mode", () -> text(root, "完成") != null);
		// In edit mode each row's edit_btn unsubscribes. Tapping the one for 山城论坛 leaves only site
		// 8 and sends sId 7 to subscription/del.
		row(root, "山城论坛", SubscriptionItemView.class).findViewById(R.id.edit_btn).performClick();
		waitFor("the unsubscribe", () -> StandIn.get().sites(user).equals(Arrays.asList(8)));
		assertEquals("7", request("subscription/del").get("sId"));
		assertNull(text(root, "山城论坛"));
	}

	@Test
	public void subscriptionCentrePagesACategorysSitesAndSubscribes() throws Exception {
		SubscCenterFragment centreFragment = centre();
		View centre = centreFragment.getView();
		// The row's parent is the ListView holding it, which gives the list without knowing its
		// id.
		ListView sites = (ListView) row(centre, "山城论坛", SiteItemView.class).getParent();
		// A footer count of 1 means the load-more footer is present. Selecting the last position
		// then requests the next page, with start offset 10.
		waitFor("the more footer", () -> sites.getFooterViewsCount() == 1);
		sites.setSelection(sites.getCount() - 1);
		waitFor("the second page", () -> text(centre, "科技站10") != null);
		assertEquals("10", request("subscription/sites").get("start"));
		// Scrolls back to the top and waits until the 山城论坛 row is shown again before its follow
		// button is used.
		sites.setSelection(0);
		waitFor("the top row again", () -> text(centre, "山城论坛") != null);

		follow(centre, "山城论坛").performClick();
		String user = StandIn.get().lastUser();
		waitFor("the subscription", () -> StandIn.get().sites(user).equals(Arrays.asList(7)));
		// Once subscribed, the follow button shows the unsubscribe_btn drawable.
		assertEquals(R.drawable.unsubscribe_btn, mark(follow(centre, "山城论坛")));
		click(centre, "娱乐");
		waitFor("the 娱乐 sites", () -> text(centre, "江南社区") != null);
		// The same button view is tapped twice. The first tap subscribes 江南社区, giving two sites;
		// the second unsubscribes it, leaving site 7 only and restoring the subscribe_btn
		// drawable.
		View follow = follow(centre, "江南社区");
		follow.performClick();
		waitFor("the second subscription", () -> StandIn.get().sites(user).size() == 2);
		follow.performClick();
		waitFor("the unsubscription", () -> StandIn.get().sites(user).equals(Arrays.asList(7)));
		assertEquals(R.drawable.subscribe_btn, mark(follow));

		// The tab container is looked up before the back button closes the centre. Afterwards the
		// tab must list the site followed in the centre.
		View tab = centreFragment.getActivity().findViewById(R.id.tag_container);
		centre.findViewById(R.id.left_btn).performClick();
		waitFor("my sites reloaded", () -> text(tab, "山城论坛") != null);
	}

	@Test
	public void siteSearchFindsSitesToSubscribeAndShowsTheHotTags() throws Exception {
		SubscCenterFragment centreFragment = centre();
		centreFragment.getView().findViewById(R.id.right_btn).performClick();
		View search = dialog(centreFragment, SearchFragmentOld.class).getView();
		assertEquals("http://tags.example/list", shadowOf((WebView) search.findViewById(R.id.source_webview)).getLastLoadedUrl());

		((EditText) search.findViewById(R.id.subscribe_search_url)).setText("论坛");
		search.findViewById(R.id.subscribe_seach_btn_box).performClick();
		waitFor("the found site", () -> text(search, "山城论坛") != null);
		// The query typed into the box is sent to subscription/search as "words".
		assertEquals("论坛", request("subscription/search").get("words"));
		View follow = row(search, "山城论坛", SiteSearchItemView.class).findViewById(R.id.subscribe_btn);
		follow.performClick();
		String user = StandIn.get().lastUser();
		waitFor("the subscription", () -> StandIn.get().sites(user).equals(Arrays.asList(7)));
		assertEquals(R.drawable.unsubscribe_btn, mark(follow));
		search.findViewById(R.id.backBtn).performClick();
		// After going back from the search, the centre's row for the same site must also switch to
		// the unsubscribe mark.
		followedInCentre(centreFragment);
	}

	@Test
	public void aHotTagOfTheSearchPageOpensASitePage() throws Exception {
		SubscCenterFragment centreFragment = centre();
		centreFragment.getView().findViewById(R.id.right_btn).performClick();
		WebView tags = (WebView) dialog(centreFragment, SearchFragmentOld.class).getView().findViewById(R.id.source_webview);
		ShadowWebView page = shadowOf(tags);
		String html;
		// Reads the tag page's HTML straight from its URL, so the test can hand it to the bridge
		// as the page's script would.
		try (InputStream in = new URL(page.getLastLoadedUrl()).openStream()) {
			html = new String(in.readAllBytes(), StandardCharsets.UTF_8);
		}
		page.getWebViewClient().onPageFinished(tags, page.getLastLoadedUrl());
		// onPageFinished makes the fragment load a javascript: URL that passes the page's inner
		// HTML to the searchTag interface.
		assertEquals("javascript:window.searchTag.showHTML(document.getElementsByTagName('html')[0].innerHTML);", page.getLastLoadedUrl());
		SearchFragmentOld.SearchJsInterface script = (SearchFragmentOld.SearchJsInterface) page.getJavascriptInterface("searchTag");
		// The substring takes the text between <html> and </html>; the +6 skips the six characters
		// of "<html>" itself. The call runs on a separate thread and is joined, because JavaScript
		// interface calls on Android arrive off the main thread.
		Thread bridge = new Thread(() -> script.showHTML(html.substring(html.indexOf("<html>") + 6, html.indexOf("</html>"))));
		bridge.start();
		bridge.join();
		// The fragment answers by loading rewritten HTML with loadDataWithBaseURL, which the test
		// waits for.
		waitFor("the rewritten tags", () -> page.getLastLoadDataWithBaseURL() != null);
		// Finds the link whose text is 山城论坛 and captures the id passed to searchTag.showWin in its
		// href.
		Matcher tag = Pattern.compile("href=\"javascript:searchTag.showWin\\('(\\d+)'\\);\"[^>]*>山城论坛</a>").matcher(page.getLastLoadDataWithBaseURL().data);
		assertTrue(tag.find());
		script.showWin(tag.group(1));
		View site = dialog(centreFragment, SiteFragment.class).getView();
		waitFor("the site's articles", () -> text(site, "热帖官方站开通了") != null && text(site, "热门标签每周更新") != null);
		// The id taken from the rewritten link is expected to reach the article/site request as
		// sId 394.
		assertEquals("394", request("article/site").get("sId"));
	}

	@Test
	public void sitePagePagesTheSitesArticlesAndSubscribes() throws Exception {
		SubscCenterFragment centreFragment = centre();
		// Tapping a site's name in the centre opens that site's SiteFragment as a child dialog.
		click(centreFragment.getView(), "山城论坛");
		View site = dialog(centreFragment, SiteFragment.class).getView();
		waitFor("the site's articles", () -> text(site, "老城区的早市又热闹起来了") != null);
		assertEquals("7", request("article/site").get("sId"));
		ListView articles = (ListView) row(site, "老城区的早市又热闹起来了", ArticleBaseItemView.class).getParent();
		// As in the centre, a single footer means more pages exist. Selecting the last row loads
		// the second page, which holds 最早的一台录音机.
		waitFor("the more footer", () -> articles.getFooterViewsCount() == 1);
		articles.setSelection(articles.getCount() - 1);
		waitFor("the second page", () -> text(site, "最早的一台录音机") != null);

		// The title bar's right button subscribes to the site and is hidden once the subscription
		// is done.
		View subscribe = site.findViewById(R.id.right_btn);
		assertTrue(subscribe.isShown());
		subscribe.performClick();
		String user = StandIn.get().lastUser();
		waitFor("the subscription", () -> StandIn.get().sites(user).equals(Arrays.asList(7)));
		waitFor("the button gone", () -> !subscribe.isShown());
		site.findViewById(R.id.left_btn).performClick();
		followedInCentre(centreFragment);
	}

	/** Opens the subscription centre from the empty 我的订阅 tab, showing the 科技 sites. */
	@Test
	public void aSiteFollowedFromSearchBeforeTheCategoriesLoadedClosesCleanly() throws Exception {
		MainActivityOld main = subscriptionTab();
		waitFor("the empty 我的订阅", () -> request("subscription/my") != null);
		// With setDown(true) before the centre opens, its first load ends on the error page. The
		// server is turned back on only for the search that follows.
		StandIn.get().setDown(true);
		click(main.findViewById(R.id.tag_container), "+ 添加订阅");
		SubscCenterFragment centre = dialog(main.getSupportFragmentManager().findFragmentById(R.id.tag_container), SubscCenterFragment.class);
		waitFor("the error page", () -> text(centre.getView(), main.getString(R.string.default_error_text)) != null);
		StandIn.get().setDown(false);
		centre.getView().findViewById(R.id.right_btn).performClick();
		View search = dialog(centre, SearchFragmentOld.class).getView();
		((EditText) search.findViewById(R.id.subscribe_search_url)).setText("论坛");
		search.findViewById(R.id.subscribe_seach_btn_box).performClick();
		waitFor("the found site", () -> text(search, "山城论坛") != null);
		row(search, "山城论坛", SiteSearchItemView.class).findViewById(R.id.subscribe_btn).performClick();
		waitFor("the subscription", () -> StandIn.get().sites(StandIn.get().lastUser()).equals(Arrays.asList(7)));
		// The test ends once the search view is detached. Closing the search while the centre
		// never loaded its categories must not throw.
		search.findViewById(R.id.backBtn).performClick();
		waitFor("the search closed", () -> !search.isAttachedToWindow());
	}

	private static SubscCenterFragment centre() throws Exception {
		MainActivityOld main = subscriptionTab();
		// Waits until subscription/my has been requested before tapping the add entry of the empty
		// tab.
		waitFor("the empty 我的订阅", () -> request("subscription/my") != null);
		click(main.findViewById(R.id.tag_container), "+ 添加订阅");
		SubscCenterFragment centre = dialog(main.getSupportFragmentManager().findFragmentById(R.id.tag_container), SubscCenterFragment.class);
		// The centre counts as ready when both the 娱乐 category and the 山城论坛 site are shown.
		waitFor("the 科技 sites", () -> text(centre.getView(), "娱乐") != null && text(centre.getView(), "山城论坛") != null);
		return centre;
	}

	/**
	 * Uses a wait rather than an assert because the centre refreshes its row after the other
	 * screen closes.
	 */
	private static void followedInCentre(SubscCenterFragment centre) throws Exception {
		waitFor("the centre's mark refreshed", () -> text(centre.getView(), "山城论坛") != null
				&& mark(follow(centre.getView(), "山城论坛")) == R.drawable.unsubscribe_btn);
	}

	private static View follow(View root, String site) {
		return row(root, site, SiteItemView.class).findViewById(R.id.subscribe_btn);
	}

	/**
	 * Waits until a fragment tagged with the type's full class name appears under host, then
	 * returns it cast. host must be the fragment whose child manager shows the dialog.
	 */
	private static <T extends Fragment> T dialog(Fragment host, Class<T> type) throws Exception {
		waitFor(type.getSimpleName(), () -> host.getChildFragmentManager().findFragmentByTag(type.getName()) != null);
		return type.cast(host.getChildFragmentManager().findFragmentByTag(type.getName()));
	}

	/**
	 * Returns the resource id the ImageView's current drawable was created from, using
	 * Robolectric's shadow, so buttons can be compared by R.drawable id.
	 */
	private static int mark(View button) {
		return shadowOf(((ImageView) button).getDrawable()).getCreatedFromResId();
	}
}
