// Stand-in for the QQ sign-in SDK's (wtlogin) answer listener. Every answer comes on the main thread.
package oicq.wlogin_sdk.request;

public class WtloginListener {

	/** Answer to GetStWithPasswd: 0 signed in, 2 a picture code is needed, other values refused. */
	public void OnGetStWithPasswd(String userAccount, long dwSrcAppid, int dwMainSigMap, long dwSubDstAppid,
			String userPasswd, WUserSigInfo userSigInfo, int ret) {
	}

	/** Sign-in without password; the stand-in never starts one. */
	public void OnGetStWithoutPasswd(String userAccount, long dwSrcAppid, long dwDstAppid, int dwMainSigMap,
			long dwSubDstAppid, WUserSigInfo userSigInfo, int ret) {
	}

	/** Answer to CheckPictureAndGetSt: 0 signed in, 2 the code was wrong (ask again), other values refused. */
	public void OnCheckPictureAndGetSt(String userAccount, byte[] userInput, WUserSigInfo userSigInfo, int ret) {
	}
}
