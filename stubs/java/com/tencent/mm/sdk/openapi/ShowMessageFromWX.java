// Stand-in for the WeChat open SDK's "show this message in the app" request sent by WeChat.
package com.tencent.mm.sdk.openapi;

public class ShowMessageFromWX {
	public static class Req extends BaseReq {
		public WXMediaMessage message;
	}
}
