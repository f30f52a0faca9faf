/*
 * Exercises framework widgets inside Host, a BaseActivity whose load hooks do nothing. Each test
 * builds a widget in code, drives it with direct calls or synthetic MotionEvents, runs the main
 * looper with idle(), and reads back visibility, text size, scroll position or the listener count.
 * listPull and groupsPull build the ListView and ExpandableListView pull-to-refresh views with
 * header refresh on, and one finger-trace helper checks both.
 */
package net.valvato.framework.ui.widget;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentPagerAdapter;
import android.view.GestureDetector;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.SimpleExpandableListAdapter;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import net.valvato.framework.ui.activity.BaseActivity;
import net.valvato.retie.R;
import net.valvato.retie.listener.OnCommentListener;
import net.valvato.retie.model.submodel.CommentItem;
import net.valvato.standin.StandInRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;

/** The framework's widgets on plain input, in a bare BaseActivity. */
@RunWith(StandInRunner.class)
public class WidgetTest {

	/**
	 * Public and static so Robolectric can build it and BaseFragmentTest can host fragments in it.
	 */
	public static class Host extends BaseActivity {
		protected void onLoadData() {
		}

		protected void onLoadCancelled() {
		}
	}

	/**
	 * JUnit makes a new test instance per method, so each test gets a freshly set-up host.
	 */
	private final Host host = Robolectric.buildActivity(Host.class).setup().get();
	/**
	 * Counts onFooterLoading calls from the list view built by listPull.
	 */
	private int loads;

	private static void idle() {
		shadowOf(Looper.getMainLooper()).idle();
	}

	private static MotionEvent at(float y) {
		// Every event is ACTION_MOVE at x 100 with down time 0; the tests vary only y, even when
		// the event is passed to onDown.
		return MotionEvent.obtain(0, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE, 100, y, 0);
	}

	@Test
	public void anInfoPageShowsAgainAfterItsHideAndNullParentsOnlyLog() {
		RelativeLayout parent = new RelativeLayout(host);
		InfoPage page = new InfoPage(host, parent);
		// Hiding before any show must not stop a later showInfo from making the page visible.
		page.hideInfo();
		page.showInfo("空", R.drawable.icon_loading_failed);
		idle();
		assertEquals(View.VISIBLE, parent.getChildAt(0).getVisibility());
		// A null parent must not throw on hide; the same holds for Banner's setAutoClose.
		new InfoPage(host, null).hideInfo();
		idle();
		new Banner(host, null).setAutoClose(true, 3000);
	}

	@Test
	public void titleBarsKeepTheirTitleSizesAndTakeNoTitles() {
		MyTagSubNavbar my = new MyTagSubNavbar(host);
		my.setTitleTextSize(10);
		my.setTitleTextIndicatorSize(20);
		int icon = R.drawable.my_navbar_at_normal;
		my.setTitleItems(new MyTagSubNavbar.MyNavbarModel[] { new MyTagSubNavbar.MyNavbarModel(icon, icon, "a"),
				new MyTagSubNavbar.MyNavbarModel(icon, icon, "b") });
		my.setSelection(1);
		// The unselected first title keeps the size 10 set before the items were added, not the
		// indicator size of 20.
		assertEquals(10, ((TextView) ((ViewGroup) my.getChildAt(0)).getChildAt(0)).getTextSize(), 0);

		// SubNavbar is built with an attribute set, so a layout_height is supplied.
		SubNavbar sub = new SubNavbar(host, Robolectric.buildAttributeSet().addAttribute(android.R.attr.layout_height, "wrap_content").build());
		// A one-element array lets the adapter's count change after the adapter has been created.
		final int[] pages = { 2 };
		FragmentPagerAdapter adapter = new FragmentPagerAdapter(host.getSupportFragmentManager()) {
			public Fragment getItem(int i) {
				return null;
			}

			public int getCount() {
				return pages[0];
			}

			public CharSequence getPageTitle(int i) {
				return "t" + i;
			}
		};
		sub.setAdapter(adapter);
		ViewGroup titles = (ViewGroup) ((ViewGroup) sub.getChildAt(0)).getChildAt(0);
		// Titles get a positive size even though none was set.
		assertTrue(((TextView) titles.getChildAt(0)).getTextSize() > 0);
		assertTrue(((TextView) titles.getChildAt(1)).getTextSize() > 0);
		pages[0] = 0;
		// Setting the adapter again with zero pages must not throw.
		sub.setAdapter(adapter);

		new TabBar(host).setTabs(new ArrayList<String>(), new ArrayList<Integer>(), new ArrayList<Integer>());
	}

	@Test
	public void aCommentSubmittedAfterTheKeyboardClosedOnAReplyIsNoReply() {
		ArticleToolBar bar = new ArticleToolBar(host);
		// The bar is built in code rather than inflated, so onFinishInflate is called by hand.
		bar.onFinishInflate();
		bar.setOwnActivity(host);
		final boolean[] reply = { true };
		bar.setOnCommentListener(new OnCommentListener() {
			public void onSuccess(boolean isReply, CommentItem item) {
				reply[0] = isReply;
			}

			public void onFailure(String err) {
			}
		});
		CommentItem amy = new CommentItem();
		amy.setCommentId(11);
		// Opens input as a reply to comment 11 on article 101.
		bar.showSoftInput(101, amy, false);
		bar.layout(0, -200, 100, 0); // the keyboard opens, then closes
		// onGlobalLayout runs after each layout change, so the bar sees the keyboard both open and
		// close.
		bar.onGlobalLayout();
		bar.layout(0, 0, 100, 200);
		bar.onGlobalLayout();
		// After the keyboard closes, a fresh tap, text and submit must post a plain comment, not a
		// reply.
		bar.findViewById(R.id.reply_input).performClick();
		((TextView) bar.findViewById(R.id.reply_input)).setText("新评论");
		bar.findViewById(R.id.reply_submit_btn).performClick();
		assertFalse(reply[0]);
	}

