/*
 * Opens SearchTagViewFragment for a channel id and name on a freshly started MainActivity and
 * checks its article list. The tests cover pull-to-refresh, paging, item taps, following the
 * channel from the title bar, a failed follow, and a follow answered after the page is closed.
 * open stores the page, its title bar and its first ListView in fields that the tests and subject
 * use.
 */
package net.valvato.retie.fragment;

import static net.valvato.retie.MainScreen.*;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import net.valvato.framework.ui.widget.PullToRefreshView;
import net.valvato.retie.R;
import net.valvato.retie.activity.ArticleActivity;
import net.valvato.retie.activity.MainActivity;
import net.valvato.retie.model.submodel.ArticleItem;
import net.valvato.standin.StandIn;
import net.valvato.standin.StandInRunner;

import org.junit.Test;
import org.junit.runner.RunWith;

/** A channel's tag page and its subscribe button. */
@RunWith(StandInRunner.class)
public class TagPageTest {

	private MainActivity main;
	private View page, bar;
	private ListView list;

	private void open(int cnId, String name) {
		main = start();
		SearchTagViewFragment f = SearchTagViewFragment.newInstance(cnId, name);
		f.show(main.getSupportFragmentManager(), "tag");
		settle(1);
		page = f.getView();
		bar = page.findViewById(R.id.title_bar);
		list = first(page, ListView.class);
		// Waits for more than one row, then settles, so pending loads have finished before the
		// test reads positions.
		waitFor(() -> list.getCount() > 1, "articles");
		settle(5);
	}

	/**
	 * Casts the list item at the position to ArticleItem; the tests read positions 1 and 7.
	 */
	private String subject(int position) {
		return ((ArticleItem) list.getItemAtPosition(position)).getSubject();
	}

	@Test
	public void refreshAndFollow() throws Exception {
		open(6, "电影");
		assertEquals("周末看了一部老电影", subject(1));
		first(page, PullToRefreshView.class).backToTopNRefresh();
		// The refresh is recognised by the newest article/channel request carrying a dateline
		// parameter. Row 1 is unchanged afterwards.
		waitFor(() -> requests("article/channel").get(requests("article/channel").size() - 1).containsKey("dateline"), "refresh");
		settle(5);
		assertEquals("周末看了一部老电影", subject(1));

		assertEquals(View.VISIBLE, bar.findViewById(R.id.right_btn).getVisibility());
		bar.findViewById(R.id.right_btn).performClick();
		// Following the channel swaps right_btn for the text 已添加, records channel 6 for the last
		// user, and adds 电影 to the left menu.
		waitFor(() -> "已添加".equals(((TextView) bar.findViewById(R.id.right_view)).getText().toString()), "已添加");
		assertEquals(View.GONE, bar.findViewById(R.id.right_btn).getVisibility());
		assertTrue(StandIn.get().follows(StandIn.get().lastUser()).contains(6));
		waitFor(() -> leftNames(main).contains("电影"), "the left menu lists 电影");
	}

	@Test
	public void loadMoreAndTapsOnHeaderAndFooter() throws Exception {
		open(1, "热帖");
		assertEquals(View.GONE, bar.findViewById(R.id.right_btn).getVisibility());
		// Channel 1 shows seven rows. The click at position 6 must start no activity, because the
		// next started activity is expected to be article 102 from the header's top item.
		assertEquals(7, list.getCount());
		list.performItemClick(null, 6, 0);
		list.getChildAt(0).findViewById(R.id.article_top_single_item).performClick();
		assertEquals(102, shadowOf(main).getNextStartedActivity().getIntExtra("aId", 0));
		list.setSelection(6);
		// Scrolling to position 6 loads the second page. Its request has start "5" and adds one
		// row, 旧相机修好了 at position 7, whose tap opens ArticleActivity.
		waitFor(() -> list.getCount() == 8, "the second page");
		assertEquals("5", requests("article/channel").get(1).get("start"));
		assertEquals("旧相机修好了", subject(7));
		list.performItemClick(null, 7, 0);
		assertEquals(ArticleActivity.class.getName(), shadowOf(main).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void failedFollowSaysSo() throws Exception {
		open(6, "电影");
		StandIn.get().setDown(true);
		bar.findViewById(R.id.right_btn).performClick();
		// With setDown on, the follow shows the 添加失败 toast, and the page must not switch to the
		// default error text.
		waitFor(() -> "添加失败".equals(toast()), "添加失败");
		settle(3);
		assertFalse(shownTexts(page).contains(main.getString(R.string.default_error_text)));
	}

	@Test
	public void aFollowAnsweredAfterThePageIsClosedStillCounts() throws Exception {
		open(6, "电影");
		// Dismissing right after the tap makes the reply arrive for a closed page. The left menu
		// must still list 电影.
		bar.findViewById(R.id.right_btn).performClick();
		((SearchTagViewFragment) main.getSupportFragmentManager().findFragmentByTag("tag")).dismiss();
		main.getSupportFragmentManager().executePendingTransactions();
		waitFor(() -> leftNames(main).contains("电影"), "the left menu lists 电影");
	}
}
