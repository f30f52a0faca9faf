package net.valvato.retie;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.valvato.retie.activity.MainActivity;
import net.valvato.retie.api.ApiFactory;
import net.valvato.retie.fragment.HotThreadsTest;
import net.valvato.retie.model.submodel.ChannelItem;
import net.valvato.retie.storage.GlobalDBHelper;
import net.valvato.retie.view.ChannelDragListView;
import net.valvato.standin.StandIn;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

/** Test driver of the running main screen: starts MainActivity, runs the main looper, finds views. */
public class MainScreen {

	/** Starts the main screen afresh: the start-up data an earlier test stored is dropped. */
	public static MainActivity start() {
		GlobalDBHelper.getInstance().del("index_model");
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		waitFor(() -> leftList(main).getCount() > 0, "left menu channels");
		return main;
	}

	/** Runs the main looper while the app's worker threads talk to the stand-in. */
	public static void waitFor(BooleanSupplier done, String what) {
		for (int i = 0; i < 150; i++) {
			settle(1);
			if (done.getAsBoolean()) {
				return;
			}
		}
		throw new AssertionError("never: " + what);
	}

	public static void settle(int rounds) {
		for (int i = 0; i < rounds; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			try {
				Thread.sleep(20);
			} catch (InterruptedException e) {
				throw new AssertionError(e);
			}
		}
	}

	/** A finger's tap on the view with this id under root, where it is drawn. */
	public static void click(View root, int id) {
		HotThreadsTest.tap(root.findViewById(id));
		settle(5);
	}

	/** A finger's move from (x0, y0) to (x1, y1) in the window, in steps, as a swipe or a drag. */
	public static void swipe(View root, float x0, float y0, float x1, float y1) {
		long t = SystemClock.uptimeMillis();
		for (int i = 0; i <= 10; i++) {
			int action = i == 0 ? MotionEvent.ACTION_DOWN : i < 10 ? MotionEvent.ACTION_MOVE : MotionEvent.ACTION_UP;
			root.dispatchTouchEvent(MotionEvent.obtain(t, t + 20 * i, action, x0 + (x1 - x0) * i / 10, y0 + (y1 - y0) * i / 10, 0));
		}
		settle(5);
	}

	/** Closes an open side menu as a user does: a tap on the strip of content beside it. */
	public static void closeMenu(MainActivity main) {
		View root = main.getWindow().getDecorView();
		HotThreadsTest.tap(root, root.getWidth() - 10, root.getHeight() / 2f);
		settle(5);
	}

	public static ChannelDragListView leftList(MainActivity main) {
		return first(main.getWindow().getDecorView(), ChannelDragListView.class);
	}

	/** Channel names in the left menu, in order. */
	public static List<String> leftNames(MainActivity main) {
		ArrayList<String> out = new ArrayList<String>();
		ChannelDragListView list = leftList(main);
		for (int i = 0; i < list.getCount(); i++) {
			out.add(((ChannelItem) list.getItemAtPosition(i)).getName());
		}
		return out;
	}

	/** Follows a channel behind the app's back, as another device of the same user would. */
	public static void follow(int cnId) throws Exception {
		HashMap<String, Object> p = new HashMap<String, Object>();
		p.put("cnId", cnId);
		ApiFactory.getInstance().getChannelAddApi(false, false).syncRequest(p, null, null);
	}

	public static <T extends View> List<T> all(View v, Class<T> type) {
		ArrayList<T> out = new ArrayList<T>();
		if (type.isInstance(v)) {
			out.add(type.cast(v));
		}
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			out.addAll(all(((ViewGroup) v).getChildAt(i), type));
		}
		return out;
	}

	public static <T extends View> T first(View v, Class<T> type) {
		List<T> l = all(v, type);
		return l.isEmpty() ? null : l.get(0);
	}

	/** The texts on screen under v. */
	public static List<String> shownTexts(View v) {
		ArrayList<String> out = new ArrayList<String>();
		for (TextView t : all(v, TextView.class)) {
			if (t.isShown()) {
				out.add(t.getText().toString());
			}
		}
		return out;
	}

	public static int drawable(ImageView v) {
		return shadowOf(v.getDrawable()).getCreatedFromResId();
	}

	public static String toast() {
		return ShadowToast.getLatestToast() == null ? null
				: ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
	}

	/** The stand-in's requests of one command ("c/a"). */
	public static List<Map<String, String>> requests(String ca) {
		String[] c = ca.split("/");
		return StandIn.get().requests(c[0], c[1]);
	}
}
