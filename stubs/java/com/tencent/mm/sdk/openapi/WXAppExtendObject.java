// Stand-in for the WeChat open SDK's app extension media object (WeChat hands it back to the app).
package com.tencent.mm.sdk.openapi;

public class WXAppExtendObject implements IMediaObject {
	public String extInfo;
}
