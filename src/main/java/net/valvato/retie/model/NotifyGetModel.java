/*
 * Reads a single notification reply, copying the aId, subject, summary and noId values from res
 * when the code is 0.
 */
package net.valvato.retie.model;

import org.json.JSONException;

public class NotifyGetModel extends BaseModel {
	private static final long serialVersionUID = 5174289059365102936L;

	private int mAId;
	private String mSubject;
	private String mSummary;
	private int mNotifyId;

	public NotifyGetModel(String json) {
		super(json);
	}

	public static NotifyGetModel parseJson(String json) throws JSONException {
		NotifyGetModel model = null;
		if (json != null) {
			model = new NotifyGetModel(json);
			// A nonzero code leaves the ids at 0 and the strings null.
			if (model.mCode == 0) {
				model.mAId = model.mRes.optInt("aId", 0);
				model.mSubject = model.mRes.optString("subject", "");
				model.mSummary = model.mRes.optString("summary", "");
				// noId is read as an int here, while NotificationListModel keeps its noId as a
				// string.
				model.mNotifyId = model.mRes.optInt("noId", 0);
				model.mExt = model.mRes.optString("ext", "");
			}
		}
		return model;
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

	public int getNotifyId() {
		return mNotifyId;
	}

}
