package net.valvato.framework.service;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.*;
import android.content.*;
import android.net.Uri;
import android.os.*;

import java.io.InputStream;
import java.net.URL;
import java.time.Duration;
import java.util.*;
import java.util.function.BooleanSupplier;
import java.util.stream.Collectors;

import net.valvato.retie.Config;
import net.valvato.retie.activity.*;
import net.valvato.retie.fragment.MyTagFragment;
import net.valvato.retie.storage.GlobalDBHelper;
import net.valvato.standin.*;

import org.json.JSONObject;
import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowNotificationManager;

/** CoreService polls notification/list on TimeLooper and posts what the settings let through. */
@RunWith(StandInRunner.class)
public class NotificationTest {

	private final Application mApp = RuntimeEnvironment.getApplication();
	private final NotificationManager mManager = (NotificationManager) mApp.getSystemService(Context.NOTIFICATION_SERVICE);
	/**
	 * Shadow of the real manager: it records each notify call, and getNotification(id) reads a
	 * posted notification by id with no tag, so id 0 is the article notice and id 1 is the
	 * mention.
	 */
	private final ShadowNotificationManager mShown = shadowOf(mManager);

	@Before
	public void setUp() {
		// Without a stored notify id, the first poll of the first test is expected to send noId
		// -1.
		GlobalDBHelper.getInstance().del("notify_id");
		GlobalDBHelper.getInstance().del("polling_time_slot");
	}

	/** Sets the wall clock to this hour of a day, in the default time zone that Time reads too. */
	static void clock(int hour) {
		Calendar c = Calendar.getInstance();
		// Minutes and seconds are zeroed, so clock(23) sets exactly 23:00; the night test's idle
		// arithmetic counts from that point.
		c.set(2014, Calendar.MAY, 2, hour, 0, 0);
		SystemClock.setCurrentTimeMillis(c.getTimeInMillis());
	}

