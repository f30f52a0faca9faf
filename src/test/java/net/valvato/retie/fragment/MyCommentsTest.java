/*
 * Checks the profile's 我的评论 page: ME's six comments, one per article, listed newest first in pages
 * of five. A row opens MoreCommentFragment, whose page then requests that article's comments. A
 * page load that fails offers a footer retry that loads it. seededMain makes the comments before
 * the activity starts.
 */
package net.valvato.retie.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import net.valvato.retie.R;
import net.valvato.retie.activity.MainActivity;
import net.valvato.standin.StandIn;
import net.valvato.standin.StandInRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** Profile → 我的评论 → MyTagFragment tab 1 → MyCommentFragment. */
@RunWith(StandInRunner.class)
public class MyCommentsTest extends ProfileSteps {
	/**
	 * Six articles give six comments, so the sixth row needs a second page.
	 */
	private static final int[] ARTICLES = { 101, 103, 104, 105, 106, 107 };

	@Test
	public void listsMyCommentsNewestFirstPagedAndARowOpensItsArticlesComments() throws Exception {
		MainActivity main = seededMain();
		ListView list = page(tap(main, R.id.my_comment_layout, MyTagFragment.class), MyCommentFragment.class, 5);
		// 评论6 on 107 is the newest, and row 5 holds 评论1 on 101.
		assertTrue(row(list, 0).getCommentContent().startsWith("评论6"));
		scrollToEnd(list);
		waitFor(() -> rows(list) == 6);
		assertEquals("5", last("comment").get("start"));

		// Row 5 belongs to article 101, whose comment list request is then awaited.
		list.performItemClick(null, 5, 5);
		idle();
		// The host's WebView loads no page; its client is told the comments template has finished.
		WebView page = (WebView) find(main.getSupportFragmentManager(), MoreCommentFragment.class).getView().findViewById(R.id.webview);
		shadowOf(page).getWebViewClient().onPageFinished(page, page.getUrl());
		waitFor(() -> StandIn.get().requests().stream()
				.anyMatch(r -> "comment".equals(r.get("c")) && "list".equals(r.get("a")) && "101".equals(r.get("aId"))));
	}

	@Test
	public void aFailedPageOffersARetryThatLoadsIt() throws Exception {
		MainActivity main = seededMain();
		ListView list = page(tap(main, R.id.my_comment_layout, MyTagFragment.class), MyCommentFragment.class, 5);
		// The server goes down only after the first page, so the next-page load fails while five
		// rows stay.
		StandIn.get().setDown(true);
		scrollToEnd(list);
		TextView footer = (TextView) list.findViewById(R.id.pull_text);
		waitFor(() -> main.getString(R.string.load_failed_retry_text).contentEquals(footer.getText()));
		assertEquals(5, rows(list));

		StandIn.get().setDown(false);
		((View) footer.getParent()).performClick();
		waitFor(() -> rows(list) == 6);
	}

	private static MainActivity seededMain() throws Exception {
		for (int i = 0; i < ARTICLES.length; i++) {
			// comment signs in as ME, so ME stays signed in when the activity starts.
			comment(ME, ARTICLES[i], 0, "评论" + (i + 1));
		}
		return mainWithProfile();
	}
}
