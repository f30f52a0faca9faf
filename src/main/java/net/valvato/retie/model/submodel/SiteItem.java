/*
 * Models one site entry from JSON: its id, name, logo, URL, follower count, follow state, new and
 * posted counts and subject. parseJson fills it once, and afterwards the follow methods and
 * cleanNew change the counts and the flag locally.
 */
package net.valvato.retie.model.submodel;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class SiteItem implements Serializable {

	private static final long serialVersionUID = 4478713550219450406L;

	private int mSId;
	private String mSName;
	private String mSLogo;
	private String mSURL;
	private int mFollows;
	private boolean isFollowed;
	private int mNew;
	private String mSubject;
	private int mPosted;
	private String mExt;
	
	/**
	 * Null text returns null; text that is not a JSON object throws JSONException.
	 */
	public static SiteItem parseJson(String jsonString, String extra) throws JSONException {
		SiteItem site= null;
		if (jsonString != null) {
			JSONObject obj = new JSONObject(jsonString);
			site = parseJson(obj,extra);
		}
		return site;
	}

	public static SiteItem parseJson(JSONObject json, String extra) {
		SiteItem site = null;
		if (json != null) {
			site = new SiteItem();
			// The extra argument is stored unchanged and returned by getExt.
			site.mExt = extra;
			site.mSId = json.optInt("sId", 0);
			site.mSName = json.optString("sName","");
			site.mSLogo = json.optString("sLogo","");
			site.mSURL = json.optString("sURL","");
			site.mFollows = json.optInt("follows",0);
			site.mNew = json.optInt("new",0);
			// Without a default, optString gives an empty string when subject is missing.
			site.mSubject = json.optString("subject");
			site.mPosted = json.optInt("posted",0);
			// Only followed equal to 1 marks the site as followed.
			if( json.optInt("followed",0) == 1){
				site.isFollowed  = true;
			} else {
				site.isFollowed  =  false;
			}
		}
		return site;
	}
	

	public int getSId() {
		return mSId;
	}

	public String getSName() {
		return mSName;
	}

	public String getSLogo() {
		return mSLogo;
	}

	public String getSURL() {
		return mSURL;
	}

	public int getFollows() {
		return mFollows;
	}

	/**
	 * addFollow and delFollow change the count by one and leave the followed flag to setFollowed.
	 */
	public void addFollow() {
		mFollows++;
	}

	public void delFollow() {
		mFollows--;
	}

	public boolean isFollowed() {
		return isFollowed;
	}

	public void setFollowed(boolean isFollowed) {
		this.isFollowed = isFollowed;
	}

	public int getNew() {
		return mNew;
	}
	
	public void cleanNew() {
		this.mNew = 0;
	}

	public String getSubject() {
		return mSubject;
	}

	public int getPosted() {
		return mPosted;
	}

	public String getExt() {
		return mExt;
	}

}
