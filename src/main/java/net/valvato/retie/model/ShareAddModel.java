/*
 * Reads the share reply, keeping aId from res as a string when the code is 0.
 */
package net.valvato.retie.model;

import net.valvato.framework.tools.DEBUG;

import org.json.JSONException;

public class ShareAddModel extends BaseModel {

	private static final long serialVersionUID = -9100786779962399673L;
	private String mAid;

	public ShareAddModel(String json) {
		super(json);

	}

	public static ShareAddModel parseJson(String json) throws JSONException {
		// Runs before the null check; string concatenation turns a null json into the text null.
		DEBUG.i("=====ShareAddModel====" + json);
		ShareAddModel model = null;
		if (json != null) {
			model = new ShareAddModel(json);
			if (model.mCode == 0) {
				model.mAid = model.mRes.optString("aId", "");
			}
		}
		return model;
	}

	public String getAid() {
		return mAid;
	}
}
