// Stand-in for the QQ sign-in SDK's (wtlogin) basic account info, filled by WtloginHelper.GetBasicUserInfo.
package oicq.wlogin_sdk.sharemem;

public class WloginSimpleInfo {
	public long _uin;
	/** Nickname, UTF-8. */
	public byte[] _nick = new byte[0];
	/** Face picture address, UTF-8; empty when there is none. */
	public byte[] _img_url = new byte[0];
	/** Gender, one byte (0 unknown). */
	public byte[] _gander = new byte[1];
}
