/*
 * Tests QQLogin. The tests cover binding from the profile through the picture-code screen QQVCode,
 * a refused sign-in, a wrong then cancelled code, and a login whose screen is destroyed before the
 * answer. WtloginHelper.requirePictureCodeForNextLogin makes the next login ask for the given
 * code. settle idles the main looper so posted callbacks run. The code screen is built from the
 * intent QQLogin started, and its result is handed back with receiveResult, because Robolectric
 * doesn't connect the two activities itself. loggedOut stores an empty account and clears the
 * login status before each test.
 */
package net.valvato.retie.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.DialogFragment;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import java.time.Duration;
import java.util.List;

import net.valvato.retie.Config;
import net.valvato.retie.R;
import net.valvato.retie.model.QQAccountModel;
import net.valvato.retie.receiver.MyTagReceiver;
import net.valvato.retie.storage.GlobalDBHelper;
import net.valvato.standin.StandInRunner;

import oicq.wlogin_sdk.request.WtloginHelper;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.android.controller.ActivityController;

/** QQ login from the profile's bind button, with the picture-code step. */
@RunWith(StandInRunner.class)
public class QQLoginTest {

	@Before
	public void loggedOut() {
		// The database and Config outlive a test in the shared sandbox.
		GlobalDBHelper.getInstance().saveQQAccount(new QQAccountModel());
		// Without this a login from an earlier test would still count, and the bound-state form
		// would show instead of an empty one.
		Config.setQQLoginStatus(null);
	}

	@Test
	public void bindFromProfileWithPictureCode() {
		MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
		main.findViewById(R.id.bind_qq_tv).performClick();
		QQLogin login = open(main);
		View submit = login.findViewById(R.id.qq_login_submit);
		// An empty name gives the account toast, and a name without a password gives the password
		// toast; neither starts a login.
		submit.performClick();
		assertEquals("请输入帐号!", toast());
		login.qq_login_name.setText("10001");
		submit.performClick();
		assertEquals("请输入密码!", toast());
		WtloginHelper.requirePictureCodeForNextLogin("K7");
		login.qq_login_pws.setText("pw");
		submit.performClick();
		// "K7" matches the code the login asked for, so QQVCode finishes with its result.
		QQVCode vcode = codeScreen(login, "K7");
		assertTrue(vcode.isFinishing());
		// Once the result is back, QQLogin finishes, stores account 10001, sets Config.IS_LOGIN,
		// updates the profile and sends MyTagReceiver.ACTION as the last broadcast.
		answer(login, vcode);

		assertTrue(login.isFinishing());
		assertEquals("10001", GlobalDBHelper.getInstance().getQQAccount().Uin);
		assertTrue(Config.IS_LOGIN);
		TextView info = (TextView) main.findViewById(R.id.bind_qq_info);
		assertEquals(View.VISIBLE, info.getVisibility());
		assertEquals("10001", info.getText().toString());
		assertEquals(View.GONE, main.findViewById(R.id.bind_qq_tv).getVisibility());
		List<Intent> sent = shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents();
		assertEquals(MyTagReceiver.ACTION, sent.get(sent.size() - 1).getAction());

		// The settings screen is the last fragment added; after 100 ms its bind info shows the
		// account too.
		main.findViewById(R.id.setting).performClick();
		settle(100);
		List<?> fragments = main.getSupportFragmentManager().getFragments();
		View settings = ((DialogFragment) fragments.get(fragments.size() - 1)).getView();
		assertEquals("10001", ((TextView) settings.findViewById(R.id.bind_qq_info)).getText().toString());

		// Bound state: the form is locked on the stored account.
		QQLogin bound = Robolectric.buildActivity(QQLogin.class).setup().get();
		// A new QQLogin with a bound account fills the form from storage, showing "123456" rather
		// than the typed password, and locks it with submit gone.
		assertEquals("10001", bound.qq_login_name.getText().toString());
		assertEquals("123456", bound.qq_login_pws.getText().toString());
		assertFalse(bound.qq_login_name.isEnabled());
		assertEquals(View.GONE, bound.findViewById(R.id.qq_login_submit).getVisibility());
	}

