// Stand-in for the QQ sign-in SDK's (wtlogin) signature holder of a signed-in account.
package oicq.wlogin_sdk.request;

public class WUserSigInfo {
	/** Session key of the signed-in account, UTF-8. */
	public byte[] _sKey = new byte[0];
	public String _openid = "";
}
