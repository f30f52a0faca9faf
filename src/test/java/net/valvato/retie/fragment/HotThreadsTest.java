/*
 * Drives MainActivity's channel list: first load, kinds of row, banners, pull-to-refresh,
 * title-tap refresh, paging, the error page and the pinned view and carousel. Each test clears the
 * globalkv and cache tables and starts the activity with Robolectric. Static helpers find shown
 * views, wait on the main looper, tap and pull through the window and read the StandIn server's
 * last channel request. Other tests can call the public helpers.
 */
package net.valvato.retie.fragment;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.HeaderViewListAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import java.net.URL;
import java.time.Duration;
import java.util.Map;
import java.util.concurrent.TimeUnit;
import java.util.function.BooleanSupplier;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;

import net.valvato.retie.MainScreen;
import net.valvato.retie.R;
import net.valvato.retie.activity.MainActivity;
import net.valvato.retie.adapter.ArticleTypeHotAdapter;
import net.valvato.retie.storage.Database;
import net.valvato.retie.view.ArticleBaseItemView;
import net.valvato.retie.view.ArticleMultiImageItemView;
import net.valvato.retie.view.ArticleSingleImageItemView;
import net.valvato.retie.view.ArticleSmallImageItemView;
import net.valvato.retie.view.ArticleTopView;
import net.valvato.standin.StandIn;
import net.valvato.standin.StandInRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLooper;

