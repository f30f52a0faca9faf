/*
 * Holds system settings read from one JSON object: several integer switches (channel, splash, my,
 * prompt, view) and an authkey string.
 */
package net.valvato.retie.model.submodel;

import java.io.Serializable;

import org.json.JSONObject;

public class SysItem implements Serializable {

	private static final long serialVersionUID = -5938842621336582729L;

	protected int mChannel;
	protected int mSplash;
	protected int mMy;
	protected int mPrompt;
	protected int mView;
	private String mAuthKey;
	
	/**
	 * All integer settings start at 0 and the auth key at null.
	 */
	public SysItem() {
		mChannel = 0;
		mSplash = 0;
		mMy = 0;
		mPrompt = 0;
		mView = 0;
	}
	
	/**
	 * Returns null for a null object; missing keys give 0, and a missing authkey gives an empty
	 * string rather than null.
	 */
	public static SysItem parseJson(JSONObject json) {
		SysItem item = null;
		if (json != null) {
			item = new SysItem();
			item.mChannel = json.optInt("channel", 0);
			item.mSplash = json.optInt("splash", 0);
			item.mAuthKey = json.optString("authkey","");
			item.mMy = json.optInt("my",0);
			item.mPrompt = json.optInt("prompt",0);
			item.mView = json.optInt("view",0);
		}
		return item;
	}

	public int getChannel() {
		return mChannel;
	}

	public int getSplash() {
		return mSplash;
	}
	
	public String getAuthKey() {
		return mAuthKey;
	}

	public int getMy() {
		return mMy;
	}

	public int getPrompt() {
		return mPrompt;
	}

	public int getView() {
		return mView;
	}

}
