/*
 * Runs SplashActivity against StandIn, from a fresh install each time. It checks the first start:
 * the index request, entering MainActivity, and storing the served splash image that the next
 * start shows. It also covers a failed start, the one-time location upload and the update prompt.
 * started() drains the activity's started intents into a list, so each check sees only what was
 * started since the last drain. prompt() waits on the background start-up until the confirm dialog
 * is visible.
 */
package net.valvato.retie.activity;

import static net.valvato.retie.fragment.HotThreadsTest.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.database.sqlite.SQLiteDatabase;
import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;

import com.tencent.map.lbsapi.api.SOSOMapLBSApiResult;

import java.util.ArrayList;
import java.util.List;

import net.valvato.framework.tools.ImageLoader;
import net.valvato.framework.ui.dialog.ConfirmDialog;
import net.valvato.retie.R;
import net.valvato.retie.model.UpdateSplashModel;
import net.valvato.retie.storage.Database;
import net.valvato.retie.storage.GlobalDBHelper;
import net.valvato.retie.storage.SplashDBHelper;
import net.valvato.standin.StandIn;
import net.valvato.standin.StandInRunner;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Start-up and the update prompt: SplashActivity against the stand-in. */
@RunWith(StandInRunner.class)
public class StartUpTest {

	/** The database outlives a test, so each one starts as a fresh install. */
	@Before
	public void freshInstall() {
		// The three key-value, cache and splash tables are emptied rather than the file deleted,
		// so the helpers keep their open database.
		SQLiteDatabase db = Database.createDB(null).getWritableDatabase();
		for (String table : new String[] { "globalkv", "cache", "splash" }) {
			db.delete(table, null, null);
		}
	}

	/** Class names of the activities a has started, oldest first. */
	static List<String> started(Activity a) {
		ArrayList<String> names = new ArrayList<String>();
		// Each getNextStartedActivity call consumes an intent, so the list is drained. Adding each
		// name at index 0 reverses the order of retrieval into oldest first. A second call on the
		// same activity sees only newer starts.
		for (Intent i; (i = shadowOf(a).getNextStartedActivity()) != null;) {
			names.add(0, i.getComponent().getShortClassName());
		}
		return names;
	}

	private static SplashActivity start() {
		// setup() runs create, start and resume, which begins the start-up work.
		return Robolectric.buildActivity(SplashActivity.class).setup().get();
	}

	private static ConfirmDialog prompt(SplashActivity s) throws InterruptedException {
		// A one-element array lets the lambda store the dialog it found.
		ConfirmDialog[] d = new ConfirmDialog[1];
		// Waits both for the fragment tagged "confirm_dialog" and for its inflated view, because
		// the buttons are looked up through getView() and would be null before that.
		waitFor(() -> (d[0] = (ConfirmDialog) s.getSupportFragmentManager().findFragmentByTag("confirm_dialog")) != null
				&& d[0].getView() != null);
		return d[0];
	}

