/*
 * Opens article 101 and works its comment bar against StandIn: signing in through QQLogin, posting
 * a comment and a reply, and the inputs that send nothing. It then pages through all comments in
 * MoreCommentFragment. Sign-in is done as QQLogin would do it: the account is saved, Config is
 * updated, and loginCallBack fires so the bar refreshes. Results are checked three ways: in
 * StandIn's comment list, in the sent request params, and in the javascript URL the article's
 * WebView loads last.
 */
package net.valvato.retie.fragment;

import static net.valvato.retie.ArticlePageSteps.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import net.valvato.retie.Config;
import net.valvato.retie.R;
import net.valvato.retie.activity.ArticleActivity;
import net.valvato.retie.activity.QQLogin;
import net.valvato.retie.api.ApiFactory;
import net.valvato.retie.model.QQAccountModel;
import net.valvato.retie.storage.GlobalDBHelper;
import net.valvato.standin.StandIn;
import net.valvato.standin.StandInRunner;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.shadows.ShadowWebView;

/** Posting a comment or reply from the article's bar, and paging all comments. */
@RunWith(StandInRunner.class)
public class CommentTest {

	/**
	 * One shared StandIn, whose comment lists are read by article id.
	 */
	private static final StandIn S = StandIn.get();

	/** Signed out as the settings page does it, so no test leaves an account behind. */
	@After
	public void signOut() {
		GlobalDBHelper.getInstance().saveQQAccount(new QQAccountModel());
		Config.setQQLoginStatus(null);
	}

	private static void submit(ArticleActivity a, String text) {
		((TextView) view(a, R.id.reply_input)).setText(text);
		view(a, R.id.reply_submit_btn).performClick();
	}

	@Test
	public void postCommentAndReply() throws Exception {
		// Signs out first as well, so the login button starts visible whatever ran before.
		signOut();
		ArticleActivity a = openArticle(101);
		View login = view(a, R.id.login_btn);
		assertEquals(View.VISIBLE, login.getVisibility());
		login.performClick();
		// The login click starts its activity through the main looper, so the test waits for it.
		waitFor(() -> shadowOf(a).peekNextStartedActivity() != null);
		assertEquals(QQLogin.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
		// What QQLogin does once the sign-in stand-in accepts the account.
		QQAccountModel qq = new QQAccountModel("10001", "小明", "sk", "");
		GlobalDBHelper.getInstance().saveQQAccount(qq);
		Config.setQQLoginStatus(GlobalDBHelper.getInstance().getQQAccount());
		// Firing the callback makes the bar hide the login button and show the nickname.
		QQLogin.loginCallBack.onSuccess(null);
		assertEquals(View.GONE, login.getVisibility());
		assertEquals("小明", text(a, R.id.nick_name_txt));

		// The input must be clicked open before text is submitted.
		view(a, R.id.reply_input).performClick();
		submit(a, "早市真好");
		// StandIn stores each comment as text ending in " uin: content", newest first.
		waitFor(() -> S.comments(101).get(0).endsWith(" 10001: 早市真好"));
		// The new comment is inserted into the page with id '0', followed by some JSON, the
		// nickname and the text.
		assertTrue(web(a).getLastLoadedUrl().matches("javascript:insertComment\\('0',\".*\",\"小明\",\"早市真好\"\\)"));
		assertEquals("早市真好", ApiFactory.getInstance().getMyCommentApi(false, false).syncRequest(params(), null, null)
				.getComments().get(0).getCommentContent());

		((ArticleActivity.JsObject) page(a)).replyComment("11", "amy", "好怀念小时候的早市");
		waitFor(() -> "回复amy".equals(((TextView) view(a, R.id.reply_input)).getHint().toString()));
		submit(a, "同感");
		waitFor(() -> S.comments(101).get(0).endsWith(" 10001: 同感"));
		// The reply's add request carries the id of the comment it answers.
		assertEquals("11", sent("comment", "add").get("commentId"));
		assertTrue(web(a).getLastLoadedUrl().startsWith("javascript:insertReply('0','11',"));
	}

	@Test
	public void blankTextAndOwnNewCommentSendNothing() throws Exception {
		ArticleActivity a = openArticle(101);
		view(a, R.id.reply_input).performClick();
		submit(a, "  ");
		// A blank input only shows a toast.
		assertEquals("请输入评论内容", toast());
		((ArticleActivity.JsObject) page(a)).replyComment("0", "我", "刚发的");
		assertEquals("评论您刚发的评论不好吧", toast());
		// A pause, so that a request sent by mistake would have time to be recorded.
		Thread.sleep(300);
		assertNull(sent("comment", "add"));
	}

	@Test
	public void pageThroughAllComments() throws Exception {
		// Four comments are added. The title later reads 6, so the article starts with two.
		for (int i = 0; i < 4; i++) {
			comment(101, "c" + i);
		}
		ArticleActivity a = openArticle(101);
		((ArticleActivity.JsObject) page(a)).viewAllComments();
		// The fragment is added with an empty tag, so it is looked up by "".
		waitFor(() -> a.getSupportFragmentManager().findFragmentByTag("") != null);
		MoreCommentFragment f = (MoreCommentFragment) a.getSupportFragmentManager().findFragmentByTag("");
		ShadowWebView page = pageLoaded((WebView) f.getView().findViewById(R.id.webview));
		waitFor(() -> page.getLastLoadedUrl().startsWith("javascript:commentView({"));
		// The first page reports "current" as 5, and that is the start offset of the next page.
		assertTrue(page.getLastLoadedUrl().contains("\"current\":\"5\""));
		assertEquals("101", sent("comment", "list").get("aId"));
		assertEquals("全部评论(6)", text(f.getView(), R.id.title));

		((MoreCommentFragment.JsObject) page(f.getView())).loading();
		waitFor(() -> page.getLastLoadedUrl().startsWith("javascript:moreCommentView({"));
		assertEquals("5", sent("comment", "list").get("start"));
		// The second page is shown through moreCommentView and includes comment 11.
		assertTrue(page.getLastLoadedUrl().contains("\"commentsRecently\":[{\"commentId\":11,"));
	}
}
