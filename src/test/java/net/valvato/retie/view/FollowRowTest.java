/*
 * Drives the follow buttons on search result rows and on profile interest rows against the StandIn
 * backend. openSearch starts the main screen, records the signed-in StandIn user and opens search
 * through the left menu. searchRowButton types a query and returns the first result row's button,
 * and interest finds a profile row by its drawn name. The tests check that the button image flips
 * at once and then wait for the follow to reach StandIn; with StandIn down, they wait for the
 * follow to be stored in the trustee table and sent on flush. The last test rebinds row views to a
 * second item.
 */
package net.valvato.retie.view;

import static net.valvato.retie.MainScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;

import net.valvato.retie.R;
import net.valvato.retie.activity.MainActivity;
import net.valvato.retie.api.ApiTrustee;
import net.valvato.retie.fragment.SearchFragment;
import net.valvato.retie.model.submodel.ChannelItem;
import net.valvato.retie.model.submodel.SiteItem;
import net.valvato.retie.storage.ApiTrusteeDBHelper;
import net.valvato.standin.StandIn;
import net.valvato.standin.StandInRunner;

import org.json.JSONArray;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** Follow a channel from a search result row or a profile "interests" row. */
@RunWith(StandInRunner.class)
public class FollowRowTest {

	/**
	 * Both fields are set by openSearch and read by interest and the follow checks, so openSearch
	 * must run first in each test that uses them.
	 */
	private MainActivity main;
	private String user;

	private View openSearch() {
		main = start();
		user = StandIn.get().lastUser();
		click(main.findViewById(R.id.title_bar), R.id.left_btn);
		click(main.getWindow().getDecorView(), R.id.search_btn);
		View page = main.getSupportFragmentManager().findFragmentByTag(SearchFragment.class.getName()).getView();
		// The tag page finishes loading, which takes its loading cover off the search bar.
		WebView web = (WebView) page.findViewById(R.id.source_webview);
		// The WebView shadow loads nothing, so the page-finished callback is invoked by hand on
		// the client the fragment registered, with the last URL it asked for.
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		settle(3);
		return page;
	}

	private ImageView searchRowButton(View page, String words) {
		((EditText) page.findViewById(R.id.subscribe_search_url)).setText(words);
		click(page, R.id.subscribe_seach_btn_box);
		// Results arrive asynchronously; the first SearchTagItemView appears once they are bound.
		waitFor(() -> first(page, SearchTagItemView.class) != null, "search rows");
		return (ImageView) first(page, SearchTagItemView.class).findViewById(R.id.subscribe_btn);
	}

	private InterestItemView interest(String name) {
		for (InterestItemView v : all(main.getWindow().getDecorView(), InterestItemView.class)) {
			// Matches on the drawn name text and returns null when no row shows that name.
			if (name.equals(((TextView) v.findViewById(R.id.interest_name)).getText().toString())) {
				return v;
			}
		}
		return null;
	}

	@Test
	public void followFromSearchRowAndInterestRow() throws Exception {
		// The first tag row for the query 电 is the one whose follow is expected to reach StandIn
		// as channel 6.
		ImageView btn = searchRowButton(openSearch(), "电");
		btn.performClick();
		// The selected icon is checked straight after the click, before the request has finished.
		assertEquals(R.drawable.icon_select, drawable(btn));
		waitFor(() -> StandIn.get().follows(user).contains(6), "follow 6");

		// Leaving search returns to the main screen, where the title bar's right button opens the
		// profile and its interest rows.
		main.getSupportFragmentManager().popBackStack();
		click(main.findViewById(R.id.title_bar), R.id.right_btn);
		InterestItemView row = interest("数码");
		btn = (ImageView) row.findViewById(R.id.subscribe_btn);
		btn.performClick();
		// Interest rows use a different selected drawable from search rows.
		assertEquals(R.drawable.person_icon_select, drawable(btn));
		waitFor(() -> StandIn.get().follows(user).contains(7), "follow 7");
		// Tapping the row itself, not its button, opens the channel's page, which is then found
		// under the empty fragment tag.
		row.performClick();
		settle(5);
		assertTrue(shownTexts(main.getSupportFragmentManager().findFragmentByTag("").getView()).contains("数码"));
		closeMenu(main);
		// The left menu lists the new channel only after the menu closes, so the wait comes after
		// closeMenu.
		waitFor(() -> leftNames(main).contains("数码"), "the left menu lists 数码 once the menu closes");
	}

	@Test
	public void followWithTheStandInDownIsStoredForLater() throws Exception {
		ImageView btn = searchRowButton(openSearch(), "电");
		// StandIn is marked down only after the search has loaded, so the follow request is the
		// only one that fails.
		StandIn.get().setDown(true);
		// Counting before the click lets the wait detect exactly one new stored row, whatever
		// earlier tests left in the table.
		int stored = ApiTrusteeDBHelper.getInstance().getCount();
		btn.performClick();
		assertEquals(R.drawable.icon_select, drawable(btn));
		waitFor(() -> ApiTrusteeDBHelper.getInstance().getCount() == stored + 1, "stored follow");
		JSONArray rows = ApiTrusteeDBHelper.getInstance().selectAll().getJSONArray("subscription");
		// The newest subscription row must hold the channel id 6 as its content and 2 as its flag,
		// joined here with a space.
		assertEquals("6 2", rows.getJSONObject(rows.length() - 1).getString("content") + " " + rows.getJSONObject(rows.length() - 1).get("flag"));
		StandIn.get().setDown(false);
		// flush resends the stored requests now that StandIn is back up.
		ApiTrustee.getInstance().flush();
		waitFor(() -> StandIn.get().follows(user).contains(6), "the stored follow sent later");
	}

	@Test
	public void reusedSearchRowsSubscribeTheirNewItem() throws Exception {
		// A bare activity without the main screen, so the row views are driven directly.
		Activity a = Robolectric.buildActivity(Activity.class).setup().get();
		SearchTagItemView tag = new SearchTagItemView(a);
		SiteSearchItemView site = new SiteSearchItemView(a);
		// Each view is bound to channel 6, clicked, then rebound to 7 and clicked again, the way a
		// list reuses a row for a new item.
		for (int id : new int[] { 6, 7 }) {
			tag.setItem(new ChannelItem(id, "c" + id));
			site.setSiteItem(SiteItem.parseJson("{\"sId\":" + id + "}", ""));
			tag.findViewById(R.id.subscribe_btn).performClick();
			site.findViewById(R.id.subscribe_btn).performClick();
		}
		// Each click acted on the item bound at that moment, so both views end in their subscribed
		// look instead of toggling back.
		assertEquals(R.drawable.icon_select, drawable((ImageView) tag.findViewById(R.id.subscribe_btn)));
		assertEquals(R.drawable.unsubscribe_btn, drawable((ImageView) site.findViewById(R.id.subscribe_btn)));
	}
}
