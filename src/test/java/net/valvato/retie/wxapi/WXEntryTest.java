/*
 * Checks how WXEntryActivity handles what WeChat hands it in an intent. A BaseResp under
 * IWXAPI.EXTRA_RESP leads to a toast chosen by errCode. A ShowMessageFromWX request under
 * EXTRA_REQ opens ArticleActivity only when its media is a WXAppExtendObject. Each case builds a
 * fresh activity from its own intent, and the tests check that it finishes itself.
 */
package net.valvato.retie.wxapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.TextView;

import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.ShowMessageFromWX;
import com.tencent.mm.sdk.openapi.WXAppExtendObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;

import net.valvato.retie.R;
import net.valvato.retie.activity.ArticleActivity;
import net.valvato.standin.StandInRunner;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import com.tencent.mm.sdk.openapi.WXWebpageObject;

/** WeChat hands its answer to a share, or a message to open, to WXEntryActivity. */
@RunWith(StandInRunner.class)
public class WXEntryTest {

	@Test
	public void shareAnswerShowsSuccess() {
		WXEntryActivity entry = answer(BaseResp.ErrCode.ERR_OK);
		assertEquals("分享成功", toast());
		assertTrue(entry.isFinishing());
	}

	@Test
	public void otherAnswersAndOpenRequest() {
		// A cancel shows no toast, while an unlisted code such as -5 falls through to the 未知错误导致失败
		// message.
		answer(BaseResp.ErrCode.ERR_USER_CANCEL);
		assertNull(ShadowToast.getLatestToast());
		answer(-5);
		assertEquals("未知错误导致失败", toast());

		WXAppExtendObject ext = new WXAppExtendObject();
		// extInfo carries the article id as text: "103" becomes the int extra aId 103 on the
		// started ArticleActivity.
		ext.extInfo = "103";
		ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
		req.message = new WXMediaMessage(ext);
		WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class,
				new Intent().putExtra(IWXAPI.EXTRA_REQ, req)).setup().get();
		Intent opened = shadowOf(entry).getNextStartedActivity();
		assertEquals(ArticleActivity.class.getName(), opened.getComponent().getClassName());
		assertEquals(103, opened.getIntExtra("aId", 0));
		assertTrue(entry.isFinishing());
	}

	private static WXEntryActivity answer(int errCode) {
		BaseResp resp = new BaseResp();
		resp.errCode = errCode;
		// setup() runs the activity's lifecycle, so the answer has been handled and any toast
		// shown before the activity is returned.
		return Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtra(IWXAPI.EXTRA_RESP, resp)).setup().get();
	}

	private static String toast() {
		return ((TextView) ShadowToast.getLatestToast().getView().findViewById(R.id.toast_text)).getText().toString();
	}

	@Test
	public void aMessageWithOtherMediaOnlyClosesTheScreen() {
		ShowMessageFromWX.Req req = new ShowMessageFromWX.Req();
		// A WXWebpageObject is not the extension type, so no article is opened and the activity
		// only finishes.
		req.message = new WXMediaMessage(new WXWebpageObject());
		WXEntryActivity entry = Robolectric.buildActivity(WXEntryActivity.class, new Intent().putExtra(IWXAPI.EXTRA_REQ, req)).setup().get();
		assertNull(shadowOf(entry).getNextStartedActivity());
		assertTrue(entry.isFinishing());
	}
}
