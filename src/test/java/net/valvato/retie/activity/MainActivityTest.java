/*
 * Drives MainActivity, laid out at 360x640 dp hdpi and drawn natively. It covers the left channel
 * menu, a failing channel and its retry, the status marks behind the tips dot and the message
 * badge, and the double back press that exits. HotThreadsTest supplies the helpers: list waits for
 * the first list, find searches the view tree by type, rows reads a list's adapter, tap taps a
 * view and mention sets up a pending mention. freshInstall runs before each test because stored
 * settings and cached answers would otherwise fill the lists with earlier tests' data.
 */
package net.valvato.retie.activity;

import static net.valvato.retie.fragment.HotThreadsTest.find;
import static net.valvato.retie.fragment.HotThreadsTest.list;
import static net.valvato.retie.fragment.HotThreadsTest.mention;
import static net.valvato.retie.fragment.HotThreadsTest.rows;
import static net.valvato.retie.fragment.HotThreadsTest.tap;
import static net.valvato.retie.fragment.HotThreadsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.database.sqlite.SQLiteDatabase;
import android.os.Process;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.util.concurrent.TimeUnit;

import net.valvato.framework.statusmonitor.StatusMonitor;
import net.valvato.retie.R;
import net.valvato.retie.model.submodel.SysItem;
import net.valvato.retie.storage.Database;
import net.valvato.retie.view.LeftSideView;
import net.valvato.standin.StandIn;
import net.valvato.standin.StandInRunner;

import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowProcess;
import org.robolectric.shadows.ShadowToast;

/** Channel switch from the left menu, status marks and double back to exit, drawn natively as in the start command's host. */
@RunWith(StandInRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-hdpi")
public class MainActivityTest {

	/** The database outlives a test, so each one starts as a fresh install. */
	@Before
	public void freshInstall() {
		// Clears globalkv and cache so neither stored settings nor cached API answers from an
		// earlier test reach this one.
		SQLiteDatabase db = Database.createDB(null).getWritableDatabase();
		for (String table : new String[] { "globalkv", "cache" }) {
			db.delete(table, null, null);
		}
	}

	private static String title(MainActivity main) {
		return ((TextView) main.findViewById(R.id.title_bar).findViewById(R.id.title)).getText().toString();
	}

	/** Opens the left menu from the title bar and taps the channel at position. */
	private static void switchTo(MainActivity main, int position) throws InterruptedException {
		tap(main.findViewById(R.id.title_bar).findViewById(R.id.left_btn));
		// The one-element array lets the lambda keep the menu it found, since a lambda can't
		// assign a local variable.
		LeftSideView[] menu = new LeftSideView[1];
		waitFor(() -> (menu[0] = find(main.getWindow().getDecorView(), LeftSideView.class)) != null);
		// One second of idle lets the menu finish opening, so its list children are laid out
		// before the tap.
		ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
		ListView channels = find(menu[0], ListView.class);
		// getChildAt counts from the first visible row; e.g. position 2 with first visible 0 taps
		// child 2.
		tap(channels.getChildAt(position - channels.getFirstVisiblePosition()));
		// The switch is complete once the menu has left the window.
		waitFor(() -> find(main.getWindow().getDecorView(), LeftSideView.class) == null);
	}

	/** The first article of the shown channel's list, 0 before it has one. */
	private static int firstAId(MainActivity main) {
		ListView l = find(main.findViewById(R.id.main_layout), ListView.class);
		// Gives 0 while there is no list or it is empty, so waitFor keeps polling until the
		// channel's data arrives instead of failing.
		return l == null || rows(l).getCount() == 0 ? 0 : rows(l).getItem(0).getAId();
	}

	private static View badge(MainActivity main) {
		return main.findViewById(R.id.my_msg_remind);
	}

	@Test
	public void aChannelTapClosesTheMenuRetitlesAndLoadsThatChannel() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		list(main);
		// Positions 1, 2 and 0 retitle the page to their channel names; their first StandIn
		// articles are 201, 501 and 101.
		switchTo(main, 1);
		assertEquals("新闻", title(main));
		waitFor(() -> firstAId(main) == 201);
		switchTo(main, 2);
		assertEquals("游戏", title(main));
		waitFor(() -> firstAId(main) == 501);

		switchTo(main, 0);
		assertEquals("今日热帖", title(main));
		waitFor(() -> firstAId(main) == 101);
	}

	@Test
	public void aChannelThatFailsShowsItsErrorPageAndATapRetries() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		list(main);
		// With StandIn down, the new channel still retitles but shows info_text; after it is back
		// up, a click on info_text's parent reloads to article 201.
		StandIn.get().setDown(true);
		switchTo(main, 1);
		assertEquals("新闻", title(main));
		TextView[] info = new TextView[1];
		waitFor(() -> (info[0] = (TextView) main.findViewById(R.id.info_text)) != null && info[0].isShown());
		StandIn.get().setDown(false);
		((View) info[0].getParent()).performClick();
		waitFor(() -> firstAId(main) == 201);
	}

	@Test
	public void theServersMarksShowAndTwoBackPressesExit() throws Exception {
		// These two calls set the server state that turns on the tips dot and gives the badge a
		// count of 1.
		StandIn.get().setPrompt(-1);
		mention();
		ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
		MainActivity main = c.get();
		View tip = main.findViewById(R.id.title_bar).findViewById(R.id.tips);
		waitFor(() -> tip.isShown() && badge(main).getVisibility() == View.VISIBLE);
		assertEquals("1", ((TextView) badge(main)).getText().toString());

		// The first back press only shows the toast; the second finishes the activity, and
		// destroying it kills the process, as ShadowProcess records.
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertEquals("再按一次退出", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText());
		assertFalse(main.isFinishing());
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertTrue(main.isFinishing());
		c.pause().stop().destroy();
		assertTrue(ShadowProcess.wasKilled(Process.myPid()));
	}

	@Test
	public void theBadgeCapsAt99AndHidesAtZeroAndABackPressExpiresAfter3s() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		list(main);
		// sendMark delivers a status directly: "my" 120 shows "99+", "my" 0 sets the badge GONE,
		// and prompt 0 keeps the tips dot hidden.
		StatusMonitor.getInstance().sendMark(SysItem.parseJson(new JSONObject("{\"prompt\":0,\"my\":120}")));
		assertEquals("99+", ((TextView) badge(main)).getText().toString());
		assertFalse(main.findViewById(R.id.title_bar).findViewById(R.id.tips).isShown());
		StatusMonitor.getInstance().sendMark(SysItem.parseJson(new JSONObject("{\"prompt\":0,\"my\":0}")));
		assertEquals(View.GONE, badge(main).getVisibility());

		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		// A real four-second sleep, not a looper idle, outlasts the 3 s window the test's name
		// gives, so the next press counts as a first one again.
		Thread.sleep(4000);
		main.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
		assertFalse(main.isFinishing());
	}
}
