/*
 * Maps one notification JSON object onto a read-only serializable model holding a type, an aId and
 * a cId, a subject, a summary and an ext string. There are no setters, so values only come from
 * parseJson.
 */
package net.valvato.retie.model.submodel;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

public class NotificationItem implements Serializable {

	private static final long serialVersionUID = -3525749012271906858L;

	private int mType;
	private int mAId;
	private String mSubject;
	private String mSummary;
	private int mCId;
	private String mExt;
	
	/**
	 * Null input yields null; malformed text makes the JSONObject constructor throw JSONException.
	 */
	public static NotificationItem parseJson(String jsonString) throws JSONException {
		NotificationItem notification = null;
		if (jsonString != null) {
			JSONObject obj = new JSONObject(jsonString);
			notification = parseJson(obj);
		}
		return notification;
	}

	public static NotificationItem parseJson(JSONObject json) throws JSONException {
		NotificationItem notification = null;
		if (json != null) {
			notification = new NotificationItem();
			// Each key is optional, defaulting to 0 for numbers and an empty string for text.
			notification.mType = json.optInt("type", 0);
			notification.mAId = json.optInt("aId", 0);
			notification.mSubject = json.optString("subject","");
			notification.mSummary = json.optString("summary","");
			notification.mCId = json.optInt("cId", 0);
			notification.mExt = json.optString("ext","");
		}
		return notification;
	}

	public int getType() {
		return mType;
	}

	public int getAId() {
		return mAId;
	}

	public String getSubject() {
		return mSubject;
	}

	public String getSummary() {
		return mSummary;
	}
	public int getCId() {
		return mCId;
	}
	
	public String getExt() {
		return mExt;
	}
}
