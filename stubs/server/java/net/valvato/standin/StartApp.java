// Part of the backend stand-in: the start command's launcher (the host's part, not a test of the suite).
// It runs the app under Robolectric from the manifest's launcher with the StandIn server behind the
// JVM's proxy: SplashActivity's start-up opens MainActivity, whose title, left-menu channels and
// first rows are printed, and the screen is written to target/main-screen.png.
package net.valvato.standin;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.util.DisplayMetrics;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.function.BooleanSupplier;

import net.valvato.retie.R;
import net.valvato.retie.activity.MainActivity;
import net.valvato.retie.activity.SplashActivity;
import net.valvato.retie.model.submodel.ArticleItem;
import net.valvato.retie.model.submodel.ChannelItem;
import net.valvato.retie.view.LeftSideView;

import org.junit.Test;
import org.junit.runner.JUnitCore;
import org.junit.runner.Result;
import org.junit.runner.RunWith;
import org.junit.runner.notification.Failure;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;

public class StartApp {

	public static void main(String[] args) {
		System.setProperty("robolectric.usePreinstrumentedJars", "false");
		Result result = JUnitCore.runClasses(Screen.class);
		for (Failure f : result.getFailures()) {
			System.err.println(f.getTrace());
		}
		System.exit(result.wasSuccessful() ? 0 : 1);
	}

	@RunWith(StandInRunner.class)
	@GraphicsMode(GraphicsMode.Mode.NATIVE)
	@Config(qualifiers = "w360dp-h640dp-hdpi")
	public static class Screen {

		@Test
		public void run() throws Exception {
			SplashActivity splash = Robolectric.buildActivity(SplashActivity.class).setup().get();
			Intent[] next = new Intent[1];
			waitFor(() -> (next[0] = shadowOf(splash).getNextStartedActivity()) != null, "SplashActivity never opened MainActivity");
			MainActivity main = Robolectric.buildActivity(MainActivity.class, next[0]).setup().get();
			View root = main.getWindow().getDecorView();
			ArrayList<String> channels = new ArrayList<String>(), rows = new ArrayList<String>();
			waitFor(() -> {
				channels.clear();
				rows.clear();
				collect(root, false, channels, rows);
				return !rows.isEmpty() && !channels.isEmpty();
			}, "the main screen never showed its channels and rows");
			for (int i = 0; i < 20; i++) {
				settle(100);
				Thread.sleep(100);
			}

			TextView title = (TextView) main.findViewById(R.id.title_bar).findViewById(R.id.title);
			System.out.println("Title: " + title.getText());
			System.out.println("Left menu: " + String.join(", ", channels));
			System.out.println("First rows:");
			for (int i = 0; i < Math.min(5, rows.size()); i++) {
				System.out.println("  " + rows.get(i));
			}

			DisplayMetrics dm = main.getResources().getDisplayMetrics();
			root.measure(View.MeasureSpec.makeMeasureSpec(dm.widthPixels, View.MeasureSpec.EXACTLY),
					View.MeasureSpec.makeMeasureSpec(dm.heightPixels, View.MeasureSpec.EXACTLY));
			root.layout(0, 0, dm.widthPixels, dm.heightPixels);
			Bitmap bmp = Bitmap.createBitmap(dm.widthPixels, dm.heightPixels, Bitmap.Config.ARGB_8888);
			root.draw(new Canvas(bmp));
			File png = new File("target", "main-screen.png");
			png.getParentFile().mkdirs();
			try (FileOutputStream out = new FileOutputStream(png)) {
				bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			}
			System.out.println("Screen: " + png.getAbsolutePath());
		}

		/** Channel names in the left menu and article subjects of every list on screen. */
		private static void collect(View v, boolean left, ArrayList<String> channels, ArrayList<String> rows) {
			left |= v instanceof LeftSideView;
			if (v instanceof AdapterView && ((AdapterView<?>) v).getAdapter() != null) {
				AdapterView<?> list = (AdapterView<?>) v;
				for (int i = 0; i < list.getAdapter().getCount(); i++) {
					Object item = list.getAdapter().getItem(i);
					if (item instanceof ChannelItem && left) {
						channels.add(((ChannelItem) item).getName());
					} else if (item instanceof ArticleItem) {
						rows.add(((ArticleItem) item).getSubject());
					}
				}
			} else if (v instanceof ViewGroup) {
				for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
					collect(((ViewGroup) v).getChildAt(i), left, channels, rows);
				}
			}
		}

		/** Runs the main looper while the app's background threads talk to the stand-in. */
		private static void waitFor(BooleanSupplier done, String failure) throws InterruptedException {
			for (int i = 0; i < 300; i++) {
				settle(100);
				if (done.getAsBoolean()) {
					return;
				}
				Thread.sleep(100);
			}
			throw new AssertionError(failure);
		}

		private static void settle(long millis) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
		}
	}
}
