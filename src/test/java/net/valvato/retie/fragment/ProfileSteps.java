package net.valvato.retie.fragment;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.database.sqlite.SQLiteDatabase;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import java.time.Duration;
import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import net.valvato.framework.service.CoreService;
import net.valvato.framework.ui.widget.PullToRefreshView;
import net.valvato.retie.Config;
import net.valvato.retie.MainScreen;
import net.valvato.retie.R;
import net.valvato.retie.activity.MainActivity;
import net.valvato.retie.api.ApiFactory;
import net.valvato.retie.model.QQAccountModel;
import net.valvato.retie.model.submodel.CommentItem;
import net.valvato.retie.storage.Database;
import net.valvato.retie.storage.GlobalDBHelper;
import net.valvato.standin.StandIn;

import org.junit.After;
import org.junit.Before;
import org.robolectric.Robolectric;

/** Steps shared by the profile screens' tests: a signed-in user, the profile menu, waiting. */
abstract class ProfileSteps {
	static final String ME = "10001", CORE = CoreService.class.getName();

	/** The database and Config outlive a test, so each one starts as a fresh install. */
	@Before
	public void freshInstall() {
		SQLiteDatabase db = Database.createDB(null).getWritableDatabase();
		for (String table : new String[] { "globalkv", "channels", "cache", "splash", "download", "apitrustee" }) {
			db.delete(table, null, null);
		}
		Config.FAVORITE_CHANGED = false;
		Config.HAVE_NEW_VERSION = false;
	}

	/** Later tests of the JVM find the settings and the account these tests change at their defaults again. */
	@After
	public void defaults() {
		Config.IS_SHOW_PIC = Config.IS_PUSHING = Config.IS_PUSHING_MESSAGE = Config.IS_PUSHING_REPLY = true;
		Config.IS_PUSHING_DIG = Config.IS_SOUND_ENABLE = Config.IS_VIBRATE_ENABLE = true;
		GlobalDBHelper.getInstance().del("qqlogin");
		Config.setQQLoginStatus(null);
	}

	/** Stores the account the way QQLogin does after a sign-in. */
	static void signIn(String uin) {
		QQAccountModel account = new QQAccountModel(uin, "nick" + uin, "skey" + uin, "");
		GlobalDBHelper.getInstance().saveQQAccount(account);
		Config.setQQLoginStatus(account);
	}

	/** A comment, or a reply when commentId > 0, sent by uin through the app's CommentAddApi; its id. */
	static int comment(String uin, int aId, int commentId, String content) throws Exception {
		signIn(uin);
		HashMap<String, Object> get = new HashMap<String, Object>(), post = new HashMap<String, Object>();
		get.put("aId", aId);
		if (commentId > 0) {
			get.put("commentId", commentId);
		}
		post.put("content", content);
		return ApiFactory.getInstance().getCommentAddApi(false, false).syncRequest(get, post, null).getCId();
	}

	/** A dig of comment cId by uin through the app's CommentDigApi. */
	static void dig(String uin, int aId, int cId) throws Exception {
		signIn(uin);
		HashMap<String, Object> get = new HashMap<String, Object>();
		get.put("aId", aId);
		get.put("cId", cId);
		ApiFactory.getInstance().getCommentDigApi(false, false).syncRequest(get, null, null);
	}

	/** MainActivity as SplashActivity opens it, with its profile (the secondary menu) opened. */
	static MainActivity mainWithProfile() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.title_bar).findViewById(R.id.right_btn).performClick();
		idle();
		return main;
	}

	/** Taps a profile entry and returns the dialog fragment it shows in the activity's manager. */
	@SuppressWarnings("unchecked")
	static <T extends Fragment> T tap(MainActivity main, int entryId, Class<T> type) {
		main.findViewById(entryId).performClick();
		idle();
		return (T) find(main.getSupportFragmentManager(), type);
	}

	static Fragment find(FragmentManager fm, Class<?> type) {
		if (fm.getFragments() != null) {
			for (Fragment f : fm.getFragments()) {
				if (type.isInstance(f) && f.isAdded()) {
					return f;
				}
			}
		}
		return null;
	}

	static ListView list(View v) {
		return MainScreen.first(v, ListView.class);
	}

	/** The list of the tab's page once it shows at least that many rows. */
	static ListView page(MyTagFragment tag, Class<? extends Fragment> type, int rows) throws InterruptedException {
		ListView[] list = new ListView[1];
		waitFor(() -> {
			Fragment f = find(tag.getChildFragmentManager(), type);
			return f != null && (list[0] = list(f.getView())) != null && rows(list[0]) >= rows;
		});
		return list[0];
	}

	/** Scrolls to the end of the list once it offers more, which loads the next page. */
	static PullToRefreshView scrollToEnd(ListView list) throws InterruptedException {
		PullToRefreshView pull = (PullToRefreshView) list.getParent();
		waitFor(pull::isMoreShown);
		pull.onScroll(list, 0, list.getCount(), list.getCount());
		return pull;
	}

	/** The stand-in's last c=my&a=<a> request. */
	static Map<String, String> last(String a) {
		return StandIn.get().lastRequest("my", a);
	}

	static CommentItem row(ListView list, int i) {
		return (CommentItem) list.getAdapter().getItem(i);
	}

	/** A finger's tap at (1, 1) of the view, for the views that act on touches rather than clicks. */
	static void touch(View v) {
		long t = SystemClock.uptimeMillis();
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 1, 1, 0));
		v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, 1, 1, 0));
		idle();
	}

	/** The list's rows, without the load-more footer. */
	static int rows(ListView list) {
		return list.getCount() - list.getFooterViewsCount();
	}

	static void idle() {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
	}

	/** Runs the main looper while the app's workers talk to the stand-in, until done holds (about 40 s at most). */
	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
			Thread.sleep(100);
			idle();
		}
		assertTrue("condition not reached", done.getAsBoolean());
	}
}
