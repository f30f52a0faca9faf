/*
 * Tests ArticleActivity, the web-view article page, against StandIn. The tests cover opening it
 * from a MainActivity list row, praising, favouriting, digging comments from the page's JavaScript
 * object and from MyTagFragment, and retrying after a failed load. The ArticlePageSteps helpers do
 * the waiting, view look-ups, taps and direct API calls. swipe and icon here send touch pairs and
 * read which drawable resource an ImageView was built from. The UI changes at once on a tap, while
 * StandIn's per-user sets change only after worker threads reach it, so every server check sits
 * inside a waitFor.
 */
package net.valvato.retie.activity;

import static net.valvato.retie.ArticlePageSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListView;

import net.valvato.retie.R;
import net.valvato.retie.api.ApiFactory;
import net.valvato.retie.fragment.MoreCommentFragment;
import net.valvato.retie.fragment.MyTagFragment;
import net.valvato.retie.view.ArticleBaseItemView;
import net.valvato.retie.view.MyCommentItemView;
import net.valvato.standin.StandIn;
import net.valvato.standin.StandInRunner;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowWebView;

/** The article page, its praise and favourite, and comment digs. */
@RunWith(StandInRunner.class)
public class ArticleTest {

	/**
	 * The one StandIn; its per-user praise, favourite and dig sets show what the server actually
	 * received.
	 */
	private static final StandIn S = StandIn.get();

