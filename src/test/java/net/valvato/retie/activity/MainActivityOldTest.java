/*
 * Starts MainActivityOld with a defaultindex extra and checks which fragment shows in
 * tag_container as the tabs are tapped. Index 2 picks the "我" tab, whose MyTagFragment sends my/at
 * carrying the intent's ext. Coming back to "我" must show the same fragment instance, so tab
 * switches keep their fragments. A new intent with index 3 switches the running activity to
 * MoreTagFragment.
 */
package net.valvato.retie.activity;

import static net.valvato.retie.OldUi.request;
import static net.valvato.retie.OldUi.text;
import static net.valvato.retie.OldUi.waitFor;
import static net.valvato.retie.fragment.HotThreadsTest.tap;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.support.v4.app.Fragment;
import android.view.View;
import android.view.ViewGroup;

import net.valvato.retie.R;
import net.valvato.retie.fragment.HotTagFragment;
import net.valvato.retie.fragment.MoreTagFragment;
import net.valvato.retie.fragment.MyTagFragment;
import net.valvato.retie.fragment.SubScriptionTagFragment;
import net.valvato.standin.StandInRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.android.controller.ActivityController;

/** The old tab home, started by intent. */
@RunWith(StandInRunner.class)
public class MainActivityOldTest {

	@Test
	public void tabsSwitchTheirFragmentsFromTheStartTabTheIntentPicks() throws Exception {
		Intent intent = new Intent().putExtra("defaultindex", 2).putExtra("ext", "fromNotify");
		ActivityController<MainActivityOld> started = Robolectric.buildActivity(MainActivityOld.class, intent).setup();
		MainActivityOld main = started.get();
		ViewGroup tabs = (ViewGroup) main.findViewById(R.id.tab_bar);
		assertTrue(tabs.isShown());
		for (String title : new String[] { "热点", "订阅", "我", "设置" }) {
			assertNotNull(title, text(tabs, title));
		}
		waitFor("Mentions asked with the intent's ext", () -> request("my/at") != null);
		assertEquals("fromNotify", request("my/at").get("ext"));
		Fragment me = shown(main);
		assertTrue(me instanceof MyTagFragment);

		Class<?>[] expected = { MoreTagFragment.class, SubScriptionTagFragment.class, HotTagFragment.class };
		String[] order = { "设置", "订阅", "热点" };
		for (int i = 0; i < order.length; i++) {
			tapTab(tabs, order[i]);
			// A condition that is already true makes waitFor idle the main looper once for 100 ms,
			// enough for the tab's fragment transaction to commit.
			waitFor(order[i], () -> true);
			assertTrue(expected[i].getSimpleName(), expected[i].isInstance(shown(main)));
		}
		waitFor("the hot tab's channels", () -> text(main.findViewById(R.id.sub_navbar), "新闻") != null);
		tapTab(tabs, "我");
		waitFor("back to 我", () -> true);
		assertSame(me, shown(main));
		// newIntent reaches the running activity, so the tab must be chosen in onNewIntent, not
		// onCreate.
		started.newIntent(new Intent().putExtra("defaultindex", 3));
		waitFor("the notified tab", () -> shown(main) instanceof MoreTagFragment);
	}

	/** Taps the tab's title where it is drawn, after checking that this is on the screen. */
	private static void tapTab(View tabs, String title) {
		// The title's right edge is its window x plus its width; e.g. x 300 and width 80 give 380,
		// past a 360-pixel screen, which fails before the tap.
		View drawn = text(tabs, title);
		int[] at = new int[2];
		drawn.getLocationInWindow(at);
		int right = at[0] + drawn.getWidth();
		assertTrue(title + " ends at x " + right, at[0] >= 0 && right <= tabs.getResources().getDisplayMetrics().widthPixels);
		tap(drawn);
	}

	/**
	 * Returns a fragment only if it is attached, has a view and that view is VISIBLE, so a hidden
	 * tab's fragment in the same container gives null.
	 */
	private static Fragment shown(MainActivityOld main) {
		Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.tag_container);
		return f != null && !f.isDetached() && f.getView() != null && f.getView().getVisibility() == View.VISIBLE ? f : null;
	}
}
