// Stand-in for the WeChat open SDK's web page media object.
package com.tencent.mm.sdk.openapi;

public class WXWebpageObject implements IMediaObject {
	public String webpageUrl;
}
