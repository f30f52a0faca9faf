package net.valvato.retie.fragment;

import static net.valvato.retie.fragment.ProfileJobs.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.webkit.WebView;
import android.widget.ListView;
import android.widget.TextView;

import net.valvato.framework.ui.widget.PullToRefreshView;
import net.valvato.retie.R;
import net.valvato.retie.activity.MainActivity;
import net.valvato.standin.StandIn;
import net.valvato.standin.StandInRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;

/** Job 24: profile → 我的评论 → MyTagFragment tab 1 → MyCommentFragment. */
@RunWith(StandInRunner.class)
public class MyCommentsJobTest {

	@Before
	public void fresh() {
		freshInstall();
	}
	private static final int[] ARTICLES = { 101, 103, 104, 105, 106, 107 };

	@Test
	public void listsMyCommentsNewestFirstPagedAndARowOpensItsArticlesComments() throws Exception {
		MainActivity main = seededMain();
		MyTagFragment tag = tap(main, R.id.my_comment_layout, MyTagFragment.class);
		ListView list = mine(tag);
		assertTrue(MentionsJobTest.row(list, 0).getCommentContent().startsWith("评论6"));
		PullToRefreshView pull = (PullToRefreshView) list.getParent();
		waitFor(pull::isMoreShown);
		pull.onScroll(list, 0, list.getCount(), list.getCount());
		waitFor(() -> rows(list) == 6);
		assertEquals("5", MentionsJobTest.last("comment").get("start"));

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
		ListView list = mine(tap(main, R.id.my_comment_layout, MyTagFragment.class));
		PullToRefreshView pull = (PullToRefreshView) list.getParent();
		waitFor(pull::isMoreShown);
		StandIn.get().setDown(true);
		pull.onScroll(list, 0, list.getCount(), list.getCount());
		TextView footer = (TextView) list.findViewById(R.id.pull_text);
		waitFor(() -> main.getString(R.string.load_failed_retry_text).contentEquals(footer.getText()));
		assertEquals(5, rows(list));

		StandIn.get().setDown(false);
		((android.view.View) footer.getParent()).performClick();
		waitFor(() -> rows(list) == 6);
	}

	private static MainActivity seededMain() throws Exception {
		for (int i = 0; i < ARTICLES.length; i++) {
			comment(ME, ARTICLES[i], 0, "评论" + (i + 1));
		}
		return mainWithProfile();
	}

	private static ListView mine(MyTagFragment tag) throws InterruptedException {
		ListView[] list = new ListView[1];
		waitFor(() -> {
			MyCommentFragment f = (MyCommentFragment) find(tag.getChildFragmentManager(), MyCommentFragment.class);
			return f != null && (list[0] = list(f.getView())) != null && rows(list[0]) == 5;
		});
		return list[0];
	}
}
