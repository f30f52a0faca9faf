/*
 * Holds one splash-image entry from an update check: id, title, subtitle, image URL, and begin and
 * end values. These are filled either by parsing a response body or from values passed to the
 * constructor.
 */
package net.valvato.retie.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 
 * @function 更新检测-广告大图
 */
public class UpdateSplashModel extends BaseModel implements Serializable {

	private static final long serialVersionUID = 2032580455660793069L;

	private int mSplashId;

	private String mTitle;

	private String mSubtitle;

	private String mSplashUrl;

	private long mBegin;

	private long mEnd;

	public UpdateSplashModel() {
		super();
	}

	public UpdateSplashModel(String responseBody) {
		super(responseBody);
	}

	/**
	 * Builds an entry from given values without any response body to parse.
	 */
	public UpdateSplashModel(int splashId, String title, String subtitle,
			String splashUrl, long begin, long end) {
		super();
		this.mSplashId = splashId;
		this.mTitle = title;
		this.mSubtitle = subtitle;
		this.mSplashUrl = splashUrl;
		this.mBegin = begin;
		this.mEnd = end;
	}

	/**
	 * Handles both an enveloped body and a bare object. A body is treated as enveloped when it
	 * has a top-level "code" key.
	 */
	public static UpdateSplashModel parseJson(String responseBody)
			throws JSONException {
		UpdateSplashModel splash = null;
		if (responseBody != null) {
			// A body that is not valid JSON throws JSONException here, before any model is built.
			JSONObject json = new JSONObject(responseBody);
			if (json.has("code")) {
				splash = new UpdateSplashModel(responseBody);
			} else {
				splash = new UpdateSplashModel();
				splash.mRes = json;
				// A bare object is treated as the result itself with code 0, so the fields below
				// are always read for it.
				splash.mCode = 0;
			}
			if (splash.mCode == 0) {
				// Keys without defaults still fall back: optInt and optLong give 0, and optString
				// gives an empty string.
				splash.mSplashId = splash.mRes.optInt("splashId");
				splash.mTitle = splash.mRes.optString("title");
				splash.mSubtitle = splash.mRes.optString("subtitle");
				splash.mSplashUrl = splash.mRes.optString("splashUrl");
				splash.mBegin = splash.mRes.optLong("begin");
				splash.mEnd = splash.mRes.optLong("end");
			}
		}
		return splash;
	}

	public int getSplashId() {
		return mSplashId;
	}

	public String getTitle() {
		return mTitle;
	}

	public String getSubtitle() {
		return mSubtitle;
	}

	public String getSplashUrl() {
		return mSplashUrl;
	}

	public long getBegin() {
		return mBegin;
	}

	public long getEnd() {
		return mEnd;
	}
}
