/*
 * Checks the favourites page of the profile. Setup signs in ME, adds three favourites through the
 * app's API, opens the profile's favourites entry and waits until MyTagFragment's
 * FavoriteTagFragment shows three rows. The first test toggles edit mode and deletes a row. It
 * then opens an article, unfavourites it there and feeds the article's result back until the list
 * drops a row. The second test checks that back leaves edit mode before it dismisses the dialog.
 * The fields are set in setup and shared by both tests.
 */
package net.valvato.retie.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.KeyEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import java.util.Arrays;
import java.util.HashMap;

import net.valvato.retie.R;
import net.valvato.retie.activity.ArticleActivity;
import net.valvato.retie.activity.MainActivity;
import net.valvato.retie.api.ApiFactory;
import net.valvato.standin.StandIn;
import net.valvato.standin.StandInRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity;

/** Profile → 我的收藏 → MyTagFragment tab 2 → FavoriteTagFragment, with edit/delete. */
@RunWith(StandInRunner.class)
public class FavoritesTest extends ProfileSteps {
	/**
	 * Set by favouritesShown before each test; tag is the dialog fragment, and list is its
	 * favourites page.
	 */
	private MainActivity main;
	private MyTagFragment tag;
	private ListView list;

	@Before
	public void favouritesShown() throws Exception {
		signIn(ME);
		// The favourites are added in the order 101, 103, 104 and listed newest first, so row 0 is
		// 104 and row 1 is 103.
		for (int aId : new int[] { 101, 103, 104 }) {
			HashMap<String, Object> get = new HashMap<String, Object>();
			get.put("aId", aId);
			// Runs before the activity is built, so the page's first load already holds all three
			// favourites.
			ApiFactory.getInstance().getFavoriteAddApi(false, false).syncRequest(get, null, null);
		}
		main = mainWithProfile();
		tag = tap(main, R.id.my_fav_layout, MyTagFragment.class);
		list = page(tag, FavoriteTagFragment.class, 3);
	}

	@Test
	public void deletesInEditModeAndDropsARowUnfavouritedInItsArticle() throws Exception {
		// The title bar's right view is the edit toggle, whose text flips between "编辑" and "完成".
		TextView edit = (TextView) tag.getTitleBar().findViewById(R.id.right_view);
		assertEquals("编辑", edit.getText().toString());
		edit.performClick();
		// The toggle's effect is posted, so the main looper must run before its text is read.
		idle();
		assertEquals("完成", edit.getText().toString());
		// The row count is checked right after the click, so the row leaves the list at once,
		// while the server's removal is only waited for.
		list.getChildAt(0).findViewById(R.id.edit_btn).performClick();
		assertEquals(2, rows(list));
		// Deleting row 0 (104) leaves [103, 101] on the server, newest first.
		waitFor(() -> StandIn.get().favorites(ME).equals(Arrays.asList(103, 101)));
		edit.performClick();
		idle();
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.edit_btn).getVisibility());

		// With two rows left, position 2 is the load-more footer, which must start no activity.
		list.performItemClick(null, rows(list), 0); // the "more" footer
		assertNull(shadowOf(main).getNextStartedActivityForResult());
		list.performItemClick(list.getChildAt(0), 0, 0);
		Intent open = shadowOf(main).getNextStartedActivityForResult().intent;
		assertEquals(103, open.getIntExtra("aId", 0));
		ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class, open).setup().get();
		// The host's WebView loads no page; its client is told the article template has finished.
		WebView page = (WebView) article.findViewById(R.id.webview);
		shadowOf(page).getWebViewClient().onPageFinished(page, page.getUrl());
		// The favourite button gets its listener only after the page-finished handling, so
		// clicking earlier would do nothing.
		waitFor(() -> article.findViewById(R.id.fav_btn).hasOnClickListeners());
		article.findViewById(R.id.fav_btn).performClick();
		waitFor(() -> StandIn.get().favorites(ME).equals(Arrays.asList(101)));
		article.finish();
		ShadowActivity back = shadowOf(article);
		// Hands main the finished article's result code and intent for the same request intent, as
		// the system would on return.
		shadowOf(main).receiveResult(open, back.getResultCode(), back.getResultIntent());
		// The result of a nested fragment's request reaches it through MyTagFragment.
		waitFor(() -> rows(list) == 1);
	}

	@Test
	public void backLeavesEditModeBeforeItClosesTheScreen() throws Exception {
		TextView edit = (TextView) tag.getTitleBar().findViewById(R.id.right_view);
		edit.performClick();
		idle();
		back();
		assertEquals("编辑", edit.getText().toString());
		assertEquals(View.GONE, list.getChildAt(0).findViewById(R.id.edit_btn).getVisibility());
		assertTrue(tag.isAdded());
		back();
		assertFalse(tag.isAdded());
	}

	private void back() {
		// MyTagFragment shows as a dialog, so the back key goes to its dialog; only ACTION_DOWN is
		// sent.
		tag.getDialog().dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		idle();
	}
}
