// Stand-in for the QQ Connect SDK (share to QQ); no QQ client or server is rebuilt. A share is handed
// to the QQ client (package com.tencent.mobileqq) with startActivityForResult, the share's fields as
// extras; its result, forwarded through onActivityResult, answers the listener (RESULT_OK: onComplete,
// otherwise onCancel). Without a QQ client the listener gets onError at once.
package com.tencent.tauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import org.json.JSONObject;

public class Tencent {
	private static final String QQ_PACKAGE = "com.tencent.mobileqq";
	private static final int REQUEST_SHARE = 0x5150;

	private final Context mContext;
	private IUiListener mShareListener;

	private Tencent(Context context) {
		mContext = context;
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(context);
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		try {
			mContext.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
			Intent intent = new Intent();
			intent.setPackage(QQ_PACKAGE);
			intent.putExtras(params);
			activity.startActivityForResult(intent, REQUEST_SHARE);
			mShareListener = listener;
		} catch (PackageManager.NameNotFoundException e) {
			listener.onError(new UiError(-1, "QQ is not installed"));
		} catch (ActivityNotFoundException e) {
			listener.onError(new UiError(-1, "QQ cannot share"));
		}
	}

	/** True when the result was the answer to a share. */
	public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
		if (requestCode != REQUEST_SHARE || mShareListener == null) {
			return false;
		}
		IUiListener listener = mShareListener;
		mShareListener = null;
		if (resultCode == Activity.RESULT_OK) {
			listener.onComplete(new JSONObject());
		} else {
			listener.onCancel();
		}
		return true;
	}
}
