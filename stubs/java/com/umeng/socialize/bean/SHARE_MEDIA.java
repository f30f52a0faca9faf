// Stand-in for the old Umeng social SDK's share targets.
package com.umeng.socialize.bean;

public enum SHARE_MEDIA {
	SINA, TENCENT, QZONE
}
