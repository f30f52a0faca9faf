/*
 * Parses a notification batch: when the code is 0 it reads the noId marker, the spaced value and
 * one NotificationItem per data entry.
 */
package net.valvato.retie.model;

import java.util.ArrayList;

import net.valvato.retie.model.submodel.NotificationItem;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class NotificationListModel extends BaseModel {
	private static final long serialVersionUID = 8615567983819080405L;
	private String mNoId;
	private int mSpaced;
	private ArrayList<NotificationItem> mNotificationItems;

	public NotificationListModel(String json) {
		super(json);
	}

	public static NotificationListModel parseJson(String json)
			throws JSONException {
		NotificationListModel model = null;
		if (json != null) {
			model = new NotificationListModel(json);
			if (model.mCode == 0) {
				model.mNoId = model.mRes.optString("noId", "");
				// 600 is used when the reply omits spaced; a nonzero code leaves it at 0.
				model.mSpaced = model.mRes.optInt("spaced", 600);
				JSONArray datasArray = model.mRes.optJSONArray("data");
				if (datasArray != null) {
					// Created only when data is present, so a reply without it leaves
					// getNotificationItems null, while an empty array gives an empty list.
					model.mNotificationItems = new ArrayList<NotificationItem>();
					for (int i = 0; i < datasArray.length(); i++) {
						JSONObject object = datasArray.getJSONObject(i);
						NotificationItem item = NotificationItem.parseJson(object);
						model.mNotificationItems.add(item);
					}
				}
				// Read after the items, which are parsed from their own objects without ext.
				model.mExt = model.mRes.optString("ext", "");
			}
		}
		return model;
	}

	public String getNoId() {
		return mNoId;
	}

	public ArrayList<NotificationItem> getNotificationItems() {
		return mNotificationItems;
	}

	public int getSpaced() {
		return mSpaced;
	}
}