	private PullToRefreshView listPull() {
		PullToRefreshView v = new PullToRefreshView(host);
		v.setListView(new ListView(host), new ArrayAdapter<String>(host, android.R.layout.simple_list_item_1, new String[] { "a", "b" }));
		// Header refresh is turned on so the pull gestures move the header.
		v.setHeaderMode(PullToRefreshView.HEADER_MODE_NEED_REFRESH);
		v.setOnRefreshListener(new PullToRefreshView.OnRefreshListener() {
			public void onFooterLoading(PullToRefreshView view) {
				loads++;
			}

			public void onHeaderRefreshing(PullToRefreshView view) {
			}

			public void onCancel() {
			}

			public void onLoadingFinish() {
			}
		});
		// Setting it as content and idling gives the view a real layout before any gesture.
		host.setContentView(v);
		idle();
		return v;
	}

	@Test
	public void aPullAfterAScrollFollowsTheFingerBackUp() {
		assertPullFollowsTheFingerBackUp(listPull());
	}

	/** The list scrolls up, then a pull of 40 and a push back of 10 leave the header 30 down. */
	private <T extends View & GestureDetector.OnGestureListener> void assertPullFollowsTheFingerBackUp(T v) {
		// rest is the scroll position before the gesture; the result is measured from it.
		int rest = v.getScrollY();
		v.onDown(at(300)); // the list scrolled up
		// distanceY 200 moves the finger up 200, scrolling the list first.
		v.onScroll(at(300), at(100), 0, 200);
		v.onDown(at(100));
		// distanceY −40 pulls down 40, then +10 pushes back 10: −40 + 10 = −30, so scrollY must
		// end 30 below rest.
		v.onScroll(at(100), at(140), 0, -40);
		v.onScroll(at(100), at(130), 0, 10);
		assertEquals(rest - 30, v.getScrollY());
	}

	@Test
	public void theFailedFooterLoadsOnceAndNotDuringARefresh() {
		PullToRefreshView v = listPull();
		v.setFooterMode(PullToRefreshView.FOOTER_MODE_HAVE_MORE);
		idle();
		// The footer load fails, which leaves the footer in its failed state.
		v.getMoreFinish(false, null);
		idle();
		ListView list = (ListView) v.getChildAt(0);
		// The footer is the adapter's last item.
		View footer = list.getAdapter().getView(list.getCount() - 1, null, list);
		int before = loads;
		// Of these two taps, only one may start a load.
		footer.performClick();
		footer.performClick();
		v.getMoreFinish(false, null);
		idle();
		// During this refresh a tap on the footer must not load, so the total is before + 1.
		v.refreshFirst();
		footer.performClick();
		assertEquals(before + 1, loads);
	}

	private PullToRefreshExpandableListView groupsPull() {
		PullToRefreshExpandableListView v = new PullToRefreshExpandableListView(host);
		List<Map<String, String>> groups = Arrays.asList(Collections.singletonMap("t", "a"), Collections.singletonMap("t", "b"));
		// The group list is reused as each group's children.
		List<List<Map<String, String>>> children = Arrays.asList(groups, groups);
		String[] from = { "t" };
		int[] to = { android.R.id.text1 };
		v.setListView(new ExpandableListView(host), new SimpleExpandableListAdapter(host, groups, android.R.layout.simple_list_item_1, from,
				to, children, android.R.layout.simple_list_item_1, from, to), true);
		v.setHeaderMode(PullToRefreshExpandableListView.HEADER_MODE_NEED_REFRESH);
		v.setOnRefreshListener(new PullToRefreshExpandableListView.OnRefreshListener() {
			public void onHeaderRefreshing(PullToRefreshExpandableListView view) {
			}

			public void onFooterLoading(PullToRefreshExpandableListView view) {
			}

			public void onLoadingFinish() {
			}

			public void onCancel() {
			}
		});
		host.setContentView(v);
		idle();
		return v;
	}

	@Test
	public void aGroupsPullAfterAScrollFollowsTheFingerBackUp() {
		assertPullFollowsTheFingerBackUp(groupsPull());
	}

	@Test
	public void aFirstRefreshAfterAFinishAtRestKeepsTheHeaderShown() throws Exception {
		PullToRefreshExpandableListView v = groupsPull();
		v.refreshFinish(true, null);
		idle();
		v.refreshFirst();
		// Twenty rounds of 50 ms advance both real time and looper time by one second in total.
		for (int i = 0; i < 20; i++) { // the header's smooth scrolls run on the wall clock
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
		}
		// After the refresh the view must rest at scroll 0.
		assertEquals(0, v.getScrollY());
	}
}