	/**
	 * A DOWN and an UP at y 300 with the same timestamp form an instant horizontal fling: 300 to
	 * 10 goes left, 10 to 300 goes right.
	 */
	private static void swipe(Activity a, float fromX, float toX) {
		long t = SystemClock.uptimeMillis();
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, fromX, 300, 0));
		a.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_UP, toX, 300, 0));
	}

	/**
	 * Reads the resource id Robolectric recorded for the button's drawable, so praised and
	 * unpraised states are told apart without comparing pictures.
	 */
	private static int icon(Activity a, int id) {
		return shadowOf(((ImageView) a.findViewById(id)).getDrawable()).getCreatedFromResId();
	}

	@Test
	public void openArticleFromListRow() throws Exception {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		// The home list fills only after a network answer, so wait until at least one row exists.
		waitFor(() -> !find(main.getWindow().getDecorView(), ArticleBaseItemView.class).isEmpty());
		ArticleBaseItemView row = find(main.getWindow().getDecorView(), ArticleBaseItemView.class).get(0);
		int aId = row.getArticleModel().getAId();
		// Favouriting the article and adding the comment "first" before opening it gives the page
		// a favourited icon and a recent comment to show.
		ApiFactory.getInstance().getFavoriteAddApi(false, false).syncRequest(params("aId", aId), null, null);
		comment(aId, "first");
		ListView list = (ListView) row.getParent();
		// performItemClick with id 0 acts as a row tap; the intent it starts carries the row's
		// aId.
		list.performItemClick(row, list.getPositionForView(row), 0);
		Intent next = shadowOf(main).getNextStartedActivity();
		assertEquals(aId, next.getIntExtra("aId", 0));

		ArticleActivity a = Robolectric.buildActivity(ArticleActivity.class, next).setup().get();
		// The web view first loads the page URL with a=articleview; the article data is pushed in
		// later as a javascript:articleView({...},...) URL.
		ShadowWebView w = pageLoaded((WebView) a.findViewById(R.id.webview));
		assertTrue(w.getLastLoadedUrl().matches("http://retie\\.example/index\\.php\\?(.*&)?a=articleview(&.*)?"));
		waitFor(() -> w.getLastLoadedUrl().startsWith("javascript:articleView({"));
		assertEquals(String.valueOf(aId), sent("article", "view").get("aId"));
		String call = w.getLastLoadedUrl();
		// The text from after the first '(' to the last ',' is articleView's first argument; e.g.
		// "javascript:articleView({..},x)" yields "{..}", whose "res" object is the article.
		JSONObject article = new JSONObject(call.substring(call.indexOf('(') + 1, call.lastIndexOf(','))).getJSONObject("res");
		assertEquals(aId, article.getInt("aId"));
		assertEquals("first", article.getJSONArray("commentsRecently").getJSONObject(0).getString("commentContent"));
		assertEquals(String.valueOf(article.getInt("praises")), text(a, R.id.praises_counter));
		assertEquals(R.drawable.icon_article_favorited, icon(a, R.id.fav_btn));

		// A left swipe adds MoreCommentFragment under the tag ""; the right swipe after it
		// finishes the activity.
		swipe(a, 300, 10);
		waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("") instanceof MoreCommentFragment);
		swipe(a, 10, 300);
		assertTrue(a.isFinishing());
	}

	@Test
	public void praiseArticle() throws Exception {
		// Article 101 starts at 12 praises in StandIn: a tap shows 13 and the praised icon at
		// once, before the server confirms.
		ArticleActivity a = openArticle(101);
		String me = S.lastUser();
		a.findViewById(R.id.praises_btn).performClick();
		assertEquals("13", text(a, R.id.praises_counter));
		assertEquals(R.drawable.icon_article_praised, icon(a, R.id.praises_btn_icon));
		waitFor(() -> S.praises(me).contains(101));

		// A second page reads 13 back from the server, which proves the praise was stored rather
		// than only drawn; tapping there takes it back to 12.
		ArticleActivity again = openArticle(101);
		assertEquals("13", text(again, R.id.praises_counter));
		again.findViewById(R.id.praises_btn).performClick();
		assertEquals("12", text(again, R.id.praises_counter));
		assertEquals(R.drawable.icon_article_praise, icon(again, R.id.praises_btn_icon));
		waitFor(() -> !S.praises(me).contains(101));
	}

	@Test
	public void favouriteArticle() throws Exception {
		ArticleActivity a = openArticle(103);
		String me = S.lastUser();
		// Each tap flips the icon at once; the wait after it confirms StandIn's favourite set
		// followed.
		a.findViewById(R.id.fav_btn).performClick();
		assertEquals(R.drawable.icon_article_favorited, icon(a, R.id.fav_btn));
		waitFor(() -> S.favorites(me).contains(103));
		a.findViewById(R.id.fav_btn).performClick();
		assertEquals(R.drawable.icon_article_favorite, icon(a, R.id.fav_btn));
		waitFor(() -> !S.favorites(me).contains(103));
	}

	@Test
	public void digFromPageAndMyComments() throws Exception {
		ArticleActivity a = openArticle(101);
		String me = S.lastUser();
		// page(a) gives the object the page exposes to its script; praise and unPraise with
		// comment id "11" act as the script would for a dig.
		ArticleActivity.JsObject js = (ArticleActivity.JsObject) page(a);
		js.praise("11");
		waitFor(() -> S.digs(me).contains(11));
		js.unPraise("11");
		waitFor(() -> S.digs(me).isEmpty());

		// The comment "mine" on article 103 gives MyTagFragment's list a row whose dig button can
		// be toggled.
		comment(103, "mine");
		MyTagFragment.newInstance(1).show(a.getSupportFragmentManager(), "my");
		waitFor(() -> !find(a.getSupportFragmentManager().findFragmentByTag("my").getView(), MyCommentItemView.class).isEmpty());
		MyCommentItemView row = find(a.getSupportFragmentManager().findFragmentByTag("my").getView(), MyCommentItemView.class).get(0);
		assertEquals("mine", text(row, R.id.comment_content));
		// One tap shows the count "1" at once; a second tap restores the button's label and the
		// server's dig set empties.
		tap(view(row, R.id.digg_btn));
		assertEquals("1", text(row, R.id.digg_btn));
		waitFor(() -> S.digs(me).size() == 1);
		tap(view(row, R.id.digg_btn));
		assertEquals("顶", text(row, R.id.digg_btn));
		waitFor(() -> S.digs(me).isEmpty());
	}

	@Test
	public void failedLoadOffersRetry() throws Exception {
		// With StandIn down, the load fails, info_text shows the retry message and the web view is
		// GONE; after it is back up, a click on info_text's parent reloads.
		S.setDown(true);
		ArticleActivity a = Robolectric.buildActivity(ArticleActivity.class, new Intent().putExtra("aId", 101)).setup().get();
		pageLoaded((WebView) a.findViewById(R.id.webview));
		waitFor(() -> a.findViewById(R.id.info_text) != null && a.findViewById(R.id.info_text).isShown());
		assertEquals("加载失败，点击重试", text(a, R.id.info_text));
		assertEquals(View.GONE, a.findViewById(R.id.webview).getVisibility());
		S.setDown(false);
		((View) a.findViewById(R.id.info_text).getParent()).performClick();
		// The retry reloads the page, so the test waits again for the web view and for the
		// articleView call.
		ShadowWebView w = pageLoaded((WebView) a.findViewById(R.id.webview));
		waitFor(() -> w.getLastLoadedUrl().startsWith("javascript:articleView("));
	}
}
