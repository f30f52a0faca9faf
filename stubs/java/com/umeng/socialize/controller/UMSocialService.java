// Stand-in for the old Umeng social SDK's share controller. The Umeng share service is not rebuilt,
// so a direct share sends nothing.
package com.umeng.socialize.controller;

import android.content.Context;

import com.umeng.socialize.bean.SHARE_MEDIA;
import com.umeng.socialize.media.UMImage;

public class UMSocialService {
	public void setShareContent(String content) {
	}

	public void setShareMedia(UMImage media) {
	}

	/** listener: the app passes null. */
	public void directShare(Context context, SHARE_MEDIA target, Object listener) {
	}
}
