// Stand-in for the QQ sign-in SDK's (wtlogin) log callback type; the stand-in never calls it.
package oicq.wlogin_sdk.tools;

import org.json.JSONObject;

public abstract class LogCallBack {
	public abstract void OnLog(JSONObject obj);
}
