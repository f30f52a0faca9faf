package net.valvato.retie.model;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/*
 * 
 * @function 更新检测
 */
public class UpdateCheckModel extends BaseModel implements Serializable {

	private static final long serialVersionUID = -5587870716701476840L;
	private String mVersion;
	private int mForce;
	private String mDownloadUrl;
	private String mBrief;

	private int mVersionId;

	public UpdateCheckModel() {
		super();
	}

	public UpdateCheckModel(String responseBody) {
		super(responseBody);
	}

	public static UpdateCheckModel parseJson(String responseBody)
			throws JSONException {
		UpdateCheckModel check = null;
		if (responseBody != null) {
			// A body with a top-level "code" key is parsed as an envelope. Any other body is taken
			// as the bare result object with code forced to 0. A body that is not valid JSON throws
			// JSONException here.
			JSONObject json = new JSONObject(responseBody);
			if (json.has("code")) {
				check = new UpdateCheckModel(responseBody);
			} else {
				check = new UpdateCheckModel();
				check.mRes = json;
				check.mCode = 0;
			}
			if (check.mCode == 0) {
				// Missing string keys give "", and missing numbers give 0.
				check.mVersion = check.mRes.optString("version");
				check.mVersionId = check.mRes.optInt("versionId", 0);
				check.mForce = check.mRes.optInt("force", 0);
				check.mDownloadUrl = check.mRes.optString("download");
				check.mBrief = check.mRes.optString("brief");
			}
		}
		return check;
	}

	public int getVersionId() {
		return mVersionId;
	}

	public String getVersion() {
		return mVersion;
	}

	public int getForce() {
		return mForce;
	}

	public String getDownloadUrl() {
		return mDownloadUrl;
	}

	public String getBrief() {
		return mBrief;
	}
}
