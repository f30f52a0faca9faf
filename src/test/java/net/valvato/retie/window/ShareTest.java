/*
 * Drives the article share flow under Robolectric and checks the intents, toasts, share editor
 * fragment and the entries StandIn records in shares(). Tests either open SharePopupWindow from
 * the toolbar or build one directly and run its share actions. The helpers are meant to be
 * chained: openShare taps the toolbar button and waits for a new popup, click picks a grid cell,
 * and send waits for the editor's 发送 button, types and taps it. settle advances the paused main
 * looper by a fixed time, so delayed work from the code under test runs only when a test calls it.
 */
package net.valvato.retie.window;

import static net.valvato.retie.ArticlePageSteps.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.GridView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.SendMessageToWX;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

import java.time.Duration;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import net.valvato.retie.Config;
import net.valvato.retie.R;
import net.valvato.retie.activity.ArticleActivity;
import net.valvato.retie.activity.QQLogin;
import net.valvato.retie.fragment.ArticleShareEditFragment;
import net.valvato.retie.fragment.HotThreadsTest;
import net.valvato.retie.model.QQAccountModel;
import net.valvato.retie.storage.GlobalDBHelper;
import net.valvato.standin.StandIn;
import net.valvato.standin.StandInRunner;

import oicq.wlogin_sdk.request.WUserSigInfo;
import oicq.wlogin_sdk.request.WtloginHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Sharing an article from its toolbar through SharePopupWindow. */
@RunWith(StandInRunner.class)
public class ShareTest {

	@Before
	public void loggedOut() {
		// The database outlives a test in the shared sandbox.
		GlobalDBHelper.getInstance().saveQQAccount(new QQAccountModel());
	}

	@Test
	public void shareFromArticle() throws Exception {
		// Both clients are installed before the activity is built. The grid must have at least
		// five cells, because index 4 is clicked below.
		install("com.tencent.mm", 0x21020001);
		install("com.tencent.mobileqq", 1);
		// aId 101 is the article id that prefixes every share entry asserted in this test.
		ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class, new Intent().putExtra("aId", 101)).setup().get();
		settle(200);
		WebView web = (WebView) article.findViewById(R.id.webview);
		// The shadow WebView does not run the page, so the client's onPageFinished is called by
		// hand with the last URL. The wait then holds until the activity reacts by loading a
		// javascript:articleView URL.
		shadowOf(web).getWebViewClient().onPageFinished(web, shadowOf(web).getLastLoadedUrl());
		waitFor(() -> shadowOf(web).getLastLoadedUrl().startsWith("javascript:articleView"));

		click(openShare(article), 0); // QQ空间, without an account QQLogin comes first
		// loggedOut left no account, so the tap records a QQLogin intent instead of opening the
		// editor. QQLogin is built from that intent and submitted, and send then waits for the
		// editor.
		QQLogin login = Robolectric.buildActivity(QQLogin.class, shadowOf(article).getNextStartedActivity()).setup().get();
		login.qq_login_name.setText("10001");
		login.qq_login_pws.setText("pw");
		login.findViewById(R.id.qq_login_submit).performClick();
		send(article, "好文");
		waitFor(() -> ShadowToast.getLatestToast() != null);
		assertEquals("分享成功", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText());
		// Entries have the form aid, target tag and text separated by spaces, for example "101
		// zone 好文".
		assertTrue(StandIn.get().shares().contains("101 zone 好文"));

		click(openShare(article), 2); // 腾讯微博, the stored account passes the ticket check
		send(article, "转发一下");
		waitFor(() -> StandIn.get().shares().contains("101 t 转发一下"));