/** A channel's hot posts and its pinned articles in MainActivity against the stand-in. */
@RunWith(StandInRunner.class)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class HotThreadsTest {

	/** The database outlives a test, so each one starts as a fresh install. */
	@Before
	public void freshInstall() {
		SQLiteDatabase db = Database.createDB(null).getWritableDatabase();
		for (String table : new String[] { "globalkv", "cache" }) {
			db.delete(table, null, null);
		}
	}

	/**
	 * Each of up to 400 rounds runs 50 ms of main-looper time, checks done, then sleeps 50 ms so
	 * worker threads can answer. That gives roughly 40 s before an AssertionError.
	 */
	public static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 400; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(50);
		}
		throw new AssertionError("timed out");
	}

	/**
	 * Depth-first, parent before children; returns the first view of type that is shown, or null.
	 */
	public static <T extends View> T find(View v, Class<T> type) {
		if (type.isInstance(v) && v.isShown()) {
			return type.cast(v);
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			T found = find(((ViewGroup) v).getChildAt(i), type);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** The shown channel's list once it holds articles. */
	public static ListView list(MainActivity main) throws InterruptedException {
		// A one-element array lets the lambda hand the found list back.
		ListView[] l = new ListView[1];
		// Waits for a list that exists and has article rows, not just the header or footer.
		waitFor(() -> (l[0] = find(main.findViewById(R.id.main_layout), ListView.class)) != null && rows(l[0]).getCount() > 0);
		return l[0];
	}

	public static ArticleTypeHotAdapter rows(ListView l) {
		// Header and footer views make the ListView wrap its adapter; unwrapping gives the article
		// rows alone.
		return (ArticleTypeHotAdapter) ((HeaderViewListAdapter) l.getAdapter()).getWrappedAdapter();
	}

	static String banner(MainActivity main) {
		View b = main.findViewById(R.id.banner);
		// Null when there is no banner or it is not shown.
		return b == null || !b.isShown() ? null : ((TextView) b.findViewById(R.id.banner_text)).getText().toString();
	}

	/** A finger's tap at the middle of v, through the window. */
	public static void tap(View v) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		// Aims at the view's centre in window coordinates and dispatches from the root, so the
		// touch is hit-tested like a finger's.
		tap(v.getRootView(), at[0] + v.getWidth() / 2f, at[1] + v.getHeight() / 2f);
	}

	/** A finger's tap at (x, y) in the window of root. */
	public static void tap(View root, float x, float y) {
		long t = SystemClock.uptimeMillis();
		root.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
		root.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
		// Gives the tap's posted click handling 500 ms of main-looper time.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
	}

	/** A finger's pull down the list, through the window, past the point where it refreshes. */
	static void pull(View v) {
		int[] at = new int[2];
		v.getLocationInWindow(at);
		long t = SystemClock.uptimeMillis();
		// For y = 0, 30, …, 450 it sends DOWN at 0, MOVE from 30 to 420 and UP at 450: 16 events,
		// each y ms after t. They run 100 px right of the view's left and from 150 px to 600 px
		// below its top.
		for (int y = 0; y <= 450; y += 30) {
			int action = y == 0 ? MotionEvent.ACTION_DOWN : y < 450 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
			v.getRootView().dispatchTouchEvent(MotionEvent.obtain(t, t + y, action, at[0] + 100, at[1] + 150 + y, 0));
		}
	}

	static boolean shows(View image) {
		// True once the image holds a BitmapDrawable, which the tests take as a loaded image.
		return ((ImageView) image).getDrawable() instanceof BitmapDrawable;
	}

	static Map<String, String> lastChannelRequest() {
		return StandIn.get().lastRequest("article", "channel");
	}

	/** amy answers a comment of this device's user ("guest"): one mention waits. */
	public static void mention() throws Exception {
		new URL("http://retie.example/index.php?c=comment&a=add&aId=101&content=hi").openStream().close();
		new URL("http://retie.example/index.php?c=comment&a=add&aId=101&content=re&commentId=1000&uin=amy").openStream().close();
	}

	static void article(int aId, long posted, int top) {
		// Adds an article of channel 1 with one image; top marks it pinned, and posted is in
		// seconds.
		StandIn.get().addArticle("{\"aId\":" + aId + ",\"aType\":1,\"cnId\":1,\"sId\":7,\"subject\":\"新帖" + aId + "\",\"posted\":"
				+ posted + ",\"top\":" + top + ",\"images\":[\"p3.png\"]}");
	}

	@Test
	public void theChannelsListLoadsRefreshesPagesAndAnnounces() throws Exception {
		// Posted before the activity starts, so after the first "暂无更新文章" banner the mention banner
		// follows.
		mention();
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = list(main);
		waitFor(() -> "暂无更新文章".equals(banner(main)));
		Class<?>[] kinds = { ArticleMultiImageItemView.class, ArticleBaseItemView.class, ArticleSmallImageItemView.class,
				ArticleSingleImageItemView.class };
		View[] row = new View[4];
		for (int i = 0; i < 4; i++) {
			// A null convertView makes the adapter build a fresh row view for each position.
			row[i] = rows(list).getView(i, null, list);
			assertEquals(kinds[i], row[i].getClass());
		}
		waitFor(() -> shows(row[0].findViewById(R.id.thumbnail_3)) && shows(row[3].findViewById(R.id.thumbnail)));
		waitFor(() -> "1 条提到我的消息".equals(banner(main)));

		// Posted now (milliseconds / 1000 = seconds), so it is the newest, and the pull puts it
		// first and announces one article.
		article(108, System.currentTimeMillis() / 1000, 0);
		pull(list);
		waitFor(() -> "为您推荐了1篇文章".equals(banner(main)));
		assertEquals(108, rows(list).getItem(0).getAId());

		main.findViewById(R.id.title_bar).findViewById(R.id.title).performClick();
		waitFor(() -> "暂无更新文章".equals(banner(main)));
		// A title tap refreshes too, and with nothing new it shows "暂无更新文章".
		assertEquals("standin", lastChannelRequest().get("ext"));

		// Selecting the last item scrolls to the footer, which loads the next page from start = 5,
		// the count of the first page. Eight rows in all and no footer mean no further pages.
		list.setSelection(list.getCount() - 1);
		waitFor(() -> rows(list).getCount() == 8 && list.getFooterViewsCount() == 0);
		assertEquals("5", lastChannelRequest().get("start"));

		waitFor(() -> "1 条提到我的消息".equals(banner(main)));
		main.findViewById(R.id.banner).performClick();
		// A tap on the mention banner opens MyTagFragment under the tag "".
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("") instanceof MyTagFragment);
	}

	@Test
	public void aDownStandInShowsTheErrorPageAndATapRetries() throws Exception {
		StandIn.get().setDown(true);
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		TextView[] info = new TextView[1];
		// A shown info_text is the error page; its parent is what takes the retry click.
		waitFor(() -> (info[0] = (TextView) main.findViewById(R.id.info_text)) != null && info[0].isShown());
		StandIn.get().setDown(false);
		((View) info[0].getParent()).performClick();
		assertEquals(5, rows(list(main)).getCount());
	}

	@Test
	public void aTapOnThePinnedViewOrTheCarouselOpensThatArticle() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		list(main);
		tap(main.findViewById(R.id.article_top_single_item));
		Intent open = shadowOf(main).getNextStartedActivity();
		assertEquals(".activity.ArticleActivity", open.getComponent().getShortClassName());
		assertEquals(102, open.getIntExtra("aId", 0));

		// A second pinned article turns the pinned area into the ArticleTopView carousel after the
		// refresh, and its first page opens 109.
		article(109, 1400095000, 1);
		main.findViewById(R.id.title_bar).findViewById(R.id.title).performClick();
		ArticleTopView[] carousel = new ArticleTopView[1];
		waitFor(() -> (carousel[0] = find(main.findViewById(R.id.main_layout), ArticleTopView.class)) != null);
		tap(carousel[0]);
		assertEquals(109, shadowOf(main).getNextStartedActivity().getIntExtra("aId", 0));

		// Once the refresh header has slid away, a left swipe on the carousel turns its page; the
		// profile menu stays shut.
		int[] at = new int[2], list = new int[2];
		// The carousel's top meets the list's top only once the refresh header has slid away; a
		// swipe before that misses the carousel.
		waitFor(() -> {
			carousel[0].getLocationInWindow(at);
			main.findViewById(R.id.main_layout).getLocationInWindow(list);
			return at[1] == list[1];
		});
		float y = at[1] + carousel[0].getHeight() / 2f;
		// Swipes through the decor view from 80% to 10% of the carousel's width at mid-height.
		MainScreen.swipe(main.getWindow().getDecorView(), at[0] + carousel[0].getWidth() * 0.8f, y, at[0] + carousel[0].getWidth() * 0.1f, y);
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		assertFalse(find(main.getWindow().getDecorView(), SlidingMenu.class).isSecondaryMenuShowing());
		tap(carousel[0]);
		// After the swipe the carousel shows the page that opens 102.
		assertEquals(102, shadowOf(main).getNextStartedActivity().getIntExtra("aId", 0));
	}

	/** Item clicks on the pinned header and on the "more" footer are no articles. */
	@Test
	public void headerAndFooterItemClicksOpenNothing() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		ListView list = list(main);
		waitFor(() -> list.getFooterViewsCount() == 1);
		// Position 0 is the pinned header and count - 1 the "more" footer.
		list.performItemClick(null, 0, 0);
		list.performItemClick(null, list.getCount() - 1, 0);
		assertNull(shadowOf(main).getNextStartedActivity());
	}
}
