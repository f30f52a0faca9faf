/*
 * Holds the response envelope every model here shares: the constructor keeps the raw text and
 * parse fills code, msg, sys and the res object, which subclass factories read once the code is 0.
 */
package net.valvato.retie.model;

import java.io.Serializable;

import net.valvato.retie.model.submodel.SysItem;

import org.json.JSONException;
import org.json.JSONObject;

public abstract class BaseModel implements Serializable {

	private static final long serialVersionUID = 1L;
	/**
	 * -1 remains for null or unparsable text; a parsed object lacking a code key gets 1, so only
	 * an explicit 0 means success.
	 */
	protected int mCode = -1;
	/**
	 * Transient, so it is null again after deserialization.
	 */
	protected transient JSONObject mRes = null;
	protected String mExt;
	private String mMsg;
	protected SysItem mSys;
	protected String mJson;

	public BaseModel() {
	}

	public BaseModel(String json) {
		mJson = json;
		parse(mJson);
	}

	protected void parse(String json) {
		if (json != null) {
			JSONObject obj;
			try {
				obj = new JSONObject(json);
				mCode = obj.optInt("code", 1);
				mRes = obj.optJSONObject("res");
				JSONObject sys = obj.optJSONObject("sys");
				if (sys != null) {
					mSys = SysItem.parseJson(sys);
				}
				mMsg = obj.optString("msg", "");
				if (mRes != null) {
					mExt = mRes.optString("ext", "");
				}
			} catch (JSONException e) {
				e.printStackTrace();
			}
		}
	}

	public String getJson() {
		return mJson;
	}

	public int getCode() {
		return mCode;
	}

	public String getMsg() {
		return mMsg;
	}

	public String getExt() {
		return mExt;
	}

	public void setExt(String ext) {
		mExt = ext;
	}

	public SysItem getSys() {
		return mSys;
	}

	public void setSys(SysItem sys) {
		this.mSys = sys;
	}
}
