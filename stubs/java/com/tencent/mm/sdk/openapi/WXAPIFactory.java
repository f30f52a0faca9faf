// Stand-in for the WeChat open SDK's factory. The WeChat client counts as installed when the package
// com.tencent.mm is on the device, and its versionCode is taken as its support level.
package com.tencent.mm.sdk.openapi;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;

import java.io.Serializable;

public class WXAPIFactory {
	private static final String WX_PACKAGE = "com.tencent.mm";

	/**
	 * appId and checkSignature are ignored here, unlike the WeChat SDK, which identifies the app
	 * to WeChat by appId and checks the WeChat client's signature when checkSignature is true.
	 */
	public static IWXAPI createWXAPI(final Context context, String appId, boolean checkSignature) {
		return new IWXAPI() {

			public boolean registerApp(String id) {
				return isWXAppInstalled();
			}

			public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
				if (intent == null) {
					return false;
				}
				Serializable req = intent.getSerializableExtra(EXTRA_REQ);
				if (req instanceof BaseReq) {
					handler.onReq((BaseReq) req);
					return true;
				}
				Serializable resp = intent.getSerializableExtra(EXTRA_RESP);
				if (resp instanceof BaseResp) {
					handler.onResp((BaseResp) resp);
					return true;
				}
				return false;
			}

			public int getWXAppSupportAPI() {
				try {
					return context.getPackageManager().getPackageInfo(WX_PACKAGE, 0).versionCode;
				} catch (PackageManager.NameNotFoundException e) {
					return 0;
				}
			}

			public boolean isWXAppInstalled() {
				try {
					context.getPackageManager().getPackageInfo(WX_PACKAGE, 0);
					return true;
				} catch (PackageManager.NameNotFoundException e) {
					return false;
				}
			}

			public boolean sendReq(BaseReq req) {
				if (!isWXAppInstalled()) {
					return false;
				}
				Intent intent = new Intent();
				intent.setPackage(WX_PACKAGE);
				intent.putExtra(EXTRA_REQ, req);
				if (!(context instanceof Activity)) {
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				}
				try {
					context.startActivity(intent);
					return true;
				} catch (ActivityNotFoundException e) {
					return false;
				}
			}
		};
	}
}
