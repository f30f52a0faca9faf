// Stand-in for the Tencent (SOSO) location SDK's listener: the kind of fix asked for, and the callback
// that receives each fix.
package com.tencent.map.lbsapi.api;

public abstract class SOSOMapLBSApiListener {
	public final int reqType;
	public final int reqGeoType;
	public final int reqLevel;
	public final int reqDelay;

	public SOSOMapLBSApiListener(int reqType, int reqGeoType, int reqLevel, int reqDelay) {
		this.reqType = reqType;
		this.reqGeoType = reqGeoType;
		this.reqLevel = reqLevel;
		this.reqDelay = reqDelay;
	}

	public void onLocationUpdate(SOSOMapLBSApiResult result) {
	}
}
