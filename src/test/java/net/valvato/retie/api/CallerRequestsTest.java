/*
 * Calls ApiFactory requests directly through their async interface and checks each model against
 * StandIn's data. The share record is one exception: it is sent without a listener, so StandIn's
 * shares() list is polled instead. Answer collects the single success model or failure text that a
 * request ends with. Its get() drives the main looper until that answer arrives. The last test
 * takes the server down to show that an update check reports a failure instead of hanging.
 */
package net.valvato.retie.api;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import java.time.Duration;
import java.util.*;

import net.valvato.framework.asynctask.AsyncListener;
import net.valvato.retie.model.*;
import net.valvato.retie.model.submodel.ChannelItem;
import net.valvato.standin.*;

import org.junit.Test;
import org.junit.runner.RunWith;

/** The ApiFactory requests that no screen makes, as a caller would make them. */
@RunWith(StandInRunner.class)
public class CallerRequestsTest {

	/** Waits for the one answer of a request: its model, or the failure text prefixed with "failed ". */
	static class Answer<T> implements AsyncListener<T> {
		/**
		 * Holds either the model or a "failed " string, so it is typed as Object. Progress calls
		 * are ignored.
		 */
		final List<Object> got = new ArrayList<Object>();

		public void onProgressUpdate(T result, boolean isCache) {
		}

		public void onSucceed(T result, boolean isCache) {
			got.add(result);
		}

		public void onFailed(String error) {
			got.add("failed " + error);
		}

		@SuppressWarnings("unchecked")
		<M> M get() throws InterruptedException {
			// This allows up to 300 rounds of 100 ms of looper time plus a 30 ms sleep, letting
			// background work post its callback.
			for (int i = 0; i < 300 && got.isEmpty(); i++) {
				shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
				Thread.sleep(30);
			}
			// Exactly one answer is expected; a success followed by a failure would fail here.
			assertEquals(1, got.size());
			// The unchecked cast lets the caller choose the type, for example <String> for a
			// failure.
			return (M) got.get(0);
		}
	}

	/**
	 * Builds the one-entry parameter map that most calls here need.
	 */
	static HashMap<String, Object> params(String key, Object value) {
		HashMap<String, Object> p = new HashMap<String, Object>();
		p.put(key, value);
		return p;
	}

	@Test
	public void eachRequestGetsItsModelFromTheServer() throws Exception {
		ApiFactory apis = ApiFactory.getInstance();
		Answer<NotifyGetModel> notice = new Answer<NotifyGetModel>();
		apis.getNotifyApi().asyncRequest(params("noId", 1), notice);
		NotifyGetModel n = notice.get();
		assertEquals("1 101 今日推荐", n.getNotifyId() + " " + n.getAId() + " " + n.getSubject());

		Answer<UpdateSplashModel> splash = new Answer<UpdateSplashModel>();
		apis.getUpdateSplashApi(false, false).asyncRequest(params("splashId", 0), splash);
		UpdateSplashModel s = splash.get();
		assertEquals("1 今日热帖", s.getSplashId() + " " + s.getTitle());

		Answer<ChannelsModel> recommend = new Answer<ChannelsModel>();
		// This request is made with null params.
		apis.getChannelRecommendApi(false, false).asyncRequest(null, recommend);
		List<String> names = new ArrayList<String>();
		for (ChannelItem c : recommend.<ChannelsModel>get().getChannels()) {
			names.add(c.getName());
		}
		assertEquals(Arrays.asList("电影", "数码"), names);

		Answer<UpdateCheckModel> check = new Answer<UpdateCheckModel>();
		apis.getUpdateCheckApi().asyncRequest(params("versionId", 1), check);
		UpdateCheckModel u = check.get();
		assertEquals("1 1.0", u.getVersionId() + " " + u.getVersion());

		// Called with null params in the first slot, the data in the second slot, and no listener.
		// Completion is therefore detected by polling StandIn's share list.
		apis.getUpdateDcApi().asyncRequest(null, params("data", "{\"type\":\"share\",\"aId\":101,\"to\":\"wx\"}"), null);
		for (int i = 0; i < 300 && StandIn.get().shares().isEmpty(); i++) {
			Thread.sleep(30);
		}
		// A share is recorded as "aId to " with a trailing space.
		assertEquals(Arrays.asList("101 wx "), StandIn.get().shares());
	}

	@Test
	public void anUpdateCheckThatCannotReachTheServerReportsAFailure() throws Exception {
		StandIn.get().setDown(true);
		Answer<UpdateCheckModel> check = new Answer<UpdateCheckModel>();
		ApiFactory.getInstance().getUpdateCheckApi().asyncRequest(null, check);
		// With the server down, the answer is the "failed " text.
		assertTrue(check.<String>get().startsWith("failed "));
	}
}
