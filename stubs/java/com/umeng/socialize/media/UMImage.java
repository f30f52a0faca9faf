// Stand-in for the old Umeng social SDK's shared picture.
package com.umeng.socialize.media;

import android.content.Context;

public class UMImage {
	public UMImage(Context context, byte[] data) {
	}
}
