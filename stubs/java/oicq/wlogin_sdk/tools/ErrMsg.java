// Stand-in for the QQ sign-in SDK's (wtlogin) error text, as returned by WtloginHelper.GetLastErrMsg().
package oicq.wlogin_sdk.tools;

public class ErrMsg {
	private final String mMessage;
	private final String mOtherinfo;

	public ErrMsg(String message, String otherinfo) {
		mMessage = message;
		mOtherinfo = otherinfo;
	}

	/** Text shown to the user; never null. */
	public String getMessage() {
		return mMessage;
	}

	/** A web address with more help, or "" when there is none. */
	public String getOtherinfo() {
		return mOtherinfo;
	}
}
