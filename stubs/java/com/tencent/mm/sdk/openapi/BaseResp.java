// Stand-in for the WeChat open SDK's answer class.
package com.tencent.mm.sdk.openapi;

import java.io.Serializable;

public class BaseResp implements Serializable {
	public static class ErrCode {
		public static final int ERR_OK = 0;
		public static final int ERR_USER_CANCEL = 1;
		public static final int ERR_AUTH_DENIED = 2;
	}

	public int errCode;
}
