// Stand-in for the WeChat open SDK's API handle (no WeChat client or server is rebuilt).
// Requests and answers travel in intents as Serializable extras under EXTRA_REQ / EXTRA_RESP.
package com.tencent.mm.sdk.openapi;

import android.content.Intent;

public interface IWXAPI {
	String EXTRA_REQ = "_wxapi_req";
	String EXTRA_RESP = "_wxapi_resp";

	boolean registerApp(String appId);

	/** Hands the request or answer carried in the intent to the handler; false when it carries none. */
	boolean handleIntent(Intent intent, IWXAPIEventHandler handler);

	/** Support level of the installed WeChat client, 0 when none is installed. */
	int getWXAppSupportAPI();

	boolean isWXAppInstalled();

	/** Hands the request to the installed WeChat client; false when there is none. */
	boolean sendReq(BaseReq req);
}
