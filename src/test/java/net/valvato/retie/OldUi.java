package net.valvato.retie;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.time.Duration;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.valvato.retie.storage.Database;
import net.valvato.standin.StandIn;

import org.robolectric.RuntimeEnvironment;

/** Waits and look-ups shared by the tests of the old tab screens. */
public class OldUi {

	/** Drops the API answers earlier tests of this JVM left in the cache table. */
	public static void forgetCaches() {
		Database.createDB(RuntimeEnvironment.getApplication()).getWritableDatabase().delete("cache", null, null);
	}

	/** Runs the main looper while the app's worker threads talk to the stand-in, until done holds. */
	public static void waitFor(String what, BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 200; i++) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
			if (done.getAsBoolean()) {
				return;
			}
			Thread.sleep(30);
		}
		throw new AssertionError("never: " + what);
	}

	/** The shown view under root whose text is text, or null. */
	public static TextView text(View root, String text) {
		if (root instanceof TextView && text.equals(((TextView) root).getText().toString()) && root.isShown()) {
			return (TextView) root;
		}
		for (int i = 0; root instanceof ViewGroup && i < ((ViewGroup) root).getChildCount(); i++) {
			TextView found = text(((ViewGroup) root).getChildAt(i), text);
			if (found != null) {
				return found;
			}
		}
		return null;
	}

	/** Taps the shown text under root: the view that handles its clicks, or else its list row. */
	public static void click(View root, String text) {
		View v = text(root, text);
		while (!v.hasOnClickListeners() && !(v.getParent() instanceof AdapterView)) {
			v = (View) v.getParent();
		}
		if (v.hasOnClickListeners()) {
			v.performClick();
		} else {
			AdapterView<?> list = (AdapterView<?>) v.getParent();
			int at = list.getPositionForView(v);
			list.performItemClick(v, at, list.getItemIdAtPosition(at));
		}
	}

	/** The nearest ancestor of the shown text under root that is a type (the row that holds it). */
	public static View row(View root, String text, Class<?> type) {
		View v = text(root, text);
		while (!type.isInstance(v)) {
			v = (View) v.getParent();
		}
		return v;
	}

	/** The last request to the stand-in for command c/a, or null. */
	public static Map<String, String> request(String ca) {
		String[] c = ca.split("/");
		return StandIn.get().lastRequest(c[0], c[1]);
	}
}