	@Test
	public void refusedSignInShowsDialog() {
		QQLogin login = Robolectric.buildActivity(QQLogin.class).setup().get();
		// With account "abc" the login is refused: confirm_dialog shows the error, the screen
		// stays open and the user stays logged out.
		login.qq_login_name.setText("abc");
		login.qq_login_pws.setText("pw");
		login.findViewById(R.id.qq_login_submit).performClick();
		settle(100);
		DialogFragment dialog = (DialogFragment) login.getSupportFragmentManager().findFragmentByTag("confirm_dialog");
		assertEquals("QQ通行证", ((TextView) dialog.getView().findViewById(R.id.title)).getText().toString());
		assertEquals("帐号或密码错误，请重新输入。", ((TextView) dialog.getView().findViewById(R.id.message)).getText().toString());
		assertFalse(login.isFinishing());
		assertFalse(Config.IS_LOGIN);
	}

	@Test
	public void wrongThenCancelledPictureCodeLeavesLoggedOut() {
		QQLogin login = Robolectric.buildActivity(QQLogin.class).setup().get();
		WtloginHelper.requirePictureCodeForNextLogin("K7");
		login.qq_login_name.setText("10001");
		login.qq_login_pws.setText("pw");
		login.findViewById(R.id.qq_login_submit).performClick();
		// "XX" doesn't match K7, so QQVCode stays open with the wrong-code toast; its left button
		// then cancels it.
		QQVCode vcode = codeScreen(login, "XX");
		assertFalse(vcode.isFinishing());
		assertEquals("验证码错误，请重新输入。", toast());
		vcode.findViewById(R.id.left_btn).performClick();
		assertTrue(vcode.isFinishing());
		// Returning the cancelled result leaves QQLogin open, the stored Uin empty and no A1
		// ticket held for 10001.
		answer(login, vcode);
		assertFalse(login.isFinishing());
		assertTrue(GlobalDBHelper.getInstance().getQQAccount().Uin.isEmpty());
		assertFalse(Config.IS_LOGIN);
		assertNull(new WtloginHelper(login).GetA1ByAccount("10001", QQLogin.mAppid));
	}

	private static QQLogin open(MainActivity main) {
		return Robolectric.buildActivity(QQLogin.class, shadowOf(main).getNextStartedActivity()).setup().get();
	}

	/** Opens the picture-code screen QQLogin started and submits code. */
	private static QQVCode codeScreen(QQLogin login, String code) {
		settle(100);
		// peekNextStartedActivity leaves the intent queued, so answer can later pop the same
		// intent as the request it passes to receiveResult.
		QQVCode vcode = Robolectric.buildActivity(QQVCode.class, shadowOf(login).peekNextStartedActivity()).setup().get();
		((EditText) vcode.findViewById(R.id.qq_vcode_input)).setText(code);
		vcode.findViewById(R.id.qq_vcode_submit).performClick();
		settle(100);
		return vcode;
	}

	private static void answer(QQLogin login, QQVCode vcode) {
		// Feeds QQLogin the result code and intent QQVCode finished with, as the system would on
		// return.
		shadowOf(login).receiveResult(shadowOf(login).getNextStartedActivity(), shadowOf(vcode).getResultCode(),
				shadowOf(vcode).getResultIntent());
	}

	static String toast() {
		// The toast uses a custom view, so the message is read from its toast_text field.
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
	}

	static void settle(long ms) {
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
	}

	@Test
	public void anAnswerAfterTheScreenIsLeftIsDropped() {
		ActivityController<QQLogin> c = Robolectric.buildActivity(QQLogin.class).setup();
		c.get().qq_login_name.setText("10001");
		c.get().qq_login_pws.setText("pw");
		c.get().findViewById(R.id.qq_login_submit).performClick();
		// The screen is destroyed while the login is still pending, so the answer that the settle
		// lets arrive must not log anyone in.
		c.pause().stop().destroy();
		settle(100);
		assertFalse(Config.IS_LOGIN);
	}
}
