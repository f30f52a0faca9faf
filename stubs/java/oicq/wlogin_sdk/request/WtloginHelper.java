// Stand-in for the QQ sign-in SDK's (wtlogin) helper: a plain sign-in with no Tencent server behind it.
// A numeric account with a non-empty password signs in (answer 0); anything else is refused (answer 1,
// with a text in GetLastErrMsg). Answers come through the listener on the main thread. A signed-in
// account's signature is kept in the app's own SharedPreferences, so every helper the app builds sees
// it (GetLocalSig, GetA1ByAccount) until ClearUserLoginData. A picture code is asked for (answer 2)
// only after a test called requirePictureCodeForNextLogin.
package oicq.wlogin_sdk.request;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.io.UnsupportedEncodingException;
import java.util.UUID;

import oicq.wlogin_sdk.sharemem.WloginSimpleInfo;
import oicq.wlogin_sdk.tools.ErrMsg;

public class WtloginHelper {
	private static final String PREFS = "wtlogin_stand_in";
	private static final int RET_OK = 0;
	private static final int RET_PICTURE = 2;
	private static final int RET_REFUSED = 1;

	/** Code the next accepted sign-in must be confirmed with; set only by a test. */
	private static String sNextPictureCode;

	private final Context mContext;
	private final Handler mHandler = new Handler(Looper.getMainLooper());
	private WtloginListener mListener;
	private ErrMsg mLastErr = new ErrMsg("", "");

	// The sign-in waiting for its picture code, if any.
	private String mPictureAccount;
	private String mPictureCode;
	private long mPictureAppid;

	/**
	 * Test hook: the next sign-in that would be accepted answers 2 instead, and only
	 * CheckPictureAndGetSt with this code completes it. null takes a pending request back.
	 */
	public static void requirePictureCodeForNextLogin(String code) {
		sNextPictureCode = code;
	}

	public WtloginHelper(Context context) {
		mContext = context;
	}

	public void SetListener(WtloginListener listener) {
		mListener = listener;
	}

	/** Signatures of the stand-in do not time out; they last until ClearUserLoginData. */
	public void SetTkTimeOut(int timeout) {
	}

	/** Nothing is shared with other apps in the stand-in. */
	public void InitShareService() {
	}

	public void GetStWithPasswd(final String userAccount, final long appid, final String passwd,
			final WUserSigInfo userSigInfo, final int mainSigMap) {
		mHandler.post(new Runnable() {
			public void run() {
				int ret;
				if (!isNumber(userAccount) || passwd == null || passwd.length() == 0) {
					mLastErr = new ErrMsg("\u5e10\u53f7\u6216\u5bc6\u7801\u9519\u8bef\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165\u3002", "");
					ret = RET_REFUSED;
				} else if (sNextPictureCode != null) {
					mPictureAccount = userAccount;
					mPictureCode = sNextPictureCode;
					mPictureAppid = appid;
					sNextPictureCode = null;
					mLastErr = new ErrMsg("\u8bf7\u8f93\u5165\u9a8c\u8bc1\u7801\u3002", "");
					ret = RET_PICTURE;
				} else {
					signIn(userAccount, appid, userSigInfo);
					ret = RET_OK;
				}
				if (mListener != null) {
					mListener.OnGetStWithPasswd(userAccount, appid, mainSigMap, 0, passwd, userSigInfo, ret);
				}
			}
		});
	}

	/** The picture of the code asked for, as PNG; null when no code is asked for this account. */
	public byte[] GetPictureData(String userAccount) {
		if (mPictureCode == null || !mPictureAccount.equals(userAccount)) {
			return null;
		}
		Bitmap bmp = Bitmap.createBitmap(120, 48, Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(bmp);
		canvas.drawColor(Color.WHITE);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		paint.setColor(Color.BLACK);
		paint.setTextSize(32);
		canvas.drawText(mPictureCode, 12, 36, paint);
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
		bmp.recycle();
		return out.toByteArray();
	}

	/** Completes a sign-in that answered 2; the answer comes through OnCheckPictureAndGetSt. */
	public void CheckPictureAndGetSt(final String userAccount, final byte[] userInput,
			final WUserSigInfo userSigInfo) {
		mHandler.post(new Runnable() {
			public void run() {
				int ret;
				if (mPictureCode == null || !mPictureAccount.equals(userAccount)) {
					mLastErr = new ErrMsg("\u8bf7\u91cd\u65b0\u767b\u5f55\u3002", "");
					ret = RET_REFUSED;
				} else if (userInput == null || !mPictureCode.equalsIgnoreCase(new String(userInput).trim())) {
					mLastErr = new ErrMsg("\u9a8c\u8bc1\u7801\u9519\u8bef\uff0c\u8bf7\u91cd\u65b0\u8f93\u5165\u3002", "");
					ret = RET_PICTURE;
				} else {
					mPictureCode = null;
					signIn(userAccount, mPictureAppid, userSigInfo);
					ret = RET_OK;
				}
				if (mListener != null) {
					mListener.OnCheckPictureAndGetSt(userAccount, userInput, userSigInfo, ret);
				}
			}
		});
	}

	/** Never null; describes the last refused answer. */
	public ErrMsg GetLastErrMsg() {
		return mLastErr;
	}

	public void GetBasicUserInfo(String userAccount, WloginSimpleInfo info) {
		if (isNumber(userAccount)) {
			info._uin = Long.parseLong(userAccount);
		}
		info._nick = utf8(userAccount);
		info._img_url = new byte[0];
		info._gander = new byte[1];
	}

	/** The signature of a signed-in account, or null. */
	public WUserSigInfo GetLocalSig(String userAccount, long appid) {
		String token = prefs().getString(key(userAccount, appid), null);
		if (token == null) {
			return null;
		}
		WUserSigInfo sig = new WUserSigInfo();
		fill(sig, token);
		return sig;
	}

	/** The stored sign-in ticket of the account, or null when it is not signed in. */
	public byte[] GetA1ByAccount(String userAccount, long appid) {
		String token = prefs().getString(key(userAccount, appid), null);
		return token == null ? null : utf8(token);
	}

	public void ClearUserLoginData(String userAccount, long appid) {
		prefs().edit().remove(key(userAccount, appid)).commit();
	}

	private void signIn(String userAccount, long appid, WUserSigInfo sig) {
		String token = UUID.randomUUID().toString().replace("-", "");
		prefs().edit().putString(key(userAccount, appid), token).commit();
		if (sig != null) {
			fill(sig, token);
		}
	}

	private static void fill(WUserSigInfo sig, String token) {
		sig._sKey = utf8(token);
		sig._openid = token.substring(0, 16);
	}

	private SharedPreferences prefs() {
		return mContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
	}

	private static String key(String userAccount, long appid) {
		return appid + "_" + userAccount;
	}

	private static boolean isNumber(String s) {
		return s != null && s.matches("[0-9]{1,18}");
	}

	private static byte[] utf8(String s) {
		try {
			return s.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			return s.getBytes();
		}
	}
}
