// Stand-in for the Tencent (SOSO) location SDK's location fix.
package com.tencent.map.lbsapi.api;

public class SOSOMapLBSApiResult {
	/** 0 for a good fix. */
	public int ErrorCode;
	public double Latitude;
	public double Longitude;
}