	@Test
	public void startUpLoadsIndexEntersMainAndShowsTheServedSplashNextTime() throws Exception {
		SplashActivity s = start();
		ImageView image = (ImageView) s.findViewById(R.id.splash_image);
		// On a fresh install no splash is stored, so the bundled background drawable is shown.
		assertEquals(R.drawable.splash_activity_bg, shadowOf(image.getDrawable()).getCreatedFromResId());
		waitFor(s::isFinishing);
		// The splash finishes only after starting MainActivity, and nothing else was started.
		assertEquals(List.of(".activity.MainActivity"), started(s));
		assertTrue(StandIn.get().requests().stream().anyMatch(r -> "index".equals(r.get("c")) && "start".equals(r.get("a"))));
		assertEquals(1, GlobalDBHelper.getInstance().getIndexStartModel().getArticleChannelModel().getCnId());
		// The successful start sends one broadcast.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
		UpdateSplashModel served = SplashDBHelper.getInstance().getSplashModel();
		// The served splash is saved as a file under the splash path, named by its begin value.
		// The wait ends when that file decodes as an image.
		String file = ImageLoader.getSplashPath(s) + served.getBegin();
		waitFor(() -> ImageLoader.loadImageFromFile(file, 0, 0) != null);

		SplashActivity next = start();
		image = (ImageView) next.findViewById(R.id.splash_image);
		// The second start shows the stored 240-pixel-wide bitmap instead of the default drawable.
		assertEquals(240, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
		waitFor(next::isFinishing);
		// The count is still one after the second start.
		assertEquals(1, shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().size());
	}

	@Test
	public void splashOutsideItsWindowShowsTheDefaultAndAFailedStartStillEnters() throws Exception {
		// The values are epoch seconds. The stored splash runs from one hour ahead to two hours
		// ahead, so now is outside its window. For example, now=1000 gives a window of 4600..8200.
		long now = System.currentTimeMillis() / 1000;
		SplashDBHelper.getInstance().save(new UpdateSplashModel(9, "", "", "", (int) now + 3600, (int) now + 7200));
		// With the server down the index request fails, yet MainActivity is still entered, and no
		// index model is saved.
		StandIn.get().setDown(true);
		SplashActivity s = start();
		ImageView image = (ImageView) s.findViewById(R.id.splash_image);
		assertEquals(R.drawable.splash_activity_bg, shadowOf(image.getDrawable()).getCreatedFromResId());
		waitFor(s::isFinishing);
		assertEquals(List.of(".activity.MainActivity"), started(s));
		assertNull(GlobalDBHelper.getInstance().getIndexStartModel());
	}

	/** The start-up's location upload, from behind verifyRegCode (which refuses the placeholder key). */
	@Test
	public void aLocationFixIsUploadedOnceAndAFailedFixIsNot() throws Exception {
		SplashActivity s = start();
		SOSOMapLBSApiResult fix = new SOSOMapLBSApiResult();
		// A fix with ErrorCode 2 must not be uploaded; the same fix with ErrorCode 0 is uploaded.
		fix.ErrorCode = 2;
		fix.Longitude = 106.5;
		fix.Latitude = 29.5;
		s.new LocListener(1, 0, 0, 1).onLocationUpdate(fix);
		fix.ErrorCode = 0;
		s.new LocListener(1, 0, 0, 1).onLocationUpdate(fix);
		waitFor(() -> StandIn.get().lbs() != null);
		// StandIn keeps the uploaded position as "longitude,latitude".
		assertEquals("106.5,29.5", StandIn.get().lbs());
		// Only one "dc" request in total, even though the listener was called twice.
		long uploads = StandIn.get().requests().stream().filter(r -> "dc".equals(r.get("a"))).count();
		assertEquals(1, uploads);
	}

	@Test
	public void anOptionalUpdateAsksOncePerVersionAndBothButtonsEnter() throws Exception {
		// The second argument is 0 here and 1 in the forced test, and that is what decides whether
		// the negative button is shown.
		StandIn.get().setVersion(2, 0);
		SplashActivity s = start();
		ConfirmDialog d = prompt(s);
		assertEquals(View.VISIBLE, d.getView().findViewById(R.id.negative_btn).getVisibility());
		// While the prompt is open nothing is started; entering waits for a button.
		assertTrue(started(s).isEmpty());
		d.getView().findViewById(R.id.negative_btn).performClick();
		assertEquals(List.of(".activity.MainActivity"), started(s));

		// Starting again with the same version shows no prompt and goes straight in.
		s = start();
		waitFor(s::isFinishing);
		assertNull(s.getSupportFragmentManager().findFragmentByTag("confirm_dialog"));
		assertEquals(List.of(".activity.MainActivity"), started(s));

		// A newer version asks again.
		StandIn.get().setVersion(3, 0);
		s = start();
		prompt(s).getView().findViewById(R.id.positive_btn).performClick();
		// The positive button enters MainActivity and also opens the download page.
		assertEquals(List.of(".activity.MainActivity", ".activity.SourceArticleActivity"), started(s));
		// The download page is started for a result. It carries the package URL and the "upgrade"
		// flag.
		Intent page = shadowOf(s).getNextStartedActivityForResult().intent;
		assertEquals("http://retie.example/dl/retie.apk", page.getStringExtra("url"));
		assertTrue(page.getBooleanExtra("upgrade", false));
	}

	@Test
	public void aForcedUpdateOffersOnlyUpgradeAndClosesAfterThePage() throws Exception {
		StandIn.get().setVersion(2, 1);
		SplashActivity s = start();
		ConfirmDialog d = prompt(s);
		// A forced update hides the negative button, so upgrading is the only choice.
		assertEquals(View.GONE, d.getView().findViewById(R.id.negative_btn).getVisibility());
		d.getView().findViewById(R.id.positive_btn).performClick();
		Intent page = shadowOf(s).getNextStartedActivityForResult().intent;
		assertEquals(".activity.SourceArticleActivity", page.getComponent().getShortClassName());
		// The splash stays open until the download page returns.
		assertFalse(s.isFinishing());
		// Any result from the page, here a cancel, finishes the splash without entering
		// MainActivity.
		shadowOf(s).receiveResult(page, Activity.RESULT_CANCELED, null);
		assertTrue(s.isFinishing());
		assertEquals(List.of(".activity.SourceArticleActivity"), started(s));
		// The index model was still saved before the prompt.
		assertNotNull(GlobalDBHelper.getInstance().getIndexStartModel());
	}
}