	/**
	 * Runs every main-looper task due within the given seconds and advances the looper clock by
	 * that much; idle(0) runs only the tasks due now.
	 */
	static void idle(int seconds) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
	}

	static void waitFor(BooleanSupplier done) throws InterruptedException {
		for (int i = 0; i < 300 && !done.getAsBoolean(); i++) {
			idle(0);
			Thread.sleep(30);
		}
		assertTrue(done.getAsBoolean());
	}

	/** Another client's request (uin user, "" for the app's own guest key); the res' commentId. */
	static int as(String user, String query) throws Exception {
		try (InputStream in = new URL("http://retie.example/index.php?uin=" + user + "&" + query).openStream()) {
			// optInt gives 0 when res has no commentId, as after a dig, so only an add's result is
			// useful; try-with-resources closes the stream.
			return new JSONObject(new String(in.readAllBytes(), "UTF-8")).getJSONObject("res").optInt("commentId");
		}
	}

	/** The user's comment on article 101, replied to by bob and dug by amy. */
	static int mentions() throws Exception {
		int mine = as("", "c=comment&a=add&aId=101&content=mine");
		// The commentId parameter makes bob's comment a reply to mine; amy's dig names mine
		// through cId.
		as("bob", "c=comment&a=add&aId=101&content=ok&commentId=" + mine);
		as("amy", "c=comment&a=dig&aId=101&cId=" + mine);
		return mine;
	}

	static List<Map<String, String>> polls() {
		return StandIn.get().requests().stream().filter(r -> "list".equals(r.get("a"))).collect(Collectors.toList());
	}

	static String text(Notification n) {
		// Joins the ticker text and EXTRA_TEXT with ": " so one assertion checks both.
		return n.tickerText + ": " + n.extras.getCharSequence(Notification.EXTRA_TEXT);
	}

	@Test
	public void aDaytimePollShowsTheNoticeAndTheMentionsThatOpenTheirScreens() throws Exception {
		// Noon is inside the polling hours, while the night test starts at 23:00.
		clock(12);
		// The app's start has already requested CoreService; the test takes that intent and runs
		// the service with it.
		Intent start = shadowOf(mApp).getNextStartedService();
		assertEquals(CoreService.class.getName(), start.getComponent().getClassName());
		mentions();
		// Mentions are posted only while the app is not in front; the settings test checks the
		// opposite case.
		Config.IS_APP_FOREGROUND = false;
		ServiceController<CoreService> service = Robolectric.buildService(CoreService.class, start).create().startCommand(0, 1);
		// Ten minutes of looper time let the service's first scheduled poll fire.
		idle(600);
		waitFor(() -> mShown.size() == 2);
		// The first poll sends noId -1 because setUp removed the key, and it asks for both digs
		// and replies.
		assertEquals("-1 1 1", polls().get(0).get("noId") + " " + polls().get(0).get("dig") + " " + polls().get(0).get("reply"));

		Notification notice = mShown.getNotification(0);
		assertEquals("今日推荐: 老城区的早市又热闹起来了", text(notice));
		Intent article = shadowOf(notice.contentIntent).getSavedIntent();
		assertEquals(ArticleActivity.class.getName() + " 101", article.getComponent().getClassName() + " " + article.getIntExtra("aId", 0));
		Notification mention = mShown.getNotification(1);
		assertTrue(text(mention), text(mention).endsWith("顶了你的评论"));
		assertEquals(Notification.DEFAULT_SOUND | Notification.DEFAULT_VIBRATE, mention.defaults);

		// 899 s stops one second short of the 900 s interval; the single second at the next step
		// reaches it.
		idle(899);
		assertEquals("the next poll waits the stand-in's 900 s", 1, polls().size());
		idle(1);
		waitFor(() -> polls().size() == 2);
		// The second poll sends the notify id the first poll stored, in place of -1.
		assertEquals("3", polls().get(1).get("noId"));
		// The service is destroyed before the mention's intent is opened in an activity.
		service.destroy();

		MainActivity main = Robolectric.buildActivity(MainActivity.class, shadowOf(mention.contentIntent).getSavedIntent()).setup().get();
		assertTrue(main.getSupportFragmentManager().findFragmentByTag("") instanceof MyTagFragment);
		waitFor(() -> StandIn.get().requests().stream().anyMatch(r -> "at".equals(r.get("a")) && "standin".equals(r.get("ext"))));
	}

	@Test
	public void nightAlarmsWaitTillMorningAndAPackageRestartStartsTheService() throws Exception {
		clock(23);
		// Only create is called, so the night scheduling comes from service creation alone.
		ServiceController<CoreService> service = Robolectric.buildService(CoreService.class).create();
		// Counted from 23:00, 600 s + 7 h − 60 s ends at 06:09 with no poll; the next idle of 2 h
		// 60 s ends at 08:10, by which time a poll must have run.
		idle(600 + 7 * 3600 - 60);
		assertEquals("no poll between 22:00 and 6:00", 0, polls().size());
		idle(2 * 3600 + 60);
		waitFor(() -> polls().size() == 1);

		// Clearing the started-service record means the next check sees only the start caused by
		// the broadcast.
		shadowOf(mApp).clearStartedServices();
		// A package-restarted broadcast naming this app's own package must start CoreService
		// again.
		mApp.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_RESTARTED, Uri.parse("package:" + mApp.getPackageName())));
		idle(0);
		assertEquals(CoreService.class.getName(), shadowOf(mApp).getNextStartedService().getComponent().getClassName());
		service.destroy();
	}

	@Test
	public void settingsChooseWhatShowsAndAFailedPollKeepsTheInterval() throws Exception {
		// The four global flags are saved here and restored in finally, so later tests see their
		// original values.
		boolean[] saved = { Config.IS_PUSHING, Config.IS_PUSHING_REPLY, Config.IS_SOUND_ENABLE, Config.IS_APP_FOREGROUND };
		try {
			clock(12);
			int mine = mentions();
			Config.IS_PUSHING = false;
			Config.IS_PUSHING_REPLY = false;
			Config.IS_SOUND_ENABLE = false;
			Config.IS_APP_FOREGROUND = false;
			StandIn.get().setDown(true);
			ServiceController<CoreService> service = Robolectric.buildService(CoreService.class).create();
			idle(600);
			// A task scheduled later than now shows that the failed poll queued its next run
			// rather than stopping.
			waitFor(() -> shadowOf(Looper.getMainLooper()).getNextScheduledTaskTime().toMillis() > SystemClock.uptimeMillis());
			StandIn.get().setDown(false);
			idle(600);
			waitFor(() -> mShown.size() == 1);
			// With reply pushing off, the poll asks for reply=0.
			assertEquals("0", polls().get(0).get("reply"));
			assertNull("article push is off", mShown.getNotification(0));
			assertTrue(text(mShown.getNotification(1)).endsWith("顶了你的评论"));
			// With sound off, only DEFAULT_VIBRATE is left in the defaults.
			assertEquals("vibrate only", Notification.DEFAULT_VIBRATE, mShown.getNotification(1).defaults);

			Config.IS_APP_FOREGROUND = true;
			// cancelAll empties the record, so any later mention would raise the count above 0.
			mManager.cancelAll();
			as("bob", "c=comment&a=dig&aId=101&cId=" + mine);
			idle(900);
			// The stored notify id moving on shows that a poll ran and took the new dig, even
			// though nothing was posted.
			waitFor(() -> "4".equals(GlobalDBHelper.getInstance().getNotifyId()));
			assertEquals("mentions wait while the app is in front", 0, mShown.size());
			service.destroy();
		} finally {
			// Restores the saved flags whether or not the test passed.
			Config.IS_PUSHING = saved[0];
			Config.IS_PUSHING_REPLY = saved[1];
			Config.IS_SOUND_ENABLE = saved[2];
			Config.IS_APP_FOREGROUND = saved[3];
		}
	}
}
