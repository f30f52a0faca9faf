/*
 * Receives WeChat SDK callbacks. onCreate builds the API object and hands it the launching intent,
 * which dispatches to onReq or onResp with this activity as the handler. An app-extend request
 * opens an article by numeric id. A share response may show a toast. Every callback path ends by
 * closing the activity.
 */
package net.valvato.retie.wxapi;

import android.content.Intent;
import android.os.Bundle;

import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.ShowMessageFromWX;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.mm.sdk.openapi.WXAppExtendObject;
import com.tencent.mm.sdk.openapi.WXMediaMessage;

import net.valvato.framework.ui.activity.BaseActivity;
import net.valvato.framework.ui.listener.OnFragmentBackEventListener;
import net.valvato.framework.ui.widget.CustomToast;
import net.valvato.retie.Const;
import net.valvato.retie.activity.ArticleActivity;

public class WXEntryActivity extends BaseActivity implements IWXAPIEventHandler,
		OnFragmentBackEventListener {

	private IWXAPI wxApi;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		// The third argument switches the SDK's signature check on or off, according to the
		// Const.WX_CHECK_SIG flag.
		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WX_APP_ID",
				Const.WX_CHECK_SIG.booleanValue());
		wxApi.handleIntent(getIntent(), this);
	}

	@Override
	protected void onLoadData() {
	}

	@Override
	protected void onLoadCancelled() {
	}

	@Override
	public void onReq(BaseReq req) {
		// Only a ShowMessageFromWX request carrying a WXAppExtendObject opens an article; any
		// other request just closes this screen.
		if (!(req instanceof ShowMessageFromWX.Req)
				|| !(((ShowMessageFromWX.Req) req).message.mediaObject instanceof WXAppExtendObject)) {
			finish();
			return;
		}
		WXMediaMessage wxMsg = ((ShowMessageFromWX.Req) req).message;
		WXAppExtendObject extendObject = (WXAppExtendObject) wxMsg.mediaObject;
		// extInfo must hold a decimal integer, so "42" yields aId 42, which ArticleActivity
		// receives under the "aId" extra.
		int aId = Integer.parseInt(extendObject.extInfo);

		Intent intent = new Intent();
		intent.setClass(this, ArticleActivity.class);
		intent.putExtra("aId", aId);
		startActivity(intent);
		finish();
	}

	@Override
	public void onResp(BaseResp resp) {
		// An empty result means no toast, so user cancellation and denied authorization close the
		// screen silently.
		String result = "";
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			result = "分享成功";
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			result = "";
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			result = "";
			break;
		default:
			result = "未知错误导致失败";
			break;
		}
		if (!"".equals(result)) {
			CustomToast.getInstance(this).showToast(result);
		}
		finish();
	}

	@Override
	protected void onRestart() {
		// Returning to this screen later closes it at once, since it only serves a single SDK
		// callback.
		finish();
		super.onRestart();
	}

	@Override
	public boolean onBackEvent() {
		finish();
		return false;
	}
}
