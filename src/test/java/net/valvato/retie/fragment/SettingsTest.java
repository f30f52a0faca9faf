/*
 * Covers the settings screen reached from the profile: the picture-mode and article-push switches,
 * cache size and clearing, update check, feedback, about, and unbinding the QQ account. It also
 * covers the update offer and how CoreService restarts when destroyed. The long test first stores
 * a QQ login for ME and registers one cached image file in DownloadDBHelper with a size of 3 MB.
 * It then watches a list on the main screen to see the picture setting take effect. Confirmation
 * dialogs are answered through the button helper, which finds the fragment tagged confirm_dialog.
 */
package net.valvato.retie.fragment;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import java.io.File;

import net.valvato.framework.service.CoreService;
import net.valvato.framework.tools.ImageLoader;
import net.valvato.retie.Config;
import net.valvato.retie.MainScreen;
import net.valvato.retie.R;
import net.valvato.retie.activity.MainActivity;
import net.valvato.retie.activity.QQLogin;
import net.valvato.retie.storage.DownloadDBHelper;
import net.valvato.retie.storage.GlobalDBHelper;
import net.valvato.standin.StandIn;
import net.valvato.standin.StandInRunner;

import oicq.wlogin_sdk.request.WUserSigInfo;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

/** Profile → 设置 → MoreTagFragment. */
@RunWith(StandInRunner.class)
public class SettingsTest extends ProfileSteps {

	@Test
	public void switchesCacheUpdateAboutAndLogoutWork() throws Exception {
		Application app = RuntimeEnvironment.getApplication();
		// Stores a login signature for ME, so the later unbind can be checked by GetLocalSig
		// returning null.
		new QQLogin.LoginHelper(app).GetStWithPasswd(ME, QQLogin.mAppid, "pw", new WUserSigInfo(), 0);
		signIn(ME);
		// The image path comes from ImageLoader for a sample URL. Creating the file and its parent
		// directory gives clear cache a real file to delete.
		File cached = new File(ImageLoader.parseImageUrl(app, "http://retie.example/standin/p1.png"));
		cached.getParentFile().mkdirs();
		cached.createNewFile();
		// 3 << 20 is 3 × 1,048,576 = 3,145,728 bytes, which the cache size label shows as text
		// starting with "3.0".
		DownloadDBHelper.getInstance().insertValue(cached.getPath(), 3 << 20);
		MainActivity main = mainWithProfile();
		// A one-element array lets the waitFor lambda store the list it finds, since a lambda may
		// only read effectively final locals.
		ListView[] rows = new ListView[1];
		// Waits until the list exists and at least one row has a view type above 0. The later drop
		// to 0 then shows that the picture switch changed the rows.
		waitFor(() -> (rows[0] = list(main.findViewById(R.id.main_layout))) != null && maxType(rows[0]) > 0);
		MoreTagFragment more = tap(main, R.id.setting, MoreTagFragment.class);
		View v = more.getView();

		touch(v.findViewById(R.id.image_mode_show));
		assertEquals("0", GlobalDBHelper.getInstance().get("is_auto_pic"));
		assertEquals("on a mobile network the lists show no pictures", 0, maxType(rows[0]));

		// Empties the record of started services, so the start read after push is turned back on
		// is that one.
		shadowOf(app).clearStartedServices();
		touch(v.findViewById(R.id.article_push));
		assertEquals("0", GlobalDBHelper.getInstance().get("is_push_article"));
		// The first touch turns push off and stops the service named by CORE; the second touch
		// turns it on and starts that service again.
		assertFalse(Config.IS_PUSHING);
		assertEquals(CORE, shadowOf(app).getNextStoppedService().getComponent().getClassName());
		touch(v.findViewById(R.id.article_push));
		assertTrue(Config.IS_PUSHING);
		assertEquals(CORE, shadowOf(app).getNextStartedService().getComponent().getClassName());

		TextView size = (TextView) v.findViewById(R.id.cachesize);
		assertTrue(size.getText().toString().startsWith("3.0"));
		v.findViewById(R.id.clear_cache).performClick();
		button(main, R.id.positive_btn);
		// Confirming the dialog resets the label to "0.00MB" and deletes the seeded file.
		assertEquals("0.00MB", size.getText().toString());
		assertFalse(cached.exists());

		v.findViewById(R.id.check_update).performClick();
		// With no newer version set up, the update check only shows a toast saying the app is up
		// to date.
		assertEquals("当前已是最新版本", MainScreen.toast());
		v.findViewById(R.id.umeng_feedback).performClick();
		v.findViewById(R.id.about_group).performClick();
		idle();
		assertNotNull(find(main.getSupportFragmentManager(), AboutFragment.class));

		v.findViewById(R.id.cancel_qq_bind).performClick();
		// The unbind is confirmed with the dialog's negative button. Afterwards the stored QQ Uin
		// is empty, the signature is gone, the settings fragment is removed and the main screen's
		// bind prompt is visible.
		button(main, R.id.negative_btn);
		assertEquals("", GlobalDBHelper.getInstance().getQQAccount().Uin);
		assertNull(new QQLogin.LoginHelper(app).GetLocalSig(ME, QQLogin.mAppid));
		assertFalse(more.isAdded());
		assertEquals(View.VISIBLE, main.findViewById(R.id.bind_qq_tv).getVisibility());
	}

