/*
 * Checks that operations made while StandIn is down are stored as rows in the apitrustee table
 * through ApiTrustee. The rows are replayed in a single "delay" request once a later request or
 * flush gets through. Each test starts with an empty table and isFlushing cleared, so no flush
 * from an earlier test blocks this one. Progress is followed by polling the row count and the
 * flag, then checking StandIn's per-user records.
 */
package net.valvato.retie.api;

import static net.valvato.retie.ArticlePageSteps.waitFor;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.webkit.WebView;

import java.time.Duration;
import java.util.*;

import net.valvato.retie.R;
import net.valvato.retie.activity.ArticleActivity;
import net.valvato.retie.storage.ApiTrusteeDBHelper;
import net.valvato.standin.*;

import org.junit.*;
import org.junit.runner.RunWith;
import org.robolectric.*;

/** Operations that fail are kept in the apitrustee table and replayed by update/delay. */
@RunWith(StandInRunner.class)
public class OfflineQueueTest {

	private final ApiTrusteeDBHelper mTable = ApiTrusteeDBHelper.getInstance();

	@Before
	public void emptyQueue() {
		mTable.deleteAll();
		// isFlushing is cleared before checkDelayData runs against the now-empty table.
		ApiTrustee.getInstance().isFlushing = false;
		ApiTrustee.getInstance().checkDelayData();
	}

	/**
	 * Takes alternating keys and values. For example, params("aId", 101, "cId", 11) gives
	 * {aId=101, cId=11}. An odd count throws ArrayIndexOutOfBounds, and a non-String key throws
	 * ClassCastException.
	 */
	static HashMap<String, Object> params(Object... kv) {
		HashMap<String, Object> p = new HashMap<String, Object>();
		for (int i = 0; i < kv.length; i += 2) {
			p.put((String) kv[i], kv[i + 1]);
		}
		return p;
	}

	/** Any request that gets through, as the next screen's load would be. */
	static void nextRequest() {
		// No listener is given; the request only has to succeed, which is what lets the stored
		// rows go out afterwards.
		ApiFactory.getInstance().getArticleViewApi(false, false).asyncRequest(params("aId", 102), null);
	}

	@Test
	public void praiseAndFavouriteMadeOfflineReachTheServerAfterTheNextRequest() throws Exception {
		Intent open = new Intent(RuntimeEnvironment.getApplication(), ArticleActivity.class).putExtra("aId", 101).putExtra("ext", "standin");
		ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class, open).setup().get();
		WebView page = (WebView) article.findViewById(R.id.webview);
		// Lets the article's first load run, then finishes the page by hand so that the bar's
		// buttons get wired.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
		shadowOf(page).getWebViewClient().onPageFinished(page, shadowOf(page).getLastLoadedUrl());
		waitFor(() -> article.findViewById(R.id.praises_btn).hasOnClickListeners());

		StandIn.get().setDown(true);
		// With the server down, both clicks end up as stored rows, two in total, and the server
		// has no praise.
		article.findViewById(R.id.praises_btn).performClick();
		article.findViewById(R.id.fav_btn).performClick();
		waitFor(() -> mTable.getCount() == 2);
		assertTrue(StandIn.get().praises(StandIn.get().lastUser()).isEmpty());

		StandIn.get().setDown(false);
		// No explicit flush: the stored rows go out after this request succeeds.
		nextRequest();
		waitFor(() -> mTable.getCount() == 0);
		// The rows are replayed in the order they were stored: the praise (kind "article") first,
		// then the favorite.
		assertEquals(Arrays.asList("article 1 101", "favorite 1 101"), StandIn.get().delayed());
		assertEquals(Arrays.asList(101), StandIn.get().praises(StandIn.get().lastUser()));
		assertEquals(Arrays.asList(101), StandIn.get().favorites(StandIn.get().lastUser()));
	}

	@Test
	public void digFollowAndCommentWaitUntilAFlushGetsThrough() throws Exception {
		ApiTrustee trustee = ApiTrustee.getInstance();
		// The favorite is made while the server is up, and the wait shows it reached the server
		// directly.
		trustee.execute(ApiFactory.getInstance().getFavoriteAddApi(false, false), params("aId", 103), null, "favorite");
		waitFor(() -> StandIn.get().favorites(StandIn.get().lastUser()).contains(103));
		StandIn.get().setDown(true);
		trustee.execute(ApiFactory.getInstance().getCommentDigApi(false, false), params("aId", 101, "cId", 11), null, "comment");
		trustee.execute(ApiFactory.getInstance().getChannelAddApi(false, false), params("cnId", 6), null, "subscription");
		// The fourth argument carries the comment text as form params, separate from the query
		// params.
		trustee.execute(ApiFactory.getInstance().getCommentAddApi(false, false), params("aId", 101, "ext", "standin"),
				params("content", "离线评论"), "comment");
		waitFor(() -> mTable.getCount() == 3);

		trustee.flush();
		waitFor(() -> !trustee.isFlushing);
		// The flush runs while the server is still down. It ends with isFlushing cleared and all
		// three rows kept.
		assertEquals("a failed flush keeps the rows", 3, mTable.getCount());

		StandIn.get().setDown(false);
		nextRequest();
		waitFor(() -> mTable.getCount() == 0);
		// All three rows go out together in one "delay" request.
		assertEquals(1, StandIn.get().requests().stream().filter(r -> "delay".equals(r.get("a"))).count());
		assertEquals(Arrays.asList(11), StandIn.get().digs(StandIn.get().lastUser()));
		assertTrue(StandIn.get().follows(StandIn.get().lastUser()).contains(6));
		assertTrue(StandIn.get().comments(101).get(0).endsWith(": 离线评论"));
	}

	@Test
	public void anOperationStoredWhileAFlushIsInFlightStaysForTheNextFlush() throws Exception {
		ApiTrustee trustee = ApiTrustee.getInstance();
		mTable.insertValue("favorite", "101", 1, null);
		trustee.checkDelayData();
		// The second row is inserted after the flush started. That flush removes only what it
		// sent, leaving one row for the next flush.
		trustee.flush();
		mTable.insertValue("favorite", "102", 1, null);
		waitFor(() -> !trustee.isFlushing);
		assertEquals(1, mTable.getCount());
		trustee.flush();
		waitFor(() -> mTable.getCount() == 0);
		assertTrue(StandIn.get().favorites(StandIn.get().lastUser()).containsAll(Arrays.asList(101, 102)));
	}
}