		// The WeChat items start an activity in com.tencent.mm directly, and assertWeChat reads
		// the request carried in that intent.
		click(openShare(article), 1); // 朋友圈
		assertWeChat(article, SendMessageToWX.Req.WXSceneTimeline, "wxtimeline");
		click(openShare(article), 4); // 微信
		assertWeChat(article, SendMessageToWX.Req.WXSceneSession, "wxchat");
		click(openShare(article), 3); // QQ
		// The QQ item is started for a result, so it is read from getNextStartedActivityForResult
		// rather than getNextStartedActivity.
		Intent qq = shadowOf(article).getNextStartedActivityForResult().intent;
		assertEquals("com.tencent.mobileqq", qq.getPackage());
		assertEquals("http://retie.example/view.php?tid=101&ratio=" + Config.SCREEN_WIDTH + "&sharefrom=mq", qq.getStringExtra("targetUrl"));
		// These three shares carry no text, which is why each entry ends with a space after the
		// tag.
		waitFor(() -> StandIn.get().shares().containsAll(Arrays.asList("101 wxtimeline ", "101 wxchat ", "101 mq ")));
	}

	@Test
	public void weChatItemsFollowTheInstalledClient() {
		ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class).setup().get();
		SharePopupWindow popup = popup(article);
		// With no WeChat client installed the grid has four cells. Running the chat action only
		// shows the not-installed toast and starts nothing.
		assertEquals(4, grid(popup).getAdapter().getCount());
		popup.shareToWXChat.run();
		assertEquals("目前没有安装微信客户端", ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText());
		assertNull(shadowOf(article).getNextStartedActivity());

		install("com.tencent.mm", 0x21020000); // too old for Moments
		popup = popup(article);
		// With this version the count stays at four, yet shareToWXChat now starts com.tencent.mm
		// instead of showing the toast.
		assertEquals(4, grid(popup).getAdapter().getCount());
		popup.shareToWXChat.run();
		assertEquals("com.tencent.mm", shadowOf(article).getNextStartedActivity().getPackage());
	}

	@Test
	public void expiredTicketReopensLockedLoginOnStoredAccount() {
		// Stored account without a sign-in ticket.
		GlobalDBHelper.getInstance().saveQQAccount(new QQAccountModel("10001", "10001", "k", ""));
		ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class).setup().get();
		// The action is run directly, bypassing the grid. With the stored account the ticket check
		// fails and a confirm_dialog fragment is shown.
		popup(article).shareToNewFragmentZone.run();
		settle(200);
		DialogFragment expired = (DialogFragment) article.getSupportFragmentManager().findFragmentByTag("confirm_dialog");
		assertEquals("用户帐号过期，请重新登录", ((TextView) expired.getView().findViewById(R.id.message)).getText());
		expired.getView().findViewById(R.id.positive_btn).performClick();
		settle(100);
		// Confirming starts QQLogin locked to the stored account: the name is filled in, the
		// password is empty and submit is hidden.
		QQLogin login = Robolectric.buildActivity(QQLogin.class, shadowOf(article).getNextStartedActivity()).setup().get();
		assertEquals("10001", login.qq_login_name.getText().toString());
		assertEquals("", login.qq_login_pws.getText().toString());
		assertEquals(View.GONE, login.findViewById(R.id.qq_login_submit).getVisibility());
		// Leaving through left_btn abandons the login, so no share editor is ever added to the
		// article.
		login.findViewById(R.id.left_btn).performClick();
		settle(100);
		assertNull(editor(article));
	}

	@Test
	public void refusedShareKeepsEditorWithFailure() throws Exception {
		// Signing 10001 in through WtloginHelper first lets the stored account pass the ticket
		// check, so the editor opens without the login screen. settle lets posted sign-in work run
		// before the account is saved.
		new WtloginHelper(RuntimeEnvironment.getApplication()).GetStWithPasswd("10001", QQLogin.mAppid, "pw", new WUserSigInfo(), 0);
		settle(10);
		GlobalDBHelper.getInstance().saveQQAccount(new QQAccountModel("10001", "10001", "k", ""));
		ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class).setup().get();
		SharePopupWindow popup = popup(article);
		popup.setAid(0); // the stand-in answers aId "0"
		popup.shareToNewFragmentT.run();
		send(article, "好文");
		// The refused share is still recorded. The editor then shows info_text with 发送失败, and no
		// toast appears.
		waitFor(() -> StandIn.get().shares().contains("0 t 好文"));
		waitFor(() -> editor(article).getView().findViewById(R.id.info_text) != null);
		assertEquals("发送失败", ((TextView) editor(article).getView().findViewById(R.id.info_text)).getText());
		assertNull(ShadowToast.getLatestToast());

		// Tapping info_text removes it. The wait confirms it is gone, so the next check sees a
		// fresh failure.
		HotThreadsTest.tap(editor(article).getView().findViewById(R.id.info_text));
		waitFor(() -> editor(article).getView().findViewById(R.id.info_text) == null);
		// With StandIn set down, the second send fails too. The editor shows the same message and
		// keeps its send button enabled.
		StandIn.get().setDown(true);
		send(article, "再发");
		waitFor(() -> editor(article).getView().findViewById(R.id.info_text) != null);
		assertEquals("发送失败", ((TextView) editor(article).getView().findViewById(R.id.info_text)).getText());
		assertTrue("send stays open for a retry", editor(article).getView().findViewById(R.id.right_view).isEnabled());
	}

	/**
	 * Registers the package with the shadow package manager, so code that looks up installed
	 * clients and their versionCode sees it for the rest of the test.
	 */
	private static void install(String pkg, int versionCode) {
		PackageInfo info = new PackageInfo();
		info.packageName = pkg;
		info.versionCode = versionCode;
		shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).installPackage(info);
	}

	/**
	 * Builds a popup on the article with the share URL, aid 101 and an empty description. Its
	 * share actions can then be run without the toolbar button.
	 */
	private static SharePopupWindow popup(ArticleActivity article) {
		SharePopupWindow popup = new SharePopupWindow(article);
		popup.setShareUrl("http://retie.example/view.php?tid=101");
		popup.setAid(101);
		popup.setShareDescription("");
		return popup;
	}

	private static GridView grid(PopupWindow popup) {
		return (GridView) popup.getContentView().findViewById(R.id.share_list_view);
	}

	private static GridView openShare(ArticleActivity article) throws Exception {
		// The latest popup is remembered before the tap, so the wait holds until a different one
		// is shown. The settle then lets its grid lay out children for click.
		PopupWindow before = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
		article.findViewById(R.id.share_btn).performClick();
		waitFor(() -> shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow() != before);
		settle(100);
		return grid(shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
	}

	private static void click(GridView grid, int i) {
		// performItemClick takes the child view at the position, which exists only once the grid
		// is laid out. settle then lets the delayed work run.
		grid.performItemClick(grid.getChildAt(i), i, i);
		settle(600);
	}

	private static ArticleShareEditFragment editor(ArticleActivity article) {
		// The old support library's getFragments can return null, hence the empty list. Fragments
		// that are not added are skipped, so a removed editor counts as none.
		List<?> fragments = article.getSupportFragmentManager().getFragments();
		for (Object f : fragments == null ? Collections.emptyList() : fragments) {
			if (f instanceof ArticleShareEditFragment && ((ArticleShareEditFragment) f).isAdded()) {
				return (ArticleShareEditFragment) f;
			}
		}
		return null;
	}

	/** Writes text in the open editor, checks its counter and taps 发送 once it is enabled. */
	private static void send(ArticleActivity article, String text) throws Exception {
		// Both conditions are re-read on every poll, because editor() is null until the fragment
		// is added.
		waitFor(() -> editor(article) != null && editor(article).getView().findViewById(R.id.right_view).isEnabled());
		View view = editor(article).getView();
		((EditText) view.findViewById(R.id.edit_text)).setText(text);
		// The counter reads the text length over 140: "好文" gives "2/140字".
		assertEquals(text.length() + "/140字", ((TextView) view.findViewById(R.id.edit_word_watcher_text)).getText().toString());
		view.findViewById(R.id.right_view).performClick();
		settle(400);
	}

	/**
	 * Checks that the next started activity carries a SendMessageToWX.Req for the given scene,
	 * with the article title and a webpage URL ending in sharefrom=from.
	 */
	private static void assertWeChat(ArticleActivity article, int scene, String from) {
		Intent wx = shadowOf(article).getNextStartedActivity();
		assertEquals("com.tencent.mm", wx.getPackage());
		SendMessageToWX.Req req = (SendMessageToWX.Req) wx.getSerializableExtra(IWXAPI.EXTRA_REQ);
		assertEquals(scene, req.scene);
		assertEquals("老城区的早市又热闹起来了", req.message.title);
		assertTrue(((WXWebpageObject) req.message.mediaObject).webpageUrl.endsWith("tid=101&ratio=" + Config.SCREEN_WIDTH + "&sharefrom=" + from));
	}

	static void settle(long ms) {
		// The main looper is paused, so delayed tasks run only when its clock is moved. idleFor
		// advances it by ms and runs whatever falls due.
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}
}
