// Stand-in for the WeChat open SDK's media object type (content of a WXMediaMessage).
package com.tencent.mm.sdk.openapi;

import java.io.Serializable;

public interface IMediaObject extends Serializable {
}