	@Test
	public void checkUpdateOffersTheServersNewerVersion() throws Exception {
		// With version 99 set on StandIn and HAVE_NEW_VERSION on, the update check opens the
		// confirm dialog. Accepting it stores "99" as new_version and starts an activity for
		// result whose "url" extra is the apk address.
		StandIn.get().setVersion(99, 0);
		Config.HAVE_NEW_VERSION = true;
		MainActivity main = mainWithProfile();
		MoreTagFragment more = tap(main, R.id.setting, MoreTagFragment.class);
		more.getView().findViewById(R.id.check_update).performClick();
		waitFor(() -> main.getSupportFragmentManager().findFragmentByTag("confirm_dialog") != null);
		button(main, R.id.positive_btn);
		assertEquals("99", GlobalDBHelper.getInstance().get("new_version"));
		assertEquals("http://retie.example/dl/retie.apk", shadowOf(main).getNextStartedActivityForResult().intent.getStringExtra("url"));
	}

	/** A destroyed CoreService starts again only while a push switch still needs it. */
	@Test
	public void coreServiceStaysStoppedOnlyWhenNoPushSwitchIsOn() {
		Application app = RuntimeEnvironment.getApplication();
		// IS_PUSHING is held off so that IS_PUSHING_MESSAGE alone decides the outcome of each
		// create-and-destroy round.
		Config.IS_PUSHING = false;
		Config.IS_PUSHING_MESSAGE = true;
		shadowOf(app).clearStartedServices();
		Robolectric.buildService(CoreService.class).create().destroy();
		assertNotNull(shadowOf(app).getNextStartedService());
		Config.IS_PUSHING_MESSAGE = false;
		Robolectric.buildService(CoreService.class).create().destroy();
		assertNull(shadowOf(app).getNextStartedService());
	}

	/** The largest row type the list's adapter gives; 0 is the row without pictures. */
	private static int maxType(ListView list) {
		// Starting at -1 means an empty list returns -1, which the wait in the first test does not
		// accept because it needs a value above 0.
		int max = -1;
		for (int i = 0; i < list.getCount(); i++) {
			max = Math.max(max, list.getAdapter().getItemViewType(i));
		}
		return max;
	}

	/**
	 * Idles before the click so the dialog fragment has been added. It idles again after, so the
	 * click's effects have run before the caller asserts.
	 */
	private static void button(MainActivity main, int id) {
		idle();
		((DialogFragment) main.getSupportFragmentManager().findFragmentByTag("confirm_dialog")).getView().findViewById(id).performClick();
		idle();
	}
}
